/*
 * Row that links an inventory number within a mandant to one external key string.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Fremdschlüssel eines Inventars (Tabelle inventarfremd)
 */
public class DtaInvFremd extends B3DataGroupItem {
	/**
	 * A plain key item built with 3 rather than a nested DtaMandantPKey, so this row holds no
	 * bucKr of its own.
	 */
	public B2DataElementKeyItem mandant;
	public B2DataElementFormatItem nummer;
	public B2DataElementStringItem fremdschluessel;

	public DtaInvFremd() {
		// default ctor für Serialisierung
		mandant = new B2DataElementKeyItem(3);
		nummer = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
		fremdschluessel = new B2DataElementStringItem(50);
		registerItems(true);
	}
}
