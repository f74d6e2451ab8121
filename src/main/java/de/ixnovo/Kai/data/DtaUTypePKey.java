/*
 * Two-level type key: a DtaHTypePKey that supplies mandant, haushalt and haupttyp, plus an
 * untertyp item of width 3. BucKr and mandant are read from the nested manHH in internal form. The
 * key array is always haupttyp then untertyp, and setKey expects the same order.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaUTypePKey extends B3DataGroupItem implements CacheableData {
	public DtaHTypePKey hauptTypeKey;
	public B2DataElementKeyItem untertyp;
	
	public DtaUTypePKey() {
		hauptTypeKey=new DtaHTypePKey();
		untertyp=new B2DataElementKeyItem(3);
		registerItems(true);
	}
	
	/**
	 * Joins the toString forms of both parts with no separator, unlike getKey, which uses internal
	 * strings.
	 */
	public String asString() {
		return hauptTypeKey.toString()+untertyp.toString();
	}

	@Override
	public String getBucKr() {
		return hauptTypeKey.manHH.haushalt.toInternalString();
	}

	@Override
	public String[] getKey() {
		return new String[] {
			hauptTypeKey.haupttyp.toInternalString(),
			untertyp.toInternalString()
		};
	}

	@Override
	public String getMandant() {
		return hauptTypeKey.manHH.mandant.toInternalString();
	}

	@Override
	public void setBucKr(String bucKr) {
		hauptTypeKey.manHH.setBucKr(bucKr);
	}

	@Override
	public void setKey(String... key) {
		// Requires at least two values. With only one, haupttyp is written before key[1] throws
		// ArrayIndexOutOfBoundsException; extra values are ignored.
		hauptTypeKey.haupttyp.fromInternalString(key[0]);
		untertyp.fromInternalString(key[1]);
	}

	@Override
	public void setMandant(String mandant) {
		hauptTypeKey.manHH.setMandant(mandant);
	}

	

	

}
