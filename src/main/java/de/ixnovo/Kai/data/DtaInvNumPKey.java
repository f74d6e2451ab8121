/*
 * Keys an inventory number under a main type and subtype: uTypePKey carries mandant, Haushalt,
 * haupttyp and untertyp, and nummer is a 30-wide format item whose formatter comes from
 * InvNumFormatterFactory. Mandant and BucKr are read and set three levels down, in
 * uTypePKey.hauptTypeKey.manHH.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

public class DtaInvNumPKey extends B3DataGroupItem implements CacheableData {

	public DtaUTypePKey uTypePKey = new DtaUTypePKey();
	public B2DataElementFormatItem nummer = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());

	{
		registerItems(true);
	}

	// CacheableData =========================================================
	public String getBucKr() {
		return uTypePKey.hauptTypeKey.manHH.haushalt.toInternalString();
	}

	public String[] getKey() {
		String[] key = new String[] { uTypePKey.hauptTypeKey.haupttyp.toInternalString(),
				uTypePKey.untertyp.toInternalString(), nummer.toInternalString() };
		return key;
	}

	public String getMandant() {
		return uTypePKey.hauptTypeKey.manHH.mandant.toInternalString();
	}

	public void setBucKr(String value) {
		uTypePKey.hauptTypeKey.manHH.setBucKr(value);
	}

	/**
	 * Indices follow getKey: 0 is haupttyp, 1 is untertyp and 2 is nummer. A two-entry array sets
	 * both type parts before failing with ArrayIndexOutOfBoundsException.
	 */
	public void setKey(String... value) {
		uTypePKey.hauptTypeKey.haupttyp.fromInternalString(value[0]);
		uTypePKey.untertyp.fromInternalString(value[1]);
		nummer.fromInternalString(value[2]);
	}

	public void setMandant(String value) {
		uTypePKey.hauptTypeKey.manHH.setMandant(value);
	}
}
