/*
 * Holds the non-key data of an inventory gang: the four people involved, start and end date,
 * status, the range of inventory numbers it covers, a remark and a resource id.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

/**
 * Daten eines Inventur-Gangs (Tabelle gangliste); numvon/numbis sind Inventarnummern
 */
public class DtaGangData extends B3DataGroupItem {
	public B2DataElementStringItem ansager;
	public B2DataElementStringItem aufschreiber;
	public B2DataElementStringItem kontrolleur;
	public B2DataElementStringItem inventurleiter;
	public B2DataElementDateItem datumstart;
	public B2DataElementDateItem datumende;
	public B2DataElementIntegerItem status;
	public B2DataElementFormatItem numvon;
	public B2DataElementFormatItem numbis;
	public B2DataElementStringItem bemerkung;
	public B2DataElementStringItem resourceid;

	public DtaGangData() {
		// default ctor für Serialisierung
		ansager = new B2DataElementStringItem(50);
		aufschreiber = new B2DataElementStringItem(50);
		kontrolleur = new B2DataElementStringItem(50);
		inventurleiter = new B2DataElementStringItem(50);
		datumstart = new B2DataElementDateItem();
		datumende = new B2DataElementDateItem();
		// status is an integer item; its codes are not defined in this class.
		status = new B2DataElementIntegerItem(9);
		// numvon and numbis use the same 30-wide inventory-number formatter as nummer in
		// DtaErgListePKey. A gang's range and its positions' numbers are therefore formatted
		// alike.
		numvon = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
		numbis = new B2DataElementFormatItem(30, InvNumFormatterFactory.getInstance());
		// bemerkung has 50 characters here, shorter than the 255 used in DtaFreeItemData.
		bemerkung = new B2DataElementStringItem(50);
		resourceid = new B2DataElementStringItem(8);
		registerItems(true);
	}
}
