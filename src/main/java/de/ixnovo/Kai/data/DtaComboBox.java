package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Auswahlwert einer Anlagen-Combobox
 */
public class DtaComboBox extends B3DataGroupItem {
	public DtaComboBoxPKey pKey;
	public DtaComboBoxData data;

	public DtaComboBox() {
		// default ctor für Serialisierung
		pKey = new DtaComboBoxPKey();
		data = new DtaComboBoxData();
		registerItems();
	}
}
