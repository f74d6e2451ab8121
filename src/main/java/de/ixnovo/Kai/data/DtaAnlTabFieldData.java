/*
 * Holds the data part of one tableau field. It covers a name, the data type, length and scale,
 * four boolean formatting flags, key, fill, alignment and date formats, mode, category, formula,
 * values, source, update mode and a remark. The constructor creates every item and registers them.
 * It then changes the database type of the four boolean items.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.sql.Types;

/**
 * Daten eines Tableau-Feldes (Tabelle anltabfields)
 */
public class DtaAnlTabFieldData extends B3DataGroupItem {
	public B2DataElementStringItem bezeichnung;
	public B2DataElementStringItem datatyp;
	public B2DataElementIntegerItem len;
	public B2DataElementIntegerItem scale;
	public B2DataElementBooleanItem withthousandseparator;
	public B2DataElementBooleanItem withleadingzeroes;
	public B2DataElementBooleanItem blankwhenzeroes;
	public B2DataElementBooleanItem withsign;
	public B2DataElementStringItem keyformat;
	public B2DataElementStringItem fillchar;
	public B2DataElementStringItem alignment;
	public B2DataElementStringItem dateformat;
	public B2DataElementStringItem modus;
	public B2DataElementStringItem kategorie;
	public B2DataElementStringItem formel;
	public B2DataElementStringItem werte;
	public B2DataElementStringItem source;
	public B2DataElementStringItem updatemode;
	public B2DataElementStringItem bemerkung;

	public DtaAnlTabFieldData() {
		// default ctor für Serialisierung
		bezeichnung = new B2DataElementStringItem(50);
		datatyp = new B2DataElementStringItem(10);
		len = new B2DataElementIntegerItem(9);
		scale = new B2DataElementIntegerItem(9);
		withthousandseparator = new B2DataElementBooleanItem();
		withleadingzeroes = new B2DataElementBooleanItem();
		blankwhenzeroes = new B2DataElementBooleanItem();
		withsign = new B2DataElementBooleanItem();
		keyformat = new B2DataElementStringItem(12);
		fillchar = new B2DataElementStringItem(1);
		alignment = new B2DataElementStringItem(12);
		dateformat = new B2DataElementStringItem(10);
		modus = new B2DataElementStringItem(8);
		kategorie = new B2DataElementStringItem(8);
		formel = new B2DataElementStringItem(255);
		werte = new B2DataElementStringItem(255);
		source = new B2DataElementStringItem(8);
		updatemode = new B2DataElementStringItem(1);
		bemerkung = new B2DataElementStringItem(255);
		// The native types below are changed after registerItems, on items that are already
		// registered. The other items keep whatever type registration gave them.
		registerItems(true);
		// Spalten vom Typ BOOLEAN (create.sql), nicht 'X'/' '
		withthousandseparator.setDbNativeType(Types.BOOLEAN);
		withleadingzeroes.setDbNativeType(Types.BOOLEAN);
		blankwhenzeroes.setDbNativeType(Types.BOOLEAN);
		withsign.setDbNativeType(Types.BOOLEAN);
	}
}
