package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Raums in der Raumliste eines Inventur-Gangs (Tabelle raumliste)
 */
public class DtaRaumListeData extends B3DataGroupItem {
	public B2DataElementIntegerItem status;
	public B2DataElementStringItem bemerkung;

	public DtaRaumListeData() {
		// default ctor für Serialisierung
		status = new B2DataElementIntegerItem(9);
		bemerkung = new B2DataElementStringItem(100);
		registerItems(true);
	}
}
