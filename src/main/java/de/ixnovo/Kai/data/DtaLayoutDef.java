/*
 * Pairs a LayoutDef key with its data. Every CacheableData accessor forwards to pKey, so BucKr,
 * Mandant and the key values live only in the key part.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Transportobjekt für LayoutDef
 */
public class DtaLayoutDef extends B3DataGroupItem implements CacheableData {
	public DtaLayoutDefPKey pKey;
	public DtaLayoutDefData data;
	
	public DtaLayoutDef() {
		// default ctor für Serialisierung
		pKey=new DtaLayoutDefPKey();
		data=new DtaLayoutDefData();
		// Called last, once both parts are assigned.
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
