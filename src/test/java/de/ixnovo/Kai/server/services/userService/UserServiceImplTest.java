/*
 * Tests UserServiceImpl rules on a MariaDB database that is dropped and recreated before the tests
 * run. Setup wires the user, journal and permission services to one shared KaiSQLBean and
 * provider, then logs in as admin, who performs all administrative calls. neuerBenutzer() creates
 * each user with the start password "start1", and login() encrypts plain passwords the same way
 * before each login attempt. The tests cover failed-login counting and lockout, password rules and
 * history, expiry, the controller's handling of locked users, compact permissions per
 * buchungskreis, org-unit checks and Excel import. Each test uses its own userid, so the shared
 * database holds no conflicting rows.
 */
package de.ixnovo.Kai.server.services.userService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.exception.PasswordExpiredException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.controller.UserController;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsServiceImpl;
import de.ixnovo.Kai.server.services.journalService.JournalService;
import de.ixnovo.Kai.server.services.journalService.JournalServiceImpl;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitServiceImpl;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Regeln von UserServiceImpl auf einer eigenen MariaDB-Datenbank, die /db/create.sql anlegt
 * (-Dkai.test.mariadb=jdbc:mariadb://host:port/, Vorgabe 127.0.0.1:3306, root ohne Passwort).
 */
class UserServiceImplTest {

	private static final String SERVER = System.getProperty("kai.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/");
	private static final String DB = "kai_test_user";

	private static final UserServiceImpl userService = new UserServiceImpl();
	private static final JournalServiceImpl journalService = new JournalServiceImpl();
	private static final BerechtigungsServiceImpl berechtigungsService = new BerechtigungsServiceImpl();
	private static KaiSQLBean sqlBean;
	private static ServiceProvider sp;
	/**
	 * This user is logged in once during setup and acts as the operator for every insert, reset
	 * and listing.
	 */
	private static User admin;

	@BeforeAll
	static void datenbank() throws Exception {
		try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
			c.createStatement().execute("CREATE DATABASE " + DB);
		}
		sqlBean = new KaiSQLBean();
		sqlBean.setDbClass("ApplicationManagedDB");
		sqlBean.setDbName(SERVER + DB);
		sqlBean.setDbUser("root");
		sqlBean.setDbPassword("");
		sqlBean.setDbScriptRes("/db/create.sql");
		sp = new ServiceProvider() {
			@Override public KaiSQLBean getSqlBean() { return sqlBean; }
			@Override public UserService getUserService() { return userService; }
			@Override public JournalService getJournalService() { return journalService; }
			@Override public BerechtigungsService getBerechtigungsService() { return berechtigungsService; }
		};
		for (var s : List.of(userService, journalService, berechtigungsService)) {
			s.setSqlBean(sqlBean);
			s.setServiceProvider(sp);
		}
		// Setup depends on an admin account that already exists in the freshly built database,
		// with this password.
		admin = userService.login("", "admin", B2Utils.encryptAES("kaiadmin"), false);
	}

	@AfterAll
	static void aufraeumen() throws Exception {
		journalService.destroy();
		sqlBean.get().shutdown(true);
		try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
			c.createStatement().execute("DROP DATABASE " + DB);
		}
	}

	/**
	 * perms may be null. The returned user carries the id that later lookups use.
	 */
	private static User neuerBenutzer(String userid, String mandant, List<Permission> perms) {
		User u = new User();
		u.setMandant(mandant);
		u.setUserid(userid);
		u.setName(userid);
		u.setPasswd(B2Utils.encryptAES("start1"));
		return userService.insertUser(admin, u, perms);
	}

	private static User login(String realm, String userid, String pw) {
		// The userid is matched regardless of case: users are created as "hans" or "alt" and found
		// as "HANS" or "ALT", and the SQL updates below address the uppercase form.
		return userService.login(realm, userid, B2Utils.encryptAES(pw), false);
	}

	@Test
	void falschesPasswortWirdGezaehltUndSperrtAbMaxFaultLogin() throws Exception {
		User hans = neuerBenutzer("hans", "", null);
		// Each wrong attempt returns the same generic message and raises faultylogin by one, so
		// after round i the stored counter is i.
		for (int i = 1; i <= 3; i++) {
			ServiceException e = assertThrows(ServiceException.class, () -> login("", "HANS", "falsch"));
			assertEquals("Benutzer oder Passwort ungültig.", e.getMessage());
			assertEquals(i, userService.getUserById(admin, hans.getId()).getFaultylogin());
		}
		// ab MaxFaultLogin (3) hilft auch das richtige Passwort nicht mehr
		ServiceException e = assertThrows(ServiceException.class, () -> login("", "HANS", "start1"));
		assertTrue(e.getMessage().contains("gesperrt"), e.getMessage());
		// After the reset, a login in realm M1 succeeds, clears the counter and records a
		// successful login.
		userService.resetFaultyLogin(admin, hans);
		User ok = login("M1", "hans", "start1");
		assertEquals(0, ok.getFaultylogin());
		assertTrue(ok.getLastloginok());
	}

	@Test
	void passwortRegelnBeimAendern() throws Exception {
		User grete = neuerBenutzer("grete", "", null);
		User self = login("", "GRETE", "start1");
		assertThrows(ServiceValidationException.class, () -> userService.changePassword(self, grete, B2Utils.encryptAES("kurz")));
		// PwdStrong is a global parameter. It is removed in finally so that later tests run under
		// the default rules.
		B2Parameter.getInstance().setProperty("PwdStrong", "true");
		try {
			// With PwdStrong set, a password made only of letters is rejected, while "neu-123" is
			// accepted.
			assertThrows(ServiceValidationException.class, () -> userService.changePassword(self, grete, B2Utils.encryptAES("nurbuchstaben")));
			userService.changePassword(self, grete, B2Utils.encryptAES("neu-123"));
		} finally {
			B2Parameter.getInstance().remove("PwdStrong");
		}
		// die letzten Passwörter sind gesperrt, das alte gilt nicht mehr
		assertThrows(ServiceValidationException.class, () -> userService.changePassword(self, grete, B2Utils.encryptAES("start1")));
		assertThrows(ServiceException.class, () -> login("", "GRETE", "start1"));
		// Logging in with "NEU-123" succeeds although the password was set as "neu-123", so this
		// login path does not tell upper and lower case apart.
		assertEquals(grete.getId(), login("", "GRETE", "NEU-123").getId());
		// fremde Passwörter ändert nur, wer die Benutzer verwalten darf
		assertThrows(ServiceValidationException.class, () -> userService.changePassword(self, admin, B2Utils.encryptAES("anders1")));
	}

	@Test
	void abgelaufenesPasswort() throws Exception {
		neuerBenutzer("alt", "", null);
		// The date is set 181 days into the past. The L suffix keeps the product in long
		// arithmetic, because 181 days in milliseconds, 15,638,400,000, exceeds the int range.
		sqlBean.get().executeUpdate("update benutzer set pwddate=? where userid=?",
				new Object[]{new java.sql.Timestamp(System.currentTimeMillis() - 181L * 24 * 60 * 60 * 1000), "ALT"});
		assertThrows(PasswordExpiredException.class, () -> login("", "ALT", "start1"));
	}

	@Test
	void benutzerlisteMitUndOhneGesperrte() throws Exception {
		neuerBenutzer("weg", "", null);
		// The gesperrt flag is set directly in the table, bypassing the service.
		sqlBean.get().executeUpdate("update benutzer set gesperrt=? where userid=?", new Object[]{true, "WEG"});
		UserController controller = new UserController();
		// The controller is created without a container, so its serviceProvider field is filled in
		// by reflection.
		ReflectionTestUtils.setField(controller, "serviceProvider", sp);
		// users/getAllUserPerMandant?mandantId=0&includeDeleted=...
		assertTrue(controller.getAllUserPerMandant(admin, 0L, true).stream().anyMatch(u -> u.getUserid().equals("WEG")));
		assertTrue(controller.getAllUserPerMandant(admin, 0L, false).stream().noneMatch(u -> u.getUserid().equals("WEG")));
	}

	@Test
	void kompakteBerechtigungenJeBuchungskreis() throws Exception {
		// M2 receives two buchungskreise and M3 one, so the compact list has three targets.
		sqlBean.get().executeUpdate("insert into buchungskreise (mandant, buckr, bezeichnung) values ('M2','0000','Z'),('M2','0100','B'),('M3','0000','Z')", null);
		// The permission rows are a global row ("", "") with 1/0/0, a mandant row for M2 with
		// 2/1/1, and a specific row for M2/0100 with 3/2/0.
		User ute = neuerBenutzer("ute", "", List.of(
				permission("", "", 1, 0, 0), permission("M2", "", 2, 1, 1), permission("M2", "0100", 3, 2, 0)));
		List<Permission> compact = userService.getAllCompactBuckrPermissions(admin, ute, ManBuckrMode.ALL);
		// speziellste Zeile je Buchungskreis, Administrationsrecht aus der Mandantenstufe
		assertEquals("[M2/0000 2 1 1, M2/0100 3 2 1, M3/0000 1 0 0]", compact.stream()
				.map(p -> p.getMandant() + "/" + p.getBuckr() + " " + p.getP_online() + " " + p.getP_offline() + " " + p.getP_admin()).sorted().toList().toString());
		// In SYNC mode only one of the three buchungskreise remains.
		assertEquals(1, userService.getAllCompactBuckrPermissions(admin, ute, ManBuckrMode.SYNC).size());
		Buchungskreis m3 = new Buchungskreis();
		m3.setMandant("M3");
		m3.setBuckr("0000");
		// M3 has only the global row, whose offline right is 0. The OFFLINE lookup therefore
		// returns null, while ALL still returns a row.
		assertNull(userService.getCompactBuckrPermissions(admin, ute, m3, ManBuckrMode.OFFLINE));
		assertNotNull(userService.getCompactBuckrPermissions(admin, ute, m3, ManBuckrMode.ALL));
	}

	@Test
	void orgeinheitBerechtigtWennEinEintragPasst() throws Exception {
		sqlBean.get().executeUpdate("insert into buchungskreise (mandant, buckr, bezeichnung) values ('M5','0000','Z')", null);
		Permission p = permission("M5", "", 2, 0, 0);
		// The org-unit values are patterns. "B1" does not match "A%" but does match "B%" of the
		// second entry.
		p.setOe01("A%");
		p.setOe02("B%");
		p.setBe02("01");
		User olaf = neuerBenutzer("olaf", "", List.of(p));
		OrgEinheitServiceImpl orgEinheiten = new OrgEinheitServiceImpl();
		orgEinheiten.setSqlBean(sqlBean);
		orgEinheiten.setServiceProvider(sp);
		Buchungskreis m5 = new Buchungskreis();
		m5.setMandant("M5");
		m5.setBuckr("0000");
		try {
			// wie in den Listen genügt ein passender Eintrag (hier der zweite)
			assertTrue(orgEinheiten.checkOrgeinheitBereichBerechtigung(olaf, m5, "B1", "01", true));
			// "02" does not match be02 "01", so the check fails.
			assertFalse(orgEinheiten.checkOrgeinheitBereichBerechtigung(olaf, m5, "B1", "02", false));
		} finally {
			// The extra buchungskreis is deleted in finally. The user olaf stays in the database.
			sqlBean.get().executeUpdate("delete from buchungskreise where mandant='M5'", null);
		}
	}

	@Test
	void excelImportLegtBenutzerMitRechtenAn() throws Exception {
		byte[] xlsx;
		// The workbook is built in memory, with a header row and one data row on each sheet.
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			zeilen(wb.createSheet("Benutzer"), new String[]{"Userid", "Name", "Passwort"}, new String[]{"imp", "Importiert", "start1"});
			// The permission row refers to the user as "IMP", while the Benutzer sheet gives
			// "imp".
			zeilen(wb.createSheet("Zugriffsrechte"), new String[]{"Mandant", "Userid", "Buckr", "Online", "Administration"}, new String[]{"M4", "IMP", "", "2", "0"});
			wb.write(out);
			xlsx = out.toByteArray();
		}
		// INSUPD inserts users that are missing and updates users that already exist.
		userService.excelImport(admin, null, xlsx, ImportMode.INSUPD, null);
		User imp = login("M4", "IMP", "start1");
		assertEquals("Importiert", imp.getName());
		assertEquals("[M4 2]", userService.getAllPermissionsPerUser(admin, imp).stream().map(p -> p.getMandant() + " " + p.getP_online()).toList().toString());
		// ein zweiter Lauf ändert den vorhandenen Benutzer
		userService.excelImport(admin, null, xlsx, ImportMode.INSUPD, null);
		// Running the import a second time must not create a second IMP.
		assertEquals(1, userService.getAllUserPerMandant(admin, null, false).stream().filter(u -> u.getUserid().equals("IMP")).count());
	}

	private static void zeilen(Sheet sheet, String[]... zeilen) {
		// Array r becomes sheet row r, and every value is written as a string cell.
		for (int r = 0; r < zeilen.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < zeilen[r].length; c++)
				row.createCell(c).setCellValue(zeilen[r][c]);
		}
	}

	private static Permission permission(String mandant, String buckr, int online, int offline, int admin) {
		Permission p = new Permission();
		p.setMandant(mandant);
		p.setBuckr(buckr);
		p.setP_online(online);
		p.setP_offline(offline);
		p.setP_admin(admin);
		return p;
	}
}
