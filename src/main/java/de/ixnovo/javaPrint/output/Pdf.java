/*
 * Renders the pages of a B2LayoutDef into PDF files with OpenPDF, drawing each page through a
 * Graphics2D taken from the PDF writer. execute writes either one file for the whole document or,
 * when the layout has page attributes, one file per run of consecutive pages sharing an attribute.
 * Both paths set the page size, call preparePrint and startPages, then for each page set the
 * layout's graphics and pageCounter before drawing, and dispose the graphics afterwards.
 */
package de.ixnovo.javaPrint.output;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.javaPrint.B2LayoutDef;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileOutputStream;

import lombok.SneakyThrows;

import org.openpdf.text.Document;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PdfWriter;

public class Pdf
{

	/**
	 * pFileName is a target directory on the multi-file path and either a directory or a file path
	 * on the single-file path.
	 */
	public void execute (String pFileName, String pName, int pPageCounterOffset, int pFirstPage2Print,
			int pLastPage2Print, B2LayoutDef pLayoutDef)
	{
		// hat das Dokument mehrere Seitenattribute ?
		if (pLayoutDef.hasPageAttribs)
			internal_execute_multiPrintJob (pFileName, pName, pPageCounterOffset, pFirstPage2Print, pLastPage2Print,
					pLayoutDef);
		else
			internal_execute_singlePrintJob (pFileName, pName, pPageCounterOffset, pFirstPage2Print, pLastPage2Print,
					pLayoutDef);
	}

	@SneakyThrows
	private void internal_execute_multiPrintJob (String pFileName, String pName, int pPageCounterOffset,
			int pFirstPage2Print, int pLastPage2Print, B2LayoutDef pLayoutDef)
	{
		int aSrcPageOrientation = pLayoutDef.getOrientation ();
		// Page size in PDF points; portrait swaps width and height, any other orientation keeps
		// these values.
		float aSrcPageWidth = 842.0f; // LANDSCAPE
		float aSrcPageHeight = 595.0f;
		if (aSrcPageOrientation == PageFormat.PORTRAIT)
		{
			aSrcPageHeight = 842.0f;
			aSrcPageWidth = 595.0f;
		}
		B2Protocol.protocol (0, "+ Start PDF-Druck.");

		// This first document supplies the page size to setPageDimension before any file is
		// written; margins are divided by the scale, e.g. a margin of 40 at scale 2 becomes 20
		// points.
		Document doc = new Document (new Rectangle (0, 0, aSrcPageWidth, aSrcPageHeight),
				pLayoutDef.getRandLinks () / pLayoutDef.getScale (),
				pLayoutDef.getRandRechts () / pLayoutDef.getScale (),
				pLayoutDef.getRandOben () / pLayoutDef.getScale (),
				pLayoutDef.getRandUnten () / pLayoutDef.getScale ());
		pLayoutDef.setPageDimension (doc.getPageSize ().getWidth (), doc.getPageSize ().getHeight ());
		doc.close ();
		// Vorberechnungen für Offset und Scale-Faktor
		pLayoutDef.preparePrint ();

		pLayoutDef.startPages (pFirstPage2Print, pLastPage2Print);

		int pageCount = pFirstPage2Print;

		PdfFontMapper aPdfFontMapper = new PdfFontMapper ();

		String targetAttribute = pLayoutDef.getDruckSeitenInfo (pFirstPage2Print - 1);
		String nextTargetAttribute;

		// Es wird analysiert, welche Startseite mit welchem Attribut einhergeht;
		// jede zusammenhängende Seitenfolge mit gleichem Attribut wird eine eigene Datei.
		PdfWriter aWriter = null;
		// One pass per output file; the end is capped by both the requested last page and the
		// layout's page count.
		while (pageCount <= Math.min (pLastPage2Print, pLayoutDef.getPageCount ()))
		{
			int pageIndex = pageCount + 1;

			// Aufbau der Seitenliste für das Attribut
			while (pageIndex <= Math.min (pLastPage2Print, pLayoutDef.getPageCount ()))
			{
				nextTargetAttribute = pLayoutDef.getDruckSeitenInfo (pageIndex - 1);
				if (nextTargetAttribute.equals (targetAttribute))
				{
					pageIndex++;
				}
				else
				{
					doc.close ();
					if (aWriter != null)
						aWriter.close ();
					targetAttribute = nextTargetAttribute;
					break;
				}
			}

			// Steps back to the run's last page, whether the loop stopped at a differing page or
			// ran past the limit. With attributes A, A, B, B, B on pages 1 to 5, pages 1 to 2 form
			// one file and pages 3 to 5 the next.
			pageIndex--; // Index korrigieren.

			pLayoutDef.startPages (pageCount, pageIndex);
			doc = new Document (new Rectangle (0, 0, aSrcPageWidth, aSrcPageHeight),
					pLayoutDef.getRandLinks () / pLayoutDef.getScale (),
					pLayoutDef.getRandRechts () / pLayoutDef.getScale (),
					pLayoutDef.getRandOben () / pLayoutDef.getScale (),
					pLayoutDef.getRandUnten () / pLayoutDef.getScale ());
			String aSeitenInfo = pLayoutDef.getDruckSeitenInfo (pageCount - 1);

			// The name is built from pName, B2Convert.toChars(pageCount, 7) for the run's first
			// page, and that page's info.
			String aOutName = pName + "-"
					+ new String (B2Convert.toChars (pageCount, 7));
			aOutName += pLayoutDef.getDruckSeitenInfo (pageCount - 1);
			aOutName += ".pdf";
			// For example a page info of *Liste gives Liste.pdf, without pName or page number.
			if (aSeitenInfo.startsWith ("*"))
			{
				// mit "*" beginnende Seiteninfo gibt den Dateinamen direkt vor
				aOutName = aSeitenInfo.substring (1) + ".pdf";
			}
			aWriter = PdfWriter.getInstance (doc, new FileOutputStream (pFileName + "/" + aOutName));
			aWriter.setViewerPreferences (16777216);
			doc.open ();
			while (true)
			{
				doc.newPage ();
				PdfContentByte aCB = aWriter.getDirectContent ();
				// A fresh Graphics2D per page, scaled by 1 / getScale, so 100 layout units at
				// scale 2 become 50 points.
				Graphics2D aG2D = aCB.createGraphics (doc.getPageSize ().getWidth (),
						doc.getPageSize ().getHeight (), aPdfFontMapper);
				aG2D.scale (1.0 / pLayoutDef.getScale (), 1.0 / pLayoutDef.getScale ());
				pLayoutDef.setGraphics2D (aG2D);

				// Set before drawing: the offset plus the 1-based page number.
				pLayoutDef.pageCounter = pPageCounterOffset + pageCount;

				pLayoutDef.getPage (pageCount - 1).draw (0, 0, aG2D, pLayoutDef.getInitialContext ());

				aG2D.dispose ();
				// The post-increment compares the page just drawn with the run's end, so pageCount
				// already points at the next run's first page when the loop stops.
				if (pageCount++ >= pageIndex)
					break;
			}
			doc.close ();
			aWriter.close ();
		}

		B2Protocol.protocol (0, "  Ende  PDF-Druck.");
	}

