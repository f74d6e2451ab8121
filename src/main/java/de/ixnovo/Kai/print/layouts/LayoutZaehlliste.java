/*
 * Builds the printed counting list for one inventory walk, or the counting result list once the
 * walk's status is 2 or higher, as a cover sheet, one header per location and one block per
 * counted item. preparePrint first loads the inventory master, the free-field definitions and the
 * walk's locations. It then runs one pass, or four passes when sortiert is set, over every
 * location. Each location's header is placed in the base layout's level-1 header, and its rows
 * come either from the counting list (inventory status below 4) or from the result list. The
 * counted rows may carry change history, which is looked up by comparing the master record with
 * its temporary copy. The reusable elements peStandort, peInvKopf and peInvData are rebuilt in
 * place by the build methods before each printPe call, so each build must run directly before the
 * print that uses it. The control number is kept in a shared container that the location loop
 * overwrites and the cover sheet displays.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Ergebnisliste;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.Kai.pojo.Raumliste;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Zaehlliste;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteMode;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2PaperElement;
import de.ixnovo.spring.PojoHelper;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import lombok.SneakyThrows;

/**
 * Generator für die Zählliste / Zählergebnisliste
 */
@SuppressWarnings({"Duplicates", "ConstantConditions"})
public class LayoutZaehlliste extends BaseLayoutDef {

    // Inventory master loaded in preparePrint before any header is built. buildInvKopf reads its
    // status to decide on the Status column, and buildDeckblatt prints its name, period and
    // status. Its status also chooses between the counting data path (below 4) and the result path
    // (4 and up).
    private AbiStamm abiStamm;

    // Control number shown on the cover sheet. preparePrint creates it with "0" and overwrites it
    // with the service value while iterating locations. buildDeckblatt places it wrapped in a new
    // B2InfoContainer rather than as a plain string.
    private B2InfoContainer kontrollzahl;

    // ------------------------------------------------------------------------
    // für den Header...
    // ------------------------------------------------------------------------
    private int[] colsHist = {400, 220+220+220, 120, 10, 220+220+220};
    // Location header: odd entries are text columns, with the label in 1, the short key in 3 and
    // the wrapped name in 5. The even entries are gaps. buildStandort rebuilds it for every
    // location and priority pass.
    private final B2PaperElement peStandort = new B2PaperElement(this, new int[]{10, 300, 90, 200, 90, 1150, 10});
    // Column heading row for the item table, using the same column array as the item rows so the
    // headings line up with peInvData. It is built once in preparePrint and reused for every
    // location.
    private final B2PaperElement peInvKopf = new B2PaperElement(this, col);
    // History heading ("Änderungen", "Feld", "Inhalt"), printed before each item's list of changed
    // fields and built once from colsHist.
    private final B2PaperElement peHistdKopf = new B2PaperElement(this, colsHist);
    // Reused for every item row, empty-location message and blank entry page; each build method
    // calls initialize() first, so its content is only valid until the next build.
    private B2PaperElement peInvData = new B2PaperElement(this, col);
    // Continuation header that repeats the inventory number while that item's history rows are
    // printed; it is swapped into the level-1 header only for that time.
    private B2PaperElement peInvDataFortsetzung = new B2PaperElement(this, col);

    // Append a blank entry page after each location's data rows.
    private final boolean withEmptyPages;
    // Skip loading the counting list entirely, so every location with an open walk gets only a
    // blank entry page.
    private final boolean onlyEmptyPages;
    // Print the changed fields under each found item that has a difference between master and
    // temporary record.
    private final boolean withHistory;
    // Add three ruled remark lines under each item and on blank pages; blank pages then have 7
    // instead of 22 entry rows.
    private final boolean mitPlatzBemerkungen;
    // Split the output into four passes (new, changed, found unchanged, not found), each with its
    // own status line in the location header.
    private final boolean sortiert;
    // Print the master record's description under the name and widen the heading text accordingly.
    private final boolean mitBeschreibung;

    // Stores the print options and derives the titles from the selected walk; all later code casts
    // selectedItem back to AbiGang, so it must be one.
    public LayoutZaehlliste(ServiceProvider serviceProvider,
                            User user,
                            Buchungskreis b,
                            AbiGang selectedItem,
                            boolean withEmptyPages,
                            boolean onlyEmptyPages,
                            boolean withHistory,
                            boolean mitPlatzBemerkungen,
                            boolean sortiert,
                            boolean mitBeschreibung,
                            ProgressListener listener) {
        // Item table columns: the entries at odd indices 1, 3, 5, 7, 9 and 11 hold inventory
        // number, name, quantity, unit, counted or status, and condition. The even entries are
        // narrow gaps. col[3] (650) is used as the wrap width for names and remarks.
        super(serviceProvider, user, b, selectedItem, false, false, listener,
                new int[]{10, 380, 10, 650, 10, 120, 10, 120, 10, 140, 10, 370, 10});
        this.withEmptyPages=withEmptyPages;
        this.onlyEmptyPages=onlyEmptyPages;
        this.withHistory = withHistory;
        this.mitPlatzBemerkungen=mitPlatzBemerkungen;
        this.sortiert = sortiert;
        this.mitBeschreibung = mitBeschreibung;
        // Continuation labels start empty; the history block sets fortsKey1Label to "Fortsetzung"
        // only while an item's history is printed and resets it afterwards.
        this.fortsKey1Label = null;
        this.fortsKey2Label = null;
        // Walk status 2 or higher marks a finished walk, so the title becomes the result list. For
        // example, status 1 gives "Zählliste" and status 3 gives "Zählergebnisliste".
        this.title = selectedItem.getStatus() >= 2 ? "Zählergebnisliste" : "Zählliste";
        this.subtitle = "Inventur-Nr. " + selectedItem.getAbinummer() + " / Gang-Nr. " + selectedItem.getGangnr();
        this.footerTitle = null;
    }

