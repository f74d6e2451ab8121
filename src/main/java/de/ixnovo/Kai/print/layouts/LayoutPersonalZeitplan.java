/*
 * Prints the staff and time plan of one inventory, one row per gang with resource, start and end
 * dates, staff, number range and status. preparePrint loads the gangs of the selected inventory,
 * sorts them with AbiGangComparator and prints each row directly through drucken. buildKopf
 * extends the base page header with a boxed bar of column titles that uses the same column array
 * as the rows.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.AbiGangComparator;
import de.ixnovo.javaPrint.B2PaperElement;

import java.util.List;
import java.util.Optional;

public class LayoutPersonalZeitplan extends BaseLayoutDef {

	
	public LayoutPersonalZeitplan(
			ServiceProvider serviceProvider, 
			User user, 
			AbiStamm inventur,
			ProgressListener progressListener
			) {
		// Content sits at the odd indices 1 to 17; slots 9 and 11 are 577 wide, the width used to
		// wrap the staff names.
		super(serviceProvider, user, inventur, progressListener, new int[] {
				10,140,10,201,10,201,10,201,10,577,10,577,10,241,10,241,10,241,10});
		
		title = "Personalplan/Zeitplan für Inventur";
		subtitle = inventur.getAbinummer();
		footerTitle="Personalplan/Zeitplan";

	}

	@Override
	public void preparePrint() {
		int cnt=0;
		if (listener != null) listener.onProgress("Druckdaten laden", 0, 0);
		
		super.preparePrint();
		
		List<AbiGang> gangs = serviceProvider.getInventurService().getInventurGaenge(user, (AbiStamm)selectedItem)
				.stream()
				.sorted(AbiGangComparator.getInstance())
				.toList();
		
		int size = gangs.size();
		for (AbiGang i : gangs) {
			// Reports go out only when a listener exists, before items 0, 100, 200, with counts 1,
			// 101, 201.
			if (listener != null && cnt++%100==0) listener.onProgress("Druckaufbereitung", cnt, size);
			drucken(i);
		}
		
		// Falls noch nicht am Seitenende, machen wir den DE Balken
		if (peSeite.currentY>0)
			seiteEnde();
	}

	/**
	 * Druckt eine Gang-Zeile
	 * 
	 * @param gang der Gang
	 */
	private void drucken(AbiGang gang) {

		B2PaperElement peTmp = new B2PaperElement(this, col);
		
		peTmp.put(1, 1, 12, gang.getGangnr(), 0, 0);
		peTmp.put(3, 1, 12, gang.getResourceid(), 0, 0);
		if (gang.getDatumstart()!=null) peTmp.put(5, 1, 12, Const.SDF_ddMMyyyy.format(gang.getDatumstart()), 0, 0);
		if (gang.getDatumende()!=null) peTmp.put(7, 1, 12, Const.SDF_ddMMyyyy.format(gang.getDatumende()), 0, 0);
		// Ansager and Inventurleiter go on the first line, and each name keeps only its first
		// wrapped line.
		peTmp.put(9, 1, 12, B2Utils.getWrappedString(gang.getAnsager(), 577, getFont(12), "...")[0], 0, 0);
		peTmp.put(11, 1, 12, B2Utils.getWrappedString(gang.getInventurleiter(), 577, getFont(12), "...")[0], 0, 0);
		peTmp.put(13, 1, 12, gang.getNumvon(), 0, 0);
		peTmp.put(15, 1, 12, gang.getNumbis(), 0, 0);
		// The status indexes Const.gangStatus directly, so it must be a valid index of that array.
		peTmp.put(17, 1, 12, Const.gangStatus[gang.getStatus()], 0, 0);
		
		// A second line is added only if Aufschreiber or Kontrolleur is non-blank, with null
		// counting as blank; the two names go under Ansager and Inventurleiter, matching the
		// two-part column titles.
		if (!Optional.ofNullable(gang.getAufschreiber()).orElse("").isBlank() || 
			!Optional.ofNullable(gang.getKontrolleur()).orElse("").isBlank()) {
			peTmp.down(40);
			peTmp.put(9, 1, 12, B2Utils.getWrappedString(gang.getAufschreiber(), 577, getFont(12), "...")[0], 0, 0);
			peTmp.put(11, 1, 12, B2Utils.getWrappedString(gang.getKontrolleur(), 577, getFont(12), "...")[0], 0, 0);
		}
		
		peTmp.down(50);
		
		printPe(peTmp);
	}
	
	/**
	 * Baut den Seitenkopf mit den Spaltentitles
	 */
	@Override
	protected void buildKopf(B2PaperElement peSeitenende, int seitennummer) {
		// The base header is built first; the title bar is then placed into peSeitenende at offset
		// 0, and peSeitenende moves down by the bar's height.
		super.buildKopf(peSeitenende, seitennummer);
		
		// Header mit den Titeln
		
		B2PaperElement peTmp = new B2PaperElement(this, col);

		peTmp.down(20);
		// Oberer Querbalken
		peTmp.setVPoint("BOX", 0, 1, 1, 0, 0);
		peTmp.setVPoint("BOX", col.length - 2, 1, 1, 1, 0);

		peTmp.down(40);
		peTmp.put(1, 1, 12, "Gang", 0, 0);
		peTmp.put(3, 1, 12, "Gerät", 0, 0);
		peTmp.put(5, 1, 12, "Start", 0, 0);
		peTmp.put(7, 1, 12, "Ende", 0, 0);
		peTmp.put(9, 1, 12, "Ansager / Aufschreiber", 0, 0);
		peTmp.put(11, 1, 12, "Inventurleiter / Kontrolleur", 0, 0);
		peTmp.put(13, 1, 12, "InvNr. Von", 0, 0);
		peTmp.put(15, 1, 12, "InvNr. Bis", 0, 0);
		peTmp.put(17, 1, 12, "Status", 0, 0);
		
		// Unterer Querbalken
		peTmp.down(10);
		peTmp.fillBox("BOX");
		peTmp.down(45);

		peSeitenende.put(0, peTmp);
		peSeitenende.down(peTmp.getTomsHeight());
	}

	@Override
	public int getOrientation() {
		return 0;
	}

}