	/**
	 * Statt mit Printer, Pageformat und "normalen" Layoutparametern, die auf jeden Fall zum Aufbau
	 * der Seiten (PageObject) übergeben werden müssen, printet diese Routine auf ein Pdf-document.
	 ************************************************************************************************
	 * @param pFileName
	 * @param pName
	 * @param pPageCounterOffset
	 * @param pFirstPage2Print
	 * @param pLastPage2Print
	 * @param pLayoutDef
	 *************************************/
	@SneakyThrows
	private void internal_execute_singlePrintJob (String pFileName, String pName, int pPageCounterOffset,
			int pFirstPage2Print, int pLastPage2Print, B2LayoutDef pLayoutDef)
	{
		String aFileName = pFileName;
		int aSrcPageOrientation = pLayoutDef.getOrientation ();
		float aSrcPageWidth = 842.0f;
		float aSrcPageHeight = 595.0f;
		if (aSrcPageOrientation == PageFormat.PORTRAIT)
		{
			aSrcPageHeight = 842.0f;
			aSrcPageWidth = 595.0f;
		}
		Document doc = new Document (new Rectangle (0, 0, aSrcPageWidth, aSrcPageHeight),
				pLayoutDef.getRandLinks () / pLayoutDef.getScale (),
				pLayoutDef.getRandRechts () / pLayoutDef.getScale (),
				pLayoutDef.getRandOben () / pLayoutDef.getScale (),
				pLayoutDef.getRandUnten () / pLayoutDef.getScale ());
		B2Protocol.protocol (0, "+ Start PDF-Druck.");
		pLayoutDef.setPageDimension (doc.getPageSize ().getWidth (), doc.getPageSize ().getHeight ());
		// Vorberechnungen für Offset und Scale-Faktor
		pLayoutDef.preparePrint ();

		pLayoutDef.startPages (pFirstPage2Print, pLastPage2Print);
		PdfFontMapper aPdfFontMapper = new PdfFontMapper ();
		// For a directory, the name comes from pName with colons turned into spaces, e.g. Liste:2
		// gives Liste 2.pdf inside it.
		if (new File (pFileName).isDirectory ())
			aFileName = pFileName + "/" + pName.replace (':', ' ') + ".pdf";
		PdfWriter aWriter = PdfWriter.getInstance (doc, new FileOutputStream (aFileName));
		aWriter.setViewerPreferences (16777216);
		doc.open ();
		// Draws indexes 0 to pageNumber - 2, e.g. pages 0, 1 and 2 for a pageNumber of 4;
		// pageCounter here is the offset plus that 0-based index.
		for (int i = 0; i < (pLayoutDef.pageNumber - 1); i++)
		{
			doc.newPage ();
			PdfContentByte aCB = aWriter.getDirectContent ();
			Graphics2D aG2D = aCB.createGraphics (doc.getPageSize ().getWidth (), doc.getPageSize ().getHeight (),
					aPdfFontMapper);
			aG2D.scale (1.0 / pLayoutDef.getScale (), 1.0 / pLayoutDef.getScale ());
			pLayoutDef.setGraphics2D (aG2D);

			pLayoutDef.pageCounter = pPageCounterOffset + i;
			pLayoutDef.getPage (i).draw (0, 0, aG2D, pLayoutDef.getInitialContext ());

			aG2D.dispose ();
		}
		doc.close ();

		B2Protocol.protocol (0, "  Ende  PDF-Druck.");
	}
}
