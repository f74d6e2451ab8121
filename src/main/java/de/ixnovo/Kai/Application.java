/*
 * Dispatches incoming byte messages to transaction handlers kept in a map keyed by transaction
 * code, or by code plus operation, and runs each inside one database transaction before writing
 * the prefix with return code and message ahead of the optional response group. Static tables bind
 * cache names to the table they belong to. A static version map, shared by every instance in the
 * JVM, counts changes per mandant and cache; CACHE requests read and bump these counts. Static
 * maintenance methods convert stored asset tableaus to the version of bundled XML definitions and
 * clear orphaned permissions, inventory assignments and photo flags. init must run before
 * converse, because it creates the SQL handle; reset drops that handle and the journal worker.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.AbiBereichCache;
import de.ixnovo.Kai.cache.AbiStammCache;
import de.ixnovo.Kai.cache.AnlTableauCache;
import de.ixnovo.Kai.cache.AnlTableauFieldCache;
import de.ixnovo.Kai.cache.BereichCache;
import de.ixnovo.Kai.cache.ConnectionCache;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.EtiLayCache;
import de.ixnovo.Kai.cache.EtiPosCache;
import de.ixnovo.Kai.cache.EtiTypCache;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.GebaeudeCache;
import de.ixnovo.Kai.cache.HTypenCache;
import de.ixnovo.Kai.cache.InvNumCache;
import de.ixnovo.Kai.cache.LayoutCache;
import de.ixnovo.Kai.cache.MengeneinheitCache;
import de.ixnovo.Kai.cache.OrgeinheitCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.cache.RubrikCache;
import de.ixnovo.Kai.cache.TabellenCache;
import de.ixnovo.Kai.cache.UTypenCache;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.spring.server.SQLBean;

import java.io.InputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPathFactory;

/**
 * The Kai server application behind the IpLen10Service (de.ixnovo.Kai.Application, created by name
 * from the applID "Kai"). It answers the byte messages of B2Connection.anfragen3: reads MsgPrefix3
 * and the request, runs the transaction named by tranZustand/opeCode against the database and
 * writes MsgPrefix3 (returnCode, fehlermeldung) and the response. The static blocks below fill the
 * cache tables and log the server version once, when the class is loaded.
 */
public class Application extends AbstractApplication implements B3MessageListener
{
	// Namen der Caches
	public static final String ABBIBEREICH_CACHENAME = AbiBereichCache.class.getSimpleName();
	public static final String ABISTAMM_CACHENAME = AbiStammCache.class.getSimpleName();
	public static final String ANLTAB_CACHENAME = AnlTableauCache.class.getSimpleName();
	public static final String ANLTABFIELDS_CACHENAME = AnlTableauFieldCache.class.getSimpleName();
	public static final String BEREICH_CACHENAME = BereichCache.class.getSimpleName();
	public static final String CONNECTION_CACHENAME = ConnectionCache.class.getSimpleName();
	public static final String ETAGE_CACHENAME = EtageCache.class.getSimpleName();
	public static final String ETITYP_CACHENAME = EtiTypCache.class.getSimpleName();
	public static final String ETILAY_CACHENAME = EtiLayCache.class.getSimpleName();
	public static final String ETIPOS_CACHENAME = EtiPosCache.class.getSimpleName();
	public static final String FREEITEMSDEF_CACHENAME = FreeItemCache.class.getSimpleName();
	public static final String GANGLISTE_CACHENAME = GangCache.class.getSimpleName();
	public static final String GEBAEUDE_CACHENAME = GebaeudeCache.class.getSimpleName();
	public static final String LAYOUT_CACHENAME = LayoutCache.class.getSimpleName();
	public static final String HAUPTTYPEN_CACHENAME = HTypenCache.class.getSimpleName();
	public static final String MENGENEINHEITEN_CACHENAME = MengeneinheitCache.class.getSimpleName();
	public static final String ORGEINHEITEN_CACHENAME = OrgeinheitCache.class.getSimpleName();
	public static final String RAUM_CACHENAME = RaumCache.class.getSimpleName();
	public static final String RAUMLISTE_CACHENAME = RaumListeCache.class.getSimpleName();
	/**
	 * Unlike its neighbours, this name is a fixed string rather than the simple name of a cache
	 * class.
	 */
	public static final String STAPEL_CACHENAME = "StapelCache";
	public static final String TABELLEN_CACHENAME = TabellenCache.class.getSimpleName();
	public static final String UNTERTYPEN_CACHENAME = UTypenCache.class.getSimpleName();
	public static final String ZAEHLLISTE_CACHENAME = ZaehllisteCache.class.getSimpleName();
	public static final String INVNUM_CACHENAME = InvNumCache.class.getSimpleName();

