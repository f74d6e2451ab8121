/*
 * Tests plan, open, count, evaluate and close inventories through InventurServiceImpl, working on
 * a database that is dropped and rebuilt before the tests run. Setup wires every service to one
 * shared KaiSQLBean and to one anonymous ServiceProvider, so the services can reach each other. It
 * then seeds mandant T01 with buchungskreis 1000, plus four buildings A to D, each with floor EG,
 * rooms R1 and R2, and three items. Each test calls plane() to create its own inventory over its
 * own building and then moves it along with status(). It records counts with zaehle() and reads
 * the stored rows back with strings(). Because every test uses a different abinummer and building,
 * the tests share the database without depending on each other's order.
 */
package de.ixnovo.Kai.server.services.inventurService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.cache.KeyConverter;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.pojo.AbiBereich;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.Ergebnisliste;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.Kai.pojo.Raumliste;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Zaehlliste;
import de.ixnovo.Kai.print.layouts.LayoutUebersichtInventarStandorte;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefService;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefServiceImpl;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.inventarService.InventarServiceImpl;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10ServiceImpl;
import de.ixnovo.Kai.server.services.journalService.JournalService;
import de.ixnovo.Kai.server.services.journalService.JournalServiceImpl;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenServiceImpl;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.standortService.StandortServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteMode;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteSearchMode;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteUpdateMode;

import de.ixnovo.javaPrint.output.Pdf;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.parser.PdfTextExtractor;

/**
 * Planen, Zählen, Auswerten und Abschließen einer Inventur durch InventurServiceImpl auf einer
 * eigenen MariaDB-Datenbank aus /db/create.sql (-Dkai.test.mariadb=jdbc:mariadb://host:port/,
 * Vorgabe 127.0.0.1:3306, root ohne Passwort). Jeder Test inventiert ein eigenes Gebäude.
 */
class InventurServiceImplTest {

	/**
	 * The base JDBC URL ends in a slash so that DB can be appended to it for the bean. The server
	 * URL on its own is used for the drop and create statements.
	 */
	private static final String SERVER = System.getProperty("kai.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/");
	/**
	 * This database is dropped and recreated before the tests and dropped again after them, so
	 * every run starts from an empty schema.
	 */
	private static final String DB = "kai_test_inventur";

	/**
	 * The service instances are static and shared by all tests, and datenbank() wires them exactly
	 * once.
	 */
	private static final InventurServiceImpl inventur = new InventurServiceImpl();
	private static final JournalServiceImpl journal = new JournalServiceImpl();
	private static final InventarServiceImpl inventar = new InventarServiceImpl();
	private static final IpLen10ServiceImpl dispatcher = new IpLen10ServiceImpl();
	private static KaiSQLBean sqlBean;
	private static ServiceProvider sp;
	/**
	 * Every service call in this class acts as this one user, who has userid TESTER and an empty
	 * mandant.
	 */
	private static final User user = new User();

