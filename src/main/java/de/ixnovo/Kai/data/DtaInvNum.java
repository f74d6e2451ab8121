/*
 * Pairs an inventory-number key with its data group. Every CacheableData getter and setter
 * forwards to pKey, so the key array is [haupttyp, untertyp, nummer], and mandant and BucKr sit in
 * the nested type key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaInvNum extends B3DataGroupItem implements CacheableData {

	public DtaInvNumPKey pKey = new DtaInvNumPKey();
	public DtaInvNumData data = new DtaInvNumData();

	{
		registerItems();
	}

	// CacheableData =========================================================
	public String getBucKr() {
		return pKey.getBucKr();
	}

	public String[] getKey() {
		return pKey.getKey();
	}

	public String getMandant() {
		return pKey.getMandant();
	}

	public void setBucKr(String value) {
		pKey.setBucKr(value);
	}

	public void setKey(String... value) {
		pKey.setKey(value);
	}

	public void setMandant(String value) {
		pKey.setMandant(value);
	}
}
