package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * Ten-wide pattern with range 0000000001 to ZZZZZZZZZZ that keeps the base defaults, so it neither
 * increments nor counts differences.
 */
public class AlphaNumericPattern10 extends AbstractPattern {
	protected AlphaNumericPattern10() {
		super();

		item = new B2DataElementKeyItem(10, 'X', ' ', 2, true);
		name = "zehn Zeichen, keine Prüfziffer";

		invNumRange[0] = "0000000001";
		invNumRange[1] = "ZZZZZZZZZZ";
	}
}