	@BeforeAll
	static void datenbank() throws Exception {
		// The connection is opened without a database name, because the test database may not
		// exist yet.
		try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
			c.createStatement().execute("CREATE DATABASE " + DB);
		}
		// The bean only records connection data and the /db/create.sql script resource here. Its
		// later get() calls are what reach the new database.
		sqlBean = new KaiSQLBean();
		sqlBean.setDbClass("ApplicationManagedDB");
		sqlBean.setDbName(SERVER + DB);
		sqlBean.setDbUser("root");
		sqlBean.setDbPassword("");
		sqlBean.setDbScriptRes("/db/create.sql");
		MandantenServiceImpl mandanten = new MandantenServiceImpl();
		StandortServiceImpl standorte = new StandortServiceImpl();
		FreifeldDefServiceImpl freifelder = new FreifeldDefServiceImpl();
		// The services look each other up through this provider, so each getter that a tested path
		// uses must return the shared instance.
		sp = new ServiceProvider() {
			@Override public KaiSQLBean getSqlBean() { return sqlBean; }
			@Override public InventurService getInventurService() { return inventur; }
			@Override public InventarService getInventarService() { return inventar; }
			@Override public MandantenService getMandantenService() { return mandanten; }
			@Override public StandortService getStandortService() { return standorte; }
			@Override public FreifeldDefService getFreifeldDefService() { return freifelder; }
			@Override public JournalService getJournalService() { return journal; }
			@Override public IpLen10Service getIpLen10Service() { return dispatcher; }
		};
		// Every service receives the same bean and provider before the first insert below. The
		// tests rely on all services seeing one database.
		for (var s : List.of(inventur, journal, inventar, mandanten, standorte, freifelder, dispatcher)) {
			s.setSqlBean(sqlBean);
			s.setServiceProvider(sp);
		}
		user.setMandant("");
		user.setUserid("TESTER");
		// All later rows refer to mandant T01 and haushalt/buckr 1000, so this master data must be
		// inserted first.
		sql("insert into mandanten (mandant, bezeichnung) values ('T01','Test')");
		sql("insert into buchungskreise (mandant, buckr, bezeichnung, invnumformatclass) values ('T01','1000','Verwaltung','de.ixnovo.Kai.formatter.NumericPattern06')");
		// je Test ein Gebäude (A, B, C) mit Erdgeschoß, zwei Räumen und drei Inventargütern, D liegt außerhalb
		for (String g : new String[] { "A", "B", "C", "D" }) {
			// n is the building's position in the alphabet, so A gives 1 and D gives 4. This makes
			// the item numbers distinct per building: A owns 100001 to 100003, and D owns 400001
			// to 400003.
			int n = g.charAt(0) - 'A' + 1;
			sql("insert into gebaeude (mandant, haushalt, gebaeude, bezeichnung) values ('T01','1000','" + g + "','Gebäude " + g + "')");
			sql("insert into etagen (mandant, haushalt, gebaeude, etage, bezeichnung) values ('T01','1000','" + g + "','EG','EG')");
			sql("insert into raeume (mandant, haushalt, gebaeude, etage, raum, bezeichnung) values ('T01','1000','" + g + "','EG','R1','Raum 1'),('T01','1000','" + g + "','EG','R2','Raum 2')");
			// All items start with an empty kzabgang and an empty abinummer, which means none is
			// disposed of or tied to an inventory yet. R1 holds two items and R2 holds one.
			sql("insert into inventar (mandant, haushalt, nummer, bezeichnung, gebaeude, etage, raum, kzabgang, menge, einheit, abinummer) values"
					+ " ('T01','1000','" + n + "00001','Tisch','" + g + "','EG','R1','',1,'',''),"
					+ " ('T01','1000','" + n + "00002','Stuhl','" + g + "','EG','R1','',1,'',''),"
					+ " ('T01','1000','" + n + "00003','Regal','" + g + "','EG','R2','',1,'','')");
		}
	}

	@AfterAll
	static void aufraeumen() throws Exception {
		// The journal service is stopped before the bean's database is shut down. Only after that
		// is the test database dropped through a plain JDBC connection.
		journal.destroy();
		sqlBean.get().shutdown(true);
		try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
			c.createStatement().execute("DROP DATABASE " + DB);
		}
	}

	@Test
	void planenEroeffnenStarten() throws Exception {
		// A freshly saved inventory has status 0, meaning planned.
		AbiStamm stamm = plane("2026A", "A");
		assertEquals(0, stamm.getStatus());
		// eine Inventur-Nr. gibt es nur einmal, Gänge dürfen sich im Nummernkreis nicht überschneiden
		assertThrows(ServiceValidationException.class, () -> plane("2026A", "A"));
		// Gang 002 covers 900050 to 900150, which overlaps gang 001's range of 900001 to 900099
		// set in plane(). Saving it is therefore rejected, even for building B.
		AbiGang g2 = gang(stamm, "002");
		g2.setNumvon("900050");
		g2.setNumbis("900150");
		assertThrows(ServiceValidationException.class, () -> inventur.saveInventurGang(user, g2, true, List.of("B")));
		// Raumliste: die Etage steht für ihre Räume
		AbiGang g1 = inventur.getInventurGang(user, stamm, "001");
		// plane() saved the gang with the single entry "A|EG", which expands to both rooms of that
		// floor.
		assertEquals("[A-EG-R1, A-EG-R2]", orte(inventur.getRaumList(user, g1)));
		// nur schrittweise, und erst eröffnet werden die Inventargüter des Bereichs gesperrt
		assertThrows(ServiceValidationException.class, () -> status(stamm, 2));
		status(stamm, 1);
		// After opening, every item of building A carries the inventory number 2026A. The items of
		// building D stay unassigned.
		assertEquals(List.of("2026A", "2026A", "2026A"), strings("select abinummer from inventar where gebaeude='A' order by nummer"));
		assertEquals(List.of(""), strings("select distinct abinummer from inventar where gebaeude='D'"));
		// ein Inventargut im Bereich einer eröffneten Inventur darf nicht dorthin wechseln
		var z = inventar.getInventar(user, "T01", "400001");
		z.setStandort1("A");
		assertEquals("2026A", assertThrows(ServiceValidationException.class, () -> inventur.checkInventarAgainstAbiBereich(z)).getMessage());
		status(stamm, 2);
		// After the start, the count list of gang 001 holds exactly the three items of building A.
		assertEquals(3, inventur.getZaehlList(user, g1, List.of("nummer"), null, -1).size());
		// Bereiche und Raumlisten stehen nach dem Start fest
		AbiBereich b = new AbiBereich();
		b.setMandant("T01");
		b.setBuckr("1000");
		b.setAbinummer("2026A");
		b.setBernummer("02");
		assertThrows(ServiceValidationException.class, () -> inventur.saveBereich(user, b));
		assertThrows(ServiceValidationException.class, () -> inventur.saveInventurGang(user, g1, false, List.of("A")));
	}

	@Test
	void zaehlenMitUmgesetztemUndNeuemInventargut() throws Exception {
		AbiStamm stamm = plane("2026B", "B");
		status(stamm, 1);
		status(stamm, 2);
		AbiGang gang = inventur.getInventurGang(user, stamm, "001");
		// 200001 is counted in R1, where it was expected. 200002 is counted in R2 although it was
		// expected in R1, so it counts as moved.
		zaehle(gang, "200001", "R1");
		zaehle(gang, "200002", "R2");
		// ein Raum außerhalb des Gangs wird abgewiesen
		assertThrows(ServiceValidationException.class, () -> zaehle(gang, "200003", "R9"));
		// The first free number comes from the gang range that starts at 900001. After the
		// InventarTmp with 900001 is saved, the next call returns 900002, so numbers already taken
		// are skipped.
		String neu = inventur.createNewInventarNumber(user, gang, null);
		assertEquals("900001", neu);
		InventarTmp tmp = new InventarTmp();
		tmp.setMandant("T01");
		tmp.setBuckr("1000");
		tmp.setAbinummer("2026B");
		tmp.setGangnr("001");
		tmp.setNummer(neu);
		tmp.setBez("Drucker");
		tmp.setStandort1("B");
		tmp.setStandort2("EG");
		tmp.setStandort3("R2");
		tmp.setMenge(BigDecimal.ONE);
		// Saving with photo bytes creates a count row that is flagged both new and with photo, and
		// it stands in the room given as standort3.
		inventur.saveInventarTmp(user, tmp, new byte[] { 1, 2, 3 }, true, true);
		assertEquals("900002", inventur.createNewInventarNumber(user, gang, null));
		Zaehlliste z = inventur.getZaehlListByInvTmp(user, tmp);
		assertTrue(z.getNeu() && z.getWithfoto());
		assertEquals("R2", z.getIststandort3());
		// Zählliste je Raum: erwartet (A) und erwartet oder gefunden (X)
		Raumliste r2 = inventur.getRaumList(user, gang).get(1);
		// Worked example: mode A returns only 200003, which was planned in R2. Mode X adds 200002,
		// which was found there, and 900001, which was newly recorded there.
		assertEquals(List.of("200003"), inventur.getZaehlList(user, r2, ZaehllisteMode.A).stream().map(Zaehlliste::getNummer).toList());
		assertEquals(List.of("200002", "200003", "900001"), inventur.getZaehlList(user, r2, ZaehllisteMode.X).stream().map(Zaehlliste::getNummer).toList());
		// die Kontrollzahl erfaßt nur fertige Standorte und ändert sich mit jeder Zählung dort
		String leer = inventur.getKontrollzahl(user, gang);
		// Status 3 marks a room as finished, which makes its counts part of the control number.
		for (Raumliste r : inventur.getRaumList(user, gang)) {
			r.setStatus(3);
			inventur.updateRaumliste(user, r);
		}
		String fertig = inventur.getKontrollzahl(user, gang);
		assertNotEquals(leer, fertig);
		// Calling it twice with no change in between gives the same value.
		assertEquals(fertig, inventur.getKontrollzahl(user, gang));
		// der Abgleich des Laptops (InventurImport) fragt GANGGET ICHK aus dem Thread seines Batch-Jobs
		DtaGangPKey key = KeyConverter.getGangKey(KeyConverter.getMandantKey("T01", "1000"), "2026B", "001");
		// submit().get() blocks until the other thread is done. The value computed there through
		// the DtaGangPKey must equal the one computed on the test thread.
		assertEquals(fertig, Executors.newSingleThreadExecutor().submit(() -> Methods.getKontrollZahl(sp, user, key)).get());
		// dieselbe Zählung noch einmal: nur der Zeitstempel ist neu und zählt mit
		Thread.sleep(2);
		zaehle(gang, "200001", "R1");
		assertNotEquals(fertig, inventur.getKontrollzahl(user, gang));
		// 200002 is counted again, now in R1. The returned row is kept so the count can be undone
		// below.
		Zaehlliste weg = zaehle(gang, "200002", "R1");
		assertNotEquals(fertig, inventur.getKontrollzahl(user, gang));
		// Zählung zurücknehmen: die Zeile bleibt ungezählt, eine Neuerfassung verschwindet
		weg = inventur.updateZaehlliste(user, weg, ZaehllisteUpdateMode.ERFASSUNGLOESCHEN);
		assertEquals(null, weg.getZeitstempel());
		assertEquals(null, inventur.updateZaehlliste(user, z, ZaehllisteUpdateMode.ERFASSUNGLOESCHEN));
		assertEquals(null, inventur.getInventarTmpByZl(user, z, false));
	}

	@Test
	void auswertenUndAbschliessen() throws Exception {
		AbiStamm stamm = plane("2026C", "C");
		status(stamm, 1);
		status(stamm, 2);
		AbiGang gang = inventur.getInventurGang(user, stamm, "001");
		zaehle(gang, "300001", "R1");
		zaehle(gang, "300002", "R2"); // umgesetzt, 300003 nicht gefunden
		InventarTmp tmp = new InventarTmp();
		tmp.setMandant("T01");
		tmp.setBuckr("1000");
		tmp.setAbinummer("2026C");
		tmp.setGangnr("001");
		tmp.setNummer("900010");
		tmp.setBez("Beamer");
		tmp.setStandort1("C");
		tmp.setStandort2("EG");
		tmp.setStandort3("R1");
		tmp.setMenge(BigDecimal.ONE);
		// The new item 900010 is saved without a photo, under a number chosen by hand from the
		// gang range.
		inventur.saveInventarTmp(user, tmp, null, true, true);
		// die Zählung endet erst, wenn alle Gänge fertig sind
		assertThrows(ServiceValidationException.class, () -> status(stamm, 3));
		for (Raumliste r : inventur.getRaumList(user, gang)) {
			r.setStatus(3);
			inventur.updateRaumliste(user, r);
		}
		// The gang is marked finished only after all of its rooms are finished, and only then does
		// the inventory move to status 3.
		gang.setStatus(2);
		inventur.updateInventurGangStatus(user, gang, false);
		status(stamm, 3);
		// 300003 appears with quantity 0.00 because it was not found, and 900010 is marked new.
		// The rows come out in the order returned by getErgebnisliste.
		assertEquals("[300001 C-EG-R1 1.00, 300002 C-EG-R2 1.00, 300003 C-EG-R2 0.00, 900010 C-EG-R1 1.00 neu]", ergebnis(stamm));
		// Only 300001 was found where it was expected. The other three rows, moved, missing and
		// new, count as differences.
		assertEquals(3, inventur.getErgebnislisteCount(user, stamm, InventurServiceImpl.ERG_DIFFERENZEN));
		// offene Zeilen verhindern den Abschluß; Abgang nur für nicht gefundene Inventargüter
		assertThrows(ServiceValidationException.class, () -> status(stamm, 4));
		// The first row of the first group is 300001, which was found. Marking it for disposal
		// ("A") is rejected.
		Ergebnisliste gefunden = inventur.getErgebnisliste(user, stamm, null, InventurServiceImpl.ERG_ALLE, null).get(0).get(0);
		gefunden.setChkabgang("A");
		assertThrows(ServiceValidationException.class, () -> inventur.setInventurZuordnung(user, gefunden));
		// The third group's first row is the missing item 300003, which receives a disposal
		// reason.
		Ergebnisliste fehlt = inventur.getErgebnisliste(user, stamm, null, InventurServiceImpl.ERG_ALLE, null).get(2).get(0);
		fehlt.setGrundabgang("verloren");
		inventur.setInventurZuordnung(user, fehlt);
		// The test expects 4, matching the four result rows, and afterwards checkInventur reports
		// no open rows.
		assertEquals(4, inventur.processAutoFertig(user, stamm, false, false, true, false, false));
		assertEquals(0, inventur.checkInventur(user, stamm));
		status(stamm, 4);
		// gezählter Standort, Abgang, neues Inventargut, alles freigegeben
		assertEquals(List.of("300001 R1 ", "300002 R2 ", "300003 R2 A", "900010 R1 "),
				strings("select concat(nummer,' ',raum,' ',coalesce(kzabgang,'')) from inventar where gebaeude='C' order by nummer"));
		// Closing clears the abinummer of every item in the building, which releases them again.
		assertEquals(List.of(""), strings("select distinct abinummer from inventar where gebaeude='C'"));
		// A closed inventory cannot go back to status 3.
		assertThrows(ServiceValidationException.class, () -> status(stamm, 3));
	}

	@Test
	void uebersichtJeStandortMitDeckblatt() throws Exception {
		// Inventory 2026D is only planned, not opened, which is enough for the overview report.
		AbiStamm stamm = plane("2026D", "D");
		Path pdf = Files.createTempFile("uebersicht", ".pdf");
		new Pdf().execute(pdf.toString(), null, 1, 1, Integer.MAX_VALUE,
				new LayoutUebersichtInventarStandorte(sp, user, sp.getMandantenService().getBuchungskreis(user, "T01", "1000"), stamm, null));
		PdfReader reader = new PdfReader(pdf.toString());
		try {
			// Seite 1 ist das Deckblatt, Seite 2 hat je Raum des Gangs eine Zeile (keine doppelte erste)
			String text = new PdfTextExtractor(reader).getTextFromPage(2);
			// split with limit -1 keeps trailing empty parts, so the number of parts minus one
			// equals the number of occurrences. Two occurrences means one row for each of rooms R1
			// and R2.
			assertEquals(2, text.split("2026D", -1).length - 1, text);
		} finally {
			// The reader is closed in finally even when the assertion fails.
			reader.close();
		}
	}

	/**
	 * saveInventur's return value replaces s, because status() later needs its id. The gang range
	 * 900001 to 900099 and the room entry "building|EG" are what the tests rely on.
	 */
	private static AbiStamm plane(String abinummer, String gebaeude) throws Exception {
		AbiStamm s = new AbiStamm();
		s.setMandant("T01");
		s.setBuckr("1000");
		s.setAbinummer(abinummer);
		s.setBezeichnung("Inventur " + gebaeude);
		s = inventur.saveInventur(user, s);
		AbiBereich b = new AbiBereich();
		b.setMandant("T01");
		b.setBuckr("1000");
		b.setAbinummer(abinummer);
		b.setBernummer("01");
		b.setStandort1(gebaeude);
		inventur.saveBereich(user, b);
		AbiGang g = gang(s, "001");
		g.setNumvon("900001");
		g.setNumbis("900099");
		inventur.saveInventurGang(user, g, true, List.of(gebaeude + "|EG"));
		return s;
	}

	/**
	 * Only the key fields are filled in. The caller adds the number range or reads the stored gang
	 * back.
	 */
	private static AbiGang gang(AbiStamm s, String gangnr) {
		AbiGang g = new AbiGang();
		g.setMandant(s.getMandant());
		g.setBuckr(s.getBuckr());
		g.setAbinummer(s.getAbinummer());
		g.setGangnr(gangnr);
		return g;
	}

	private static void status(AbiStamm stamm, int status) {
		// The inventory is reloaded by id, so the update starts from the stored record rather than
		// from the caller's older copy.
		AbiStamm s = inventur.getInventurById(user, stamm.getId());
		s.setStatus(status);
		inventur.updateInventurStatus(user, s, null);
	}

	private static Zaehlliste zaehle(AbiGang gang, String nummer, String raum) {
		// The first hit of the search by inventory number is taken, so the number must exist in
		// the gang's count list.
		Zaehlliste z = inventur.findZaehlList(user, gang, nummer, ZaehllisteSearchMode.INVENTARNR).get(0);
		// The building is taken from the inventory number: "2026B".substring(4) gives "B". This
		// works only because plane() names each inventory after its building.
		z.setIststandort1(gang.getAbinummer().substring(4));
		z.setIststandort2("EG");
		z.setIststandort3(raum);
		z.setIstmenge(BigDecimal.ONE);
		// The count is recorded with quantity 1, and the updated row is returned to the caller.
		return inventur.updateZaehlliste(user, z, ZaehllisteUpdateMode.ERFASSEN);
	}

	private static String orte(List<Raumliste> raeume) {
		// The format is building-floor-room, for example "A-EG-R1".
		return raeume.stream().map(r -> r.getStandort1() + "-" + r.getStandort2() + "-" + r.getStandort3()).toList().toString();
	}

	private static String ergebnis(AbiStamm stamm) {
		List<String> zeilen = new ArrayList<>();
		// No filters are given, so every group is flattened in order. A row reads, for example,
		// "300003 C-EG-R2 0.00", and new items get " neu" appended.
		for (List<Ergebnisliste> gruppe : inventur.getErgebnisliste(user, stamm, null, null, null))
			for (Ergebnisliste e : gruppe)
				zeilen.add(e.getNummer() + " " + e.getStandort1() + "-" + e.getStandort2() + "-" + e.getStandort3() + " " + e.getMenge() + (e.getNeu() ? " neu" : ""));
		return zeilen.toString();
	}

	private static void sql(String stmt) throws Exception {
		// Plain statement with no bind parameters.
		sqlBean.get().executeUpdate(stmt, null);
	}

	private static List<String> strings(String stmt) throws Exception {
		List<String> result = new ArrayList<>();
		// Only the first column of each row is collected, and the result set is closed through the
		// bean in finally.
		ResultSet rs = sqlBean.get().executeQuery(stmt, null);
		try {
			while (rs.next())
				result.add(rs.getString(1));
		} finally {
			sqlBean.get().close(rs);
		}
		return result;
	}
}
