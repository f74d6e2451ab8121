/*
 * Describes a label sheet type: paper width and height, orientation, the four margins, label
 * columns and rows, the gaps between rows and columns, and whether the type may be changed. Every
 * measure is an integer item of 9, and no unit is set in this class.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.sql.Types;

/**
 * Daten eines Etiketten-Typs (Tabelle etityp)
 */
public class DtaEtiTypData extends B3DataGroupItem {
	public B2DataElementStringItem bezeichnung;
	public B2DataElementIntegerItem papierbreite;
	public B2DataElementIntegerItem papierhoehe;
	public B2DataElementStringItem papierausrichtung;
	public B2DataElementIntegerItem papierrandoben;
	public B2DataElementIntegerItem papierrandunten;
	public B2DataElementIntegerItem papierrandlinks;
	public B2DataElementIntegerItem papierrandrechts;
	public B2DataElementIntegerItem anzahlspalten;
	public B2DataElementIntegerItem anzahlzeilen;
	public B2DataElementIntegerItem etikettenzeilenabstand;
	public B2DataElementIntegerItem etikettenspaltenabstand;
	public B2DataElementBooleanItem veraenderbar;

	public DtaEtiTypData() {
		// default ctor für Serialisierung
		bezeichnung = new B2DataElementStringItem(30);
		papierbreite = new B2DataElementIntegerItem(9);
		papierhoehe = new B2DataElementIntegerItem(9);
		// Orientation is a single-character string, unlike the integer measures around it.
		papierausrichtung = new B2DataElementStringItem(1);
		papierrandoben = new B2DataElementIntegerItem(9);
		papierrandunten = new B2DataElementIntegerItem(9);
		papierrandlinks = new B2DataElementIntegerItem(9);
		papierrandrechts = new B2DataElementIntegerItem(9);
		// The counts of label columns and rows are integer items, sized like the paper measures.
		anzahlspalten = new B2DataElementIntegerItem(9);
		anzahlzeilen = new B2DataElementIntegerItem(9);
		etikettenzeilenabstand = new B2DataElementIntegerItem(9);
		etikettenspaltenabstand = new B2DataElementIntegerItem(9);
		// veraenderbar is the only boolean of this class, so it alone is switched to a native
		// boolean column after registerItems(true).
		veraenderbar = new B2DataElementBooleanItem();
		registerItems(true);
		// Spalten vom Typ BOOLEAN (create.sql), nicht 'X'/' '
		veraenderbar.setDbNativeType(Types.BOOLEAN);
	}
}
