/*
 * Search key for the room list. It holds a DtaGangPKey, gebaeude and etage, a search mode and an
 * array of status values. Mandant and BucKr go through gangkey.abikey.manHH, but getKey and setKey
 * delegate entirely to gangkey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * S-Key für Raumliste, mit Suchmodus und optionalem Statusfilter
 */
public class DtaRaumListeSKey extends B3DataGroupItem implements CacheableData {
	/**
	 * The three values suchModus is meant to take, starting at 0.
	 */
	public static final int SUCHMODUS_GANGKEY = 0;
	public static final int SUCHMODUS_TREE = 1;
	public static final int SUCHMODUS_TREE_OHNE_RAEUME = 2;
	public DtaGangPKey gangkey;
	public B2DataElementKeyItem gebaeude;
	public B2DataElementKeyItem etage;
	/**
	 * suchModus and filterStati are plain Java fields, not data items like gebaeude and etage.
	 */
	public int suchModus;
	public Integer[] filterStati;

	public DtaRaumListeSKey() {
		// default ctor für Serialisierung
		gangkey=new DtaGangPKey();
    gebaeude=new B2DataElementKeyItem(10);
    etage=new B2DataElementKeyItem(4);
    suchModus=0;
    // Starts as null, with no status values set.
    filterStati=null;
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		return gangkey.abikey.manHH.getBucKr();
	}

	@Override
	public String[] getKey() {
		// Only gangkey's key; gebaeude and etage are not part of the returned array.
		return gangkey.getKey();
	}

	@Override
	public String getMandant() {
		return gangkey.abikey.manHH.getMandant();
	}

	@Override
	public void setBucKr(String bucKr) {
		gangkey.abikey.manHH.setBucKr(bucKr);
	}

	@Override
	public void setKey(String... key) {
		// Passes the whole array to gangkey, so gebaeude and etage must be set on their fields
		// directly.
		gangkey.setKey(key);
	}

	@Override
	public void setMandant(String mandant) {
		gangkey.abikey.manHH.setMandant(mandant);
	}

}
