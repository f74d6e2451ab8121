/*
 * Carries the answer to a collective put. Each number in nummern has a 2-character return code and
 * a 250-character message at the same index in returnCodes and fehlermeldungen. putNummer fills
 * all three lists in one step. liesDich and schreibDich let the superclass handle the registered
 * items first, then read or write one code/message pair per counted number.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Response zum SammelPut
 * je Nummer ein Returncode und eine Fehlermeldung
 */
public class DtaInvSammelPutResponse extends B3DataGroupItem {
	/**
	 * Its anzahl is the count that liesDich and schreibDich use for the code/message pairs.
	 */
	public DtaInventarNummernListe nummern = new DtaInventarNummernListe();
	public B2DataElementStringItem fiNameWithError;
	/**
	 * Index i here and in fehlermeldungen belongs to the i-th number in nummern.
	 */
	public List<B2DataElementStringItem> returnCodes;
	public List<B2DataElementStringItem> fehlermeldungen;
	public B2DataElementFormatItem letzteNummer;
	public B2DataElementStringItem tempFileName;
	
	public DtaInvSammelPutResponse() {
		// default ctor für Serialisierung
		fiNameWithError = new B2DataElementStringItem(8);
		returnCodes = new ArrayList<B2DataElementStringItem>();
		fehlermeldungen = new ArrayList<B2DataElementStringItem>();
		letzteNummer = new B2DataElementFormatItem(30,InvNumFormatterFactory.getInstance());
		tempFileName = new B2DataElementStringItem(255);
		registerItems();
	}

	/**
	 * For example, putNummer("4711", "X", "00", "") appends the number with "X", a 2-wide code
	 * "00" and a 250-wide empty message.
	 */
	public void putNummer(String nummer, String fs, String rc, String fm) {
		nummern.addNummer(nummer,fs);
		returnCodes.add(new B2DataElementStringItem(2));
		fehlermeldungen.add(new B2DataElementStringItem(250));
		returnCodes.get(returnCodes.size()-1).fromExternalString(rc);
		fehlermeldungen.get(fehlermeldungen.size()-1).fromExternalString(fm);
	}

	@Override
	public void liesDich(B2ByteBuffer buffer) {
		super.liesDich(buffer);
		// The count is taken after super.liesDich. The lists are cleared so a reused object keeps
		// no old pairs. With anzahl 3 the buffer yields code, message, code, message, code,
		// message.
		int anzahl = nummern.anzahl.getContent();
		returnCodes.clear();
		fehlermeldungen.clear();
		for (int i=0;i<anzahl;i++) {
			B2DataElementStringItem rc = new B2DataElementStringItem(2);
			rc.liesDich(buffer);
			returnCodes.add(rc);
			B2DataElementStringItem fm = new B2DataElementStringItem(250);
			fm.liesDich(buffer);
			fehlermeldungen.add(fm);
		}
	}

	@Override
	public void schreibDich(B2ByteBuffer buffer) {
		super.schreibDich(buffer);
		// Both lists must hold at least anzahl entries, or get(i) throws.
		int anzahl =nummern.anzahl.getContent();
		for (int i=0;i<anzahl;i++) {
			returnCodes.get(i).schreibDich(buffer);
			fehlermeldungen.get(i).schreibDich(buffer);
		}
	}	
	
	@Override
	public void copyFrom(B2DataItem source) {
		super.copyFrom(source);
		// For a source of any other type only super.copyFrom applies, and the lists stay as they
		// were.
		if (source instanceof DtaInvSammelPutResponse) {
			DtaInvSammelPutResponse srcObj = (DtaInvSammelPutResponse) source;
			// The bound is the size of the source's return-code list; both source lists hold the
			// same number of entries. Each entry is appended as a clone to the cleared lists.
			returnCodes.clear();
			fehlermeldungen.clear();
			for (int i=0;i<srcObj.returnCodes.size();i++) {
				B2DataElementStringItem srcRC = srcObj.returnCodes.get(i);
				B2DataElementStringItem srcFM = srcObj.fehlermeldungen.get(i);
				returnCodes.add((B2DataElementStringItem) srcRC.clone());
				fehlermeldungen.add((B2DataElementStringItem) srcFM.clone());
			}	
		}		
	}


}
