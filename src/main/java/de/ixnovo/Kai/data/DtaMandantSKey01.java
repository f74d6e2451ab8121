package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel: Mandanten eines Benutzers
 */
public class DtaMandantSKey01 extends B3DataGroupItem {
	public B2DataElementKeyItem userid;

	public DtaMandantSKey01() {
		// default ctor für Serialisierung
		userid = new B2DataElementKeyItem(50);
		registerItems(true);
	}
}
