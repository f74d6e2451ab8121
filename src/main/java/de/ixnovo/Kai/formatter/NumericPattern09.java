package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * Nine-digit variant with range 000000001 to 979999999 that inherits the parent's increment and
 * difference logic.
 */
public class NumericPattern09 extends NumericPattern10 {
	protected NumericPattern09() {
		super();

		item = new B2DataElementKeyItem(9, '9', '0', 1, true);
		name = "neun Ziffern, keine Prüfziffer";

		invNumRange[0] = "000000001";
		invNumRange[1] = "979999999";
	}
}
