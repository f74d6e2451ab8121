/*
 * Prints the list of Mengeneinheiten for one Buchungskreis. preparePrint loads the entries through
 * Mengeneinheiten, passing the extended and mitInfo flags in a map. It then prints each entry that
 * has a unit key as one row through druckMengen, and closes the last page. buildKopf supplies the
 * boxed column headings for each page. buckr must be set, because druckMengen compares every entry
 * with it.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.wrappers.MengeneinheitWrapper;
import de.ixnovo.Kai.print.layouts.wrappers.Mengeneinheiten;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2PaperElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LayoutStammMengen extends BaseLayoutDef {

	private Mengeneinheiten mengeneinheiten;
	
	public LayoutStammMengen(ServiceProvider serviceProvider, User user, final Buchungskreis buckr, boolean extended, ProgressListener listener) {
		// Passes no selected item and mitInfo false. The four widths are an empty leading column,
		// Einheit, Bezeichnung and BucKr.
		super(serviceProvider, user, buckr, null, extended, false, listener, new int[] { 200, 200, 1230, 220});
	}
	
	@Override
	public void preparePrint() {
		
		if (listener!=null)
			listener.onProgress("Druckdaten laden", 0, 0);
		
		// Options for the loader, keyed "EXTENDED" and "MITINFO".
		Map map = new HashMap();
		map.put("EXTENDED", extended);
		map.put("MITINFO", mitInfo);
		mengeneinheiten = new Mengeneinheiten(serviceProvider, user, buckr, buckr, map);
		title = "Mengeneinheiten";
		footerTitle = "Liste über Mengeneinheiten";

		super.preparePrint();
		
		int i=0, max = mengeneinheiten.getMengeneinheiten().size();
		
		Iterator iter = mengeneinheiten.getMengeneinheiten().iterator();
		while(iter.hasNext()) {
			
			MengeneinheitWrapper me = (MengeneinheitWrapper)iter.next();
			
			// Reports at entries 1, 101, 201 and so on, as the post-increment tests the old value
			// of i.
			if (listener!=null && i++%100==0)
				listener.onProgress("Druckaufbereitung", i, max);
			
			// Entries with an empty unit key are skipped, but they still count toward the progress
			// total.
			if (!me.getMe().isEmpty())
				druckMengen(me);
			
		}
		
		if (peSeite.currentY>0)
			seiteEnde();
		
	}
	
	public void druckMengen(MengeneinheitWrapper me) {
		
		// Entries with an empty Buchungskreis use font 12. All others use font code 1032.
		int fontSize = me.getBuckr().isEmpty() ? 12 : 1032;
		
		peLevel1Kopf.initialize();
		peLevel2Kopf.initialize();
		
		B2PaperElement peOE = new B2PaperElement(this, col);
		
		peOE.put( 1, 1, fontSize, me.getMe(), 0, 0);
		// The Bezeichnung is cut to its first line at width 1030, with "..." marking cut text.
		peOE.put( 2, 1, fontSize, B2Utils.getWrappedString(me.getBez(), 1030, getFont(fontSize), "...")[0], 0, 0);
		// The BucKr column is filled only for units from a Buchungskreis other than the printed
		// one.
		if (!me.getBuckr().equals(buckr.getBuckr())) {
			peOE.put( 3, 1, fontSize, me.getBuckr(), 0, 0);
		}
		peOE.down(42);
		
		peLevel1Kopf.put(0, peOE);
		peLevel1Kopf.down( peOE.getTomsHeight() );
	
		printPe(peLevel1Kopf);
		
	}
	
	@Override
	protected void buildKopf(B2PaperElement peLevel0Kopf, int pageNo) {
		super.buildKopf(peLevel0Kopf, pageNo);

		B2PaperElement pe = new B2PaperElement(this, col);
	
		pe.down(-10);
		pe.setVPoint("BOX", 0, 1, 1, 0, 0);
		pe.setVPoint("BOX", 3, 1, 1, 1, 0);

		pe.down(40);
		pe.put( 0, 1, 12, "", 0, 0);
		pe.put( 1, 1, 12, "Einheit", 0, 0);
		pe.put( 2, 1, 12, "Bezeichnung", 0, 0);
		pe.put( 3, 1, 12, "BucKr", 0, 0);
		pe.down(10);
		pe.fillBox("BOX");
		pe.down(45);
		
		peLevel0Kopf.put(0, pe);
		peLevel0Kopf.down( pe.getTomsHeight() );
		
	}
	
}
