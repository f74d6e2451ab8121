/*
 * Runs FormelParser over free fields. Each test builds FreeItems from FreifeldDef objects and puts
 * them in a map by name. It then initialises the parser with FormelFunctions carrying the needed
 * context and lets computeAllFormeln fill the formula fields. An empty collection from
 * computeAllFormeln is taken as success, and the computed field's data item is then checked.
 */
package de.ixnovo.Kai.freeItems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class FormelParserTest {

	/**
	 * Builds a numeric definition for M01/0001 with length 9 and scale 2; callers change datatype,
	 * length or splitting for other cases.
	 */
	private static FreifeldDef zahl(String name, String kategorie, String formel) {
		FreifeldDef def = new FreifeldDef();
		def.setMandant("M01");
		def.setBuckr("0001");
		def.setName(name);
		def.setDatatyp("Zahlen");
		def.setLen(9);
		def.setScale(2);
		def.setKategorie(kategorie);
		def.setFormel(formel);
		return def;
	}

	@Test
	void formelRechnetMitFreifeldUndInventarMenge() throws Exception {
		Buchungskreis buckr = new Buchungskreis();
		buckr.setMandant("M01");
		buckr.setBuckr("0001");
		User user = new User();
		user.setUserid("tester");
		DtaInv inv = new DtaInv();
		inv.data.menge.setContent(4);

		Map<String, FreeItem> items = new TreeMap<>();
		FreeItem preis = new FreeItem(zahl("PREIS", "Eingabe", ""));
		((B2DataElementDecimalItem) preis.getDataItem()).setContent(new BigDecimal("2.50"));
		// #PREIS reads the free field PREIS and @MENGE the inventory quantity set above, so the
		// result is 2.50 × 4 = 10.00.
		FreeItem gesamt = new FreeItem(zahl("GESAMT", "Formel", "#PREIS * @MENGE"));
		items.put("PREIS", preis);
		items.put("GESAMT", gesamt);

		FormelParser parser = new FormelParser();
		// The anonymous ServiceProvider overrides nothing; the formula only draws on the free
		// fields and the inventory passed alongside it.
		parser.init(items, new FormelFunctions(new ServiceProvider() {}, user, buckr, inv));
		assertEquals(0, parser.computeAllFormeln(true).size());
		// compareTo ignores scale, so 10.00 matches whatever scale the computed value carries.
		assertEquals(0, new BigDecimal("10.00").compareTo(((B2DataElementDecimalItem) gesamt.getDataItem()).getContent()));
	}

	@Test
	void formelfeldMitBenutzerkennung() throws Exception {
		Buchungskreis buckr = new Buchungskreis();
		buckr.setMandant("M01");
		buckr.setBuckr("0001");
		User user = new User();
		user.setUserid("tester");
		FreifeldDef def = zahl("ERFASSER", "Formel", "@USER");
		def.setDatatyp("Text");
		def.setLen(20);
		FreeItem erfasser = new FreeItem(def);
		Map<String, FreeItem> items = new TreeMap<>();
		items.put("ERFASSER", erfasser);

		FormelParser parser = new FormelParser();
		parser.init(items, new FormelFunctions(new ServiceProvider() {}, user, buckr, null));
		assertEquals(0, parser.computeAllFormeln(true).size());
		// @USER yields the user id upper-cased, so "tester" becomes "TESTER".
		assertEquals("TESTER", erfasser.getDataItem().toString().trim());
	}

	@Test
	void multiFormelfeldMitEinemTeil() throws Exception {
		// The two string literals are concatenated to "AB12", which fits into the single part of
		// length 6 set by the Aufteilung.
		FreifeldDef def = zahl("KENNUNG", "Formel", "\"AB\" + \"12\"");
		def.setDatatyp("Multi");
		def.setAufteilung("6");
		FreeItem kennung = new FreeItem(def);
		Map<String, FreeItem> items = new TreeMap<>();
		items.put("KENNUNG", kennung);

		FormelParser parser = new FormelParser();
		// The shorter FormelFunctions constructor is enough because the formula uses no user,
		// Buchungskreis or inventory.
		parser.init(items, new FormelFunctions(new ServiceProvider() {}, null));
		assertEquals(0, parser.computeAllFormeln(true).size());
		assertEquals("AB12", kennung.getStringValue());
	}
}
