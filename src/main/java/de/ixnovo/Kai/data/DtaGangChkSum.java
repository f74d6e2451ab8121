/*
 * Carries a gang check sum as a 30-character string item, not a number, in its own registered data
 * group.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Kontrollzahl eines Inventur-Gangs
 */
public class DtaGangChkSum extends B3DataGroupItem {
	public B2DataElementStringItem checkSum;

	public DtaGangChkSum() {
		// default ctor für Serialisierung
		checkSum = new B2DataElementStringItem(30);
		registerItems(true);
	}
}
