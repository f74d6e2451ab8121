package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Anforderung einer Datei vom Server
 */
public class DtaFileRequest extends B3DataGroupItem {
	public B2DataElementStringItem fileName;

	public DtaFileRequest() {
		// default ctor für Serialisierung
		fileName = new B2DataElementStringItem(255);
		registerItems(true);
	}
}
