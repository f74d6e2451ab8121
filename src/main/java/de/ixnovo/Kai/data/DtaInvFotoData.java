package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementByteBufferItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Bilddaten eines Fotos (Spalte daten)
 */
public class DtaInvFotoData extends B3DataGroupItem {
	public B2DataElementByteBufferItem daten;

	public DtaInvFotoData() {
		// default ctor für Serialisierung
		daten = new B2DataElementByteBufferItem();
		registerItems(true);
	}
}