	// mandantenabhängige Caches und ihre Tabellenbindung
	public static final Map<String, String> MANDANTEN_CACHE_NAMES = new HashMap<>();
	// mandantenunabhängige Caches
	public static final List GLOBAL_CACHE_NAMES = new ArrayList();
	
	static {
		// Mandanten Cache Name/Tabellenbindung
		MANDANTEN_CACHE_NAMES.put(ABBIBEREICH_CACHENAME, "ABIBEREICH");
		// Several caches share one table, e.g. three caches bind to ETIKETTEN. Every key put here
		// is also reported by cache(), so adding a cache name makes it appear as a version entry
		// in each CACHE response.
		MANDANTEN_CACHE_NAMES.put(ABISTAMM_CACHENAME, "ABISTAMM");
		MANDANTEN_CACHE_NAMES.put(ANLTAB_CACHENAME, "ANLAGENTABLEAU");
		MANDANTEN_CACHE_NAMES.put(ANLTABFIELDS_CACHENAME, "ANLAGENTABLEAU");
		MANDANTEN_CACHE_NAMES.put(BEREICH_CACHENAME, "ORGEINHEITEN");
		MANDANTEN_CACHE_NAMES.put(CONNECTION_CACHENAME, "CONNECTION");
		MANDANTEN_CACHE_NAMES.put(ETAGE_CACHENAME, "STANDORTE");
		MANDANTEN_CACHE_NAMES.put(ETITYP_CACHENAME, "ETIKETTEN");
		MANDANTEN_CACHE_NAMES.put(ETILAY_CACHENAME, "ETIKETTEN");
		MANDANTEN_CACHE_NAMES.put(ETIPOS_CACHENAME, "ETIKETTEN");
		MANDANTEN_CACHE_NAMES.put(FREEITEMSDEF_CACHENAME, "FREIFELDDEF");
		MANDANTEN_CACHE_NAMES.put(GANGLISTE_CACHENAME, "GANGLISTE");
		MANDANTEN_CACHE_NAMES.put(GEBAEUDE_CACHENAME, "STANDORTE");
		MANDANTEN_CACHE_NAMES.put(LAYOUT_CACHENAME, "NOCACHE");
		MANDANTEN_CACHE_NAMES.put(HAUPTTYPEN_CACHENAME, "TYPEN");
		MANDANTEN_CACHE_NAMES.put(INVNUM_CACHENAME, "INVENTAR");
		MANDANTEN_CACHE_NAMES.put(MENGENEINHEITEN_CACHENAME, "MENGENEINHEITEN");
		MANDANTEN_CACHE_NAMES.put("MusterCache", "MUSTER");
		MANDANTEN_CACHE_NAMES.put(ORGEINHEITEN_CACHENAME, "ORGEINHEITEN");
		MANDANTEN_CACHE_NAMES.put(RAUM_CACHENAME, "STANDORTE");
		MANDANTEN_CACHE_NAMES.put(RAUMLISTE_CACHENAME, "RAUMLISTE");
		MANDANTEN_CACHE_NAMES.put(RubrikCache.class.getSimpleName(), "RUBRIKEN");
		MANDANTEN_CACHE_NAMES.put(STAPEL_CACHENAME, "STAPEL");
		MANDANTEN_CACHE_NAMES.put(TABELLEN_CACHENAME, "TABELLEN");
		MANDANTEN_CACHE_NAMES.put(UNTERTYPEN_CACHENAME, "TYPEN");
		MANDANTEN_CACHE_NAMES.put(ZAEHLLISTE_CACHENAME, "ZAEHLLISTE");
	}
	
