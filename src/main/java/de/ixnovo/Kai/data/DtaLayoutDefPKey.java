/*
 * Keys a LayoutDef by mandant and haushalt (through manHH), then userid (50 wide) and layout (8
 * wide). getKey and setKey cover only userid and layout. The mandant and haushalt go through
 * getMandant/setMandant and getBucKr/setBucKr.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Transportobjekt für LayoutDef
 * P-Key für LayoutDef
 */
public class DtaLayoutDefPKey extends B3DataGroupItem implements CacheableData {
	public DtaMandantPKey manHH;
	public B2DataElementKeyItem userid;
	public B2DataElementKeyItem layout;
	
	public DtaLayoutDefPKey() {
		// default ctor für Serialisierung
		manHH = new DtaMandantPKey();
		userid = new B2DataElementKeyItem(50);
		layout = new B2DataElementKeyItem(8);
		// alle Felder als Key registrieren
		registerItems(true);
	}

	public String asString() {
		// Joins the four parts with no separator, using each item's toString.
		return manHH.mandant.toString() + manHH.haushalt.toString()+ userid.toString() + layout.toString();
	}

	@Override
	public String getBucKr() {
		return manHH.getBucKr();
	}

	@Override
	public String[] getKey() {
		// Returns two elements, userid then layout.
		return new String[] {userid.toInternalString(),layout.toInternalString()};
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
		// key must hold at least two elements in the order getKey returns; any further elements
		// are ignored.
		userid.fromInternalString(key[0]);
		layout.fromInternalString(key[1]);
	}

	@Override
	public void setMandant(String mandant) {
		manHH.setMandant(mandant);
	}

}
