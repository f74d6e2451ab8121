/*
 * Holds a main type's description and foreign key. The main type code it belongs to appears in
 * DtaInvData as a key item of 3.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Haupttyps (Tabelle haupttypen)
 */
public class DtaHTypeData extends B3DataGroupItem {
	public B2DataElementStringItem bezeichnung;
	public B2DataElementStringItem fremdschluessel;

	public DtaHTypeData() {
		// default ctor für Serialisierung
		bezeichnung = new B2DataElementStringItem(100);
		fremdschluessel = new B2DataElementStringItem(50);
		registerItems(true);
	}
}
