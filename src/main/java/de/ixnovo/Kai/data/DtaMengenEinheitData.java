package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Mengeneinheit (Tabelle mengeneinheit)
 */
public class DtaMengenEinheitData extends B3DataGroupItem {
	public B2DataElementStringItem bezeichnung;

	public DtaMengenEinheitData() {
		// default ctor für Serialisierung
		bezeichnung = new B2DataElementStringItem(100);
		registerItems(true);
	}
}
