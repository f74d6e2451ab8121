/*
 * Prints from the DruckBestand database, which is built once before all tests and shared by them.
 * Each test renders a layout or generator into a file in a per-test temporary directory and checks
 * the extracted text. PDF layouts go through the pdf helper, which writes with Pdf, reopens the
 * file with OpenPDF, and returns page-one text plus the names of the embedded fonts. The label
 * text file and the XWPF document are read directly. Rows one test inserts stay in the shared
 * database for later tests.
 */
package de.ixnovo.Kai.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Kai.pojo.DocumentResult;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.print.layouts.LayoutBarcode3;
import de.ixnovo.Kai.print.layouts.LayoutStammStandort;
import de.ixnovo.Kai.print.layouts.LayoutStammTabellen;
import de.ixnovo.Kai.server.batch.etiketten.FileBarcodeCreator;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.output.Pdf;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openpdf.text.pdf.PdfDictionary;
import org.openpdf.text.pdf.PdfName;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.parser.PdfTextExtractor;

/**
 * Druckt Stammdaten, Etiketten und Word-Dokumente aus der Testdatenbank (siehe DruckBestand).
 */
class DruckTest {

	static DruckBestand d;

	@TempDir
	Path tmp;

	@BeforeAll
	static void datenbank() throws Exception {
		// DruckBestand drops and recreates this database, so each run starts from the same data.
		d = new DruckBestand("kai_test_print");
	}

	/**
	 * Search criterion for mandant 001, Buchungskreis 0001 and the given inventory numbers. It
	 * gets a modifiable ArrayList instead of the fixed list from List.of.
	 */
	private static Suchkriterium nummern(String... nummern) {
		Suchkriterium s = new Suchkriterium();
		s.setMandant("001");
		s.setBuckr("0001");
		s.setNummernList(new ArrayList<>(List.of(nummern)));
		return s;
	}

	/** Text der ersten Seite und die Namen der eingebetteten Schriften */
	private String pdf(B2LayoutDef layout, Set<String> schriften) throws Exception {
		// The file name repeats across calls, but @TempDir gives each test its own directory.
		Path datei = tmp.resolve("druck.pdf");
		new Pdf().execute(datei.toString(), null, 1, 1, Integer.MAX_VALUE, layout);
		PdfReader reader = new PdfReader(datei.toString());
		try {
			// Fonts are read from page one's resource dictionary, and each entry's BaseFont name
			// is added to the caller's set.
			PdfDictionary fonts = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
			for (PdfName name : fonts.getKeys())
				schriften.add(fonts.getAsDict(name).getAsName(PdfName.BASEFONT).toString());
			// Only page one's text is returned, so checks must target content that lands on the
			// first page.
			return new PdfTextExtractor(reader).getTextFromPage(1);
		} finally {
			reader.close();
		}
	}

	@Test
	void standorteMitLiberationSchriften() throws Exception {
		Set<String> schriften = new HashSet<>();
		String text = pdf(new LayoutStammStandort(d.sp, d.user, d.buckr, null, false, false, null), schriften);
		assertTrue(text.contains("Standorte") && text.contains("Rathaus am Markt") && text.contains("Bürgerbüro"), text);
		// mitgelieferte Schriften (eingebettet, Teilmenge "ABCDEF+Name"), nicht die Standardschrift Helvetica
		assertTrue(schriften.stream().anyMatch(s -> s.endsWith("+LiberationSans")), schriften.toString());
		assertTrue(schriften.stream().anyMatch(s -> s.endsWith("+LiberationSans-Bold")), schriften.toString());
	}

	@Test
	void tabellenMitEintraegenAusBeidenBuchungskreisen() throws Exception {
		// A FARBE entry with identical keys goes into both 0000 and 0001. The extended listing,
		// selected by the true argument, must then show both texts.
		for (String[] t : new String[][] { { "0000", "Zentrale" }, { "0001", "Eigene" } })
			d.sp.getSqlBean().get().executeUpdate("insert into tabellen (mandant,haushalt,key1,key2,key3,key4,key5,key6,daten) values('001',?,'FARBE','','','','','',?)", new Object[] { t[0], t[1] });
		// erweitert: der Eintrag des Buchungskreises steht neben dem gleichnamigen aus 0000
		String text = pdf(new LayoutStammTabellen(d.sp, d.user, d.buckr, null, true, null), new HashSet<>());
		assertTrue(text.contains("Zentrale") && text.contains("Eigene"), text);
	}

	@Test
	void etikettenbogenFuerInventare() throws Exception {
		// Prints the "Standard" layout of an inventory label type for numbers 4711 and 4712.
		String text = pdf(new LayoutBarcode3(d.sp, d.user, d.buckr, d.layout("Zweckform L6105-20", "Standard"), nummern("4711", "4712"),
				null, null, null, 0, 1, 1, false, false, false, false, false, false, null), new HashSet<>());
		// Kopf und Fuß aus dem Buchungskreis, Barcode mit Start-/Stoppzeichen und Klartext
		assertTrue(text.contains("Stadt Musterhausen") && text.contains("Eigentum der Stadt"), text);
		assertTrue(text.contains("*4711*") && text.contains("*4712*"), text);
	}

	@Test
	void etikettendateiFuerInventare() throws Exception {
		Path datei = tmp.resolve("etiketten.txt");
		// The numbers are requested as 4712, 4711, yet the file is expected to list 4711 first, so
		// the output does not follow the request order.
		new FileBarcodeCreator(d.sp, d.user, d.buckr, d.layout("@Datei", "Standard"), nummern("4712", "4711"), null, null, null, 0, false, null)
				.create(datei.toString());
		assertEquals(List.of("4711", "4712"), Files.readAllLines(datei));
	}

	@Test
	void inventarlisteAusDerMitgeliefertenVorlage() throws Exception {
		var dts = d.sp.getDocumentTemplateService();
		// The standard templates are installed under Buchungskreis 0000, and the template is then
		// fetched for 0001.
		dts.updateStandardDocumentTemplates(d.user, d.sp.getMandantenService().getBuchungskreis(d.user, "001", "0000"));
		DocumentTemplate vorlage = dts.getDocumentTemplate(d.user, d.buckr, "Inventarliste");
		DocumentResult ergebnis = dts.createInventarDocument(d.user, d.buckr, vorlage, nummern("4711", "4712"), List.of("nummer"), null);

		// The error list is passed as the assertion message, so a failure shows what went wrong.
		assertTrue(ergebnis.getErrors().isEmpty(), ergebnis.getErrors().toString());
		try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(ergebnis.getDocumentData()));
				XWPFWordExtractor extractor = new XWPFWordExtractor(doc)) {
			String text = extractor.getText();
			// The header must combine the mandant and Buchungskreis descriptions. Each row is
			// tab-separated, with the location parts joined by spaces.
			assertTrue(text.contains("001 Stadt Musterhausen, Buchungskreis 0001 Rathaus"), text);
			assertTrue(text.contains("4711\tSchreibtisch Eiche\tRH EG 101") && text.contains("4712\tRollcontainer"), text);
			// keine Platzhalter und Blockmarken mehr
			assertTrue(!text.contains("<$") && !text.contains("//"), text);
		}
	}
}
