package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Übertragung eines Foto-Stücks an den Server
 */
public class DtaInvFotoPutReq extends B3DataGroupItem {
	public B2DataElementStringItem fileName;
	public DtaInvFoto dtaInvFoto;

	public DtaInvFotoPutReq() {
		// default ctor für Serialisierung
		fileName = new B2DataElementStringItem(255);
		dtaInvFoto = new DtaInvFoto();
		registerItems(true);
	}
}
