package de.ixnovo.Annotations;

/**
 * Basisklasse, um Werte zwischen der Datenbank und Java zu konvertieren.
 */
public abstract class DBDataConverter {
    /**
     * Wandelt den Parameter, der aus der Datenbank gelesen wurde, um.
     * @param value der Wert aus der Datenbank.
     * @return der umgewandelte Wert
     */
	public abstract Object convert2Java(Object value);
	
	/**
	  * Wandelt den Parameter, der in die Datenbank geschrieben werden soll, um.
	  * @param value der zu schreibende Wert.
	  * @return der umgewandelte Wert
	  */
	public abstract Object convert2Jdbc(Object value);
}
