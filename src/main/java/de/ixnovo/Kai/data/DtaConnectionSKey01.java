package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel: Verbindungen eines Mandanten
 */
public class DtaConnectionSKey01 extends B3DataGroupItem {
	public B2DataElementKeyItem mandant;

	public DtaConnectionSKey01() {
		// default ctor für Serialisierung
		mandant = new B2DataElementKeyItem(3);
		registerItems(true);
	}
}
