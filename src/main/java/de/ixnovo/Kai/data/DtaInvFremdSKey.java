/*
 * Search key that pairs the nested manHH with one foreign-key string.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel: Inventar über seinen Fremdschlüssel
 */
public class DtaInvFremdSKey extends B3DataGroupItem {
	public DtaMandantPKey manHH;
	public B2DataElementStringItem fremdschluessel;

	public DtaInvFremdSKey() {
		// default ctor für Serialisierung
		manHH = new DtaMandantPKey();
		// Built with the same argument 50 as DtaInvFremd.fremdschluessel.
		fremdschluessel = new B2DataElementStringItem(50);
		registerItems(true);
	}
}
