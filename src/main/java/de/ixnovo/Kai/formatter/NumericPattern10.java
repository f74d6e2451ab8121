/*
 * Ten-digit pattern that counts: it increments and compares numbers by parsing the trimmed text as
 * a long.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.B2DataElementKeyItem;

public class NumericPattern10 extends AbstractPattern {
	protected NumericPattern10() {
		super();

		item = new B2DataElementKeyItem(10, '9', '0', 1, true);
		name = "zehn Ziffern, keine Prüfziffer";

		invNumRange[0] = "0000000001";
		invNumRange[1] = "9799999999";
	}

	public String incrementNumber(String number) {
		// A clone is used, so the shared item is never changed and no lock is needed.
		B2DataElementKeyItem e = (B2DataElementKeyItem)item.clone();
		if (number==null || number.length()==0)
			number = "00";
		number = number.trim();
		number = ""+(Long.valueOf(number)+1);
		try {
			e.fromExternalString(number);
		} catch (Exception ex) {
			throw new NumberFormatException(ex.getMessage());
		}
		return e.toString();
	}

	public long getDifference(String inv1, String inv2) {
		inv1 = inv1.trim();
		long l1 = Long.valueOf(inv1);
		inv2 = inv2.trim();
		long l2 = Long.valueOf(inv2);
		// The count is inclusive and ignores order, so "0000000005" and "0000000002" give 4.
		return (Math.abs(l2-l1)+1);
	}

	public boolean canIncrement() {
		return true;
	}
}
