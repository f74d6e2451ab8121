/*
 * Detail key that nests a whole DtaJournalPKey. bucKr and mandant come from journalPKey.manHH, and
 * the key array holds zeitstempel, then lfdnr.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Journal-Details: Journal-Eintrag und laufende Nummer
 */
public class DtaJournalDetailPKey extends B3DataGroupItem implements CacheableData {
	public DtaJournalPKey journalPKey;
	public B2DataElementIntegerItem lfdnr;

	public DtaJournalDetailPKey() {
		// default ctor für Serialisierung
		journalPKey = new DtaJournalPKey();
		// lfdnr is an integer item and zeitstempel is a key item, yet both travel as internal
		// strings in the key array.
		lfdnr = new B2DataElementIntegerItem(9);
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		return journalPKey.manHH.getBucKr();
	}

	@Override
	public String getMandant() {
		return journalPKey.manHH.getMandant();
	}

	@Override
	public String[] getKey() {
		return new String[] {journalPKey.zeitstempel.toInternalString(), lfdnr.toInternalString()};
	}

	@Override
	public void setBucKr(String bucKr) {
		journalPKey.manHH.setBucKr(bucKr);
	}

	@Override
	public void setMandant(String mandant) {
		journalPKey.manHH.setMandant(mandant);
	}

	/**
	 * Expects two entries in getKey's order. With only one, zeitstempel in the nested journalPKey
	 * has already been overwritten by the time key[1] throws.
	 */
	@Override
	public void setKey(String... key) {
		journalPKey.zeitstempel.fromInternalString(key[0]);
		lfdnr.fromInternalString(key[1]);
	}
}
