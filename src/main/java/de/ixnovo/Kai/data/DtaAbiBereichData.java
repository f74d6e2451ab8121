/*
 * Holds the data part of an inventory area record in eight string items: organisational unit,
 * area, building, floor, room, main type, subtype and a formula.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Inventur-Bereichs (Tabelle abibereich)
 */
public class DtaAbiBereichData extends B3DataGroupItem {
	public B2DataElementStringItem orgeinheit;
	public B2DataElementStringItem bereich;
	public B2DataElementStringItem gebaeude;
	public B2DataElementStringItem etage;
	public B2DataElementStringItem raum;
	public B2DataElementStringItem hauptTyp;
	public B2DataElementStringItem untertyp;
	public B2DataElementStringItem formel;

	public DtaAbiBereichData() {
		// default ctor für Serialisierung
		orgeinheit = new B2DataElementStringItem(10);
		bereich = new B2DataElementStringItem(4);
		gebaeude = new B2DataElementStringItem(10);
		etage = new B2DataElementStringItem(4);
		raum = new B2DataElementStringItem(6);
		hauptTyp = new B2DataElementStringItem(3);
		untertyp = new B2DataElementStringItem(3);
		formel = new B2DataElementStringItem(255);
		// registerItems runs only after every field has been created, so no item is still null
		// when the group registers them.
		registerItems(true);
	}
}
