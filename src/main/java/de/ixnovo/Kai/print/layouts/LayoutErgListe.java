/*
 * Builds the printed result list of one inventory. preparePrint fetches all result rows and sorts
 * them by Gang, three location parts and number. It prints a location header at each change of
 * that combination, then one element per row. The reusable elements peStandort, peInvKopf and
 * peInvData are re-initialized before each use. buildDeckblatt builds the cover page with totals
 * from the GANG_GESAMT statistic row.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.AbiStatistik;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Ergebnisliste;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.server.services.inventurService.InventurServiceImpl;
import de.ixnovo.javaPrint.B2PaperElement;
import de.ixnovo.spring.PojoHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;

/**
 * Generator für die Ergebnisliste einer Inventur: je Gang und Standort die Ergebniszeilen mit
 * gezählter Menge, Ergebnis (gefunden, umgesetzt, neu, nicht gefunden) und Stand der
 * Nachbearbeitung. Die Kurzliste druckt eine Zeile je Inventargut, die lange Liste zusätzlich
 * Fremdschlüssel und Bemerkungen; mit Änderungen folgen die bei der Zählung geänderten Daten.
 */
@SuppressWarnings({"Duplicates"})
public class LayoutErgListe extends BaseLayoutDef {

    /** Texte zu den Filtern der Ergebnisliste (InventurServiceImpl.ERG_*) */
    private static final String[] FILTER = {"alle Zeilen", "offene Zeilen", "Differenzen", "fertige Zeilen", "ignorierte Zeilen"};

    private final AbiStamm abiStamm;
    private final boolean kurzListe;
    // May be null; it is passed unchanged to getErgebnisliste and is used as an index into FILTER
    // only for 1 to 4.
    private final Integer filter;
    private final boolean mitAenderungen;

    // Änderungen unter der Bezeichnung: 2 Feld, 3 alt/neu, 5 Inhalt (Summe 1850)
    private final int[] colsHist = {10, 330, 10, 400, 90, 10, 1000};
    // Index 3 spans 200 + 90 + 1150 = 1440, so the room remark, wrapped at 1400, fits in that
    // span.
    private final B2PaperElement peStandort = new B2PaperElement(this, new int[]{10, 300, 90, 200, 90, 1150, 10});
    private final B2PaperElement peInvKopf = new B2PaperElement(this, col);
    private final B2PaperElement peInvData = new B2PaperElement(this, col);

    public LayoutErgListe(ServiceProvider serviceProvider,
                          User user,
                          Buchungskreis b,
                          AbiStamm abiStamm,
                          Boolean kurzListe,
                          Integer filter,
                          Boolean mitAenderungen,
                          ProgressListener listener) {
        // Spalten wie die Zählliste, Summe 1850: 1 Inventar-Nr, 3 Bezeichnung, 5 Menge, 7 Einheit,
        // 9 Ergebnis, 11 Bearbeitung.
        super(serviceProvider, user, b, abiStamm, false, false, listener,
                new int[]{10, 330, 10, 550, 10, 140, 10, 100, 10, 330, 10, 320, 10});
        this.abiStamm = abiStamm;
        // A null kurzListe means the short list, and a null mitAenderungen means no changes
        // section.
        this.kurzListe = kurzListe == null || kurzListe;
        this.filter = filter;
        this.mitAenderungen = mitAenderungen != null && mitAenderungen;
        this.fortsKey1Label = null;
        this.fortsKey2Label = null;
        this.title = "Ergebnisliste";
        this.subtitle = "Inventur-Nr. " + abiStamm.getAbinummer() + " - " + abiStamm.getBezeichnung();
        // Only filters 1 to 4 add a subtitle, e.g. 2 gives "Auswahl: Differenzen"; null, 0 and
        // values out of range leave subtitle2 unset.
        if (filter != null && filter > 0 && filter < FILTER.length)
            this.subtitle2 = "Auswahl: " + FILTER[filter];
        this.footerTitle = "Ergebnisliste";
    }

