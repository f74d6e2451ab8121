/*
 * Prints a directory of Mandanten and their Buchungskreise, with each Mandant's text and licence
 * status. preparePrint first chooses the entries from selectedItem and fills manBuckrSet, which
 * the comparator keeps in print order. It then loads the licence into lizenz, which getStatusText
 * depends on. Finally it walks the set, sending each Mandant to druckMandanten and each
 * Buchungskreis to druckBuckr, and closes the last page. buildKopf adds the column heading row for
 * each page.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.MandantBuckrComparator;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.javaPrint.B2PaperElement;
import de.ixnovo.spring.PojoHelper;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class LayoutStammMandanten extends BaseLayoutDef {

	/**
	 * Filled only in preparePrint. getStatusText dereferences it, so druckMandanten works only
	 * after the licence has been loaded.
	 */
	private Lizenz lizenz;
	/**
	 * Holds both Mandant and Buchungskreis objects. MandantBuckrComparator sets the print order,
	 * and the TreeSet keeps only one of any elements the comparator rates equal.
	 */
	private final Set manBuckrSet = new TreeSet(MandantBuckrComparator.getInstance());
	
	/**
	 * Passes no Buchungskreis and false for both flags. The four column widths belong to Mandant,
	 * BucKr, Bezeichnung and Status, in the order of the headings in buildKopf.
	 */
	public LayoutStammMandanten(ServiceProvider serviceProvider, User user, final Object selectedItem, ProgressListener listener) {
		super(
				serviceProvider, 
				user, 
				null, 
				selectedItem, 
				false, 
				false, 
				listener, 
				new int[] { 200, 200, 920, 530 }
		);
	}
	
	@Override
	public void preparePrint() {
		
		if (listener!=null)
			listener.onProgress("Druckdaten laden", 0, 0);
		
		title = "Mandanten-Verzeichnis";
		// null selects every Mandant and every Buchungskreis. A Mandant selects itself plus its
		// Buchungskreise, and a Buchungskreis selects only itself. Any other type adds nothing, so
		// only the page frame is built.
		if (selectedItem==null) {
			manBuckrSet.addAll(serviceProvider.getMandantenService().getAllMandanten(user, ManBuckrMode.ADMIN));
			manBuckrSet.addAll(serviceProvider.getMandantenService().getAllBuchungskreise(user, ManBuckrMode.ADMIN));
			subtitle = "alle Mandanten / alle Buchungskreise";
		} else if (selectedItem instanceof Mandant) {
			Mandant mandant = (Mandant)selectedItem;
			manBuckrSet.add(mandant);
			manBuckrSet.addAll(serviceProvider.getMandantenService().getAllBuchungskreisePerMandant(user, mandant, ManBuckrMode.ADMIN));
			subtitle = mandant.getMandant() + " / alle Buchungskreise";
		} else if (selectedItem instanceof Buchungskreis) {
			Buchungskreis buckr = (Buchungskreis) selectedItem;
			manBuckrSet.add(buckr);
			subtitle = buckr.getMandant() + " / " + buckr.getBuckr();
		}
		
		footerTitle = "Liste über Mandanten";
		super.preparePrint();
		
		String l = serviceProvider.getLizenzService().getEncryptedLizenz2();
		// The stored licence string is turned into a Lizenz object by PojoHelper, with
		// Methods.convertLicenseToJSON as the converter.
		lizenz = (Lizenz) PojoHelper.deserializeJSON2Object(Lizenz.class, l, Methods.convertLicenseToJSON);
		
		int i=0, max=manBuckrSet.size();
		
		Iterator iterator = manBuckrSet.iterator();
		while(iterator.hasNext()) {
			
			// The post-increment reports when i was 0, 100, 200 and so on, passing 1, 101, 201.
			// With 250 entries that makes three reports.
			if (listener!=null && i++%100==0)
				listener.onProgress("Druckaufbereitung", i, max);
			
			Object object = iterator.next();
			
			if (object instanceof Mandant) {
				druckMandanten((Mandant)object);
			} else if (object instanceof  Buchungskreis) {
				druckBuckr((Buchungskreis)object);
			}
			
		}
		
		// Closes the last page only if something was placed on it.
		if (peSeite.currentY>0)
			seiteEnde();
	}
	
	/**
	 * Lays the Mandant out in three columns that start on the same line. The Bezeichnung and
	 * Beschreibung run down column 2, and the status text runs down column 3 from the remembered
	 * start line. The block then goes out through peLevel1Kopf, which is reset first so it carries
	 * only this row.
	 */
	public void druckMandanten(Mandant mandant) {
		
		peLevel1Kopf.initialize();
		peLevel2Kopf.initialize();

		B2PaperElement peMan = new B2PaperElement(this, col);

		peMan.newLine();
		peMan.put( 0, 1, 13, mandant.getMandant(), 0, 0);
		
		// The Y position after the first line, where the status column starts again.
		int x = peMan.currentY;
		
		if (mandant.getBezeichnung()!=null && !mandant.getBezeichnung().isBlank()) {
			int showWidth = B2Convert.sum(col, 2, 1);
			// The -1 limit keeps empty segments, so blank lines in the text stay as blank printed
			// lines.
			String[] bezs = mandant.getBezeichnung().split("\n", -1);
			for (int i=0; i<bezs.length; i++) {
				String[] bezvs = B2Utils.getWrappedString2(bezs[i], showWidth, getFont(13));
				for (int j=0; j<bezvs.length; j++) {
					peMan.put(2, 1, 13, bezvs[j].trim(), 0, 0);
					// A new line is added only between wrapped pieces and between source lines, so
					// the last piece leaves no blank line behind.
					if (j<bezvs.length-1 || i<bezs.length-1)
						peMan.newLine();
				}
			}
		}
		
		peMan.newLine();
		if (mandant.getBeschreibung()!=null && !mandant.getBeschreibung().isBlank()) {
			int showWidth = B2Convert.sum(col, 2, 1);
			String[] bezs = mandant.getBeschreibung().split("\n", -1);
			for (int i=0; i<bezs.length; i++) {
				String[] bezvs = B2Utils.getWrappedString2(bezs[i], showWidth, getFont(8));
				for (int j=0; j<bezvs.length; j++) {
					peMan.put(2, 1, 8, bezvs[j].trim(), 0, 0);
					if (j<bezvs.length-1 || i<bezs.length-1)
						peMan.newLine();
				}
			}
			// Extra spacing after the Beschreibung block, only when it has text.
			peMan.newLine(1.2);
		}

		// Rewinds to the first-line position so the status text prints beside the Bezeichnung, not
		// below it.
		peMan.setPosition(x);
		
		String sta = getStatusText(mandant);
		if (sta!=null && !sta.isBlank()) {
			int showWidth = B2Convert.sum(col, 3, 1);
			String[] bezs = sta.split("\n", -1);
			for (int i=0; i<bezs.length; i++) {
				String[] bezvs = B2Utils.getWrappedString2(bezs[i], showWidth, getFont(13));
				for (int j=0; j<bezvs.length; j++) {
					peMan.put(3, 1, 13, bezvs[j].trim(), 0, 0);
					if (j<bezvs.length-1 || i<bezs.length-1)
						peMan.newLine();
				}
			}
			peMan.newLine(1.2);
		}

		// Leaves the element at least at the start line, even when there is no status text.
		peMan.setPosition(Math.max(x, peMan.currentY));
		
		peLevel1Kopf.put(0, peMan);
		peLevel1Kopf.down( peMan.getTomsHeight() );
	
		printPe(peLevel1Kopf);
		
	}
	
	/**
	 * Buchungskreis rows are one line each: the key in column 1 and the Bezeichnung in column 2.
	 * They are printed directly, without going through peLevel1Kopf.
	 */
	public void druckBuckr(Buchungskreis buckr) {
		
		B2PaperElement pe = new B2PaperElement(this, col);
		
		pe.put( 1, 1, 12, buckr.getBuckr(), 0, 0);
		pe.put( 2, 1, 12, buckr.getBezeichnung(), 0, 0);
		pe.newLine();
		
		printPe(pe);
		
	}

	/**
	 * Gives "" for a null Mandant. Otherwise it builds the MAIN-feature status, or "nicht
	 * lizenziert" when the licence has no entry for the Mandant. It then appends ", " and the
	 * Sperrtext, followed by the Sperruser in brackets, as in "nicht lizenziert, <Sperrtext>
	 * (<user>)".
	 */
	public String getStatusText(Mandant mandant) {
		if (mandant==null)
			return "";
		
		StringBuilder s = new StringBuilder();
		LizenzMandant lm = lizenz.getMandant(mandant);
		if (lm!=null) {
			s.append(Lizenz.getStatusText(lm.getFeature(LizenzFeature.MAIN)));
		} else {
			s.append("nicht lizenziert");
		}
		// The user is added only together with a Sperrtext, never on its own.
		if (mandant.getSperrtext()!=null) {
			s.append(", ");
			s.append( mandant.getSperrtext() );
			if (mandant.getSperruser() != null) {
				s.append(" (");
				s.append(mandant.getSperruser());
				s.append(")");
			}
		}
		return s.toString();
	}
	
	/**
	 * Adds a heading row under the base page header. Its box spans column 0 to column 3.
	 */
	@Override
	protected void buildKopf(B2PaperElement peLevel0Kopf, int pageNo) {
		super.buildKopf(peLevel0Kopf, pageNo);

		B2PaperElement pe = new B2PaperElement(this, col);
		
		pe.initialize();
	
		// Moves up 10 before fixing the box's top corners, so the box starts slightly above the
		// heading text.
		pe.down(-10);
		pe.setVPoint("BOX", 0, 1, 1, 0, 0);
		pe.setVPoint("BOX", 3, 1, 1, 1, 0);

		pe.down(40);
		pe.put( 0, 1, 12, "Mandant", 0, 0);
		pe.put( 1, 1, 12, "BucKr", 0, 0);
		pe.put( 2, 1, 12, "Bezeichnung", 0, 0);
		pe.put( 3, 1, 12, "Status", 0, 0);
		pe.down(16);
		// The box is filled down to the current position, 16 below the heading line.
		pe.fillBox("BOX");
		pe.down(45);
		
		peLevel0Kopf.put(0, pe);
		peLevel0Kopf.down( pe.getTomsHeight() );
		
	}
	
}
