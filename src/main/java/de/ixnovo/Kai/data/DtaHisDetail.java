package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Geändertes Feld eines Historien-Eintrags (Tabelle hisdetail)
 */
public class DtaHisDetail extends B3DataGroupItem {
	public DtaHisDetailPKey pKey;
	public DtaHisDetailData data;

	public DtaHisDetail() {
		// default ctor für Serialisierung
		pKey = new DtaHisDetailPKey();
		data = new DtaHisDetailData();
		registerItems();
	}
}
