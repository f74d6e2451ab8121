/*
 * Prints a directory of free-field definitions for a Buchungskreis. preparePrint loads main types,
 * subtypes, rubrics and definitions into key-sorted TreeMaps. It prints the definitions without a
 * main type first, then, for each main type, that type's own definitions followed by those of each
 * of its subtypes. druckeTypenSortedByRubriken groups one such set by rubric and ends the page
 * after it. druckFreifeldDefs rebuilds the shared header element peLevel1Kopf for each rubric
 * group and prints one block per definition.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2PaperElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class LayoutStammFreifelder extends BaseLayoutDef {
	public LayoutStammFreifelder(ServiceProvider serviceProvider, User user, Buchungskreis buckr, boolean nameInMainKopf, ProgressListener listener) {
		// Seven columns: name, a second name column, description, definition, rubric, position and
		// Buchungskreis.
		super(serviceProvider, user, buckr, null,
				nameInMainKopf, false,
				listener,
				new int[] { 125, 125, 750, 350, 300, 100, 100 });
	}

	@Override
	public void preparePrint() {
		title = "Freifelder-Verzeichnis";
		subtitle = "zu allen Typen / U-Typen";
		footerTitle = "Liste über Freifelder";
		fortsKey1Label = "Fortsetzung";

		super.preparePrint();
		// With duplicate main-type codes the last one wins, and the TreeMap orders main types by
		// code.
		Map<String, HauptTyp> haupttypen =  new TreeMap<>(serviceProvider.getTypService().getAllHaupttypen(user, buckr, true).stream().collect( 
				Collectors.toMap(HauptTyp::getHaupttyp, item -> item, (oldValue, newValue) -> newValue)
				));
		// Subtypes are keyed as "main|sub", for example "A|01". This keeps each main type's
		// subtypes together and sorted.
		Map<String, UnterTyp> untertypen =  new TreeMap<>(serviceProvider.getTypService().getAllUntertypen(user, buckr, true).stream().collect( 
				Collectors.toMap(unterTyp -> unterTyp.getHaupttyp() + "|" + unterTyp.getUntertyp(), item -> item, (oldValue, newValue) -> newValue)
				));
		// Unlike the type maps, a duplicate rubric key keeps the first entry.
		Map<String, Rubrik> rubriken =  new TreeMap<>(serviceProvider.getRubrikService().getAllRubriken(user, buckr, true).stream().collect( 
				Collectors.toMap(Rubrik::getRubrik, item -> item, (oldValue, newValue) -> oldValue)
				));
		// The third argument is false only when the Buchungskreis code is "0000".
		Collection<FreifeldDef> freifelder = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buckr, !buckr.getBuckr().equals("0000"));

		// Global definitions are those whose main type is null or blank. Keying by name collapses
		// duplicate names to the last definition and sorts the rest by name.
		Map<String, FreifeldDef> globale = new TreeMap<>(freifelder.stream().filter(f -> f.getHaupttyp() == null || f.getHaupttyp().isBlank()).collect( 
				Collectors.toMap(FreifeldDef::getName, item -> item, (oldValue, newValue) -> newValue)
				));
		
		// globale erst ausgeben
		druckeTypenSortedByRubriken(null, null, rubriken, globale.values());

		for( var haupttyp : haupttypen.values()) {
			// A main type's own definitions match its code and have a null or blank subtype.
			// Definitions that carry a subtype are printed under that subtype instead.
			Map<String, FreifeldDef> haupts = new TreeMap<>(freifelder.stream()
					.filter(f -> haupttyp.getHaupttyp().equals(f.getHaupttyp()) && (f.getUntertyp() == null || f.getUntertyp().isBlank()))
					.collect( 
							Collectors.toMap(FreifeldDef::getName, item -> item, (oldValue, newValue) -> newValue)
							));
			druckeTypenSortedByRubriken(haupttyp, null, rubriken, haupts.values());
							
			// Subtypes come from the sorted map, so each main type's subtypes print in code order.
			for( var untertyp : untertypen.values().stream().filter(f -> f.getHaupttyp().equals(haupttyp.getHaupttyp())).toList()) {
				Map<String, FreifeldDef> unters = new TreeMap<>(freifelder.stream()
						.filter(f -> untertyp.getHaupttyp().equals(f.getHaupttyp()) && untertyp.getUntertyp().equals(f.getUntertyp()))
						.collect( 
								Collectors.toMap(FreifeldDef::getName, item -> item, (oldValue, newValue) -> newValue)
								));
				druckeTypenSortedByRubriken(haupttyp, untertyp, rubriken, unters.values());
			}

		}

	}

	/**
	 * Returns true only when something was printed for this set. An empty collection prints
	 * nothing, including no page break.
	 */
	public boolean druckeTypenSortedByRubriken(HauptTyp haupttyp, UnterTyp untertyp, Map<String, Rubrik> rubriken, Collection<FreifeldDef> lste) {
		if( !lste.isEmpty()) {
			// The TreeMap keyed by rubric prints the rubric groups in rubric-key order. Each group
			// keeps the name order of the input collection.
			Map<String, List<FreifeldDef>> verzeichnis = new TreeMap<>();

			lste.forEach(f -> {
				verzeichnis.computeIfAbsent(f.getRubrik(), (rubrik) -> {
					return new ArrayList<FreifeldDef>();
				}).add(f);
			});

			if (!verzeichnis.isEmpty())
				printPe(null);

			for (var entry : verzeichnis.entrySet())
				druckFreifeldDefs(haupttyp, untertyp, rubriken.get(entry.getKey()), entry.getValue());

			if (!verzeichnis.isEmpty()) {
				// After the set, the page is ended and the shared header is reset, so the next
				// type or subtype starts on a fresh page.
				seiteEnde();
				peLevel1Kopf.initialize();
				return true;
			}
		}
		return false;
	}

	public void druckFreifeldDefs(HauptTyp haupttyp, UnterTyp untertyp, Rubrik rubrik, List<FreifeldDef> lste) {
		// peLevel1Kopf is shared across calls, so it is cleared first to drop rows left from the
		// previous rubric group.
		peLevel1Kopf.initialize();
		peLevel1Kopf.down(-10);
		// Unlike the Sachplan header, this box spans every column, from 0 to col.length - 1.
		peLevel1Kopf.setVPoint("BOX", 0, 1, 1, 0, 0);
		peLevel1Kopf.setVPoint("BOX", col.length - 1, 1, 1, 1, 0);
		peLevel1Kopf.down(40);
		peLevel1Kopf.put(0, 1, 12, "Typ", 0, 0);
		if (haupttyp == null)
			peLevel1Kopf.put(2, 1, 12, "Globale Freifelder", 0, 0);
		else {
			peLevel1Kopf.put(1, 1, 12, haupttyp.getHaupttyp(), 0, 0);
			peLevel1Kopf.put(2, 1, 12, haupttyp.getBezeichnung(), 0, 0);
		}
		if (rubrik.isBewegung())
			peLevel1Kopf.put(3, 1, 12, "Rubrik: " + rubrik.getBezeichnung() + " (Bewegung)", 0, 0);
		else
			peLevel1Kopf.put(3, 1, 12, "Rubrik: " + rubrik.getBezeichnung(), 0, 0);

		// A subtype adds a second boxed row under the main-type row.
		if (untertyp != null) {
			peLevel1Kopf.down(42);
			peLevel1Kopf.put(0, 1, 12, "U-Typ", 0, 0);
			peLevel1Kopf.put(1, 1, 13, untertyp.getUntertyp(), 0, 0);
			peLevel1Kopf.put(2, 1, 12, untertyp.getBezeichnung(), 0, 0);
		}
		peLevel1Kopf.down(15);

		peLevel1Kopf.fillBox("BOX");
		peLevel1Kopf.down(60);

		// Kopf für das, was sich dann wiederholt
		peLevel1Kopf.down(10);
		peLevel1Kopf.put(0, 2, 12, "Name", 0, 0);
		peLevel1Kopf.put(2, 1, 12, "Bezeichnung", 0, 0);
		peLevel1Kopf.put(3, 1, 12, "Definition", 0, 0);
		peLevel1Kopf.put(4, 1, 12, "Rubrik", 0, 0);
		peLevel1Kopf.put(5, 1, 12, "Pos", 0, 0);
		peLevel1Kopf.put(6, 1, 12, "BucKr", 0, 0);
		peLevel1Kopf.down(20);
		peLevel1Kopf.putHLine(0, col.length, 2);
		peLevel1Kopf.newLine();

		// The header is printed once per rubric group, before that group's definition rows.
		printPe(peLevel1Kopf);

		for (FreifeldDef freifelddef : lste) {
			B2PaperElement pe = new B2PaperElement(this, col);
			pe.put(0, 3, 13, freifelddef.getName(), 0, 0);

			String bez = freifelddef.getBezeichnung();
			int right = B2Utils.getStringExtent(bez, getFont(13));
			int maxx = col[2];
			// Wrapping starts only when the text is wider than column 2 minus 20 units. For
			// example, with col[2] = 750, text wider than 730 is wrapped at 730.
			if (right > maxx - 20) {
				maxx -= 20;
				String[] bezLines = B2Utils.getWrappedString(bez, maxx, getFont(13));
				if (bezLines.length > 1) {
					for (int zz = 0; zz < bezLines.length; zz++) {
						pe.put(2, 1, 13, bezLines[zz].trim(), 0, 0);
						if (zz < bezLines.length - 1)
							pe.newLine();
					}
				} else {
					// If wrapping at the narrower width still gives one piece, that piece is
					// printed at the full column width, ending in "..." when cut.
					bezLines = B2Utils.getWrappedString(bez, col[2], getFont(13), "...");
					pe.put(2, 1, 13, bezLines[0], 0, 0);
				}
			} else
				pe.put(2, 1, 13, bez, 0, 0);

			// The definition summary builds, for example, "Zahlen 10 2 (sum.)" for a number field
			// with length 10, scale 2 and numtyp "summieren".
			StringBuilder datatyp = new StringBuilder();
			datatyp.append(freifelddef.getDatatyp());
			if ("Datum".equals(freifelddef.getDatatyp()))
				datatyp.append(" " + freifelddef.getDateformat());
			else if ("Text".equals(freifelddef.getDatatyp()))
				datatyp.append(" " + freifelddef.getLen());
			else if ("Schlüssel".equals(freifelddef.getDatatyp()))
				datatyp.append(" " + freifelddef.getLen());
			else if ("Zahlen".equals(freifelddef.getDatatyp())) {
				datatyp.append(" " + freifelddef.getLen());
				datatyp.append(" " + freifelddef.getScale());
				if ("summieren".equals(freifelddef.getNumtyp()))
					datatyp.append(" (sum.)");
				else if ("berechnen".equals(freifelddef.getNumtyp()))
					datatyp.append(" (ber.)");
			} else if ("Multi".equals(freifelddef.getDatatyp()))
				datatyp.append(" " + freifelddef.getAufteilung());
			pe.put(3, 1, 12, datatyp.toString().trim(), 0, 0);

			pe.put(4, 1, 12, freifelddef.getRubrik(), 0, 0);
			pe.put(5, 1, 12, Const.DF_000.format(freifelddef.getPos()), 0, 0);
			// The Buchungskreis column is filled only for definitions whose Buchungskreis differs
			// from the one being printed.
			if (!freifelddef.getBuckr().equals(buckr.getBuckr()))
				pe.put(6, 1, 30, freifelddef.getBuckr(), 0, 0);

			// The second row holds the category, the value list or formula, the attribute text and
			// the search-field number.
			pe.newLine();

			String werte = "";
			pe.put(0, 2, 12, freifelddef.getKategorie(), 0, 0);
			// "Werte" shows getWerte(). "Formel" and "Werte2" show getFormel().
			if ("Formel".equals(freifelddef.getKategorie()) || "Werte2".equals(freifelddef.getKategorie()) || "Werte".equals(freifelddef.getKategorie())) {
				if( "Werte".equals(freifelddef.getKategorie()))
					werte = freifelddef.getWerte();
				else
					werte = freifelddef.getFormel();
				int extentMax = B2Convert.sum(col, 2, 2);
				// The limit -1 keeps trailing empty strings, so blank lines in the text are not
				// dropped.
				String[] werteLines = werte.split("\n", -1);
				// The per-line wrapping path is used only for multi-line text or a single line
				// wider than extentMax. Otherwise the text goes in one cell.
				if (werteLines.length > 1 || B2Utils.getStringExtent(werte, getFont(12)) > extentMax) {
					List<String> werteList = new ArrayList<>();
					for (String wertLine : werteLines) {
						String[] zz = B2Utils.getWrappedString2(wertLine, extentMax, getFont(12));
						// An empty line that wraps to no pieces is kept as "\n", which trim()
						// turns into an empty printed row.
						if (zz.length == 0)
							werteList.add("\n");
						else
							werteList.addAll(Arrays.asList(zz));
					}
					String[] werteArray = werteList.toArray(new String[0]);
					if (werteArray.length > 1) {
						for (int zz = 0; zz < werteArray.length; zz++) {
							pe.put(2, 1, 12, werteArray[zz].trim(), 0, 0);
							if (zz < werteArray.length - 1)
								pe.newLine();
						}
					} else {
						// With a single piece, the text is printed in chunks. Each chunk is the
						// first wrapped piece, and its length is cut from the front of werte until
						// nothing remains.
						String[] strarr = B2Utils.getWrappedString(werte, extentMax, getFont(12), "");
						while (!werte.isEmpty()) {
							pe.put(2, 1, 12, strarr[0], 0, 0);
							pe.newLine();
							werte = werte.substring(strarr[0].length());
							if (!werte.isEmpty())
								strarr = B2Utils.getWrappedString(werte, extentMax, getFont(12), "");
						}
					}
				} else {
					pe.put(2, 1, 12, werte, 0, 0);
				}
			}

			pe.put(4, 2, 12, Methods.getFreeItemDefinitionAttribute(freifelddef), 0, 0);

			// A search-field number of 0 leaves column 5 empty.
			if (freifelddef.getSuchfeldnr() != 0)
				pe.put(5, 2, 12, "" + freifelddef.getSuchfeldnr(), 0, 0);

			if (freifelddef.getBemerkung() != null && !freifelddef.getBemerkung().isBlank()) {
				pe.newLine();
				pe.put(0, 3, 12, "Bemerkung", 0, 0);
				int extentMax = B2Convert.sum(col, 2, 2);
				// The limit -1 keeps blank remark lines, as with the values above.
				String[] wertLines = freifelddef.getBemerkung().split("\n", -1);
				for (int zzz = 0; zzz < wertLines.length; zzz++) {
					
					String[] zz = B2Utils.getWrappedString2(wertLines[zzz], extentMax, getFont(12));
					for( int xx=0; xx<zz.length; xx++) {
						pe.put(2, 1, 12, zz[xx].trim(), 0, 0);
						// A new row follows every piece except the last piece of the last line, so
						// the final gap comes only from down(80).
						if( xx < zz.length -1 || zzz < wertLines.length - 1)
							pe.newLine();
					}
					
				}
			}

			pe.down(80);

			printPe(pe);
		}
	}

}
