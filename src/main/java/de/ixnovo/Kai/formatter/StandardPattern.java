/*
 * Ten-place number whose last place is recomputed: incrementing and differences use only the
 * leading extLen()-1 places, and incrementing appends the result of B2Utils.modulo11 to the new
 * prefix.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementKeyItem;

public class StandardPattern extends AbstractPattern {
	protected StandardPattern() {
		super();
		
		item = new B2DataElementKeyItem(10, '9', '0', 1, true);
		name = "Standard-Inventarnummer";

		invNumRange[0] = "0000000019";
		invNumRange[1] = "9799999999";
	}
	
	public String incrementNumber(String number) {
		B2DataElementKeyItem e = (B2DataElementKeyItem)item.clone();
		// Unlike NumericPattern10, input is not trimmed, so it needs at least extLen()-1
		// characters or substring throws. Null or empty input uses an all-zero prefix, which
		// becomes 1.
		if (number==null || number.length()==0)
			number = "0000000000";
		// letzte Stelle ist die Prüfziffer, sie wird neu berechnet
		String k = "" + (Long.valueOf(number.substring(0, e.extLen()-1))+1);
		k += B2Utils.modulo11(k);
		try {
			e.fromExternalString(k);
		} catch (Exception ex) {
			throw new NumberFormatException(ex.getMessage());
		}
		return e.toString();
	}

	public long getDifference(String inv1, String inv2) {
		// The last place is ignored, so prefixes 000000001 and 000000003 give 3 in either order.
		long l1 = Long.valueOf(inv1.substring(0, item.extLen()-1));
		long l2 = Long.valueOf(inv2.substring(0, item.extLen()-1));
		return (Math.abs(l2-l1)+1);
	}

	public boolean canIncrement() {
		return true;
	}
}
