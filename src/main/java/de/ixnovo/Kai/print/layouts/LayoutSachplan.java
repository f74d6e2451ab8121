/*
 * Prints an inventory "Sachplan" for one AbiStamm. The constructor fixes the column widths and the
 * header texts. preparePrint loads that AbiStamm's areas, sorts them with AbiBereichComparator and
 * prints one block per area through drucken, reporting progress every 100 areas. For each group
 * (location, org unit, type), a blank first field prints a single "Alle ..." placeholder;
 * otherwise the group's fields are printed. buildKopf adds a boxed column-label row under the base
 * header.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.pojo.AbiBereich;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.AbiBereichComparator;
import de.ixnovo.javaPrint.B2PaperElement;

import java.util.Optional;

public class LayoutSachplan extends BaseLayoutDef {
	public LayoutSachplan(ServiceProvider serviceProvider, User user, AbiStamm abi, ProgressListener listener) {
		// drucken and buildKopf write only into the odd columns 1 to 13 of this 15-entry width
		// table.
		super(serviceProvider, user, abi,
				listener,
				new int[] { 10, 360, 10, 144, 10, 216, 175, 360, 10, 144, 175, 108, 10, 108, 10 });
		title = "Sachplan für Inventur";
		subtitle = ((AbiStamm) selectedItem).getAbinummer();
		footerTitle = "Inventur Sachplan";
	}

	@Override
	public void preparePrint() {
		if (listener != null)
			listener.onProgress("Druckdaten laden", 0, 0);
		super.preparePrint();
		var bereiche = serviceProvider.getInventurService().getBereiche(user, (AbiStamm) selectedItem).stream()
				.sorted((java.util.Comparator<AbiBereich>) AbiBereichComparator.getInstance()).toList();
		int i = 0;
		int max = bereiche.size();
		for (var bereich : bereiche) {

			// Progress is reported when i is 0, 100, 200 and so on, with a 1-based count. For
			// example, with 250 areas the reports are 1/250, 101/250 and 201/250.
			if (listener != null && (i % 100 == 0))
				listener.onProgress("Druckaufbereitung", i + 1, max);
			i++;

			drucken(bereich);
		}

		// Avoid a single empty page
		if (peSeite.currentY > 0)
			seiteEnde();
	}

	private void drucken(AbiBereich ab) {
		final int SPLIT = 12;
		B2PaperElement pe = new B2PaperElement(this, col);
		// Optional.ofNullable(...).orElse("") makes null and whitespace-only values take the same
		// placeholder branch. In that branch Standort2 and Standort3 are not printed at all.
		if (Optional.ofNullable(ab.getStandort1()).orElse("").isBlank()) {
			pe.put(1, 1, SPLIT, "Alle Standorte", 0, 0);
		} else {
			pe.put(1, 1, SPLIT, ab.getStandort1(), 0, 0);
			pe.put(3, 1, SPLIT, ab.getStandort2(), 0, 0);
			pe.put(5, 1, SPLIT, ab.getStandort3(), 0, 0);
		}
		if (Optional.ofNullable(ab.getOrgeinheit()).orElse("").isBlank()) {
			pe.put(7, 1, SPLIT, "Alle Org.-Einheiten", 0, 0);
		} else {
			pe.put(7, 1, SPLIT, ab.getOrgeinheit(), 0, 0);
			pe.put(9, 1, SPLIT, ab.getBereich(), 0, 0);
		}
		if (Optional.ofNullable(ab.getHaupttyp()).orElse("").isBlank()) {
			pe.put(11, 1, SPLIT, "Alle Typen", 0, 0);
		} else {
			pe.put(11, 1, SPLIT, ab.getHaupttyp(), 0, 0);
			pe.put(13, 1, SPLIT, ab.getUntertyp(), 0, 0);
		}
		// The formula block appears only for a non-blank formula. It starts 50 units below the
		// main row, with the label in column 1 and the text in column 3.
		if (!Optional.ofNullable(ab.getFormel()).orElse("").isBlank()) {
			pe.down(50);
			pe.put(1, 1, 10, "Formel:", 1, 0);
			// The formula is wrapped to 1470 units, and each piece goes on its own row, 40 units
			// apart.
			String[] parts = B2Utils.getWrappedString(ab.getFormel(), 1470, getFont(10));
			for (String part : parts) {
				pe.put(3, 1, 10, part, 0, 0);
				pe.down(40);
			}
		}
		// This gap separates consecutive area blocks before the element is handed to printPe.
		pe.down(45);
		printPe(pe);
	}

	@Override
	protected void buildKopf(B2PaperElement pe, int py) {
		// "KopfZeile"
		super.buildKopf(pe, py);

		// The label row is built in its own element so its height can be measured and added to pe
		// afterwards.
		B2PaperElement pe1 = new B2PaperElement(this, col);
		
		pe1.down(20);
		// The box runs from column 0 to the second-to-last column (13) and is closed by fillBox
		// after the row is filled.
		pe1.setVPoint("BOX", 0, 1, 1, 0, 0);
		pe1.setVPoint("BOX", col.length - 2, 1, 1, 1, 0);
		pe1.down(40);
		// Only the first wrapped piece is kept, so each label stays on one row, ending in "..."
		// when cut.
		pe1.put(1, 1, 12, B2Utils.getWrappedString(buckr.getBezeichnunggebaeude(), 260, getFont(12), "...")[0], 0, 0);
		pe1.put(3, 1, 12, B2Utils.getWrappedString(buckr.getBezeichnungetage(), 104, getFont(12), "...")[0], 0, 0);
		pe1.put(5, 1, 12, B2Utils.getWrappedString(buckr.getBezeichnungraum(), 260, getFont(12), "...")[0], 0, 0);
		pe1.put(7, 1, 12, B2Utils.getWrappedString(buckr.getBezeichnungorgeinheit(), 260, getFont(12), "...")[0], 0, 0);
		pe1.put(9, 1, 12, B2Utils.getWrappedString(buckr.getBezeichnungbereich(), 260, getFont(12), "...")[0], 0, 0);
		pe1.put(11, 1, 12, "Typ", 0, 0);
		pe1.put(13, 1, 12, "U-Typ", 0, 0);
		pe1.down(10);
		pe1.fillBox("BOX");
		pe1.down(45);
		pe.put(0, pe1);
		// Moving pe down by the label row's height keeps later header content below the box.
		pe.down(pe1.getTomsHeight());
	}
}
