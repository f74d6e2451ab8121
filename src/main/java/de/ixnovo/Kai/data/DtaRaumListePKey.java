package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Keys a room-list entry by a DtaGangPKey plus gebaeude (10 wide), etage (4 wide) and raum (6
 * wide). The mandant and BucKr are reached three levels down through gangkey.abikey.manHH. getKey
 * and setKey flatten abinummer, gangnr, gebaeude, etage and raum into one five-element array.
 */
public class DtaRaumListePKey extends B3DataGroupItem implements CacheableData {
	public DtaGangPKey gangkey;
	public B2DataElementKeyItem gebaeude;
	public B2DataElementKeyItem etage;
	public B2DataElementKeyItem raum;

	public DtaRaumListePKey() {
		// default ctor für Serialisierung
		gangkey=new DtaGangPKey();
		gebaeude=new B2DataElementKeyItem(10);
		etage=new B2DataElementKeyItem(4);
		raum=new B2DataElementKeyItem(6);

		// gangkey is registered on its own ahead of the call that registers all items as key
		// fields.
		registerItem(gangkey);
		registerItems(true);
	}

	@Override
	public String getBucKr() {
		return gangkey.abikey.manHH.getBucKr();
	}

	@Override
	public String[] getKey() {
		// Order: abinummer, gangnr, gebaeude, etage, raum.
		return new String[] {gangkey.abikey.abinummer.toInternalString(),
				gangkey.gangnr.toInternalString(),gebaeude.toInternalString(),
				etage.toInternalString(),raum.toInternalString()};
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
		// key needs five elements in getKey's order. setKey("A","1","G","E","R") followed by
		// getKey() returns the same five values.
		gangkey.abikey.abinummer.fromInternalString(key[0]);
		gangkey.gangnr.fromInternalString(key[1]);
		gebaeude.fromInternalString(key[2]);
		etage.fromInternalString(key[3]);
		raum.fromInternalString(key[4]);
	}

	@Override
	public void setMandant(String mandant) {
		gangkey.abikey.manHH.setMandant(mandant);
	}

}
