package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Übertragung eines Stücks eines temporären Fotos an den Server
 */
public class DtaInvFotoTmpPutReq extends B3DataGroupItem {
	public B2DataElementStringItem fileName;
	public DtaInvFotoTmp dtaInvFotoTmp;

	public DtaInvFotoTmpPutReq() {
		// default ctor für Serialisierung
		fileName = new B2DataElementStringItem(255);
		dtaInvFotoTmp = new DtaInvFotoTmp();
		registerItems(true);
	}
}
