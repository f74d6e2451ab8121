/*
 * Carries only the display text of a combo box entry, a string item of 255, and registers it once
 * the constructor has created it.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Bezeichnung eines Auswahlwerts
 */
public class DtaComboBoxData extends B3DataGroupItem {
	public B2DataElementStringItem bez;

	public DtaComboBoxData() {
		// default ctor für Serialisierung
		bez = new B2DataElementStringItem(255);
		registerItems(true);
	}
}
