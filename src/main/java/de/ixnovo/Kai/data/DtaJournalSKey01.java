package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel des Journals: Mandant/Haushalt
 */
public class DtaJournalSKey01 extends B3DataGroupItem {
	public DtaMandantPKey manHH;

	public DtaJournalSKey01() {
		// default ctor für Serialisierung
		manHH = new DtaMandantPKey();
		registerItems(true);
	}
}
