/*
 * Identifies a movement by inventory key, rubrik and running number, and exposes it through
 * CacheableData. getMandant, getBucKr and their setters pass straight through to invPKey.manHH.
 * getKey and setKey carry only the three remaining parts, as internal strings.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel einer Bewegung: Inventar, Rubrik und laufende Nummer
 */
public class DtaBewegungenPKey extends B3DataGroupItem implements CacheableData {
	public DtaInvPKey invPKey;
	public B2DataElementKeyItem rubrik;
	public B2DataElementIntegerItem lfdnr;

	public DtaBewegungenPKey() {
		// default ctor für Serialisierung
		invPKey = new DtaInvPKey();
		rubrik = new B2DataElementKeyItem(8);
		lfdnr = new B2DataElementIntegerItem(9);
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		return invPKey.manHH.getBucKr();
	}

	@Override
	public String getMandant() {
		return invPKey.manHH.getMandant();
	}

	@Override
	public String[] getKey() {
		// The order is inventory number, rubrik, lfdnr. setKey reads the same positions, so
		// setKey(getKey()) restores the key on another instance.
		return new String[] {invPKey.nummer.toInternalString(), rubrik.toInternalString(), lfdnr.toInternalString()};
	}

	@Override
	public void setBucKr(String bucKr) {
		invPKey.manHH.setBucKr(bucKr);
	}

	@Override
	public void setMandant(String mandant) {
		invPKey.manHH.setMandant(mandant);
	}

	@Override
	public void setKey(String... key) {
		// This expects at least three elements. With only two, key[0] and key[1] are written
		// before key[2] throws ArrayIndexOutOfBoundsException, which leaves a partly updated key.
		invPKey.nummer.fromInternalString(key[0]);
		rubrik.fromInternalString(key[1]);
		lfdnr.fromInternalString(key[2]);
	}
}
