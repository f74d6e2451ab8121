/*
 * Collects program-wide constant tables: display texts for permission levels, field types,
 * selection modes, status values and connection types, plus shared date and number formatters and
 * numeric limits. The static blocks run in textual order after the fields declared above them.
 * They fill the inventory filter list and the index constants derived from it, the key converter
 * table keyed by table abbreviation, the connection type list, the code-to-name map and the
 * transaction text map. Because the class is abstract and has only static members, it cannot be
 * instantiated directly.
 */
package de.ixnovo.Kai;

import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.utils.TableKeyKonverterInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Alle im Programm benutzten Konstanten gehören hier rein. */
public abstract class Const {

    /**
     * The outer index selects a permission area as noted per row, and the inner index selects a
     * level within it. Every row has "keine Berechtigung" at index 0. Rows differ in length, so
     * the highest level of an area is its row length minus one, e.g. 4 for row 0 and 1 for row 3.
     */
    public final static String[][] PERMTEXT = {
            // 0 Mandant
            { "keine Berechtigung", "Anzeigen", "Anlegen und Ändern",
                    "Import/Export, Inventuranmeldung", "Löschen" },
            // 1 Erfassen / Synchronisieren
            { "keine Berechtigung", "Erfassen", "Synchronisieren" },
            // 2 Anlagennummern
            { "keine Berechtigung", "Anlagegüter anzeigen",
                    "Anlagegüter nicht zuordnen", "Anlagegüter zuordnen",
                    "Anlagegüter verwalten" },
            // 3 Konfiguration
            { "keine Berechtigung", "Kai-Konfiguration ändern" },
            // 4 Rechte vergeben
            { "keine Berechtigung", "Administrator",
                    "Administrator (mit Ereignisprotokoll)" } };

    // die Rubriken
    public final static Object[][] RUBRIKEN = {
            { 1, "KAUFMDAT", "Kaufm. Daten                                     ",
                    "", 10 },
            { 2, "TECHDAT ", "Techn. Daten                                     ",
                    "", 20 },
            { 3, "ZUSATZ  ", "Zusatzdaten                                      ",
                    "", 30 },
            { 4, "ERSTERF ", "Ersterfassung                                    ",
                    "", 40 },
            { 9, "NICHTSIB", "nicht sichtbar                                   ",
                    "\"N\"", 0 } };

    /**
     * Wrapping Arrays.asList in a new ArrayList gives a resizable list. Final fixes only the
     * reference, so add or remove on these shared lists changes them for every user.
     */
    public final static List fidNumTyp = new ArrayList(Arrays.asList(new String[] {
            "summieren", "berechnen" }));
    public final static List fidKeyTyp = new ArrayList(Arrays.asList(new String[] {
            "alle Zeichen", "nur Zahlen" }));
    public final static List fidKeyFormat = new ArrayList(Arrays.asList(new String[] {
            "links", "rechts" }));
    /**
     * The entries are sample renderings rather than patterns: full day.month.year, month.year, and
     * year only.
     */
    public final static List fidDateFormat = new ArrayList(Arrays.asList(new String[] {
            "31.12.2004", "12.2004", "2004" }));
    /**
     * Seven data types; atfDataTypes below repeats only the first five, without Url and Multi.
     */
    public final static List fidDataTypes = new ArrayList(Arrays.asList(new String[] {
            "Text", "Datum", "Zahlen", "Schlüssel", "Schalter", "Url", "Multi" }));
    public final static List fidKategorien = new ArrayList(Arrays.asList(new String[] {
            "Manuell", "Werte", "Werte2", "Formel" }));

    public final static List fidSortType = new ArrayList(Arrays.asList(new String[] {
            "Name", "Bezeichnung", "Position" }));

    public final static List pflichtBez = new ArrayList(Arrays.asList(new String[] {
            "Pflichtfeld", "Meldung" }));

    public final static List fidMusterFlag = new ArrayList(Arrays.asList(new String[] {
            "N", "W", "H" }));

    public final static String[] selArt = new String[] { "Bestand", "Änderung",
            "Zugang", "Abgang", "Erfasst", "Letzte Inventur",
            "Letzte Statusänderung" };

