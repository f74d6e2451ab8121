/*
 * Key of a stack entry made of the tenant group manHH, a user id and an inventory number whose
 * item uses the shared InvNumFormatterFactory formatter. The CacheableData tenant accessors
 * delegate to manHH, while the key array holds the two other parts.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Schlüssel eines Stapel-Eintrags: Benutzer und Inventarnummer
 */
public class DtaStapelPKey extends B3DataGroupItem implements CacheableData {
	public DtaMandantPKey manHH;
	public B2DataElementKeyItem userid;
	public B2DataElementFormatItem nummer;

	public DtaStapelPKey() {
		// default ctor für Serialisierung
		manHH = new DtaMandantPKey();
		userid = new B2DataElementKeyItem(50);
		nummer = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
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
		// The order is userid, then nummer, and setKey reads the same positions, so an array from
		// getKey restores both items.
		return new String[] {userid.toInternalString(), nummer.toInternalString()};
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
		// Needs at least two elements: with exactly one, userid is set before key[1] throws
		// ArrayIndexOutOfBoundsException.
		userid.fromInternalString(key[0]);
		nummer.fromInternalString(key[1]);
	}
}