    @Override
    public void preparePrint() {
        // buildInvKopf must run before the loop, because every location header copies peInvKopf.
        super.preparePrint();
        buildInvKopf();
        // ---------------------------------------------------------------------------
        // alle Zeilen, nach Gang, Standort und Nummer
        // ---------------------------------------------------------------------------
        List<Ergebnisliste> zeilen = new ArrayList<>();
        // The service returns groups of rows; addAll flattens them into one list, so only the sort
        // below decides the order.
        serviceProvider.getInventurService().getErgebnisliste(user, abiStamm, null, filter, null).forEach(zeilen::addAll);
        // leer maps null to an empty string, so missing values sort with empty ones at the front;
        // ordering is by String, e.g. Gang "10" sorts before "9".
        zeilen.sort(Comparator.comparing((Ergebnisliste e) -> leer(e.getGangnr()))
                .thenComparing(e -> leer(e.getStandort1()))
                .thenComparing(e -> leer(e.getStandort2()))
                .thenComparing(e -> leer(e.getStandort3()))
                .thenComparing(e -> leer(e.getNummer())));
        String letzterOrt = null;
        int lauf = 0;
        for (Ergebnisliste e : zeilen) {
            if (listener != null)
                listener.onProgress("Druckaufbereitung", ++lauf, zeilen.size());
            // Location key of Gang and the three location parts; a change in any of them starts a
            // new header.
            String ort = e.getGangnr() + "|" + e.getStandort1() + "|" + e.getStandort2() + "|" + e.getStandort3();
            if (!ort.equals(letzterOrt)) {
                // ---------------------------------------------------------------------------
                // Standortwechsel: Kopf für Folgeseiten und in den Lauf
                // ---------------------------------------------------------------------------
                buildStandort(e);
                // Rebuilt at each location change from the new location header plus the column
                // header, one below the other.
                peLevel1Kopf.initialize();
                peLevel1Kopf.put(0, peStandort);
                peLevel1Kopf.down(peStandort.getHeight());
                peLevel1Kopf.put(0, peInvKopf);
                peLevel1Kopf.down(peInvKopf.getHeight());
                // The header is passed to printPe here only from the second location on; for the
                // first location peLevel1Kopf is filled but not printed in this loop.
                if (letzterOrt != null)
                    printPe(peLevel1Kopf);
                letzterOrt = ort;
            }
            buildInvData(e);
            printPe(peInvData);
        }
        // With no rows, a single placeholder row spanning eight columns is printed instead.
        if (zeilen.isEmpty()) {
            peInvData.initialize();
            peInvData.down(30);
            peInvData.put(1, 8, 15, "keine Ergebniszeilen vorhanden", 0);
            peInvData.down(60);
            peInvData.put(0, 1, 10, "", 0);
            printPe(peInvData);
        }
        seiteEnde();
    }

    @Override
    public B2PaperElement buildDeckblatt() {
        B2PaperElement pe = new B2PaperElement(this, new int[]{10, 300, 100, 100, 10, 450, 40, 830, 10});
        pe.initialize();
        pe.down(210);
        pe.put(1, 1, 14, "Bezeichnung ", 0);
        pe.put(3, 1, 15, abiStamm.getBezeichnung(), 0);
        pe.down(80);
        pe.put(1, 1, 14, "Inventur-Zeitraum", 0);
        pe.put(3, 1, 15, getZeitraum(abiStamm.getDatumstart(), abiStamm.getDatumende()), 0);
        pe.down(80);
        pe.put(1, 1, 14, "Inventurleiter", 0);
        pe.put(3, 1, 15, abiStamm.getInventurleiter(), 0);
        pe.down(80);
        pe.put(1, 1, 14, "Inventurstatus", 0);
        // getStatus is used directly as an index into Const.inventurStatus, so a status outside
        // that array throws ArrayIndexOutOfBoundsException.
        pe.put(3, 1, 15, Const.inventurStatus[abiStamm.getStatus()], 0);
        // ------------------------------------------------------------------------
        // Gesamtzahlen (Gang 999 der Statistik)
        // ------------------------------------------------------------------------
        for (AbiStatistik s : serviceProvider.getInventurService().getInventurStatistik(user, abiStamm)) {
            // Only GANG_GESAMT rows produce an Ergebnis block: with none the cover ends after the
            // status, and each further match adds another block.
            if (!InventurServiceImpl.GANG_GESAMT.equals(s.getGangnr()))
                continue;
            Object[][] zahlen = {
                    {"Anzahl Inventargüter", s.getAnzig()},
                    {"davon gefunden", s.getAnzcounted()},
                    {"davon nicht gefunden", s.getAnznotcounted()},
                    {"neue Inventargüter", s.getAnznew()},
                    {"Abgänge", s.getAnzex()},
                    {"ungeklärt", s.getAnzunexplained()},
                    {"ignoriert", s.getAnzignored()},
                    {"ignorierte neue", s.getAnzignorednew()},
                    {"fertig bearbeitet", s.getAnzready()}};
            pe.down(160);
            pe.put(1, 1, 14, "Ergebnis", 0);
            for (Object[] z : zahlen) {
                pe.put(3, 1, 13, (String) z[0], 0);
                pe.put(5, 1, 13, String.valueOf(z[1]), 1);
                pe.down(60);
            }
        }
        return pe;
    }