    // Main driver. It loads data, builds the fixed headers, then for each priority pass and each
    // location it prints a location header, then the rows or a placeholder, and updates the
    // control number. It ends each pass with seiteEnde.
    @Override
	public void preparePrint() {
        // A new container on every call, so a repeated preparePrint starts again from "0" instead
        // of keeping the previous run's number.
        kontrollzahl = new B2InfoContainer("0");
        super.preparePrint();
        // Must precede buildInvKopf, which reads abiStamm.getStatus() when the walk status is 2 or
        // higher.
        abiStamm = serviceProvider.getInventurService().getInventur(user, buckr, ((AbiGang) selectedItem).getAbinummer());
        buildInvKopf();
        buildHistKopf();

        // ----------------------------------------------------------------------------
        // alle Freifelder laden und so ablegen, daß wir sie später über die Identifier wieder finden.
        // ----------------------------------------------------------------------------
        Map<String, FreifeldDef> freifeldDefMap = serviceProvider.getFreifeldDefService()
                // nur die Freifelder dieses Mandant + Buchungskreis
                .getAllFreifeldDef(user, buckr, true)
                .stream()
                // to Map - zur Sicherheit sortiert
                .collect(Collectors.toMap(s -> s.getHaupttyp()+"|"+s.getUntertyp()+"|"+s.getName(), s -> s, (a,b) -> a, TreeMap::new));

        // ----------------------------------------------------------------------------
        // Standorte ermitteln
        // ----------------------------------------------------------------------------
        List<Raumliste> raumlisteList = serviceProvider.getInventurService().getRaumList(user, (AbiGang) selectedItem);

        // ---------------------------------------------------------------------------
        // für die Sortierung...
        // ---------------------------------------------------------------------------
        int iCurRun = 0;
        // Progress covers every location in every pass, including locations skipped by the status
        // check below, so the counter always reaches the total.
        int iMaxRuns = raumlisteList.size();
        // Progress total is the number of Raumlisten, times 4 when sortiert. For example, 5
        // locations sorted give 20.
        int iMaxIter = sortiert ? 4 : 1; // Datenselektion pro Raumliste
        iMaxIter = iMaxIter * iMaxRuns;

        // ---------------------------------------------------------------------------
        // über alle Sortierungen, sprich Prio 1...4
        // ---------------------------------------------------------------------------
        for (int priorityIndex = 0; priorityIndex < (sortiert ? 4 : 1); priorityIndex++) {

            // ---------------------------------------------------------------------------
            // gehe durch alle Standorte / Raumlisten durch
            // ---------------------------------------------------------------------------
            for (Raumliste rm : raumlisteList) {
                // ---------------------------------------------------------------------------
                // Counter
                // ---------------------------------------------------------------------------
                iCurRun++;
                // iCurRun counts over all passes, so with 3 locations and sortiert it runs from 1
                // to 12. It also drives the "not the first page" check below.
                if (listener != null)
                    listener.onProgress("Druckaufbereitung", iCurRun, iMaxIter);
                // ---------------------------------------------------------------------------
                // falls der Gang beendet ist, nur aufgenommene Standorte berücksichtigen.
                // ---------------------------------------------------------------------------
                if (((AbiGang) selectedItem).getStatus()<2 || rm.getStatus()>=3) {
                    // ---------------------------------------------------------------------------
                    // Standortwechsel
                    // ---------------------------------------------------------------------------
                    hideFuss = false;
                    // ---------------------------------------------------------------------------
                    // Standort lesen
                    // ---------------------------------------------------------------------------
                    buildStandort(rm, priorityIndex);
                    // ---------------------------------------------------------------------------
                    // Platz einrichten
                    // ---------------------------------------------------------------------------
                    peLevel1Kopf.initialize();
                    // ---------------------------------------------------------------------------
                    // ...und den Standort reinstecken
                    // ---------------------------------------------------------------------------
                    peLevel1Kopf.put(0, peStandort);
                    // Moves below the location block so the column headings are placed underneath
                    // it in the same level-1 header.
                    peLevel1Kopf.down(peStandort.getHeight());
                    // ---------------------------------------------------------------------------
                    // ...die Inventarspalte rein, das ist pro Standort konstant
                    // ---------------------------------------------------------------------------
                    peLevel1Kopf.put(0, peInvKopf);
                    // The level-1 header now holds location plus column headings; it stays this
                    // way until the history block swaps it and restores it.
                    peLevel1Kopf.down(peInvKopf.getHeight());
                    // ---------------------------------------------------------------------------
                    // wenn das nicht die erste Seite ist, dann neue Seite
                    // ---------------------------------------------------------------------------
                    if (iCurRun>1)
                        printPe(null);
                    // ---------------------------------------------------------------------------
                    // fertig Header, ab jetzt wieder alles mit Fuß
                    // ---------------------------------------------------------------------------
                    hideFuss = true;
                    // Inventory status below 4 prints counting rows from the counting list; from 4
                    // on only result list entries or status placeholders are printed.
                    if (abiStamm.getStatus()<4) {
                        // ---------------------------------------------------------------------------
                        // Daten der Inventur finden
                        // ---------------------------------------------------------------------------
                        List<Zaehlliste> zlList = null;
                        // With onlyEmptyPages zlList stays null, which routes an open walk to the
                        // blank page branch and prints nothing for a finished walk.
                        if (!onlyEmptyPages) {
                            if (((AbiGang) selectedItem).getStatus()<2) {
                                // Mode A is used while the walk is open and mode X once it has
                                // status 2 or more; the modes are passed to the service unchanged.
                                zlList = serviceProvider.getInventurService().getZaehlList(user, rm, ZaehllisteMode.A);
                            } else {
                                zlList = serviceProvider.getInventurService().getZaehlList(user, rm, ZaehllisteMode.X);
                            }
                        }

                        // ---------------------------------------------------------------------------
                        // Ausgabe ohne Daten oder --> Leerseite
                        // ---------------------------------------------------------------------------
                        if (zlList==null || zlList.size()==0) {
                            // ---------------------------------------------------------------------------
                            // Leerseite nur bei Gangstatus unter 2
                            // ---------------------------------------------------------------------------
                            if (((AbiGang) selectedItem).getStatus() < 2) {
                                // A location without rows gets a blank entry page only for an open
                                // walk. A finished walk prints just the header for that location.
                                buildInvLeerSeite();
                                printPe(peInvData);
                            }
                        } else {
                            // Declared outside the row loop but reassigned for every row, so no
                            // value from the previous row is used.
                            InventarTmp oldInv;
                            InventarTmp newInv;
                            List<Hisdetail> hisDetails;
                            // ---------------------------------------------------------------------------
                            // Ausgabe der Daten
                            // ---------------------------------------------------------------------------
                            for (Zaehlliste zl: zlList) {
                                // Each counting row carries its own client and accounting area, so
                                // the matching Buchungskreis is fetched per row and used to load
                                // that row's master record.
                                Buchungskreis bk = serviceProvider.getMandantenService().getBuchungskreis(user, zl.getMandant(), zl.getBuckr());
                                // ---------------------------------------------------------------------------
                                // Inventar und Inventartmp für die Historie holen
                                // ---------------------------------------------------------------------------
                                oldInv = getInventar(bk, zl);
                                // May be null when no temporary record exists. The free-field
                                // lookup below only runs when hisDetails exists, which requires
                                // both records.
                                newInv = getInventarTmp(bk, zl);
                                // Reset so that a row without both records has no difference list,
                                // neither from a previous row nor at all.
                                hisDetails = null;
                                // Differences need both the master copy and the temporary record;
                                // with either missing the row counts as unchanged for sorting and
                                // shows no history.
                                if (oldInv!=null && newInv!=null) {
                                    // ---------------------------------------------------------------------------
                                    // Differences...
                                    // ---------------------------------------------------------------------------
                                    hisDetails = serviceProvider.getInventurService().getInventarTmpDiff(user, oldInv, newInv);
                                }
                                // ---------------------------------------------------------------------------
                                // je nach Modus auswählen...
                                // ---------------------------------------------------------------------------
                                if (sortiert) {
                                    // The four filters split the rows without overlap. Pass 0
                                    // takes new rows. Pass 1 takes non-new rows with a counted
                                    // quantity and at least one difference. Pass 2 takes non-new
                                    // counted rows without differences. Pass 3 takes non-new rows
                                    // with quantity zero. For example, a non-new row with quantity
                                    // 2 and one changed field is printed only in pass 1.
                                    if (priorityIndex==0) {
                                        // nur die neuen...
                                        if (zl.getNeu()==null || !zl.getNeu())
                                            continue;
                                    } else if (priorityIndex==1) {
                                        // nur die Änderungen...
                                        if ((zl.getNeu()!=null && zl.getNeu()) || hisDetails==null || hisDetails.size()==0  || zl.getIstmenge().signum()==0)
                                            continue;
                                    } else if (priorityIndex==2) {
                                        // nur die gefundenen ohne Änderungen...
                                        if ((zl.getNeu()!=null && zl.getNeu()) || (hisDetails!=null && hisDetails.size()>0) || zl.getIstmenge().signum()==0)
                                            continue;
                                    } else if (priorityIndex==3) {
                                        // nur die nichtgefundenen...
                                        if ((zl.getNeu()!=null && zl.getNeu()) || (zl.getIstmenge().signum()!=0))
                                            continue;
                                    }
                                }
                                // ---------------------------------------------------------------------------
                                // Ausgabe PE mit allen Daten
                                // ---------------------------------------------------------------------------
                                buildInvData(oldInv, zl, rm);
                                // The item row is printed before its history so the history
                                // follows directly below it.
                                printPe(peInvData);
                                // ---------------------------------------------------------------------------
                                // wenn MIt Historie und nicht nicht-gefunden dann schreibe Historiedaten...
                                // ---------------------------------------------------------------------------
                                if (withHistory && zl.getIstmenge().signum()!=0) {
                                    // ---------------------------------------------------------------------------
                                    // ... wenns Bewegungen gab
                                    // ---------------------------------------------------------------------------
                                    if (hisDetails!=null && hisDetails.size()>0) {
                                        // ---------------------------------------------------------------------------
                                        // history verbinden mit zeile
                                        // ---------------------------------------------------------------------------
                                        peSeite.down(-40);
                                        // Holds only the inventory number; it replaces the
                                        // location header while this item's history rows are
                                        // printed.
                                        peInvDataFortsetzung.initialize();
                                        // The down(40) that follows gives the element its height;
                                        // it is not printed directly, only used as level-1 header.
                                        peInvDataFortsetzung.put(1, 1, 10, zl.getNummer(), 2);
                                        peInvDataFortsetzung.down(40);
                                        // -----------------------------------------------------------------------
                                        fortsKey1Label = "Fortsetzung";
                                        peLevel1Kopf.initialize();
                                        peLevel1Kopf.put(0, peInvDataFortsetzung);
                                        // -----------------------------------------------------------------------
                                        peLevel2Kopf.initialize();
                                        // Level 2 holds the same history heading that is printed
                                        // explicitly at 282, so heading and level-2 header match.
                                        peLevel2Kopf.put(0, peHistdKopf);
                                        // ---------------------------------------------------------------------------
                                        // sortiere aufsteigend nach Feldname
                                        // ---------------------------------------------------------------------------
                                        hisDetails.sort((o1, o2) -> {
                                            // nach Name
                                            int result = o1.getFeldname().compareTo(o2.getFeldname());
                                            // nach lfdnr - für Freifelder
                                            if (result==0) {
                                                // Equal field names, as with repeated free fields,
                                                // are ordered by running number. For example, two
                                                // entries "#X" with lfdnr 3 and 1 print 1 first.
                                                result = o1.getLfdnr() - o2.getLfdnr();
                                            }
                                            return result;
                                        });
                                        // ---------------------------------------------------------------------------
                                        // PE ausgeben
                                        // ---------------------------------------------------------------------------
                                        printPe(peHistdKopf);
                                        // Each changed field becomes its own element with one or
                                        // more wrapped rows and is printed separately.
                                        for (Hisdetail his : hisDetails) {
                                            // A fresh element per field, so rows of earlier fields
                                            // are never carried over.
                                            B2PaperElement peHist = new B2PaperElement(this, colsHist);
                                            // ---------------------------------------------------------------------------
                                            // Feldname mappen
                                            // ---------------------------------------------------------------------------
                                            String feldname = his.getFeldname().toUpperCase();
                                            String fldBezeichnung;
                                            // ---------------------------------------------------------------------------
                                            // Identify Freifelder, sie starten mit #...
                                            // ---------------------------------------------------------------------------
                                            if (feldname.startsWith("#")) {
                                                // The "#" test uses the upper-cased name, but the
                                                // key part is cut from the original spelling, so the
                                                // map lookup keeps the stored case.
                                                feldname = his.getFeldname().substring(1);
                                                // ---------------------------------------------------------------------------
                                                // Feld herausfinden, 3stufig, spezifische findet immer zuerst
                                                // ---------------------------------------------------------------------------
                                                FreifeldDef fld = freifeldDefMap.get(newInv.getHaupttyp()+"|"+newInv.getUntertyp()+"|"+feldname);
                                                if (fld==null)
                                                    fld = freifeldDefMap.get(newInv.getHaupttyp()+"||"+feldname);
                                                if (fld==null)
                                                    fld = freifeldDefMap.get("||"+feldname);
                                                if (fld==null) {
                                                    // Without a definition the raw history name,
                                                    // including its leading "#", is shown.
                                                    fldBezeichnung = his.getFeldname();
                                                } else {
                                                    fldBezeichnung = fld.getBezeichnung();
                                                    // One leading and one trailing asterisk are removed
                                                    // from the label, so "*Farbe*" prints as "Farbe".
                                                    if (fldBezeichnung.startsWith("*"))
                                                        fldBezeichnung = fldBezeichnung.substring(1);
                                                    if (fldBezeichnung.endsWith("*"))
                                                        fldBezeichnung = fldBezeichnung.substring(0, fldBezeichnung.length()-1);
                                                }
                                            } else {
                                                // Standard fields are labelled through
                                                // Methods.hisFieldNameMappings, keyed by the
                                                // upper-case field name.
                                                fldBezeichnung = Methods.hisFieldNameMappings.get(feldname.toUpperCase());
                                            }
                                            // Original Name, unmapped wenn wir den nicht kennen
                                            if (fldBezeichnung == null)
                                                fldBezeichnung = feldname;
                                            // ---------------------------------------------------------------------------
                                            // werden auch umgebrochen
                                            // ---------------------------------------------------------------------------
                                            String[] historyFieldName = new String[]{};
                                            // ---------------------------------------------------------------------------
                                            String[] historyOldVal = new String[]{};
                                            // Starting with empty arrays lets a null old or new
                                            // value simply contribute zero rows.
                                            String[] historyNewVal = new String[]{};
                                            // ---------------------------------------------------------------------------
                                            // Fldbez umgebrechenn wenn zu lang...
                                            // ---------------------------------------------------------------------------
                                            historyFieldName = B2Utils.getWrappedString2(fldBezeichnung, 500, getFont(10));
                                            // ---------------------------------------------------------------------------
                                            // oldValue umgebrechenn wenn zu lang...
                                            // ---------------------------------------------------------------------------
                                            if (his.getOldvalue()!=null)
                                                historyOldVal = B2Utils.getWrappedString2(his.getOldvalue(), B2Convert.sum(colsHist, 4, 1), getFont(10));
                                            // ---------------------------------------------------------------------------
                                            // newValue umgebrechenn wenn zu lang...
                                            // ---------------------------------------------------------------------------
                                            if (his.getNewvalue()!=null)
                                                historyNewVal = B2Utils.getWrappedString2(his.getNewvalue(), B2Convert.sum(colsHist, 4, 1), getFont(10));
                                            // ---------------------------------------------------------------------------
                                            // zeilenweise ausgeben, erst die alten, dann die neuen Werte
                                            // ---------------------------------------------------------------------------
                                            for (int i=0; i<(Math.max(historyFieldName.length, historyOldVal.length+historyNewVal.length)); i++) {
                                                // ---------------------------------------------------------------------------
                                                // Zeilenumbrüche umsetzen
                                                // ---------------------------------------------------------------------------
                                                final String oldValue = i<historyOldVal.length ? historyOldVal[i] : "";
                                                // The old value's lines fill rows 0 to old.length-1
                                                // and the new value's lines follow, so no row holds
                                                // both. For example, with one name line, two old
                                                // lines and one new line there are three rows: row 0
                                                // holds the name, "alt:" and old[0], row 1 holds
                                                // old[1], and row 2 holds "neu:" and new[0]. With no
                                                // old value, row 0 already carries "neu:".
                                                final String newValue = i<historyOldVal.length ? "" : (i-historyOldVal.length<historyNewVal.length ? historyNewVal[i - historyOldVal.length] : "");
                                                // ---------------------------------------------------------------------------
                                                // Leere Zeilen unterdrücken
                                                // ---------------------------------------------------------------------------
                                                if (oldValue.trim().length()>0 || newValue.trim().length()>0) {
                                                    // Name lines are printed only in rows that also have
                                                    // a value. For example, a label wrapped to three
                                                    // lines with one old and one new line loses its
                                                    // third line, because row 2 has no value.
                                                    final String hisField = i<historyFieldName.length ? historyFieldName[i] : "";
                                                    // ---------------------------------------------------------------------------
                                                    // ...beginnt mit 2. Zeile erst nach unten, dann die Daten rein
                                                    // ---------------------------------------------------------------------------
                                                    if (i!=0)
                                                        peHist.down(29);
                                                    else
                                                        peHist.down(5);
                                                    // ---------------------------------------------------------------------------
                                                    // das ist die Historien-ITEM-Description
                                                    // ---------------------------------------------------------------------------
                                                    peHist.put(1, 1, 10, hisField, 0);
                                                    // ---------------------------------------------------------------------------
                                                    // ist ein alter Value da?
                                                    // ---------------------------------------------------------------------------
                                                    if (oldValue.trim().length()>0) {
                                                        // ---------------------------------------------------------------------------
                                                        // alt nur 1. Zeile
                                                        // ---------------------------------------------------------------------------
                                                        if (i==0)
                                                            peHist.put(2, 1, 10, "alt:", 1);
                                                        // ---------------------------------------------------------------------------
                                                        // Wert in die Spalte unter "Inhalt"
                                                        // ---------------------------------------------------------------------------
                                                        peHist.put(4, 1, 10, oldValue, 0);
                                                        // ---------------------------------------------------------------------------
                                                        // wenn wir zwei Zeilen haben dann runter
                                                        // ---------------------------------------------------------------------------
                                                        if (newValue.trim().length()>0)
                                                            peHist.down(29);
                                                    }
                                                    // ---------------------------------------------------------------------------
                                                    // ist ein neuer Value da?
                                                    // ---------------------------------------------------------------------------
                                                    if (newValue.trim().length()>0) {
                                                        // ---------------------------------------------------------------------------
                                                        // das neu: nur in der ersten Zeile der neuen Werte
                                                        // ---------------------------------------------------------------------------
                                                        if (i==historyOldVal.length)
                                                            peHist.put(2, 1, 10, "neu:", 1);
                                                        // ---------------------------------------------------------------------------
                                                        // Wert in die Spalte unter "Inhalt"
                                                        // ---------------------------------------------------------------------------
                                                        peHist.put(4, 1, 10, newValue, 0);
                                                    }
                                                }
                                            }
                                            // Adds space after the field and closes the element
                                            // with an empty entry at its bottom, as every builder
                                            // in this class does after its last down().
                                            peHist.down(40);
                                            peHist.put(0, 1, 10, "", 0);
                                            // Printed through printPe like any other row, so a
                                            // page break between fields uses the swapped
                                            // continuation and history headers.
                                            printPe(peHist);
                                        }
                                    }
                                    // ---------------------------------------------------------------------------
                                    // zurück zum Normalbetrieb
                                    // ---------------------------------------------------------------------------
                                    fortsKey1Label = null;
                                    // Rebuilds the same level-1 header as for the location start
                                    // (location block above column headings), so rows after the
                                    // history again get the normal heading on new pages.
                                    peLevel1Kopf.initialize();
                                    peLevel1Kopf.put(0, peStandort);
                                    peLevel1Kopf.down(peStandort.getHeight());
                                    peLevel1Kopf.put(0, peInvKopf);
                                    peLevel1Kopf.down(peInvKopf.getHeight());
                                    // ---------------------------------------------------------------------------
                                    // zurück zum Normalbetrieb, Header schon auf Null
                                    // ---------------------------------------------------------------------------
                                    peLevel2Kopf.initialize();
                                }
                                // ---------------------------------------------------------------------------
                                // kleiner Absatz
                                // ---------------------------------------------------------------------------
                                peSeite.down(50);
                            }
                            // ---------------------------------------------------------------------------
                            // nach den Daten optional eine Leerseite
                            // ---------------------------------------------------------------------------
                            if (withEmptyPages) {
                                // The optional blank page is added only after locations that had
                                // rows; empty locations are handled in the branch above.
                                buildInvLeerSeite();
                                printPe(peInvData);
                            }
                        }
                    } else {
                        // ---------------------------------------------------------------------------
                        // Ergebnisse des Standorts ausgeben
                        // ---------------------------------------------------------------------------
                        boolean found = false;
                        // Only locations with status 3 have result entries. For other statuses
                        // found stays false and the placeholder explains the status instead.
                        if (rm.getStatus() == 3) {
                            // The walk's whole result list is fetched for every location with
                            // status 3 and filtered here by its three location keys.
                            for (Ergebnisliste el : serviceProvider.getInventurService().getErgebnisList(user, (AbiGang) selectedItem)) {
                                // All three levels must match exactly; a result whose third level
                                // differs from the location's is not shown here.
                                if (rm.getStandort1().equals(el.getStandort1())
                                        && rm.getStandort2().equals(el.getStandort2())
                                        && rm.getStandort3().equals(el.getStandort3())) {
                                    buildInvData(el, rm);
                                    printPe(peInvData);
                                    found = true;
                                }
                            }
                        }
                        // With no matching entry the null overload prints "keine Inventurgüter
                        // vorhanden" for status 3, or the reason text and remark for statuses 0 to
                        // 2.
                        if (!found) {
                            buildInvData(null, rm);
                            printPe(peInvData);
                        }
                    }

                    // ---------------------------------------------------------------------------
                    // Kontrollzahl ermitteln
                    // ---------------------------------------------------------------------------
                    if (abiStamm.getStatus()<3) {
                        // -----------------------------------------------------------------------
                        // erst ab Gangstatus 2
                        // -----------------------------------------------------------------------
                        if (((AbiGang) selectedItem).getStatus()>=2)
                            kontrollzahl.setString(serviceProvider.getInventurService().getKontrollzahl(user, (AbiGang) selectedItem));
                    } else {
                        // From inventory status 3 on the control number is always fetched; below 3
                        // it is fetched only once the walk has status 2, otherwise it stays "0".
                        // It is re-fetched for every location printed and the last value stays in
                        // the container.
                        kontrollzahl.setString(serviceProvider.getInventurService().getKontrollzahl(user, (AbiGang) selectedItem));
                    }
                }
            }
            // After each pass the footer is shown again and the page is closed, so every priority
            // list ends on its own page.
            hideFuss = false;
            // Paired with printPe(null) at the next pass's first location (iCurRun is then above
            // 1), so every pass starts its first location after the page end.
            seiteEnde();
        }
    }

