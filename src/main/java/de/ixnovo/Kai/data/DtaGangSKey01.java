package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel: Gänge einer Inventur, die einen Raum enthalten
 */
public class DtaGangSKey01 extends B3DataGroupItem {
	public DtaAbiStammPKey abikey;
	public B2DataElementKeyItem gebaeude;
	public B2DataElementKeyItem etage;
	public B2DataElementKeyItem raum;

	public DtaGangSKey01() {
		// default ctor für Serialisierung
		abikey = new DtaAbiStammPKey();
		gebaeude = new B2DataElementKeyItem(10);
		etage = new B2DataElementKeyItem(4);
		raum = new B2DataElementKeyItem(6);
		registerItems(true);
	}
}
