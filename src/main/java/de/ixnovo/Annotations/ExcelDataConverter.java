package de.ixnovo.Annotations;

/**
 * Basisklasse, um Excel-Werte zu konvertieren bzw.
 * in die Java-Objekte zu konvertieren.<br>
 *
 */
public abstract class ExcelDataConverter {
    /**
     * Wandelt den Parameter, der aus dem Excel-Feld kommt, um.
     * @param value der Wert aus dem Excel-Feld.
     * @return der umgewandelte Wert
     */
	public abstract Object convert2Java(Object value);
	
	/**
	  * Wandelt den Parameter, der in das Excel-Feld geschrieben werden soll, um.
	  * @param value der zu schreibende Wert.
	  * @return der umgewandelte Wert
	  */
	public abstract Object convert2Excel(Object value);
	
	/**
	  * Liefert den Typ des Feldes im Excel.
	  * @return der Typ des Feldes im Excel-Feld
	  */
	public abstract Class getExcelClass();
}
