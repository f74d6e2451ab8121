package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Bewegung. Die Tabelle bewegungen hat nur Schlüsselspalten; die Werte der
 * Bewegungsfelder werden zur Laufzeit als Freifelder registriert (Methods.createNewBewegungGroupItem).
 */
public class DtaBewegungenData extends B3DataGroupItem {
}
