package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Geändertes Feld eines Journal-Eintrags (Tabelle journaldetail)
 */
public class DtaJournalDetail extends B3DataGroupItem {
	public DtaJournalDetailPKey pKey;
	public DtaJournalDetailData data;

	public DtaJournalDetail() {
		// default ctor für Serialisierung
		pKey = new DtaJournalDetailPKey();
		data = new DtaJournalDetailData();
		registerItems();
	}
}
