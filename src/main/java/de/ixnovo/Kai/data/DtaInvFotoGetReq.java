package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anforderung eines Foto-Stücks ab Position pos; fileName kennzeichnet die laufende Übertragung
 */
public class DtaInvFotoGetReq extends B3DataGroupItem {
	public DtaInvFotoPKey pKey;
	public B2DataElementStringItem fileName;
	public B2DataElementStringItem pos;

	public DtaInvFotoGetReq() {
		// default ctor für Serialisierung
		pKey = new DtaInvFotoPKey();
		fileName = new B2DataElementStringItem(255);
		pos = new B2DataElementStringItem(10);
		registerItems(true);
	}
}
