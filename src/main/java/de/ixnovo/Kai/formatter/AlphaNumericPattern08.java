package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * Replaces the 10-wide item set by its parent with an 8-wide one, with range 00000001 to ZZZZZZZZ;
 * it cannot increment.
 */
public class AlphaNumericPattern08 extends AlphaNumericPattern10 {
	protected AlphaNumericPattern08() {
		super();

		item = new B2DataElementKeyItem(8, 'X', ' ', 2, true);
		name = "acht Zeichen, keine Prüfziffer";

		invNumRange[0] = "00000001";
		invNumRange[1] = "ZZZZZZZZ";
	}
}
