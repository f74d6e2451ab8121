/*
 * Wraps a single integer item of 9 so that a count can travel as a registered data group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anzahl
 */
public class DtaCountData extends B3DataGroupItem {
	public B2DataElementIntegerItem count;

	public DtaCountData() {
		// default ctor für Serialisierung
		count = new B2DataElementIntegerItem(9);
		registerItems(true);
	}
}
