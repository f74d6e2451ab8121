/*
 * Prints one inventory sheet per inventory object that matches a search criterion. preparePrint
 * walks an InventarIterator and, for each object, emits a title, an optional photo, the base data
 * block, the free fields of each selected Rubrik, optional fixed-asset data and optional history.
 * It then ends the page and resets the page counter before the next object. Per-object state lives
 * in fields: buildKopf draws the page header from inv and invBuckr, and buildAnlagegut reuses the
 * asset that buildGrunddaten loaded, so buildGrunddaten must run first for each object. All output
 * goes through B2PaperElement blocks handed to printPe.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelFunctionsNG;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FormelParserNG;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlbuMetaData;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Bewegung;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Historie;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFoto;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventarService.BewegungIterator;
import de.ixnovo.Kai.server.services.inventarService.InventarIterator;
import de.ixnovo.Kai.shared.comparator.FreifeldComparator;
import de.ixnovo.Kai.shared.comparator.RubrikComparator2;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Layout for inventory sheets on top of BaseLayoutDef, which supplies col, peSeite, peLevel1Kopf,
 * printPe, paging and fonts.
 */
public class LayoutInvBlatt extends BaseLayoutDef {

    private final Suchkriterium suchkriterium;
    /**
     * Working copy of the caller's list with the three marker entries removed, so only Rubrik keys
     * remain for the Rubrik filter in preparePrint.
     */
    private final List selectedRubriken;
    /**
     * True when the caller's list contained the marker that requests the history block.
     */
    private final boolean withHistory;
    private final boolean withAnlagegut;
    private final boolean withFoto;
    /**
     * Sort order handed unchanged to the InventarIterator.
     */
    private final List order;
    /**
     * Column widths for history rows: index 1 timestamp, 2 user and field label, 3 action, 6 the
     * old/new tag, 7 the changed content.
     */
    private final int[] colsHist;
    /**
     * Object currently being printed; buildKopf reads its number for the page header, so it must
     * be set before a page is started.
     */
    private Inventar inv;
    /**
     * Parameters of the current object's own Buchungskreis, which can differ from the buckr passed
     * to the constructor; the labels for location and org levels come from here.
     */
    private Buchungskreis invBuckr;
    /**
     * Key field definitions of the asset tableau in tableau order; their lengths split the stored
     * asset key into its parts.
     */
    private List atfdPKeyList;
    /**
     * Asset fields by field name (TreeMap, so name order), filled by initAnlbu; which fields are
     * included depends on the XPath selector.
     */
    private Map atfMap;
    /**
     * Field values of the linked asset, loaded in buildGrunddaten and read by buildAnlagegut; null
     * means there is no asset data to print for this object.
     */
    private Map anlage;
    /**
     * Padding added to every measured width when the movement table columns are sized.
     */
    private static int TAB_COLUMN_SPACE = 25;
    /**
     * Asset accounting metadata of the current Buchungskreis; when null, the asset block in the
     * base data is skipped.
     */
    private AnlbuMetaData anlbuMetaData;

    public LayoutInvBlatt(ServiceProvider serviceProvider, User user, Buchungskreis buckr, Suchkriterium suchkriterium, List selectedRubriken, List order, ProgressListener listener) {
        // The width array becomes col: index 1 holds labels (90), 3 sub-labels (240), 5 values
        // (450), 7 descriptions (790), with narrow spacer columns between them.
        super(serviceProvider, user, buckr, null, false, false, listener, new int[]{10, 90, 10, 240, 450, 240, 10, 790, 10});
        this.suchkriterium = suchkriterium;
        this.selectedRubriken = new ArrayList<>(selectedRubriken);
        // remove returns true only if the marker was present, so each flag records the request and
        // also takes the marker out of the Rubrik list.
        withHistory = this.selectedRubriken.remove("@HISTORIE");
        withAnlagegut = this.selectedRubriken.remove("@ANLAGEGUT");
        withFoto = this.selectedRubriken.remove("@FOTO");
        this.order = new ArrayList<>(order);
        this.colsHist = new int[]{60, 370, 230, 70, 110, 120, 130, 700, 250, 1};
        // Continuation label used by the base layout.
        fortsKey1Label = "Fortsetzung";
    }

    /**
     * Loads the count, prepares the base layout, then builds each object's sheet in a fixed order
     * and closes the last page.
     */
    @Override
    public void preparePrint() {
        if (listener != null)
            listener.onProgress("Druckdaten laden", 0, 0);

        // Fetched before iterating and used only as the progress total.
        int printCount = serviceProvider.getInventarService().getInventarCount(user, buckr, suchkriterium);
        super.preparePrint();

        InventarIterator inventare = new InventarIterator(serviceProvider, user, buckr, suchkriterium, order, -1);
        int count = 0;
        while (inventare.hasNext()) {
            /* inventarobjekt abholen */
            inv = inventare.next();

            /* fortschritt melden */
            if (listener != null) {
                // The counter advances only when a listener exists; progress is reported at
                // objects 10, 20, 30 and so on.
                count++;
                if (count % 10 == 0) {
                    listener.onProgress("Druckaufbereitung", count, printCount);
                }
            }

            // Loaded per object from the object's own Mandant and Buchungskreis, so types,
            // locations and labels match that object.
            invBuckr = serviceProvider.getMandantenService().getBuchungskreisParams(user, serviceProvider.getMandantenService().getBuchungskreis(user, inv.getMandant(), inv.getBuckr()));
            // für jedes einzelne Inventar wird gelöscht.
            this.atfdPKeyList = null;
            // Reset here so asset data from the previous object can never reach buildAnlagegut for
            // this one.
            this.atfMap = null;
            this.anlage = null;

            // Keeps only the Rubriken the caller selected, sorted by position; the LinkedHashMap
            // keeps that order, and a duplicate key keeps the later entry.
            Map rubrikMap = serviceProvider.getRubrikService().getAllRubriken(user, invBuckr, true).stream()
                .filter(r -> selectedRubriken.contains(r.getRubrik()))
                .sorted((Comparator<Rubrik>) new RubrikComparator2("Position"))
                .collect(Collectors.toMap(Rubrik::getRubrik, r->r, (u,v)->v, LinkedHashMap::new));

            // Must be set before buildGrunddaten, which uses it to decide whether the asset block
            // is drawn.
            anlbuMetaData = serviceProvider.getAnlagenService().getAnlBuMetaData(user, invBuckr);

            buildBezeichnung(inv);

            // The photo is drawn only when the caller asked for photos and the object itself is
            // flagged as having one.
            if ((withFoto == true) && Boolean.TRUE.equals(inv.getWithfoto())) {
                buildFoto(inv);
            }

            buildGrunddaten(inv);

            // Free fields of the object; they are printed later per Rubrik.
            List freifelder = serviceProvider.getInventarService().getFreifelder(user, inv, true, false);

            // alle Freifelder (als Kopie) in einer temporären Tabelle speichern
            Map<String,Freifeld> temp = ((List<Freifeld>)freifelder).stream().collect(Collectors.toMap(Freifeld::getName, f -> (Freifeld) f.clone(), (lhs, rhs) -> lhs, TreeMap::new));

            // bei Musterdaten nur die Felder mit Musterflag H oder W behalten
            if (Methods.isInTemplateRange(inv.getNummer())) {
                // For template objects only fields whose template flag is H or W survive, and
                // freifelder is replaced by those filtered entries so the rest are not printed.
                temp.entrySet().removeIf(e -> !"H".equalsIgnoreCase(e.getValue().getFreifeldDef().getMusterflag()) && !"W".equalsIgnoreCase(e.getValue().getFreifeldDef().getMusterflag()));
                freifelder = new ArrayList<>(temp.values());
            }
            // Formeln berechnen
            FormelParserNG parser = new FormelParserNG();
            // Formula functions bound to this object and its Buchungskreis, so formulas can read
            // its data.
            FormelFunctionsNG ffi = new FormelFunctionsNG(serviceProvider, user, invBuckr, inv);

            // init must come before computeAllFormeln; the parser works on the cloned entries in
            // temp, not on the list that is printed.
            parser.init(temp, ffi, false);

            parser.computeAllFormeln(false);


            // nun Wertevorräte der Werte2-Felder aus der temporären Tabelle zurückfüllen
            ((List<Freifeld>)freifelder).forEach(f -> {
                // Only the value lists of Werte2 fields are copied back from temp, so the printed
                // fields can resolve codes to descriptions. For example, a field with value R gets
                // back a map containing R to Rot.
                if (f.getFreifeldDef().getKategorie().equals("Werte2")) {
                    Freifeld freifeld = temp.get(f.getName());
                    if (freifeld != null) {
                        f.setWerte(freifeld.getWerte());
                    }
                }
            });

            /* Print pro Rubrik */
            for (Rubrik r : (Collection<Rubrik>) rubrikMap.values()) {
                // Movement Rubriken are printed as tables of movements; all other Rubriken are
                // printed as label and value rows.
                if (r.isBewegung()) {
                    buildBewegungFreeItemsData(r, freifelder);
                } else {
                    buildFreeItemsData(r, freifelder);
                }
            }

            // Depends on anlage, which buildGrunddaten has just loaded for this object.
            if (withAnlagegut)
                buildAnlagegut(inv);

            if (withHistory)
                buildHistorie(inv);

            // A page break only between objects; resetting the counter makes each sheet number its
            // pages from 1.
            if (inventare.hasNext()) {
                seiteEnde();
                resetPageCounter();
            }
        }

        // letzte Seite abschließen
        if (peSeite.currentY > 0) {
            seiteEnde();
        }
    }


