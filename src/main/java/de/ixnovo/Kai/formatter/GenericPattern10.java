package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

/**
 * Same item and range as its parent; only the display name differs, which gives it its own name
 * lookup.
 */
public class GenericPattern10 extends AlphaNumericPattern10 {
	protected GenericPattern10() {
		super();

		item = new B2DataElementKeyItem(10, 'X', ' ', 2, true);
		name = "1 - 10 Zeichen, keine Prüfziffer";

		invNumRange[0] = "0000000001";
		invNumRange[1] = "ZZZZZZZZZZ";
	}
}
