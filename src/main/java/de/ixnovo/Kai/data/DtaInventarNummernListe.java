/*
 * Holds the numbers for a collective put, each paired with an fs value at the same index in
 * nummern and fremdsls. addNummer appends to both lists together. schreibDich stores the list size
 * in anzahl before writing, and liesDich reads that count back to rebuild both lists. In the
 * buffer, all numbers come first and all fs values follow.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * dient als zugriffsListe für einen SammelPut
 * je Nummer eine Fremd-SLS
 */
public class DtaInventarNummernListe extends B3DataGroupItem {
	public B2DataElementIntegerItem anzahl;
	public List<B2DataElementFormatItem> nummern;
	public List<B2DataElementStringItem> fremdsls;
	
	public DtaInventarNummernListe() {
		// default ctor für Serialisierung
		anzahl = new B2DataElementIntegerItem(8);
		nummern = new ArrayList<B2DataElementFormatItem>();
		fremdsls = new ArrayList<B2DataElementStringItem>();
		registerItems();
	}

	/**
	 * Each number becomes a 30-wide item with the InvNumFormatterFactory formatter, and each fs a
	 * 50-wide string item, so both lists grow by one.
	 */
	public void addNummer(String nummer, String fs) {
		B2DataElementFormatItem item = new B2DataElementFormatItem(30,InvNumFormatterFactory.getInstance());
		item.fromExternalString(nummer);
		nummern.add(item);
		B2DataElementStringItem fsitem = new B2DataElementStringItem(50);
		fsitem.fromExternalString(fs);
		fremdsls.add(fsitem);
	}

	@Override
	public void liesDich(B2ByteBuffer buffer) {
		super.liesDich(buffer);
		// The count comes from anzahl after super.liesDich, and the lists are cleared first. With
		// anz 2 the order read is number 0, number 1, fs 0, fs 1.
		int anz = anzahl.getContent();
		nummern.clear();
		fremdsls.clear();
		for (int i=0;i<anz;i++) {
			B2DataElementFormatItem item = new B2DataElementFormatItem(30,InvNumFormatterFactory.getInstance());
			item.liesDich(buffer);
			nummern.add(item);
		}
		for (int i=0;i<anz;i++) {
			B2DataElementStringItem fs = new B2DataElementStringItem(50);
			fs.liesDich(buffer);
			fremdsls.add(fs);
		}
	}

	@Override
	public void schreibDich(B2ByteBuffer buffer) {
		// The count is set before super.schreibDich, so the written anzahl matches the entries
		// that follow even after addNummer calls.
		anzahl.setContent(nummern.size());
		super.schreibDich(buffer);
		for (B2DataElementFormatItem item:nummern) {
			item.schreibDich(buffer);
		}
		// fremdsls must be as long as nummern, because a reader takes anzahl entries from each.
		for (B2DataElementStringItem fs:fremdsls) {
			fs.schreibDich(buffer);
		}
	}	
	
	@Override
	public void copyFrom(B2DataItem source) {
		super.copyFrom(source);
		if (source instanceof DtaInventarNummernListe) {
			DtaInventarNummernListe srcObj = (DtaInventarNummernListe) source;
			// Uses the source's list size, not its anzahl, which agrees only after a read or a
			// write.
			nummern.clear();
			fremdsls.clear();
			for (int i=0;i<srcObj.nummern.size();i++) {
				B2DataElementFormatItem srcFi = srcObj.nummern.get(i);
				// The source's fremdsls must hold at least as many entries as its nummern.
				B2DataElementStringItem srcFs = srcObj.fremdsls.get(i);
				nummern.add((B2DataElementFormatItem) srcFi.clone());
				fremdsls.add((B2DataElementStringItem) srcFs.clone());
			}	
		}		
	}


}
