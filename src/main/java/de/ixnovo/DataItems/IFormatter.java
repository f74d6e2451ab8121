package de.ixnovo.DataItems;

/**
 * Interface für Klassen, die Texte formatieren
 * können.
 */
public interface IFormatter
{
    /**
     * Both directions convert String to String, so no typed value passes through this interface.
     */
    String parseInput( String asString );         // wandelt den Anwendertext in einen
                                                  // internen Wert um
    String formatOutput( String asString );       // wandelt den internen Text in den
                                                  // Anwendertext um

    int    getSize( );
}
