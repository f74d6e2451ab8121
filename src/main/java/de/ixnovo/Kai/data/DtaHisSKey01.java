package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel der Historie eines Inventars; die zusätzliche SQL-Bedingung bleibt leer, HISQRY weist
 * eine gefüllte ab
 */
public class DtaHisSKey01 extends B3DataGroupItem {
	public DtaInvPKey invPkey;
	public B2DataElementStringItem whereKlausel;

	public DtaHisSKey01() {
		// default ctor für Serialisierung
		invPkey = new DtaInvPKey();
		whereKlausel = new B2DataElementStringItem(4000);
		registerItems(true);
	}
}
