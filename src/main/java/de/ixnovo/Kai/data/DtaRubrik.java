/*
 * Cacheable record that pairs a DtaRubrikPKey with a DtaRubrikData group. Every CacheableData
 * accessor forwards to pKey, so mandant, BucKr and key values live only in the key group. toString
 * shows the trimmed bezeichnung item of the data group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaRubrik extends B3DataGroupItem implements CacheableData {
	public static final int LASTPOSVALUE = 0;
	public DtaRubrikPKey pKey;
	public DtaRubrikData data;
	
	public DtaRubrik() {
		pKey=new DtaRubrikPKey();
		data=new DtaRubrikData();
		// Called only after pKey and data are assigned, so neither is null when registration sees
		// them.
		registerItems(true);
	}
	
	@Override
	public String toString() {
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
