/*
 * Search criteria for inventory lists. manHH scopes the search, and each of the two date bounds
 * has its own marker string beside it. List type, status and free join and where clause texts
 * complete the criteria.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Suchschlüssel für Inventare: Datumsgrenzen, Listenart, Status und SQL-Klauseln
 */
public class DtaInvSKey01 extends B3DataGroupItem {
	public DtaMandantPKey manHH;
	/**
	 * kennzDatumVon and kennzDatumBis are both built with 3 and each sits just before the date it
	 * goes with.
	 */
	public B2DataElementStringItem kennzDatumVon;
	public B2DataElementDateItem datumVon;
	public B2DataElementStringItem kennzDatumBis;
	public B2DataElementDateItem datumBis;
	public B2DataElementStringItem listArt;
	public B2DataElementStringItem status;
	public B2DataElementStringItem joinKlausel;
	public B2DataElementStringItem whereKlausel;

	public DtaInvSKey01() {
		// default ctor für Serialisierung
		manHH = new DtaMandantPKey();
		kennzDatumVon = new B2DataElementStringItem(3);
		datumVon = new B2DataElementDateItem();
		kennzDatumBis = new B2DataElementStringItem(3);
		datumBis = new B2DataElementDateItem();
		listArt = new B2DataElementStringItem(10);
		status = new B2DataElementStringItem(10);
		// Both clause items are built with 4000, far beyond any other text item in this record.
		joinKlausel = new B2DataElementStringItem(4000);
		whereKlausel = new B2DataElementStringItem(4000);
		registerItems(true);
	}
}