    /**
     * Index 0 selects everything, and index 1 excludes the codes A, U and L, which entries 2 to 4
     * select one at a time.
     */
    public final static String[] selStatus = new String[] {
            "alles", "keine A/U/L", "A - abgegangen", "U - ungeklärt",
            "L - gelöscht" };

    /**
     * selVon offers an exact match, a lower bound or an upper bound, while selBis holds only the
     * upper bound.
     */
    public final static String[] selVon = new String[] { "=", "von", "bis" };

    public final static String[] selBis = new String[] { "bis" };

    public final static String[] atfDataTypes = new String[] { "Text", "Datum",
            "Zahlen", "Schlüssel", "Schalter" };
    public final static String[] atfViewModes = new String[] { "Alle",
            "A-Felder", "Z-Felder" };

    // Konfiguration PE: FactoryClassName;Parameter
    public final static String[] peFactories = {
            "InventarSeite;A000000",
            "AnlageGutAktiv;B010000",
            "Organisation;D010011",
            "BereichOhneOrg;D011100",

            "Gebaeude;E010011",
            "Etage;E011112",
            "Raum;E011200",

            "HauptTyp;F010011",
            "UnterTyp;F011100",

            "InvMuster;G000000",
            "InventarBezeichnung;H000000",

            "InventarNra;Z010000",
            "InventarNrGesamt;Z020000",
            "InventarNrLeer;Z030000" };

    /**
     * All three entries also appear in anlBuConTypes below, which adds Client, IpLen5 and Local.
     */
    public final static String[] syncConTypes = new String[] { "IpLen10", "http",
            "https" };

    // für die Raumliste
    public final static String[] raumStatus = { "noch nicht betreten",
            "Aufnahme unterbrochen", "verschlossen", "fertig" };

    // für die Gangliste
    public final static String[] mitarbeiterStatus = {"noch nicht begonnen",
        "Aufnahme unterbrochen", "nicht möglich", "fertig" };

    public final static String[] gangStatus = {"nicht begonnen", "in Bearbeitung", "fertig", "abgebrochen"};

    public final static String[] inventarZustand = new String[] { "beschädigt",
            "unbrauchbar", "Etikett beschädigt", "Etikett fehlt", "..." };

    // Inventurstatus
    public final static String[] inventurStatus = {"neu", "eröffnet", "gestartet", "Zählung beendet", "fertig"};

    /**
     * The names are not in strict alphabetical order (inventartmp comes before inventarfototmp).
     * Several of them, such as gebaeude, etagen and raeume, are the table names given to the key
     * converter entries below.
     */
    public final static String[] syncTables = { "abibereich", "abistamm",
        "bereich", "etagen", "freeitemsdef", "gangliste", "gebaeude",
        "haupttypen", "inventar", "inventarfoto", "inventartmp",
        "inventarfototmp", "mengeneinheit", "orgeinheit", "raeume", "raumliste",
        "rubrik", "untertypen", "zaehlliste" };

    public final static String[] FID_SORTTYPE = new String[] { "Name",
            "Bezeichnung", "Position" };
    /**
     * Same layout as FID_SORTTYPE, with Rubrik in place of Name at index 0.
     */
    public final static String[] RBK_SORTTYPE = new String[] { "Rubrik",
            "Bezeichnung", "Position" };

    // Inventur
    public final static List<String> INVENTUR_FILTER_STATI_LIST = new ArrayList<>();

    /**
     * Not final because the static block below assigns them. They hold the positions of their
     * texts in INVENTUR_FILTER_STATI_LIST, which with the current order are 0, 1, 2 and 3.
     */
    public static int INVENTUR_FILTER_STATI_MIT_INVENTUREN;
    public static int INVENTUR_FILTER_STATI_MIT_LAUFENDEN_INVENTUREN;
    public static int INVENTUR_FILTER_STATI_MIT_FERTIGEN_INVENTUREN;
    public static int INVENTUR_FILTER_STATI_OHNE_INVENTUREN;

