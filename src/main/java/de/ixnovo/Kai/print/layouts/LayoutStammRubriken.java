/*
 * Prints the Rubriken of one Buchungskreis, one block per Rubrik. preparePrint fetches the list
 * from the Rubrik service and, when a comparator was given, sorts it in place. It then prints each
 * entry through druckRubriken and closes the last page. buildKopf adds the boxed column headings
 * for each page. buckr must be set, because every row is compared with it.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2PaperElement;

import java.util.Comparator;
import java.util.List;

public class LayoutStammRubriken extends BaseLayoutDef {

	private final Comparator comparator;
	
	public LayoutStammRubriken(ServiceProvider serviceProvider, User user, final Buchungskreis buckr, boolean extended, Comparator comparator, ProgressListener listener) {
		// Widths for Rubrik, Bezeichnung, Position and BucKr. The Bezeichnung width is also the
		// wrap width in druckRubriken.
		super(serviceProvider, user, buckr, null, extended, false, listener, new int[] { 400, 1100, 130, 220 } );
		this.comparator = comparator;
	}
	
	@Override
	public void preparePrint() {
		
		if (listener!=null)
			listener.onProgress("Druckdaten laden", 0, 0);
		
		title = "Rubriken";
		footerTitle = "Liste über Rubriken";
		super.preparePrint();

		List<Rubrik> rubriken = serviceProvider.getRubrikService().getAllRubriken(user, buckr, extended);
		// Without a comparator the list keeps the order the service returned.
		if (comparator!=null)
			rubriken.sort(comparator);
		
		int i=0, max = rubriken.size();
			
		for (Rubrik rubrik : rubriken) {
			
			if (listener!=null && i++%100==0)
				listener.onProgress("Druckaufbereitung", i, max);

			druckRubriken(rubrik);
		}

		if (peSeite.currentY>0)
			seiteEnde();
		
	}
	
	private void druckRubriken(Rubrik rubrik) {
		
		// Unlike the other lists, the font depends on a match with the printed Buchungskreis: 12
		// when it matches, code 1032 when it does not.
		int fontSize = rubrik.getBuckr().equals(buckr.getBuckr()) ? 12 : 1032;
		
		peLevel1Kopf.initialize();
		peLevel2Kopf.initialize();
		
		B2PaperElement peOE = new B2PaperElement(this, col);
		
		peOE.put(0, 1, fontSize, rubrik.getRubrik(), 0, 0);
		// The position is formatted with Const.DF_000 and uses alignment argument 2, not the 0
		// used elsewhere.
		peOE.put(2, 1, fontSize, Const.DF_000.format(rubrik.getPos()), 2, 0);
		if (!rubrik.getBuckr().equals(buckr.getBuckr())) {
			peOE.put(3, 1, fontSize, rubrik.getBuckr(), 0, 0);
		}
		
		// The full Bezeichnung is wrapped, not cut, and every wrapped line is printed.
		String wrapRub[] = B2Utils.getWrappedString(rubrik.getBezeichnung(), col[1], getFont(fontSize));
		for (String wr : wrapRub) {
			peOE.put(1, 1, fontSize, wr, 0, 0);
			peOE.newLine();
		}
		// Takes back the new line added after the last Bezeichnung line.
		peOE.newLine(-1.0);
		
		if (rubrik.getFsichtbar()!=null && !rubrik.getFsichtbar().isBlank()) {
			// The regex turns each run of whitespace into one space, so "a \n  b" becomes "a b"
			// before wrapping in font 8.
			String[] wrapSichtbar = B2Utils.getWrappedString(rubrik.getFsichtbar().replaceAll("[\\s\\s]+", " "), col[1], getFont(8));
			for (String s : wrapSichtbar) {
				// The new line comes before each piece, so the first piece starts under the last
				// Bezeichnung line.
				peOE.newLine();
				peOE.put(1, 1, 8, s, 0, 0);
			}
			peOE.down(15);
			peOE.put(1, 1, 8, " ", 0, 0);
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
		pe.put( 0, 1, 12, "Rubrik", 0, 0);
		pe.put( 1, 1, 12, "Bezeichnung", 0, 0);
		pe.put( 2, 1, 12, "Position", 0, 0);
		pe.put( 3, 1, 12, "BucKr", 0, 0);
		pe.down(10);
		pe.fillBox("BOX");
		pe.down(45);

		peLevel0Kopf.put(0, pe);
		peLevel0Kopf.down( pe.getTomsHeight() );
		
	}
	
}