    // Loads the master record and converts it to an InventarTmp so getInventarTmpDiff can compare
    // two records of the same type. It returns null when there is no master record. @SneakyThrows
    // lets checked exceptions from the JSON conversion propagate without a throws clause.
    @SneakyThrows
    private InventarTmp getInventar(Buchungskreis bk, Zaehlliste zl) {
        InventarTmp oldInv = null;
        // The lookup uses the row's own client and accounting area (from bk), not the print's
        // buckr, together with the row's inventory number.
        Inventar i = serviceProvider.getInventarService().getInventar(user, bk.getMandant(), bk.getBuckr(), zl.getNummer());
        if (i!=null) {
            // ---------------------------------------------------------------------------
            // reserialisieren
            // ---------------------------------------------------------------------------
            i.setId(null);
            // The id is cleared before the JSON round trip, so the copy carries no id of the
            // Inventar row.
            oldInv = (InventarTmp) PojoHelper.json2pojo(InventarTmp.class, PojoHelper.pojo2json(i));
        }
        return oldInv;
    }

    // Returns the temporary record belonging to the counting row, or null; a null result
    // suppresses the difference list and the history for that row.
    private InventarTmp getInventarTmp(Buchungskreis bk, Zaehlliste zl) {
        InventarTmp newInv = null;
        newInv = serviceProvider.getInventurService().getInventarTmpByZl(user, zl, false);
        return newInv;
    }

