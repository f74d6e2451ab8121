/*
 * Wraps a room's key and data. Each CacheableData accessor forwards to pKey, and toString gives
 * the trimmed description.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Serialisierungsobjekt für Raum
 */
public class DtaRaum extends B3DataGroupItem implements CacheableData {
	public DtaRaumPKey pKey;
	public DtaRaumData data;

	public DtaRaum() {
		// default ctor für Serialisierung
		pKey=new DtaRaumPKey();
		data=new DtaRaumData();
		registerItems();
	}
	
	public String toString() {
		// Trimmed because the fixed-width item can carry padding.
		return data.bezeichnung.toString().trim();
	}


	@Override
	public String getBucKr() {
		return pKey.getBucKr();
	}

	@Override
	public String getMandant() {
		return pKey.getMandant();
	}

	@Override
	public String[] getKey() {
		return pKey.getKey();
	}

	@Override
	public void setBucKr(String bucKr) {
		pKey.setBucKr(bucKr);
	}

	@Override
	public void setKey(String... key) {
		pKey.setKey(key);
	}

	@Override
	public void setMandant(String mandant) {
		pKey.setMandant(mandant);
	}

}
