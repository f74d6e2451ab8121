/*
 * Renders a small portrait list through the Pdf output into a temporary file, then reads it back
 * with OpenPDF to check for one page containing the header and row texts. The Liste layout uses a
 * page element with a single 1600 column. On it, it stacks a shaded header element and one element
 * per data row, moving down by each element's height, and then passes the page to collectPage.
 */
package de.ixnovo.javaPrint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.javaPrint.output.Pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.print.PageFormat;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.parser.PdfTextExtractor;

class PdfTest {

	/** Eine Liste mit Kopfzeile und zwei Zeilen, je Zeile ein eigenes Papierelement. */
	static class Liste extends B2LayoutDef {
		@Override
		public int getOrientation() {
			return PageFormat.PORTRAIT;
		}

		@Override
		public void preparePrint() {
			// The widths 400 and 1200 add up to the page element's 1600, so the columns of the
			// header and of the rows line up across the page.
			int[] spalten = { 400, 1200 };
			B2PaperElement seite = new B2PaperElement(this, new int[] { 1600 });
			B2PaperElement kopf = new B2PaperElement(this, spalten);
			kopf.setVPoint("BOX", 0, 1, 1, 0, 0);
			kopf.setVPoint("BOX", 1, 1, 1, 1, 0);
			kopf.down(40);
			kopf.put(0, 1, 0, "Nummer", 0);
			kopf.put(1, 1, 0, "Bezeichnung", 0);
			kopf.down(10);
			// Shades the area given by the two BOX points set at the start of the header, once the
			// header text has been placed.
			kopf.fillBox("BOX", Color.LIGHT_GRAY);
			kopf.newLine();
			seite.put(0, kopf);
			// Moving the page down by the element's own height puts the next element below it
			// instead of on top of it.
			seite.down(kopf.getTomsHeight());
			for (String[] zeile : new String[][] { { "4711", "Schreibtisch" }, { "4712", "Rollcontainer" } }) {
				B2PaperElement pe = new B2PaperElement(this, spalten);
				pe.put(0, 1, 0, zeile[0], 0);
				pe.put(1, 1, 0, zeile[1], 0);
				pe.newLine();
				seite.put(0, pe);
				seite.down(pe.getTomsHeight());
			}
			collectPage(seite);
		}

		@Override
		public int getRandLinks() {
			return 100;
		}

		@Override
		public int getRandRechts() {
			return 100;
		}

		@Override
		public int getRandOben() {
			return 100;
		}

		@Override
		public int getRandUnten() {
			return 100;
		}

		@Override
		public Font getFont(int index) {
			// The font size follows the layout scale: 10 at scale 1.
			return new Font("Serif", Font.PLAIN, (int) (getScale() * 10));
		}
	}

	@Test
	void zeichnetEineSeiteMitTextInsPdf(@TempDir Path dir) throws Exception {
		Path datei = dir.resolve("liste.pdf");
		new Pdf().execute(datei.toString(), "Liste", 1, 1, Integer.MAX_VALUE, new Liste());

		PdfReader reader = new PdfReader(datei.toString());
		try {
			assertEquals(1, reader.getNumberOfPages());
			String text = new PdfTextExtractor(reader).getTextFromPage(1);
			assertTrue(text.contains("Bezeichnung"), text);
			assertTrue(text.contains("Rollcontainer"), text);
		} finally {
			reader.close();
		}
	}
}
