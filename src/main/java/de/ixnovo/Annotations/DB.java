package de.ixnovo.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Wird verwendet, um Zuordnungsinformationen zwischen einem Feld und einer
 * Datenbankspalte zu definieren.
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface DB {
	/**
	 * Der Name der Spalte in der Datenbank. Wenn nicht angegeben wird automatisch der Name
	 * des Java Feldes zum updaten verwendet.
	 * @return der Name der Spalte in der Datenbank
	 */
	String name() default "";

	/**
	  * Der Name der Spalte in der Datenbank. Wenn nicht angegeben wird automatisch der Name
	  * des Java Feldes verwendet.
	  * @return der Name der Spalte in der Datenbank
	  */
	String b2name() default "";


	/**
	 * Der Typ des Feldes in der Datenbank.
	 * @return der Typ, z. Bsp.: {@link java.sql.Types#VARCHAR} des Feldes in der Daten-
	 * Bank. Hier müssen die Konstanten von "java.sql.Types"
	 * verwendet werden.
	 */
	int jdbcType();

	/**
	 * Die Länge der Daten. Wenn nicht angegeben wird 0 verwendet.
	 * @return Die Länge der Daten mit der Default-Vorgabe 0.
	 */
	int len() default 0;

	/**
	 * Die Anzahl der Stellen hinter dem Komma. Wenn nicht angegeben wird 0 verwendet.
	 * @return Die Anzahl der Stellen hinter dem Komma mit der Default-Vorgabe 0.
	 */
	int scale() default 0;

	/**
	 * Vorgabe, ob das Feld Nullwerte in der Datenbank enthalten darf oder nicht
	 * @return true für Nullwerte, false für keine Nullwerte; der Default-Wert=false
	 */
	boolean nullValues() default false;

	/**
	 * Konverter-Klasse, die für die Umsetzung zwischen Datenbank- und Java-Werten sorgt
	 * @return Konverter-Klasse; der Default-Wert ist {@link DBDataConverter}
	 */
	Class converter() default DBDataConverter.class;

	/**
	 * Gibt an, ob das Feld gelesen, aber nicht geschrieben werden darf.
	 * @return read-only 
	 */
	boolean readOnly() default false;
}
