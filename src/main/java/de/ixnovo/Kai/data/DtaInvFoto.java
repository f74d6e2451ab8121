package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Foto eines Inventars (Tabelle inventarfoto)
 */
public class DtaInvFoto extends B3DataGroupItem {
	public DtaInvFotoPKey pKey;
	public DtaInvFotoData data;

	public DtaInvFoto() {
		// default ctor für Serialisierung
		pKey = new DtaInvFotoPKey();
		data = new DtaInvFotoData();
		registerItems();
	}
}
