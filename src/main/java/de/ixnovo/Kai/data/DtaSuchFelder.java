/*
 * Search-field record keyed by a mandant key item constructed with 3 and an inventory number
 * formatted by the InvNumFormatterFactory instance, with the field values in the nested
 * DtaSuchFelderData group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Suchfelder eines Inventars (Tabelle suchfelder, ohne Haushalt)
 */
public class DtaSuchFelder extends B3DataGroupItem {
	public B2DataElementKeyItem mandant;
	public B2DataElementFormatItem nummer;
	public DtaSuchFelderData data;

	public DtaSuchFelder() {
		// default ctor für Serialisierung
		mandant = new B2DataElementKeyItem(3);
		nummer = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
		data = new DtaSuchFelderData();
		registerItems(true);
	}
}