    // Schlüssel-Konvertierung je Tabellenkürzel
    public final static Map<String, TableKeyKonverterInfo> TABELLE_KEY1_NAMES = new Hashtable<>();

    static {
        // Java runs static field initializers and static blocks in textual order, so
        // INVENTUR_FILTER_STATI_LIST and TABELLE_KEY1_NAMES already exist here. Moving their
        // declarations below this block would leave them null at this point.
        INVENTUR_FILTER_STATI_LIST.add("mit Inventuren");
        INVENTUR_FILTER_STATI_LIST.add("mit laufenden Inventuren");
        INVENTUR_FILTER_STATI_LIST.add("mit fertigen Inventuren");
        INVENTUR_FILTER_STATI_LIST.add("ohne Inventuren");

        // Deriving each constant with indexOf keeps it matching the list if entries are reordered.
        // The string must equal the added text exactly, otherwise indexOf returns -1.
        INVENTUR_FILTER_STATI_MIT_INVENTUREN = INVENTUR_FILTER_STATI_LIST
            .indexOf("mit Inventuren");
        INVENTUR_FILTER_STATI_MIT_LAUFENDEN_INVENTUREN = INVENTUR_FILTER_STATI_LIST
            .indexOf("mit laufenden Inventuren");
        INVENTUR_FILTER_STATI_MIT_FERTIGEN_INVENTUREN = INVENTUR_FILTER_STATI_LIST
            .indexOf("mit fertigen Inventuren");
        INVENTUR_FILTER_STATI_OHNE_INVENTUREN = INVENTUR_FILTER_STATI_LIST
            .indexOf("ohne Inventuren");

        // Each converter entry gets a freshly created HashMap, so the entries never share one map,
        // and later puts for another table cannot leak into an earlier one.
        Map t;

        t = new HashMap();
        t.put("mandant", "mandant");
        t.put("haushalt", "haushalt");
        // Each map pairs the names mandant and haushalt and numbered keys key2, key3 and so on
        // with a specific name. The integer argument equals the highest key number used, here 2.
        t.put("key2", "gebaeude");
        // Hashtable throws NullPointerException for a null key or value, so every abbreviation and
        // info object put into it must be non-null.
        TABELLE_KEY1_NAMES
            .put("GEB", new TableKeyKonverterInfo("gebaeude", "GEB", 2, null,
                DtaGebaeudePKey.class, t, true));

        t = new HashMap();
        t.put("mandant", "mandant");
        t.put("haushalt", "haushalt");
        t.put("key2", "gebaeude");
        t.put("key3", "etage");
        // The etage map repeats the gebaeude entries and adds key3, so the count rises to 3. The
        // fifth argument, GEB, names the parent abbreviation; top-level entries such as GEB, TYP
        // and ORGEINH pass null there.
        TABELLE_KEY1_NAMES
            .put("ETA", new TableKeyKonverterInfo("etagen", "ETA", 3, "GEB",
                DtaEtagePKey.class, t, true));

        t = new HashMap();
        t.put("mandant", "mandant");
        t.put("haushalt", "haushalt");
        t.put("key2", "gebaeude");
        t.put("key3", "etage");
        t.put("key4", "raum");
        // The raum map extends the etage map by key4, giving 4 and parent ETA, so the chain RAU to
        // ETA to GEB mirrors the three key levels.
        TABELLE_KEY1_NAMES.put("RAU", new TableKeyKonverterInfo("raeume",
            "RAU", 4, "ETA", DtaRaumPKey.class, t, true));

        t = new HashMap();
        t.put("mandant", "mandant");
        t.put("haushalt", "haushalt");
        t.put("key2", "haupttyp");
        TABELLE_KEY1_NAMES
            .put("TYP", new TableKeyKonverterInfo("haupttypen", "TYP", 2, null,
                DtaHTypePKey.class, t, true));

        t = new HashMap();
        t.put("mandant", "mandant");
        t.put("haushalt", "haushalt");
        t.put("key2", "haupttyp");
        t.put("key3", "untertyp");
        TABELLE_KEY1_NAMES.put("UTYP", new TableKeyKonverterInfo("untertypen",
            "UTYP", 3, "TYP", DtaUTypePKey.class, t, true));

        t = new HashMap();
        t.put("mandant", "mandant");
        t.put("haushalt", "haushalt");
        t.put("key2", "orgeinheit");
        TABELLE_KEY1_NAMES.put("ORGEINH", new TableKeyKonverterInfo(
            "orgeinheit", "ORGEINH", 2, null, DtaOrgEinheitPKey.class, t, true));

        t = new HashMap();
        t.put("mandant", "mandant");
        t.put("haushalt", "haushalt");
        t.put("key2", "orgeinheit");
        t.put("key3", "bereich");
        // UEINH adds key3 bereich below ORGEINH. The map key, which is also the second argument in
        // every entry, need not resemble the table name, as bereich shows here.
        TABELLE_KEY1_NAMES.put("UEINH", new TableKeyKonverterInfo("bereich",
            "UEINH", 3, "ORGEINH", DtaBereichPKey.class, t, true));
    }

