/*
 * Prints a change protocol for asset accounting, and builds the whole report inside preparePrint.
 * For each entry in changes it prints a boxed section head with the Inventar, the Anlage and
 * column captions. Each AnlChangeItem of that section then gets a two-row entry with old value,
 * new value and update mode. If a message is given, it is printed on an extra page at the end.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.client.anl.AnlChangeItem;
import de.ixnovo.Kai.client.anl.AnlChangeSet;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2PaperElement;

import java.util.Iterator;
import java.util.Map;

public class LayoutAbgleichListe extends BaseLayoutDef {
    /**
     * Keys must be Inventar and values AnlChangeSet; the map's iteration order decides the section
     * order.
     */
    private final Map changes;
    private final boolean isTest;
    private final String message;

    /**
     * isTest is unboxed here, so a null value throws NullPointerException. The nine columns are
     * 10-wide gaps around name (300), old and new value (735 each) and mode (30).
     */
    public LayoutAbgleichListe(ServiceProvider serviceProvider, final User user, final Buchungskreis buckr, final Map changes, final Boolean isTest, final String message, final ProgressListener listener) {
        super(serviceProvider, user, buckr, null, false, false, listener, new int[]{10, 300, 10, 735, 10, 735, 10, 30, 10});
        this.changes = changes;
        this.isTest = isTest;
        this.message = message;
    }

    @Override
    public void preparePrint() {
        // Set before super.preparePrint so the first header already has them; the empty
        // footerTitle still gets the footer rule.
        title = "Änderungsprotokoll Anlagenbuchhaltung";
        footerTitle = "";
        super.preparePrint();

        peLevel1Kopf.initialize();

        // Durchlaufen
        for (final Iterator it = changes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entrySet = (Map.Entry) it.next();

            // buildAbschnittKopf returns peLevel1Kopf itself, so printPe does not repeat it before
            // itself. Page breaks inside the section's items repeat it with "Forts.".
            printPe(buildAbschnittKopf((Inventar) entrySet.getKey(), (AnlChangeSet) entrySet.getValue()));

            // Felder
            for (final Iterator itFelder = ((AnlChangeSet) entrySet.getValue()).iterator(); itFelder.hasNext(); ) {
                printPe(buildChangeItem((AnlChangeItem) itFelder.next()));
            }
        }

        // Closes the last page. After it, peSeite is empty, so printPe(null) opens a fresh page;
        // if earlier sections were printed, that page repeats the last section head.
        seiteEnde();
        // wenn fehlermeldung vorhanden, dann diese nochmal schreiben
        if (message != null) {
            peSeite.initialize();
            printPe(null);
            peSeite.put(0, 1, 11, message, 0);
            seiteEnde();
        }
    }

    private B2PaperElement buildChangeItem(AnlChangeItem item) {
        final B2PaperElement pe = new B2PaperElement(this, col);
        pe.put(1, 1, 11, item.getName(),
                0);
        pe.put(3, 5, 11, item.getBezeichnung(),
                0);
        pe.down(40);
        pe.put(7, 1, 10, item.getUpdateMode(),
                2);
        pe.put(3, 1, 10, item.getOrigValue(),
                0);
        pe.put(5, 1, 10, item.getCalcedValue(),
                0);
        pe.down(40);
        pe.put(0, 1, 10, "", 0);
        return pe;
    }

    /**
     * Rebuilds the shared peLevel1Kopf in place, so every call overwrites the previous section's
     * head. The box spans columns 0 to 8 and is filled once the caption row is placed. An error
     * row follows only if the set carries a message, and the Anlage text omits the " - " suffix
     * when its description is null.
     */
    private B2PaperElement buildAbschnittKopf(Inventar inv, AnlChangeSet set) {
        peLevel1Kopf.initialize();
        peLevel1Kopf.setVPoint("BOX", 0, 1, 1, 0, 0);
        peLevel1Kopf.setVPoint("BOX", 8, 1, 1, 1, 0);

        peLevel1Kopf.down(40);
        peLevel1Kopf.put(1, 1, 10, "Inventar:",
                0);
        peLevel1Kopf.put(3, 5, 10,
                inv.getNummer() + " - " + inv.getBez(), 0);

        peLevel1Kopf.down(40);
        peLevel1Kopf.put(1, 1, 10, "Anlage:",
                0);
        peLevel1Kopf.put(3, 5, 10, set.getAnlkey()
                + (set.getAnlbez() == null ? "" : " - " + set.getAnlbez()), 0);

        peLevel1Kopf.down(60);
        peLevel1Kopf.put(1, 1, 10, "Feld", 0, 0);
        peLevel1Kopf.put(3, 1, 10, "Alter Wert",
                0, 0);
        peLevel1Kopf.put(5, 1, 10, "Neuer Wert",
                0, 0);
        peLevel1Kopf.put(7, 1, 10, "", 0, 0);

        peLevel1Kopf.down(20);
        peLevel1Kopf.fillBox("BOX");

        if (set.getMessage() != null) {
            peLevel1Kopf.down(40);
            peLevel1Kopf.put(1, 1, 11, "Fehler",
                    0);
            peLevel1Kopf.put(3, 1, 11, set.getMessage(),
                    0);
        }

        peLevel1Kopf.down(50);
        peLevel1Kopf.put(0, 1, 10, "",
                0);

        return peLevel1Kopf;
    }
}
