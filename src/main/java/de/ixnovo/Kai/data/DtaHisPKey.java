/*
 * Keys a history entry by inventory key plus an 18-character time stamp. It implements
 * CacheableData by passing mandant and bucKr to invPKey.manHH.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Historien-Eintrags: Inventar und Zeitstempel
 */
public class DtaHisPKey extends B3DataGroupItem implements CacheableData {
	public DtaInvPKey invPKey;
	public B2DataElementKeyItem zeitstempel;

	public DtaHisPKey() {
		// default ctor für Serialisierung
		invPKey = new DtaInvPKey();
		zeitstempel = new B2DataElementKeyItem(18);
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
		// There are two elements, inventory number then time stamp. DtaHisDetailPKey reuses this
		// order and appends lfdnr.
		return new String[] {invPKey.nummer.toInternalString(), zeitstempel.toInternalString()};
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
		// This reads only key[0] and key[1]. Extra elements are ignored, and an array with fewer
		// than two elements throws.
		invPKey.nummer.fromInternalString(key[0]);
		zeitstempel.fromInternalString(key[1]);
	}
}
