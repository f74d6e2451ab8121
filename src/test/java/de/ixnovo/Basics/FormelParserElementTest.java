package de.ixnovo.Basics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementStringItem;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormelParserElementTest {

	private final Map<String, Object> vars = new HashMap<>();

	FormelParserElementTest() {
		B2DataElementStringItem name = new B2DataElementStringItem(20);
		name.setContent("Schreibtisch");
		B2DataElementDecimalItem preis = new B2DataElementDecimalItem(10, 2, 0);
		preis.setContent(new java.math.BigDecimal("100.50"));
		vars.put("#NAME", name);
		vars.put("#PREIS", preis);
	}

	private String rechne(String formel) throws Exception {
		FormelParserElement fpe = FormelParserElement.getInstance(formel, new Object[] { FormelFunctions.class }, new Hashtable());
		fpe.compute(vars, 1);
		return fpe.asString();
	}

	@Test
	void berechnetFunktionenUndArithmetikAufFeldwerten() throws Exception {
		assertEquals("Schr", rechne("links(#NAME;4)"));
		assertEquals("202,00", rechne("#PREIS * 2 + 1"));
	}

	@Test
	void zahlenMitKommaAlsDezimalzeichen() throws Exception {
		assertEquals("12", rechne("laenge(#NAME)"));
		assertThrows(Exception.class, () -> rechne("#PREIS * 1.5"));
	}

	@Test
	void vergleichOhneLinkenOperandenNimmtJeweilsDenLinkenTerm() throws Exception {
		vars.put("#MENGE", Integer.valueOf(3));
		FormelParserElement fpe = FormelParserElement.getInstance("(#PREIS ?? >50) & (#MENGE ?? >50)",
				new Object[] { FormelFunctions.class }, new Hashtable());
		fpe.compute(vars, 1);
		assertEquals(Boolean.FALSE, fpe.asNativeValue());
	}

	@Test
	void meldetUnbekannteVariablenUndFunktionen() {
		assertThrows(Exception.class, () -> rechne("#FEHLT + 1"));
		assertThrows(Exception.class, () -> rechne("gibtsnicht(#NAME)"));
	}
}
