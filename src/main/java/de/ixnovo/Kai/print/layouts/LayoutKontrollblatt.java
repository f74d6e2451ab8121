/*
 * Prints a single control sheet for one gang: a boxed field for writing in a control number, and a
 * boxed signature area for Ansager, Aufschreiber, Kontrolleur and Inventurleiter. preparePrint
 * loads the gang's inventory to set the subtitle, runs druckKontrollzahl and then
 * druckUnterschriften, and closes the page. Each section builds its rows in one reused temporary
 * element, stacks them into an 1800-wide single-column element and prints that in one piece.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2PaperElement;

public class LayoutKontrollblatt extends BaseLayoutDef {


	public LayoutKontrollblatt(
				ServiceProvider serviceProvider, 
				User user, 
				AbiGang gang,
				ProgressListener progressListener) {
		super(
				serviceProvider, 
				user, 
				gang, 
				progressListener, 
				new int[] {10,360,10,144,10,216,175,360,10,144,175,108,10,108,10});
		
		title = "Kontrollblatt für Inventur";
		subtitle2 = "Gang "+gang.getGangnr();
		footerTitle="Kontrollblatt";
		
	}

	@Override
	public void preparePrint()
	{
		super.preparePrint();
		// The inventory is looked up by the gang's Abinummer within the current buckr; if the
		// lookup returned null, the next line would throw, so the inventory must exist.
		AbiStamm abistamm = serviceProvider.getInventurService().getInventur(user, buckr, ((AbiGang)selectedItem).getAbinummer());
		this.subtitle = abistamm.getAbinummer()+" - "+abistamm.getBezeichnung();
		
		druckKontrollzahl();
		druckUnterschriften();
		
		seiteEnde(); // wir drucken grundsätzlich nur eine Seite
	}

	public void druckKontrollzahl()
	{
		B2PaperElement peSpalte = new B2PaperElement(this, new int[] {1800});
		peSpalte.initialize();

		// The four widths add up to 1800, the width of peSpalte, and the BOX points sit on the
		// first and last slot.
		B2PaperElement peTmp = new B2PaperElement(this, new int[]{200,50,1000,550});
		peTmp.initialize();

		peTmp.down(-10);
		// Oberer Querbalken
		peTmp.setVPoint("BOX", 0, 1, 1, 0, 0);
		peTmp.setVPoint("BOX", 3, 1, 1, 1, 0);
		peTmp.down(40);
		peTmp.put(0, 1, 13, "Kontrollzahl", 0, 0);
		// Unterer Querbalken
		peTmp.down(12);
		peTmp.fillBox("BOX");
		peTmp.down(45);
		

		peSpalte.put(0, peTmp);
		// Each block is placed at offset 0, and then peSpalte moves down by the block's height
		// plus a gap, so blocks stack top to bottom; peTmp is re-initialized before each reuse.
		peSpalte.down(peTmp.getTomsHeight()+30);


		// Nun die Zeile zum Eintragen der Kontrollzahl
		peTmp.initialize();
		peTmp.put(0, 1, 12, "Kontrollzahl:", 0, 0);
		peTmp.put(2, 1, 12, "_____________________________", 0, 0);
		
		peSpalte.put(0,peTmp);
		peSpalte.down(peTmp.getTomsHeight()+50);
		
		// Nun alles übertragen
		printPe(peSpalte);
	}
	
	public void druckUnterschriften() {
		B2PaperElement peSpalte = new B2PaperElement(this, new int[] {1800});
		peSpalte.initialize();

		// Slots 1 and 2 are 800 wide each, the same width the names are wrapped to below; the
		// outer 100-wide slots only pad.
		B2PaperElement peTmp = new B2PaperElement(this, new int[]{100, 800, 800, 100});
		peTmp.initialize();

		peTmp.down(-10);
		// Oberer Querbalken
		peTmp.setVPoint("BOX", 0, 1, 1, 0, 0);
		peTmp.setVPoint("BOX", 3, 1, 1, 1, 0);
		peTmp.down(40);
		peTmp.put(0, 1, 13, "Unterschriften", 0, 0);
		// Unterer Querbalken
		peTmp.down(12);
		peTmp.fillBox("BOX");
		peTmp.down(45);
		

		peSpalte.put(0, peTmp);
		peSpalte.down(peTmp.getTomsHeight()+30);
		
		

		// Nun die Unterschriftsfelder mit Beschriftung und Namen
		peTmp.initialize();
		// The left column pairs Ansager with Kontrolleur and the right pairs Aufschreiber with
		// Inventurleiter; each label gets a signature line and then the name from the gang.
		peTmp.put(1, 1, 13, "Ansager", 2, 0);
		peTmp.put(2, 1, 13, "Aufschreiber", 2, 0);
		
		peSpalte.put(0,peTmp);
		peSpalte.down(peTmp.getTomsHeight()+120);
		
		peTmp.initialize();
		peTmp.put(1, 1, 12, "_______________________________________", 2, 0);
		peTmp.put(2, 1, 12, "_______________________________________", 2, 0);
		
		peSpalte.put(0,peTmp);
		peSpalte.down(peTmp.getTomsHeight()+37);
		
		peTmp.initialize();
		// Each name keeps only its first wrapped line at width 800, ending with an ellipsis if
		// cut, so a long name never takes a second row.
		String sTmp = B2Utils.getWrappedString(((AbiGang)selectedItem).getAnsager(), 800, getFont(12), "...")[0];
		peTmp.put(1, 1, 12, sTmp, 2, 0);
		sTmp = B2Utils.getWrappedString(((AbiGang)selectedItem).getAufschreiber(), 800, getFont(12), "...")[0];
		peTmp.put(2, 1, 12, sTmp, 2, 0);

		peSpalte.put(0,peTmp);
		peSpalte.down(peTmp.getTomsHeight()+150);

		peTmp.initialize();
		peTmp.put(1, 1, 13, "Kontrolleur", 2, 0);
		peTmp.put(2, 1, 13, "Inventurleiter", 2, 0);

		peSpalte.put(0,peTmp);
		peSpalte.down(peTmp.getTomsHeight()+120);
		
		
		
		peTmp.initialize();
		peTmp.put(1, 1, 12, "_______________________________________", 2, 0);
		peTmp.put(2, 1, 12, "_______________________________________", 2, 0);
		
		peSpalte.put(0,peTmp);
		peSpalte.down(peTmp.getTomsHeight()+37);

		peTmp.initialize();
		sTmp = B2Utils.getWrappedString(((AbiGang)selectedItem).getKontrolleur(), 800, getFont(12), "...")[0];
		peTmp.put(1, 1, 12, sTmp, 2, 0);
		sTmp = B2Utils.getWrappedString(((AbiGang)selectedItem).getInventurleiter(), 800, getFont(12), "...")[0];
		peTmp.put(2, 1, 12, sTmp, 2, 0);

		peSpalte.put(0,peTmp);
		peSpalte.down(peTmp.getTomsHeight()+30);

		
		// Alles ausgeben
		printPe(peSpalte);
	}

}
