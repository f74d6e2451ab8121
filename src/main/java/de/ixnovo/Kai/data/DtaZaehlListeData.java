/*
 * Data group of one count-list position. It holds a foreign key and designation, target (soll) and
 * actual (ist) values for building, floor, room and quantity, the unit, the counting user and a
 * time stamp, two remarks and two flags.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Zähllisten-Position (Tabelle zaehlliste)
 */
public class DtaZaehlListeData extends B3DataGroupItem {
	public B2DataElementStringItem fremdschluessel;
	public B2DataElementStringItem bezeichnung;
	public B2DataElementStringItem sollgebaeude;
	public B2DataElementStringItem istgebaeude;
	public B2DataElementStringItem solletage;
	public B2DataElementStringItem istetage;
	public B2DataElementStringItem sollraum;
	public B2DataElementStringItem istraum;
	public B2DataElementDecimalItem sollmenge;
	public B2DataElementDecimalItem istmenge;
	public B2DataElementStringItem einheit;
	public B2DataElementStringItem userid;
	public B2DataElementStringItem zeitstempel;
	public B2DataElementStringItem bemerkung1;
	public B2DataElementStringItem bemerkung2;
	public B2DataElementBooleanItem neu;
	public B2DataElementBooleanItem withfoto;

	public DtaZaehlListeData() {
		// default ctor für Serialisierung
		fremdschluessel = new B2DataElementStringItem(50);
		bezeichnung = new B2DataElementStringItem(50);
		// Each soll/ist pair is built with the same argument: 10, 4 and 6 for building, floor and
		// room. These are the values DtaRaumListeSKey01 uses for its key items, so target, actual
		// and room-list key share one set of sizes.
		sollgebaeude = new B2DataElementStringItem(10);
		istgebaeude = new B2DataElementStringItem(10);
		solletage = new B2DataElementStringItem(4);
		istetage = new B2DataElementStringItem(4);
		sollraum = new B2DataElementStringItem(6);
		istraum = new B2DataElementStringItem(6);
		// Both quantities are DecimalItem(15, 3, 1), so target and actual are held alike.
		sollmenge = new B2DataElementDecimalItem(15, 3, 1);
		istmenge = new B2DataElementDecimalItem(15, 3, 1);
		einheit = new B2DataElementStringItem(3);
		userid = new B2DataElementStringItem(10);
		zeitstempel = new B2DataElementStringItem(18);
		bemerkung1 = new B2DataElementStringItem(50);
		bemerkung2 = new B2DataElementStringItem(100);
		neu = new B2DataElementBooleanItem();
		withfoto = new B2DataElementBooleanItem();
		registerItems(true);
	}
}
