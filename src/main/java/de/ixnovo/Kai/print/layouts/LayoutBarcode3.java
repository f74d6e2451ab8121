/*
 * Lays out label sheets for inventory items, locations or asset numbers. The constructor resolves
 * the label type and its positions and, for plain inventory labels without a search criterion,
 * builds the list of numbers to print. preparePrint then picks one of three look-ahead iterators
 * and computes column widths and row offsets from the label type. For each record it fills one
 * label element and places it on a sheet element, flushing the sheet with printPe and seiteEnde
 * whenever every row of every column is used. Fonts are created on demand and cached under 1-based
 * indexes that getFont resolves, and room-sorted inventory runs insert an extra location label
 * whenever building, floor or room changes.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Zaehlliste;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;
import de.ixnovo.javaPrint.B2Context;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class LayoutBarcode3 extends BaseLayoutDef {
    /**
     * peEtikett holds one label at a time and is reinitialized before each fill; peEtikettBogen
     * holds a whole sheet and is reinitialized after each page break.
     */
    private B2PaperElement peEtikett, peEtikettBogen;

    /**
     * Fonts in creation order; the index handed out for a font is its position in this list plus
     * one.
     */
    private ArrayList fontList = new ArrayList();
    /**
     * Maps a key of typeface, size, bold and italic to the 1-based font index, so positions with
     * equal style share one Font.
     */
    private Map fontKeyPositionMap = new HashMap();

    /**
     * Location of the last room label printed; compared with each item's Standort1 to Standort3 to
     * decide when a new room label is due.
     */
    private String lastGebaeude;
    private String lastEtage;
    private String lastRaum;
    private final int startcol;
    private final int startrow;
    private final boolean duplikate;
    private final boolean raumSortiert;
    private final boolean raumNextPage;
    private final boolean etiTest;
    private final EtikettenTyp etiTyp;
    private final List etiPosList;
    private final FormelFunctions formelFunctions;
    private final BarcodeMode barcodeMode;
    /**
     * BARCODESNEU makes the constructor take the number range from the count list;
     * BARCODESVORHANDEN makes InventarIterator filter the count list.
     */
    private final String abiGangMode;
    private final AbiGang abiGang;
    private final Suchkriterium suchkriterium;
    /**
     * Numbers to print, built in the constructor; it stays null when no number list applies, and
     * preparePrint then falls back to the search criterion or the count list.
     */
    private List nummernList;

    public LayoutBarcode3(
            ServiceProvider serviceProvider, // Service
            User user, // Benutzer
            Buchungskreis buchungskreis, // Mandant/Buchungskreis
            EtikettenLayout selectedItem, // Layout
            Suchkriterium suchkriterium,
            AbiGang abiGang,
            String abiGangMode,
            String nummer,
            int anzahl,
            int startcol, int startrow,
            boolean duplikate,
            boolean seriell,
            boolean raumSortiert,
            boolean raumNextPage,
            boolean etiTest,
            boolean abiGangVorhanden,
            ProgressListener progressListener
    ) {
        super(
                serviceProvider,
                user,
                buchungskreis,
                selectedItem,
                false,
                false,
                progressListener,
                new int[]{0}
        );

        String currNummer = null;
        List vorhandeneNummern = null;
        this.lastGebaeude = null;
        this.lastEtage = null;
        this.lastRaum = null;
        this.startcol = startcol;
        this.startrow = startrow;
        this.duplikate = duplikate;
        this.raumSortiert = raumSortiert;
        this.raumNextPage = raumNextPage;
        this.abiGang = abiGang;
        this.suchkriterium = suchkriterium;
        this.etiTest = etiTest;

        // The label type is looked up under the layout's own Mandant and Buckr, which can differ
        // from the buchungskreis passed in.
        final Buchungskreis layoutBuchungskreis = serviceProvider.getMandantenService().getBuchungskreis(user, selectedItem.getMandant(), selectedItem.getBuckr());
        this.etiTyp = serviceProvider.getEtikettenService().getEtikettenTyp(user, layoutBuchungskreis, selectedItem.getEtityp());
        this.etiPosList = serviceProvider.getEtikettenService().getEtikettenPositionen(user, (EtikettenLayout) this.selectedItem);
        this.formelFunctions = new FormelFunctions(serviceProvider, user, buchungskreis);

        // Labels print without page header and footer, so all titles are cleared and both areas
        // hidden.
        this.title = null;
        this.subtitle = null;
        this.subtitle2 = null;
        this.footerTitle = null;
        this.fortsKey1Label = null;
        this.fortsKey2Label = null;
        this.hideKopf = true;
        this.hideFuss = true;

        // Asset labels take precedence over room labels; a layout with neither flag prints
        // inventory labels.
        this.barcodeMode = selectedItem.getAnlagenetikett() ? BarcodeMode.ANLAGE :
                selectedItem.getRaumetikett() ? BarcodeMode.STANDORT :
                        BarcodeMode.INVENTAR;

        this.abiGangMode = abiGangMode;

        // Liste der Barcodes zusammenstellen
        if(suchkriterium == null && selectedItem.getInvetikett()) {
            // A number list is built only for inventory labels without a search criterion;
            // otherwise preparePrint loads the records through the criterion or the count list.
            final IInvNumFormatter formatter = (IInvNumFormatter) InvNumFormatterFactory.getFormatterByClassName(buchungskreis.getInvnumformatclass());
            if(abiGang != null && "BARCODESNEU".equals(this.abiGangMode)) {
                // Nummernbereich aus dem Abi-Gang
                currNummer = abiGang.getNumvon();
                // The range from the count list overrides anzahl; its size is the formatter's
                // difference between the first and last number.
                anzahl = (int) formatter.getDifference(abiGang.getNumvon(), abiGang.getNumbis());
            }
            else {
                // Already assigned numbers are skipped only in non-serial runs; in a serial run
                // vorhandeneNummern stays null, so the loop below always adds and ends after
                // anzahl rounds even though the number is never incremented.
                if (abiGangVorhanden && !seriell) {
                    // Bereits vergebene Inventarnummern werden nicht gedruckt.
                    vorhandeneNummern = serviceProvider.getInventarService().getAllInventarNummern(user, buchungskreis.getMandant());
                }
                currNummer = nummer;
            }
            if (currNummer != null && anzahl > 0) {
                if(formatter.canIncrement()) {
                    this.nummernList = new ArrayList();
                    String n = (formatter.formatOutput(currNummer));
                    // Collects anzahl numbers that are not yet assigned. List.remove drops the
                    // match and returns true, so a taken number is skipped and the next one tried:
                    // starting at 0001 with anzahl 2 and 0002 assigned yields 0001 and 0003. A
                    // serial run repeats the same number anzahl times.
                    while (nummernList.size() < anzahl) {
                        if (vorhandeneNummern == null || !vorhandeneNummern.remove(n)) {
                            nummernList.add(n);
                        }
                        if (!seriell) {
                            n = (formatter.incrementNumber(n));
                        }
                    }
                }
                else {
                    // A formatter that cannot increment produces a list only in test mode, where
                    // one fixed number zero-filled to the formatter size is repeated anzahl times;
                    // otherwise nummernList stays null.
                    if (etiTest) {
                        this.nummernList = new ArrayList();
                        String n = B2Convert.fillLeft("19", formatter.getSize(), '0');
                        while (nummernList.size() < anzahl) {
                            nummernList.add(n);
                        }
                    }
                }
            }
        }
    }

    @Override
    public B2Context getInitialContext() {
        // getFont(1) reads the first cached font, so at least one font must already have been
        // created through getDynamicFont.
        return new B2Context(getFont(1));
    }

    @Override
    public int getOrientation() {
        // Paper orientation H maps to 1, any other value to 0.
        return "H".equals(this.etiTyp.getPapierausrichtung()) ? 1 : 0;
    }

    @Override
    public void preparePrint() {
        try {
            if(this.etiPosList.isEmpty()) {
                throw new Exception("Etikettenformat enthält keine Positionen");
            }

            if(listener != null) {
                listener.onProgress("Druckdaten laden", 0, 0);
            }

            // create iterator for strings
            EtikettenIterator iterator;
            // Inventory mode prefers the prebuilt number list, then the search criterion, then the
            // count list; the location and asset modes read the search criterion directly.
            if (this.barcodeMode == BarcodeMode.INVENTAR) {
                if(this.nummernList != null) {
                    iterator = new InventarIterator(this.nummernList);
                }
                else if (this.suchkriterium != null) {
                        iterator = new InventarIterator(this.suchkriterium);
                }
                else if (this.abiGang != null) {
                    iterator = new InventarIterator(this.abiGang);
                }
                else {
                    throw new Exception("Keine Barcode-Liste verfügbar.");
                }
            } else if (this.barcodeMode == BarcodeMode.STANDORT) {
                iterator = new StandortIterator(this.suchkriterium);
            } else if (this.barcodeMode == BarcodeMode.ANLAGE) {
                iterator = new AnlagenIterator(this.suchkriterium);
            } else {
                throw new Exception("Ungültiger Barcode-Modus!");
            }

            // Each iterator fetches its first record on construction, so an empty result fails
            // here, before super.preparePrint or any page setup runs.
            if (!iterator.hasNext()) {
                throw new Exception("Keine Barcodes vorhanden.");
            }

            // The base preparation runs only once it is known that there is something to print.
            super.preparePrint();

            // Breite, Höhe des Papierabschnitts
            this.papierHoehe = this.etiTyp.getPapierhoehe();
            // Paper size and margins come from the label type, not from the layout.
            this.papierBreite = this.etiTyp.getPapierbreite();

            // Printable area inside the paper margins.
            int hoehe = this.papierHoehe
                    - this.etiTyp.getPapierrandoben()
                    - this.etiTyp.getPapierrandunten();
            int breite = this.papierBreite
                    - this.etiTyp.getPapierrandlinks()
                    - this.etiTyp.getPapierrandrechts();

            ArrayList spaltenBreiten = new ArrayList();
            ArrayList zeilenPositionen = new ArrayList();

            // Zulässige Restbreite
            BigDecimal restBreite = new BigDecimal(breite - this.etiTyp.getEtikettenspaltenabstand() * (this.etiTyp.getAnzahlspalten() - 1));

            // Breite pro Spalte
            int summe = 0;
            // restBreite is the width left after the gaps between columns. Each column gets the
            // remaining width divided by the remaining columns, rounded half up at scale 0, so the
            // widths add up to restBreite exactly: 100 over 3 columns gives 33, then 67/2 rounded
            // up to 34, then 33. A gap entry follows every column except the last, so label column
            // c sits at cell index c*2.
            for(int s=0; s< this.etiTyp.getAnzahlspalten(); s++) {
                BigDecimal d = restBreite.subtract(new BigDecimal(summe))
                        .divide(new BigDecimal(this.etiTyp.getAnzahlspalten() - s), RoundingMode.HALF_UP);
                summe += d.intValue();
                spaltenBreiten.add(d.intValue());
                if(s<this.etiTyp.getAnzahlspalten()-1) {
                    spaltenBreiten.add(this.etiTyp.getEtikettenspaltenabstand());
                }
            }
            // Spaltenbreiten als Array
            int[] spaltenArray = new int[spaltenBreiten.size()];
            for(int s=0; s<spaltenBreiten.size(); s++) {
                spaltenArray[s] = (int)spaltenBreiten.get(s);
            }

            // Höhe je Zeile
            float zh =
                    // gesamthöhe ohne abstände
                    (float) (hoehe
                            - this.etiTyp.getEtikettenzeilenabstand()
                            * (this.etiTyp.getAnzahlzeilen() - 1))
                            / this.etiTyp.getAnzahlzeilen()
                            // Abstand dazufügen
                            + this.etiTyp.getEtikettenzeilenabstand();

            // zh is the row pitch: the label height without gaps, plus one gap. For height 280,
            // gap 10 and 3 rows it is 260/3+10 = 96.67, and the rows start at the rounded offsets
            // 0, 97 and 193.
            for(int i=0; i< this.etiTyp.getAnzahlzeilen(); i++) {
                zeilenPositionen.add(Math.round(i * zh));
            }

            // Ein ganzer Bogen
            this.peEtikettBogen = new B2PaperElement(this, spaltenArray);

            // Breite zum Füllen des Etiketts ermitteln
            int etiBreite = spaltenArray[0];
            // The label element gets one column of width 1 per unit of the first column's width,
            // and the put calls below address it with xpos and breite.
            int[] etiSpalten = new int[etiBreite];
            for(int i=0; i<spaltenArray[0]; i++) {
                etiSpalten[i] = 1;
            }

            // Ein Etikett
            this.peEtikett = new B2PaperElement(this, etiSpalten);

            // aktuelle position
            int currZeile = Math.max(this.startcol-1,0);
            // As the comparisons below show, currZeile counts sheet columns and currSpalte counts
            // rows; startcol and startrow are 1-based, and values below 1 start at the first slot.
            int currSpalte = Math.max(this.startrow-1,0);

            // Anzahl Zeilen für ein Etikett
            // Bei Duplikaten zwei Zeilen für ein Etikett
            int anzahlZeilenProEtikett = 0;
            // 0 prints each label once and 1 prints it twice, with the second pass marked as a
            // duplicate for berechneTextFuerBarcode.
            if(this.duplikate) {
                anzahlZeilenProEtikett = 1;
            }

            // Fortschrittsanzeige
            int currentCount = 0;
            // Progress is reported every 100 records against a total that also counts duplicate
            // labels.
            int maxCount = iterator.getTotalCount() * (1+anzahlZeilenProEtikett);

            // print
            while (iterator.hasNext()) {
                // Callback für Fortschritt
                if(this.listener != null) {
                    currentCount++;
                    if(currentCount % 100 == 0) {
                        this.listener.onProgress("Druckaufbereitung", currentCount, maxCount);
                    }
                }

                Object o = iterator.next();
                Map freieFelder = null; // Freie Felder des Inventars

                // Inventar: freie Felder laden und ggf. Raumetikett drucken
                if (o instanceof Inventar) {
                    Inventar inv = (Inventar) o;
                    // Records with an id get their free fields from the service, keyed by name in
                    // a TreeMap that keeps the first entry when names repeat; stubs built from a
                    // number list have no id and get an empty map. A FreeItemException leaves the
                    // stream as a RuntimeException.
                    if (inv.getId() != null) {
                        freieFelder = this.serviceProvider.getInventarService()
                                .getFreifelder(user, inv, false, false)
                                .stream()
                                .map(freifeld -> {
                                    try {
                                        FreeItem fi = new FreeItem(freifeld);
                                        fi.setStringValue(freifeld.getStringValue());
                                        return fi;
                                    } catch (FreeItemException e) {
                                        throw new RuntimeException(e);
                                    }
                                })
                                .collect(Collectors.toMap(
                                        fi -> fi.getName(),
                                        fi -> fi, (fi1, fi2) -> fi1, TreeMap::new));
                    } else {
                        freieFelder = new HashMap();
                    }
                    /*
                     * Raumetikett drucken (optional)
                     */
                    if (this.raumSortiert &&
                            (
                                    !Optional.ofNullable(this.lastGebaeude).orElse("").equals(Optional.ofNullable(inv.getStandort1()).orElse(""))
                                            || !Optional.ofNullable(this.lastEtage).orElse("").equals(Optional.ofNullable(inv.getStandort2()).orElse(""))
                                            || !Optional.ofNullable(this.lastRaum).orElse("").equals(Optional.ofNullable(inv.getStandort3()).orElse(""))
                            )
                    ) {
                        // bei "raumNextPage" auf neue Seite wenn ...
                        // oder wenn wir in der letzten Spalte sind und
                        // das Etikett nicht mehr in die Seite passt
                        if (this.raumNextPage
                                || currSpalte == this.etiTyp.getAnzahlzeilen() - 1 - anzahlZeilenProEtikett
                                && currZeile == this.etiTyp.getAnzahlspalten() - 1
                        ) {
                            // Seitenumbruch
                            printPe(this.peEtikettBogen);
                            // The page breaks for raumNextPage, or when the room label would land
                            // in the last column at a row that leaves too few rows for the item's
                            // labels. With 8 rows and duplicates that row is 6, because row 7
                            // alone cannot hold both copies.
                            seiteEnde();
                            this.peEtikettBogen.initialize();
                            currZeile = 0;
                            currSpalte = 0;
                        }

                        // Reached only with raumSortiert when building, floor or room differs from
                        // the previous record, with null and empty counting as equal. Storing the
                        // new location stops later records in the same room from printing another
                        // room label.
                        this.lastGebaeude = inv.getStandort1();
                        this.lastEtage = inv.getStandort2();
                        this.lastRaum = inv.getStandort3();
                        // Standortzeile generieren
                        EtikettenPosition p = new EtikettenPosition();
                        // The room label is bold Arial 8 with the levels joined by hyphens.
                        // Standort3 is added only after a non-blank Standort2, so A, blank, 12
                        // prints A, and a blank Standort1 prints ohne Standort.
                        p.setSchrift("Arial");
                        p.setGroesse(8);
                        p.setFett(true);
                        int fnt = getDynamicFont(p);
                        StringBuilder sb = new StringBuilder();
                        if (Optional.ofNullable(inv.getStandort1()).orElse("").isBlank()) {
                            sb.append("ohne Standort");
                        } else {
                            sb.append(inv.getStandort1());
                            if (!Optional.ofNullable(inv.getStandort2()).orElse("").isBlank()) {
                                sb.append("-");
                                sb.append(inv.getStandort2());
                                if (!Optional.ofNullable(inv.getStandort3()).orElse("").isBlank()) {
                                    sb.append("-");
                                    sb.append(inv.getStandort3());
                                }
                            }
                        }
                        this.peEtikett.initialize();
                        // The room label is set at half the row pitch.
                        this.peEtikett.setPosition(Math.round(zh) / 2);
                        this.peEtikett.put(0, etiBreite - 1, fnt, sb.toString(), 2);

                        // The room label takes a sheet slot like any other label and goes through
                        // the same wrap and page-break steps as the main label below.
                        if (currSpalte >= this.etiTyp.getAnzahlzeilen()) {
                            currZeile++;
                            currSpalte = 0;
                        }
                        if (currZeile >= this.etiTyp.getAnzahlspalten()) {
                            // Seitenumbruch
                            printPe(this.peEtikettBogen);
                            seiteEnde();
                            this.peEtikettBogen.initialize();
                            currZeile = 0;
                            currSpalte = 0;
                        }

                        this.peEtikettBogen.setPosition((int) zeilenPositionen.get(currSpalte));
                        // currZeile*2 skips the gap cells that sit between label columns in the
                        // sheet element.
                        this.peEtikettBogen.put(currZeile * 2, this.peEtikett);
                        currSpalte++;
                    }
                }

                /*
                 * Hauptetikett
                 */
                for (int t = 0; t <= anzahlZeilenProEtikett; t++) {
                    // Each pass rebuilds the label from all of its positions; with duplicates the
                    // second pass (t = 1) goes to the next slot.
                    this.peEtikett.initialize();
                    for (Iterator listIterator = this.etiPosList.iterator(); listIterator.hasNext(); ) {
                        EtikettenPosition position = (EtikettenPosition) listIterator.next();

                        // Position in Y
                        // (X geben wir mit put direkt an)
                        this.peEtikett.setPosition(position.getYpos());

                        // font suchen oder neu anlegen
                        int fnt = getDynamicFont(position);

                        // Ausrichtung ermitteln
                        int ausrichtung = position.getAusrichtung() == 0 ? 0 :
                                position.getAusrichtung() == 1 ? 2 :
                                        1;

                        String txt = null;

                        // Inventar (Standard)
                        if (this.barcodeMode == BarcodeMode.INVENTAR) {
                            // Head and foot texts come from the parameters of the item's own
                            // Mandant and Buckr, looked up again for every position. The formula
                            // runs on the item converted to DtaInv, with its free fields and its
                            // inventory number.
                            Inventar inv = (Inventar) o;
                            Buchungskreis buchungskreis =
                                    this.serviceProvider.getMandantenService().getBuchungskreisParams(
                                            this.user,
                                            this.serviceProvider.getMandantenService().getBuchungskreis(
                                                    this.user,
                                                    inv.getMandant(),
                                                    inv.getBuckr()
                                            )
                                    );
                            DtaInv d = (DtaInv) PojoConverter.convertToDataGroup(inv, DtaInv.class);
                            txt = Methods.berechneTextFuerBarcode(
                                    this.formelFunctions.setInv(d),
                                    buchungskreis.getBarcodehead(),
                                    buchungskreis.getBarcodefoot(),
                                    freieFelder,
                                    null,
                                    position.getFormel(),
                                    inv.getNummer(),
                                    t > 0,
                                    this.etiTest
                            ).trim();
                        }
                        // Standort-Datensatz
                        else if (this.barcodeMode == BarcodeMode.STANDORT) {
                            // Location labels pass the stub Standort3 from the iterator and the
                            // padded number from createStandortNummer; test mode is not passed on.
                            Standort3 standort3 = (Standort3) o;
                            Buchungskreis buchungskreis =
                                    this.serviceProvider.getMandantenService().getBuchungskreisParams(
                                            this.user,
                                            this.serviceProvider.getMandantenService().getBuchungskreis(
                                                    this.user,
                                                    standort3.getMandant(),
                                                    standort3.getBuckr()
                                            )
                                    );
                            txt = Methods.berechneTextFuerBarcode(
                                    this.formelFunctions.setBuckr(buchungskreis),
                                    buchungskreis.getBarcodehead(),
                                    buchungskreis.getBarcodefoot(),
                                    null,
                                    standort3,
                                    position.getFormel(),
                                    createStandortNummer(standort3),
                                    t > 0,
                                    false
                            ).trim();
                        }
                        // Anlagen-Datensatz
                        else if (this.barcodeMode == BarcodeMode.ANLAGE) {
                            // Asset labels use the layout's own buckr and the asset number string
                            // itself, with no record and no free fields.
                            Buchungskreis buchungskreis =
                                    this.serviceProvider.getMandantenService().getBuchungskreisParams(
                                            this.user,
                                            this.buckr
                                    );
                            txt = Methods.berechneTextFuerBarcode(
                                    this.formelFunctions.setBuckr(buchungskreis),
                                    buchungskreis.getBarcodehead(),
                                    buchungskreis.getBarcodefoot(),
                                    null,
                                    null,
                                    position.getFormel(),
                                    o.toString(),
                                    t > 0,
                                    false
                            ).trim();
                        }

                        // QR-Code - Sonderfall
                        if (position.getSchrift().equals("QR-Code")) {
                            // A QR code is drawn as a square image breite wide holding the
                            // computed text.
                            this.peEtikett.put(
                                    position.getXpos(),
                                    position.getBreite(),
                                    position.getBreite(),
                                    B2Utils.getQRImage(position.getBreite(), txt));
                        }

                        // Normaler Text / Barcode
                        else {
                            String shortenedTxt;
                            // Plain text is cut to its first wrapped line at the position width,
                            // ending in ... when it does not fit; barcode text is framed with
                            // asterisks and not shortened.
                            if (!position.getSchrift().equals("Barcode")) {
                                shortenedTxt = B2Utils.getWrappedString(
                                        txt.trim(),
                                        position.getBreite(),
                                        getFont(fnt),
                                        "...")[0];
                            } else {
                                shortenedTxt = "*" + txt + "*";
                            }
                            this.peEtikett.put(
                                    position.getXpos(),
                                    position.getBreite(),
                                    fnt,
                                    shortenedTxt,
                                    ausrichtung);
                        }
                    }

                    // After the last row the label moves to the next column, and after the last
                    // column the full sheet is flushed and filling restarts at the top left.
                    // Because this check runs before placing, a full sheet is flushed only when
                    // another label needs a slot, and the partly filled last sheet is printed
                    // after the loop.
                    if (currSpalte >= this.etiTyp.getAnzahlzeilen()) {
                        currZeile++;
                        currSpalte = 0;
                    }
                    if (currZeile >= this.etiTyp.getAnzahlspalten()) {
                        // Seitenumbruch
                        printPe(this.peEtikettBogen);
                        seiteEnde();
                        this.peEtikettBogen.initialize();
                        currZeile = 0;
                        currSpalte = 0;
                    }

                    this.peEtikettBogen.setPosition((int) zeilenPositionen.get(currSpalte));
                    this.peEtikettBogen.put(currZeile * 2, this.peEtikett);

                    // Zeile füllen für Duplikat
                    currSpalte++;
                }
            }

            // Flushes the last sheet, which may be only partly filled.
            printPe(this.peEtikettBogen);

            seiteEnde();
        }
        catch (Throwable t) {
            // Any throwable, checked ones included, propagates unwrapped.
            throw rethrow(t);
        }
    }

    private String createStandortNummer(Standort3 standort3) {
        // Joins the three levels with no separator, each passed through Methods.padRight with
        // widths 10, 4 and 6.
        return Methods.padRight(standort3.getStandort1(), 10)
                + Methods.padRight(standort3.getStandort2(), 4)
                + Methods.padRight(standort3.getStandort3(), 6);
    }


    private int getDynamicFont(EtikettenPosition position) {
        String schrift = position.getSchrift();
        Integer groesse = position.getGroesse();
        Boolean fett = position.getFett();
        Boolean kursiv = position.getKursiv();

        // The key uses the raw boxed values, so a null flag and a false flag give separate cache
        // entries that have the same style.
        String key = schrift + "-" + groesse + "-" + fett + "-" + kursiv;
        if (!this.fontKeyPositionMap.containsKey(key)) {
            // AWT style bits: 1 is bold, 2 is italic, 3 is both.
            int style = 0;
            if (Optional.ofNullable(position.getFett()).orElse(false))
                style += 1;
            if (Optional.ofNullable(position.getKursiv()).orElse(false))
                style += 2;
            Font fnt;
            // The size is scaled by getScale and truncated, so 8 at scale 1.5 gives 12. The
            // barcode font is derived from Methods2, Courier New and Times New Roman map to
            // Liberation Mono and Liberation Serif, and any other name falls back to Liberation
            // Sans.
            if ("Barcode".equalsIgnoreCase(position.getSchrift()))
                fnt = Methods2.getBarcodeFont().deriveFont(style, (int) (position.getGroesse() * getScale()));
            else if ("Courier New".equalsIgnoreCase(position.getSchrift())) {
                fnt = new Font("Liberation Mono", style, (int) (position.getGroesse() * getScale()));
            } else if ("Times New Roman".equalsIgnoreCase(position.getSchrift())) {
                fnt = new Font("Liberation Serif", style, (int) (position.getGroesse() * getScale()));
            } else {
                fnt = new Font("Liberation Sans", style, (int) (position.getGroesse() * getScale()));
            }
            this.fontList.add(fnt);
            // The list size after adding is the new font's 1-based index.
            this.fontKeyPositionMap.put(key, this.fontList.size());
        }
        return (int) this.fontKeyPositionMap.get(key);
    }

    @Override
    public Font getFont(int i) {
        // Indexes are 1-based, as handed out by getDynamicFont.
        return (Font) this.fontList.get(i - 1);
    }

    @Override
    public int getRandOben() {
        return (int) this.etiTyp.getPapierrandoben();
    }

    @Override
    public int getRandUnten() {
        return (int) this.etiTyp.getPapierrandunten();
    }

    @Override
    public int getRandLinks() {
        return (int) this.etiTyp.getPapierrandlinks();
    }

    @Override
    public int getRandRechts() {
        return (int) this.etiTyp.getPapierrandrechts();
    }

    // wirft die Exception ungeprüft weiter
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. Callers infer T as
        // RuntimeException and need no throws clause, and the return type lets them write throw
        // rethrow(t) even though the method never returns.
        throw (T) t;
    }

    /**
     * Iterator that also reports the expected number of records, used for the progress total.
     */
    private interface EtikettenIterator extends Iterator {
        int getTotalCount();
    }

    /**
     * Look-ahead iterator: nextInv is fetched in advance so hasNext only checks it, and next
     * refills the queue when it runs dry. Exactly one source is set, either the number list or the
     * search criterion.
     */
    private class InventarIterator implements EtikettenIterator {
        private Inventar currInv, nextInv;
        private Queue queue; // In-Memory Queue

        // ODER
        private final List nummernList; // vorgegebene Inventarnummern

        // ODER
        private final Suchkriterium suchkriterium; // Suchkriterium für Datenbank-Query

        private int totalCount;
        private final List order;

        /**
         * Copies the list, because fillQueue clears its own copy.
         */
        public InventarIterator(final List nummernList) {
            this.suchkriterium=null;
            this.nummernList = new ArrayList(nummernList);
            this.totalCount = nummernList.size();
            this.order = null;
            fillQueue();
            // Prefetch the first record; an empty list leaves nextInv null and hasNext false.
            nextInv = (Inventar) queue.poll();
        }

        /**
         * Turns the count list into a search criterion of inventory numbers. With
         * BARCODESVORHANDEN only the entries whose Iststandort1 is blank are kept.
         */
        public InventarIterator(final AbiGang abiGang) {
            this.nummernList = null;
            this.suchkriterium = new Suchkriterium();
            this.suchkriterium.setMandant(abiGang.getMandant());
            this.suchkriterium.setBuckr(abiGang.getBuckr());
            this.suchkriterium.setNummernList(new ArrayList());
            final boolean nurVorhandene="BARCODESVORHANDEN".equals(LayoutBarcode3.this.abiGangMode);
            for(Iterator iterator=LayoutBarcode3.this.serviceProvider.getInventurService()
                    .getZaehlList(LayoutBarcode3.this.user, abiGang,
                            ListBackport.of("nummer"), null, -1).iterator(); iterator.hasNext(); ) {
                final Zaehlliste zaehlliste = (Zaehlliste) iterator.next();
                if(!nurVorhandene || Optional.ofNullable(zaehlliste.getIststandort1()).orElse("").isBlank()) {
                    suchkriterium.getNummernList().add(zaehlliste.getNummer());
                }
            }
            // The total comes from a count query on the criterion, not from the size of the number
            // list.
            this.totalCount = LayoutBarcode3.this.serviceProvider.getInventarService()
                    .getInventarCount(LayoutBarcode3.this.user, LayoutBarcode3.this.buckr, this.suchkriterium);
            this.order = new ArrayList();
            // Sorting by building, floor and room keeps the items of one room together, so
            // preparePrint prints each room label once per group.
            if(LayoutBarcode3.this.raumSortiert) {
                this.order.add("gebaeude");
                this.order.add("etage");
                this.order.add("raum");
                this.order.add("nummer");
            }
            else {
                this.order.add("nummer");
            }
            fillQueue();
            nextInv = (Inventar) queue.poll();
        }

        /**
         * Uses the caller's criterion directly, with the total and sort order built as in the
         * count-list constructor.
         */
        public InventarIterator(final Suchkriterium suchkriterium) {
            this.suchkriterium = suchkriterium;
            this.nummernList = null;
            this.totalCount = LayoutBarcode3.this.serviceProvider.getInventarService()
                    .getInventarCount(LayoutBarcode3.this.user, LayoutBarcode3.this.buckr, this.suchkriterium);
            this.order = new ArrayList();
            if(LayoutBarcode3.this.raumSortiert) {
                this.order.add("gebaeude");
                this.order.add("etage");
                this.order.add("raum");
                this.order.add("nummer");
            }
            else {
                this.order.add("nummer");
            }
            fillQueue();
            nextInv = (Inventar) queue.poll();
        }

        // Queue mit Daten füllen
        private void fillQueue() {
            // Inventare per Suchkriterium aus der Datenbank laden
            if(this.suchkriterium != null) {
                // Loads the next batch through getInventare with the sort order, nextInv and 100.
                // nextInv is null on the first call and is the item just returned on later calls,
                // because next refills before it advances. A ServiceException is rethrown
                // unchecked.
                try {
                    this.queue = new ArrayDeque<>(LayoutBarcode3.this.serviceProvider.getInventarService()
                            .getInventare(LayoutBarcode3.this.user, LayoutBarcode3.this.buckr, this.suchkriterium, this.order, this.nextInv, 100));
                } catch (ServiceException e) {
                    throw new RuntimeException(e);
                }
            }
            // Barcodes mit vorgegebener Nummernliste
            else {
                // Builds stubs carrying only Mandant, Buckr and number, then clears the list, so a
                // second call yields an empty queue and iteration ends.
                this.queue = new ArrayDeque<>();
                this.nummernList.forEach((Consumer<String>) s -> {
                    Inventar i = new Inventar();
                    i.setMandant(LayoutBarcode3.this.buckr.getMandant());
                    i.setBuckr(LayoutBarcode3.this.buckr.getBuckr());
                    i.setNummer(s);
                    queue.add(i);
                });
                this.nummernList.clear();
            }
        }

        @Override
        public boolean hasNext() {
            return this.nextInv != null;
        }

        @Override
        public Inventar next() {
            this.currInv = this.nextInv;

            // Queue wieder auffüllen, wenn leer
            if(this.currInv != null && this.queue.isEmpty()) {
                // currInv is still held in nextInv at this point, which lets fillQueue see the
                // last returned item; if the refill is empty, poll returns null and hasNext turns
                // false.
                fillQueue();
            }

            this.nextInv = (Inventar) this.queue.poll();

            // gib current zurück
            return this.currInv;
        }

        @Override
        public int getTotalCount() {
            return totalCount;
        }
    }

    /**
     * Builds padded location keys for levels 1 to 3, expands each level-1 key down to its deepest
     * existing level, then iterates stub Standort3 records rebuilt from those keys.
     */
    private class StandortIterator implements EtikettenIterator {
        private Standort3 curr, next;
        private Queue queue; // In-Memory Queue

        // oder
        private final List nummernList = new ArrayList(); // zusammengesetzte Standortschlüssel

        private int totalCount;

        public StandortIterator(final Suchkriterium suchkriterium) {
            // True unless the booking area is 0000, compared case-insensitively; the flag is
            // passed to every location query.
            final boolean istNichtDefaultBuckr=!LayoutBarcode3.this.buckr.getBuckr().equalsIgnoreCase("0000");

            // A blank criterion level loads all locations of that level; otherwise only the given
            // one is used. Keys are right-padded to 10, 4 and 6 characters and joined with |, and
            // TreeSets keep them sorted and unique.
            final Set<String> ebene1Nummern =
                    (Optional.ofNullable(suchkriterium.getStandort1()).orElse("").isBlank()
                    ?LayoutBarcode3.this.serviceProvider.getStandortService().getAllStandorte1(LayoutBarcode3.this.user, LayoutBarcode3.this.buckr, istNichtDefaultBuckr).stream()
                            .map(s -> StringUtils.rightPad(s.getStandort1(), 10))
                    :Stream.of(StringUtils.rightPad(suchkriterium.getStandort1(), 10))
                    ).collect(Collectors.toCollection(TreeSet::new));
            final TreeSet<String> ebene2Nummern =
                    (Optional.ofNullable(suchkriterium.getStandort2()).orElse("").isBlank()
                            ?LayoutBarcode3.this.serviceProvider.getStandortService().getAllStandorte2(LayoutBarcode3.this.user, LayoutBarcode3.this.buckr, istNichtDefaultBuckr).stream()
                                .map(s -> StringUtils.rightPad(s.getStandort1(), 10)
                                        + "|"
                                        + StringUtils.rightPad(s.getStandort2(), 4))
                            :
                                Stream.of(StringUtils.rightPad(suchkriterium.getStandort1(), 10)
                                        + "|"
                                        + StringUtils.rightPad(suchkriterium.getStandort2(), 4))
                    ).collect(Collectors.toCollection(TreeSet::new));
            final TreeSet<String> ebene3Nummern =
                    (Optional.ofNullable(suchkriterium.getStandort3()).orElse("").isBlank()
                            ?LayoutBarcode3.this.serviceProvider.getStandortService().getAllStandorte3(LayoutBarcode3.this.user, LayoutBarcode3.this.buckr, istNichtDefaultBuckr).stream()
                                .map(s -> StringUtils.rightPad(s.getStandort1(), 10)
                                        + "|"
                                        + StringUtils.rightPad(s.getStandort2(), 4)
                                        + "|"
                                        + StringUtils.rightPad(s.getStandort3(), 6))
                                :
                                Stream.of(StringUtils.rightPad(suchkriterium.getStandort1(), 10)
                                        + "|"
                                        + StringUtils.rightPad(suchkriterium.getStandort2(), 4)
                                        + "|"
                                        + StringUtils.rightPad(suchkriterium.getStandort3(), 6))
                    ).collect(Collectors.toCollection(TreeSet::new));
            // For each level-1 key, the range from s1 plus | and four spaces up to s1 plus four
            // max characters and | selects the level-2 keys under it. A key with no children is
            // printed itself; otherwise level 3 is expanded the same way for each level-2 key.
            ebene1Nummern.forEach(s1 -> {
                final SortedSet<String> subSet=ebene2Nummern.subSet(s1 + "|" + StringUtils.leftPad("", 4),
                        s1 + StringUtils.leftPad("|", 1 + 4, Character.MAX_VALUE));
                if(subSet.isEmpty()) {
                    nummernList.add(s1);
                }
                else {
                    subSet.forEach(s2 -> {
                        final Set<String> subSet2 = ebene3Nummern.subSet(s2 + "|" + StringUtils.leftPad("", 6),
                                s2 + StringUtils.leftPad("|", 1 + 6, Character.MAX_VALUE));
                        if(subSet2.isEmpty()) {
                            nummernList.add(s2);
                        }
                        else {
                            nummernList.addAll(subSet2);
                        }
                    });
                }
            });

            // The total is the number of expanded keys.
            this.totalCount = nummernList.size();
            fillQueue();
            next= (Standort3) queue.poll();
        }

        // Queue mit Daten füllen
        private void fillQueue() {
            // Barcodes mit vorgegebener Nummernliste
            if(this.nummernList != null) {
                // Splits each key at the fixed offsets 0 to 10, 11 to 15 and 16 onward, trimming
                // each part, so the separators drop out and shorter keys leave the lower levels
                // empty. A padded to 10 gives A and two empty levels, and A|B|C padded gives A, B
                // and C. The list is then cleared, so the next call yields nothing.
                this.queue = new ArrayDeque<>();
                this.nummernList.forEach((Consumer<String>) s -> {
                    Standort3 i = new Standort3();
                    i.setMandant(LayoutBarcode3.this.buckr.getMandant());
                    i.setBuckr(LayoutBarcode3.this.buckr.getBuckr());
                    i.setStandort1(s.substring(0, Math.min(s.length(), 10)).trim());
                    i.setStandort2(s.substring(Math.min(s.length(), 11), Math.min(s.length(), 15)).trim());
                    i.setStandort3(s.substring(Math.min(s.length(), 16)).trim());
                    queue.add(i);
                });
                this.nummernList.clear();
            }
            else {
                try {
                    this.queue = new ArrayDeque<>(LayoutBarcode3.this.serviceProvider.getStandortService()
                            .getAllStandorte3(LayoutBarcode3.this.user, LayoutBarcode3.this.buckr, true));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public boolean hasNext() {
            return this.next != null;
        }

        @Override
        public Standort3 next() {
            this.curr = this.next;

            // Queue wieder auffüllen, wenn leer
            if(this.curr != null && this.queue.isEmpty()) {
                // Same look-ahead as InventarIterator; the second fill comes back empty and ends
                // the iteration.
                fillQueue();
            }

            this.next = (Standort3) this.queue.poll();

            // gib current zurück
            return this.curr;
        }

        @Override
        public int getTotalCount() {
            return totalCount;
        }
    }

    /**
     * Iterates the asset numbers from the search criterion as plain strings; a null criterion
     * fails during construction.
     */
    private static class AnlagenIterator implements EtikettenIterator {
        private String curr, next;
        private Queue queue; // In-Memory Queue
        private final List nummernList;
        private int totalCount;

        public AnlagenIterator(final Suchkriterium suchkriterium) {
            this.nummernList = new ArrayList(suchkriterium.getNummernList()); // Anlagennummern aus dem Suchkriterium
            this.totalCount = nummernList.size();
            fillQueue();
            next= (String) queue.poll();
        }

        // Queue mit Daten füllen
        private void fillQueue() {
            // Moves all remaining numbers into the queue and clears the list, so a second call
            // leaves the queue empty.
            this.queue = new ArrayDeque<>();
            this.queue.addAll(this.nummernList);
            this.nummernList.clear();
        }

        @Override
        public boolean hasNext() {
            return this.next != null;
        }

        @Override
        public String next() {
            this.curr = this.next;

            // Queue wieder auffüllen, wenn leer
            if(this.curr != null && this.queue.isEmpty()) {
                fillQueue();
            }

            this.next = (String) this.queue.poll();

            // gib current zurück
            return this.curr;
        }

        @Override
        public int getTotalCount() {
            return totalCount;
        }
    }
}
