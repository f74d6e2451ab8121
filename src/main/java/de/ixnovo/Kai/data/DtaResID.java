package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Zeile der Ressourcenliste
 */
public class DtaResID extends B3DataGroupItem {
	public DtaResIDPKey pKey;

	public DtaResID() {
		// default ctor für Serialisierung
		pKey = new DtaResIDPKey();
		registerItems();
	}
}
