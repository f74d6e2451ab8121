/*
 * Describes a label layout: its name, which kinds of label it serves, whether it may be changed,
 * and the folder, file name and extension of its design file. After registerItems(true), the four
 * flags are switched to native boolean columns.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

import java.sql.Types;

/**
 * Daten eines Etiketten-Entwurfs (Tabelle etilay)
 */
public class DtaEtiLayData extends B3DataGroupItem {
	public B2DataElementStringItem bezeichnung;
	public B2DataElementBooleanItem invetikett;
	public B2DataElementBooleanItem anlagenetikett;
	public B2DataElementBooleanItem raumetikett;
	public B2DataElementBooleanItem veraenderbar;
	public B2DataElementStringItem ordner;
	public B2DataElementStringItem dateiname;
	public B2DataElementStringItem dateiendung;

	public DtaEtiLayData() {
		// default ctor für Serialisierung
		bezeichnung = new B2DataElementStringItem(30);
		invetikett = new B2DataElementBooleanItem();
		anlagenetikett = new B2DataElementBooleanItem();
		raumetikett = new B2DataElementBooleanItem();
		veraenderbar = new B2DataElementBooleanItem();
		ordner = new B2DataElementStringItem(255);
		dateiname = new B2DataElementStringItem(255);
		// The extension is limited to three characters.
		dateiendung = new B2DataElementStringItem(3);
		// The native types below are set after registration, on the same item objects.
		// bezeichnung, ordner, dateiname and dateiendung keep their string handling.
		registerItems(true);
		// Spalten vom Typ BOOLEAN (create.sql), nicht 'X'/' '
		invetikett.setDbNativeType(Types.BOOLEAN);
		anlagenetikett.setDbNativeType(Types.BOOLEAN);
		raumetikett.setDbNativeType(Types.BOOLEAN);
		veraenderbar.setDbNativeType(Types.BOOLEAN);
	}
}