    // Formats a period as "start - end", using Const.SDF_ddMMyyyy for each date. A missing start
    // gives "- <end>", a missing end gives "<start> -", and both missing give "-".
    private String getZeitraum(Timestamp datumstart, Timestamp datumende) {
        StringBuilder sb = new StringBuilder();
        if (datumstart!=null) {
            sb.append(Const.SDF_ddMMyyyy.format(datumstart));
            sb.append(" ");
        }
        sb.append("-");
        if (datumende!=null) {
            sb.append(" ");
            sb.append(Const.SDF_ddMMyyyy.format(datumende));
        }
        return sb.toString();
    }

    // Cover sheet with name, periods and people. An open walk (status below 2) gets empty
    // signature fields at the page bottom; a finished walk gets control number, inventory and walk
    // status and remark instead.
    @Override
	public B2PaperElement buildDeckblatt() {
        // Label in column 1 and value in column 3; the other entries are gaps and space for wider
        // values.
        B2PaperElement pe = new B2PaperElement(this, new int[]{10, 300, 100, 100, 10, 450, 40, 830, 10});
        pe.initialize();
        pe.down(210);
        // ------------------------------------------------------------------------
        pe.put(1, 1, 14, "Bezeichnung ", 0);
        // Requires abiStamm, so it is only valid after preparePrint has loaded it.
        pe.put(3, 1, 15, abiStamm.getBezeichnung(), 0);
        pe.down(80);
        // ------------------------------------------------------------------------
        pe.put(1, 1, 14, "Inventur-Zeitraum", 0);
        pe.put(3, 1, 15, getZeitraum(abiStamm.getDatumstart(), abiStamm.getDatumende()), 0);
        pe.down(80);
        // ------------------------------------------------------------------------
        pe.put(1, 1, 14, "Gang-Zeitraum", 0);
        pe.put(3, 1, 15, getZeitraum(((AbiGang) selectedItem).getDatumstart(), ((AbiGang) selectedItem).getDatumende()), 0);
        pe.down(200);
        pe.put(1, 1, 14, "Inventurleiter", 0);
        pe.put(3, 1, 15, ((AbiGang) selectedItem).getInventurleiter(), 0);
        pe.down(80);
        // ------------------------------------------------------------------------
        pe.put(1, 1, 14, "Ansager", 0);
        pe.put(3, 1, 15, ((AbiGang) selectedItem).getAnsager(), 0);
        pe.down(80);
        // ------------------------------------------------------------------------
        pe.put(1, 1, 14, "Aufschreiber", 0);
        pe.put(3, 1, 15, ((AbiGang) selectedItem).getAufschreiber(), 0);
        pe.down(80);
        // ------------------------------------------------------------------------
        pe.put(1, 1, 14, "Kontrolleur", 0);
        pe.put(3, 1, 15, ((AbiGang) selectedItem).getKontrolleur(), 0);
        // ------------------------------------------------------------------------
        if (((AbiGang) selectedItem).getStatus()<2) {
            // ---------------------------------------------------------------------------
            // wenn noch nicht abgeschlossen, dann leere Unterschriftsfelder
            // ---------------------------------------------------------------------------
            final B2PaperElement pe2 = new B2PaperElement(this, new int[]{10, 300, 45, 350, 45, 350, 45, 350, 45, 350, 10});
            // Five signature columns of 350 each with 45-wide gaps. Names are placed under the
            // lines once known and cut to one line with "..." when too long.
            pe2.initialize();
            pe2.put(1, 1, 12, "Datum", 0);
            pe2.put(3, 1, 12, "Ansager", 0);
            pe2.put(5, 1, 12, "Aufschreiber", 0);
            pe2.put(7, 1, 12, "Kontrolleur", 0);
            pe2.put(9, 1, 12, "Inventurleiter", 0);
            pe2.down(120);
            // The lines sit 120 below the captions, leaving room to sign between caption and line.
            pe2.putHLine(1,1,2);
            pe2.putHLine(3,1,2);
            pe2.putHLine(5,1,2);
            pe2.putHLine(7,1,2);
            pe2.putHLine(9,1,2);
            pe2.down(40);
            if (((AbiGang) selectedItem).getAnsager()!=null)
                pe2.put(3, 1, 12, B2Utils.getWrappedString(((AbiGang) selectedItem).getAnsager(), 350, getFont(12), "...")[0], 0);
            if (((AbiGang) selectedItem).getAufschreiber()!=null)
                pe2.put(5, 1, 12, B2Utils.getWrappedString(((AbiGang) selectedItem).getAufschreiber(), 350, getFont(12), "...")[0], 0);
            if (((AbiGang) selectedItem).getKontrolleur()!=null)
                pe2.put(7, 1, 12, B2Utils.getWrappedString(((AbiGang) selectedItem).getKontrolleur(), 350, getFont(12), "...")[0], 0);
            if (((AbiGang) selectedItem).getInventurleiter()!=null)
                pe2.put(9, 1, 12, B2Utils.getWrappedString(((AbiGang) selectedItem).getInventurleiter(), 350, getFont(12), "...")[0], 0);
            pe2.put(0, 1, 10, "", 0);
            // Moves the cover element so the signature block ends at the usable page height minus
            // header height, block height and bottom margin, putting the block at the page bottom.
            pe.setPosition(getNutzHoehe()-getKopfHeight()- pe2.getHeight()-getRandUnten());
            pe.put(0, pe2);
        } else {
            // ------------------------------------------------------------------------
            // Kontrollzahl
            // ------------------------------------------------------------------------
            pe.down(80);
            pe.put(1, 1, 14, "Kontrollzahl", 0);
            // The container is passed, not its current string, so the cover shows the control
            // number the container holds.
            pe.put(3, 1, 15, new B2InfoContainer(kontrollzahl), 0, 0);
            // ------------------------------------------------------------------------
            if (((AbiGang) selectedItem).getStatus()>=2) {
                pe.down(80);
                pe.put(1, 1, 14, "Inventurstatus", 0);
                // Status values are used directly as array indexes into Const.inventurStatus and
                // Const.gangStatus.
                pe.put(3, 1, 15, Const.inventurStatus[abiStamm.getStatus()], 0);
                pe.down(80);
                pe.put(1, 1, 14, "Status Gang", 0);
                pe.put(3, 1, 15, Const.gangStatus[((AbiGang) selectedItem).getStatus()], 0);
                pe.down(80);
                pe.put(1, 1, 14, "Bemerkung", 0);
                pe.put(3, 1, 15, ((AbiGang) selectedItem).getBemerkung(), 0);
            }
        }
        return pe;
    }

