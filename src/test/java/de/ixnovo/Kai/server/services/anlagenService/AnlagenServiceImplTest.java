/*
 * Integration tests run the real asset, tableau, connection, client, licence and inventory
 * services against a MariaDB schema that is built fresh for each run. The BeforeAll hook recreates
 * the schema and wires all seven services to one anonymous ServiceProvider and one shared
 * KaiSQLBean. It then inserts a client, a booking circle, a connection and a dialog table whose
 * keys point at one another. Every test reuses these static objects and the rows they create. The
 * AfterAll hook drops the schema again.
 */
package de.ixnovo.Kai.server.services.anlagenService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlTabFormat;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauService;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauServiceImpl;
import de.ixnovo.Kai.server.services.connectionService.ConnectionService;
import de.ixnovo.Kai.server.services.connectionService.ConnectionServiceImpl;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.inventarService.InventarServiceImpl;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10ServiceImpl;
import de.ixnovo.Kai.server.services.lizenzService.LizenzService;
import de.ixnovo.Kai.server.services.lizenzService.LizenzServiceImpl;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ApplMode;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.spring.SQLHelper;

import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Anlagen über den echten AnlagenServiceImpl gegen die Anlagenbuchhaltung aus stubs/ (dav2), über
 * eine Verbindung "Client": der IpLen10ServiceImpl lädt de.ixnovo.dav2.Application im Prozess.
 * Datenbank wie CreateSqlTest (-Dkai.test.mariadb=...).
 */
class AnlagenServiceImplTest {

	/**
	 * Server URL without a schema name; the system property overrides it, and DB is appended to it
	 * to build the schema URL.
	 */
	private static final String SERVER = System.getProperty("kai.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/");
	/**
	 * Dropped and recreated on every run, so rows left by an earlier run never reach the tests.
	 */
	private static final String DB = "kai_test_anlbu";

	/**
	 * Assigned only in start, so it stays null until the BeforeAll hook has run; the services and
	 * the direct SQL inserts all share it.
	 */
	private static KaiSQLBean sqlBean;
	/**
	 * Static so that the anonymous provider in start and the tests use the same instances;
	 * services reach one another only through that provider.
	 */
	private static final AnlagenServiceImpl anlagen = new AnlagenServiceImpl();
	private static final AnlagenTableauServiceImpl tableaus = new AnlagenTableauServiceImpl();
	private static final ConnectionServiceImpl connections = new ConnectionServiceImpl();
	private static final MandantenServiceImpl mandanten = new MandantenServiceImpl();
	private static final LizenzServiceImpl lizenz = new LizenzServiceImpl();
	private static final InventarServiceImpl inventare = new InventarServiceImpl();
	private static final IpLen10ServiceImpl ipLen10 = new IpLen10ServiceImpl();
	/**
	 * Client, user and booking circle all carry client "M1", and the booking circle uses "0000",
	 * so the inserted rows line up with one another.
	 */
	private static final Mandant mandant = new Mandant();
	private static final User user = new User();
	private static final Buchungskreis buckr = new Buchungskreis();
	/**
	 * Its tabname "DIALOG" equals the booking circle's dialogtab, and its applid "dav2" equals the
	 * connection's.
	 */
	private static final AnlTab dialog = new AnlTab();

	@BeforeAll
	static void start() throws Exception {
		// Connects to the server rather than to the schema, because the schema does not exist yet
		// at this point.
		try (java.sql.Connection c = DriverManager.getConnection(SERVER, "root", "")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
			c.createStatement().execute("CREATE DATABASE " + DB);
		}
		sqlBean = new KaiSQLBean(Map.of("dbClass", "ApplicationManagedDB", "dbName", SERVER + DB,
				"dbUser", "root", "dbPassword", "", "dbScriptRes", "/db/create.sql"));
		// Each getter returns the matching static instance, so every call from one service to
		// another stays inside this test's wiring.
		ServiceProvider sp = new ServiceProvider() {
			public AnlagenService getAnlagenService() { return anlagen; }
			public AnlagenTableauService getAnlagenTableauService() { return tableaus; }
			public ConnectionService getConnectionService() { return connections; }
			public MandantenService getMandantenService() { return mandanten; }
			public LizenzService getLizenzService() { return lizenz; }
			public InventarService getInventarService() { return inventare; }
			public IpLen10Service getIpLen10Service() { return ipLen10; }
		};
		// Both setters run for every service before any test calls it.
		for (AbstractKaiServiceImpl s : List.of(anlagen, tableaus, connections, mandanten, lizenz, inventare, ipLen10)) {
			s.setServiceProvider(sp);
			s.setSqlBean(sqlBean);
		}
		user.setMandant("M1");
		user.setUserid("TESTER");
		mandant.setMandant("M1");
		mandant.setBezeichnung("Testmandant");
		buckr.setMandant("M1");
		buckr.setBuckr("0000");
		buckr.setNoanlbu(false);
		// conname "ANLBU" names the connection row built below, which ties the booking circle to
		// that connection.
		buckr.setConname("ANLBU");
		buckr.setDialogtab("DIALOG");
		Connection con = new Connection();
		con.setMandant("M1");
		con.setBuckr("0000");
		con.setName("ANLBU");
		con.setBezeichnung("Stand-in");
		// The same "dav2" is passed later to getApplModes and setAnlbuZuo.
		con.setApplid("dav2");
		con.setType("Client");
		con.setConfigparams("");
		dialog.setMandant("M1");
		dialog.setBuckr("0000");
		dialog.setTabname("DIALOG");
		dialog.setApplid("dav2");
		dialog.setApplmode(ApplMode.Dialog);
		dialog.setVersion(1);
		// Each object is written as one row through the shared bean.
		for (Object o : List.of(mandant, buckr, con, dialog))
			SQLHelper.insert(sqlBean.get(), o);
	}