	private static int masterCacheVersion = 0;
	/**
	 * Keys are "mandant/cacheName", values Integer counts. All access synchronizes on the map
	 * itself. The counts live only in memory, so each starts again from an absent entry, read as
	 * 0, after the class is reloaded.
	 */
	private static Map cacheVersions = new HashMap();
	private static Set isKaiDBChecked = new HashSet();
	private static Set isKaiDBCheckedIsRunning = new HashSet();
	private static Map supportPackagerThreads = new HashMap();
	
	static {
        B2Protocol.getInstance().severe("Kai Server (Version 03.00" + Methods.getImplVersion() + ")");
	}

    // Statuskonstanten
    private static int STAT_ALL = 0;
    private static int STAT_COUNTED = 1;
    private static int STAT_NOTCOUNTED = 2;
    private static int STAT_READY = 3;
    private static int STAT_NOTREADY = 4;
    private static int STAT_UNBEKANNT = 5;
    private static int STAT_ABGANG = 6;
    private static int STAT_UNGEKLAERT = 7;
    private static int STAT_NEU = 8;
    private static int STAT_IGNORED = 9;
    private static int STAT_NEUIGNORED = 10;

    // Formelwerte für neue SAP-Felder bei der Konvertierung älterer Tableaus
    private static Map sapDepAreaList = new HashMap();

    static {
        // Replaces the map from the field initializer. Keys are field names, values the constant
        // that becomes a quoted formula, e.g. a new field A0409 gets formula "\"20\"".
        sapDepAreaList = new HashMap();
        sapDepAreaList.put("A0359", "01");
        sapDepAreaList.put("A0409", "20");
        sapDepAreaList.put("A0459", "21");
        sapDepAreaList.put("A0509", "11");
        sapDepAreaList.put("A0559", "51");
        sapDepAreaList.put("A0609", "56");
        sapDepAreaList.put("A0659", "71");
        sapDepAreaList.put("A0709", "02");
        sapDepAreaList.put("A0759", "15");
    }

