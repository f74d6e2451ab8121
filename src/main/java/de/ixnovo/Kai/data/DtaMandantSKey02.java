package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel: Buchungskreise eines Mandanten für einen Benutzer
 */
public class DtaMandantSKey02 extends B3DataGroupItem {
	public B2DataElementKeyItem mandant;
	public B2DataElementKeyItem userid;

	public DtaMandantSKey02() {
		// default ctor für Serialisierung
		mandant = new B2DataElementKeyItem(3);
		userid = new B2DataElementKeyItem(50);
		registerItems(true);
	}
}