    // Footer with signature fields for date, caller, recorder and checker, each 467 wide; unlike
    // the cover it has no field for the inventory manager. Known names are placed under their
    // lines, cut to one line with "...".
    @Override
    protected void buildFuss(B2PaperElement pe, String ident, int seiteGesamt) {
        // ---------------------------------------------------------------------------
        // Unterschriftsfelder im Fuß
        // ---------------------------------------------------------------------------
        final B2PaperElement pe2 = new B2PaperElement(this, new int[]{10, 300, 60, 467, 60, 467, 60, 467, 10});
        pe2.initialize();
        pe2.put(1, 1, 12, "Datum", 0);
        pe2.put(3, 1, 12, "Ansager", 0);
        pe2.put(5, 1, 12, "Aufschreiber", 0);
        pe2.put(7, 1, 12, "Kontrolleur", 0);
        pe2.down(120);
        pe2.putHLine(1,1,2);
        pe2.putHLine(3,1,2);
        pe2.putHLine(5,1,2);
        pe2.putHLine(7,1,2);
        pe2.down(40);
        if (((AbiGang) selectedItem).getAnsager()!=null)
            pe2.put(3, 1, 12, B2Utils.getWrappedString(((AbiGang) selectedItem).getAnsager(), 467, getFont(12), "...")[0], 0);
        if (((AbiGang) selectedItem).getAufschreiber()!=null)
            pe2.put(5, 1, 12, B2Utils.getWrappedString(((AbiGang) selectedItem).getAufschreiber(), 467, getFont(12), "...")[0], 0);
        if (((AbiGang) selectedItem).getKontrolleur()!=null)
            pe2.put(7, 1, 12, B2Utils.getWrappedString(((AbiGang) selectedItem).getKontrolleur(), 467, getFont(12), "...")[0], 0);
        pe2.put(0, 1, 10, "", 0);
        pe.put(0, pe2);
    }

