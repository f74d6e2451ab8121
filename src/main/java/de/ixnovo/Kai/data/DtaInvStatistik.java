/*
 * One row of inventory statistics: the key pKey plus eleven counters, each built as an integer
 * item with the same argument 9.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Zeile der Inventur-Statistik (Zähler wie AbiStatistik)
 */
public class DtaInvStatistik extends B3DataGroupItem {
	/**
	 * pKey is a DtaInvStatistikPKey, whose CacheableData key array holds abinummer followed by
	 * gangnr.
	 */
	public DtaInvStatistikPKey pKey;
	public B2DataElementIntegerItem anzig;
	public B2DataElementIntegerItem anzcounted;
	public B2DataElementIntegerItem anznotcounted;
	public B2DataElementIntegerItem anzready;
	public B2DataElementIntegerItem anznotready;
	public B2DataElementIntegerItem anzunknown;
	public B2DataElementIntegerItem anznew;
	public B2DataElementIntegerItem anzex;
	public B2DataElementIntegerItem anzunexplained;
	public B2DataElementIntegerItem anzignored;
	public B2DataElementIntegerItem anzignorednew;

	public DtaInvStatistik() {
		// default ctor für Serialisierung
		pKey = new DtaInvStatistikPKey();
		anzig = new B2DataElementIntegerItem(9);
		anzcounted = new B2DataElementIntegerItem(9);
		anznotcounted = new B2DataElementIntegerItem(9);
		anzready = new B2DataElementIntegerItem(9);
		anznotready = new B2DataElementIntegerItem(9);
		anzunknown = new B2DataElementIntegerItem(9);
		anznew = new B2DataElementIntegerItem(9);
		anzex = new B2DataElementIntegerItem(9);
		anzunexplained = new B2DataElementIntegerItem(9);
		anzignored = new B2DataElementIntegerItem(9);
		anzignorednew = new B2DataElementIntegerItem(9);
		// Runs after all twelve fields are assigned, so none of them is still null when
		// registration happens. The assignment of any new counter belongs above this call for the
		// same reason.
		registerItems(true);
	}
}
