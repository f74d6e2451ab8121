/*
 * Cacheable record that couples a DtaTabellenPKey with a DtaTabellenData group. All six
 * CacheableData accessors forward to pKey, so the variable key length of that key class applies
 * here unchanged.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaTabellen extends B3DataGroupItem implements CacheableData {
	public DtaTabellenPKey pKey;
	public DtaTabellenData data;
	
	public DtaTabellen() {
		pKey=new DtaTabellenPKey();
		data=new DtaTabellenData();
		// Called only after pKey and data are assigned, so both exist during registration.
		registerItems(true);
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
