package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Antwort auf eine Foto-Übertragung: Name der Datei, an die das nächste Stück angehängt wird
 */
public class DtaInvFotoPutResp extends B3DataGroupItem {
	public B2DataElementStringItem fileName;

	public DtaInvFotoPutResp() {
		// default ctor für Serialisierung
		fileName = new B2DataElementStringItem(255);
		registerItems(true);
	}
}
