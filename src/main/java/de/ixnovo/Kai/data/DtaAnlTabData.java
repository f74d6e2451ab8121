/*
 * Holds the data part of an asset tableau: application id and mode, a name and an integer version,
 * all created in the constructor and then registered with the group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Anlagen-Tableaus (Tabelle anltab)
 */
public class DtaAnlTabData extends B3DataGroupItem {
	public B2DataElementStringItem applid;
	public B2DataElementStringItem applmode;
	public B2DataElementStringItem bezeichnung;
	public B2DataElementIntegerItem version;

	public DtaAnlTabData() {
		// default ctor für Serialisierung
		applid = new B2DataElementStringItem(4);
		applmode = new B2DataElementStringItem(6);
		bezeichnung = new B2DataElementStringItem(30);
		version = new B2DataElementIntegerItem(9);
		registerItems(true);
	}
}