    /**
     * Prints the object's description as the sheet title, shrinking the font until it fits.
     */
    private void buildBezeichnung(Inventar inv) {

        B2PaperElement pe = new B2PaperElement(this, new int[]{getNutzBreite()});
        pe.down(20);
        int size = 17;
        // zu gross? dann muss was kleiner werden
        if (B2Utils.getStringExtent(inv.getBezeichnung(), getFont(17)) > 1800) {
            // Font size steps down 17, 15, 13 whenever the text is wider than 1800 at the size
            // tested; both checks run independently.
            size = 15;
        }
        // zu gross? dann muss was kleiner werden
        if (B2Utils.getStringExtent(inv.getBezeichnung(), getFont(15)) > 1800) {
            size = 13;
        }
        pe.put(0, 1, size, inv.getBezeichnung(), 2);
        pe.down(20);
        pe.put(0,1,10, "", 0);
        pe.down(40);
        printPe(pe);
    }

    /**
     * Prints the stored photo inside a frame, scaled to fit and centred, or a note when no photo
     * exists; any failure is printed as an error instead of stopping the sheet.
     */
    private void buildFoto(Inventar inv) {
        try {
            InventarFoto inventarFoto = serviceProvider.getInventarService().getFoto(user, inv);
            if (inventarFoto != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(inventarFoto.getDaten());
                // ImageIO.read returns null when no reader can decode the bytes; the exception
                // that follows ends up in printError.
                BufferedImage im = ImageIO.read(bais);
                int width = im.getWidth();
                int height = im.getHeight();
                // Scaling keeps the aspect ratio with integer math. Example: 3000x2000 becomes
                // 1500x1000, which is not wider than 1800, so it stays.
                if (height>1000) {
                    // width auf hoehe 1000 anpassen
                    width = width * 1000 / height;
                    height = 1000;
                }
                // Example: 4000x1000 is not taller than 1000, but it is too wide, so it becomes
                // 1800x450.
                if (width>1800) {
                    // height auf width 1800 anpassen
                    height = height * 1800 / width;
                    width = 1800;
                }
                // Equal side columns centre the image. For the 1500 wide example, col0 = (1800 -
                // 1500) / 2 = 150.
                int col0 = (1800 - width) / 2;
                B2PaperElement peFoto = new B2PaperElement(this, new int[] {col0, width, col0});
                peFoto.initialize();
                peFoto.down(20);
                peFoto.putHLine(1, 1, 2);
                // Two vertical points named RAHMEN at the top corners; paintBox later closes the
                // frame down to the current position below the image.
                peFoto.setVPoint("RAHMEN", 1, 1, 2, 0, 0);
                peFoto.setVPoint("RAHMEN", 1, 1, 2, 1, 0);
                peFoto.put(1, width, height, im);
                // Advances past the image so the bottom line is drawn under it.
                peFoto.down(height);
                peFoto.putHLine(1, 1, 2);
                peFoto.paintBox("RAHMEN");
                peFoto.down(40);
                printPe(peFoto);
            } else {
                // A single full-width column for the notice.
                B2PaperElement peFoto = new B2PaperElement(this, new int[] {getNutzBreite()});
                peFoto.put(0, 1, 13, "Foto nicht vorhanden.", 0);
                peFoto.down(40);
                printPe(peFoto);
            }
        } catch (Exception e) {
            // The error is logged and printed in place of the photo; the rest of the sheet
            // continues.
            printError(e);
        }
    }

