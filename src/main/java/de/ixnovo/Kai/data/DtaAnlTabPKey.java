/*
 * Key made of the mandant/haushalt key manHH plus tabname. Mandant and BucKr are read from manHH's
 * fields directly and written through manHH's setters.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaAnlTabPKey extends B3DataGroupItem implements CacheableData {

	public DtaMandantPKey manHH = new DtaMandantPKey();
	public B2DataElementKeyItem tabname = new B2DataElementKeyItem(8);

	public DtaAnlTabPKey() {
		registerItems(true);
	}

	public String getBucKr() {
		return manHH.haushalt.toInternalString();
	}

	/**
	 * One-element natural key. setKey reads only key[0], and this value is also the first element
	 * of DtaAnlTabFieldPKey's key.
	 */
	public String[] getKey() {
		return new String[] {tabname.toInternalString()};
	}

	public String getMandant() {
		return manHH.mandant.toInternalString();
	}

	public void setBucKr(String haushalt) {
		manHH.setBucKr(haushalt);
	}

	public void setKey(String... key) {
		tabname.fromInternalString(key[0]);
	}

	public void setMandant(String mandant) {
		manHH.setMandant(mandant);
	}

}
