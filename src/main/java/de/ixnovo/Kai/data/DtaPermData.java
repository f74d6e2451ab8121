/*
 * Permissions of a user: five integer levels p_online, p_offline, p_anl, p_config and p_admin,
 * plus ten numbered be/oe pairs running from be01/oe01 to be10/oe10.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Berechtigungen eines Benutzers in einem Buchungskreis (Tabelle permissions)
 */
public class DtaPermData extends B3DataGroupItem {
	/**
	 * These are integer items built with 9, not boolean items, so a level can hold more than yes
	 * or no.
	 */
	public B2DataElementIntegerItem p_online;
	public B2DataElementIntegerItem p_offline;
	public B2DataElementIntegerItem p_anl;
	public B2DataElementIntegerItem p_config;
	public B2DataElementIntegerItem p_admin;
	/**
	 * Each be item shares its suffix with an oe item. The be items are built with 4, like
	 * DtaInvTmpData.bereich, and the oe items with 10, like orgEinheit, but here they are plain
	 * string items rather than key items.
	 */
	public B2DataElementStringItem be01;
	public B2DataElementStringItem oe01;
	public B2DataElementStringItem be02;
	public B2DataElementStringItem oe02;
	public B2DataElementStringItem be03;
	public B2DataElementStringItem oe03;
	public B2DataElementStringItem be04;
	public B2DataElementStringItem oe04;
	public B2DataElementStringItem be05;
	public B2DataElementStringItem oe05;
	public B2DataElementStringItem be06;
	public B2DataElementStringItem oe06;
	public B2DataElementStringItem be07;
	public B2DataElementStringItem oe07;
	public B2DataElementStringItem be08;
	public B2DataElementStringItem oe08;
	public B2DataElementStringItem be09;
	public B2DataElementStringItem oe09;
	public B2DataElementStringItem be10;
	public B2DataElementStringItem oe10;

	public DtaPermData() {
		// default ctor für Serialisierung
		p_online = new B2DataElementIntegerItem(9);
		p_offline = new B2DataElementIntegerItem(9);
		p_anl = new B2DataElementIntegerItem(9);
		p_config = new B2DataElementIntegerItem(9);
		p_admin = new B2DataElementIntegerItem(9);
		be01 = new B2DataElementStringItem(4);
		oe01 = new B2DataElementStringItem(10);
		be02 = new B2DataElementStringItem(4);
		oe02 = new B2DataElementStringItem(10);
		be03 = new B2DataElementStringItem(4);
		oe03 = new B2DataElementStringItem(10);
		be04 = new B2DataElementStringItem(4);
		oe04 = new B2DataElementStringItem(10);
		be05 = new B2DataElementStringItem(4);
		oe05 = new B2DataElementStringItem(10);
		be06 = new B2DataElementStringItem(4);
		oe06 = new B2DataElementStringItem(10);
		be07 = new B2DataElementStringItem(4);
		oe07 = new B2DataElementStringItem(10);
		be08 = new B2DataElementStringItem(4);
		oe08 = new B2DataElementStringItem(10);
		be09 = new B2DataElementStringItem(4);
		oe09 = new B2DataElementStringItem(10);
		be10 = new B2DataElementStringItem(4);
		oe10 = new B2DataElementStringItem(10);
		// All 25 items exist before registration. An eleventh pair would need both of its fields
		// declared and both assignments placed above this call.
		registerItems(true);
	}
}
