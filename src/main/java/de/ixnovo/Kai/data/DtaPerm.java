/*
 * Pairs a permission key with its data. It does not implement CacheableData, yet offers the same
 * accessors, each forwarding to pKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaPerm extends B3DataGroupItem {
	public DtaPermPKey pKey;
	public DtaPermData data;
	
	public DtaPerm() {
		// default ctor für Serialisierung
		pKey=new DtaPermPKey();
		data=new DtaPermData();
		registerItems();
	}
	
	public String getBucKr() {
		return pKey.getBucKr();
	}

	public String[] getKey() {
		return pKey.getKey();
	}

	public String getMandant() {
		return pKey.getMandant();
	}

	public void setBucKr(String bucKr) {
		pKey.setBucKr(bucKr);		
	}

	public void setKey(String... key) {
		pKey.setKey(key);
	}

	public void setMandant(String mandant) {
		pKey.setMandant(mandant);		
	}
}
