/*
 * Statistics key. bucKr and mandant are reached through abikey.manHH, and the key array has two
 * entries: abinummer, then gangnr.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel der Inventur-Statistik: Inventur und Gang
 */
public class DtaInvStatistikPKey extends B3DataGroupItem implements CacheableData {
	public DtaAbiStammPKey abikey;
	public B2DataElementKeyItem gangnr;

	public DtaInvStatistikPKey() {
		// default ctor für Serialisierung
		abikey = new DtaAbiStammPKey();
		// Built with four arguments after the 3, unlike the single-argument key items used
		// elsewhere in this package.
		gangnr = new B2DataElementKeyItem(3, '9', '0', 0, false);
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
		return new String[] {abikey.abinummer.toInternalString(), gangnr.toInternalString()};
	}

	@Override
	public void setBucKr(String bucKr) {
		abikey.manHH.setBucKr(bucKr);
	}

	@Override
	public void setMandant(String mandant) {
		abikey.manHH.setMandant(mandant);
	}

	/**
	 * Needs at least two entries in getKey's order. With only one entry, abinummer has already
	 * been changed by the time key[1] throws.
	 */
	@Override
	public void setKey(String... key) {
		abikey.abinummer.fromInternalString(key[0]);
		gangnr.fromInternalString(key[1]);
	}
}
