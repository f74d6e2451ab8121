package de.ixnovo.DataItems;

/**
 * Liefert den Formatter eines B2DataElementFormatItem; setFormatter wählt ihn über den Klassennamen.
 */
public interface IFormatterFactory
{
    IFormatter getFormatter();

    void setFormatter(String formatterClassName);
}
