/*
 * One changed field of a journal entry: its name plus the old and new values. Both value items are
 * built alike with 100.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Feldname mit altem und neuem Wert
 */
public class DtaJournalDetailData extends B3DataGroupItem {
	public B2DataElementStringItem feldname;
	public B2DataElementStringItem alterwert;
	public B2DataElementStringItem neuerwert;

	public DtaJournalDetailData() {
		// default ctor für Serialisierung
		feldname = new B2DataElementStringItem(50);
		alterwert = new B2DataElementStringItem(100);
		neuerwert = new B2DataElementStringItem(100);
		registerItems(true);
	}
}