    // ---------------------------------------------------------------------------
    // Standortkopf mit Gang
    // ---------------------------------------------------------------------------
    private void buildStandort(Ergebnisliste e) {
        peStandort.initialize();
        peStandort.down(20);
        peStandort.put(1, 1, 12, "Gang:", 0);
        peStandort.put(3, 1, 13, leer(e.getGangnr()).isBlank() ? "ohne Gang" : e.getGangnr(), 0);
        peStandort.down(50);
        peStandort.put(1, 1, 12, "Standort:", 0);
        peStandort.put(3, 3, 13, ortText(e.getStandort1(), e.getStandort2(), e.getStandort3()), 0);
        // The room remark appears only in the long list, and only the first element of the wrapped
        // result is printed, so a longer remark is cut to one line.
        if (!kurzListe && !leer(e.getRaumbemerkung()).isBlank()) {
            peStandort.down(50);
            peStandort.put(1, 1, 12, "Bemerkung:", 0);
            peStandort.put(3, 3, 12 + 1020, B2Utils.getWrappedString(e.getRaumbemerkung(), 1400, getFont(12 + 1020), "...")[0], 0);
        }
        peStandort.down(50);
        peStandort.putHLine(0, 7, 3);
        peStandort.put(0, 1, 10, "", 0);
    }

    // ------------------------------------------------------------------------
    // Spaltenkopf
    // ------------------------------------------------------------------------
    private void buildInvKopf() {
        peInvKopf.initialize();
        peInvKopf.down(60);
        peInvKopf.put(1, 1, 12, "Inventar-Nr", 0);
        peInvKopf.put(3, 1, 12, kurzListe ? "Bezeichnung" : "Bezeichnung / Bemerkung", 0);
        peInvKopf.put(5, 1, 12, "Anzahl", 1);
        peInvKopf.put(7, 1, 12, "Einheit", 0);
        peInvKopf.put(9, 1, 12, "Ergebnis", 0);
        peInvKopf.put(11, 1, 12, "Bearbeitung", 0);
        peInvKopf.down(20);
        peInvKopf.putHLine(1, 12, 3);
        peInvKopf.down(60);
        peInvKopf.put(0, 1, 10, "", 0);
    }

