/*
 * Builds a printable report that lists inventories per location (building, floor, room), either
 * for the filters passed to the first constructor or for the single inventory passed to the
 * second. preparePrint sets the titles, runs the base preparation, builds the column header into
 * peLevel1Kopf, loads the rows from the inventory service and hands each row to
 * druckAbiUebersicht. druckAbiUebersicht uses the shared lastS1 to lastS3 fields to print each
 * location level only when it changes, and it clears them when a row starts a new page.
 * buildDeckblatt draws a cover sheet that shows the selected inventory or the active filters.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.AbiUebersicht;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2PaperElement;

import java.util.List;
import java.util.Optional;

public class LayoutUebersichtInventarStandorte extends BaseLayoutDef {

    /**
     * Pairs of gap and width values, followed by one closing gap. The content columns sit at the
     * odd positions 1, 3, … 21, which are the indices that put(...) uses below. For example, index
     * 1 is the building column and index 21 is the Buchungskreis column.
     */
    private final static int[] columns = new int[]{
            10, 230, // Gebaeude
            10, 100, // Etage
            10, 150, // Raum
            10, 230, // Inventur
            10, 250, // Zyklus
            10, 455, // Inventurleiter
            10, 100, // Gang
            10, 345, // Inventurstatus
            10, 305, // Gangstatus
            10, 345, // Standortstatus
            10, 100, // Buchungskreis
            10};

    /**
     * The location levels most recently printed. A level is written only when it differs from this
     * value, so repeated buildings, floors or rooms stay blank.
     */
    private String lastS1;
    private String lastS2;
    private String lastS3;

    private final Integer filterJahr;
    private final String filterZyklus;
    private final String filterInventurLeiter;
    private final Integer filterInventurStatus;
    private final Integer filterGangStatus;
    private final Integer filterRaumStatus;

    public LayoutUebersichtInventarStandorte(ServiceProvider serviceProvider,
                                             User user,
                                             Buchungskreis buchungskreis,
                                             Integer filterJahr,
                                             String filterZyklus,
                                             String filterInventurLeiter,
                                             Integer filterInventurStatus,
                                             Integer filterGangStatus,
                                             Integer filterRaumStatus,
                                             ProgressListener progressListener) {
        // No inventory is selected, so selectedItem stays null, preparePrint skips its extra
        // filter and the cover sheet lists the filters instead.
        super(serviceProvider, user, buchungskreis,
                null,
                false, false,
                progressListener,
                columns);
        this.filterJahr = filterJahr;
        this.filterZyklus = filterZyklus;
        this.filterInventurLeiter = filterInventurLeiter;
        this.filterInventurStatus = filterInventurStatus;
        this.filterGangStatus = filterGangStatus;
        this.filterRaumStatus = filterRaumStatus;
    }

    public LayoutUebersichtInventarStandorte(ServiceProvider serviceProvider,
                                             User user,
                                             Buchungskreis buchungskreis,
                                             AbiStamm abiStamm,
                                             ProgressListener progressListener) {
        super(serviceProvider,
                user, buchungskreis,
                abiStamm,
                false, false, progressListener, columns);
        // The year is taken from the first four characters of the inventory number, which must be
        // digits. A shorter or non-numeric number throws here.
        this.filterJahr = Integer.valueOf(abiStamm.getAbinummer().substring(0, 4));
        this.filterZyklus = null;
        this.filterInventurLeiter = null;
        // The service receives 0 as the status filter. The cover sheet does not show it, because
        // selectedItem is set in this case.
        this.filterInventurStatus = 0;
        this.filterGangStatus = null;
        this.filterRaumStatus = null;
    }

    @Override
    public void preparePrint() {

        if (listener != null) {
            listener.onProgress("Druckdaten laden", 0, 0);
        }

        // The titles are assigned before the base preparation runs, so it already sees them.
        title = "Übersicht der Inventuren je Standort";
        footerTitle = "Übersicht Inventur Standorte";
        fortsKey1Label = "";
        fortsKey2Label = "";

        // call the super class
        super.preparePrint();
        buildLevel1Kopf();

        // The service applies all filters. The trailing null and 0 arguments are fixed for this
        // report.
        List<AbiUebersicht> liste = serviceProvider.getInventurService().getInventurUebersicht(
                user,
                buckr,
                filterInventurLeiter,
                filterInventurStatus,
                filterZyklus,
                filterJahr,
                filterGangStatus,
                filterRaumStatus,
                null,
                0);

        //filtern wenn selektiert
        if (selectedItem != null) {
            // Keeps only rows whose Mandant, Buckr and inventory number equal those of the
            // selected inventory. equals is called on the row's values, so a null in any of them
            // throws.
            liste = liste.stream().filter(s -> s.getMandant().equals(((AbiStamm) selectedItem).getMandant()) && s.getBuckr().equals(((AbiStamm) selectedItem).getBuckr()) && s.getAbinummer().equals(((AbiStamm) selectedItem).getAbinummer())).toList();
        }

        // Starts with empty levels, so the first row prints its full location.
        lastS1 = "";
        lastS2 = "";
        lastS3 = "";

        int ii = -1;
        int ilen = liste.size();

        for (AbiUebersicht u : liste) {
            ii++;
            // Progress is reported every 100 rows and counted from one. For example, with 250 rows
            // it reports 1, 101 and 201 of 250.
            if (listener != null && ii % 100 == 0) {
                listener.onProgress("Druckaufbereitung", ii+1, ilen);
            }

            druckAbiUebersicht(u);
        } // for liste

        // ggf. noch Seite ausgeben
        if (peSeite.currentY > 0) {
            seiteEnde();
        }

    }


    @Override
    protected B2PaperElement buildDeckblatt() {
        B2PaperElement pe;

        // The cover sheet uses its own four-column grid instead of the report columns.
        pe = new B2PaperElement(this, new int[]{
                670, 450, 40, 1560}
        );
        pe.initialize();

        pe.setVPoint("BOX", 0, 4, 1, 0, 0);
        pe.setVPoint("BOX", 0, 4, 1, 0, 0);
        pe.setVPoint("BOX", 0, 4, 1, 1, 0);

        pe.down(80);
        pe.put(0, 4, 19, "Deckblatt", 2, 0);

        // box für Auswahl
        pe.down(40);
        pe.fillBox("BOX");

        pe.down(500);
        // A selected inventory replaces the filter list. Otherwise each filter that is set adds
        // one line, moving down 80 units each time.
        if (selectedItem != null) {
            pe.put(1, 1, 16, "Inventur", 0);
            pe.put(3, 1, 17, ((AbiStamm) selectedItem).getAbinummer(), 0);
            pe.down(80);
            pe.put(1, 1, 16, "Bezeichnung", 0);
            pe.put(3, 1, 17, ((AbiStamm) selectedItem).getBezeichnung(), 0);
            pe.down(80);
        } else {
            if (filterJahr != null) {
                pe.put(1, 1, 16, "Jahr", 0);
                pe.put(3, 1, 17, filterJahr + "", 0);
                pe.down(80);
            }
            if (filterZyklus != null) {
                pe.put(1, 1, 16, "Zyklus", 0);
                pe.put(3, 1, 17, filterZyklus, 0);
                pe.down(80);
            }
            if (filterInventurLeiter != null) {
                pe.put(1, 1, 16, "Inventurleiter", 0);
                pe.put(3, 1, 17, filterInventurLeiter, 0);
                pe.down(80);
            }
            if (filterInventurStatus != null) {
                pe.put(1, 1, 16, "Inventur-Status", 0);
                // The status filters are used as indexes into lookup tables in Const, so a value
                // outside their range throws.
                pe.put(3, 1, 17, Const.INVENTUR_FILTER_STATI_LIST.get(filterInventurStatus), 0);
                pe.down(80);
            }

            if (filterGangStatus != null) {
                pe.put(1, 1, 16, "Gang-Status", 0);
                pe.put(3, 1, 17, Const.gangStatus[filterGangStatus], 0);
                pe.down(80);
            }

            if (filterRaumStatus != null) {
                pe.put(1, 1, 16, "Standort-Status", 0);
                pe.put(3, 1, 17, Const.raumStatus[filterRaumStatus], 0);
                pe.down(80);
            }
        }
        pe.put(0, 1, 10, "", 0);

        return pe;
    }

    /**
     * Prints one row and advances the shared level state. It must run in list order, because
     * blanking repeated levels depends on the previous row.
     */
    private void druckAbiUebersicht(AbiUebersicht uebersicht) {

        // peLevel2Kopf is reused as the wrapper for every row, so it is reset before this row is
        // added to it.
        peLevel2Kopf.initialize();

        B2PaperElement pe;
        pe = new B2PaperElement(this, col);

        // freie Zeile wenn es einen neuen level gibt
        if (!lastS1.equals(uebersicht.getStandort1()) ||
                !lastS2.equals(uebersicht.getStandort2()) ||
                !lastS3.equals(uebersicht.getStandort3())) {
            pe.down(10);
        }

        // ist es das erste Element auf der Seite dann muss der level zurückgesetzt werden
        if (peSeite.currentY + getFussHeight() + 30 + (pe.getTomsHeight() + 35) > getNutzHoehe()) {
            lastS1 = "";
            lastS2 = "";
            lastS3 = "";
        }

        if ( !lastS1.equals(uebersicht.getStandort1())) {

            if ( buckr.getBuckr().equals("0000") ) {
                pe.put( 1, 1, 13, uebersicht.getStandort1(), 0, 0 );
            } else {
                pe.put( 1, 1, 13, uebersicht.getStandort1(), 0, 0 );
            }
            // Stores an empty string for a missing value, so the next equals comparison cannot
            // fail on null.
            lastS1 = Optional.ofNullable(uebersicht.getStandort1()).orElse("");
            lastS2 = "";
        }

        if ( !lastS2.equals(uebersicht.getStandort2())) {
            String s2 = Optional.ofNullable(uebersicht.getStandort2()).orElse("");
            pe.put( 3, 1, 13, s2, 0, 0 );
            lastS2 = s2;
            lastS3 = "";
        }
        if ( !lastS3.equals(uebersicht.getStandort3())) {
            String s2 = Optional.ofNullable(uebersicht.getStandort3()).orElse("");
            pe.put( 5, 1, 13, s2, 0, 0 );
            lastS3 = s2;
        }

        // Rows without an inventory number print only their location.
        if ( uebersicht.getAbinummer() != null ) {

            pe.put( 7, 1, 12, uebersicht.getAbinummer(), 0, 0);
            // Long cycle and manager texts are cut to one line that ends in "..." within the given
            // width.
            pe.put(9, 1, 12, B2Utils.getWrappedString(uebersicht.getZyklus(), 300, getFont(12), "...")[0], 0, 0);
            pe.put( 11, 1, 12, B2Utils.getWrappedString(uebersicht.getInventurleiter(), 570, getFont(12), "...")[0], 0, 0);

            pe.put( 15, 1, 12, Const.inventurStatus[uebersicht.getAbistatus()], 0, 0 );

            // The Buchungskreis is shown only when it differs from the one being printed. The
            // matching header appears only for "0000".
            if ( !uebersicht.getBuckr().equals(buckr.getBuckr()) ) {
                pe.put( 21, 1, 12, uebersicht.getBuckr(), 0, 0 );
            }
            pe.put( 13, 1, 12, uebersicht.getGangnr(), 2, 0 );
            pe.put( 17, 1, 12, Const.gangStatus[uebersicht.getGangstatus()], 0, 0);
            pe.put( 19, 1, 12, Const.raumStatus[uebersicht.getStandortstatus()], 0, 0);

        }

        // Adds 35 units of row spacing, which matches the +35 used in the fit check above.
        pe.down(35);
        peLevel2Kopf.put(0, pe);
        peLevel2Kopf.down(pe.getTomsHeight());
        printPe(peLevel2Kopf);
    }

    /**
     * Builds the column header once per print into peLevel1Kopf. The three location headings take
     * their labels from the Buchungskreis and are truncated to 350 units.
     */
    private void buildLevel1Kopf() {

        B2PaperElement pe;
        pe = new B2PaperElement(this, col);

        pe.down(20);
        pe.setVPoint("BOX", 0, 1, 1, 0, 0);
        // A box spans from column 0 to column 21, and fillBox closes it after the heading text.
        pe.setVPoint("BOX", 21, 1, 1, 1, 0);
        pe.down(40);

        pe.put(1, 1, 12, B2Utils.getWrappedString(buckr.getBezeichnunggebaeude(), 350, getFont(12), "...")[0], 0, 0);
        pe.put(3, 1, 12, B2Utils.getWrappedString(buckr.getBezeichnungetage(), 350, getFont(12), "...")[0], 0, 0);
        pe.put(5, 1, 12, B2Utils.getWrappedString(buckr.getBezeichnungraum(), 350, getFont(12), "...")[0], 0, 0);
        pe.put( 7, 1, 12, "Inventur", 0, 0);
        pe.put( 9, 1, 12, "Zyklus", 0, 0);
        pe.put( 11, 1, 12, "Leiter", 0, 0);

        pe.put( 13, 1, 12, "Gang", 1, 0);
        pe.put( 15, 1, 12, "Inventur Status", 0, 0);
        pe.put(17, 1, 12, "Gang Status", 0, 0);
        pe.put(19, 1, 12, "Standort Status", 0, 0);

        if ( buckr.getBuckr().equals("0000") ) {
            pe.put( 21, 1, 12, "Buckr", 0, 0);
        }
        pe.down(10);
        pe.fillBox("BOX");
        pe.down(45);

        peLevel1Kopf.initialize();
        peLevel1Kopf.put(0, pe);
        peLevel1Kopf.down(pe.getTomsHeight());

    }

    @Override
    public int getOrientation() {
        return 0;
    }
}
