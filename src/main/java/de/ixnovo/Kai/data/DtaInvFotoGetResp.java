package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort mit einem Foto-Stück; ein leeres Stück beendet die Übertragung
 */
public class DtaInvFotoGetResp extends B3DataGroupItem {
	public B2DataElementStringItem fileName;
	public DtaInvFotoData data;

	public DtaInvFotoGetResp() {
		// default ctor für Serialisierung
		fileName = new B2DataElementStringItem(255);
		data = new DtaInvFotoData();
		registerItems(true);
	}
}