    // ---------------------------------------------------------------------------
    // Standortkopf
    // ---------------------------------------------------------------------------
	private void buildStandort(Raumliste rm, int priorityIndex) {
    	// Rebuilds the location header for one location and pass. Level 2 is read only when level
    	// 1 was found, and level 3 only when level 2 was found. Each level gets its key in column
    	// 3 and its name, cut to one line, in column 5. The status line shows when sorted, and the
    	// room remark is wrapped over several lines.
    	peStandort.initialize();
        // --------------------------------------------------------------------
        // lese Standort
        // --------------------------------------------------------------------
        String strShort = null;
        if (rm.getStandort1()!=null) {
            // A location key without a master entry prints no location lines; the status and
            // remark parts below are still added.
            Standort1 standort1 = serviceProvider.getStandortService().getStandort1(user, buckr, rm.getStandort1());
            if (standort1 != null) {
                peStandort.down(20);
                strShort = standort1.getStandort1();
                peStandort.put(1, 1, 12, "Standort:", 0);
                peStandort.put(3, 1, 13, strShort, 0);
                strShort = standort1.getBezeichnung();
                // Only the first line of the wrapped name is used, shortened with "..." at width
                // 1160.
                String[] candidate = B2Utils.getWrappedString(strShort, 1160, getFont(13), "...");
                peStandort.put(5, 1, 13, candidate[0], 0);
                // --------------------------------------------------------------------
                // lese Strandort2
                // raumliste.standort2 kann ja flase sein bei Standort 1 aber ohne Standrotd 2!!!
                // --------------------------------------------------------------------
                if (rm.getStandort2() != null && !rm.getStandort2().isBlank()) {
                    Standort2 standort2 = serviceProvider.getStandortService().getStandort2(user, buckr, rm.getStandort1(), rm.getStandort2());
                    if (standort2 != null) {
                        peStandort.down(50);
                        strShort = standort2.getStandort2();
                        peStandort.put(3, 1, 13, strShort, 0);
                        strShort = standort2.getBezeichnung();
                        String[] candidate2 = B2Utils.getWrappedString(strShort, 1160, getFont(13), "...");
                        peStandort.put(5, 1, 13, candidate2[0], 0);
                        // --------------------------------------------------------------------
                        // lese Strandort3
                        // raumliste.standort3 kann ja flase sein bei Standort 2 aber ohne Standrotd 1 und Standort 3
                        // --------------------------------------------------------------------
                        if (rm.getStandort3() != null && !rm.getStandort3().isBlank()) {
                            Standort3 standort3 = serviceProvider.getStandortService().getStandort3(user, buckr, rm.getStandort1(), rm.getStandort2(), rm.getStandort3());
                            if (standort3 != null) {
                                peStandort.down(50);
                                strShort = standort3.getStandort3();
                                peStandort.put(3, 1, 13, strShort, 0);
                                strShort = standort3.getBezeichnung();
                                String[] candidate3 = B2Utils.getWrappedString(strShort, 1160, getFont(13), "...");
                                peStandort.put(5, 1, 13, candidate3[0], 0);
                            }
                        }
                    }
                }
                // Sets the element position to 180 after the location lines and before status and
                // remark; this only happens when the first level was found.
                peStandort.setPosition(180);
            }
        }
        // --------------------------------------------------------------------
        // lese Status
        // wenn wir sortieren, damit wir wissen welche Liste.
        // --------------------------------------------------------------------
        if (sortiert) {
            // The label is written in every sorted pass; priorityIndex 0 to 3 selects the list
            // name, matching the row filters in preparePrint.
            strShort = "Status:";
            peStandort.put(1, 1, 12, strShort, 0);
            if (priorityIndex == 0)
                strShort = "Neue Inventare";
            if (priorityIndex == 1)
                strShort = "geänderte Inventare";
            if (priorityIndex == 2)
                strShort = "gefundene Inventare";
            if (priorityIndex == 3)
                strShort = "nicht gefundene Inventare";
            if (strShort != null)
                peStandort.put(3, 1, 13, strShort, 0);
            peStandort.down(60);
        }
        // --------------------------------------------------------------------
        // lese RaumBemerkung
        // --------------------------------------------------------------------
        strShort = "Bemerkung:";
        peStandort.put(1, 1, 12, strShort, 0);
        if (rm.getBemerkung() != null && !rm.getBemerkung().isBlank()) {
            // Whitespace runs are collapsed to one space before wrapping at width 1400; blank
            // wrapped lines are skipped below.
            String[] candidate4 = B2Utils.getWrappedString2(rm.getBemerkung().replaceAll("[\\s\\s]+", " "), 1400, getFont(12+1020));
            for (int i=0; i<candidate4.length; i++) {
                if (candidate4[i].trim().length()>0) {
                    peStandort.put(3, 3, 12+1020, candidate4[i].trim(), 0);
                    peStandort.down(40);
                }
            }
            // Takes back the advance after the last remark line, so the following down(50) sets
            // the gap before the rule.
            peStandort.down(-40);
        }
        peStandort.down(50);
        // A rule under the whole header, followed by the closing empty entry.
        peStandort.putHLine(0, 7, 3);
        peStandort.put(0, 1, 10, "", 0);
    }
    // ------------------------------------------------------------------------
    // Inventarkopf
    // ------------------------------------------------------------------------
    private void buildInvKopf() {
        // Builds the column headings once per print. An open walk gets "gezählt" and "Zustand"
        // columns for handwritten entries. A finished walk gets a "Status" column only while the
        // inventory status is below 4. The heading for column 3 depends on mitBeschreibung.
        peInvKopf.initialize();
        // --------------------------------------------------------------------
        peInvKopf.down(60);
        peInvKopf.put(1, 1, 12, "Inventar-Nr", 0);
        if (mitBeschreibung)
			peInvKopf.put(3, 1, 12, "Bezeich./Beschreib./Bemerkung", 0);
		else
			peInvKopf.put(3, 1, 12, "Bezeichnung / Bemerkung", 0);
        peInvKopf.put(5, 1, 12, "Anzahl", 1);
        peInvKopf.put(7, 1, 12, "Einheit", 0);
        if (((AbiGang) selectedItem).getStatus()<2) {
            peInvKopf.put(9, 1, 12, "gezählt", 0);
            peInvKopf.put(11, 1, 12, "Zustand", 0);
            peInvKopf.down(20);
            // The rule under the headings spans 12 columns starting at column 1.
            peInvKopf.putHLine(1, 12, 3);
        } else {
            if (abiStamm.getStatus()<4)
                peInvKopf.put(9, 3, 12, "Status", 0);
            peInvKopf.down(20);
            peInvKopf.putHLine(1, 12, 3);
        }
        peInvKopf.down(60);
        peInvKopf.put(0, 1, 10, "", 0);
    }
    // ----------------------------------------------------------------------------
    // Struktur für die Historie
    // ----------------------------------------------------------------------------
    private void buildHistKopf() {
        // History heading: a title line, then "Feld" and "Inhalt" captions, then a rule over four
        // columns drawn by a helper element placed inside it.
        peHistdKopf.initialize();
        // --------------------------------------------------------------------
        peHistdKopf.put(1, 1, 12, "Änderungen", 0);
        peHistdKopf.down(40);
        peHistdKopf.put(1, 1, 10, "Feld", 0);
        peHistdKopf.put(2, 1, 10, "Inhalt", 1);
        peHistdKopf.down(10);
        // --------------------------------------------------------------------
        B2PaperElement peHist = new B2PaperElement(this, colsHist);
        peHist.initialize();
        // The helper moves up 1, draws the rule and moves back, placing the line just above the
        // element's current row.
        peHist.down(-1);
        peHist.putHLine(1, 4, 1);
        peHist.down(1);
        peHistdKopf.put(0, peHist);
        // --------------------------------------------------------------------
        peHistdKopf.down(40);
        peHistdKopf.put(0, 1, 10, "", 0);
    }
    // ----------------------------------------------------------------------------
    // einzelne Inventuraufnahme
    // ----------------------------------------------------------------------------
    private void buildInvData(InventarTmp oldInv, Zaehlliste zl, Raumliste rm) {
    	// Builds one counting row into peInvData. It shows the inventory number (with a barcode
    	// line unless the number starts with a backslash) and the wrapped name. An open walk adds
    	// target quantity and unit, entry lines, foreign key, optional description and remark
    	// lines. A finished walk adds actual quantity, unit, a location status text, foreign key
    	// and both count remarks. The element is then given at least height 110; for example,
    	// content of height 80 gets 30 more.
    	peInvData.initialize();
        String strShort = null;
        // ----------------------------------------------------------------------------
        if (zl!=null) {
            // --------------------------------------------------------------------
            // wenns ein echter Barcode ist, nicht Zettel
            // --------------------------------------------------------------------
            if (!zl.getNummer().startsWith("\\")) {
                // Numbers starting with a backslash are the ones without a real barcode (see the
                // comment above); they get no barcode line and no plain number line.
                peInvData.put(1, 1, 12+1110, "*"+ zl.getNummer() +"*", 0);
                // --------------------------------------------------------------------
                // ...plus Zettelnummer
                // --------------------------------------------------------------------
                peInvData.down(30);
                peInvData.put(1, 1, 10, zl.getNummer(), 2);
                // --------------------------------------------------------------------
            } else {
                // --------------------------------------------------------------------
                // ohne richtigen Barcode
                // --------------------------------------------------------------------
                peInvData.down(30);
            }
            // Moves the position back up by 30, so the name starts level with the number rather
            // than below it.
            peInvData.setPosition(-30);
            // --------------------------------------------------------------------
            // Bezeichnungen werden umgebrochen
            // --------------------------------------------------------------------
            final String[] strLines = B2Utils.getWrappedString2(zl.getBezeichnung().replaceAll("[\\s\\s]+", " "), col[3], getFont(12));
            for (int i=0; i<strLines.length; i++) {
                peInvData.put(3, 1, 13, strLines[i].trim(), 0);
                peInvData.down(40);
            }
            if (((AbiGang) selectedItem).getStatus()<2) {
                // --------------------------------------------------------------------
                // ...und gezählt
                // --------------------------------------------------------------------
                int iRow = peInvData.currentY;
                // Quantity, unit and the entry lines are placed 30 units below the top, beside the
                // first name line. The position is then restored so the following parts continue
                // below the name.
                peInvData.setPosition(+30);
                // An open walk shows the target quantity, while the finished branch below shows
                // the counted quantity.
                peInvData.put(5, 1, 13, Const.DF_MENGE.format(zl.getSollmenge()), 1);
                peInvData.put(7, 1, 13, zl.getEinheit(), 0);
                // Empty ruled lines in the "gezählt" and "Zustand" columns, for filling in by
                // hand.
                peInvData.putHLine(9, 1, 3);
                peInvData.putHLine(11, 1, 3);
                peInvData.setPosition(iRow);
                    // --------------------------------------------------------------------
                    // ...und Fremdschlüssel
                    // --------------------------------------------------------------------
                    if (zl.getFremdschluessel()!=null && !zl.getFremdschluessel().isBlank()) {
                        peInvData.put(3, 1, 10, "Fremdschlüssel: "+zl.getFremdschluessel(), 0);
                        peInvData.down(45);
                    }
                    // ----------------------------------------------------------------------------
                    // Umgebrochene Beschreibung
                    // ----------------------------------------------------------------------------
                    if (mitBeschreibung) {
                        // A missing record or a null Beschreib is printed as an empty text.
                        String[] strBemerkung = B2Utils.getWrappedString2(Optional.ofNullable(oldInv).map(InventarTmp::getBeschreib).orElse("").replaceAll("[\\s\\s]+", " "), col[3], getFont(10));
                        // The description comes from the master copy; with no master record the
                        // empty string yields no printed line (see the comment above).
                        for (int i = 0; i < strBemerkung.length; i++) {
                            peInvData.put(3, 1, 10, strBemerkung[i].trim(), 0);
                            peInvData.down(40);
                        }
                    }
                    // ----------------------------------------------------------------------------
                    // und 3 Leerzeilen für Bemerkungen
                    // ----------------------------------------------------------------------------
                    if (mitPlatzBemerkungen) {
                        // Three ruled lines with the caption "Bemerkung" placed only on the middle
                        // one.
                        for (int i = 0; i < 3; i++) {
                            if (i == 1)
                                peInvData.put(1, 1, 12, "Bemerkung", 2);
                            // ----------------------------------------------------------------------------
                            peInvData.putHLine(3, 1, 3);
                            // ----------------------------------------------------------------------------
                            peInvData.down(50);
                        }
                        peInvData.put(0, 1, 10, "", 0);
                    }
            } else {
                // --------------------------------------------------------------------
                // ...und gezählt
                // --------------------------------------------------------------------
                peInvData.setPosition(-30);
                // The quantity is formatted before the null check at 844; the status text then
                // treats zero or null as not found.
                peInvData.put(5, 1, 13, Const.DF_MENGE.format(zl.getIstmenge()), 1);
                peInvData.put(7, 1, 13, zl.getEinheit(), 0);
                // --------------------------------------------------------------------
                // ...und Standort
                // --------------------------------------------------------------------
                if (zl.getIstmenge()!=null && zl.getIstmenge().signum()!=0) {
                    // Chooses the status text. A new row gives "neu". Matching target and actual
                    // location on all three levels gives "gefunden". Found in this location but
                    // expected elsewhere gives "<= [target]", and found elsewhere gives "=>
                    // [actual]". A zero or null quantity gives "nicht gefunden".
                    if (zl.getNeu()!=null && zl.getNeu())
                        strShort = "neu";
                    else if (zl.getSollstandort1().equals(zl.getIststandort1())&&
                            zl.getSollstandort2().equals(zl.getIststandort2())&&
                            zl.getSollstandort3().equals(zl.getIststandort3()))
                        strShort = "gefunden";
                    else {
                        // --------------------------------------------------------------------
                        // gefunden im aktuellen Standort, aber woanders erwartet
                        // --------------------------------------------------------------------
                        if (zl.getIststandort1().equals(rm.getStandort1()) &&
                                zl.getIststandort2().equals(rm.getStandort2()) &&
                                zl.getIststandort3().equals(rm.getStandort3())) {
                            // Leading blank target levels are left out. For example, target "",
                            // "B", "C" prints "<= [B-C]", and all blank prints "<= []".
                            if (zl.getSollstandort1()!=null && !zl.getSollstandort1().isBlank())
                                strShort = "<= ["+zl.getSollstandort1()+"-"+zl.getSollstandort2()+"-"+zl.getSollstandort3()+"]";
                            else if (zl.getSollstandort2()!=null && !zl.getSollstandort2().isBlank())
                                strShort = "<= ["+zl.getSollstandort2()+"-"+zl.getSollstandort3()+"]";
                            else if (zl.getSollstandort3()!=null && !zl.getSollstandort3().isBlank())
                                strShort = "<= [" + zl.getSollstandort3() + "]";
                            else
                                strShort = "<= []";
                        } else {
                            // --------------------------------------------------------------------
                            // und wenn er sich irgendwo rumtreibt
                            // --------------------------------------------------------------------
                            if (zl.getIststandort3()!=null && !zl.getIststandort3().isBlank())
                                strShort = "=> [" + zl.getIststandort1()+"-"+zl.getIststandort2()+"-"+zl.getIststandort3()+"]";
                            else if (zl.getIststandort2()!=null && !zl.getIststandort2().isBlank())
                                strShort = "=> [" + zl.getIststandort1()+"-"+zl.getIststandort2()+"]";
                            else if (zl.getIststandort1()!=null && !zl.getIststandort1().isBlank())
                                strShort = "=> [" + zl.getIststandort1()+"]";
                        }
                    }
                } else
                    strShort = "nicht gefunden";
                // The "=>" branch leaves strShort null when all three actual levels are blank, and
                // then no status is printed.
                if (strShort != null)
                    peInvData.put(9, 3, 13, strShort, 0);
                if (zl.getFremdschluessel()!=null && !zl.getFremdschluessel().isBlank()) {
                    peInvData.down(50);
                    peInvData.put(3, 1, 10, "Fremdschlüssel: " + zl.getFremdschluessel(), 0);
                }
                // ----------------------------------------------------------------------------
                // Umgebrochene Bemerkung 1
                // ----------------------------------------------------------------------------
                String[] strBemerkung = B2Utils.getWrappedString2(Optional.ofNullable(zl.getBemerkung1()).orElse("").replaceAll("[\\s\\s]+", " "), col[3], getFont(12+1020));
                if (strBemerkung.length>0)
                    peInvData.down(20);
                for (int i=0; i<strBemerkung.length; i++) {
                    if (strBemerkung[i].trim().length()>0) {
                        peInvData.down(40);
                        peInvData.put(3, 1, 12+1020, strBemerkung[i].trim(), 0);
                    }
                }
                // ----------------------------------------------------------------------------
                // Umgebrochene Bemerkung 2
                // ----------------------------------------------------------------------------
                strBemerkung = B2Utils.getWrappedString2(Optional.ofNullable(zl.getBemerkung2()).orElse("").replaceAll("[\\s\\s]+", " "), col[3], getFont(12+1020));
                // The second remark follows the same rules as the first, without the extra leading
                // space.
                for (int i=0; i<strBemerkung.length; i++) {
                    if (strBemerkung[i].trim().length()>0) {
                        peInvData.down(40);
                        peInvData.put(3, 1, 12+1020, strBemerkung[i].trim(), 0);
                    }
                }
                // Small gap after the remarks before the position is set to the element's height
                // below.
                peInvData.down(15);
            }
        } else {
            // Placeholder text when no counting row is given.
            peInvData.put(1, 8, 15, "keine Inventurgüter vorhanden", 0);
        }
        // ----------------------------------------------------------------------------
		peInvData.setPosition(peInvData.getHeight());
        // ----------------------------------------------------------------------------
        // Mindesthöhe
        // ----------------------------------------------------------------------------
        peInvData.down(Math.max(0, 110 - peInvData.getHeight()));
        // Closing empty entry after the minimum-height step, so the element ends at the padded
        // height.
        peInvData.put(0, 1, 10, "", 0);
    }

