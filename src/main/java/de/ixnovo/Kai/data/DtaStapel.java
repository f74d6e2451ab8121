package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Eintrag im Stapel eines Benutzers (Tabelle stapel)
 */
public class DtaStapel extends B3DataGroupItem {
	public DtaStapelPKey pKey;
	public DtaStapelData data;

	public DtaStapel() {
		// default ctor für Serialisierung
		pKey = new DtaStapelPKey();
		data = new DtaStapelData();
		registerItems();
	}
}