    /**
     * Walks the anltab rows of one mandant, or of all mandants when mandant is null. For each row
     * it loads the bundled XML definition for its applid and applmode and rebuilds the stored
     * field definitions whenever the version attribute differs from the stored version. Rows
     * without a matching resource are skipped. SneakyThrows lets checked SQL and XML exceptions
     * escape without a throws clause.
     */
    @SneakyThrows
    public static void updateAnlTab(AbstractSql sql, String mandant)
    {
   		B2Protocol.getInstance().startTimer(Level.WARNING, "Versionsprüfung Anlagen-Tableaus");
		// One instance is reused for all rows, because setContent overwrites it with each row.
		DtaAnlTab a = new DtaAnlTab();
   		ResultSet rs;
		if (mandant == null)
			rs = sql.executeQuery("select "+a.getSelectString()+" from anltab order by mandant", null);
		else
			rs = sql.executeQuery("select "+a.getSelectString()+" from anltab where mandant=? order by mandant", new Object[] {mandant});
		try {
			while (rs.next()) {
				// Checked once per row so a caller can cancel the thread; the exception passes
				// through the catch below, which logs and rethrows it, and finally still closes
				// the result set.
				if (Thread.currentThread().isInterrupted()) {
					throw new RuntimeException("Vorgang abgebrochen.");
				}
				a.setContent(rs);
				String applId = a.data.applid.toString().trim();
				String applMode = a.data.applmode.toString().trim().toLowerCase();
				// Example: applid "sapa" and applmode "ABC " give the resource path
				// "/anlbu/sapa/abc.xml".
				InputStream is = Methods.class.getResourceAsStream("/anlbu/"+applId+"/"+applMode+".xml");
				if (is != null) {
					// Closes the stream when the block ends, whether or not conversion happens.
					try (is) {
						SAXBuilder sb = new SAXBuilder();
						Document xml = sb.build(is);
						// A missing version attribute makes Integer.valueOf throw a
						// NumberFormatException, which aborts the whole walk, not just this row.
						Integer newVersion = Integer.valueOf(xml.getRootElement().getAttributeValue("version"));
						int newVersionValue = newVersion.intValue();
						int oldVersionValue = a.data.version.getContent();
						// Any difference triggers conversion, a lower XML version as well as a
						// higher one.
						if (oldVersionValue != newVersionValue) {
							B2Protocol.getInstance().warning("Anlagen-Tableau "+a.pKey.manHH.mandant.toString().trim()+"/"+a.pKey.manHH.haushalt.toString().trim()+"/"+a.pKey.tabname.toString().trim()+" wird von Version "+
									a.data.version.toString().trim()+" nach Version "+newVersionValue+" konvertiert.");
							Map fields = new TreeMap();
							DtaAnlTabField f = new DtaAnlTabField();
							ResultSet rsfe = sql.executeQuery("select " + f.getSelectString() + " from anltabfields where "
									+ f.pKey.tabKey.getWhereString(), new Object[] { a.pKey });
							try {
								while (rsfe.next()) {
									// A fresh object per row is required because the map keeps
									// references; reusing f would leave every entry pointing at
									// the last row.
									f = new DtaAnlTabField();
									f.setContent(rsfe);
									fields.put(f.pKey.fieldName.toString(), f);
								}
							} finally {
								sql.close(rsfe);
							}
							// Selects every feld element at any depth, in document order.
							List<Element> fe = XPathFactory.instance().compile("//feld", Filters.element()).evaluate(xml);
							// Felddefinitionen aktualisieren
							Map insertFields = new TreeMap();
							for (Element element : fe) {
								// Each XML field becomes a new definition. If a stored field of
								// the same name exists, the user's settings are then carried over
								// onto it.
								f = XML.createDtaAnlTabFieldFromXml(a.pKey, element);
								DtaAnlTabField existing = (DtaAnlTabField) fields.get(f.pKey.fieldName.toCompareString());
								if (existing != null) {
									// Wenn bei den Modusfeldern nicht ismodeprotected=="X" steht und es bereits in der Datenbank vorhanden ist, dann soll immer die
									// Benutzereinstellung übernommen werden.
									boolean mustUpdate = false;
									// The stored mode is kept unless the attribute is exactly "X":
									// absent, empty or "x" all copy the stored value.
									Attribute a2 = element.getAttribute("ismodeprotected");
									if (a2 == null)
										mustUpdate = true;
									else if (!a2.getValue().equals("X"))
										mustUpdate = true;
									if (mustUpdate) {
										// Modus übernehmen
										f.data.modus.copyFrom(existing.data.modus);
									}
									
									mustUpdate = false;
									// The same rule applies to the category, controlled by
									// isquelleprotected.
									a2 = element.getAttribute("isquelleprotected");
									if (a2 == null)
										mustUpdate = true;
									else if (!a2.getValue().equals("X"))
										mustUpdate = true;
									if (mustUpdate) {
										f.data.kategorie.copyFrom(existing.data.kategorie);
									}
									
									// Formula, values and source keep their stored content
									// whenever it is non-empty, regardless of any protection
									// attribute.
									if (!existing.data.formel.isContentEmpty()) {
										f.data.formel.copyFrom(existing.data.formel);
									}
									if (!existing.data.werte.isContentEmpty()) {
										f.data.werte.copyFrom(existing.data.werte);
									}
									
									if (!existing.data.source.isContentEmpty()) {
										f.data.source.copyFrom(existing.data.source);
									}
									insertFields.put(f.pKey.fieldName.toString(), f);
								} else {
									// Only for fields that are new to the tableau: in sapa or sap3
									// tableaus stored below version 20120120, names listed in
									// sapDepAreaList become formula fields with a constant.
									// Example: stored version 20110101 and a new field A0359 give
									// category "Formel" and formula "\"01\"".
									if (oldVersionValue < 20120120 &&
											(a.data.applid.toString().trim().equals("sapa") || a.data.applid.toString().trim().equals("sap3"))) {
										 String key = f.pKey.fieldName.toString().trim();
										 String area = (String) sapDepAreaList.get(key);
										 if (area != null) {
											 f.data.kategorie.fromExternalString("Formel");
											 f.data.formel.fromExternalString("\""+area+"\"");
										 }
									}
									// The TreeMap makes inserts run in field-name order. A feld
									// name repeated in the XML keeps only its last definition.
									insertFields.put(f.pKey.fieldName.toString(), f);
								}
							}
							// alte Feldbeschreibung löschen
							sql.executeUpdate("delete from anltabfields where "+a.pKey.getWhereString()+" and not (fieldname like 'Z%')", new Object[] {a.pKey});
							// Felder mit neuem Format einfügen
							for (DtaAnlTabField field : (Collection<DtaAnlTabField>) insertFields.values()) {
								// bei Zusatzfeldern in den Werten vorhandene Felder löschen
								if (field.pKey.fieldName.toString().trim().startsWith("Z"))
									sql.executeUpdate("delete from anltabfields where "+field.pKey.getWhereString(), new Object[] {field.pKey});
								// Feld einfügen
								sql.executeUpdate("insert into anltabfields "+field.getInsertString(), new Object[] {field});
							}
                            // Neue Versionsnummer
							sql.executeUpdate("update anltab set version=? where "+a.pKey.getWhereString(), new Object[] {newVersion, a.pKey});
							// Reached only after the delete, all inserts and the version update
							// have returned. Stored fields starting with Z survive the bulk
							// delete, while a Z field defined in the XML first has its stored row
							// removed individually and is then inserted fresh.
							B2Protocol.getInstance().warning("Anlagen-Tableau "+a.pKey.manHH.mandant.toString().trim()+"/"+a.pKey.manHH.haushalt.toString().trim()+"/"+a.pKey.tabname.toString().trim()+" erfolgreich konvertiert.");
						}
					}
				}
			}
    	} catch (Exception e) {
    		// Logs and rethrows unchanged. This method neither begins nor rolls back a transaction
    		// itself, so rows converted before the failure are left to the caller's transaction
    		// handling.
    		B2Protocol.getInstance().printError(e);
    		throw e;
    	} finally {
    		// Runs on every exit path, so the outer result set is closed and the timer stopped
    		// even after an interruption or an error.
    		sql.close(rs);
			B2Protocol.getInstance().stopTimer(Level.WARNING, "Versionsprüfung Anlagen-Tableaus");
    	}
    }
    
