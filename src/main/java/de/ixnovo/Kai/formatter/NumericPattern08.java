package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * Eight-digit variant with range 00000001 to 97999999 that inherits the parent's increment and
 * difference logic.
 */
public class NumericPattern08 extends NumericPattern10 {
	protected NumericPattern08() {
		super();

		item = new B2DataElementKeyItem(8, '9', '0', 1, true);
		name = "acht Ziffern, keine Prüfziffer";

		invNumRange[0] = "00000001";
		invNumRange[1] = "97999999";
	}
}
