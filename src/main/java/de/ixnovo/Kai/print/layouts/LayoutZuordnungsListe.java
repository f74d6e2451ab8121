/*
 * Builds a printed report of how inventory records are assigned to the Anlagen of the connection's
 * application. preparePrint first loads every Anlage page by page, using the dialog tableau's key
 * and display fields, and records each Anlage key, its description and any Koppelnummer it
 * carries. It then walks the matching inventory records and sorts each one into one of six
 * TreeMaps: linked Anlagen, unknown Anlage numbers, unique Koppelnummern, ambiguous Koppelnummern,
 * unknown Koppelnummern, and assignments to another application. Finally it prints one section per
 * non-empty bucket, each with a heading from buildAbschnitt, a column header from buildTabKopf and
 * rows from buildZeile or buildDoppelteKoppelNummerZeile. The maps are instance state, cleared at
 * the start of each preparePrint run.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.exception.NoDataException;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.connectionService.ConnectionService;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;
import de.ixnovo.Kai.shared.enumeration.ListArt;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.javaPrint.B2PaperElement;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Druck einer Zuordnungsliste.
 *
 */
public class LayoutZuordnungsListe extends BaseLayoutDef
{

    // Zuordnung Anlagennummer -> Inventarnummern/Bezeichnungen
    private final Map anlagenNummern          = new TreeMap();
    /**
     * Koppelnummer (trimmed) -> list of "Inventarnummer;Bezeichnung" entries; a null value means
     * the number was seen on an Anlage but no inventory points to it yet.
     */
    private final Map koppelNummern           = new TreeMap();
    /**
     * Koppelnummer -> keys of all Anlagen carrying it; a list longer than one makes the
     * Koppelnummer ambiguous.
     */
    private final Map koppelNummerAnlage      = new TreeMap();
    /**
     * Anlage numbers referenced by inventories of this application but not found among the loaded
     * Anlagen -> inventory entries.
     */
    private final Map ungueltigeAnlagenNummern= new TreeMap();
    /**
     * Koppelnummern referenced by inventories but carried by no loaded Anlage -> inventory
     * entries.
     */
    private final Map ungueltigeKoppelNummern = new TreeMap();
    /**
     * Koppelnummern carried by more than one Anlage -> inventory entries pointing to them.
     */
    private final Map doppelteKoppelNummern   = new TreeMap();
    /**
     * Keys of the form applid:Koppelnummer-flag:Anlagenschlüssel for inventories of another
     * application -> inventory entries.
     */
    private final Map alteZuordnung           = new TreeMap();
    /**
     * Anlage key -> description built from the query-display fields, looked up when rows are
     * printed.
     */
    private final Map anlagenBez              = new HashMap();

    public LayoutZuordnungsListe(ServiceProvider sp, User user, Buchungskreis buchungskreis, ProgressListener listener) {
        // Eleven values that alternate 10 with larger ones; the rows in this class put text at
        // positions 1, 3, 5 and 7, and the header rule spans 0 to 11.
        super(sp,user,buchungskreis,null,false,false,listener,new int[]{10,310,10,310,10,550,10,220,10,400,10});
    }

