/*
 * Stores one changed field of a history entry as field name, old value and new value. The field
 * name is sized 15 and both values 50.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Feldname mit altem und neuem Wert
 */
public class DtaHisDetailData extends B3DataGroupItem {
	public B2DataElementStringItem feldname;
	public B2DataElementStringItem oldvalue;
	public B2DataElementStringItem newvalue;

	public DtaHisDetailData() {
		// default ctor für Serialisierung
		feldname = new B2DataElementStringItem(15);
		oldvalue = new B2DataElementStringItem(50);
		newvalue = new B2DataElementStringItem(50);
		registerItems(true);
	}
}
