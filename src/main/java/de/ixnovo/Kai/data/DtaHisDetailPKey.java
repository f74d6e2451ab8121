/*
 * Keys a history detail by extending the history key with a running number. CacheableData access
 * for mandant and bucKr walks through hisPKey.invPKey.manHH.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Historien-Details: Historien-Eintrag und laufende Nummer
 */
public class DtaHisDetailPKey extends B3DataGroupItem implements CacheableData {
	public DtaHisPKey hisPKey;
	public B2DataElementIntegerItem lfdnr;

	public DtaHisDetailPKey() {
		// default ctor für Serialisierung
		hisPKey = new DtaHisPKey();
		lfdnr = new B2DataElementIntegerItem(9);
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		return hisPKey.invPKey.manHH.getBucKr();
	}

	@Override
	public String getMandant() {
		return hisPKey.invPKey.manHH.getMandant();
	}

	@Override
	public String[] getKey() {
		// There are three parts: inventory number and time stamp from DtaHisPKey, then lfdnr. The
		// result is the parent's two-element key with one element appended.
		return new String[] {hisPKey.invPKey.nummer.toInternalString(), hisPKey.zeitstempel.toInternalString(), lfdnr.toInternalString()};
	}

	@Override
	public void setBucKr(String bucKr) {
		hisPKey.invPKey.manHH.setBucKr(bucKr);
	}

	@Override
	public void setMandant(String mandant) {
		hisPKey.invPKey.manHH.setMandant(mandant);
	}

	@Override
	public void setKey(String... key) {
		// This writes into the nested hisPKey, so the parent key object changes as well. Fewer
		// than three elements throws after the earlier parts are set.
		hisPKey.invPKey.nummer.fromInternalString(key[0]);
		hisPKey.zeitstempel.fromInternalString(key[1]);
		lfdnr.fromInternalString(key[2]);
	}
}
