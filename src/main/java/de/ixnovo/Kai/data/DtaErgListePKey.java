/*
 * Keys a result-list position by inventory run, gang number and inventory number. It implements
 * CacheableData by routing mandant and bucKr to abikey.manHH. The other three parts are packed as
 * internal strings.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Schlüssel der Ergebnisliste: Inventur, Gang und Inventarnummer
 */
public class DtaErgListePKey extends B3DataGroupItem implements CacheableData {
	public DtaAbiStammPKey abikey;
	public B2DataElementKeyItem gangnr;
	public B2DataElementFormatItem nummer;

	public DtaErgListePKey() {
		// default ctor für Serialisierung
		abikey = new DtaAbiStammPKey();
		// Built with the same arguments as gangnr in DtaErgListeSKey01, so the search key and the
		// primary key describe the gang identically.
		gangnr = new B2DataElementKeyItem(3, '9', '0', 0, false);
		// Uses the 30-wide inventory-number formatter, as numvon and numbis in DtaGangData and
		// invMuster in DtaInvData do.
		nummer = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		return abikey.manHH.getBucKr();
	}

	@Override
	public String getMandant() {
		return abikey.manHH.getMandant();
	}

	@Override
	public String[] getKey() {
		// The order is abinummer, gangnr, nummer. setKey reads the same positions.
		return new String[] {abikey.abinummer.toInternalString(), gangnr.toInternalString(), nummer.toInternalString()};
	}

	@Override
	public void setBucKr(String bucKr) {
		abikey.manHH.setBucKr(bucKr);
	}

	@Override
	public void setMandant(String mandant) {
		abikey.manHH.setMandant(mandant);
	}

	@Override
	public void setKey(String... key) {
		// This needs three elements in getKey order. A shorter array throws only after the leading
		// parts have already been set.
		abikey.abinummer.fromInternalString(key[0]);
		gangnr.fromInternalString(key[1]);
		nummer.fromInternalString(key[2]);
	}
}
