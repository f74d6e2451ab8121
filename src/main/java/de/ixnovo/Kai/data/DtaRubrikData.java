/*
 * Data group of a Rubrik: designation, position, two boolean flags and a further text, all created
 * before one registerItems(true) call.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.sql.Types;

/**
 * Daten einer Rubrik (Tabelle rubrik)
 */
public class DtaRubrikData extends B3DataGroupItem {
	public B2DataElementStringItem bezeichnung;
	public B2DataElementIntegerItem pos;
	public B2DataElementBooleanItem bewegung;
	public B2DataElementBooleanItem aenderbar;
	public B2DataElementStringItem fsichtbar;

	public DtaRubrikData() {
		// default ctor für Serialisierung
		bezeichnung = new B2DataElementStringItem(255);
		pos = new B2DataElementIntegerItem(9);
		bewegung = new B2DataElementBooleanItem();
		aenderbar = new B2DataElementBooleanItem();
		fsichtbar = new B2DataElementStringItem(255);
		registerItems(true);
		// Spalten vom Typ BOOLEAN (create.sql), nicht 'X'/' '
		bewegung.setDbNativeType(Types.BOOLEAN);
		aenderbar.setDbNativeType(Types.BOOLEAN);
	}
}
