package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * Six-digit variant with range 000001 to 979999 that inherits the parent's increment and
 * difference logic.
 */
public class NumericPattern06 extends NumericPattern10 {
	protected NumericPattern06() {
		super();
		
		item = new B2DataElementKeyItem(6, '9', '0', 1, true);
		name = "sechs Ziffern, keine Prüfziffer";

		invNumRange[0] = "000001";
		invNumRange[1] = "979999";
	}
}
