/*
 * Defines one free field. This covers its label; its data type with length and scale; number
 * formatting flags; key and date format, fill character and alignment; its rubrik, kategorie and
 * position; mandatory and search settings; and formula, value list and split rule. All five
 * boolean items are switched to native boolean columns after registerItems(true).
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.sql.Types;

/**
 * Definition eines Freifeldes (Tabelle freeitemsdef)
 */
public class DtaFreeItemData extends B3DataGroupItem {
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
	public B2DataElementStringItem numtyp;
	public B2DataElementStringItem rubrik;
	public B2DataElementIntegerItem pos;
	/**
	 * Both mandatory settings are integer items, not booleans, so they can hold values other than
	 * two states. laptopsyncfeld, by contrast, is boolean.
	 */
	public B2DataElementIntegerItem pflichtfeld;
	public B2DataElementIntegerItem laptoppflichtfeld;
	public B2DataElementBooleanItem laptopsyncfeld;
	public B2DataElementIntegerItem suchfeldnr;
	public B2DataElementStringItem kategorie;
	public B2DataElementStringItem formel;
	public B2DataElementStringItem werte;
	public B2DataElementStringItem aufteilung;
	public B2DataElementStringItem musterflag;
	public B2DataElementStringItem fremdschluessel;
	public B2DataElementStringItem bemerkung;

	public DtaFreeItemData() {
		// default ctor für Serialisierung
		bezeichnung = new B2DataElementStringItem(100);
		datatyp = new B2DataElementStringItem(10);
		len = new B2DataElementIntegerItem(9);
		scale = new B2DataElementIntegerItem(9);
		withthousandseparator = new B2DataElementBooleanItem();
		withleadingzeroes = new B2DataElementBooleanItem();
		blankwhenzeroes = new B2DataElementBooleanItem();
		withsign = new B2DataElementBooleanItem();
		keyformat = new B2DataElementStringItem(12);
		// fillchar and musterflag are the one-character strings of this class.
		fillchar = new B2DataElementStringItem(1);
		alignment = new B2DataElementStringItem(12);
		dateformat = new B2DataElementStringItem(10);
		numtyp = new B2DataElementStringItem(10);
		// rubrik has 8 characters, matching rubrik in DtaBewegungenPKey and name in
		// DtaBewColValue.
		rubrik = new B2DataElementStringItem(8);
		pos = new B2DataElementIntegerItem(9);
		pflichtfeld = new B2DataElementIntegerItem(9);
		laptoppflichtfeld = new B2DataElementIntegerItem(9);
		laptopsyncfeld = new B2DataElementBooleanItem();
		// suchfeldnr is a number, not a flag.
		suchfeldnr = new B2DataElementIntegerItem(9);
		kategorie = new B2DataElementStringItem(8);
		formel = new B2DataElementStringItem(255);
		werte = new B2DataElementStringItem(255);
		aufteilung = new B2DataElementStringItem(20);
		musterflag = new B2DataElementStringItem(1);
		fremdschluessel = new B2DataElementStringItem(50);
		bemerkung = new B2DataElementStringItem(255);
		// Registration comes first; the native types below then adjust the registered boolean
		// items.
		registerItems(true);
		// Spalten vom Typ BOOLEAN (create.sql), nicht 'X'/' '
		withthousandseparator.setDbNativeType(Types.BOOLEAN);
		// These lines cover every boolean item of the class. A boolean field added later gets no
		// native type unless a line is added here.
		withleadingzeroes.setDbNativeType(Types.BOOLEAN);
		blankwhenzeroes.setDbNativeType(Types.BOOLEAN);
		withsign.setDbNativeType(Types.BOOLEAN);
		laptopsyncfeld.setDbNativeType(Types.BOOLEAN);
	}
}
