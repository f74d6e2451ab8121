/*
 * Tests DocumentProcessor, which fills Word templates built in memory with Apache POI. It replaces
 * <$NAME$> placeholders with values from a variable map, removes lines starting with "//", expands
 * the @pb and @image helpers, processes headers, and copies blocks together with their footnote
 * images. Each template is processed in stage 1 and then in stage 2, with a new DocumentProcessor
 * for each stage, and the errors of both stages are merged into one map that must end up empty.
 * Several templates are written to bytes and read back first, so that headers and footnotes exist
 * as stored parts. The results are checked on the saved and reread document.
 */
package de.ixnovo.Office.word;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFootnote;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;

class DocumentProcessorTest {

	private static String text(XWPFDocument doc) {
		// Only body paragraphs are joined, with "\n". Header and footnote text is not included.
		return doc.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.joining("\n"));
	}

	@Test
	void fuelltEinDokumentAusDerVorlage() throws Exception {
		try (XWPFDocument doc = new XWPFDocument()) {
			doc.createParagraph().createRun().setText("Inventarliste vom <$DATUM$>");
			doc.createParagraph().createRun().setText("Mandant <$M$>, <$ANZAHL$> Inventare");
			// This comment line must disappear, leaving exactly two lines of text.
			doc.createParagraph().createRun().setText("// nur in der Vorlage");

			Map<Object, Object> variablen = new HashMap<>();
			variablen.put("DATUM", "16.12.2026");
			variablen.put("M", "Stadt");
			// An Integer value is accepted and appears in the text as "3".
			variablen.put("ANZAHL", 3);
			Map<Object, Throwable> fehler = new HashMap<>();
			for (int stage = 1; stage <= 2; stage++) {
				// This test passes null for the functions argument, while verarbeite() passes an
				// anonymous DocFunctions with no overrides. The lookup lambda returns null for
				// every name.
				try (DocumentProcessor dp = new DocumentProcessor(doc, "Liste", false, variablen, new HashMap<>(), name -> null, null, null, stage)) {
					fehler.putAll(dp.processDocumentElements(null));
				}
			}

			assertTrue(fehler.isEmpty(), fehler.toString());
			assertEquals("Inventarliste vom 16.12.2026\nMandant Stadt, 3 Inventare", text(doc));
		}
	}

	/**
	 * Runs the two-stage loop shared by the later tests and returns the merged errors.
	 */
	private static Map<Object, Throwable> verarbeite(XWPFDocument doc, Map<Object, Object> variablen) throws Exception {
		Map<Object, Throwable> fehler = new HashMap<>();
		for (int stage = 1; stage <= 2; stage++) {
			try (DocumentProcessor dp = new DocumentProcessor(doc, "Test", false, variablen, new HashMap<>(), name -> null, new DocFunctions() {}, null, stage)) {
				fehler.putAll(dp.processDocumentElements(null));
			}
		}
		return fehler;
	}

	@Test
	void setztMehrzeiligenWertAlsZeilenumbruchImRun() throws Exception {
		try (XWPFDocument doc = new XWPFDocument()) {
			doc.createParagraph().createRun().setText("Adresse: <$ADR$>");
			Map<Object, Object> variablen = new HashMap<>();
			// The embedded "\n" is expected to turn into a line break inside the same run, not
			// into a new paragraph.
			variablen.put("ADR", "Hauptstr. 1\n12345 Stadt");
			Map<Object, Throwable> fehler = verarbeite(doc, variablen);

			assertTrue(fehler.isEmpty(), fehler.toString());
			assertEquals("Adresse: Hauptstr. 1\n12345 Stadt", text(doc));
			CTR run = doc.getParagraphs().get(0).getRuns().get(0).getCTR();
			// The run ends up as "Hauptstr. 1", a break and "12345 Stadt", which is two text
			// elements and one break. getText reports the break as "\n".
			assertEquals(2, run.sizeOfTArray());
			assertEquals(1, run.sizeOfBrArray());
		}
	}

	@Test
	void setztSeitenumbruchAusDerHilfsfunktionPb() throws Exception {
		try (XWPFDocument doc = new XWPFDocument()) {
			doc.createParagraph().createRun().setText("<$@pb()$>");
			Map<Object, Throwable> fehler = verarbeite(doc, new HashMap<>());

			assertTrue(fehler.isEmpty(), fehler.toString());
			// The run is read from the paragraph's XML. The placeholder took up the whole run and
			// must be replaced by one page-type break.
			CTR run = doc.getParagraphs().get(0).getCTP().getRArray(0);
			assertEquals(1, run.sizeOfBrArray());
			assertEquals(STBrType.PAGE, run.getBrArray(0).getType());
		}
	}

	@Test
	void entferntKommentarAusDerKopfzeile() throws Exception {
		// The template is written to bytes and read back, so the header exists as a stored part,
		// just as it would when a file is loaded.
		ByteArrayOutputStream vorlage = new ByteArrayOutputStream();
		try (XWPFDocument doc = new XWPFDocument()) {
			doc.createParagraph().createRun().setText("Inhalt");
			XWPFHeader kopf = doc.createHeader(HeaderFooterType.DEFAULT);
			kopf.createParagraph().createRun().setText("// nur in der Vorlage");
			kopf.createParagraph().createRun().setText("Kopf <$M$>");
			doc.write(vorlage);
		}
		try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(vorlage.toByteArray()))) {
			Map<Object, Object> variablen = new HashMap<>();
			variablen.put("M", "Stadt");
			Map<Object, Throwable> fehler = verarbeite(doc, variablen);

			assertTrue(fehler.isEmpty(), fehler.toString());
			XWPFHeader kopf = doc.getHeaderList().get(0);
			// The comment paragraph has been removed from the header and the placeholder has been
			// filled, so only "Kopf Stadt" remains.
			assertEquals("Kopf Stadt", kopf.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.joining("\n")));
		}
	}

	@Test
	void setztBildAusDerHilfsfunktionImage() throws Exception {
		// A 40 by 20 pixel PNG is created in memory. Its width is checked below.
		BufferedImage bild = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(bild, "png", png);
		try (XWPFDocument doc = new XWPFDocument()) {
			// @image takes the picture bytes from variable BILD. The quoted "Abb. 1" is what
			// remains as the paragraph text.
			doc.createParagraph().createRun().setText("Foto: <$@image(BILD,\"Abb. 1\")$>");
			Map<Object, Object> variablen = new HashMap<>();
			variablen.put("BILD", png.toByteArray());
			Map<Object, Throwable> fehler = new HashMap<>();
			for (int stage = 1; stage <= 2; stage++) {
				try (DocumentProcessor dp = new DocumentProcessor(doc, "Bild", false, variablen, new HashMap<>(), name -> null, new DocFunctions() {}, null, stage)) {
					fehler.putAll(dp.processDocumentElements(null));
				}
			}

			assertTrue(fehler.isEmpty(), fehler.toString());
			assertEquals("Foto: Abb. 1", text(doc));
			// das gespeicherte Dokument enthält das Bild im Absatz
			ByteArrayOutputStream docx = new ByteArrayOutputStream();
			// The document is saved and reread, so the assertions check the stored picture and not
			// only the in-memory objects.
			doc.write(docx);
			try (XWPFDocument gelesen = new XWPFDocument(new ByteArrayInputStream(docx.toByteArray()))) {
				XWPFPicture bildImText = gelesen.getParagraphs().get(0).getRuns().get(0).getEmbeddedPictures().get(0);
				assertArrayEquals(png.toByteArray(), bildImText.getPictureData().getData());
				// The picture is kept at its pixel width, 40 pixels converted to EMU.
				assertEquals(Units.pixelToEMU(40), bildImText.getCTPicture().getSpPr().getXfrm().getExt().getCx());
			}
		}
	}

	@Test
	void kopiertBildInDerFussnoteEinesBlocks() throws Exception {
		BufferedImage bild = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(bild, "png", png);
		ByteArrayOutputStream vorlage = new ByteArrayOutputStream();
		try (XWPFDocument doc = new XWPFDocument()) {
			// The block markers stand in table cells, the block consists of the paragraph with the
			// footnote, and INCLUDE B inserts a copy of that block.
			doc.createTable(1, 1).getRow(0).getCell(0).setText("<${BLOCKSTART:B}$>");
			XWPFParagraph p = doc.createParagraph();
			p.createRun().setText("Text");
			XWPFFootnote fussnote = doc.createFootnote();
			p.createRun().getCTR().addNewFootnoteReference().setId(fussnote.getId());
			// das Bild der Fußnote hängt wie in Word am Fußnoten-Teil
			XWPFRun run = fussnote.createParagraph().createRun();
			XWPFPictureData daten = doc.getPictureDataByID(doc.addPictureData(png.toByteArray(), Document.PICTURE_TYPE_PNG));
			// The image is related to the footnote part itself, and the blip's embed is pointed at
			// that relation id below. The footnote's picture can therefore only be resolved
			// through the footnote part.
			String relId = fussnote.getPart().addRelation(null, XWPFRelation.IMAGES, daten).getRelationship().getId();
			run.addPicture(new ByteArrayInputStream(png.toByteArray()), Document.PICTURE_TYPE_PNG, "bild.png", Units.toEMU(40), Units.toEMU(20));
			run.getEmbeddedPictures().get(0).getCTPicture().getBlipFill().getBlip().setEmbed(relId);
			doc.createTable(1, 1).getRow(0).getCell(0).setText("<${BLOCKENDE:B}$>");
			doc.createParagraph().createRun().setText("<${INCLUDE:B}$>");
			doc.write(vorlage);
		}
		try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(vorlage.toByteArray()))) {
			Map<Object, Throwable> fehler = verarbeite(doc, new HashMap<>());

			assertTrue(fehler.isEmpty(), fehler.toString());
			ByteArrayOutputStream docx = new ByteArrayOutputStream();
			doc.write(docx);
			try (XWPFDocument gelesen = new XWPFDocument(new ByteArrayInputStream(docx.toByteArray()))) {
				// die Fußnote des eingefügten Absatzes zeigt auf das Bild
				BigInteger id = gelesen.getParagraphs().get(0).getCTP().getRArray(1).getFootnoteReferenceArray(0).getId();
				XWPFFootnote kopie = gelesen.getFootnoteByID(id.intValue());
				// The picture sits in the second run of the first paragraph of the copied
				// footnote.
				String embed = kopie.getParagraphs().get(0).getRuns().get(1).getEmbeddedPictures().get(0).getCTPicture().getBlipFill().getBlip().getEmbed();
				// The embed id must resolve against the copy's own part and yield the original PNG
				// bytes. Without that relation, the copied footnote would have no picture.
				assertArrayEquals(png.toByteArray(), ((XWPFPictureData) kopie.getPart().getRelationById(embed)).getData());
			}
		}
	}
}
