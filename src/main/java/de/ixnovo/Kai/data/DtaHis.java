package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Historien-Eintrag eines Inventars (Tabelle historie)
 */
public class DtaHis extends B3DataGroupItem {
	public DtaHisPKey pKey;
	public DtaHisData data;

	public DtaHis() {
		// default ctor für Serialisierung
		pKey = new DtaHisPKey();
		data = new DtaHisData();
		registerItems();
	}
}
