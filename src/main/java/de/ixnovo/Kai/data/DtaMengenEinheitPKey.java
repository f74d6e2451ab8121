/*
 * Keys a unit by mandant and haushalt through manHH plus a 3-wide einheit. getKey and setKey
 * handle only einheit.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaMengenEinheitPKey extends B3DataGroupItem implements CacheableData {
	public DtaMandantPKey manHH;
	public B2DataElementKeyItem einheit;

	public DtaMengenEinheitPKey() {
		// default ctor für Serialisierung
		manHH=new DtaMandantPKey();
		einheit=new B2DataElementKeyItem(3);

		registerItems(true);
	}

	@Override
	public String getBucKr() {
		// Reads the haushalt item directly, giving the same value as manHH.getBucKr().
		return manHH.haushalt.toInternalString();
	}

	@Override
	public String[] getKey() {
		// One element: einheit.
		return new String[]{einheit.toInternalString()};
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
		// Uses key[0] only; extra elements are ignored, and an empty array throws.
		einheit.fromInternalString(key[0]);
	}

	@Override
	public void setMandant(String mandant) {
		manHH.setMandant(mandant);
	}
}
