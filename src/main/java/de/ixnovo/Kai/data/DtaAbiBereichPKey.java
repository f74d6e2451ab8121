/*
 * Composite key that nests DtaAbiStammPKey and adds bernummer. Mandant and BucKr are read and
 * written through the nested key's manHH.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaAbiBereichPKey extends B3DataGroupItem implements CacheableData {
	
	public DtaAbiStammPKey abistammPKey = new DtaAbiStammPKey();
	public B2DataElementKeyItem bernummer = new B2DataElementKeyItem(10);
	
	public DtaAbiBereichPKey() {
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		return abistammPKey.manHH.getBucKr();
	}

	/**
	 * Returns the natural key in fixed order, abinummer then bernummer, as internal strings.
	 * setKey reads them back in the same order, so the two methods must change together.
	 */
	@Override
	public String[] getKey() {
		return new String[] {
		    abistammPKey.abinummer.toInternalString(),
		    bernummer.toInternalString()
		};
	}

	@Override
	public String getMandant() {
		return abistammPKey.manHH.getMandant();
	}

	@Override
	public void setBucKr(String haushalt) {
		abistammPKey.manHH.setBucKr(haushalt);
	}

	/**
	 * Needs at least two elements, since a shorter array throws ArrayIndexOutOfBoundsException.
	 * Any extra elements are ignored.
	 */
	@Override
	public void setKey(String... key) {
		abistammPKey.abinummer.fromInternalString(key[0]);
		bernummer.fromInternalString(key[1]);
	}

	@Override
	public void setMandant(String mandant) {
		abistammPKey.manHH.setMandant(mandant);
	}
}