    /**
     * Loads Anlagen and inventories, classifies every inventory, throws NoDataException when
     * nothing was classified, and then emits the report sections in a fixed order. ixAnlageFound
     * doubles as the running progress value after the data phase.
     */
    @Override
    @SneakyThrows
    public void preparePrint() {
        if( listener != null )
            listener.onProgress("Druckdaten laden",0,0);

        // Clearing first keeps a repeated run on the same instance from mixing its results with
        // those of an earlier run.
        anlagenNummern.clear();
        koppelNummern.clear();
        koppelNummerAnlage.clear();
        ungueltigeAnlagenNummern.clear();
        ungueltigeKoppelNummern.clear();
        doppelteKoppelNummern.clear();
        alteZuordnung.clear();
        anlagenBez.clear();

        ConnectionService cs = serviceProvider.getConnectionService();
        Connection c = cs.getConnection(user, buckr, buckr.getConname());
        Properties prop = new Properties();
        if( c.getConfigparams() != null ) {
            try {
                // The connection's config parameters are compressed properties text; an
                // IOException while reading them is rethrown as ServiceException.
                prop.load(new StringReader(B2Utils.decompress(c.getConfigparams())));
            } catch (IOException e) {
                throw new ServiceException(e);
            }
        }
        String applid = c.getApplid();
        // The property dialogKoppelnummerFeld overrides the default, which is the name of the
        // field flagged isKoppelNummer='X' in the application's Dialog XML; if both are missing
        // the name is null and no Koppelnummern are collected.
        String koppelnummerFeld = prop.getProperty("dialogKoppelnummerFeld", XML.getValueFromDocument(applid,"Dialog","//feld[@isKoppelNummer='X']","./@name"));

        AnlTab dialogTableau = serviceProvider.getAnlagenTableauService().getDialogTableau(user, buckr);
        if( dialogTableau == null )
            throw new ServiceException("Dialogtableau nicht gefunden.");

        // Felddefinitionen Dialog holen
        List<AnlTabFeldDef> anlTabFeldDefs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, dialogTableau, "//feld[@isPKey='X'] | //feld[@isQueryDisplay='X']", false);
        // The map is keyed by field name and sorted; duplicate names keep the first definition.
        // Checked exceptions from the AnlTabField constructor are wrapped, because a lambda cannot
        // throw them.
        Map<String, AnlTabField> anlTabFields = anlTabFeldDefs.stream().collect(Collectors.toMap(AnlTabFeldDef::getFieldname, def -> {
            try {
                return new AnlTabField(def);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, (o1, o2) -> o1, TreeMap::new));

        // Formulas parsen
        FormelParser parser = new FormelParser();
        FormelFunctions functions = new FormelFunctions(serviceProvider, user, buckr);
        parser.init(anlTabFields, functions);
        // Formulas are computed before the values are read into fieldvalues, so the Anlagen query
        // sees the computed values.
        parser.computeAllFormeln(false);

        // Feldname -> Feldwert
        Map fieldvalues = anlTabFields.values().stream().collect(Collectors.toMap(AnlTabField::getName, AnlTabField::getStringValue, (o, o2) -> o, LinkedHashMap::new));

        if(listener != null)
            listener.onProgress("Anlagen laden",0,0);

        // Vorbereitende Tabelle mit Anlagen-Schlüssel -> Anlagen-Bezeichnung bauen
        int batchSize = 40;
        // The first page is requested with a null token; each later page passes the token of the
        // previous page's last record.
        List<Map> anlagen = serviceProvider.getAnlagenService().getAnlagen(user, buckr, fieldvalues, null, null, batchSize);
        String unset = "";
        while(!anlagen.isEmpty()){
            // Anlagen durchgehen
            for (Map anlageData : anlagen) {
                StringBuilder anlagenschluessel = new StringBuilder();
                StringBuilder anlagenBez = new StringBuilder();

                // Anlagen-Schlüssel und Bezeichnung bauen
                for (AnlTabFeldDef anlTabFeldDef : anlTabFeldDefs) {
                    Object value = anlageData.get(anlTabFeldDef.getFieldname());
                    // Primary-key values are appended without a separator, in the order of
                    // anlTabFeldDefs; the fields "100" and "01" give the key "10001".
                    if(Boolean.TRUE.equals(anlTabFeldDef.getIspkey())){
                        anlagenschluessel.append(value);
                    }
                    else if(Boolean.TRUE.equals(anlTabFeldDef.getIsquerydisplay())){
                        // Each display value is followed by a blank, and the trailing blank is
                        // removed by trim() below.
                        anlagenBez.append(value).append(" ");
                    }
                }
                // Trailing blanks are stripped here and from inventory anlkey values, so both
                // sides compare equally in the inventory loop.
                String key = B2Convert.withoutTrailingBlanks(anlagenschluessel.toString());
                // The null value is a placeholder: the presence of the key marks the Anlage as
                // known, and the inventory loop replaces the null with a list.
                this.anlagenNummern.put(key, null);
                this.anlagenBez.put(key,    anlagenBez.toString().trim());

                // Koppel-Nummer der Anlage?
                String koppelnummer = koppelnummerFeld == null ? unset : Optional.ofNullable(anlageData.get(koppelnummerFeld)).orElse(unset).toString().trim();
                if(!koppelnummer.isBlank()){
                    koppelNummern.put(koppelnummer, null);

                    // Collects every Anlage key that shares this Koppelnummer; two Anlagen "A1"
                    // and "A2" both carrying "K7" give [A1, A2], which makes K7 ambiguous.
                    List list = (List) koppelNummerAnlage.get(koppelnummer);
                    if( list == null ) {
                        list = new ArrayList();
                        koppelNummerAnlage.put(koppelnummer, list);
                    }
                    list.add(key);
                }
            }

            if(listener != null)
                listener.onProgress("Anlagen laden",anlagenNummern.size(),anlagenNummern.size());

            // The service marks each record with a paging token in "__TOKEN"; "__EOL" on the last
            // record ends paging, and an empty page also ends the loop.
            String lastToken = (String) anlagen.getLast().get("__TOKEN");
            if("__EOL".equals(lastToken))
                break;

            anlagen = serviceProvider.getAnlagenService().getAnlagen(user, buckr, fieldvalues, null, lastToken, batchSize);
        }

        // Inventare laden und Stamm füllen
        Suchkriterium suchkriterium = new Suchkriterium();
        suchkriterium.setSuchart(SuchArt.I);
        suchkriterium.setListart(ListArt.BESTAND);
        // Restricts the query to inventories whose noaanlbu is blank and whose aapplid and anlkey
        // are set.
        suchkriterium.setSqlWhere(" and i.noaanlbu=' ' and i.aapplid<>' ' and not i.aapplid is null and i.anlkey<>' ' and not i.anlkey is null");
        // The count only serves as the upper bound for progress reports.
        int count = serviceProvider.getInventarService().getInventarCount(user, buckr, suchkriterium);
        if(listener != null)
            listener.onProgress("Inventare laden",0,count);
        Iterator<Inventar> inventarIterator = new InventarIterator(serviceProvider, user, buckr, suchkriterium, Arrays.asList("nummer"), 100);
        int ixDone = 0;
        int doppelt = 0;
        int ixKoppelNummerFound = 0;
        int ixKoppelNummerNotFound = 0;
        int ixAlt = 0;
        int ixAnlageFound = 0;
        int ixAnlageNotFound = 0;
        while(inventarIterator.hasNext()){
            ixDone++;
            Inventar inventar = inventarIterator.next();

            String anlagenNummer = B2Convert.withoutTrailingBlanks(inventar.getAnlkey());
            List idList;

            // An inventory whose applid differs from the connection's application is kept as an
            // old assignment, whatever its Koppelnummer flag.
            if(!applid.equals(inventar.getApplid())) {
                // The flag is concatenated as text, so an inventory of application "APP" with the
                // flag true and anlkey "4711" gives "APP:true:4711"; buildZeile later splits this
                // key on the colons.
                String key = inventar.getApplid() + ":" + inventar.getIskoppelnummer() + ":" + inventar.getAnlkey();
                // Anlage gehört zu einer anderen Anwendung
                idList = (List) alteZuordnung.get(key);
                if( idList == null ) {
                    idList = new ArrayList();
                    alteZuordnung.put(key, idList);
                }
                ixAlt++;

            } else {
                // Anlage gehört zur Anwendung der Verbindung
                if (!Boolean.TRUE.equals(inventar.getIskoppelnummer())) {
                    // Anlagenummer
                    if (anlagenNummern.containsKey(anlagenNummer)) {
                        // Anlage gefunden
                        idList = (List) this.anlagenNummern.get(anlagenNummer);
                        // The first inventory for a known Anlage replaces the null placeholder
                        // with a list.
                        if (idList == null) {
                            idList = new ArrayList();
                            this.anlagenNummern.put(anlagenNummer, idList);
                        }
                        ixAnlageFound++;
                    }
                    else {
                        // Inventar zeigt auf eine unbekannte Anlage-Nummer
                        idList = (List) this.ungueltigeAnlagenNummern.get(anlagenNummer);
                        if (idList == null) {
                            idList = new ArrayList();
                            this.ungueltigeAnlagenNummern.put(anlagenNummer, idList);
                        }
                        ixAnlageNotFound++;
                    }
                } else {
                    // Koppelnummer
                    if (koppelNummern.containsKey(anlagenNummer.trim())) {
                        // Koppelnummer gefunden
                        if( ((List)koppelNummerAnlage.get(anlagenNummer.trim())).size() == 1 ) {
                            // ist eindeutig
                            idList = (List) this.koppelNummern.get(anlagenNummer.trim());
                            // Koppelnummern are looked up trimmed because they were stored
                            // trimmed. A known Koppelnummer is unique only when exactly one Anlage
                            // carries it; the placeholder null is replaced on first use.
                            if (idList == null) {
                                idList = new ArrayList();
                                this.koppelNummern.put(anlagenNummer.trim(), idList);
                            }
                            ixKoppelNummerFound++;
                        } else {
                            // mehrdeutige Koppelnummer
                            idList = (List) this.doppelteKoppelNummern.get(anlagenNummer.trim());
                            // Ambiguous Koppelnummern collect their inventories separately, and
                            // those inventories are printed together with all Anlagen carrying the
                            // number.
                            if (idList == null) {
                                idList = new ArrayList();
                                this.doppelteKoppelNummern.put(anlagenNummer.trim(), idList);
                            }
                            doppelt++;
                        }
                    }
                    else {
                        // unbekannte Koppelnummer
                        idList = (List) this.ungueltigeKoppelNummern.get(anlagenNummer.trim());
                        // Koppelnummern that no loaded Anlage carries land here.
                        if (idList == null) {
                            idList = new ArrayList();
                            this.ungueltigeKoppelNummern.put(anlagenNummer.trim(), idList);
                        }
                        ixKoppelNummerNotFound++;
                    }
                }
            }
            // Each entry is "Nummer;Bezeichnung", which getInventarNrUndBez splits again when
            // printing.
            idList.add(inventar.getNummer() + ";" + inventar.getBez());
            // Progress is reported only on every 100th inventory, to limit listener calls.
            if(listener!=null && (ixDone % 100 == 0))
                listener.onProgress("Inventare laden",ixDone,count);
        }

        // Each inventory increments exactly one of these counters, so total equals the number of
        // classified inventories.
        int total = ixAnlageFound
                + ixKoppelNummerFound
                + ixAnlageNotFound
                + ixKoppelNummerNotFound
                + doppelt
                + ixAlt;
        if( total == 0) {
            // keine Daten
            throw new NoDataException("Keine Daten vorhanden.");
        }

        // Title and labels are assigned before the base class preparation runs.
        title = "Überblick Anlagenzuordnung";
        footerTitle = "";

        fortsKey1Label = null;
        fortsKey2Label = null;
        super.preparePrint();

        if( listener != null )
            listener.onProgress("Bericht erzeugen",0,total);

        // The sections follow in a fixed order: linked Anlagen, invalid Anlage numbers, unique
        // Koppelnummern, ambiguous Koppelnummern, unknown Koppelnummern, old assignments.
        if( ixAnlageFound > 0 ) {
            buildAbschnitt("Verknüpfte Anlagen");

            printPe(peLevel1Kopf);
            buildTabKopf(1);
            printPe(peLevel2Kopf);

            // Iterates every loaded Anlage in key order, including those no inventory points to,
            // whose value is still null.
            for (Object key : anlagenNummern.keySet()) {
                printAnlagenDaten((String) key, null, (List) this.anlagenNummern.get(key), anlTabFields);
            }
            seiteEnde();

            if( listener != null )
                listener.onProgress("Bericht erzeugen",ixAnlageFound,total);
        }
        else {
            ixAnlageFound = 0;
        }

        if( ixAnlageNotFound > 0 ) {
            // Header elements are re-initialized because each section builds its own heading and
            // column header into the same shared elements.
            peLevel1Kopf.initialize();
            peLevel2Kopf.initialize();

            printPe(null);
            buildAbschnitt("Ungültige Anlagennummern");

            printPe(peLevel1Kopf);
            buildTabKopf(2);
            printPe(peLevel2Kopf);

            for (Object key : this.ungueltigeAnlagenNummern.keySet()) {
                printAnlagenDaten((String) key, null, (List) this.ungueltigeAnlagenNummern.get(key), anlTabFields);
            }
            seiteEnde();

            // From here on ixAnlageFound accumulates the counts of the finished sections and
            // serves as the progress value.
            ixAnlageFound += ixAnlageNotFound;
            if( listener != null )
                listener.onProgress("Bericht erzeugen",ixAnlageFound,total);
        }

        if( ixKoppelNummerFound > 0 ) {
            peLevel1Kopf.initialize();
            peLevel2Kopf.initialize();

            printPe(null);
            buildAbschnitt("Nicht reimportierte Anlagennummern");

            printPe(peLevel1Kopf);
            buildTabKopf(1);
            printPe(peLevel2Kopf);

            // koppelNummern holds every Koppelnummer seen on an Anlage, ambiguous ones included,
            // so the size check limits this section to unique numbers, each printed under its
            // single Anlage key.
            for (Object key : koppelNummern.keySet()) {
                List zuordnung = (List) koppelNummerAnlage.get(key);
                if( zuordnung.size() == 1 ) {
                    printAnlagenDaten((String) zuordnung.get(0), (String) key, (List) this.koppelNummern.get(key), anlTabFields);
                }
            }
            seiteEnde();

            ixAnlageFound += ixKoppelNummerFound;
            if( listener != null )
                listener.onProgress("Bericht erzeugen",ixAnlageFound,total);
        }

        if( doppelt > 0 ) {
            peLevel1Kopf.initialize();
            peLevel2Kopf.initialize();

            printPe(null);
            buildAbschnitt("Doppelt vergebene Koppelnummern");

            printPe(peLevel1Kopf);
            buildTabKopf(4);
            printPe(peLevel2Kopf);

            // Iterates all Koppelnummern, not just those with inventories, so ambiguous numbers
            // without any inventory are listed too; printDoppelteAnlagenDaten skips the unique
            // ones.
            for (Object key : koppelNummern.keySet()) {
                printDoppelteAnlagenDaten((String) key,
                        (List) koppelNummerAnlage.get(key),
                        (List) doppelteKoppelNummern.get(key), anlTabFields);
            }
            seiteEnde();

            ixAnlageFound += doppelt;
            if( listener != null )
                listener.onProgress("Bericht erzeugen",ixAnlageFound,total);
        }

        if( ixKoppelNummerNotFound > 0 ) {
            peLevel1Kopf.initialize();
            peLevel2Kopf.initialize();

            printPe(null);
            buildAbschnitt("Unbekannte Koppelnummern");

            printPe(peLevel1Kopf);
            buildTabKopf(3);
            printPe(peLevel2Kopf);

            for( Object key : ungueltigeKoppelNummern.keySet() ) {
                // No Anlage key is passed, so each row shows the Koppelnummer in the first column.
                printAnlagenDaten(null, (String) key, (List) this.ungueltigeKoppelNummern.get(key), anlTabFields);
            }
            seiteEnde();

            ixAnlageFound += ixKoppelNummerNotFound;
            if( listener != null )
                listener.onProgress("Bericht erzeugen",ixAnlageFound,total);
        }

        if( ixAlt > 0 ) {
            peLevel1Kopf.initialize();
            peLevel2Kopf.initialize();

            printPe(null);
            buildAbschnitt("Alte Zuordnungen");

            printPe(peLevel1Kopf);
            buildTabKopf(2);
            printPe(peLevel2Kopf);

            for( Object key : alteZuordnung.keySet() ) {
                // These keys contain colons, which lets buildZeile print them in the
                // old-assignment format.
                printAnlagenDaten((String) key, null, (List) this.alteZuordnung.get(key), anlTabFields);
            }
            seiteEnde();

            if( listener != null )
                listener.onProgress("Bericht erzeugen",total,total);
        }
    }

    /**
     * Liefert Nummer und Bezeichnung des Inventar-Strings
     */
    private String[] getInventarNrUndBez(String iinfo){
        // Splitting with limit -1 keeps trailing empty parts: "1001;Drucker" gives ["1001",
        // "Drucker"] and "1001;" gives ["1001", ""]. Only the first two parts are used.
        String[] result = new String[2];
        result[0] = null;
        result[1] = null;
        if( iinfo != null ) {
            String[] tmp = iinfo.split(";",-1);
            if( ! iinfo.isEmpty() )
                result[0] = tmp[0];
            if( iinfo.length() > 1 )
                result[1] = tmp[1];
        }
        return result;
    }

    /**
     * Druck der Anlagendaten
     * @param inventore Liste mit Einträgen der Form Inventarnummer;Bezeichnung, eine Inventar-Nr. per Eintrag
     */
    private void printAnlagenDaten(String anlagenKey, String koppelNummer, List inventore, Map fieldvalues) {
        // Anlagendaten
        if( inventore != null ) {
            // An empty list prints a single row with the Anlage data and empty inventory columns.
            if( inventore.size()==0 ) {
                printPe(buildZeile(anlagenKey,koppelNummer,(String) anlagenBez.get(anlagenKey), null,null, fieldvalues));
            } else {
                // erste Zeile mit Anlagenschlüssel und Bezeichnung
                String[] iinfo = getInventarNrUndBez((String)inventore.get(0));
                // Only the first row carries the Anlage key, Koppelnummer and description. The
                // following rows show just the inventory, so the field map is not needed for them.
                printPe(buildZeile(anlagenKey,koppelNummer,(String) anlagenBez.get(anlagenKey), iinfo[0],iinfo[1], fieldvalues));

                // Rest nur Inventar
                for (int j = 1; j < inventore.size(); j++) {
                    iinfo = getInventarNrUndBez((String) inventore.get(j));
                    printPe(buildZeile(null, null, null, iinfo[0], iinfo[1], null));
                }
            }
        }
        else {
            buildZeile(null, null,null, null,null, null);
        }
    }

    /**
     * Druck einer mehrfach vergebenen Koppelnummer
     * @param anlagen Schlüssel der Anlagen mit dieser Koppelnummer
     * @param inventore Liste mit Einträgen der Form Inventarnummer;Bezeichnung
     */
    private void printDoppelteAnlagenDaten(String koppelNummer, List anlagen, List inventore, Map fieldvalues) {
        // Acts only for Koppelnummern carried by more than one Anlage; the caller passes every
        // Koppelnummer, so the unique ones end here without output.
        if( anlagen!=null && anlagen.size() > 1 ) {
            // Inventardaten
            if( inventore != null && inventore.size() > 0 ) {
                for (int j = 0; j < inventore.size(); j++) {
                    String[] iinfo = getInventarNrUndBez((String) inventore.get(j));
                    // When inventories exist, their rows show only the inventory number and
                    // description, and the Koppelnummer row below is not printed.
                    printPe(buildDoppelteKoppelNummerZeile(null, null, iinfo[0], iinfo[1], null));
                }
            } else {
                // Without inventories, one row shows the ambiguous Koppelnummer itself.
                printPe(buildDoppelteKoppelNummerZeile(koppelNummer, null, null, null, null));
            }

            // Anlagendaten
            for (Object a : anlagen) {
                // The Anlage description is passed in the invBez slot, so it prints in column 5
                // beside the formatted Anlage key.
                printPe(buildDoppelteKoppelNummerZeile(null, (String) a, null, (String) anlagenBez.get((String) a), fieldvalues));
            }
        }
    }

    /**
     * Kopf für Abschnitt
     */
    private void buildAbschnitt( String titel ) {
        // Zeile 1
        peLevel1Kopf.initialize();
        // Two setVPoint pairs named BOX, set before and after the title, mark the area that
        // fillBox then fills around the section title.
        peLevel1Kopf.setVPoint("BOX", 0, 1, 1, 0, 0);
        peLevel1Kopf.setVPoint("BOX", 10, 1, 1, 1, 0);
        peLevel1Kopf.down(40); // Abstand vom Rand

        peLevel1Kopf.put(1, 1, 15, titel, 0, 0);

        peLevel1Kopf.down(20);
        peLevel1Kopf.setVPoint("BOX", 0, 1, 1, 0, 0);
        peLevel1Kopf.setVPoint("BOX", 10, 1, 1, 1, 0);
        peLevel1Kopf.fillBox("BOX");

        peLevel1Kopf.put(0, 1, 12, "", 0, 0); // Vorschub
    }

    /**
     * Zeile für Normal-Anlagen
     */
    private B2PaperElement buildZeile(String anlagenKey, String koppelNummer, String anlBez, String invNr, String invBez, Map fieldvalues) {
        // A row with all values null prints the text "keine Daten vorhanden." in column 7 instead
        // of data.
        B2PaperElement pe = new B2PaperElement(this, col);

        if( anlagenKey == null && koppelNummer == null &&
            anlBez == null &&
            invNr == null && invBez == null) {
            pe.put(7, 1, 12, "keine Daten vorhanden.", 0);
        }
        else {
            if (anlagenKey != null) {
                // Anlagen-Schlüssel
                pe.down(40);
                // Any key containing a colon takes the old-assignment branch. The limit of 3 keeps
                // colons inside the third part, so "APP:true:47:11" splits into ["APP", "true",
                // "47:11"].
                String[] acciid       = anlagenKey.split(":", 3);
                if( acciid.length == 1 ) {
                    // Schlüssel einer Anlage
                    pe.put(1, 1, 13, Methods.getAnlPrintKey(Methods.key2Map(anlagenKey, fieldvalues), 3), 0, 0);
                    if( anlBez != null )
                        pe.put(5, 1, 13, anlBez, 0, 0);
                }
                else {
                    // alte Zuordnung: Applid:Koppelnummer-Kennzeichen:Anlagenschlüssel
                    pe.put(1, 1, 13, acciid[2], 0, 0);
                    // The flag text comes from the concatenated Koppelnummer flag, so "true" or
                    // "X" selects the Koppelnummer label, with the application's name looked up in
                    // Const.anlBuNames.
                    if (acciid[1].equals("X") || acciid[1].equals("true"))
                        pe.put(5, 1, 13, Const.anlBuNames.get(acciid[0]) + "-Koppelnummer", 0, 0);
                    else
                        pe.put(5, 1, 13, Const.anlBuNames.get(acciid[0]) + "-Anlagennummer", 0, 0);
                }
                pe.down(60);
            }
            else if (koppelNummer != null) {
                // Koppelnummer
                pe.down(40);
                pe.put(1, 1, 13, koppelNummer, 0, 0);
                pe.down(60);
            }
            // Inventory columns are filled independently of the Anlage part, so continuation rows
            // carry only these two values.
            if (invNr != null) {
                pe.put(3, 1, 12, invNr, 0, 0);
            }
            if (invBez != null) {
                pe.put(5, 1, 12, invBez, 0, 0);
            }
        }

        pe.down(40);
        pe.put(0, 1, 10, "", 0); // Vorschub

        return pe;
    }

    /**
     * Druck Doppelte Nummern
     */
    private B2PaperElement buildDoppelteKoppelNummerZeile(String koppelNummer, String anlagenKey, String invNr, String invBez, Map fieldvalues) {
        // Builds one row of the ambiguous-Koppelnummer section. The inventory number takes
        // precedence over the Anlage key; in the Anlage case, invBez carries the Anlage
        // description.
        B2PaperElement pe = new B2PaperElement(this, col);

        if( koppelNummer != null ) {
            pe.down(40);
            pe.put(1, 1, 13, koppelNummer, 0, 0);
        }
        if( invNr != null ) {
            pe.put(3, 1, 13, invNr, 0, 0);
            if (invBez != null) {
                pe.put(5, 1, 13, invBez, 0, 0);
            }
        } else if( anlagenKey != null ) {
            // The Anlage key is formatted the same way as in buildZeile, but in column 3 with a
            // smaller font size.
            pe.put(3, 1, 12, Methods.getAnlPrintKey(Methods.key2Map(anlagenKey, fieldvalues), 3), 0, 0);
            if (invBez != null) {
                pe.put(5, 1, 12, invBez, 0, 0);
            }
        }

        pe.down(40);
        pe.put(0, 1, 10, "", 0); // Vorschub

        return pe;
    }

    private void buildTabKopf(int art) {
        // Types 1 and 2 produce the same labels, type 3 heads the Koppelnummer column and type 4
        // the mixed inventory/Anlage column; any other value yields only the rule and spacing.
        peLevel2Kopf.initialize();
        peLevel2Kopf.down(80);
        if( art==1 ) {
            peLevel2Kopf.put(1, 1, 12, "Anlagennummer", 0, 0);
            peLevel2Kopf.put(3, 1, 12, "Inventar-Nr.", 0, 0);
            peLevel2Kopf.put(5, 1, 12, "Bezeichnung", 0, 0);
        } else if( art==2 ) {
            peLevel2Kopf.put(1, 1, 12, "Anlagennummer", 0, 0);
            peLevel2Kopf.put(3, 1, 12, "Inventar-Nr.", 0, 0);
            peLevel2Kopf.put(5, 1, 12, "Bezeichnung", 0, 0);
        } else if( art==3 ) {
            peLevel2Kopf.put(1, 1, 12, "Koppelnummer", 0, 0);
            peLevel2Kopf.put(3, 1, 12, "Inventar-Nr.", 0, 0);
            peLevel2Kopf.put(5, 1, 12, "Bezeichnung", 0, 0);
        } else if( art==4 ) {
            peLevel2Kopf.put(1, 1, 12, "Koppelnummer", 0, 0);
            peLevel2Kopf.put(3, 1, 12, "Inventar/Anlage", 0, 0);
            peLevel2Kopf.put(5, 1, 12, "Bezeichnung", 0, 0);
        }
        peLevel2Kopf.down(20);
        // Draws the horizontal rule under the labels, from position 0 to 11.
        peLevel2Kopf.putHLine(0,11,3);

        peLevel2Kopf.down(40);
        peLevel2Kopf.put(0, 1, 12, "", 0, 0); // Vorschub
    }
}
