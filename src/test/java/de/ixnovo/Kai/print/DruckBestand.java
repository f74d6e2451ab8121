/*
 * Builds a fresh test database and a hand-wired set of services for the print tests. The
 * constructor drops and recreates the named database and creates a KaiSQLBean from a config map
 * with a schema script. It instantiates each service and exposes them through a dynamic-proxy
 * ServiceProvider that routes getter calls by method name. Every service then receives that
 * provider and the bean. Master data is inserted through SQLHelper, and inventory rows through
 * direct SQL. Tests use sp, user and buckr, and fetch label layouts through layout.
 */
package de.ixnovo.Kai.print;

import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.anlagenService.AnlagenServiceImpl;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauServiceImpl;
import de.ixnovo.Kai.server.services.connectionService.ConnectionServiceImpl;
import de.ixnovo.Kai.server.services.documentTemplateService.DocumentTemplateServiceImpl;
import de.ixnovo.Kai.server.services.etikettenService.EtikettenServiceImpl;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefServiceImpl;
import de.ixnovo.Kai.server.services.inventarService.InventarServiceImpl;
import de.ixnovo.Kai.server.services.journalService.JournalServiceImpl;
import de.ixnovo.Kai.server.services.mandantenService.MandantenServiceImpl;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitServiceImpl;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitServiceImpl;
import de.ixnovo.Kai.server.services.rubrikService.RubrikServiceImpl;
import de.ixnovo.Kai.server.services.standortService.StandortServiceImpl;
import de.ixnovo.Kai.server.services.tabellenService.TabellenServiceImpl;
import de.ixnovo.Kai.server.services.typService.TypServiceImpl;
import de.ixnovo.Kai.server.services.userService.UserService;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;
import de.ixnovo.spring.SQLHelper;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

/**
 * Datenbank für die Drucktests: Mandant 001 mit Buchungskreis 0001, ein Raum RH/EG/101, zwei
 * Inventare darin und die Etikettentypen aus BarcodeLayout. Die Dienste sind von Hand verdrahtet
 * (ohne Spring). MariaDB: -Dkai.test.mariadb=jdbc:mariadb://host:port/
 */
public class DruckBestand {

	/** Inventaretiketten, Raumetiketten und die Dateiausgabe */
	private static final java.util.Set<String> TYPEN = java.util.Set.of("Zweckform L6105-20", "Zweckform L4776-20", "@Datei");

	/**
	 * Proxy whose getters are answered by method name from the service map, so a getter without a
	 * matching entry returns null.
	 */
	public final ServiceProvider sp;
	/**
	 * The user passed to every service call. Its mandant and userid are set in the constructor
	 * before any lookup uses it.
	 */
	public final User user = new User();
	/**
	 * Buchungskreis 0001 as read back through the Mandanten service after insertion, so it holds
	 * what the service loads rather than the object built here.
	 */
	public final Buchungskreis buckr;

