/*
 * User key of mandant, width 3, and userid, width 50. It is read and written through getContent
 * and setContent rather than the internal-string conversion used by the other keys.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaUserPKey extends B3DataGroupItem {
	public B2DataElementKeyItem mandant;
	public B2DataElementKeyItem userid;
	
	public DtaUserPKey() {
		mandant=new B2DataElementKeyItem(3);
		userid=new B2DataElementKeyItem(50);
		registerItems(true);
	}
	
	public String getBucKr() {
		// Constant, because this key has no haushalt item; every user reports the same BucKr.
		return "****";
	}

	public String[] getKey() {
		return new String[] {
			mandant.getContent(),
			userid.getContent()
		};
	}

	public String getMandant() {
		return mandant.getContent();
	}

	/**
	 * Discards the value, since getBucKr returns a constant anyway.
	 */
	public void setBucKr(String bucKr) {
	}

	/**
	 * Expects mandant then userid, the order getKey returns, and throws on fewer than two values.
	 */
	public void setKey(String... key) {
		mandant.setContent(key[0]);
		userid.setContent(key[1]);
	}

	public void setMandant(String mandant) {
		this.mandant.setContent(mandant);
	}

}
