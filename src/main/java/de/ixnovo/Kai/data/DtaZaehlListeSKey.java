/*
 * Search key that wraps a DtaRaumListePKey plus a one-wide suchModus item. All CacheableData
 * accessors go to raumListeKey.gangkey, so the key array is whatever that gang key yields.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaZaehlListeSKey extends B3DataGroupItem implements CacheableData {
	public DtaRaumListePKey raumListeKey;
	/**
	 * Not part of getKey or setKey; none of the methods here read or write it.
	 */
	public B2DataElementKeyItem suchModus;
	
	public DtaZaehlListeSKey() {
		raumListeKey=new DtaRaumListePKey();
		suchModus=new B2DataElementKeyItem(1);
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		return raumListeKey.gangkey.getBucKr();
	}

	@Override
	public String getMandant() {
		return raumListeKey.gangkey.getMandant();
	}
	
	@Override
	public String[] getKey() {
		// Returns only the gang key's parts, so two search keys that differ only in suchModus or
		// in other raumListeKey items give equal arrays.
		return raumListeKey.gangkey.getKey();
	}

	@Override
	public void setBucKr(String bucKr) {
		raumListeKey.gangkey.setBucKr(bucKr);
	}

	@Override
	public void setKey(String... key) {
		raumListeKey.gangkey.setKey(key);
	}

	@Override
	public void setMandant(String mandant) {
		raumListeKey.gangkey.setMandant(mandant);
	}
}
