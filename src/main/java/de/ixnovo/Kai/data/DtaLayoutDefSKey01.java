/*
 * Secondary LayoutDef key built from mandant, haushalt and userid, without layout. getKey and
 * setKey therefore carry one element, while mandant and BucKr are delegated to manHH.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Transportobjekt für LayoutDef
 * S-Key für LayoutDef
 */
public class DtaLayoutDefSKey01 extends B3DataGroupItem implements CacheableData {
	public DtaMandantPKey manHH;
	public B2DataElementKeyItem userid;
	
	public DtaLayoutDefSKey01() {
		// default ctor für Serialisierung
		manHH = new DtaMandantPKey();
		userid = new B2DataElementKeyItem(50);
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		return manHH.getBucKr();
	}

	@Override
	public String[] getKey() {
		// A single-element array holding userid.
		return new String[]{userid.toInternalString()};
	}

	@Override
	public String getMandant() {
		return manHH.getMandant();
	}

	@Override
	public void setBucKr(String bucKr) {
		manHH.setBucKr(bucKr);
	}

	@Override
	public void setKey(String... key) {
		// Only key[0] is used; an empty array throws ArrayIndexOutOfBoundsException.
		userid.fromInternalString(key[0]);
	}

	@Override
	public void setMandant(String mandant) {
		manHH.setMandant(mandant);
	}

}
