/*
 * Cacheable record that pairs a DtaUTypePKey with a DtaUTypeData group. Every CacheableData
 * accessor forwards to pKey, and toString gives the trimmed bezeichnung of the data group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaUType extends B3DataGroupItem implements CacheableData {
	public DtaUTypePKey pKey;
	public DtaUTypeData data;
	
	public DtaUType() {
		pKey=new DtaUTypePKey();
		data=new DtaUTypeData();
		// Runs after pKey and data are assigned. Unlike most of the groups here, it uses the
		// no-argument form.
		registerItems();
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
	public String[] getKey() {
		return pKey.getKey();
	}

	@Override
	public String getMandant() {
		return pKey.getMandant();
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
