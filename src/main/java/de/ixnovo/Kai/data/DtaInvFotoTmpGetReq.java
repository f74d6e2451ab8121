package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anforderung eines Stücks eines temporären Fotos ab Position pos
 */
public class DtaInvFotoTmpGetReq extends B3DataGroupItem {
	public DtaZaehlListePKey pKey;
	public B2DataElementStringItem fileName;
	public B2DataElementStringItem pos;

	public DtaInvFotoTmpGetReq() {
		// default ctor für Serialisierung
		pKey = new DtaZaehlListePKey();
		fileName = new B2DataElementStringItem(255);
		pos = new B2DataElementStringItem(10);
		registerItems(true);
	}
}
