package de.ixnovo.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Wird verwendet, um Zuordnungsinformationen zwischen einem Feld und einer
 * Excelspalte zu definieren.
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Excel {
	/**
	 * Der Name der Spalte im Excel. Wenn nicht angegeben wird automatisch der Name
	 * des Java Feldes verwendet.
	 * @return der Name der Spalte im Excel
	 */
	String value() default "";

	/**
	 * Das Export-Format einer Zelle im Excel.
	 * @return das Export-Format einer Zelle im Excel
	 */
	String outputFormatString() default "";

	/**
	 * Das Import-Format einer Zelle im Excel.
	 *
	 * @return das Import-Format einer Zelle im Excel
	 */
	String inputFormatString() default "";

	/**
	 * Sortierungsangaben für den Import der Feldinhalte in die PP-Felder. Bei Collections/Arrays
	 * wird die Reihenfolge der Array-Felder hinterlegt.
	 * @return Sortierung
	 */
	String sort() default "";

	/**
	 * Damit Überschriften nicht gleich Feldnamen sein müssen, z. B. caption = "Sitz" bei
	 * field = "location"
	 * @return Name der Spalte im Tabellen-Header
	 */
	String caption() default "";

	/**
	 * Klasse des Mapping-Objekts. Beispiel:
	 * {@code @Excel(
	 * 			mapClass = Workerfunction.class,
	 * 			mapKeyField = "id",
	 * 			mapValueField = "title",
	 * 			caption = "Funktion"	)}
	 *
	 * @return class des Mappingobjekts
	 */
	Class mapClass() default Void.class;

	/**
	 * Name der Java-Datenbank-Mapping-Felder: Schlüsselfeld im gewählten mapClass-Objekt
	 * @return key field
	 */
	String mapKeyField() default "";

	/**
	 * Name der Java-Datenbank-Mapping-Felder: Wertfeld im gewählten mapClass-Objekt
	 * @return value field
	 */
	String mapValueField() default "";


	/**
	 * Optionale Angabe, welcher Wert in die Tabelle ausgegeben wird, wenn im Mapping-Objekt
	 * keine passende Schlüssel-Wert Kombination gefunden werden konnte.
	 *
	 * Diese muss vom Format je nach Tabellenspaltenformat im Excel passen!
	 *
	 */
	String mapOutputFormatString() default "";

	/**
	 * Optionale Angabe, ob der Fallback Fall für einen falschen Wert dem Wert einer anderen Spalte gleicht,
	 * Beispiele sind:
	 * -Scan Kennzeichen als File Id: Ist kein Scan vorhanden, kann der Name auch null sein
	 * -Scan Kennzeichen als Bolean: Hier gilt "no value" sollte gleich false sein
	 *
	 * @return value field
	 */
	int mapArrayPosition() default -1;

	/**
	 * textuelles Schlüsselmapping
	 * @return Suchwert
	 */
	String mapCaption() default "";

	/**
	 * Gibt an, ob der Wert in Großbuchstaben umgesetzt wird.
	 * @return upperCase
	 */
	boolean upperCase() default false;

	/**
	 * Gibt an, ob ein leerer Wert als null übernommen wird.
	 * @return default true
	 */
	boolean nullIfEmpty() default true;

	/**
	 * Konverter-Klasse, die für die Umsetzung zwischen Excel- und Java-Werten sorgt
	 * @return Konverter-Klasse; der Default-Wert ist {@link ExcelDataConverter}
	 */
	Class converter() default ExcelDataConverter.class;
}
