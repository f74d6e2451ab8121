package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementByteBufferItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Inhalt einer Sammelerfassung: Inventardaten und Foto, als Block übertragen
 */
public class DtaInvSammelPutData extends B3DataGroupItem {
	public DtaInvData dtaInvData;
	public B2DataElementByteBufferItem fotoDaten;

	public DtaInvSammelPutData() {
		// default ctor für Serialisierung
		dtaInvData = new DtaInvData();
		fotoDaten = new B2DataElementByteBufferItem();
		registerItems(true);
	}
}
