package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Keys an org unit by mandant and haushalt through manHH plus a 10-wide orgeinheit. getKey and
 * setKey carry only orgeinheit.
 */
public class DtaOrgEinheitPKey extends B3DataGroupItem implements CacheableData {
	public DtaMandantPKey manHH;
	public B2DataElementKeyItem orgeinheit;

	public DtaOrgEinheitPKey() {
		// default ctor für Serialisierung
		manHH=new DtaMandantPKey();
		orgeinheit=new B2DataElementKeyItem(10);

		registerItems(true);
	}

	@Override
	public String getBucKr() {
		// Reads haushalt directly, the same value manHH.getBucKr() returns.
		return manHH.haushalt.toInternalString();
	}

	@Override
	public String[] getKey() {
		// One element: orgeinheit.
		return new String[]{orgeinheit.toInternalString()};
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
		// Only key[0] is read; an empty array throws ArrayIndexOutOfBoundsException.
		orgeinheit.fromInternalString(key[0]);
	}

	@Override
	public void setMandant(String mandant) {
		manHH.setMandant(mandant);
	}
}
