package de.ixnovo.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Connection;

/**
 * Wird verwendet, um einem Select-Befehl/ Laden eine Transaction-Isolation mitzugeben
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Transactional {
	/**
	 * Liefert die Transaction-Isolation (Konstanten aus java.sql.Connection).
	 * @return die Transaction-Isolation
	 */
	int isolationLevel() default Connection.TRANSACTION_READ_COMMITTED;
}