    // ----------------------------------------------------------------------------
    // eine Ergebniszeile
    // ----------------------------------------------------------------------------
    private void buildInvData(Ergebnisliste e) {
        peInvData.initialize();
        // New rows have no inventory record, so no lookup is made. ergebnis returns "neu" before
        // reading inv, and buildAenderungen returns at once when inv is null.
        Inventar inv = Boolean.TRUE.equals(e.getNeu()) ? null
                : serviceProvider.getInventarService().getInventar(user, e.getMandant(), e.getNummer());
        peInvData.put(1, 1, 13, e.getNummer(), 0);
        // The regex collapses each whitespace run to one space before the text is wrapped to the
        // designation width col[3].
        String[] strLines = B2Utils.getWrappedString2(leer(e.getBezeichnung()).replaceAll("[\\s\\s]+", " "), col[3], getFont(12));
        // The single-line columns are written first; setPosition then jumps back so the wrapped
        // designation lines start on that same first line and grow downward alone.
        int zeile0 = peInvData.currentY;
        peInvData.put(5, 1, 13, Const.DF_MENGE.format(Optional.ofNullable(e.getMenge()).orElse(java.math.BigDecimal.ZERO)), 1);
        peInvData.put(7, 1, 13, leer(e.getEinheit()), 0);
        peInvData.put(9, 1, 12, ergebnis(e, inv), 0);
        peInvData.put(11, 1, 12, bearbeitung(e), 0);
        peInvData.setPosition(zeile0);
        for (String line : strLines) {
            peInvData.put(3, 1, 13, line.trim(), 0);
            peInvData.down(40);
        }
        // In the long list, each non-blank extra text becomes its own wrapped block under the
        // designation.
        if (!kurzListe) {
            // ----------------------------------------------------------------------------
            // Fremdschlüssel und Bemerkungen
            // ----------------------------------------------------------------------------
            if (!leer(e.getFremdschluessel()).isBlank())
                zusatz("Fremdschlüssel: " + e.getFremdschluessel());
            if (!leer(e.getZaehlbemerkung1()).isBlank())
                zusatz(e.getZaehlbemerkung1());
            if (!leer(e.getZaehlbemerkung2()).isBlank())
                zusatz(e.getZaehlbemerkung2());
            if (!leer(e.getGrundabgang()).isBlank())
                zusatz("Grund: " + e.getGrundabgang());
            if (!leer(e.getNachbemerkung()).isBlank())
                zusatz("Nachbearbeitung: " + e.getNachbemerkung());
        }
        if (mitAenderungen)
            buildAenderungen(e, inv);
        // After a gap of 15, the row is padded by 70 minus its height when that is positive: a
        // height of 55 gets 15 more, and 95 gets none.
        peInvData.down(15);
        peInvData.setPosition(peInvData.getHeight());
        peInvData.down(Math.max(0, 70 - peInvData.getHeight()));
        peInvData.put(0, 1, 10, "", 0);
    }

    private void zusatz(String text) {
        // Wraps over col[3] to col[7], 550 + 10 + 140 + 10 + 100 = 810, which ends before the
        // result column; blank wrapped lines are skipped.
        for (String line : B2Utils.getWrappedString2(text.replaceAll("[\\s\\s]+", " "), col[3] + col[4] + col[5] + col[6] + col[7], getFont(12 + 1020))) {
            if (!line.isBlank()) {
                peInvData.put(3, 5, 12 + 1020, line.trim(), 0);
                peInvData.down(40);
            }
        }
    }

    // ----------------------------------------------------------------------------
    // bei der Zählung geänderte Daten: Feld, alt, neu
    // ----------------------------------------------------------------------------
    @SneakyThrows
    private void buildAenderungen(Ergebnisliste e, Inventar inv) {
        // Through @SneakyThrows, checked exceptions from the JSON conversion leave this method
        // undeclared; without a counted record or an inventory record, nothing is printed.
        InventarTmp neu = serviceProvider.getInventurService().getInventarTmpByEl(user, e, false);
        if (inv == null || neu == null)
            return;
        // A clone of the inventory record, with its id nulled, becomes an InventarTmp through
        // JSON, so the diff compares two objects of the same type.
        Inventar kopie = PojoHelper.createPojoClone(inv);
        kopie.setId(null);
        InventarTmp alt = (InventarTmp) PojoHelper.json2pojo(InventarTmp.class, PojoHelper.pojo2json(kopie));
        List<Hisdetail> details = serviceProvider.getInventurService().getInventarTmpDiff(user, alt, neu);
        if (details.isEmpty())
            return;
        // Sorted by field name, then by lfdnr with null first, so entries of one field stay
        // together.
        details.sort(Comparator.comparing(Hisdetail::getFeldname).thenComparing(Hisdetail::getLfdnr, Comparator.nullsFirst(Comparator.naturalOrder())));
        // Field names go in index 3, which starts at 10 + 330 + 10 = 350, the same offset as the
        // main designation column.
        B2PaperElement peHist = new B2PaperElement(this, colsHist);
        peHist.initialize();
        peHist.put(3, 1, 10, "Änderungen", 0);
        peHist.down(35);
        for (Hisdetail his : details) {
            // Names starting with "#" are printed without it, e.g. "#Menge" as "Menge"; others are
            // looked up upper-cased in the mappings, falling back to the raw name.
            String feld = his.getFeldname().startsWith("#") ? his.getFeldname().substring(1)
                    : Optional.ofNullable(Methods.hisFieldNameMappings.get(his.getFeldname().toUpperCase())).orElse(his.getFeldname());
            peHist.put(3, 1, 10, feld, 0);
            peHist.put(4, 1, 10, "alt:", 1);
            peHist.put(6, 1, 10, leer(his.getOldvalue()), 0);
            peHist.down(30);
            peHist.put(4, 1, 10, "neu:", 1);
            peHist.put(6, 1, 10, leer(his.getNewvalue()), 0);
            peHist.down(35);
        }
        peHist.put(0, 1, 10, "", 0);
        // Nested at column 0, and peInvData then moves down by the block's height, so the block
        // sits under the row's remark lines.
        peInvData.put(0, peHist);
        peInvData.down(peHist.getHeight());
    }

