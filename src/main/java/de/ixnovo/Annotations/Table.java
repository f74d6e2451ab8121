package de.ixnovo.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Wird verwendet, um Zuordnungsinformationen zwischen einer Klasse und einer
 * Datenbanktabelle zu definieren.
 *
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
	 * Der Name der Tabelle in der Datebank. Wenn nicht angegeben wird automatisch der Name
	 * der Klasse verwendet.
	 * @return der Name der Tabelle
	 */
	String value() default "";

	/**
	 * Der Name der Tabelle in der Datenbank. Wenn nicht angegeben wird automatisch der Name
	 * der Klasse verwendet.
	 * @return der Name der Tabelle
	 */
	String name() default "";

	/**
	 * Der Name der Tabelle, wenn ein Update durchgeführt wird. Wenn nicht angegeben wird automatisch
	 * der Name der Klasse verwendet.
	 * @return der Name der Tabelle
	 */
	String updateName() default "";

}
