/*
 * Checks the admin jobs of the server against their real service classes on a MariaDB database of
 * their own, which is dropped and created anew for each run. One static setup wires the real
 * services to a Mockito ServiceProvider so that they find each other through it. It then adds a
 * mandant administrator, the mandant TST with buchungskreis 0001, two inventory rows and one
 * photo. All tests share this database, these services and the fields admin, madm and tst, so a
 * test that changes shared rows puts them back or reloads them. Batch jobs are not started through
 * a job launcher: the run helpers call their tasklets directly in step order. Server parameters
 * changed through B2Parameter are reset after all tests.
 */
package de.ixnovo.Kai.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.Journal;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.batch.mandanten.MandantCopyJobProcessTasklet;
import de.ixnovo.Kai.server.batch.mandanten.MandantDeleteJobProcessTasklet;
import de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketExportJobCleanupTasklet;
import de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketExportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketExportJobProcessTasklet;
import de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketImportJobCleanupTasklet;
import de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketImportJobPrepareTasklet;
import de.ixnovo.Kai.server.batch.wartungspaket.WartungspaketImportJobProcessTasklet;
import de.ixnovo.Kai.server.controller.FileController;
import de.ixnovo.Kai.server.controller.JnlpController;
import de.ixnovo.Kai.server.controller.LizenzController;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.batchService.BatchService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsServiceImpl;
import de.ixnovo.Kai.server.services.documentTemplateService.DocumentTemplateService;
import de.ixnovo.Kai.server.services.etikettenService.EtikettenService;
import de.ixnovo.Kai.server.services.inventarService.InventarServiceImpl;
import de.ixnovo.Kai.server.services.journalService.JournalServiceImpl;
import de.ixnovo.Kai.server.services.lizenzService.LizenzServiceImpl;
import de.ixnovo.Kai.server.services.mandantenService.MandantenServiceImpl;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoServiceImpl;
import de.ixnovo.Kai.server.services.userService.UserServiceImpl;
import de.ixnovo.Kai.server.services.wartungspaketService.WartungspaketServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.ManCopyFlags;
import de.ixnovo.Kai.shared.exception.VersionMismatchException;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.dump.DBDump;
import de.ixnovo.halloServer.dump.SelectorList;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameter;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.scope.context.StepContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Die Verwaltungs-Jobs über ihre echten Services auf einer eigenen MariaDB-Datenbank aus
 * /db/create.sql: Mandant sperren, kopieren und löschen, Ereignisprotokoll, Stapel, Dateien, Lizenz,
 * Einstellungen, Wartungspaket (Export und Import über Derby) und Desktop-Client. Services, die diese
 * Jobs nur nebenbei rufen, und der noch fehlende BatchService sind Mocks.
 */
class AdminJobsTest {

	/**
	 * The MariaDB server URL without a database name; the system property kai.test.mariadb
	 * replaces the local default, and DB is appended to it wherever a connection to the test
	 * database is needed.
	 */
	private static final String SERVER = System.getProperty("kai.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/");
	/**
	 * Each test class uses its own database name, so the test classes can share one MariaDB server
	 * without touching each other's data.
	 */
	private static final String DB = "kai_test_admin";

	/**
	 * Static, so one directory serves every test in the class; dump, ini, logs, frei and webapp
	 * all live below it and are removed with it.
	 */
	@TempDir
	static Path tmp;