	// Builds one result list row, or a status placeholder when ergebnisListe is null. The
	// placeholder text depends on the location status: 3 shows "keine Inventurgüter vorhanden".
	// Status 0, 1 and 2 show whether the location was not entered, the recording was aborted or
	// the location was locked, followed by the room remark on a new line. Other statuses show only
	// the remark.
	private void buildInvData(Ergebnisliste ergebnisListe, Raumliste rm) {
		peInvData.initialize();
		peInvData.down(40);
		if (ergebnisListe != null) {
			// --------------------------------------------------------------------
			// wenns ein echter Barcode ist, nicht Zettel
			// --------------------------------------------------------------------
			if (!ergebnisListe.getNummer().startsWith("\\")) {
				// Unlike the counting row, the number here is placed with alignment 2 and followed
				// by setPosition(+20) before the name.
				peInvData.put(1, 1, 12 + 1110, "*" + ergebnisListe.getNummer() + "*", 2);
				// --------------------------------------------------------------------
				// ...plus Zettelnummer
				// --------------------------------------------------------------------
				peInvData.down(30);
				peInvData.put(1, 1, 10, ergebnisListe.getNummer(), 2);
				peInvData.setPosition(+20);
			} else {
				// --------------------------------------------------------------------
				// ohne richtigen Barcode
				// --------------------------------------------------------------------
				peInvData.down(30);
				peInvData.setPosition(+20);
			}
			// --------------------------------------------------------------------
			// Bezeichnungen werden umgebrochen
			// --------------------------------------------------------------------
			final String[] strLines = B2Utils.getWrappedString2(ergebnisListe.getBezeichnung().replaceAll("[\\s\\s]+", " "),
					col[3], getFont(12));
			// The first name line is placed without moving down, so it stands at the current row;
			// only further lines advance by 40.
			peInvData.put(3, 1, 13, strLines[0].trim(), 0);
			for (int i = 1; i < strLines.length; i++) {
				peInvData.down(40);
				peInvData.put(3, 1, 13, strLines[i].trim(), 0);
			}
			// --------------------------------------------------------------------
			peInvData.put(5, 1, 13, Const.DF_MENGE.format(ergebnisListe.getMenge()), 1);
			peInvData.put(7, 1, 13, ergebnisListe.getEinheit(), 0);
			// --------------------------------------------------------------------
			// Zählbemerkung 1
			// --------------------------------------------------------------------
			String[] strBemerkung = B2Utils.getWrappedString2(
			        ergebnisListe.getZaehlbemerkung1().replaceAll("[\\s\\s]+", " "), col[3], getFont(1020 + 12));
			// Blank wrapped lines of the count remarks are skipped, and each printed line first
			// advances by 40.
			for (int i = 0; i < strBemerkung.length; i++) {
				if (strBemerkung[i].trim().length() > 0) {
					peInvData.down(40);
					peInvData.put(3, 1, 1020 + 12, strBemerkung[i].trim(), 0);
				}
			}
			// --------------------------------------------------------------------
			// Zählbemerkung 2
			// --------------------------------------------------------------------
			strBemerkung = B2Utils.getWrappedString2(ergebnisListe.getZaehlbemerkung2().replaceAll("[\\s\\s]+", " "),
					col[3], getFont(1020 + 12));
			for (int i = 0; i < strBemerkung.length; i++) {
				if (strBemerkung[i].trim().length() > 0) {
					peInvData.down(40);
					peInvData.put(3, 1, 1020 + 12, strBemerkung[i].trim(), 0);
				}
			}
			// Space after the row before the position is set to the element height.
			peInvData.down(40);
		} else {
			// Status 3 means the location was recorded, so an empty result means it holds no
			// inventory goods rather than an unfinished recording.
			if (rm.getStatus() == 3) {
				peInvData.down(30);
				peInvData.put(1, 8, 15, "keine Inventurgüter vorhanden", 0);
				peInvData.down(60);
			} else {
				peInvData.down(30);
				if (rm.getStatus() == 0) {
					peInvData.put(1, 8, 15, "Standort wurde nicht betreten", 0);
				} else if (rm.getStatus() == 1) {
					peInvData.put(1, 8, 15, "Aufnahme wurde abgebrochen", 0);
				} else if (rm.getStatus() == 2) {
					peInvData.put(1, 8, 15, "Standort war verschlossen", 0);
				}
				// The room remark goes on a new line below the reason text.
				peInvData.newLine();
				peInvData.put(1, 8, 15, rm.getBemerkung(), 0);
				peInvData.down(60);
			}
		}
		// Sets the position to the element's height and closes the element with an empty entry.
		peInvData.setPosition(peInvData.getHeight());
		peInvData.put(0, 1, 10, "", 0);
	}