    public final static List anlBuConTypes = new ArrayList();
    public static Map<String, String> anlBuNames;
    static {
        anlBuConTypes.add("Client");
        anlBuConTypes.add("IpLen5");
        anlBuConTypes.add("IpLen10");
        anlBuConTypes.add("http");
        anlBuConTypes.add("https");
        anlBuConTypes.add("Local");

        // LinkedHashMap iterates in put order, so listings of this map follow the sequence below
        // rather than hash order. Keys are short lowercase codes and values are display names.
        anlBuNames = new LinkedHashMap();
        anlBuNames.put("dava", "DATEV");
        anlBuNames.put("dav2", "DATEV (Kanzlei-Rechnungswesen pro 1.4)");
        anlBuNames.put("dia3", "Diamant/3");
        anlBuNames.put("entr", "WILKEN ENTIRE");
        anlBuNames.put("huh", "H+H");
        anlBuNames.put("info", "INFOMA");
        anlBuNames.put("kirp", "KIRP");
        anlBuNames.put("mach", "MACH");
        anlBuNames.put("navi", "Navision");
        anlBuNames.put("sage", "Sage");
        anlBuNames.put("sapa", "SAP");
        anlBuNames.put("sap3", "SAP (JCO 3)");
        anlBuNames.put("sapb", "SAP (Demo)");
        anlBuNames.put("sask", "SASKIA");
        anlBuNames.put("wip5", "WILKEN P/5");

    }

    public static Map<String, String> tacTextMapping;
    static {
        // A plain HashMap has no defined iteration order. Several codes share one text, for
        // example GEBPUT, ETAPUT and RAUPUT all map to Standort, and get returns null for a code
        // not listed.
        tacTextMapping = new HashMap();
        tacTextMapping.put("ANMELD", "Anmeldung");
        tacTextMapping.put("USRGET", "Anmeldung");
        tacTextMapping.put("USRPUT", "Benutzer");
        tacTextMapping.put("MANPUT", "Mandant");
        tacTextMapping.put("MANCPY", "Mandant");
        tacTextMapping.put("MANSPR", "Mandant");
        tacTextMapping.put("FIDPUT", "Freifeld");
        tacTextMapping.put("INVPUT", "Inventar");
        tacTextMapping.put("REORG", "Reorganisation");
        tacTextMapping.put("ABISTAT", "Inventur");
        tacTextMapping.put("GANGPUT", "Inventur");
        tacTextMapping.put("ABIPUT", "Inventur");
        tacTextMapping.put("ABBPUT", "Inventur");
        tacTextMapping.put("HTYPUT", "Inventar-Typ");
        tacTextMapping.put("UTYPUT", "Inventar-Typ");
        tacTextMapping.put("MENPUT", "Mengeneinheit");
        tacTextMapping.put("RBKPUT", "Rubrik");
        tacTextMapping.put("GEBPUT", "Standort");
        tacTextMapping.put("ETAPUT", "Standort");
        tacTextMapping.put("RAUPUT", "Standort");
        tacTextMapping.put("ORGPUT", "Org.-Einheit");
        tacTextMapping.put("BERPUT", "Org.-Einheit");
        tacTextMapping.put("PERPUT", "Benutzer");
        tacTextMapping.put("CONPUT", "Verbindungen");
        tacTextMapping.put("ATBPUT", "Anlagen-Tableau");
        tacTextMapping.put("ATFPUT", "Anlagen-Tableau");
        tacTextMapping.put("TABPUT", "Tabellen");
        tacTextMapping.put("SUPPGET", "Wartung");
        tacTextMapping.put("SUPPPUT", "Wartung");
        tacTextMapping.put("LOGL", "Protokollierung");
        tacTextMapping.put("LAYPUT", "Listen");
        tacTextMapping.put("ETTPUT", "Etiketten");
        tacTextMapping.put("ETLPUT", "Etiketten");
        tacTextMapping.put("ETPPUT", "Etiketten");
    }

