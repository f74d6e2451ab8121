/*
 * Records who made a history entry and two short texts, each a string of 50. The entry's time
 * stamp is held in DtaHisPKey, not here.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Historien-Eintrags
 */
public class DtaHisData extends B3DataGroupItem {
	public B2DataElementStringItem userid;
	public B2DataElementStringItem text1;
	public B2DataElementStringItem text2;

	public DtaHisData() {
		// default ctor für Serialisierung
		userid = new B2DataElementStringItem(50);
		text1 = new B2DataElementStringItem(50);
		text2 = new B2DataElementStringItem(50);
		registerItems(true);
	}
}
