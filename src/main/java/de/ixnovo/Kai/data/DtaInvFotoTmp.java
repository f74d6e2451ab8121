package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Foto eines während der Inventur erfassten Inventars (Tabelle inventarfototmp)
 */
public class DtaInvFotoTmp extends B3DataGroupItem {
	public DtaZaehlListePKey pKey;
	public DtaInvFotoData data;

	public DtaInvFotoTmp() {
		// default ctor für Serialisierung
		pKey = new DtaZaehlListePKey();
		data = new DtaInvFotoData();
		registerItems();
	}
}
