/*
 * Journal key that forwards bucKr and mandant to manHH. The key array has a single entry, the
 * internal string of zeitstempel.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Journal-Eintrags: Mandant/Haushalt und Zeitstempel (Millisekunden)
 */
public class DtaJournalPKey extends B3DataGroupItem implements CacheableData {
	public DtaMandantPKey manHH;
	public B2DataElementKeyItem zeitstempel;

	public DtaJournalPKey() {
		// default ctor für Serialisierung
		manHH = new DtaMandantPKey();
		// DtaJournalDetailPKey nests this whole class, so changing zeitstempel here also changes
		// the first key entry of that detail key.
		zeitstempel = new B2DataElementKeyItem(18);
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		return manHH.getBucKr();
	}

	@Override
	public String getMandant() {
		return manHH.getMandant();
	}

	@Override
	public String[] getKey() {
		return new String[] {zeitstempel.toInternalString()};
	}

	@Override
	public void setBucKr(String bucKr) {
		manHH.setBucKr(bucKr);
	}

	@Override
	public void setMandant(String mandant) {
		manHH.setMandant(mandant);
	}

	@Override
	public void setKey(String... key) {
		// Reads only key[0], and an empty array throws ArrayIndexOutOfBoundsException.
		zeitstempel.fromInternalString(key[0]);
	}
}
