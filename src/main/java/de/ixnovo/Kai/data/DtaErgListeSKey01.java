package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel der Ergebnisliste: Inventur und Gang
 */
public class DtaErgListeSKey01 extends B3DataGroupItem {
	public DtaAbiStammPKey abikey;
	public B2DataElementKeyItem gangnr;

	public DtaErgListeSKey01() {
		// default ctor für Serialisierung
		abikey = new DtaAbiStammPKey();
		gangnr = new B2DataElementKeyItem(3, '9', '0', 0, false);
		registerItems(true);
	}
}
