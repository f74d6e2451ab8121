/*
 * Prints the organisational units and Bereiche of one Buchungskreis, or a single selected unit.
 * preparePrint loads wrappers through OrgEinheiten and sets the titles from the Buchungskreis's
 * own names. It then sends each wrapper to druckOrgeinheit if it has a unit key, or to
 * druckBereich if it has only a Bereich key. Both print their row and then the wrapper's extra
 * info. buildKopf reads orgeinheiten for its column names, so orgeinheiten must exist before any
 * header is built.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.wrappers.OrgEinheitWrapper;
import de.ixnovo.Kai.print.layouts.wrappers.OrgEinheiten;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2PaperElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LayoutStammOrga extends BaseLayoutDef {

	private OrgEinheiten orgeinheiten;

	public LayoutStammOrga(ServiceProvider serviceProvider, User user, final Buchungskreis buckr, final OrgEinheit oe, boolean extended, boolean mitInfo, ProgressListener listener) {
		// Six column widths, where column 2 has width 0. Unit rows print in column 0, Bereich rows
		// in column 1, Bezeichnung in column 3 and BucKr in column 5.
		super(serviceProvider, user, buckr, oe, extended, mitInfo, listener, new int[] { 200, 200, 0, 665, 565, 220});
	}
	
	@Override
	public void preparePrint() {
		
		if (listener!=null)
			listener.onProgress("Druckdaten laden", 0, 0);
		
		Map map = new HashMap();
		map.put("EXTENDED", extended);
		map.put("MITINFO", mitInfo);
		// The selected item, possibly null, is passed on as an OrgEinheit. Any other selected type
		// would fail this cast.
		orgeinheiten = new OrgEinheiten(serviceProvider, user, buckr, buckr, map, (OrgEinheit)selectedItem);
		title = buckr.getBezeichnungorgeinheiten();
		if (selectedItem!=null) {
			subtitle = "ein "+buckr.getBezeichnungorgeinheit();
		} else {
			// Without a selection the subtitle joins the plural unit name and the Bereich name,
			// each cut to one line at width 325.
			subtitle = "alle " + B2Utils.getWrappedString(buckr.getBezeichnungorgeinheiten(), 325, getFont(12), "...")[0]+" / "+B2Utils.getWrappedString(buckr.getBezeichnungbereiche(), 325, getFont(12), "...")[0];
		}
		footerTitle = "Liste über Organisationseinheiten";

		super.preparePrint();
		
		int i=0, max = orgeinheiten.getOrgeinheiten().size();
		
		Iterator iter = orgeinheiten.getOrgeinheiten().iterator();
		while(iter.hasNext()) {
			
			OrgEinheitWrapper oew = (OrgEinheitWrapper)iter.next();
			
			// Reports at entries 1, 101, 201 and so on, as the post-increment tests the old value
			// of i.
			if (listener!=null && i++%100==0)
				listener.onProgress("Druckaufbereitung", i, max);
			
			// A wrapper with both keys empty prints nothing.
			if (!oew.getOe().isEmpty()) {
				druckOrgeinheit(oew);
			} else if (!oew.getBe().isEmpty()) {
				druckBereich(oew);
			}
			
		}
		
		if (peSeite.currentY>0)
			seiteEnde();
		
	}
	
	/**
	 * A unit row goes out through the reset peLevel1Kopf. Its Bezeichnung is cut to one line at
	 * width 1300, and its BucKr is shown only if it differs from the printed one.
	 */
	private void druckOrgeinheit(OrgEinheitWrapper oew) {
		
		// Font 13 when the wrapper has no Buchungskreis, and code 1033 otherwise.
		int fontSize = oew.getBuckr().isEmpty() ? 13 : 1033;
		
		peLevel1Kopf.initialize();
		peLevel2Kopf.initialize();
		
		B2PaperElement peOE = new B2PaperElement(this, col);
		
		peOE.put(0, 1, fontSize, oew.getOe(), 0, 0);
		peOE.put(3, 2, fontSize, B2Utils.getWrappedString(oew.getBez(), 1300, getFont(fontSize), "...")[0], 0, 0);
		if (!oew.getBuckr().equals(buckr.getBuckr())) {
			peOE.put(5, 1, fontSize, oew.getBuckr(), 0, 0);
		}
		peOE.down(42);
		
		peLevel1Kopf.put(0, peOE);
		peLevel1Kopf.down( peOE.getTomsHeight() );
	
		printPe(peLevel1Kopf);
		
		// The extra info follows the row block, so it prints after it.
		printZusatzInfo(oew.getInfo());
		
	}
	
	/**
	 * Bereich rows go out directly, without peLevel1Kopf, in font 12 or code 1032. Like unit rows,
	 * they are followed by their extra info.
	 */
	private void druckBereich(OrgEinheitWrapper oew) {
		
		int fontSize = oew.getBuckr().isEmpty() ? 12 : 1032;
		
		B2PaperElement peBereich = new B2PaperElement(this, col);
		
		peBereich.put(1, 2, fontSize, oew.getBe(), 0, 0);
		peBereich.put(3, 2, fontSize, B2Utils.getWrappedString(oew.getBez(), 1300, getFont(fontSize), "...")[0], 0, 0);
		if (!oew.getBuckr().equals(buckr.getBuckr()))
			peBereich.put(5, 1, fontSize, oew.getBuckr(), 0, 0);
		peBereich.newLine();
		
		printPe(peBereich);
		
		printZusatzInfo(oew.getInfo());
		
	}
	
	@Override
	protected void buildKopf(B2PaperElement peLevel0Kopf, int pageNo) {
		super.buildKopf(peLevel0Kopf, pageNo);

		B2PaperElement pe = new B2PaperElement(this, col);
	
		pe.down(-10);
		pe.setVPoint("BOX", 0, 1, 1, 0, 0);
		pe.setVPoint("BOX", 5, 1, 1, 1, 0);

		pe.down(40);
		// The unit and Bereich headings come from orgeinheiten, each cut to one line at width 190.
		pe.put( 0, 1, 12, B2Utils.getWrappedString(orgeinheiten.getOebez(), 190, getFont(12), "...")[0], 0, 0);
		pe.put( 1, 2, 12, B2Utils.getWrappedString(orgeinheiten.getBebez(), 190, getFont(12), "...")[0], 0, 0);
		pe.put( 3, 2, 12, "Bezeichnung / Felder", 0, 0);
		pe.put( 5, 1, 12, "BucKr", 0, 0);
		pe.down(10);
		pe.fillBox("BOX");
		pe.down(45);
		
		peLevel0Kopf.put(0, pe);
		peLevel0Kopf.down( pe.getTomsHeight() );
		
	}
	
}
