/*
 * Pairs a room-list key with its data. Every CacheableData accessor forwards to pKey, whose key
 * array has five elements.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Dto Klasse für Raumliste
 */
public class DtaRaumListe extends B3DataGroupItem implements CacheableData {
	public DtaRaumListePKey pKey;
	public DtaRaumListeData data;

	public DtaRaumListe() {
		// default ctor für Serialisierung
		pKey=new DtaRaumListePKey();
		data=new DtaRaumListeData();
		registerItems();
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
