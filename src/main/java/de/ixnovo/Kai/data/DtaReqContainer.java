/*
 * Data group holding one string item, configParams, sized 8192, and registering it when
 * constructed.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * requirement container
 */
public class DtaReqContainer extends B3DataGroupItem {
	public B2DataElementStringItem configParams = new B2DataElementStringItem(8192);
	
	/**
	 * Registration runs after the field initializer, so configParams already exists when
	 * registerItems is called.
	 */
	public DtaReqContainer() {
		registerItems();
	}
}
