/*
 * Holds one free-item definition with two restriction strings and two FreeItem values, all in
 * public fields set by the caller.
 */
package de.ixnovo.Kai.client.select;

import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.freeItems.FreeItem;

public class FreeItemsRestriction {
	public DtaFreeItem dtaFreeItem;
	public String restriction;
	public String restriction2;
	public FreeItem value1;
	public FreeItem value2;

	/**
	 * Trims the label, then strips at most one leading and one trailing asterisk. For example, "
	 * *Name** " becomes "Name*".
	 */
	public String getBezeichnung(FreeItem fi) {
		String bezeichnung = fi.getBezeichnung().trim();
		if (bezeichnung.startsWith("*"))
			bezeichnung = bezeichnung.substring(1);
		if (bezeichnung.endsWith("*"))
			bezeichnung = bezeichnung.substring(0, bezeichnung.length() - 1);
		return bezeichnung;
	}
}