    /**
     * Deletes permission rows whose user exists neither in the same mandant nor under the empty
     * mandant bound as the parameter, so users with an empty mandant keep their permissions in
     * every mandant. Derby, SQLite and Oracle get a correlated NOT EXISTS; other databases get the
     * equivalent multi-table DELETE with a LEFT JOIN.
     */
    @SneakyThrows
    public static void cleanUpPermissions(AbstractSql sql) {
    	if (sql.getDataBaseType().equals("Derby") || sql.getDataBaseType().equals("SQLite") || sql.getDataBaseType().equals("Oracle"))
    		sql.executeUpdate("DELETE from permissions WHERE NOT EXISTS (SELECT 1 FROM benutzer b WHERE (b.mandant=permissions.mandant OR b.mandant=?) AND b.userid=permissions.userid)", new Object[] {""});
    	else
    		sql.executeUpdate("DELETE p FROM permissions p LEFT JOIN benutzer b ON (b.mandant=p.mandant OR b.mandant=?) and b.userid=p.userid where b.mandant is null", new Object[] {""});
    }
    
    /**
     * Clears the non-empty ABI number of inventory rows of the mandant whose number has no
     * abistamm row in the same mandant and haushalt. The update count is logged only when it is
     * positive.
     */
    @SneakyThrows
    public static void cleanUpInventuren(AbstractSql sql, String mandant) {
	    // Inventare ohne ABI-Stamm freigeben
		int z = sql.executeUpdate("update inventar set abinummer=? where mandant=? and abinummer<>? and not exists (select 1 from abistamm a where a.mandant=inventar.mandant  and a.haushalt=inventar.haushalt and a.abinummer=inventar.abinummer)", 
				new Object[] {"", mandant, ""});
		if (z > 0) {
    		  B2Protocol.getInstance().severe(z+" Inventare freigegeben");
		}
	}
	
