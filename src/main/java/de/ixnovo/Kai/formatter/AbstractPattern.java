/*
 * Base for inventory-number formatters. Each subclass constructor installs a key item, a display
 * name and a two-entry range. Input and output text is normalised by writing it into the item and
 * reading it back. By default a pattern cannot increment and reports a difference of 0.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementKeyItem;

public abstract class AbstractPattern implements IInvNumFormatter {
	protected String name;
	protected String[] invNumRange;
	protected B2DataElementKeyItem item = null;
	
	protected AbstractPattern() {
		invNumRange = new String[2];
	}
	
	/**
	 * Nachbearbeitung einer Eingabe, ggf. um Feldlängen zu ergänzen (z.B. führende Nullen).
	 */
	public String formatOutput(String input) {
		try {
			// Text is reformatted when the pattern cannot increment, or when it contains no '.'.
			// The write and read happen under a lock on the item because both steps use its state.
			// If the write fails, the error is logged and the input is returned unchanged.
			if (!canIncrement() || input.indexOf('.')==-1) {
				synchronized (item) {
					item.fromExternalString(input);
					input = item.toString();
				}
			}
		} catch (Exception e) {
			B2Protocol.getInstance().printError(e);
		}
		return input;
	}
	
	/**
	 * Ergänzung einer Eingabe.
	 */
	public String parseInput(String input) {
		// Empty input and input containing '.' are returned as given. Failures from the item are
		// not caught here and propagate to the caller.
		if (input.length()>0 && input.indexOf('.')==-1) {
			synchronized (item) {
				item.fromExternalString(input);
				input = item.toExternalString();
			}
		}
		return input;
	}
		
	public String getName() {
		return name;
	}

	public int getSize() {
		return item.extLen();
	}

	public String incrementNumber(String number) {
		throw new RuntimeException("NOT IMPLEMENTED: incrementNumber");
	}

	public boolean canIncrement() {
		return false;
	}

	public long getDifference(String inv1, String inv2) {
		return 0;
	}
}
