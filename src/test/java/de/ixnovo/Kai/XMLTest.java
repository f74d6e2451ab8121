/*
 * Checks that XML.getValueFromDocument returns the text selected by an XPath pair. It must return
 * null, not fail, when the node or the whole description is missing.
 */
package de.ixnovo.Kai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class XMLTest {

	@Test
	void fehlendeAngabeErgibtNull() {
		assertEquals("InventarStamm.Bnr", XML.getValueFromDocument("xmltest", "Dialog", "//feld[@name='Bnr']", "./dbfieldname"));
		// ein Dialogfeld ohne Datenbankfeld (AnlagenServiceImpl setzt dann "?")
		assertNull(XML.getValueFromDocument("xmltest", "Dialog", "//feld[@name='Text']", "./dbfieldname"));
		// eine Anwendung ohne Beschreibung
		assertNull(XML.getValueFromDocument("ohnebeschreibung", "Dialog", "//feld[@isKoppelNummer='X']", "./@name"));
	}
}
