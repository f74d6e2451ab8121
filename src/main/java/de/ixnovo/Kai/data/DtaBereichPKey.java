/*
 * Key made of the org-unit key orgEinheitKey plus bereich. Mandant and BucKr are read from
 * orgEinheitKey.manHH's fields and written through its setters.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaBereichPKey extends B3DataGroupItem implements CacheableData {

	public DtaOrgEinheitPKey orgEinheitKey = new DtaOrgEinheitPKey();
	public B2DataElementKeyItem bereich = new B2DataElementKeyItem(4);

	public DtaBereichPKey() {
		registerItems(true);
	}

	public String getBucKr() {
		return orgEinheitKey.manHH.haushalt.toInternalString();
	}

	/**
	 * Order is orgeinheit then bereich. setKey reads the same two positions, so a shorter array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String[] getKey() {
		return new String[] {orgEinheitKey.orgeinheit.toInternalString(), bereich.toInternalString()};
	}

	public String getMandant() {
		return orgEinheitKey.manHH.mandant.toInternalString();
	}

	public void setBucKr(String haushalt) {
		orgEinheitKey.manHH.setBucKr(haushalt);
	}

	public void setKey(String... key) {
		orgEinheitKey.orgeinheit.fromInternalString(key[0]);
		bereich.fromInternalString(key[1]);
	}

	public void setMandant(String mandant) {
		orgEinheitKey.manHH.setMandant(mandant);
	}

}
