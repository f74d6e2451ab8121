package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Keys a room through etageKey, whose gebaeudeKey holds manHH and gebaeude, plus a 6-wide raum.
 * getKey and setKey flatten gebaeude, etage and raum into a three-element array. Mandant and BucKr
 * are reached through etageKey.gebaeudeKey.manHH.
 */
public class DtaRaumPKey extends B3DataGroupItem implements CacheableData {
	public DtaEtagePKey etageKey;
	public B2DataElementKeyItem raum;

	public DtaRaumPKey() {
		// default ctor für Serialisierung
		etageKey=new DtaEtagePKey();
		raum=new B2DataElementKeyItem(6);
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		// Reads haushalt directly, matching manHH.getBucKr().
		return etageKey.gebaeudeKey.manHH.haushalt.toInternalString();
	}

	@Override
	public String[] getKey() {
		// Order: gebaeude, etage, raum.
		return new String[] {etageKey.gebaeudeKey.gebaeude.toInternalString(),
				etageKey.etage.toInternalString(),raum.toInternalString()};
	}

	@Override
	public String getMandant() {
		return etageKey.gebaeudeKey.manHH.mandant.toInternalString();
	}

	@Override
	public void setBucKr(String bucKr) {
		etageKey.gebaeudeKey.manHH.setBucKr(bucKr);
	}

	@Override
	public void setKey(String... key) {
		// key needs three elements in getKey's order. setKey("G","E","R") sets gebaeude G, etage E
		// and raum R.
		etageKey.gebaeudeKey.gebaeude.fromInternalString(key[0]);
		etageKey.etage.fromInternalString(key[1]);
		raum.fromInternalString(key[2]);
	}

	@Override
	public void setMandant(String mandant) {
		etageKey.gebaeudeKey.manHH.setMandant(mandant);
	}

}