	/**
	 * Resets the photo flag to a single space wherever no photo row exists for the same mandant,
	 * haushalt and nummer. Three tables are handled: inventar is checked against inventarfoto,
	 * while inventartmp and zaehlliste are both checked against inventarfototmp.
	 */
	@SneakyThrows
	public static void cleanUpFotos(AbstractSql sql, String mandant) {
		// Merker zurücksetzen, wenn kein Foto vorhanden
		sql.executeUpdate("update inventar set withfoto=' ' where mandant=? and "+
				"not exists (select 1 from inventarfoto f where f.mandant=inventar.mandant  and f.haushalt=inventar.haushalt and f.nummer=inventar.nummer)", 
				new Object[] { mandant });
		sql.executeUpdate("update inventartmp set withfoto=' ' where mandant=? and "+
				"not exists (select 1 from inventarfototmp f where f.mandant=inventartmp.mandant  and f.haushalt=inventartmp.haushalt and f.nummer=inventartmp.nummer)",
				new Object[] { mandant });
		sql.executeUpdate("update zaehlliste set withfoto=' ' where mandant=? and "+
				"not exists (select 1 from inventarfototmp f where f.mandant=zaehlliste.mandant  and f.haushalt=zaehlliste.haushalt and f.nummer=zaehlliste.nummer)",
				new Object[] { mandant });
	}

	/**
	 * Eine Transaktion: liest die Anfrage und liefert die Antwortgruppe (oder null).
	 */
	interface Transaktion {
		/**
		 * A null result makes converse write only the prefix. Throwing AppAnfrage.Fehler sets a
		 * specific return code; any other exception becomes RC_FEHLER.
		 */
		B2DataGroupItem ausfuehren(AppAnfrage a) throws Exception;
	}

	/**
	 * Keys are either a transaction code alone or "code/operation"; converse tries the combined
	 * key first.
	 */
	private final Map<String, Transaktion> transaktionen = new HashMap<>();
	private AbstractSql sql;
	ServiceProvider serviceProvider;
	private JournalWorker journal;

