/*
 * Cacheable record that pairs a DtaZaehlListePKey with a DtaZaehlListeData group. All six
 * CacheableData accessors forward to pKey, so the key is the three-part abinummer, gangnr, nummer
 * key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaZaehlListe extends B3DataGroupItem implements CacheableData {
	public DtaZaehlListePKey pKey;
	public DtaZaehlListeData data;
	
	public DtaZaehlListe() {
		pKey=new DtaZaehlListePKey();
		data=new DtaZaehlListeData();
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
