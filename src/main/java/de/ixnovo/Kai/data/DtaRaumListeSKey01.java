/*
 * Search key for rooms in a Gang's room list: the nested Gang key group plus building, floor and
 * room key items, constructed with 10, 4 and 6.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel: Räume der Raumliste eines Gangs
 */
public class DtaRaumListeSKey01 extends B3DataGroupItem {
	public DtaGangPKey gangkey;
	public B2DataElementKeyItem gebaeude;
	public B2DataElementKeyItem etage;
	public B2DataElementKeyItem raum;

	public DtaRaumListeSKey01() {
		// default ctor für Serialisierung
		gangkey = new DtaGangPKey();
		gebaeude = new B2DataElementKeyItem(10);
		etage = new B2DataElementKeyItem(4);
		raum = new B2DataElementKeyItem(6);
		registerItems(true);
	}
}