	public DruckBestand(String db) throws Exception {
		// The system property overrides the server URL, and the database name is appended to it
		// further down.
		String server = System.getProperty("kai.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/");
		try (Connection c = DriverManager.getConnection(server, "root", "")) {
			// Dropping first gives every run an empty database. The name is concatenated into the
			// SQL, so it must be a plain identifier.
			c.createStatement().execute("DROP DATABASE IF EXISTS " + db);
			c.createStatement().execute("CREATE DATABASE " + db);
		}
		Map<String, String> config = new HashMap<>();
		config.put("dbClass", "ApplicationManagedDB");
		config.put("dbName", server + db);
		config.put("dbUser", "root");
		config.put("dbPassword", "");
		// Passes the schema script resource to the bean along with the connection settings above.
		config.put("dbScriptRes", "/db/create.sql");
		KaiSQLBean sqlBean = new KaiSQLBean(config);

		Map<String, AbstractKaiServiceImpl> dienste = new HashMap<>();
		// Each service is keyed as "get" plus its simple class name without "Impl". For example,
		// MandantenServiceImpl becomes getMandantenService, which is the ServiceProvider method
		// name the proxy below looks up.
		for (AbstractKaiServiceImpl s : new AbstractKaiServiceImpl[] { new MandantenServiceImpl(), new StandortServiceImpl(),
				new TypServiceImpl(), new OrgEinheitServiceImpl(), new MengenEinheitServiceImpl(), new FreifeldDefServiceImpl(),
				new AnlagenTableauServiceImpl(), new RubrikServiceImpl(), new InventarServiceImpl(), new EtikettenServiceImpl(),
				new DocumentTemplateServiceImpl(), new JournalServiceImpl(), new TabellenServiceImpl(), new AnlagenServiceImpl(), new ConnectionServiceImpl(), new de.ixnovo.Kai.server.services.lizenzService.LizenzServiceImpl() })
			dienste.put("get" + s.getClass().getSimpleName().replace("Impl", ""), s);
		// Benutzerdienst (Anmeldung, Rechte) hier nur als Vollberechtigung für alle Buchungskreise
		Permission alles = new Permission();
		alles.setP_online(2);
		// The UserService proxy answers three methods. getCompactBuckrPermissions returns the full
		// permission, getAllCompactBuckrPermissions returns it in a one-element list, and
		// getPermUser returns its first argument. Any other call returns null.
		Object benutzer = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { UserService.class },
				(p, m, a) -> m.getName().equals("getCompactBuckrPermissions") ? alles : m.getName().equals("getPermUser") ? a[0]
						: m.getName().equals("getAllCompactBuckrPermissions") ? java.util.List.of(alles) : null);
		// getSqlBean and getUserService are answered directly, and every other method name is
		// looked up in the service map.
		sp = (ServiceProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServiceProvider.class },
				(p, m, a) -> m.getName().equals("getSqlBean") ? sqlBean : m.getName().equals("getUserService") ? benutzer : dienste.get(m.getName()));
		// The services receive the provider and bean only after the proxy exists. The data setup
		// below calls services through it, so this wiring must come first.
		for (AbstractKaiServiceImpl s : dienste.values()) {
			s.setServiceProvider(sp);
			s.setSqlBean(sqlBean);
		}

		user.setMandant("001");
		user.setUserid("TEST");
		alles.setUserid("TEST");
		alles.setBuckr("");
		// insert forces mandant "001" on any pojo that has setMandant, so this permission row gets
		// it too.
		insert(alles);
		Mandant m = new Mandant();
		m.setMandant("001");
		m.setBezeichnung("Stadt Musterhausen");
		insert(m);
		// Both Buchungskreise use GenericPattern10 for inventory numbers and the same label head
		// and foot, which DruckTest looks for on the printed labels.
		for (String bk : new String[] { "0000", "0001" }) {
			Buchungskreis b = new Buchungskreis();
			b.setMandant("001");
			b.setBuckr(bk);
			b.setBezeichnung(bk.equals("0000") ? "Zentrale Stammdaten" : "Rathaus");
			b.setInvnumformatclass(de.ixnovo.Kai.formatter.GenericPattern10.class.getName());
			b.setBarcodehead("Stadt Musterhausen");
			b.setBarcodefoot("Eigentum der Stadt");
			b.setBezeichnunggebaeude("Gebäude");
			b.setBezeichnunggebaeude2("Gebäude");
			b.setBezeichnungetage("Etage");
			b.setBezeichnungetagen("Etagen");
			b.setBezeichnungraum("Raum");
			b.setBezeichnungraeume("Räume");
			insert(b);
		}
		// Must follow the inserts, since the Buchungskreis is read from the database through the
		// service.
		buckr = sp.getMandantenService().getBuchungskreis(user, "001", "0001");

		Standort1 s1 = new Standort1();
		s1.setMandant("001");
		s1.setBuckr("0001");
		s1.setStandort1("RH");
		s1.setBezeichnung("Rathaus am Markt");
		insert(s1);
		Standort2 s2 = new Standort2();
		s2.setMandant("001");
		s2.setBuckr("0001");
		s2.setStandort1("RH");
		s2.setStandort2("EG");
		s2.setBezeichnung("Erdgeschoss");
		insert(s2);
		Standort3 s3 = new Standort3();
		s3.setMandant("001");
		s3.setBuckr("0001");
		s3.setStandort1("RH");
		s3.setStandort2("EG");
		s3.setStandort3("101");
		s3.setBezeichnung("Bürgerbüro");
		insert(s3);
		// Inventare speichert sonst der Nachrichtendienst (INVPUT), hier direkt in die Tabelle
		for (String[] i : new String[][] { { "4711", "Schreibtisch Eiche" }, { "4712", "Rollcontainer" } })
			sp.getSqlBean().get().executeUpdate("insert into inventar (mandant,haushalt,nummer,bezeichnung,gebaeude,etage,raum,menge) values(?,?,?,?,?,?,?,?)",
					new Object[] { "001", "0001", i[0], i[1], "RH", "EG", "101", BigDecimal.ONE });

		// Etikettentypen, -layouts und -positionen wie sie der Client aus den Vorgaben anlegt
		EtikettenServiceImpl eti = (EtikettenServiceImpl) dienste.get("getEtikettenService");
		// The label service lists the predefined types, layouts and positions. Only those whose
		// type is in TYPEN are stored, and insert sets their mandant to "001" on the way.
		for (EtikettenTyp t : eti.getAllEtikettenTypen(user, null, false, BarcodeMode.ALL))
			if (TYPEN.contains(t.getEtityp()))
				insert(t);
		for (EtikettenLayout l : eti.getAllEtikettenLayouts(user, null, false, BarcodeMode.ALL))
			if (TYPEN.contains(l.getEtityp()))
				insert(l);
		for (EtikettenPosition p : eti.getAllEtikettenPositionen(user, null, false))
			if (TYPEN.contains(p.getEtityp()))
				insert(p);
	}

	/**
	 * Reflection sets mandant "001" on any pojo with setMandant(String). Classes without that
	 * method are inserted unchanged, because only NoSuchMethodException is caught.
	 */
	private void insert(Object pojo) throws Exception {
		try {
			pojo.getClass().getMethod("setMandant", String.class).invoke(pojo, "001");
		} catch (NoSuchMethodException e) {
		}
		SQLHelper.insert(sp.getSqlBean().get(), pojo);
	}

	/**
	 * Fetches a stored label layout by type and layout name for the shared user and Buchungskreis
	 * 0001.
	 */
	public EtikettenLayout layout(String etityp, String etilay) {
		return sp.getEtikettenService().getEtikettenLayout(user, buckr, etityp, etilay);
	}
}
