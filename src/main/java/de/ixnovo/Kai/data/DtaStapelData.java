package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Stapel-Eintrags: Suchart (modus) und Zuordnung
 */
public class DtaStapelData extends B3DataGroupItem {
	public B2DataElementStringItem modus;
	public B2DataElementStringItem zuordnung;

	public DtaStapelData() {
		// default ctor für Serialisierung
		modus = new B2DataElementStringItem(10);
		zuordnung = new B2DataElementStringItem(10);
		registerItems(true);
	}
}