	@AfterAll
	static void stop() throws Exception {
		// The bean is invalidated before the drop, so it no longer holds the schema when the
		// schema is removed.
		sqlBean.invalidate();
		try (java.sql.Connection c = DriverManager.getConnection(SERVER, "root", "")) {
			c.createStatement().execute("DROP DATABASE " + DB);
		}
	}

	@Test
	void anlagenAnlegenZaehlenSuchenUndLesen() throws Exception {
		// When no A0020 is given, the service assigns the number, here "1"; trim removes any
		// padding from the returned value.
		assertEquals("1", anlagen.createAnlage(user, buckr, Map.of("A0030", "Laptop", "A0040", "15.03.2024", "A0050", "1499,00", "A0060", "KST100")).trim());
		// An explicitly given A0020 is kept as the number, here "500".
		assertEquals("500", anlagen.createAnlage(user, buckr, Map.of("A0020", "500", "A0030", "Drucker", "A0040", "01.02.2023", "A0060", "KST200")).trim());
		// doppelte Nummer und fehlendes Pflichtfeld (Modus D) werden abgewiesen
		assertThrows(ServiceException.class, () -> anlagen.createAnlage(user, buckr, Map.of("A0020", "500", "A0030", "X", "A0040", "01.01.2024")));
		assertThrows(ServiceException.class, () -> anlagen.createAnlage(user, buckr, Map.of("A0030", "ohne Datum")));

		// An empty filter counts every asset, here 2. The pattern "lap*" matches only "Laptop",
		// even though the case differs.
		assertEquals(2, anlagen.getAnlagenCount(user, buckr, Map.of()));
		assertEquals(1, anlagen.getAnlagenCount(user, buckr, Map.of("A0030", "lap*")));
		// The result is filtered on A0060 = "KST200" and sorted by A0020. The token "__EOL" on the
		// row shows that no further page follows.
		List<Map<String, Object>> liste = anlagen.getAnlagen(user, buckr, Map.of("A0060", "KST200"), List.of("A0020"), null, 40);
		assertEquals(1, liste.size());
		assertEquals("500", liste.get(0).get("A0020").toString().trim());
		assertEquals("__EOL", liste.get(0).get("__TOKEN"));

		// The asset is looked up by its key A0020. An unknown key such as "77" throws a
		// ServiceException instead of returning null.
		Map<String, Object> anlage = anlagen.getAnlage(user, buckr, Map.of("A0020", "1"));
		assertEquals("Laptop", anlage.get("A0030").toString().trim());
		// The date comes back exactly in the string form it was given, so this value is compared
		// without trim.
		assertEquals("15.03.2024", anlage.get("A0040"));
		assertEquals("KST100", anlage.get("A0060").toString().trim());
		assertThrows(ServiceException.class, () -> anlagen.getAnlage(user, buckr, Map.of("A0020", "77")));
	}

	@Test
	void tableauZeigtDieFelderDerAnwendung() {
		List<AnlTabFeldDef> felder = tableaus.getAnlTabFeldDefs(user, buckr, dialog, "//feld", true);
		assertEquals(List.of("A0010", "A0011", "A0020", "A0030", "A0040", "A0050", "A0060", "A0070", "A0080"),
				felder.stream().map(AnlTabFeldDef::getFieldname).toList());
		// Exactly one field, A0020, is flagged as the primary key.
		assertEquals(List.of("A0020"), felder.stream().filter(AnlTabFeldDef::getIspkey).map(AnlTabFeldDef::getFieldname).toList());
		assertEquals(List.of("Dialog", "Import", "Export"), tableaus.getApplModes(user, "dav2"));
		assertEquals(List.of("Mandant", "Anlage"), tableaus.getAnlTabFormatList(user, buckr, dialog).stream().map(AnlTabFormat::getText).toList());
	}

	@Test
	void inventarMitAnlageVerknuepfen() throws Exception {
		// This test creates its own asset instead of relying on the assets created in another
		// test.
		String nummer = anlagen.createAnlage(user, buckr, Map.of("A0030", "Monitor", "A0040", "01.06.2024")).trim();
		// Inserted directly with SQL as id 7, using haushalt "0000", the same value as the booking
		// circle.
		sqlBean.get().executeUpdate("insert into inventar (id, mandant, haushalt, nummer, bezeichnung, kzabgang, menge) values (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { 7L, "M1", "0000", "INV-1", "Monitor", "U", 1 });
		// On success, setAnlbuZuo returns the key of the linked asset.
		assertEquals(nummer, inventare.setAnlbuZuo(user, mandant, false, "dav2", Map.of("A0020", nummer), List.of(7L), null, null).trim());
		// Reading the row again by id checks that applid and anlkey were actually stored.
		Inventar verknuepft = inventare.getInventarById(user, 7L);
		assertEquals("dav2", verknuepft.getApplid());
		assertEquals(nummer, verknuepft.getAnlkey().trim());
		// eine Anlage, die die Anlagenbuchhaltung nicht kennt, wird nicht verknüpft
		assertThrows(ServiceException.class, () -> inventare.setAnlbuZuo(user, mandant, false, "dav2", Map.of("A0020", "999"), List.of(7L), null, null));
	}

	@Test
	void ohneLizenzKeineErweiterteAuthentifizierung() {
		// leere Lizenz: der Mandant ist nicht lizenziert, also ANLBU ohne erweiterte Authentifizierung
		LizenzException e = assertThrows(LizenzException.class, () -> lizenz.checkAnlBuExtendedAuthentication(mandanten.getMandant(user, "M1")));
		assertTrue(e.getMessage().contains("nicht lizenziert"), e.getMessage());
	}
}