	/**
	 * For each master-data entry, GET and PUT are registered only when the matching response is
	 * defined, while QRY is always registered. The explicit puts that follow run later, so they
	 * replace any loop entry with the same key.
	 */
	public Application() {
		// Kürzel der Tabellen: <kürzel>GET, <kürzel>PUT, <kürzel>QRY
		for (AppStammdaten.Stamm s : AppStammdaten.STAMM.values()) {
			if (s.getResp != null)
				transaktionen.put(s.kuerzel + "GET", a -> AppStammdaten.get(a, s));
			if (s.putResp != null)
				transaktionen.put(s.kuerzel + "PUT", a -> AppStammdaten.put(a, s));
			transaktionen.put(s.kuerzel + "QRY", a -> AppStammdaten.qry(a, s));
		}
		transaktionen.put("CACHE", this::cache);
		transaktionen.put("INVGET", AppInventar::invGet);
		transaktionen.put("INVPUT", AppInventar::invPut);
		transaktionen.put("INVQRY", AppInventar::invQry);
		transaktionen.put("MUSQRY", AppInventar::musQry);
		transaktionen.put("HISQRY", AppInventar::hisQry);
		transaktionen.put("HIDQRY", AppInventar::hidQry);
		transaktionen.put("BEWQRY", AppInventar::bewQry);
		transaktionen.put("BEWPUT", AppInventar::bewPut);
		// The photo handlers share their code and differ only in the table name passed in.
		transaktionen.put("FOTOGET", a -> AppInventar.fotoGet(a, "inventarfoto"));
		transaktionen.put("FOTOTMPGET", a -> AppInventar.fotoGet(a, "inventarfototmp"));
		transaktionen.put("FOTOPUT", a -> AppInventar.fotoPut(a, "inventarfoto"));
		transaktionen.put("FOTOTMPPUT", a -> AppInventar.fotoPut(a, "inventarfototmp"));
		transaktionen.put("FOTOQRY", AppInventar::fotoQry);
		// Registered with the operation, so only GANGGET with ICHK lands here; other GANGGET
		// operations fall back to a plain GANGGET entry if the loop created one.
		transaktionen.put("GANGGET/ICHK", AppInventar::gangKontrollzahl);
		transaktionen.put("GANGPUT/IDEZ", AppInventar::gangZaehldatenLoeschen);
	}

	/**
	 * Öffnet die Datenbank mit Kai_dbClass, Kai_dbName, Kai_dbSchema, Kai_dbUser und Kai_dbPassword
	 * wie SQLBean (dieselbe Instanz wie der Server, ohne erneute Versionsprüfung) und merkt sich den
	 * ServiceProvider aus B2Parameter, wenn es einen gibt.
	 */
	@Override
	public void init(Properties parameter) {
		// Anything that is not a ServiceProvider, including a missing entry, yields null.
		serviceProvider = parameter.get("serviceProvider") instanceof ServiceProvider sp ? sp : null;
		Map<String, String> db = new HashMap<>();
		for (String k : new String[] { "dbClass", "dbName", "dbSchema", "dbUser", "dbPassword" })
			db.put(k, parameter.getProperty("Kai_" + k));
		// The trailing braces create an anonymous subclass of SQLBean, and get() returns its
		// AbstractSql.
		sql = new SQLBean(db) {
		}.get();
	}

