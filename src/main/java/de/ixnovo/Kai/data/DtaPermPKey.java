package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Keys a permission by three flat fields: mandant (3 wide), userid (50 wide) and buckr (4 wide).
 * It does not nest a DtaMandantPKey. Its accessors use getContent and setContent rather than the
 * internal-string calls the other keys use.
 */
public class DtaPermPKey extends B3DataGroupItem {
	public B2DataElementKeyItem mandant;
	public B2DataElementKeyItem userid;
	public B2DataElementKeyItem buckr;
	
	public DtaPermPKey() {
		// default ctor für Serialisierung
		mandant = new B2DataElementKeyItem(3);
		userid = new B2DataElementKeyItem(50);
		buckr = new B2DataElementKeyItem(4);
		registerItems(true);
	}

	public String getBucKr() {
		return buckr.getContent();
	}

	public String[] getKey() {
		// One element: userid.
		return new String[] {userid.getContent()};
	}

	public String getMandant() {
		return mandant.getContent();
	}

	public void setBucKr(String bucKr) {
		buckr.setContent(bucKr);
	}

	public void setKey(String... key) {
		// Only key[0] is used; an empty array throws.
		userid.setContent(key[0]);
	}

	public void setMandant(String mandant) {
		this.mandant.setContent(mandant);
	}

}
