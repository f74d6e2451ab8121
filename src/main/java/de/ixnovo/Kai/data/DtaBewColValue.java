/*
 * Pairs a movement key with a field name and that field's value, so each movement field is its own
 * row. name is a key item of 8, the same size as rubrik in DtaBewegungenPKey, and the value is a
 * string of up to 255.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Wert eines Bewegungsfeldes (Tabelle bewcolvalue)
 */
public class DtaBewColValue extends B3DataGroupItem {
	public DtaBewegungenPKey bewKey;
	public B2DataElementKeyItem name;
	public B2DataElementStringItem value;

	public DtaBewColValue() {
		// default ctor für Serialisierung
		bewKey = new DtaBewegungenPKey();
		name = new B2DataElementKeyItem(8);
		value = new B2DataElementStringItem(255);
		registerItems(true);
	}
}