    // Formatierungsmuster

    public static SimpleDateFormat SDF_ddMMyyHHmm = new SimpleDateFormat(
        "dd.MM.yy HH:mm");
    public static SimpleDateFormat SDF_ddMMyyyyHHmmss = new SimpleDateFormat(
        "dd.MM.yyyy HH:mm:ss");
    public static SimpleDateFormat SDF_HHmmss = new SimpleDateFormat(
        "HH:mm:ss");
    /**
     * Four S letters pad milliseconds to four digits, so 7 ms prints as 0007, and the whole string
     * has 4+2+2+2+2+2+4 = 18 digits.
     */
    public static SimpleDateFormat SDF_yyyyMMddhhmmssSSSS = new SimpleDateFormat(
        "yyyyMMddHHmmssSSSS");
    public static SimpleDateFormat SDF_ddMMyyyy = new SimpleDateFormat(
        "dd.MM.yyyy");
    /**
     * This pattern puts a dash between date and time, giving 8 digits, a dash and 6 digits, 15
     * characters in all.
     */
    public static SimpleDateFormat SDF_yyyyMMddHHmmss = new SimpleDateFormat(
        "yyyyMMdd-HHmmss");
    public static SimpleDateFormat SDF_yyyyMMdd = new SimpleDateFormat(
        "yyyyMMdd");

    /**
     * The currency symbol, grouping and decimal places come from the default locale in effect when
     * Const is loaded.
     */
    public static NumberFormat DF_BETRAG = NumberFormat.getCurrencyInstance();
    /**
     * Always prints two decimals with grouping, e.g. 1234.5 becomes 1,234.50 with English symbols
     * or 1.234,50 with German ones. Extra decimals are rounded half-even, so 0.125 gives 0.12.
     */
    public static DecimalFormat DF_MENGE = new DecimalFormat(
        "#,##0.00");
    /**
     * Sets a minimum of two integer digits, not a maximum: 7 gives 07 while 123 stays 123. DF_000
     * likewise gives 005 for 5.
     */
    public static DecimalFormat DF_00 = new DecimalFormat("00");
    public static DecimalFormat DF_000 = new DecimalFormat("000");

    /**
     * The KB, MB and GB suffixes are literal text, and the value is not scaled. The caller must
     * divide first, e.g. 2048 / 1024 = 2 formats as 2 KB.
     */
    public static DecimalFormat DF_KILOBYTE = new DecimalFormat(
        "#,##0 KB");
    public static DecimalFormat DF_MEGABYTE = new DecimalFormat(
        "#,##0 MB");
    public static DecimalFormat DF_GIGABYTE = new DecimalFormat(
        "#,##0 GB");

    /**
     * Read once from the java.io.tmpdir system property when the class is initialized; later
     * changes to the property do not affect it.
     */
    public final static File TMPDIR = new File(System.getProperty("java.io.tmpdir"));

    // größter Ganzzahlwert, der als double noch exakt darstellbar ist (2^53 - 1)
    public static final Long MAX_SAFE_INTEGER = 9007199254740991L;

    // Beginn des Bereichs für temporäre IDs unterhalb von MAX_SAFE_INTEGER
    public static final Long BASE_TEMPID = MAX_SAFE_INTEGER - 100000l;
}
