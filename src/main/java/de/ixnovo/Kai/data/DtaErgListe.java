package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Position der Ergebnisliste einer Inventur (Tabelle ergebnisliste)
 */
public class DtaErgListe extends B3DataGroupItem {
	public DtaErgListePKey pKey;
	public DtaErgListeData data;

	public DtaErgListe() {
		// default ctor für Serialisierung
		pKey = new DtaErgListePKey();
		data = new DtaErgListeData();
		registerItems();
	}
}
