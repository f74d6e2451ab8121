/*
 * Describes one label position: width, alignment, font name and size, bold, italic and underline
 * flags, and a formula for its content. The three style flags are switched to native boolean
 * columns after registration. The numeric settings stay integer items of 9.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.sql.Types;

/**
 * Daten einer Etiketten-Position (Tabelle etipos)
 */
public class DtaEtiPosData extends B3DataGroupItem {
	public B2DataElementIntegerItem breite;
	public B2DataElementIntegerItem ausrichtung;
	public B2DataElementStringItem schrift;
	public B2DataElementIntegerItem groesse;
	public B2DataElementBooleanItem fett;
	public B2DataElementBooleanItem kursiv;
	public B2DataElementBooleanItem unterstrichen;
	public B2DataElementStringItem formel;

	public DtaEtiPosData() {
		// default ctor für Serialisierung
		breite = new B2DataElementIntegerItem(9);
		// ausrichtung is an integer item here. By contrast, DtaEtiTypData keeps papierausrichtung
		// as a one-character string.
		ausrichtung = new B2DataElementIntegerItem(9);
		schrift = new B2DataElementStringItem(30);
		groesse = new B2DataElementIntegerItem(9);
		fett = new B2DataElementBooleanItem();
		kursiv = new B2DataElementBooleanItem();
		unterstrichen = new B2DataElementBooleanItem();
		formel = new B2DataElementStringItem(255);
		// This registers first; the three setDbNativeType calls after it touch only the style
		// flags.
		registerItems(true);
		// Spalten vom Typ BOOLEAN (create.sql), nicht 'X'/' '
		fett.setDbNativeType(Types.BOOLEAN);
		kursiv.setDbNativeType(Types.BOOLEAN);
		unterstrichen.setDbNativeType(Types.BOOLEAN);
	}
}
