package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Wraps a unit's key and data. Every CacheableData accessor forwards to pKey, and toString returns
 * the trimmed description.
 */
public class DtaMengenEinheit extends B3DataGroupItem implements CacheableData {
	public DtaMengenEinheitPKey pKey;
	public DtaMengenEinheitData data;

	public DtaMengenEinheit() {
		// default ctor für Serialisierung
		pKey= new DtaMengenEinheitPKey();
		data=new DtaMengenEinheitData();
		registerItems();
	}

	public String toString() {
		// trim drops the padding of the fixed-width item.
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