	static KaiSQLBean sqlBean;
	/**
	 * Every service asks this mock for its fellow services and the SQL bean; the stubs in
	 * datenbank make it hand out the shared real instances below.
	 */
	static ServiceProvider sp = mock(ServiceProvider.class);
	/**
	 * Real service instances are created with new, so no Spring injection runs on them; datenbank
	 * sets their SQL bean and provider by hand.
	 */
	static MandantenServiceImpl mandanten = new MandantenServiceImpl();
	static ServerInfoServiceImpl serverInfo = new ServerInfoServiceImpl();
	static LizenzServiceImpl lizenz = new LizenzServiceImpl();
	static JournalServiceImpl journal = new JournalServiceImpl();
	static InventarServiceImpl inventar = new InventarServiceImpl();
	static User admin;
	static User madm;
	/**
	 * The mandant TST as saved in setup; the Wartungspaket test replaces it with the reloaded row,
	 * and the copy test reads its id.
	 */
	static Mandant tst;
	/** Server-Einstellungen, die diese Tests setzen; danach gelten wieder die vorigen Werte */
	static final List<String> EINSTELLUNGEN = List.of("DumpDir", "IniDir", "LogDir", "webapp.dir", "JNLPEnabled", "PwdStrong", "PwdExpire",
			"PwdMinLen", "MaxFaultLogin", "MandantAdminDeletesInventar", "InventurLoeschenMoeglich", "WindowTitle", "fotos.enabled",
			"fotos.max-size", "hideTimes");
	/**
	 * Parameters read before any test sets one; aufraeumen uses them to decide for each key in
	 * EINSTELLUNGEN whether to restore a value or remove the key.
	 */
	static Properties vorher;

	@BeforeAll
	static void datenbank() throws Exception {
		// Connects as root with an empty password and drops any database left by an earlier run,
		// so every run starts from an empty schema.
		try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
			c.createStatement().execute("CREATE DATABASE " + DB);
		}
		// Must be read before the first setProperty below, or the changed values would be taken as
		// the old ones.
		vorher = B2Parameter.getInstance().getProperties();
		// The Wartungspaket export writes its zip into DumpDir, in a folder named after the
		// mandant, which the export test lists later.
		B2Parameter.getInstance().setProperty("DumpDir", tmp.resolve("dump").toString());
		B2Parameter.getInstance().setProperty("IniDir", tmp.resolve("ini").toString());
		B2Parameter.getInstance().setProperty("LogDir", tmp.resolve("logs").toString());
		// ApplicationManagedDB on the test database with /db/create.sql as its script; this script
		// also provides the first global administrator that user looks up below.
		sqlBean = new KaiSQLBean(Map.of("dbClass", "ApplicationManagedDB", "dbName", SERVER + DB, "dbUser", "root",
				"dbPassword", "", "dbScriptRes", "/db/create.sql"));
		// The first get() comes before the inserts below, which need the tables set up from
		// create.sql.
		sqlBean.get();

		BerechtigungsServiceImpl berechtigungen = new BerechtigungsServiceImpl();
		WartungspaketServiceImpl wartungspakete = new WartungspaketServiceImpl();
		UserServiceImpl users = new UserServiceImpl();
		// Every real service gets the same SQL bean and the same provider mock, so calls between
		// services stay on this one database.
		for (AbstractKaiServiceImpl s : List.of(mandanten, serverInfo, lizenz, journal, inventar, berechtigungen, wartungspakete, users)) {
			s.setSqlBean(sqlBean);
			s.setServiceProvider(sp);
		}
		// Set by reflection because the service was made with new and no container injects this
		// field.
		ReflectionTestUtils.setField(mandanten, "kaiSSEPublisher", new KaiSSEPublisher());
		BatchService batch = mock(BatchService.class);
		// A batch job is never reported as cancelled, so every tasklet run by the helper goes to
		// its end.
		when(batch.isBatchJobCancelled(any())).thenReturn(false);
		when(sp.getSqlBean()).thenReturn(sqlBean);
		when(sp.getMandantenService()).thenReturn(mandanten);
		when(sp.getServerInfoService()).thenReturn(serverInfo);
		when(sp.getLizenzService()).thenReturn(lizenz);
		when(sp.getJournalService()).thenReturn(journal);
		when(sp.getInventarService()).thenReturn(inventar);
		when(sp.getBerechtigungsService()).thenReturn(berechtigungen);
		when(sp.getWartungspaketService()).thenReturn(wartungspakete);
		when(sp.getUserService()).thenReturn(users);
		when(sp.getBatchService()).thenReturn(batch);
		// These two services only get bare mocks, so any call on them returns Mockito's default
		// values.
		when(sp.getEtikettenService()).thenReturn(mock(EtikettenService.class));
		when(sp.getDocumentTemplateService()).thenReturn(mock(DocumentTemplateService.class));

