package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Parameter einer Combobox-Abfrage; weitere Parameter P1..Pn registriert der Aufrufer
 */
public class DtaComboBoxSKey extends B3DataGroupItem {
	public B2DataElementStringItem configParams;

	public DtaComboBoxSKey() {
		// default ctor für Serialisierung
		configParams = new B2DataElementStringItem(8192);
		registerItems(true);
	}
}
