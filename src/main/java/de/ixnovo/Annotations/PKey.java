package de.ixnovo.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Markiert ein Feld als Teil des Primärschlüssels.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PKey {
	/**
	 * Liefert die Position des Feldes im Primärschlüssel.
	 * @return die Position im Primärschlüssel
	 */
	int keyPos() default 1;

	/**
	 * When true, this key field is flagged as identity; default is false.
	 */
	boolean identity() default false;
}
