/*
 * One piece of a collection upload, with raw bytes in daten. The request has no key, so fileName
 * is the only field that ties a piece to its transfer.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementByteBufferItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Ein Stück des Blocks einer Sammelerfassung
 */
public class DtaInvSammelPutRequest extends B3DataGroupItem {
	public B2DataElementStringItem fileName;
	public B2DataElementByteBufferItem daten;

	public DtaInvSammelPutRequest() {
		// default ctor für Serialisierung
		fileName = new B2DataElementStringItem(255);
		daten = new B2DataElementByteBufferItem();
		registerItems(true);
	}
}