	/**
	 * Eine Nachricht in einer Transaktion; RC 0, 2 und 91 bestätigen, alles andere und ein
	 * Testlauf rollen zurück.
	 */
	@Override
	public B2ByteBuffer converse(B2ByteBuffer request) {
		// Reading the request, the lock check and the dispatch all run after beginTransaction, so
		// a failure in any of them rolls back.
		AppAnfrage a = new AppAnfrage(this, sql, request);
		B2DataGroupItem antwort = null;
		sql.beginTransaction();
		try {
			a.lies(request);
			// The lock check is skipped only when the transaction is CACHE and the operation is
			// INCO together.
			if (!a.tran.equals("CACHE") || !a.ope.equals("INCO"))
				a.pruefeSperre();
			// Example: INVGET with operation XYZ finds no "INVGET/XYZ" and falls back to "INVGET";
			// GANGGET with ICHK hits its combined key.
			Transaktion t = transaktionen.getOrDefault(a.tran + "/" + a.ope, transaktionen.get(a.tran));
			if (t == null)
				throw new AppAnfrage.Fehler(AppAnfrage.RC_FEHLER, "Transaktion " + a.tran + "/" + a.ope + " wird nicht unterstützt.");
			antwort = t.ausfuehren(a);
		} catch (AppAnfrage.Fehler f) {
			// Fehler carries its own return code and message; other exceptions are logged and
			// reported as RC_FEHLER.
			a.setRc(f.rc, f.getMessage());
		} catch (Exception e) {
			a.setRc(AppAnfrage.RC_FEHLER, B2Protocol.getInstance().error(e).getMessage());
		} finally {
			// && binds tighter than ||, so this rolls back when the code is outside the three
			// accepted ones or when the request is a test run, even one that succeeded.
			if (a.rc != 0 && a.rc != AppAnfrage.RC_UNTEREINTRAEGE && a.rc != AppAnfrage.RC_WARNUNG || a.isTestlauf())
				sql.rollback();
			else
				sql.commit();
		}
		// The prefix is written even after a failure. antwort is assigned last in the try, so it
		// stays null whenever an exception occurred.
		a.prefix.returnCode.fromExternalString("" + a.rc);
		// String.valueOf turns a null message into the text "null" before it is cut to 255
		// characters.
		a.prefix.fehlermeldung.fromExternalString(Methods.truncate(String.valueOf(a.meldung), 255));
		B2ByteBuffer out = new B2ByteBuffer();
		a.prefix.schreibDich(out);
		if (antwort != null)
			antwort.schreibDich(out);
		return out;
	}

	@Override
	public void reset() {
		// After reset, init must run again before converse or journal, since both use sql.
		if (journal != null)
			journal.shutdown();
		journal = null;
		sql = null;
	}

	/**
	 * Ereignisprotokoll einer Änderung (tac/opc = Transaktion/Operation).
	 */
	void journal(AppAnfrage a, B3AbstractDataGroupItem key, Object alt, Object neu, String text) {
		// The worker is created lazily on the first recorded change and reuses the current SQL
		// handle.
		if (journal == null)
			journal = new JournalWorker(sql);
		journal.write(a.tran, a.ope, a.getMandantKz(), a.getHaushalt(), a.getUser(), alt, neu, 0, text);
	}

	/**
	 * Zählt die Version eines Caches des Mandanten hoch; ein Client mit älterer Version lädt neu.
	 */
	void cacheGeaendert(String mandant, String cacheName) {
		if (cacheName != null)
			synchronized (cacheVersions) {
				// merge stores 1 for an absent key and adds 1 otherwise: the first change to
				// "M1/RaumCache" gives 1, the next gives 2. A null cache name changes nothing.
				cacheVersions.merge(mandant + "/" + cacheName, 1, (v1, v2) -> (Integer) v1 + (Integer) v2);
			}
	}

	/**
	 * CACHE GET: Versionen aller Caches des Mandanten; CACHE INCO: erst den Cache CACHENAME
	 * hochzählen.
	 */
	private B2DataGroupItem cache(AppAnfrage a) {
		String mandant = a.getMandantKz();
		if (a.ope.equals("INCO"))
			cacheGeaendert(mandant, a.schluessel.getItemByFieldName("CACHENAME").toString().trim());
		B3MessageGetResponse resp = MessageFactory.newGetResp(MessageFactory.getCacheVersionResp);
		// Lists every mandant cache name plus the global names; names never changed report 0.
		List<String> namen = new ArrayList<>(MANDANTEN_CACHE_NAMES.keySet());
		namen.addAll(GLOBAL_CACHE_NAMES);
		// Held while reading all versions, so concurrent increments cannot interleave with
		// building one response.
		synchronized (cacheVersions) {
			for (String name : namen) {
				B2DataElementIntegerItem version = new B2DataElementIntegerItem(9);
				version.setContent((Integer) cacheVersions.getOrDefault(mandant + "/" + name, 0));
				resp.data.registerItem(name, version);
			}
		}
		return resp;
	}
}
