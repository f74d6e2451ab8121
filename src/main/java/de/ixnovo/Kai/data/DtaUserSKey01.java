package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel: Benutzer eines Mandanten
 */
public class DtaUserSKey01 extends B3DataGroupItem {
	public B2DataElementKeyItem mandant;

	public DtaUserSKey01() {
		// default ctor für Serialisierung
		mandant = new B2DataElementKeyItem(3);
		registerItems(true);
	}
}