    /**
     * gefunden, umgesetzt (gefunden an anderem Standort als im Inventar), neu, nicht gefunden
     */
    private static String ergebnis(Ergebnisliste e, Inventar inv) {
        if (Boolean.TRUE.equals(e.getNeu()))
            return "neu";
        if (e.getMenge() == null || e.getMenge().signum() == 0)
            return "nicht gefunden";
        // The inventory location is shown only when inv exists and a part differs, with nulls
        // counted as empty: "G1","E2" against "G1","E3" gives "<= [G1-E2]". A missing inv gives
        // "gefunden".
        if (inv != null && !(leer(inv.getStandort1()).equals(leer(e.getStandort1())) && leer(inv.getStandort2()).equals(leer(e.getStandort2()))
                && leer(inv.getStandort3()).equals(leer(e.getStandort3()))))
            return "<= " + ortText(inv.getStandort1(), inv.getStandort2(), inv.getStandort3());
        return "gefunden";
    }

    private static String bearbeitung(Ergebnisliste e) {
        if (Boolean.TRUE.equals(e.getChkignore()))
            return "ignoriert";
        String abgang = leer(e.getChkabgang()).trim();
        // Only A, U and L are named; any other code, blank included, yields no text.
        String text = switch (abgang) {
            case "A" -> "Abgang";
            case "U" -> "ungeklärt";
            case "L" -> "gelöscht";
            default -> "";
        };
        // Finished rows get ", fertig", e.g. "U" gives "ungeklärt, fertig", or plain "fertig" with
        // no code; unfinished rows without a code read "offen".
        if (Boolean.TRUE.equals(e.getChkfertig()))
            return text.isEmpty() ? "fertig" : text + ", fertig";
        return text.isEmpty() ? "offen" : text;
    }

    private static String ortText(String s1, String s2, String s3) {
        // The second part is written whenever the second or third is set, so positions stay fixed:
        // ("G1", null, "R5") gives "[G1--R5]", ("G1", null, null) gives "[G1]", and all null gives
        // "[]".
        StringBuilder sb = new StringBuilder("[").append(leer(s1).trim());
        if (!leer(s2).isBlank() || !leer(s3).isBlank())
            sb.append("-").append(leer(s2).trim());
        if (!leer(s3).isBlank())
            sb.append("-").append(leer(s3).trim());
        return sb.append("]").toString();
    }

    private static String getZeitraum(Timestamp datumstart, Timestamp datumende) {
        // A missing date drops only its side: "start - end", "- end", "start -", or "-" when
        // neither date is set.
        StringBuilder sb = new StringBuilder();
        if (datumstart != null)
            sb.append(Const.SDF_ddMMyyyy.format(datumstart)).append(" ");
        sb.append("-");
        if (datumende != null)
            sb.append(" ").append(Const.SDF_ddMMyyyy.format(datumende));
        return sb.toString();
    }

    private static String leer(String s) {
        return s == null ? "" : s;
    }
}
