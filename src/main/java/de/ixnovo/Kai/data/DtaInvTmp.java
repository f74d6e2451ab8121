package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Ein während der Inventur erfasstes Inventar (Tabelle inventartmp)
 */
public class DtaInvTmp extends B3DataGroupItem {
	public DtaZaehlListePKey pKey;
	public DtaInvTmpData data;

	public DtaInvTmp() {
		// default ctor für Serialisierung
		pKey = new DtaZaehlListePKey();
		data = new DtaInvTmpData();
		registerItems();
	}
}
