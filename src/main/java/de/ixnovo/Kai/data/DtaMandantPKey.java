/*
 * Holds the mandant (3 wide) and haushalt (4 wide) that the other keys nest as manHH. BucKr reads
 * and writes haushalt, and the key array is empty because these two fields already form the whole
 * key.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaMandantPKey extends B3DataGroupItem implements CacheableData {
	public B2DataElementKeyItem mandant;
	public B2DataElementKeyItem haushalt;
	
	public DtaMandantPKey() {
		// default ctor für Serialisierung
		mandant = new B2DataElementKeyItem(3);
		haushalt = new B2DataElementKeyItem(4);
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		// BucKr maps onto the haushalt item.
		return haushalt.toInternalString();
	}

	@Override
	public void setBucKr(String bucKr) {
		haushalt.fromInternalString(bucKr);
	}

	@Override
	public String[] getKey() {
		// A new empty array on each call; callers get mandant and BucKr from their own getters.
		return new String[0];
	}

	@Override
	public String getMandant() {
		return mandant.toInternalString();
	}

	@Override
	public void setMandant(String mandant) {
		this.mandant.fromInternalString(mandant);
	}

	// Mandant/Haushalt haben keinen weiteren Key
	@Override
	public void setKey(String... key) {
	}

}
