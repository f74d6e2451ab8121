package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Eintrag im Ereignisprotokoll (Tabelle journal)
 */
public class DtaJournal extends B3DataGroupItem {
	public DtaJournalPKey pKey;
	public DtaJournalData data;

	public DtaJournal() {
		// default ctor für Serialisierung
		pKey = new DtaJournalPKey();
		data = new DtaJournalData();
		registerItems();
	}
}
