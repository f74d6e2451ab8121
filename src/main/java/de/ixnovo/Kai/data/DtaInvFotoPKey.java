/*
 * Photo key that forwards bucKr and mandant to the nested manHH, so the setters change that object
 * and do not keep a copy, while the CacheableData key array carries nummer alone.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Schlüssel eines Inventar-Fotos; gleich aufgebaut wie DtaInvPKey, damit er daraus kopiert werden kann
 */
public class DtaInvFotoPKey extends B3DataGroupItem implements CacheableData {
	public DtaMandantPKey manHH;
	public B2DataElementFormatItem nummer;

	public DtaInvFotoPKey() {
		// default ctor für Serialisierung
		manHH = new DtaMandantPKey();
		// Built with the same formatter factory and argument as DtaInvPKey.nummer. A change to
		// either one has to be made in both, so that values copied between the two keys still fit.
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
		return new String[] {nummer.toInternalString()};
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
		nummer.fromInternalString(key[0]);
	}
}
