package de.ixnovo.Office.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;

class DocumentProcessorTest {

	private static String text(XWPFDocument doc) {
		return doc.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.joining("\n"));
	}

	@Test
	void fuelltEinDokumentAusDerVorlage() throws Exception {
		try (XWPFDocument doc = new XWPFDocument()) {
			doc.createParagraph().createRun().setText("Inventarliste vom <$DATUM$>");
			doc.createParagraph().createRun().setText("Mandant <$M$>, <$ANZAHL$> Inventare");
			doc.createParagraph().createRun().setText("// nur in der Vorlage");

			Map<Object, Object> variablen = new HashMap<>();
			variablen.put("DATUM", "16.12.2026");
			variablen.put("M", "Stadt");
			variablen.put("ANZAHL", 3);
			Map<Object, Throwable> fehler = new HashMap<>();
			for (int stage = 1; stage <= 2; stage++) {
				try (DocumentProcessor dp = new DocumentProcessor(doc, "Liste", false, variablen, new HashMap<>(), name -> null, null, null, stage)) {
					fehler.putAll(dp.processDocumentElements(null));
				}
			}

			assertTrue(fehler.isEmpty(), fehler.toString());
			assertEquals("Inventarliste vom 16.12.2026\nMandant Stadt, 3 Inventare", text(doc));
		}
	}
}
