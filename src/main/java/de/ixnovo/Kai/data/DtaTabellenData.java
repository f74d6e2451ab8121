package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Tabelleneintrags (Tabelle tabellen)
 */
public class DtaTabellenData extends B3DataGroupItem {
	public B2DataElementStringItem daten;

	public DtaTabellenData() {
		// default ctor für Serialisierung
		daten = new B2DataElementStringItem(50);
		registerItems(true);
	}
}
