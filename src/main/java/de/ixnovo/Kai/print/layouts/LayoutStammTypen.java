/*
 * Prints a list of main types and sub types. preparePrint builds a Typen data pool from the
 * EXTENDED and MITINFO flags and the selected HauptTyp, and takes the subtitle from that pool. It
 * then walks the pool's wrappers and prints each one as a main-type or sub-type row, followed by
 * its extra info. A main-type row resets both level heads and is printed through the level-1 head.
 * buildKopf adds a boxed header over all seven columns.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.wrappers.TypWrapper;
import de.ixnovo.Kai.print.layouts.wrappers.Typen;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2PaperElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Druckt die Typen.
 */
public class LayoutStammTypen extends BaseLayoutDef {
	
	private Typen typen;

	public LayoutStammTypen(ServiceProvider serviceProvider, User user, Buchungskreis buckr, HauptTyp haupttyp, boolean extended, boolean mitInfo, ProgressListener progressListener) {
		// The seven columns are: type, sub type, a two-column description, search fields,
		// free-field count and BucKr.
		super(serviceProvider, user, buckr, haupttyp, extended, mitInfo, progressListener, new int[] {
				200,
				200,
				550,
				460,
				150,
				70,
				220
		});	
	}
	
	@Override
	public void preparePrint() {
		if (listener != null)
			listener.onProgress("Druckdaten laden", 0, 0);

		// Datenpool vorbereiten
		Map<String, Object> config = new HashMap<>();
		config.put("EXTENDED", extended);
		config.put("MITINFO", mitInfo);
		// The pool is built before super.preparePrint, because the subtitle comes from
		// typen.getTitel().
		typen = new Typen(serviceProvider, user, buckr, buckr, config, (HauptTyp)selectedItem);
		
		// Druckliste vorbereiten
		this.title = "Typen";
		this.subtitle = typen.getTitel();
		this.footerTitle = "Liste über Typen und U-Typen";
		
		super.preparePrint();
		
		int i = 0;
		int max = typen.getTypen().size();
		for (TypWrapper typ : (List<TypWrapper>) typen.getTypen()){
			// Progress fires at i = 1, 101, …, since i is compared before it is incremented.
			if ((listener != null) && ((i++ % 100) == 0))
				listener.onProgress("Druckaufbereitung", i, max);
				
			// A filled Ht wins over Ut. A wrapper with both empty is skipped.
			if (!typ.getHt().isEmpty())
				druckHauptTyp(typ);
			else if (!typ.getUt().isEmpty())
				druckUnterTyp(typ);
		}
		
		// ToM beenden
		if (peSeite.currentY > 0)
			seiteEnde();
	}
	
	/**
	 * Druckt Haupttyp
	 * 
	 * @param typ
	 */
	private void druckHauptTyp (TypWrapper typ) {
		// A non-empty wrapper Buckr switches from style 13 to 1033.
		int style = 13;
		if (!typ.getBuckr().isEmpty())
			style = 1024 + 9; // durchgestrichen und kursiv
		
		// Level 1 laden
		peLevel1Kopf.initialize();
		peLevel2Kopf.initialize();
		
		B2PaperElement pe = new B2PaperElement(this, col);

		pe.put(0, 1, style, typ.getHt(), 0, 0);
		pe.put(2, 2, style, B2Utils.getWrappedString(typ.getBez(), 980, getFont(style), "...")[0], 0, 0);
		// The regex strips brackets and spaces from the list text, so "[1, 2]" becomes "1,2".
		if (!typ.getSuchfeldnrlist().isEmpty())
			pe.put(4, 1, style, typ.getSuchfeldnrlist().toString().replaceAll("\\[*\\]* *", ""), 0, 0);
		// This prints only the number of free-field definitions, not their contents.
		if (!typ.getFreifelddeflist().isEmpty())
			pe.put(5, 1, style, "" + typ.getFreifelddeflist().size(), 0, 0);
   		// The BucKr column appears whenever the wrapper's Buckr differs from the current one.
   		if(!typ.getBuckr().equals(buckr.getBuckr()))
   			pe.put(6, 1, style, typ.getBuckr(), 0, 0);
   		// The row is placed into the level-1 head and printed from there, after both heads are
   		// reset.
   		pe.down(42);
   		peLevel1Kopf.put(0, pe);
   		peLevel1Kopf.down(pe.getTomsHeight());
		printPe(peLevel1Kopf);

		printZusatzInfo(typ.getInfo());
	}
	
	/**
	 * Druckt Unter-Typ
	 * 
	 * @param typ
	 */
	private void druckUnterTyp (TypWrapper typ) {
		int style = 12;
		if (!typ.getBuckr().isEmpty())
			style = 1024 + 8; // durchgestrichen
		
		B2PaperElement pe = new B2PaperElement(this, col);
		
		pe.put(1, 1, style, typ.getUt(), 0, 0);
		pe.put(2, 2, style, B2Utils.getWrappedString(typ.getBez(), 980, getFont(style), "...")[0], 0, 0);
		if (!typ.getSuchfeldnrlist().isEmpty())
			pe.put(4, 1, style, typ.getSuchfeldnrlist().toString().replaceAll("\\[*\\]*\\s*", ""), 0, 0);
		if (!typ.getFreifelddeflist().isEmpty())
			pe.put(5, 1, style, "" + typ.getFreifelddeflist().size(), 0, 0);
   		if(!typ.getBuckr().equals(buckr.getBuckr()))
   			pe.put(6, 1, style, typ.getBuckr(), 0, 0);
   		pe.newLine();
   		printPe(pe);
		
   		printZusatzInfo(typ.getInfo());
	}
	
	/* (non-Javadoc)
	 * @see de.ixnovo.Kai.print.layouts.BaseLayoutDef#buildKopf(de.ixnovo.javaPrint.B2PaperElement, int)
	 */
	@Override
	protected void buildKopf(B2PaperElement pe, int level) {
		super.buildKopf(pe, level);
	
		B2PaperElement ko = new B2PaperElement(this, col);
		ko.down(-10);
		ko.setVPoint("BOX", 0, 1, 1, 0, 0);
		// The box spans from column 0 to column 6, so it covers the whole header row.
		ko.setVPoint("BOX", 6, 1, 1, 1, 0);
		ko.down(40);
		ko.put(0, 1, 12, "Typ", 0, 0);
		ko.put(1, 1, 12, "U-Typ", 0, 0);
		ko.put(2, 2, 12, "Bezeichnung", 0, 0);
		ko.put(4, 1, 12, "Suchf.", 0, 0);
		ko.put(5, 1, 12, "Freif. ", 1, 0);
		ko.put(6, 1, 12, "BucKr", 0, 0);
		ko.down(10);
		ko.fillBox("BOX");
		ko.down(45);
		pe.put(0, ko);
		pe.down(ko.getTomsHeight());
   	}
}
