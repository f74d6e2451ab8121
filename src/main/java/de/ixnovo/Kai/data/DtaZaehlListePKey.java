/*
 * Three-part key built from the nested DtaGangPKey, whose abikey supplies abinummer and manHH,
 * plus its own formatted nummer item of width 30. BucKr and mandant reach two levels down to
 * gangkey.abikey.manHH.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

public class DtaZaehlListePKey extends B3DataGroupItem implements CacheableData {
	public DtaGangPKey gangkey;
	public B2DataElementFormatItem nummer;
	
	public DtaZaehlListePKey() {
		gangkey=new DtaGangPKey();
		nummer=new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		return gangkey.abikey.manHH.getBucKr();
	}

	@Override
	public String[] getKey() {
		// The order is abinummer, gangnr, nummer. setKey reads key[0] to key[2] in that same
		// order, so an array from getKey can be passed straight back.
		return new String[] {
			gangkey.abikey.abinummer.toInternalString(),
			gangkey.gangnr.toInternalString(),
			nummer.toInternalString()
		};
	}

	@Override
	public String getMandant() {
		return gangkey.abikey.manHH.getMandant();
	}

	@Override
	public void setBucKr(String bucKr) {
		gangkey.abikey.manHH.setBucKr(bucKr);
	}

	@Override
	public void setKey(String... key) {
		// Written in order, so with only two values abinummer and gangnr change before key[2]
		// throws ArrayIndexOutOfBoundsException.
		gangkey.abikey.abinummer.fromInternalString(key[0]);
		gangkey.gangnr.fromInternalString(key[1]);
		nummer.fromInternalString(key[2]);
	}

	@Override
	public void setMandant(String mandant) {
		gangkey.abikey.manHH.setMandant(mandant);
	}
}
