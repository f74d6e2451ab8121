/*
 * Key of a resource row. The tenant part lives in the nested DtaMandantPKey, and the CacheableData
 * tenant accessors delegate to it, while getKey and setKey carry only the resource id as a
 * one-element array.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Ressource (Gerät), der Inventur-Gänge zugeordnet sind
 */
public class DtaResIDPKey extends B3DataGroupItem implements CacheableData {
	public DtaMandantPKey manHH;
	public B2DataElementStringItem resourceid;

	public DtaResIDPKey() {
		// default ctor für Serialisierung
		manHH = new DtaMandantPKey();
		resourceid = new B2DataElementStringItem(8);
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		return manHH.getBucKr();
	}

	@Override
	public String getMandant() {
		return manHH.getMandant();
	}

	@Override
	public String[] getKey() {
		return new String[] {resourceid.toInternalString()};
	}

	@Override
	public void setBucKr(String bucKr) {
		manHH.setBucKr(bucKr);
	}

	@Override
	public void setMandant(String mandant) {
		manHH.setMandant(mandant);
	}

	@Override
	public void setKey(String... key) {
		// Reads only key[0]: further elements are ignored, and an empty array throws
		// ArrayIndexOutOfBoundsException.
		resourceid.fromInternalString(key[0]);
	}
}
