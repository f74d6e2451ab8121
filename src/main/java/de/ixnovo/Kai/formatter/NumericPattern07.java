package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * Seven-digit variant with range 0000001 to 9799999 that inherits the parent's increment and
 * difference logic.
 */
public class NumericPattern07 extends NumericPattern10 {
	protected NumericPattern07() {
		super();

		item = new B2DataElementKeyItem(7, '9', '0', 1, true);
		name = "sieben Ziffern, keine Prüfziffer";

		invNumRange[0] = "0000001";
		invNumRange[1] = "9799999";
	}
}
