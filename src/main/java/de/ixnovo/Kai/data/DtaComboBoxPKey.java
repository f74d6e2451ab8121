/*
 * Keys a combo box entry by a single plain string item of 50 rather than a key item. DtaComboBox
 * pairs it with DtaComboBoxData.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Schlüssel eines Auswahlwerts
 */
public class DtaComboBoxPKey extends B3DataGroupItem {
	public B2DataElementStringItem iD;

	public DtaComboBoxPKey() {
		// default ctor für Serialisierung
		iD = new B2DataElementStringItem(50);
		registerItems(true);
	}
}
