/*
 * Layout assignment data: a name, eight outline levels level0 to level7 each built with 30, and
 * one history-fields text built with 255.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Layout-Zuordnung (Tabelle layoutdef): Name, Gliederungsebenen, Historienfelder
 */
public class DtaLayoutDefData extends B3DataGroupItem {
	public B2DataElementStringItem name;
	public B2DataElementStringItem level0;
	public B2DataElementStringItem level1;
	public B2DataElementStringItem level2;
	public B2DataElementStringItem level3;
	public B2DataElementStringItem level4;
	public B2DataElementStringItem level5;
	public B2DataElementStringItem level6;
	public B2DataElementStringItem level7;
	/**
	 * hisFelder1 is the only history-fields item, and its numeric suffix has no sibling in this
	 * class.
	 */
	public B2DataElementStringItem hisFelder1;

	public DtaLayoutDefData() {
		// default ctor für Serialisierung
		name = new B2DataElementStringItem(50);
		level0 = new B2DataElementStringItem(30);
		level1 = new B2DataElementStringItem(30);
		level2 = new B2DataElementStringItem(30);
		level3 = new B2DataElementStringItem(30);
		level4 = new B2DataElementStringItem(30);
		level5 = new B2DataElementStringItem(30);
		level6 = new B2DataElementStringItem(30);
		level7 = new B2DataElementStringItem(30);
		hisFelder1 = new B2DataElementStringItem(255);
		// Every item is assigned before this call, so registration meets no null field. An added
		// level would need its assignment above this call as well.
		registerItems(true);
	}
}
