package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * Replaces the 10-wide item set by its parent with a 9-wide one, with range 000000001 to
 * ZZZZZZZZZ; it cannot increment.
 */
public class AlphaNumericPattern09 extends AlphaNumericPattern10 {
	protected AlphaNumericPattern09() {
		super();

		item = new B2DataElementKeyItem(9, 'X', ' ', 2, true);
		name = "neun Zeichen, keine Prüfziffer";

		invNumRange[0] = "000000001";
		invNumRange[1] = "ZZZZZZZZZ";
	}
}
