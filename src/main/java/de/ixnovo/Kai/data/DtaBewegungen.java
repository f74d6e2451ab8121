/*
 * Record with key and data parts only, with no CacheableData methods. It defines two public string
 * constants, REGISTER_NAME and REGISTER_INVBEZ.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaBewegungen extends B3DataGroupItem {
	
	public static final String REGISTER_NAME = "_DTA_BEWEGUNGEN_";
	public static final String REGISTER_INVBEZ = "_INV_BEZ_";
	
	public DtaBewegungenPKey pKey = new DtaBewegungenPKey();
	public DtaBewegungenData data = new DtaBewegungenData();
	
	public DtaBewegungen() {
		registerItems();
	}
}
