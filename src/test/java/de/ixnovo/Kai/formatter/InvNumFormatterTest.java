/*
 * Selects GenericPattern10 through the formatter factory's instance. It then checks how a
 * DtaInvPKey number is normalised when stored and how it is shown externally.
 */
package de.ixnovo.Kai.formatter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixnovo.Kai.data.DtaInvPKey;

import org.junit.jupiter.api.Test;

class InvNumFormatterTest {

	@Test
	void inventarnummerMitGenericPattern10() {
		InvNumFormatterFactory.getInstance().setFormatter(GenericPattern10.class.getName());
		DtaInvPKey key = new DtaInvPKey();
		key.nummer.fromExternalString("ab12");
		// Eingabe wird groß geschrieben und linksbündig auf 10 Stellen gebracht; intern 30 breit.
		assertEquals(String.format("%-30s", "AB12"), key.nummer.getContent());
		assertEquals("AB12      ", key.nummer.toExternalString());
	}
}
