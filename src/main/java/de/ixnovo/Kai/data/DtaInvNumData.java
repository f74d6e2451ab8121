package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Datenteil einer Zeile der Inventarnummernliste; die Nummer steht im Schlüssel.
 */
public class DtaInvNumData extends B3DataGroupItem {
}
