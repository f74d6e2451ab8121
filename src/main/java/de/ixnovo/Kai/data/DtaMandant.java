/*
 * Wraps a mandant's key and data. The CacheableData accessors forward to pKey, and toString shows
 * the description.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaMandant extends B3DataGroupItem implements CacheableData {
	public DtaMandantPKey pKey;
	public DtaMandantData data;
	
	public DtaMandant() {
		// default ctor für Serialisierung
		pKey=new DtaMandantPKey();
		data=new DtaMandantData();
		registerItems();
	}
	
	public String toString() {
		// Trimmed so padding from the fixed-width item does not reach the display.
		return data.bezeichnung.toString().trim();
	}

	@Override
	public String getBucKr() {
		return pKey.getBucKr();
	}

	@Override
	public String[] getKey() {
		// Always an empty array, since DtaMandantPKey has no key beyond mandant and haushalt.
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
