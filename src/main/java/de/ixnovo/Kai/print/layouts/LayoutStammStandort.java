/*
 * Prints a list of locations as a three-level tree, with a column header box. preparePrint sets
 * the page texts and builds a Standorte data pool from the EXTENDED and MITINFO flags and the
 * selected item. It then walks the pool's wrappers in order and sends each one to one of three row
 * printers, chosen by which level field (S1, S2, S3) is filled. Level-1 rows reset the level
 * heads, and each row is followed by its extra info. buildKopf reads the level labels from the
 * pool field that preparePrint assigns.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.wrappers.StandortWrapper;
import de.ixnovo.Kai.print.layouts.wrappers.Standorte;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2PaperElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Druckt die Standorte.
 */
public class LayoutStammStandort extends BaseLayoutDef {
	
	/**
	 * Assigned in preparePrint and read by buildKopf for the three level column titles.
	 */
	private Standorte standorte;

	public LayoutStammStandort(ServiceProvider serviceProvider, User user, Buchungskreis buckr, Standort1 standort, boolean extended, boolean mitInfo, ProgressListener progressListener) {
		// There are six column widths, indexed 0 to 5: three level keys, a two-column description
		// starting at 3, and BucKr at 5.
		super(serviceProvider, user, buckr, standort, extended, mitInfo, progressListener, new int[] {
				300,
				150,
				200,
				540,
				440,
				220
		});	
	}
	
	@Override
	public void preparePrint() {
		this.title = "Standorte";
		// With a selected item, the subtitle names one building; otherwise it joins the first
		// wrapped line of each level label. Each label is cut to 260 with a trailing "...".
		if (selectedItem != null)
			subtitle = "ein " + buckr.getBezeichnunggebaeude();
		else {
			String s1bz = B2Utils.getWrappedString(buckr.getBezeichnunggebaeude2(), 260, getFont(12), "...")[0];
			String s2bz = B2Utils.getWrappedString(buckr.getBezeichnungetagen(), 260, getFont(12), "...")[0];
			String s3bz = B2Utils.getWrappedString(buckr.getBezeichnungraeume(), 260, getFont(12), "...")[0];
			subtitle = String.format("alle %s / %s / %s", s1bz, s2bz, s3bz);
		}
		footerTitle = "Liste über Standorte";
		// The title, subtitle and footer texts are assigned before the base preparation runs.
		super.preparePrint();
		
		// Datenpool vorbereiten
		if (listener != null)
			listener.onProgress("Druckdaten laden", 0, 0);
		Map<String, Object> config = new HashMap<>();
		config.put("EXTENDED", extended);
		config.put("MITINFO", mitInfo);
		// A null selectedItem is passed through unchanged as the Standort1 filter argument.
		standorte = new Standorte(serviceProvider, user, buckr, buckr, config, (Standort1)selectedItem);
		
		int i = 0;
		int max = standorte.getStandorte().size();
		for (StandortWrapper std : (List<StandortWrapper>) standorte.getStandorte()) {
			// The post-increment reports progress at i = 1, 101, 201, …, because the check runs on
			// the old value 0, 100, 200.
			if ((listener != null) && ((i++ % 100) == 0))
				listener.onProgress("Druckaufbereitung", i, max);
				
			// S1 takes priority, so a wrapper with S1 filled prints as level 1 even if S2 or S3
			// are set. A wrapper with all three empty prints nothing.
			if (!std.getS1().isEmpty())
				druckStandort1(std);
			else if (!std.getS2().isEmpty())
				druckStandort2(std);
			else if (!std.getS3().isEmpty())
				druckStandort3(std);
		}
		
		// ToM beenden
		if (peSeite.currentY > 0)
			seiteEnde();
	}
	
