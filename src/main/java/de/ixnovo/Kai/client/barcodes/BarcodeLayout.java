/*
 * Defines a fixed catalogue of label sheet layouts, each with a grid of columns and rows, paper
 * size, margins, label offsets and spacing, plus the printer types it supports. Callers can look a
 * layout up by name or filter the catalogue by printer type. The private getLayouts() builds the
 * catalogue again on every call, so there is no shared state and every lookup returns new
 * instances. The public getLayouts and getLayout only filter that list. Fields are set only in the
 * two private constructors and only read access is exposed, so a layout cannot be changed from
 * outside.
 */
package de.ixnovo.Kai.client.barcodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BarcodeLayout {

	/**
	 * Grid and geometry values for one sheet. The label layouts all use paper 2100 by 2970, while
	 * the file-output layout leaves every one of these at 0.
	 */
	private int columns;
	private int rows;
	private int papierBreite;
	private int papierHoehe;
	private int randOben;
	private int randUnten;
	private int randLinks;
	private int randRechts;
	private int etikettRandOben;
	private int etikettRandLinks;
	private int schriftBarcode;
	private int orientation;
	private int colAbstand;
	private int rowAbstand;
	/**
	 * Printer types this layout supports, as checked by contains. The filter in
	 * getLayouts(DruckerTyp...) depends entirely on this array.
	 */
	private DruckerTyp[] druckerTypen;

	private String name;
	private String beschreibung;
	private boolean randKorrigierbar;
	/**
	 * True for every layout built with the full constructor and false for the file-output layout.
	 */
	private boolean veraenderbar;
	private int maxBreite;
	
	/**
	 * Full geometry constructor. The argument order must match the positional values in the
	 * getLayouts() entries, because the values are plain ints and a swapped pair would still
	 * compile.
	 */
	private BarcodeLayout(String name, String beschreibung, int columns, int rows, int papierBreite, int papierHoehe, int randOben, int randUnten,
			int randLinks, int randRechts, int etikettRandOben, int etikettRandLinks, int schriftBarcode,
			int orientation, int colAbstand, int rowAbstand, boolean randKorrigierbar, int maxBreite, DruckerTyp... druckerTypen) {
		this.name = name;
		this.beschreibung = beschreibung;
		
		this.columns = columns;
		this.rows = rows;
		this.papierBreite = papierBreite;
		this.papierHoehe = papierHoehe;
		this.randOben = randOben;
		this.randUnten = randUnten;
		this.randLinks = randLinks;
		this.randRechts = randRechts;
		this.etikettRandOben = etikettRandOben;
		this.etikettRandLinks = etikettRandLinks;
		this.schriftBarcode = schriftBarcode;
		this.orientation = orientation;
		this.colAbstand = colAbstand;
		this.rowAbstand = rowAbstand;
		this.druckerTypen = druckerTypen;
		this.randKorrigierbar = randKorrigierbar;
		this.veraenderbar = true;
		this.maxBreite = maxBreite;
	}
	
	/**
	 * For layouts without sheet geometry. Every int field keeps its default 0, randKorrigierbar
	 * stays false, and the layout is marked as not changeable.
	 */
	private BarcodeLayout(String name, String beschreibung, DruckerTyp... druckerTypen) {
		this.name = name;
		this.druckerTypen = druckerTypen;
		this.veraenderbar = false;
		this.beschreibung = beschreibung;
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	public int getPapierBreite() {
		return papierBreite;
	}

	public int getPapierHoehe() {
		return papierHoehe;
	}

	public int getRandOben() {
		return randOben;
	}

	public int getRandUnten() {
		return randUnten;
	}

	public int getRandLinks() {
		return randLinks;
	}

	public int getRandRechts() {
		return randRechts;
	}

	public int getEtikettRandOben() {
		return etikettRandOben;
	}

	public int getEtikettRandLinks() {
		return etikettRandLinks;
	}

	public int getSchriftBarcode() {
		return schriftBarcode;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getColAbstand() {
		return colAbstand;
	}

	public int getRowAbstand() {
		return rowAbstand;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Compares by reference with ==, so a layout with no printer types never matches.
	 */
	public boolean contains(DruckerTyp typ) {
		for (DruckerTyp d : druckerTypen)
			if (d == typ) return true;
		return false;
	}
	
	
	/**
	 * Builds a new list of eight new layouts on each call. Objects from separate calls are
	 * therefore never identical under ==, and only their field values can be compared.
	 */
	private static List getLayouts() {
		List ret = new ArrayList();

		/*
		 * Etiketten Zweckform L4778-20 Größe 64.6 x 33.8 mm Anzahl 4er x 12 Papier
		 * Überstand: seitlich unten 2.15 mm oben 2.14 mm
		 */
		ret.add(new BarcodeLayout("Zweckform L4778-20", "Etiketten Zweckform L4778-20", 4, 12, 2100, 2970, 214, 215, 100, 100, 42, 0, 99, 1, 26, 0, true, -1,
			DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE));

		/*
		 * Etiketten Zweckform L4776-20 Größe 99.1 x 42.3 mm Anzahl 2er x 6 Papier
		 * gerade Überstand: seitlich oben/unten jeweils 2.14 mm
		 */
		ret.add(new BarcodeLayout("Zweckform L4776-20", "Etiketten Zweckform L4776-20", 2, 6, 2100, 2970, 214, 214, 95, 95, 140, 0, 99, 1, 0, 0, true, -1,
			DruckerTyp.DRUCKER, DruckerTyp.RAUMBARCODE));

		/*
		 * Etiketten Zweckform L6009 (3983 / ight) Größe 64.6 x 33.8 mm Anzahl 4er x 12
		 * Papier Überstand: seitlich 2.15 mm unten 2.14 mm oben
		 */
		ret.add(new BarcodeLayout("Zweckform L6009", "Etiketten Zweckform L6009", 4, 12, 2100, 2970, 214, 215, 100, 100, 42, 0, 99, 1, 26, 0, true, -1,
			DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE));

		/*
		 * Etiketten Zweckform L6140 (3746 / ight) Größe 48,5 x 25,4 mm Anzahl 4er x 10
		 * Papier Überstand: seitlich 2.15 mm unten 2.14 mm oben
		 */
		ret.add(new BarcodeLayout("Zweckform L6140", "Etiketten Zweckform L6140", 4, 10, 2100, 2970, 214, 215, 110, 95, 60, 0, 99, 1,
			26, 0, true, -1, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE));

		/*
		 * Etiketten Zweckform L6145 (3748 / ight) Größe 48,5 x 25,4 mm Anzahl 4er x 10
		 * Papier Überstand: seitlich 2.15 mm unten 2.14 mm oben
		 */
		ret.add(new BarcodeLayout("Zweckform L6145", "Etiketten Zweckform L6145", 4, 10, 2100, 2970, 214, 215, 110, 95, 60, 0, 99, 1,
			26, 0, true, -1, DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE));

		/*
		 * Etiketten Zweckform L6105-20 (3756 / ight) Größe 69,4 x 33,9 mm Anzahl 3er x
		 * 9 Papier Überstand: seitlich 1.5 mm unten 1.7 mm oben an den Seiten 7 mm
		 */
		ret.add(new BarcodeLayout("Zweckform L6105-20", "Etiketten Zweckform L6105-20", 3, 9, 2100, 2970, 150, 170, 70, 70, 90, 0, 99, 1, 20, 0, true, -1,
			DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE));

		/*
		 * Etiketten Zweckform 3666 (3774 / ight) Größe 38,1 x 19,75 mm Anzahl 5er x
		 * 13 Papier
		 */
		ret.add(new BarcodeLayout("Zweckform 3666", "Etiketten Zweckform 3666", 5, 13, 2100, 2970, 110, 100, 110, 100, 42, 0, 99, 1, 1, 0, true, -1,
			DruckerTyp.DRUCKER, DruckerTyp.INVENTARBARCODE));
		
		// The only layout built without geometry. Its types include DATEI and UNVERAENDERBAR, so a
		// filter on either one singles it out.
		ret.add(new BarcodeLayout("@Datei", "Dateiausgabe", 
				DruckerTyp.DATEI, DruckerTyp.INVENTARBARCODE, DruckerTyp.UNVERAENDERBAR));

		return ret;
	}

	public static List<BarcodeLayout> getLayouts(DruckerTyp... ds) {
		if (ds == null || ds.length == 0) {
			// Inside this class a no-argument call binds to the private overload, because Java
			// tries non-varargs methods first. Callers outside the class reach this branch with an
			// empty array.
			return getLayouts();
		}
		else {
			List ret = new ArrayList();
			for (Iterator it = getLayouts().iterator(); it.hasNext(); ) {
				boolean ok = true;
				BarcodeLayout bl = (BarcodeLayout) it.next();
				for (DruckerTyp d : ds) {
					if (!bl.contains(d)) {
						ok = false;
						break;
					}
				}
				if (ok) ret.add(bl);
			}
			return ret;
		}
	}
	
	/**
	 * Linear search with an exact, case-sensitive match on the name. It returns a fresh instance,
	 * or null when nothing matches, which includes a null name.
	 */
	public static BarcodeLayout getLayout(String name) {
		for (Iterator it = getLayouts().iterator(); it.hasNext(); ) {
			BarcodeLayout bl = (BarcodeLayout) it.next();
			if (bl.getName().equals(name))
				return bl;
		}
		return null;
	}

	public boolean isVeraenderbar() {
		return veraenderbar;
	}

	public String getBeschreibung() {
		return beschreibung;
	}

}
