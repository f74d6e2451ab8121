/*
 * Key built from a DtaMandantPKey group plus a rubrik key item of width 8. The getters read the
 * haushalt and mandant items of manHH directly in internal form, while the setters go through
 * manHH's own setters. The key array always has exactly one element, the rubrik.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaRubrikPKey extends B3DataGroupItem implements CacheableData {
	public DtaMandantPKey manHH;
	public B2DataElementKeyItem rubrik;
	
	public DtaRubrikPKey() {
		manHH=new DtaMandantPKey();
		rubrik=new B2DataElementKeyItem(8);
		registerItems(true);
	}
	
	@Override
	public String getBucKr() {
		return manHH.haushalt.toInternalString();
	}

	@Override
	public String[] getKey() {
		return new String[] {
			rubrik.toInternalString()
		};
	}

	@Override
	public String getMandant() {
		return manHH.mandant.toInternalString();
	}

	@Override
	public void setBucKr(String bucKr) {
		manHH.setBucKr(bucKr);
	}

	@Override
	public void setKey(String... key) {
		// Only key[0] is read and extra values are ignored; an empty array throws
		// ArrayIndexOutOfBoundsException.
		rubrik.fromInternalString(key[0]);
	}

	@Override
	public void setMandant(String mandant) {
		manHH.setMandant(mandant);
	}
}