	// ----------------------------------------------------------------------------
    // Leerseite zum Eintragen
    // ----------------------------------------------------------------------------
    private void buildInvLeerSeite() {
    	// Blank entry page: 22 empty ruled rows, or 7 when remark space is requested, since each
    	// row then takes three extra remark lines.
    	peInvData.initialize();
        // --------------------------------------------------------------------
        for (int i=0; i<(mitPlatzBemerkungen?7:22); i++) {
            // --------------------------------------------------------------------
    		peInvData.down(40);
            // --------------------------------------------------------------------
    		peInvData.putHLine(1, 1, 3);
    		// Each row has lines for number and name, then for quantity, unit, counted and
    		// condition, matching the item table columns.
    		peInvData.putHLine(3, 1, 3);
            // --------------------------------------------------------------------
            // ZAHL-Zeile
            // --------------------------------------------------------------------
    		peInvData.putHLine(5, 1, 3);
    		peInvData.putHLine(7, 1, 3);
    		peInvData.putHLine(9, 1, 3);
    		// The condition column's line is drawn with 2 instead of 1 as its second argument,
    		// unlike the other columns.
    		peInvData.putHLine(11, 2, 3);
            // --------------------------------------------------------------------
    		if (mitPlatzBemerkungen) {
				// Same three remark lines as on an item row, with the "Bemerkung" caption on the
				// middle one.
				for (int j = 0; j < 3; j++) {
					// --------------------------------------------------------------------
					peInvData.down(50);
					// --------------------------------------------------------------------
					if (j == 1)
						peInvData.put(1, 1, 12, "Bemerkung", 2);
					// ----------------------------------------------------------------------------
					peInvData.putHLine(3, 1, 3);
					// ----------------------------------------------------------------------------
				}
			}
            // ----------------------------------------------------------------------------
            // kleiner Absatz
            // ----------------------------------------------------------------------------
    		peInvData.down(40);
    	}
        // ----------------------------------------------------------------------------
        peInvData.put(0, 1, 10, "", 0);
    }
}