    /**
     * Druck der grunddaten
     *
     * @param inv Inventarobjekt
     */
    private void buildGrunddaten(Inventar inv) {
        // Stammdaten für die Bezeichnungen laden
        Map htMap = serviceProvider.getTypService().getAllHaupttypen(user, invBuckr, true).stream()
            .collect(Collectors.toMap(HauptTyp::getHaupttyp, t->t, (u,v)->u, TreeMap::new));
        // Lookup maps for codes to descriptions. Lower-level keys join the parent codes with a
        // bar, matching the lookups below; duplicate keys keep the first entry.
        Map utMap = serviceProvider.getTypService().getAllUntertypen(user, invBuckr, true).stream()
            .collect(Collectors.toMap(t->t.getHaupttyp()+"|"+t.getUntertyp(), t->t, (u,v)->u, TreeMap::new));
        Map st1Map = serviceProvider.getStandortService().getAllStandorte1(user, invBuckr, true).stream()
            .collect(Collectors.toMap(Standort1::getStandort1, s->s, (u,v)->u, TreeMap::new));
        Map st2Map = serviceProvider.getStandortService().getAllStandorte2(user, invBuckr, true).stream()
            .collect(Collectors.toMap(s->s.getStandort1()+"|"+s.getStandort2(), s->s, (u,v)->u, TreeMap::new));
        Map st3Map = serviceProvider.getStandortService().getAllStandorte3(user, invBuckr, true).stream()
            .collect(Collectors.toMap(s->s.getStandort1()+"|"+s.getStandort2()+"|"+s.getStandort3(), s->s, (u,v)->u, TreeMap::new));
        Map oeMap = serviceProvider.getOrgEinheitService().getAllOrgeinheiten(user, invBuckr, true).stream()
            .collect(Collectors.toMap(OrgEinheit::getOrgeinheit, t->t, (u,v)->u, TreeMap::new));
        Map obMap = serviceProvider.getOrgEinheitService().getAllBereiche(user, invBuckr, true).stream()
            .collect(Collectors.toMap(oe->oe.getOrgeinheit()+"|"+oe.getBereich(), t->t, (u,v)->u, TreeMap::new));

        // All base data rows collect in this one element and are printed together at the end of
        // the method.
        B2PaperElement pe = new B2PaperElement(this, col);
        // The heading is printed at once, ahead of the collected rows.
        buildHeadLine("Grunddaten","", true);

        // bei Musterdaten keine Menge
        if (Methods.isInTemplateRange(inv.getNummer())) {
            // nur einheit
            if (!Optional.ofNullable(inv.getEinheit()).orElse("").isBlank()) {
                pe.put(1, 1, 12, "Einheit", 0);
                pe.put(5, 1, 13, inv.getEinheit(), 0);
            } else {
                // Moves up 80 so the shared down(80) below leaves no blank row when a template has
                // no unit.
                pe.down(-80);
            }
        } else {
            pe.put(1, 1, 12, "Menge", 0);
            // Normal objects show the formatted quantity followed by the unit.
            pe.put(5, 1, 13, Const.DF_MENGE.format(inv.getMenge()) + " " + inv.getEinheit(), 0);
        }

        pe.down(80);

        // fremdschluessel

        if (!Optional.ofNullable(inv.getFremdschluessel()).orElse("").isBlank()) {
            // Shown only when the external key is not blank.
            pe.put(1, 1, 12, "Fremdschlüssel", 0);
            pe.put(5, 3, 12, inv.getFremdschluessel(), 0);
            pe.down(80);
        }

        // Beschreibung

        if (!Optional.ofNullable(inv.getBeschreib()).orElse("").isBlank()) {
            pe.put(1, 1, 12, "Beschreibung", 0);

            // The -1 limit keeps trailing empty strings, so blank lines at the end of the
            // description still take up space.
            String[] lines = inv.getBeschreib().split("\n", -1);
            for (String line : lines) {
                // Each source line is wrapped to 950 in font 13; the extra lines go below, and
                // every source line ends with one step down.
                String[] wrappedLines = B2Utils.getWrappedString2(line, 950, getFont(13));
                if (wrappedLines.length > 0) {
                    pe.put(5, 3, 12, wrappedLines[0], 0);
                    if (wrappedLines.length > 1) {
                        for (int j = 1; j < wrappedLines.length; j++) {
                            pe.down(40);
                            pe.put(5, 3, 12, wrappedLines[j], 0);
                        }
                    }
                }
                pe.down(40);
            }
            // Extra gap after the description block.
            pe.down(40);
        }


        // Inventartyp
        if (!Optional.ofNullable(inv.getHaupttyp()).orElse("").isBlank()) {
            pe.put(1, 1, 12, "Inventar-Typ", 0);
            pe.down(40);
            pe.put(3, 1, 10, "Typ", 0);
            pe.put(5, 1, 13, inv.getHaupttyp(), 0);
            // The description is cut to the first wrapped line of width 720, ending with an
            // ellipsis; a missing definition leaves that cell empty.
            HauptTyp ht = (HauptTyp) htMap.get(inv.getHaupttyp());
            if (ht != null) {
                pe.put(7, 1, 12, B2Utils.getWrappedString(ht.getBezeichnung(), 720, getFont(12), "...")[0], 0);
            }
            pe.down(40);
            // The subtype is shown only within a main type, and its lookup key is
            // maintype|subtype.
            if (!Optional.ofNullable(inv.getUntertyp()).orElse("").isBlank()) {
                pe.put(3, 1, 10, "U-Typ", 0);
                pe.put(5, 1, 13, inv.getUntertyp(), 0);
                UnterTyp ut = (UnterTyp) utMap.get(inv.getHaupttyp()+"|"+inv.getUntertyp());
                if (ut != null) {
                    pe.put(7, 1, 12, B2Utils.getWrappedString(ut.getBezeichnung(), 720, getFont(12), "...")[0], 0);
                }
                pe.down(40);
            }

            pe.down(40);
        }


        // Standort
        if (!Optional.ofNullable(inv.getStandort1()).orElse("").isBlank()) {
            pe.put(1, 1, 12, "Standort", 0);
            pe.down(40);
            // The level captions come from the object's Buchungskreis, so each Buchungskreis can
            // name its building, floor and room levels.
            pe.put(3, 1, 10, invBuckr.getBezeichnunggebaeude(), 0);
            pe.put(5, 1, 13, inv.getStandort1(), 0);
            Standort1 s1 = (Standort1) st1Map.get(inv.getStandort1());
            if (s1 != null) {
                pe.put(7, 1, 12, B2Utils.getWrappedString(s1.getBezeichnung(), 720, getFont(12), "...")[0], 0);
            }
            pe.down(40);
            // Levels nest: level 3 is shown only when levels 1 and 2 are set; each lookup uses the
            // full path as key.
            if (!Optional.ofNullable(inv.getStandort2()).orElse("").isBlank()) {
                pe.put(3, 1, 10, invBuckr.getBezeichnungetage(), 0);
                pe.put(5, 1, 13, inv.getStandort2(), 0);
                Standort2 s2 = (Standort2) st2Map.get(inv.getStandort1()+"|"+inv.getStandort2());
                if (s2 != null) {
                    pe.put(7, 1, 12, B2Utils.getWrappedString(s2.getBezeichnung(), 720, getFont(12), "...")[0], 0);
                }
                pe.down(40);
                if (!Optional.ofNullable(inv.getStandort3()).orElse("").isBlank()) {
                    pe.put(3, 1, 10, invBuckr.getBezeichnungraum(), 0);
                    pe.put(5, 1, 13, inv.getStandort3(), 0);
                    Standort3 s3 = (Standort3) st3Map.get(inv.getStandort1()+"|"+inv.getStandort2()+"|"+inv.getStandort3());
                    if (s3 != null) {
                        pe.put(7, 1, 12, B2Utils.getWrappedString(s3.getBezeichnung(), 720, getFont(12), "...")[0], 0);
                    }
                    pe.down(40);
                }
            }

            pe.down(40);
        }

        // Organisationseinheit
        if (!Optional.ofNullable(inv.getOrgeinheit()).orElse("").isBlank()) {
            pe.put(1, 1, 12, "Organisations-Einheit", 0);
            pe.down(40);
            pe.put(3, 1, 10, invBuckr.getBezeichnungorgeinheit(), 0);
            pe.put(5, 1, 13, inv.getOrgeinheit(), 0);
            OrgEinheit oe = (OrgEinheit) oeMap.get(inv.getOrgeinheit());
            if (oe != null) {
                pe.put(7, 1, 12, B2Utils.getWrappedString(oe.getBezeichnung(), 720, getFont(12), "...")[0], 0);
            }
            pe.down(40);
            // The area is shown only within an org unit and is looked up by orgunit|area.
            if (!Optional.ofNullable(inv.getBereich()).orElse("").isBlank()) {
                pe.put(3, 1, 10, invBuckr.getBezeichnungbereich(), 0);
                pe.put(5, 1, 13, inv.getBereich(), 0);
                Bereich b = (Bereich) obMap.get(inv.getOrgeinheit()+"|"+inv.getBereich());
                if (b != null) {
                    pe.put(7, 1, 12, B2Utils.getWrappedString(b.getBezeichnung(), 720, getFont(12), "...")[0], 0);
                }
                pe.down(40);
            }

            pe.down(40);
        }


        // Zugang
        if (inv.getDatumzugang() != null) {
            pe.put(1, 1, 12, "Zugang", 0);
            pe.put(5, 1, 13, Const.SDF_ddMMyyyy.format(inv.getDatumzugang()), 0);
            pe.down(40);
        }
        // Abgang bzw. Status
        if ("A".equalsIgnoreCase(inv.getKzabgang())) {
            if ((inv.getDatumabgang() != null)
                    || (!Optional.ofNullable(inv.getGrundabgang()).orElse("").isBlank())) {
                // Abgang mit Datum und/oder Grund
                pe.put(1, 1, 12, "Abgang", 0);
                if (inv.getDatumabgang() != null) {
                    pe.put(5, 1, 13, Const.SDF_ddMMyyyy.format(inv.getDatumabgang()), 0);
                }
                // The reason is wrapped to the width of the description column, with one row per
                // extra line.
                String[] wrappedLines = B2Utils.getWrappedString2(inv.getGrundabgang(), col[7], getFont(12));
                if (wrappedLines.length > 0) {
                    pe.put(7, 1, 12, wrappedLines[0], 0);
                    if (wrappedLines.length > 1) {
                        for (int j = 1; j < wrappedLines.length; j++) {
                            pe.down(40);
                            pe.put(7, 1, 12, wrappedLines[j], 0);
                        }
                    }
                }
            } else if (!Optional.ofNullable(inv.getKzabgang()).orElse("").isBlank()) {
                // nur Status
                pe.put(1, 1, 12, "Status", 0);
                // The status text comes from Methods.inventarStatus, keyed by the status code.
                pe.put(5, 1, 13, inv.getKzabgang() + " - " + Methods.inventarStatus.get(inv.getKzabgang()), 0);
            }
            pe.down(40);
        } else if (!Optional.ofNullable(inv.getKzabgang()).orElse("").isBlank()) {
            // anderer Status, ggf. mit Grund
            pe.put(1, 1, 12, "Status", 0);
            pe.put(5, 1, 13, inv.getKzabgang() + " - " + Methods.inventarStatus.get(inv.getKzabgang()), 0);
            if (!Optional.ofNullable(inv.getGrundabgang()).orElse("").isBlank()) {
                String[] wrappedLines = B2Utils.getWrappedString2(inv.getGrundabgang(), col[7], getFont(12));
                if (wrappedLines.length > 0) {
                    pe.put(7, 1, 12, wrappedLines[0], 0);
                    if (wrappedLines.length > 1) {
                        for (int j = 1; j < wrappedLines.length; j++) {
                            pe.down(40);
                            pe.put(7, 1, 12, wrappedLines[j], 0);
                        }
                    }
                }
            }
            pe.down(40);
        }

        // One extra gap after the access and disposal group, only if either part was printed.
        if ((inv.getDatumzugang() != null) ||
                (!Optional.ofNullable(inv.getKzabgang()).orElse("").isBlank())) {
            pe.down(40);
        }

        // Erfassung
        if (inv.getDatumerfassung() != null) {
            pe.put(1, 1, 12, "Datum Erfassung", 0);
            pe.put(5, 1, 13, Const.SDF_ddMMyyyy.format(inv.getDatumerfassung()), 0);
            pe.down(40);
        }
        // Inventur
        if (inv.getDatumletzteinventur() != null) {
            pe.put(1, 1, 12, "Datum letzte Inventur", 0);
            pe.put(5, 1, 13, Const.SDF_ddMMyyyy.format(inv.getDatumletzteinventur()), 0);
            pe.down(40);
        }
        // Datum letzte Statusaenderung
        if (inv.getDatumstatusaenderung() != null) {
            pe.put(1, 1, 12, "Datum letzte Statusänderung", 0);
            pe.put(5, 1, 13, Const.SDF_ddMMyyyy.format(inv.getDatumstatusaenderung()), 0);
            if (!Optional.ofNullable(inv.getUseridstatusaenderung()).orElse("").isBlank()) {
                pe.put(7, 1, 12, "von " + inv.getUseridstatusaenderung(), 0);
            }
            pe.down(40);
        }

        // The asset block needs metadata for this Buchungskreis and either an application id on
        // the object or the flag that marks it as not assignable.
        if ((anlbuMetaData != null) && (
                (!Optional.ofNullable(inv.getApplid()).orElse("").isBlank()
                || (Boolean.TRUE.equals(inv.getNoaanlbu()))))) {
            pe.down(20);
            pe.put(1, 1, 12, "Anlagenbuchhaltung", 0);
            pe.down(40);
            // applid angegeben oder nicht zuordnen
            pe.put(3, 1, 10, "Anlagengut", 0);
            // A matching application id means the asset lives in this system's own asset
            // accounting, so it can be looked up; a null id on the object takes the other branch.
            if (anlbuMetaData.getApplid ().equals(inv.getApplid())) {
                // es ist eine "unsere" anlage, daher die anlage ermitteln
                if (Boolean.TRUE.equals(inv.getIskoppelnummer())) {
                    // Koppelnummer
                    pe.put(5, 1, 13, inv.getAnlkey(), 0);
                    // A key wider than 370 moves the following note down one row so it does not
                    // overlap the key.
                    if (B2Utils.getStringExtent(inv.getAnlkey(), getFont(13)) > 370) {
                        pe.down(40);
                    }

                    pe.put(7, 1, 12, "Koppelnummer", 0, 130);
                } else {
                    if (Optional.ofNullable(inv.getAnlkey()).orElse("").isBlank()) {
                        pe.put(7, 1, 12, "offen", 0, 130);
                    } else {
                        try {
                            // When the asset is printed later, the data fields are needed too;
                            // otherwise only the key fields and the fields shown in queries are
                            // loaded.
                            if (withAnlagegut) {
                                // wir benötigen das tableau mit allen datenfeldern
                                initAnlbu("//feld[@isPKey='X'] | //feld[@isData='X']");
                            } else {
                                initAnlbu("//feld[@isPKey='X'] | //feld[@isQueryDisplay='X']");
                            }
                            // initAnlbu leaves both null when it has no metadata, so the lookup is
                            // skipped then.
                            if ((atfdPKeyList != null) && (atfMap != null)) {
                                String printKey =
                                    Methods.getAnlPrintKey(
                                        Methods.key2Map(inv.getAnlkey(), atfMap), null);

                                if (printKey != null) {
                                    pe.put(5, 1, 13, printKey, 0);
                                    if (B2Utils.getStringExtent(printKey, getFont(13)) > 370) {
                                        pe.down(40);
                                    }

                                    Map keyMap = new LinkedHashMap();
                                    // Anlagenschlüssel auf die Schlüsselfelder aufteilen
                                    String key = inv.getAnlkey();
                                    // The flat key is cut into key fields by their lengths.
                                    // Example: key 1000ABC with lengths 4 and 3 gives 1000 and
                                    // ABC; a short key such as 10 gives 10 and an empty part,
                                    // through Math.min.
                                    for (AnlTabFeldDef apkey: (List<AnlTabFeldDef>)atfdPKeyList) {
                                        int len = Math.min(key.length(), apkey.getLen().intValue());
                                        keyMap.put(apkey.getFieldname(), key.substring(0, len));
                                        key = key.substring(len);
                                    }
                                    // Stored in the field so buildAnlagegut can print the same
                                    // asset without loading it again.
                                    anlage = serviceProvider.getAnlagenService().getAnlage(user, invBuckr, keyMap);
                                    if (anlage != null) {
                                        StringBuilder buf = new StringBuilder();
                                        // Non-key fields marked for query display are joined in
                                        // field-name order with spaces; a missing value prints as
                                        // a question mark.
                                        for (AnlTabField field: (Collection<AnlTabField>)atfMap.values()) {
                                            if (!field.isPKey()) {
                                                if (field.isQueryDisplay()) {
                                                    buf.append(anlage.getOrDefault(field.getName(), "?"));
                                                    buf.append(" ");
                                                }
                                            }
                                        }
                                        if (buf.length() > 0) {
                                            pe.put(7, 1, 12, buf.toString(), 0, 130);
                                        }
                                    } else {
                                        pe.put(7, 1, 12, "Anlage nicht vorhanden.", 0, 130);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Errors while loading the tableau or the asset are shown in the
                            // description column, and the sheet continues.
                            pe.put(7, 1, 12, B2Utils.getCause(e).getMessage(), 0, 130);
                        }
                    }
                }
            } else {
                // keine "unsere" anlage
                if (Boolean.TRUE.equals(inv.getNoaanlbu())) {
                    // A foreign asset marked as not assignable shows only that note.
                    pe.put(7, 1, 12, "nicht zuordnen", 0, 130);
                } else {
                    if (Optional.ofNullable(inv.getAnlkey()).orElse("").isBlank()) {
                        pe.put(5, 1, 13, "offen", 0, 130);
                        // With no key, the note names the asset system of this Buchungskreis.
                        pe.put(7, 1, 12, Const.anlBuNames.get(anlbuMetaData.getApplid()), 0, 130);
                    } else {
                        String printKey = inv.getAnlkey();

                        pe.put(5, 1, 13, printKey, 0);
                        if (B2Utils.getStringExtent(printKey, getFont(13)) > 370) {
                            pe.down(40);
                        }

                        // The note names the foreign system, taken from the object's application
                        // id, and says whether the key is a coupling number or an asset number.
                        if (Boolean.TRUE.equals(inv.getIskoppelnummer())) {
                            pe.put(7, 1, 12, Const.anlBuNames.get(inv.getApplid()) + "-Koppelnummer", 0, 130);
                        } else {
                            pe.put(7, 1, 12, Const.anlBuNames.get(inv.getApplid()) + "-Anlagennummer", 0, 130);
                        }
                    }
                }
            }
            pe.down(40);
        }

        // Prints every collected base data row as one block.
        printPe(pe);
    }

    /**
     * Freifelder für diese Rubrik zeichnen.
     *
     * @param r        die Rubrik
     * @param freifelder       die Freifelder dieses Inventarobjekts
     */
    private void buildFreeItemsData(Rubrik r, List freifelder) {
        // Keeps this Rubrik's fields in FreifeldComparator order; if none remain, not even the
        // heading is printed.
        List list = ((List<Freifeld>) freifelder).stream()
            .filter(f -> f.getRubrik().equals(r.getRubrik()))
            .sorted((Comparator<Freifeld>) FreifeldComparator.getInstance())
            .collect(Collectors.toList());
        if (list.isEmpty() == false) {
            buildHeadLine(r.getBezeichnung(), null, true);
            for (Freifeld g : (List<Freifeld>) list) {
                B2PaperElement pe = new B2PaperElement(this, col);
                // Prepares the field's formatter before getStringValue is read.
                g.initFormatter();

                // One leading and one trailing asterisk are removed from the caption. Example:
                // *Seriennr* becomes Seriennr; a trailing asterisk also sets isPKey.
                String caption = g.getBezeichnung().trim();
                if (caption.startsWith("*")) {
                    caption = caption.substring(1);
                }
                boolean isPKey = caption.endsWith("*");
                if (isPKey) {
                    caption = caption.substring(0, caption.length() - 1);
                }
                // Bezeichnung umbrechen
                String[] lines = B2Utils.getWrappedString2(caption, B2Convert.sum(col, 1, 4), getFont(12));
                for (String line : lines) {
                    pe.put(1, 1, 12, line, 0);
                    if (!(line.equals(lines[lines.length-1]))) {
                        pe.newLine();
                    }
                }
                // bei mehrzeiliger Bezeichnung wieder eine Zeile nach oben
                if (lines.length > 1) {
                    pe.newLine(-1d);
                }
                int length = lines.length;
                // Only string values can wrap across rows; all other values are printed on one
                // line in the value column.
                if (g.getValue() instanceof String) {
                    // wir müssen erst nachsehen, welcher wert dahinter steckt.
                    String val2 = null;
                    // For Werte2 fields a description is looked up. A map resolves the code (R
                    // with R to Rot gives Rot); a list only confirms the value, so the value
                    // itself is repeated.
                    if ((g.getFreifeldDef().getKategorie().trim().equals("Werte2"))
                        && (!g.getStringValue().isBlank())) {
                        Object values = g.getWerte();
                        if (values instanceof Map) {
                            val2 = (String) ((Map) values).get(g.getStringValue());
                        } else if ((values instanceof List) && ((List) values).contains(g.getStringValue())) {
                            val2 = g.getStringValue();
                        }
                    }
                    String[] lines2 = B2Utils.getWrappedString2(g.getStringValue(), B2Convert.sum(col, 5, 1), getFont(13));
                    String[] lines3 = (val2==null)?null:B2Utils.getWrappedString2(val2, B2Convert.sum(col, 6, 2), getFont(12));
                    // If the value or its description needs more than one line, the value is
                    // wrapped again over the wider span of columns, and the description goes on
                    // the lines below it.
                    if ((lines2.length > 1) || ((lines3 != null) && (lines3.length > 1))) {
                        // wenn irgendwas mehr als 1 zeile, dann die value2 in neuer zeile
                        lines2 = B2Utils.getWrappedString2(g.getStringValue(), B2Convert.sum(col, 5, 3), getFont(13));
                        for (String line : lines2) {
                            pe.put(5, 3, 13, line, 0);
                            // After the last value line a new line is still started when a
                            // description follows, so the description begins on its own row.
                            if (!(line.equals(lines2[lines2.length-1])) || (lines3 != null)) {
                                pe.newLine();
                            }
                        }
                        if (lines3 != null) {
                            for (String line : lines3) {
                                pe.put(5, 3, 12, line, 0);
                                if (!(line.equals(lines3[lines3.length-1]))) {
                                    pe.newLine();
                                }
                            }
                        }
                    } else {
                        // geht in eine zeile
                        for (String line : lines2) {
                            pe.put(5, 1, 13, line, 0);
                            // value2 im buffer?
                            if (val2 != null) {
                                pe.put(6, 1, 12, val2, 0);
                                // Cleared after the first line, so the description appears only
                                // next to the first value line.
                                val2 = null;
                            }
                            if (!(line.equals(lines2[lines2.length-1]))) {
                                pe.newLine();
                            }
                        }
                        // mehrzeilige Bezeichnung bei einzeiligem Wert
                        if ((lines2.length < 2) && (length > 1)) {
                            pe.newLine();
                        }
                    }
                } else {
                    // Values of the Zahlen data type are right-aligned; all others are
                    // left-aligned.
                    pe.put(5, 1, 13, g.getStringValue(), (g.getFreifeldDef().getDatatyp().equals("Zahlen")) ? 1 : 0);
                    String val2 = null;
                    if ((g.getFreifeldDef().getKategorie().trim().equals("Werte2"))
                            && (!g.getStringValue().isBlank())) {
                        Object values = g.getWerte();
                        if (values instanceof Map) {
                            val2 = (String) ((Map) values).get(g.getStringValue());
                        } else if ((values instanceof List) && ((List) values).contains(g.getStringValue())) {
                            val2 = g.getStringValue();
                        }
                    }
                    // The Werte2 description, if found, goes in the column after the value.
                    if (val2 != null) {
                        pe.put(6, 1, 12, val2, 0);
                    }
                    if (length > 1) {
                        // mehrzeilige Bezeichnung berücksichtigen
                        pe.newLine();
                    }
                }
                // Closing row advance, then each field is printed as its own element.
                pe.newLine();
                printPe(pe);
            }
        }
    }

    /**
     * Bewegungsfreifelder fuer diese Rubrik zeichnen.
     *
     * @param r        die Rubrik
     * @param freifelder       die Freifelder dieses Inventarobjekts
     */
    private void buildBewegungFreeItemsData(Rubrik r, List freifelder) {

        // Index 0 holds the widest label and index 1 the widest value, over all fields and
        // movements; they are used only for the transposed layout.
        Integer[] maxLengths = new Integer[]{0, 0};

        /*
         * Zunaechst werden die zu dieser Rubrik gehoerenden Freifelder ermittelt
         * und nach gewuenschter Folge sortiert. Dann wird fuer jede Bewegung und
         * jedes Freifeld die Breite von Bezeichnung und Wert ermittelt und die
         * maximale Spaltenbreite je Freifeld aktualisiert.
         */

        Map bezFeld = ((List<Freifeld>) freifelder).stream()
            .filter(f -> f.getRubrik().equals(r.getRubrik()))
            .sorted((Comparator<Freifeld>) FreifeldComparator.getInstance())
            .collect(Collectors.toMap(Freifeld::getName, Freifeld::clone, (u,v)->v, LinkedHashMap::new));

        if (!bezFeld.isEmpty()) {
            Map spaltenMap = new LinkedHashMap();
            Map loadedFelder = new TreeMap();

            // First pass over the movements, for measuring only; the print methods walk the
            // movements again.
            BewegungIterator valueIter = new BewegungIterator(serviceProvider, user, inv, r, -1);
            for (; valueIter.hasNext(); ) {
                Bewegung b = valueIter.next();
                try {
                    Map dbFelder = serviceProvider.getInventarService().getBewegWerte(user, b, b, true)
                        .stream().collect(Collectors.toMap(BewColValue::getName, v -> v, (u, v) -> v, TreeMap::new));

                    for (Freifeld bf : (Collection<Freifeld>) bezFeld.values()) {
                        BewColValue bw = (BewColValue) dbFelder.get(bf.getName());
                        // The value is set first so getStringValue gives the formatted text that
                        // is then measured in font 10.
                        bf.setValue((bw == null) ? null : bw.getValue(), true);

                        int bezLength = B2Utils.getStringExtent(bf.getBezeichnung(), getFont(10));
                        int conLength = B2Utils.getStringExtent(bf.getStringValue(), getFont(10));

                        maxLengths[0] = Math.max(maxLengths[0], bezLength);
                        maxLengths[1] = Math.max(maxLengths[1], conLength);

                        // Per field, the larger of label width and widest value. Example: label
                        // 200 with values 150 and 300 gives 300.
                        int bewLength = (Integer) loadedFelder.getOrDefault(bf.getName(), 0);
                        int bewContentLength = Math.max(
                            bewLength,
                            Math.max(bezLength, conLength)
                        );

                        if (bewContentLength > bewLength) {
                            loadedFelder.put(bf.getName(), bewContentLength);
                        }
                    }

                } catch (ServiceException e) {
                    printError(e);
                    // A service error prints the message and drops the whole Rubrik, heading
                    // included.
                    return;
                }
            }

            // Empty when there are no movements, so nothing is printed for this Rubrik.
            if (!loadedFelder.isEmpty()) {
                int superMax = getNutzBreite();
                int superSum = 0;
                boolean ok = true;

                for (Freifeld g : (Collection<Freifeld>) bezFeld.values()) {
                    // Each field column is its measured width plus 25, and the running sum must
                    // stay below the usable width. Example: three columns of 625 against 1800
                    // reach 1875 at the third, so the layout switches.
                    int feldWidth = ((Integer) loadedFelder.get(g.getName())) + TAB_COLUMN_SPACE;
                    if ((superSum + feldWidth) < superMax) {
                        spaltenMap.put(g, feldWidth);
                        superSum += feldWidth;
                    } else {
                        ok = false;
                        break;
                    }
                }

                if (!ok) {
                    // passt nicht nebeneinander: Bezeichnungen links, je Bewegung eine Wertespalte
                    spaltenMap.clear();

                    // Transposed layout: one title column (widest label + 25), then as many equal
                    // value columns (widest value + 25) as fit. Example: widths 300 and 200 give
                    // 325 plus six columns of 225, ending at 1675.
                    int titleFeldWidth = maxLengths[0] + TAB_COLUMN_SPACE;
                    int valueFeldWidth;
                    superSum = titleFeldWidth;
                    spaltenMap.put("title", titleFeldWidth);

                    do {
                        valueFeldWidth = maxLengths[1] + TAB_COLUMN_SPACE;
                        if ((superSum + valueFeldWidth) < superMax) {
                            // The key includes the running sum, so each value column gets a
                            // distinct key in the map.
                            spaltenMap.put("value" + superSum, valueFeldWidth);
                            superSum += valueFeldWidth;
                        } else {
                            break;
                        }
                    } while (true);

                    // If not even one value column fits, a single value column takes the remaining
                    // width, which leaves a trailing column of 0.
                    if (spaltenMap.size() == 1) {
                        // Nur die Bezeichnung, fill up
                        spaltenMap.put("value" + superSum, superMax - superSum);
                        superSum = superMax;
                    }
                }

                // und nun endlich zeichnen
                int[] cols = new int[spaltenMap.size() + 1];
                for (int i = 0; i < spaltenMap.size(); i++) {
                    cols[i] = ((Integer) spaltenMap.values().toArray()[i]);
                }
                cols[spaltenMap.size()] = superMax - superSum;

                if (ok) {
                    // Bezeichnungen oben, je Bewegung eine Zeile
                    printValueTabelle(r, cols, bezFeld);
                } else {
                    // Bezeichnungen links, Bewegungen als Spalten
                    printValueTabelleQuer(r, cols, bezFeld);
                }
            }
        }
    }

    /**
     * Kopf der Historie mit den Spaltenueberschriften
     *
     * @param head1 Zusatztext rechts im Kopf
     */
    private void buildHistorieHeadLine(String head1) {
        // Builds the history heading without printing it, adds the column captions and a rule, and
        // prints them together so they stay as one unit.
        B2PaperElement pe = buildHeadLine("Historie", head1, false);

        B2PaperElement line = new B2PaperElement(this, colsHist);
        line.put(2, 1, 10, "Benutzer", 0);
        line.put(3, 1, 10, "Aktion", 0);
        line.put(7, 1, 10, "Inhalt", 0);

        line.down(10);
        // Linie
        int[] cols1 = {430, 1370, 100};
        B2PaperElement line1 = new B2PaperElement(this, cols1);
        line1.initialize();
        // Moving up by 1 and back down by 1 draws the rule at the current height without adding
        // space.
        line1.down(-1);
        line1.putHLine(1, 1, 1);
        line1.down(1);
        // Zeile auf Linie
        line.put(0, line1);
        line.down(line1.getTomsHeight());

        pe.put(0, line);
        pe.down(line.getTomsHeight());

        printPe(pe);
    }

    /**
     * baut eine ueberschrift mit gefuellter box
     *
     * @param head1 ueberschrift
     * @param head2 zusatztext rechts
     * @param print ob der kopf gleich gedruckt wird
     * @return das kopfelement
     */
    private B2PaperElement buildHeadLine(String head1, String head2, boolean print) {
        // Reuses the shared header element from the base layout, so initialize clears the previous
        // heading. The returned element is the same object each time, so callers must print it
        // before building the next heading.
        peLevel1Kopf.initialize();
        // Two vertical points named after the heading, at column 0 and column 8, mark the top
        // corners; setting them again below gives the bottom edge for fillBox.
        peLevel1Kopf.setVPoint(head1, 0, 1, 1,  0, 0);
        peLevel1Kopf.setVPoint(head1, 8, 1, 1,  1, 0);
        peLevel1Kopf.down(40);
        // The heading is cut to one line of width 1780, ending with an ellipsis.
        String text = B2Utils.getWrappedString(head1.trim(), 1780, getFont(13), "...")[0];
        peLevel1Kopf.put(1, 8, 13, text, 0);
        // Optional right-aligned extra text in column 7; many callers pass null.
        peLevel1Kopf.put(7, 1, 12, head2, 1);
        peLevel1Kopf.down(20);
        peLevel1Kopf.put(0,1,10, "", 0);
        peLevel1Kopf.setVPoint(head1, 0, 1, 1,  0, 0);
        peLevel1Kopf.setVPoint(head1, 8, 1, 1,  1, 0);
        peLevel1Kopf.fillBox(head1);
        peLevel1Kopf.down(60);

        if (print) {
            printPe(peLevel1Kopf);
        }

        return peLevel1Kopf;
    }

    /**
     * Ueberschriftzeile mit den Bezeichnungen, darunter je Bewegung eine Zeile.
     * Zahlen sind rechtsbuendig.
     *
     * @param r
     * @param cols
     * @param list
     */
    private void printValueTabelle(Rubrik r, int[] cols, Map list) {
        // The heading is built without printing so the column captions and the rule can be added
        // and printed together with it.
        B2PaperElement titlePE = buildHeadLine(r.getBezeichnung(), null, false);
        B2PaperElement line;

        int i;
        B2PaperElement subd = new B2PaperElement(this, cols);
        i = 0;
        for (Freifeld f: (Collection<Freifeld>) list.values()) {
            // Number captions are right-aligned with two trailing spaces, the same way as their
            // values below.
            if (f.getFreifeldDef().getDatatyp().equals("Zahlen")) {
                // zwei leerzeichen als rand
                subd.put(i, 1, 10, f.getBezeichnung() + "  ", 1, 0);
            } else {
                subd.put(i, 1, 10, f.getBezeichnung(),  0, 0);
            }
            i++;
        }

        titlePE.put(0, subd);
        titlePE.down(subd.getTomsHeight() + 5);
        titlePE.putHLine(0, 9, 1);
        titlePE.down(40);
        printPe(titlePE);

        // nun hole ich die inhalte
        BewegungIterator valueIter = new BewegungIterator(serviceProvider, user, inv, r, -1);
        for (; valueIter.hasNext();) {
            Bewegung b = valueIter.next();
            try {
                line = new B2PaperElement(this, cols);
                Map<String, BewColValue> dbFelder =
                    serviceProvider.getInventarService().getBewegWerte(user, b, b, true)
                        .stream()
                        .collect(Collectors.toMap(BewColValue::getName, bc->bc, (u,v)->v, TreeMap::new));

                i = 0;
                for (Iterator iter = list.values().iterator(); iter.hasNext();) {
                    Freifeld f = (Freifeld) iter.next();
                    BewColValue bw = (BewColValue) dbFelder.get(f.getName());
                    // The shared clone of each field gets this movement's value, or null if the
                    // movement has none, before it is formatted.
                    f.setValue((bw == null) ? null : bw.getValue(), true);
                    // Zahlen rechtsbuendig
                    if (f.getFreifeldDef().getDatatyp().equals("Zahlen")) {
                        // zwei leerzeichen als rand
                        line.put(i, 1, 10, f.getStringValue() + "  ", 1, 0);
                    } else {
                        line.put(i, 1, 10, f.getStringValue(), 0, 0);
                    }

                    i++;
                }
                line.newLine();
                printPe(line);
            } catch (ServiceException se) {
                printError(se);
                // On a service error the message is printed and the remaining rows are skipped.
                break;
            }
        }

    }

    /**
     * Bezeichnungen links, die Werte der Bewegungen als Spalten daneben
     *
     * @param r
     * @param cols
     * @param list
     */
    private void printValueTabelleQuer(Rubrik r, int[] cols, Map list) {
        // This heading is printed at once; each batch below is its own block.
        buildHeadLine(r.getBezeichnung(), null, true);
        B2PaperElement line;

        // Anzahl der Wertespalten (ohne Bezeichnung und Restspalte)
        int cnt = cols.length - 2;

        BewegungIterator valueIter = new BewegungIterator(serviceProvider, user, inv, r, -1);
        while (valueIter.hasNext()) {
            try {
                List rows = new ArrayList();
                // Collects up to cnt movements; each batch then prints one row per field, with the
                // movements side by side.
                while (valueIter.hasNext() && (rows.size() < cnt)) {
                    Bewegung b = valueIter.next();

                    Map dbFelder = serviceProvider.getInventarService().getBewegWerte(user, b, b, true)
                        .stream().collect(Collectors.toMap(BewColValue::getName, v->v, (u,v)->v, TreeMap::new));
                    rows.add(dbFelder);
                }
                for (Object fo : list.values()) {
                    Freifeld f = (Freifeld)fo;
                    line = new B2PaperElement(this, cols);
                    line.put(0, 1, 11, f.getBezeichnung(), 0);
                    int i = 0;
                    for (Map row : (List<Map>)rows) {
                        i++;
                        // An empty value map leaves that cell blank and does not touch the field.
                        if ((row != null) && (!row.isEmpty())) {
                            BewColValue bw = (BewColValue) row.get(f.getName());
                            f.setValue((bw == null) ? null : bw.getValue(), true);

                            line.put(i, 1, 10, f.getStringValue(), 0);
                        }
                    }
                    line.down(40);
                    line.put(0,1,10, "", 0);
                    printPe(line);
                }

                // nur eine trennlinie, wenn noch was kommt
                if (valueIter.hasNext()) {
                    line = new B2PaperElement(this, cols);
                    line.down(-20);
                    line.putHLine(0, cols.length, 1);
                    line.down(40);
                    printPe(line);
                }
            } catch (ServiceException se) {
                printError(se);
                break;
            }
        }
    }

    /**
     * Prints all non-key asset fields, with computed formulas, under a heading that shows the
     * asset's print key; this works only after buildGrunddaten has loaded the asset.
     */
    private void buildAnlagegut(Inventar inv) {
        if (anlage != null) {
            buildHeadLine("Anlage" + " " + Methods.getAnlPrintKey(Methods.key2Map(inv.getAnlkey(), atfMap), null), null, true);

            FormelFunctions ffi = new FormelFunctions(serviceProvider, user, invBuckr);
            // A TreeMap over the same field objects, given to the formula parser.
            Map sortedAtfMap = (Map) ((Map<String,AnlTabField>)atfMap).entrySet().stream()
                .collect(Collectors.toMap(n->n.getKey(), v->v.getValue(), (u,v)->u, TreeMap::new));
            FormelParser parser = new FormelParser();

            try {
                parser.init(sortedAtfMap, ffi);
                // The first returned message is treated as an error: it is printed, and the asset
                // fields are then not printed at all.
                List m = parser.computeAllFormeln(true);
                if ((m != null) && (!m.isEmpty())) {
                    throw new ServiceException((String) m.get(0));
                }
            } catch (Exception e) {
                printError(e);
                return;
            }
            for (AnlTabField afield : (Collection<AnlTabField>)atfMap.values()) {

                if (!afield.isPKey()) {
                    B2PaperElement pe = new B2PaperElement(this, col);
                    // Fields whose mode at index 0 is A are not printed.
                    if (!afield.getMode(0).equals("A")) {
                        Object o = anlage.get(afield.getName());
                        // A missing value is printed as an empty string.
                        if (o == null) {
                            o = "";
                        }
                        afield.setStringValue((String) o);

                        String addOn = "";

                        pe.put(1, 1, 12, afield.getBezeichnung(), 0);

                        // For Werte2 fields a matching map entry adds its description after the
                        // value. Example: code 01 mapped to Pkw prints as 01 - Pkw.
                        if (afield.getKategorie().equals("Werte2")) {
                            AnlTabField sortedField = (AnlTabField) sortedAtfMap.get(afield.getName());
                            Object w2 = sortedField.getWerteVorrat(0, ffi);

                            if (!afield.getDataItem(0).isContentEmpty()) {
                                if (w2 instanceof Map) {
                                    w2 = ((Map) w2).get(afield.getDataItem(0).toString());
                                    if (w2 != null) {
                                        addOn = " - " + (String) w2;
                                    }
                                }
                            }

                        }
                        // Value and description together are cut to one line of width 980, ending
                        // with an ellipsis.
                        pe.put(5, 1, 13, B2Utils.getWrappedString(afield.getPrintValue() + addOn, 980, getFont(13), "...")[0], 0);
                        pe.newLine();
                        printPe(pe);
                    }
                }
            }
        }
    }

    private void buildHistorie (Inventar inv) {
        // All history entries of the object; nothing, not even the heading, is printed when there
        // are none.
        List<Historie> historie = serviceProvider.getInventarService().getHistorie(user, inv, null, -1);
        if (!historie.isEmpty()) {
            // alle Freifeld-Definitionen für die Feldbezeichnungen
            Map freeFldMap = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, invBuckr, true).stream().collect(Collectors.toMap(
                f->f.getHaupttyp()+"|"+f.getUntertyp()+"|"+f.getName(),
                f->f,
                (u,v)->u,
                TreeMap::new));

            buildHistorieHeadLine(null);

            for (Historie h: historie) {
                // zeitstempel lesbar formatieren
                StringBuilder buf = new StringBuilder(20);
                // Digits 0-3 are the year, 4-5 the month, 6-7 the day, 8-9 the hour and 10-11 the
                // minute; shorter values leave the date cell empty.
                String dateTime = h.getZeitstempel();
                if (dateTime != null) {
                    if (dateTime.length() >= 12) {
                        buf.append(dateTime.substring(6, 8));
                        buf.append(".");
                        buf.append(dateTime.substring(4, 6));
                        buf.append(".");
                        buf.append(dateTime.substring(0, 4));
                        // Times are shown only when the parameter is literally false, which is
                        // also the default.
                        String hideTimes = B2Parameter.getInstance().get("hideTimes", "false");
                        if (hideTimes.equalsIgnoreCase("false")) {
                            buf.append(" ");
                            buf.append(dateTime.substring(8, 10));
                            buf.append(":");
                            buf.append(dateTime.substring(10, 12));
                        }
                    }
                }

                B2PaperElement pe = new B2PaperElement(this, colsHist);
                pe.newLine();
                pe.put(1, 1, 10, buf.toString(), 0);
                pe.put(2, 1, 10, B2Convert.padRight(Optional.ofNullable(h.getUserid()).orElse(""), 12), 0);
                // Removes the 12-character prefix Inventargut plus its space from the action text.
                pe.put(3, 1, 10, h.getText1().startsWith("Inventargut ") ? h.getText1().substring(12) : h.getText1(), 0);
                // Each detail row is printed as its own element; the first one also carries the
                // entry's date, user and action row.
                List h2List = serviceProvider.getInventarService().getHisdetail(user, h, null, -1);
                Iterator h2Iter = h2List.iterator();
                while (h2Iter.hasNext()) {
                    Hisdetail h2 = (Hisdetail) h2Iter.next();
                    //
                    // feldbezeichnung, zwingend benoetigt
                    //
                    String feldname;
                    // A leading hash marks a free field; its name follows the hash.
                    if (h2.getFeldname().startsWith("#")) {
                        // Freifeld: Bezeichnung aus der Definition holen
                        String tempName = h2.getFeldname().substring(1);
                        FreifeldDef fdef = (FreifeldDef) freeFldMap.get(inv.getHaupttyp()+"|"+inv.getUntertyp()+"|"+tempName);
                        if (fdef == null) {
                            // Fallbacks: first the exact type and subtype, then type only with an
                            // empty subtype part, then a definition with both type parts empty.
                            fdef = (FreifeldDef) freeFldMap.get(inv.getHaupttyp()+"||"+tempName);
                        }
                        if (fdef == null) {
                            fdef = (FreifeldDef) freeFldMap.get("||"+tempName);
                        }
                        if (fdef == null) {
                            feldname = h2.getFeldname();
                        } else {
                            feldname = fdef.getBezeichnung();
                        }
                        // Surrounding asterisks are removed from the label, the same way as for
                        // free field captions.
                        if (feldname.startsWith("*")) {
                            feldname = feldname.substring(1);
                        }
                        if (feldname.endsWith("*")) {
                            feldname = feldname.substring(0, feldname.length() - 1);
                        }
                    } else {
                        // Standardfeld
                        feldname = Methods.hisFieldNameMappings.get(h2.getFeldname().toUpperCase());
                    }
                    if (feldname == null) {
                        feldname = h2.getFeldname();
                    }
                    int len = 520;
                    String[] lines = B2Utils.getWrappedString2(feldname, len, getFont(10));

                    String[] linesOld = (((h2.getOldvalue() == null) || (h2.getOldvalue().isEmpty()))
                        ? new String[0] : B2Utils.getWrappedString2(h2.getOldvalue(), B2Convert.sum(colsHist, 7, 1), getFont(10)));
                    String[] linesNew = (((h2.getNewvalue() == null) || (h2.getNewvalue().isEmpty()))
                        ? new String[0] : B2Utils.getWrappedString2(h2.getNewvalue(), B2Convert.sum(colsHist, 7, 1), getFont(10)));
                    // Rows = max(label lines, old lines + new lines); old lines come first, then
                    // new lines. Example: 1 label line, 2 old, 1 new gives 3 rows, and the new
                    // value starts at row 2 with neu:.
                    for (int ln = 0; ln < Math.max(lines.length, linesOld.length + linesNew.length); ln++) {
                        String o, n;
                        if (ln < linesOld.length) {
                            o = linesOld[ln];
                            n = "";
                        } else {
                            n = ((ln-linesOld.length) < linesNew.length) ? linesNew[ln-linesOld.length] : "";
                            o = "";
                        }

                        String l = (ln < lines.length) ? lines[ln] : "";

                        // Rows without an old or new value are skipped, so label lines beyond the
                        // value lines are not printed.
                        if ((o.trim().length() > 0) || (n.trim().length() > 0)) {
                            // erst bei substanziellem inhalt den zeilenumbruch
                            pe.newLine();
                            pe.put(2, 1, 10, l, 0);
                            if (o.trim().length() > 0) {
                                // alt: marks only the first old line; neu: marks the first new
                                // line, at index linesOld.length.
                                if (ln == 0) {
                                    pe.put(6, 1, 10, "alt:", 0);
                                }
                                pe.put(7, 1, 10, o, 0);
                                if (n.trim().length() > 0) {
                                    pe.newLine();
                                }
                            }
                            if (n.trim().length() > 0) {
                                if (ln == linesOld.length) {
                                    // erste neue line
                                    pe.put(6, 1, 10, "neu:", 0);
                                }
                                pe.put(7, 1, 10, n, 0);
                            }
                        }
                    }
                    printPe(pe);
                    // Cleared after each detail so the next detail starts with an empty element.
                    pe.initialize();
                }

                // Rest ausgeben, z.B. wenn keine Details vorhanden sind
                if (pe.getHeight() > 0) {
                    printPe(pe);
                }
            }
        }
    }

    /**
     * Draws the page header: a right-hand block with the print time and the object number, then
     * the Mandant, the Buchungskreis and the sheet type on the left.
     */
    @Override
    protected void buildKopf(B2PaperElement pe, int pageCount) {
        // The start height is saved so the left-hand text starts at the same top as the right-hand
        // block.
        int mem = peSeite.currentY;
        B2PaperElement pe0 = new B2PaperElement(this, new int[] {getNutzBreite()-328, 328});
        pe0.initialize();
        pe0.put(1, 1, 12, new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1, 0);
        pe0.down(60);
        // The number inside asterisks is printed in font 1118, with the plain number below it.
        pe0.put(1, 1, 1118, "*" + inv.getNummer().trim() + "*", 2);
        pe0.down(24);
        pe0.put(1, 1, 10, inv.getNummer().trim(), 2);
        pe0.down(40);
        peSeite.put(0, pe0);
        peSeite.setPosition(mem);

        peSeite.put(0, 1, 13, mandant.getMandant() + " - " + mandant.getBezeichnung(), 0, 0);
        peSeite.newLine();
        peSeite.put(0, 1, 13, invBuckr.getBuckr() + " - " + invBuckr.getBezeichnung(), 0, 0);
        peSeite.newLine();
        // Objects in the template number range are titled as template sheets.
        peSeite.put(0, 1, 17, Methods.isInTemplateRange(inv.getNummer()) ? "Muster-Stammblatt" : "Inventar-Stammblatt", 2);

        peSeite.down(20);
        peSeite.putHLine(0, 1, 3);
        peSeite.newLine(2d);
    }

    @Override
    protected void buildFuss(B2PaperElement pe, String subtitle, int pageCount) {
        pe.initialize();
        pe.down(20);
        pe.putHLine(0, 1, 3);
        pe.down(40);
        // The page text is combined with lastPage through B2InfoContainer.
        pe.put(0, 1, 12, new B2InfoContainer("Seite " + pageCount + " von ", lastPage), 2, 0);
    }

    /**
     * laedt die daten der anlagenbuchhaltung, falls konfiguriert
     * initialisiert atfdPKeyList und atfMap
     * @param selector
     * @throws ServiceException
     */
    private void initAnlbu(String selector) throws ServiceException {
        AnlTab atab;

        if (anlbuMetaData != null) {
            atab = serviceProvider.getAnlagenTableauService().getDialogTableau(user, invBuckr);
            if (atab == null) {
                throw new ServiceException("Dialogtableau nicht gefunden.");
            }
            // die pkey-keys
            atfdPKeyList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, invBuckr, atab, "//feld[@isPKey='X']", false);
            atfMap = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, invBuckr, atab, selector, false).stream()
                .collect(
                    Collectors.toMap(
                        AnlTabFeldDef::getFieldname,
                        f->{
                            try {
                                // The lambda cannot throw a checked exception, so failures are
                                // wrapped in a RuntimeException; buildGrunddaten catches it with
                                // its general Exception handler.
                                return new AnlTabField(f);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        },
                        (u,v)->u,
                        TreeMap::new)
                );
        }
    }

    /**
     * gibt einen fehler ins protokoll und in den druck aus
     *
     * @param e
     */
    private void printError(Exception e) {
        // Logs the root cause, then prints its message wrapped to the full usable width in font
        // 13.
        Throwable t = B2Utils.getCause(e);
        B2Protocol.getInstance().printError(t);

        B2PaperElement line = new B2PaperElement(this, new int[]{getNutzBreite()});
        // A null message is replaced by a fixed text, so something is still printed.
        String[] lines = B2Utils.getWrappedString2(
            Optional.ofNullable(t.getMessage()).orElse("Nullpointer-Exception"),
            line.getColumns()[0],
            getFont(13)
        );

        for (String v : lines) {
            line.put(0,1,13,v,0);
            line.down(40);
        }

        printPe(line);
    }


}
