/*
 * Holds the data part of an inventory record: a name, start and end dates, an integer status with
 * its own date, the person in charge, a boolean flag and a cycle string, all created before
 * registerItems runs.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten einer Inventur (Tabelle abistamm)
 */
public class DtaAbiStammData extends B3DataGroupItem {
	public B2DataElementStringItem bezeichnung;
	public B2DataElementDateItem datumstart;
	public B2DataElementDateItem datumende;
	public B2DataElementIntegerItem status;
	public B2DataElementDateItem datumstatus;
	public B2DataElementStringItem inventurleiter;
	public B2DataElementBooleanItem ersterf;
	public B2DataElementStringItem zyklus;

	public DtaAbiStammData() {
		// default ctor für Serialisierung
		bezeichnung = new B2DataElementStringItem(50);
		datumstart = new B2DataElementDateItem();
		datumende = new B2DataElementDateItem();
		// Status 2 is the value AppStammdaten.qry requires in abistamm for IQRE on GANG; it is
		// described there as a started inventory.
		status = new B2DataElementIntegerItem(9);
		datumstatus = new B2DataElementDateItem();
		inventurleiter = new B2DataElementStringItem(50);
		ersterf = new B2DataElementBooleanItem();
		zyklus = new B2DataElementStringItem(12);
		registerItems(true);
	}
}
