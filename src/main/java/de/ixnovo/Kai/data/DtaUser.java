/*
 * Pairs a DtaUserPKey with a DtaUserData group. It mirrors the CacheableData accessor set without
 * declaring that interface, and forwards each accessor to pKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaUser extends B3DataGroupItem {
	public DtaUserPKey pKey;
	public DtaUserData data;
	
	public DtaUser() {
		pKey=new DtaUserPKey();
		data=new DtaUserData();
		registerItems();
	}
	
	@Override
	public String toString() {
		// Uses the external string form of the name, trimmed, unlike the records that use toString
		// of bezeichnung.
		return data.name.toExternalString().trim();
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
