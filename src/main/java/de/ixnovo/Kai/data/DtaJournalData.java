/*
 * Payload of a journal entry: the acting userid, the codes tac and opc, the integer rc, a message
 * text and the flag hasdetail.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

/**
 * Daten eines Journal-Eintrags: Benutzer, Transaktion, Operation, Returncode, Meldung
 */
public class DtaJournalData extends B3DataGroupItem {
	public B2DataElementStringItem userid;
	public B2DataElementStringItem tac;
	public B2DataElementStringItem opc;
	public B2DataElementIntegerItem rc;
	public B2DataElementStringItem msg;
	/**
	 * A plain flag. Nothing in this class links it to DtaJournalDetail rows, which find their
	 * entry through journalPKey.
	 */
	public B2DataElementBooleanItem hasdetail;

	public DtaJournalData() {
		// default ctor für Serialisierung
		userid = new B2DataElementStringItem(50);
		tac = new B2DataElementStringItem(12);
		opc = new B2DataElementStringItem(4);
		rc = new B2DataElementIntegerItem(9);
		msg = new B2DataElementStringItem(255);
		hasdetail = new B2DataElementBooleanItem();
		registerItems(true);
	}
}