	/**
	 * Druckt Standort 1
	 * 
	 * @param std
	 */
	private void druckStandort1 (StandortWrapper std) {
		// A non-empty wrapper Buckr switches the row from style 13 to 1033.
		int style = 13;
		if (!std.getBuckr().isEmpty())
			style = 1024 + 9; // durchgestrichen und kursiv
		
		// Level 1 laden
		peLevel1Kopf.initialize();
		// Both heads are reset, so a new level-1 entry also drops any earlier level-2 head.
		// druckStandort2 resets only the level-2 head.
		peLevel2Kopf.initialize();
		
		B2PaperElement pe = new B2PaperElement(this, col);

		pe.put(0, 1, style, std.getS1(), 0, 0);		
   		pe.put(3, 2, style, B2Utils.getWrappedString(std.getBez(), 860, getFont(style), "...")[0], 0, 0);	
   		// The BucKr column is filled only for a foreign, non-empty BucKr.
   		if(!std.getBuckr().isEmpty() && !std.getBuckr().equals(buckr.getBuckr()))
   			pe.put(5, 1, style, std.getBuckr(), 0, 0);
   		// Unlike levels 2 and 3, this row is placed into the level-1 head element and printed from
   		// there.
   		pe.down(42);
   		peLevel1Kopf.put(0, pe);
   		peLevel1Kopf.down(pe.getTomsHeight());
		printPe(peLevel1Kopf);

		printZusatzInfo(std.getInfo());
	}
	
	/**
	 * Druckt Standort 2
	 * 
	 * @param std
	 */
	private void druckStandort2 (StandortWrapper std) {
		int style = 12;
		if (!std.getBuckr().isEmpty())
			style = 1024 + 8; // durchgestrichen
		
		peLevel2Kopf.initialize();

		B2PaperElement pe = new B2PaperElement(this, col);
		
		pe.put(1, 1, style, std.getS2(), 0, 0);	
   		pe.put(3, 2, style, B2Utils.getWrappedString(std.getBez(), 860, getFont(style), "...")[0], 0, 0);	
   		if(!std.getBuckr().isEmpty() && !std.getBuckr().equals(buckr.getBuckr()))
   			pe.put(5, 1, style, std.getBuckr(), 0, 0);
   		pe.newLine();
   		printPe(pe);
		
   		printZusatzInfo(std.getInfo());
	}
	
	/**
	 * Druckt Standort 3
	 * 
	 * @param std 
	 */
	private void druckStandort3 (StandortWrapper std) {
		int style = 12;
		if (!std.getBuckr().isEmpty())
			style = 1024 + 8; // durchgestrichen
		
		B2PaperElement pe = new B2PaperElement(this, col);
		
		pe.put(2, 1, style, std.getS3(), 0, 0);	
   		pe.put(3, 2, style, B2Utils.getWrappedString(std.getBez(), 860, getFont(style), "...")[0], 0, 0);	
   		if(!std.getBuckr().isEmpty() && !std.getBuckr().equals(buckr.getBuckr()))
   			pe.put(5, 1, style, std.getBuckr(), 0, 0);
   		pe.newLine();
   		printPe(pe);
		
   		printZusatzInfo(std.getInfo());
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
		ko.setVPoint("BOX", 5, 1, 1, 1, 0);
		ko.down(40);
		// The wrap widths 290, 140 and 190 are each 10 below the widths of columns 0, 1 and 2.
		ko.put(0, 1, 12, B2Utils.getWrappedString(standorte.getS1bez(), 290, getFont(12), "...")[0], 0, 0);
		ko.put(1, 1, 12, B2Utils.getWrappedString(standorte.getS2bez(), 140, getFont(12), "...")[0], 0, 0);
		ko.put(2, 1, 12, B2Utils.getWrappedString(standorte.getS3bez(), 190, getFont(12), "...")[0], 0, 0);
		ko.put(3, 2, 12, "Bezeichnung / Felder", 0, 0);
		ko.put(5, 1, 12, "BucKr", 0, 0);
		ko.down(10);
		ko.fillBox("BOX");
		ko.down(45);
		pe.put(0, ko);
		pe.down(ko.getTomsHeight());
   	}
}