		// der erste globale Administrator aus create.sql, dazu ein Administrator des Mandanten TST
		admin = user("", "ADMIN");
		// MADM is inserted straight into the table, with a placeholder password and neither locked
		// nor failed logins, because the tests only need the user row, never a login.
		sqlBean.get().executeUpdate("insert into benutzer (mandant,userid,passwd,name,faultylogin,gesperrt,isinitpwd,fromldap) values ('TST','MADM','x','M',0,0,0,0)", null);
		// Two permission rows for MADM, one for the empty buchungskreis and one for 0001, each
		// with level 2 in all five permission columns.
		sqlBean.get().executeUpdate("insert into permissions (mandant,userid,buckr,p_online,p_offline,p_anl,p_config,p_admin) values ('TST','MADM','',2,2,2,2,2),('TST','MADM','0001',2,2,2,2,2)", null);
		madm = user("TST", "MADM");

		Mandant m = new Mandant();
		m.setMandant("TST");
		m.setBezeichnung("Testmandant");
		// Allowed download paths are a glob under tmp/frei; the download test puts its file there
		// and a second one outside it.
		m.setAllowedfilepaths(tmp.resolve("frei").toString() + "/**");
		tst = mandanten.saveMandant(admin, m);
		Buchungskreis b = new Buchungskreis();
		b.setMandant("TST");
		b.setBuckr("0001");
		b.setBezeichnung("Verwaltung");
		b.setInvnumformatclass("de.ixnovo.Kai.formatter.GenericPattern10");
		mandanten.saveBuchungskreis(admin, b);
		// Two rows in 0001: row 0000000001 is flagged with a photo, row 0000000002 is not; the
		// export and copy tests rely on this split.
		sqlBean.get().executeUpdate("insert into inventar (mandant,haushalt,nummer,bezeichnung,menge,einheit,withfoto) values"
				+ " ('TST','0001','0000000001','Schreibtisch',1,'STK','X'),('TST','0001','0000000002','Stuhl',2,'STK','')", null);
		// The only photo row, a three-byte blob for 0000000001; the package import test expects
		// exactly one photo row again afterwards.
		sqlBean.get().executeUpdate("insert into inventarfoto (mandant,haushalt,nummer,daten) values ('TST','0001','0000000001',?)", new Object[] {new byte[] {1, 2, 3}});
	}

	@AfterAll
	static void aufraeumen() throws Exception {
		// For each key the tests may set: a key that existed gets its old value back, a key that
		// did not exist is removed.
		for (String key : EINSTELLUNGEN) {
			if (vorher.containsKey(key))
				B2Parameter.getInstance().setProperty(key, vorher.get(key));
			else
				B2Parameter.getInstance().remove(key);
		}
		// The journal service is stopped before the database is shut down, since saveMandant and
		// saveBuchungskreis write journal entries in the background.
		journal.destroy();
		sqlBean.get().shutdown(true);
		try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
			// No IF EXISTS here, so teardown fails loudly if the database has already gone.
			c.createStatement().execute("DROP DATABASE " + DB);
		}
	}

	/**
	 * Loads a user by the search key of mandant and user id, so the returned object holds the
	 * database values such as the id.
	 */
	private static User user(String mandant, String userid) {
		User u = new User();
		u.setMandant(mandant);
		u.setUserid(userid);
		return SQLHelper.selectSearchKey(sqlBean.get(), u, User.SKEY_MANDANT_USERID);
	}

	/**
	 * Collects the first column of every row as a string; the result set is closed through the SQL
	 * bean even when reading fails.
	 */
	private static List<String> strings(String stmt) throws Exception {
		List<String> result = new ArrayList<>();
		ResultSet rs = sqlBean.get().executeQuery(stmt, (Object[]) null);
		try {
			while (rs.next())
				result.add(rs.getString(1));
		} finally {
			sqlBean.get().close(rs);
		}
		return result;
	}

	@Test
	void gesperrterMandantLaesstFremdeNichtEntsperren() throws Exception {
		// ADMIN locks TST with a text; the returned mandant names ADMIN as the holder of the lock.
		Mandant m = mandanten.setSperre(admin, tst, "Jahresabschluss");
		assertEquals("ADMIN", m.getSperruser());
		// MADM may neither lift nor reword a lock held by ADMIN, and the message names the holder.
		ServiceException e = assertThrows(ServiceException.class, () -> mandanten.setSperre(madm, tst, null));
		assertTrue(e.getMessage().contains("durch Benutzer ADMIN gesperrt"), e.getMessage());
		assertThrows(ServiceException.class, () -> mandanten.setSperre(madm, tst, "anderer Text"));
		// ADMIN lifts the lock again, so later tests find TST unlocked.
		assertNull(mandanten.setSperre(admin, tst, null).getSperruser());
	}

	@Test
	void sperreGehoertDemHalterUndDemGlobalenAdmin() throws Exception {
		try {
			// MADM takes the free lock and, as its holder, may change the text; ADMIN can then
			// take it over and lift it.
			assertEquals("MADM", mandanten.setSperre(madm, tst, "Inventur").getSperruser());
			assertEquals("Inventur bis Freitag", mandanten.setSperre(madm, tst, "Inventur bis Freitag").getSperrtext());
			assertEquals("ADMIN", mandanten.setSperre(admin, tst, "Jahresabschluss").getSperruser());
			assertNull(mandanten.setSperre(admin, tst, null).getSperruser());
		} finally {
			// Clears both lock columns straight in the table, so TST is unlocked for later tests
			// even if an assertion above fails.
			sqlBean.get().executeUpdate("update mandanten set sperruser=null, sperrtext=null where mandant='TST'", null);
		}
	}

	@Test
	void ereignisprotokollBlaettertMitSuchmuster() throws Exception {
		// saveMandant/saveBuchungskreis protokollieren im Hintergrund (JournalWorker)
		for (int i = 0; i < 100 && journal.count(admin, "TST", null, null, null, null, null, null) < 3; i++)
			Thread.sleep(100);
		// Page size 1 gives the newest entry; passing that entry as the cursor with page size 10
		// returns the following page, whose entries must all be strictly older.
		List<Journal> erste = journal.search(admin, "TST", null, null, null, null, null, null, null, 1);
		assertEquals(1, erste.size());
		List<Journal> naechste = journal.search(admin, "TST", null, null, null, null, null, null, erste.get(0), 10);
		assertTrue(naechste.size() >= 2, naechste.toString());
		assertTrue(naechste.stream().allMatch(j -> j.getZeitstempel().compareTo(erste.get(0).getZeitstempel()) < 0));
		// At least one of the older entries has details, and getDetails must return some for it.
		Journal mitDetails = naechste.stream().filter(j -> Boolean.TRUE.equals(j.getHasdetail())).findFirst().orElseThrow();
		assertTrue(journal.getDetails(admin, mitDetails).size() > 0);
	}

	@Test
	void stapelWirdZurSuche() throws Exception {
		Buchungskreis bk = mandanten.getBuchungskreis(admin, "TST", "0001");
		// Adding one inventory number reports one added entry, and the stack then lists exactly
		// that number.
		assertEquals(1, inventar.addToStapel(admin, bk, List.of("0000000002")));
		assertEquals(List.of("0000000002"), inventar.getStapel(admin, bk).stream().map(s -> s.getNummer()).toList());
		// The stack row is stored with modus I; the query has no mandant filter, so it relies on
		// this being the only stack entry.
		assertEquals(List.of("I"), strings("select modus from stapel"));
		// Removing the number reports one removed entry and leaves the stack empty.
		assertEquals(1, inventar.removeFromStapel(admin, bk, List.of("0000000002")));
		assertTrue(inventar.getStapel(admin, bk).isEmpty());
	}

	@Test
	void downloadNurAusFreigegebenenPfaden() throws Exception {
		// Creates tmp/frei, the folder matching TST's allowed glob, with one document inside;
		// geheim.txt sits one level higher, outside the glob.
		Path frei = Files.createDirectories(tmp.resolve("frei")).resolve("doc.txt");
		Files.writeString(frei, "Hallo");
		Files.writeString(tmp.resolve("geheim.txt"), "geheim");
		FileController files = new FileController();
		ReflectionTestUtils.setField(files, "serviceProvider", sp);
		// An allowed path yields a response whose file resource points at the same file.
		assertEquals(frei, files.downloadUrlDocument(admin, "TST", frei.toString()).getBody().getFile().toPath());
		// Both a direct path outside the glob and a path that climbs out of frei with .. must be
		// refused with the same message.
		for (String pfad : new String[] {tmp.resolve("geheim.txt").toString(), frei.getParent() + "/../geheim.txt"}) {
			ServiceException e = assertThrows(ServiceException.class, () -> files.downloadUrlDocument(admin, "TST", pfad));
			assertTrue(e.getMessage().contains("nicht zum Download freigegeben"), e.getMessage());
		}
	}

	@Test
	void ohneLizenzSiehtNurDieVerwaltungDenMandanten() throws Exception {
		LizenzController controller = new LizenzController();
		ReflectionTestUtils.setField(controller, "serviceProvider", sp);
		ReflectionTestUtils.setField(controller, "objectMapper", new ObjectMapper());
		// With no license stored, the controller returns compressed JSON with an empty mandant
		// list and null name and version, which decompress turns back into text.
		assertEquals("{\"mandantList\":[],\"name\":null,\"version\":null}", B2Utils.decompress(controller.getLizenz()));
		// Without a license, mode ALL lists no mandant while mode ADMIN still lists TST.
		assertTrue(mandanten.getAllMandanten(admin, ManBuckrMode.ALL).isEmpty());
		assertEquals(List.of("TST"), mandanten.getAllMandanten(admin, ManBuckrMode.ADMIN).stream().map(Mandant::getMandant).toList());
		// A mandant administrator may not store a license.
		assertThrows(ServiceException.class, () -> lizenz.updateLizenz(madm, "{}"));
	}

	@Test
	void einstellungenEinesNichtAdminsBehaltenDieAdminSchluessel() throws Exception {
		// Reads the current settings as the global administrator; the same object is saved twice
		// below.
		InstanceInfo info = serverInfo.getServerInfo3(admin, null);
		info.setPwdMinLen(9);
		info.setWindowTitleExt("Testsystem");
		// ADMIN stores a minimum password length of 9 and the window title Testsystem.
		serverInfo.saveSettings(admin, info);
		info.setPwdMinLen(2);
		info.setWindowTitleExt("anders");
		info.setFotoMaxSize(300);
		// MADM saves the same object with other values; the assertions show that only
		// fotos.max-size is taken from this save, while PwdMinLen and WindowTitle keep ADMIN's
		// values.
		serverInfo.saveSettings(madm, info);
		// The settings are stored as one JSON-serialized Properties object in
		// btfsystem.globalparams; the test reads the first row of that table.
		Properties gespeichert = (Properties) PojoHelper.deserializeJSON2Object(Properties.class, strings("select globalparams from btfsystem").get(0));
		assertEquals("9", gespeichert.getProperty("PwdMinLen"));
		assertEquals("Testsystem", gespeichert.getProperty("WindowTitle"));
		assertEquals("300", gespeichert.getProperty("fotos.max-size"));
		// A read without a user and without a client version also reports the stored minimum
		// length of 9.
		assertEquals(9, serverInfo.getServerInfo3(null, null).getPwdMinLen());
	}

	@Test
	void veralteterClientWirdAbgewiesen() throws Exception {
		// Revisionen zählen numerisch: r9999 ist älter als die Vorgabe r17936
		assertThrows(VersionMismatchException.class, () -> serverInfo.getServerInfo3(null, "r9999"));
		// A newer revision passes, since this call has to return without an exception.
		serverInfo.getServerInfo3(null, "r20000");
	}

	@Test
	void wartungspaketExportUndImportUeberDerby() throws Exception {
		// The package jobs run under buchungskreis 0000 of TST, which is read here as stored.
		Buchungskreis bk0000 = mandanten.getBuchungskreis(admin, "TST", "0000");
		Wartungspaket wp = new Wartungspaket();
		wp.setMandant("TST");
		wp.setFlagStammdaten(true);
		wp.setFlagInventare(true);
		wp.setFlagFotos(true);
		// Prepare, process and cleanup run in this order on one job execution; the package asks
		// for master data, inventory and photos.
		run(wp, bk0000, new WartungspaketExportJobPrepareTasklet(), new WartungspaketExportJobProcessTasklet(sp, null),
				new WartungspaketExportJobCleanupTasklet(sp));
		Path zip;
		// Exactly one file is expected in DumpDir/TST after the export; the first entry found is
		// taken as the package zip.
		try (var list = Files.list(tmp.resolve("dump").resolve("TST"))) {
			zip = list.findFirst().orElseThrow();
		}
		// The export also registers the package with the service; the first listed package must
		// belong to TST, include inventory and be valid.
		Wartungspaket paket = sp.getWartungspaketService().getAllWartungspakete(admin, tst).get(0);
		assertEquals("TST", paket.getMandant());
		assertTrue(paket.isFlagInventare() && !paket.isInvalid());

		// ein Paket älterer DB-Version (create.sql ohne die letzte Version) geht über eine Derby-Datenbank
		Path alt = tmp.resolve("dump").resolve("TST").resolve("alt.zip");
		// Copies every zip entry unchanged into alt.zip, except create.sql, which loses its last
		// version.
		try (ZipFile in = new ZipFile(zip.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(alt))) {
			for (ZipEntry e : in.stream().toList()) {
				byte[] data = in.getInputStream(e).readAllBytes();
				if (e.getName().endsWith("create.sql")) {
					String sql = new String(data, StandardCharsets.UTF_8);
					// The version is the text before the first colon of the last non-blank line;
					// if that line were 57:ALTER …, last would be 57.
					String last = sql.substring(sql.stripTrailing().lastIndexOf('\n') + 1).split(":")[0];
					// Drops every line starting with that version and a colon and joins the rest
					// with a newline after each line, so the package claims an older database
					// version.
					data = sql.lines().filter(l -> !l.startsWith(last + ":")).reduce("", (a, b) -> a + b + "\n").getBytes(StandardCharsets.UTF_8);
				}
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(data);
			}
		}
		// Changes one description and deletes all photos so that the import must bring both back.
		sqlBean.get().executeUpdate("update inventar set bezeichnung='geändert' where nummer='0000000001'", null);
		sqlBean.get().executeUpdate("delete from inventarfoto", null);
		// The same package row now names alt.zip, the file with the shortened create.sql.
		paket.setFilename("alt.zip");
		run(paket, mandanten.getBuchungskreis(admin, "TST", "0000"), new WartungspaketImportJobPrepareTasklet(),
				new WartungspaketImportJobProcessTasklet(sp, new KaiSSEPublisher()), new WartungspaketImportJobCleanupTasklet(sp));

		// After the import both descriptions are as exported and the one photo row is back.
		assertEquals(List.of("Schreibtisch", "Stuhl"), strings("select bezeichnung from inventar where mandant='TST' order by nummer"));
		assertEquals(List.of("1"), strings("select count(*) from inventarfoto"));
		// TST is unlocked after the package import.
		assertNull(mandanten.getMandant(admin, "TST").getSperruser());
		// Later tests read tst, so it is reloaded after the import has written the mandant row.
		tst = mandanten.getMandant(admin, "TST");
	}

	@Test
	void dumpBehaeltSekundenbruchteileUndBlobsOhneSchluessel() throws Exception {
		AbstractSql sql = sqlBean.get();
		// A table without a primary key, with millisecond timestamps and a blob, so the dump has
		// no key to rely on.
		sql.executeUpdate("create table dumptest (name varchar(10), zeit datetime(3), daten blob)", null);
		try {
			// Two rows whose timestamps differ only in their fraction, half a second and a quarter
			// second, with one-byte blobs 1 and 2.
			sql.executeUpdate("insert into dumptest (name,zeit,daten) values (?,?,?),(?,?,?)", new Object[] {"a", Timestamp.valueOf("2024-05-06 07:08:09.5"),
					new byte[] {1}, "b", Timestamp.valueOf("2024-05-06 07:08:09.25"), new byte[] {2}});
			Path dir = Files.createDirectories(tmp.resolve("dumptest"));
			// Restricts export and import to the single table dumptest.
			SelectorList tabellen = DBDump.createSelectorList(sql, null, null, List.of("dumptest"));
			DBDump.executeExport(sql, dir.toString(), tabellen, null, true, true, Level.FINE, null);
			// The rows are deleted between export and import, so only the import can bring them
			// back.
			sql.executeUpdate("delete from dumptest", null);
			DBDump.executeImport(sql, dir.toString(), tabellen, false, false, false, Level.FINE, null);
			// Each row comes back with its three-digit fraction and its blob as hex, 01 and 02.
			assertEquals(List.of("a 2024-05-06 07:08:09.500 01", "b 2024-05-06 07:08:09.250 02"),
					strings("select concat(name,' ',zeit,' ',hex(daten)) from dumptest order by name"));
		} finally {
			// Drops the table even if an assertion fails, so it cannot show up in other dumps.
			sql.executeUpdate("drop table dumptest", null);
		}
	}

	@Test
	void mandantKopierenOhneFotosUndLoeschen() throws Exception {
		ObjectMapper om = new ObjectMapper();
		// copyFlags als Ordinalzahlen: STAMMDATEN, INVENTARE (keine FOTOS)
		String kopie = B2Utils.compress(om.writeValueAsString(new Object[][] {{"svid", tst.getId().intValue()},
				{"targetMandant", "KOP"}, {"targetBezeichnung", "Kopie"}, {"deleteAnlbuVerbindung", true},
				{"copyFlags", List.of(ManCopyFlags.STAMMDATEN.ordinal(), ManCopyFlags.INVENTARE.ordinal())}}));
		// The copy job has a single tasklet and gets only the compressed parameter besides user
		// and uid.
		run(Map.of("parameter", kopie), new MandantCopyJobProcessTasklet(sp, null, om));
		// KOP receives both of TST's buchungskreise, 0000 and 0001.
		assertEquals(List.of("0000", "0001"), strings("select buckr from buchungskreise where mandant='KOP' order by buckr"));
		// Without photos copied, both copied rows have withfoto set to a blank and no photo row
		// exists for KOP.
		assertEquals(List.of(" ", " "), strings("select withfoto from inventar where mandant='KOP'"));
		assertEquals(List.of("0"), strings("select count(*) from inventarfoto where mandant='KOP'"));

		Mandant kop = mandanten.getMandant(admin, "KOP");
		// The delete parameter has the same pair format and holds only the id of KOP.
		run(Map.of("parameter", B2Utils.compress("[[\"svid\"," + kop.getId() + "]]")), new MandantDeleteJobProcessTasklet(sp, null, om));
		// After deletion KOP can no longer be found and none of its inventory is left.
		assertNull(mandanten.getMandant(admin, "KOP"));
		assertEquals(List.of("0"), strings("select count(*) from inventar where mandant='KOP'"));
	}

	private static void run(Wartungspaket wp, Buchungskreis bk, Tasklet... tasklets) throws Exception {
		// Package jobs get the buchungskreis under key buckr and the package under key
		// wartungspaket.
		run(Map.of("buckr", bk, "wartungspaket", wp), tasklets);
	}

	/**
	 * Führt die Tasklets eines Jobs nacheinander aus, wie es der Job täte (BatchServiceImpl fehlt noch).
	 */
	private static void run(Map<String, Object> params, Tasklet... tasklets) throws Exception {
		// A LinkedHashMap keeps the parameters in insertion order: user and uid first, then the
		// caller's entries.
		Map<String, JobParameter<?>> p = new LinkedHashMap<>();
		p.put("user", new JobParameter<>(admin, User.class));
		p.put("uid", new JobParameter<>(admin.getId(), Long.class));
		// Each value is typed by its runtime class, so a null value would throw here.
		params.forEach((k, v) -> p.put(k, new JobParameter(v, v.getClass())));
		// All runs use the same job instance id 1 and name Wartungspaket, the mandant jobs too.
		JobExecution je = new JobExecution(new JobInstance(1L, "Wartungspaket"), 1L, new JobParameters(p));
		for (Tasklet t : tasklets) {
			// One step execution per tasklet, named after its class and added to the shared job
			// execution, so later tasklets can reach earlier steps through it.
			StepExecution se = new StepExecution(t.getClass().getSimpleName(), je, 1L);
			je.addStepExecutions(List.of(se));
			StepContribution c = new StepContribution(se);
			// Each tasklet is executed once; its returned RepeatStatus is ignored.
			t.execute(c, new ChunkContext(new StepContext(se)));
			// Fails the test as soon as a tasklet has set FAILED on its contribution; otherwise
			// the step is marked COMPLETED before the next one runs.
			assertTrue(c.getExitStatus().compareTo(ExitStatus.FAILED) != 0, c.getExitStatus().toString());
			se.setExitStatus(ExitStatus.COMPLETED);
		}
	}

	@Test
	void desktopClientNurWennFreigegeben() throws Exception {
		MockServletContext context = new MockServletContext();
		JnlpController jnlp = new JnlpController();
		// The controller is made with new, so its servlet context and API base path are set by
		// reflection.
		ReflectionTestUtils.setField(jnlp, "servletContext", context);
		ReflectionTestUtils.setField(jnlp, "apiBasePath", "/api");
		// The mock request keeps its default host and port, which the codebase in the JNLP text is
		// built from, together with context path /kai.
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/kai/api/jnlp");
		request.setContextPath("/kai");
		// With JNLPEnabled false the JNLP request is refused with a ServiceException.
		B2Parameter.getInstance().setProperty("JNLPEnabled", "false");
		assertThrows(ServiceException.class, () -> jnlp.getJnlp(request));

		B2Parameter.getInstance().setProperty("JNLPEnabled", "true");
		B2Parameter.getInstance().setProperty("webapp.dir", tmp.resolve("webapp").toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With the client enabled and webapp.dir set, the JNLP body is written out and read as
		// UTF-8 text.
		jnlp.getJnlp(request).getBody().writeTo(out);
		String text = out.toString(StandardCharsets.UTF_8);
		// The codebase is built from the request's host, context path and apiBasePath, and the
		// server port 80 is passed to the client as an argument.
		assertTrue(text.contains("codebase=\"http://localhost/kai/api/jnlp\"") && text.contains("<argument>server.port=80</argument>"), text);

		// A library is served from webapp.dir/api/jnlp/lib when its request path follows the JNLP
		// path; the two bytes only make a small file to return.
		Path extra = Files.createDirectories(tmp.resolve("webapp/api/jnlp/lib")).resolve("extra.jar");
		Files.write(extra, new byte[] {'P', 'K'});
		MockHttpServletRequest lib = new MockHttpServletRequest(context, "GET", "/kai/api/jnlp/lib/extra.jar");
		lib.setContextPath("/kai");
		// getLib must answer with the very file under webapp.dir.
		assertEquals(extra.toFile(), jnlp.getLib(lib).getBody().getFile());
	}
}
