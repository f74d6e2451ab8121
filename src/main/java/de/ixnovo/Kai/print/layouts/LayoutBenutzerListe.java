/*
 * Prints a user list: either one selected user, every user of one Mandant, or all users.
 * preparePrint builds the Mandant and Buchungskreis lookup maps, then for each user prints a
 * first-level row with druckBenutzer and, if the user has its own permissions, a caption block
 * followed by one row per permission through printBerechtigung. printBerechtigung resolves names
 * through manMap and bucKrMap, so these maps must be loaded first. buildKopf builds the page
 * header itself instead of calling the base header, showing leftLabel, a timestamp, the page
 * counter, the title and a boxed caption row.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.BenutzerComparator;
import de.ixnovo.Kai.shared.comparator.BenutzerMandantComparator;
import de.ixnovo.Kai.shared.comparator.PermissionComparator;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2PaperElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class LayoutBenutzerListe extends BaseLayoutDef {

    /**
     * Two-level lookup filled in preparePrint: Mandant code maps to a TreeMap, which maps a
     * Buchungskreis key to its Buchungskreis.
     */
    private Map bucKrMap;
    /**
     * Mandant code maps to Mandant, sorted; used by printBerechtigung to show the Mandant of a
     * permission.
     */
    private Map manMap;
    /**
     * Widths for permission rows; index 0 is a 400-wide indent that is never filled, and the rows
     * use indexes 1 to 5.
     */
    private int[] colBerech = {400, 100, 100, 700, 180, 1250};
    /**
     * Built once in the constructor and printed at the top left of every page header.
     */
    private final String leftLabel;
    private final Mandant selectedMandant;

    public LayoutBenutzerListe(final ServiceProvider serviceProvider, final User user, final Mandant mandant, final User selectedUser, final ProgressListener listener) {
        // The selected user becomes the base's selected item; when it is null, preparePrint lists
        // several users instead of one.
        super(serviceProvider, user, null, selectedUser, false, false, listener,
                new int[]{400, 1000, 470, 480, 300, 80});
        this.selectedMandant = mandant;

        StringBuilder sb = new StringBuilder();
        if (selectedMandant == null) {
            sb.append("Alle Mandanten");
        } else {
            // Examples: code "01" and name "Nord" give "01 - Nord"; a blank code gives only
            // "Nord"; no Mandant gives "Alle Mandanten".
            if (selectedMandant.getMandant() != null && !selectedMandant.getMandant().isBlank()) {
                sb.append(selectedMandant.getMandant());
                sb.append(" - ");
            }
            sb.append(selectedMandant.getBezeichnung());
        }
        leftLabel = sb.toString();
    }

    @Override
    public void preparePrint() {
        if (listener != null)
            listener.onProgress("Druckdaten laden", 0, 0);

        // On duplicate Mandant codes the merge keeps the first entry; TreeMap::new keeps the codes
        // sorted.
        manMap = serviceProvider.getMandantenService().getAllMandanten(user, ManBuckrMode.ADMIN)
                .stream()
                .collect(Collectors.toMap(Mandant::getMandant, Function.identity(), (existing, replacing) -> existing, TreeMap::new));
        // bucKrMap = mandant, buchungskreise
        bucKrMap = new TreeMap();
        for (Buchungskreis bucKr : serviceProvider.getMandantenService().getAllBuchungskreise(user, ManBuckrMode.ADMIN)) {
            // The inner map for a Mandant is created when its first Buchungskreis is seen.
            Map krMap = (Map) bucKrMap.get(bucKr.getMandant());
            if (krMap == null) {
                krMap = new TreeMap();
                bucKrMap.put(bucKr.getMandant(), krMap);
            }
            krMap.put(bucKr.getBuckr(), bucKr);
        }

        List<User> benutzerList;
        // A selected user is printed alone; with no Mandant all users are sorted with the Mandant
        // comparator, otherwise the users of that Mandant are sorted by user.
        if (selectedItem == null) {
            // alle Benutzer ausgeben
            if (selectedMandant == null) {
                benutzerList = serviceProvider.getUserService().getAllUser(user);
                benutzerList.sort(BenutzerMandantComparator.getInstance());
            } else {
                benutzerList = serviceProvider.getUserService().getAllUserPerMandant(user, selectedMandant, false);
                benutzerList.sort(BenutzerComparator.getInstance());
            }
        } else {
            benutzerList = new ArrayList<>();
            benutzerList.add((User) selectedItem);
        }

        title = "Benutzerliste";
        footerTitle = "Liste über alle Benutzer";

        super.preparePrint();
        int maxRecs = benutzerList.size();
        int i = 0;

        for (User benutzer : benutzerList) {
            if (listener != null) {
                // Same progress pattern as elsewhere: reports go out for records 1, 101, 201 and
                // so on, and only while a listener is set.
                if (i++ % 100 == 0) {
                    listener.onProgress("Druckaufbereitung", i, maxRecs);
                }
            }

            List<Permission> benutzerManBucKrBerechList = new ArrayList<>();

            // Berechtigungen nur ausgeben, wenn der Benutzer keine Rechte eines anderen Benutzers übernimmt
            if (benutzer.getPermissionparent() == null || benutzer.getPermissionparent().isEmpty()) {
                benutzerManBucKrBerechList.addAll(serviceProvider.getUserService().getAllPermissionsPerUser(user, benutzer)
                        .stream()
                        .sorted(PermissionComparator.getInstance())
                        .toList());
            }

            // The level-1 row comes before its permissions, and the caption block appears only if
            // there is at least one permission.
            druckBenutzer(benutzer, !benutzerManBucKrBerechList.isEmpty());

            printBerechtigung(benutzerManBucKrBerechList);
        }

        // Jetzt noch aufsetzen
        if (peSeite.currentY > 0) {
            seiteEnde();
        }
    }

    public void druckBenutzer(User benutzer, boolean hasBerechtigung) {
        // Every cell is cut to one line that fits its column, with "..." when it is too long; the
        // name gets a 10 margin.
        String name = B2Utils.getWrappedString(benutzer.getName(), col[1] - 10, getFont(13), "...")[0];
        String  permissionParent = B2Utils.getWrappedString(Optional.ofNullable(benutzer.getPermissionparent()).orElse("").trim(), col[2], getFont(10), "...")[0];
        String email = B2Utils.getWrappedString(benutzer.getEmail() == null ? "" : benutzer.getEmail(), col[3], getFont(10), "...")[0];
        String lastlogindate = B2Utils.getWrappedString(benutzer.getLastlogindate() != null ? Const.SDF_ddMMyyyyHHmmss.format(benutzer.getLastlogindate()) : "", col[4], getFont(10), "...")[0];
        // String concatenation turns the count into text before it is fitted.
        String faultylogin = B2Utils.getWrappedString(benutzer.getFaultylogin() + "", col[5], getFont(10), "...")[0];

        // Both level elements are reset for each user so that nothing from the previous user
        // remains.
        peLevel1Kopf.initialize();
        peLevel2Kopf.initialize();

        // 1. Ebene
        B2PaperElement peB = new B2PaperElement(this, col);

        // The Mandant prefix is shown only in the all-Mandants list, e.g. "01/meier"; a
        // single-Mandant list shows only the id.
        if (selectedMandant == null && benutzer.getMandant() != null && !benutzer.getMandant().isEmpty()) {
            peB.put(0, 1, 13, benutzer.getMandant() + "/" + benutzer.getUserid(), 0, 0);
        } else {
            peB.put(0, 1, 13, benutzer.getUserid(), 0, 0);
        }

        // Benutzer
        if (benutzer.getUserid().length() > 20) peB.newLine();

        // Name
        peB.put(1, 1, 13, name, 0, 0);

        // Parent
        peB.put(2, 1, 10, permissionParent, 0, 0);

        // E-Mails
        peB.put(3, 1, 10, email, 0, 0);

        // Lastlogin
        peB.put(4, 1, 10, lastlogindate, 0, 0);

        // Faultylogin
        peB.put(5, 1, 10, faultylogin, 1, 0);

        peB.newLine();

        // Locked users get "gesperrt" on the line under the user id.
        if (benutzer.getGesperrt()) {
            // Gesperrte Benutzer
            peB.put(0, 1, 10, "gesperrt", 0, 0);
        }

        peLevel1Kopf.put(0, peB);
        peLevel1Kopf.down(peB.getTomsHeight());
        printPe(peLevel1Kopf);


        // 2. Ebene
        if (hasBerechtigung) {
            // Spaltenüberschriften
            B2PaperElement peBerechtigung = new B2PaperElement(this, colBerech);
            // Mandant
            peBerechtigung.put(1, 1, 99, "Mandant", 0, 0);

            // BucKr
            peBerechtigung.put(2, 1, 99, "BucKr", 0, 0);

            // Bezeichnung
            peBerechtigung.put(3, 1, 99, "Bezeichnung", 0, 0);

            // Berechtigungen
            peBerechtigung.put(4, 1, 99, "Berechtigungen", 0, 0);

            // Orgeinheiten
            peBerechtigung.put(5, 1, 99, "Orgeinheiten", 0, 0);

            // Zeile
            peBerechtigung.newLine(0.2);

            // Trennlinie
            peBerechtigung.putHLine(1, 5, 2);
            // A half-line gap separates the caption rule from the first permission row.
            peBerechtigung.newLine(0.5);
            peLevel2Kopf.put(0, peBerechtigung);
            printPe(peLevel2Kopf);
        }
    }

    /**
     * Walks the sorted permissions and keeps the current Mandant and Buchungskreis, looking them
     * up again only when a permission's keys differ from the cached ones.
     */
    private void printBerechtigung(List<Permission> benutzerManBucKrBerechList) {
        Mandant mandant = null;
        Buchungskreis bucKr = null;

        // Berechtigungen
        for (Permission permission : benutzerManBucKrBerechList) {

            // Mandant ermitteln
            if (mandant == null || !mandant.getMandant().equals(permission.getMandant())) {
                // A permission without a Mandant is shown under a made-up Mandant "Alle" with the
                // text "Globale Berechtigungen"; a Mandant change also clears the cached
                // Buchungskreis.
                if (permission.getMandant() == null || permission.getMandant().isEmpty()) {
                    mandant = new Mandant();
                    mandant.setMandant("Alle");
                    mandant.setBezeichnung("Globale Berechtigungen");
                } else {
                    mandant = (Mandant) manMap.get(permission.getMandant());
                }
                bucKr = null;
            }

            // hole den aktuellen Buchungskreis
            if (bucKr == null || !bucKr.getMandant().equals(permission.getMandant()) || !bucKr.getBuckr().equals(permission.getBuckr())) {
                // A missing Mandant, Mandant entry or Buchungskreis key yields null, which picks
                // the output case below.
                Map krMap = mandant != null ? (Map) bucKrMap.get(mandant.getMandant()) : null;
                bucKr = krMap != null
                        ? (Buchungskreis) krMap.get(permission.getBuckr())
                        : null;
            }

            B2PaperElement peBerech = new B2PaperElement(this, colBerech);

            // Hat kein Mandant und keinen Buchungskreis wird nichts ausgegeben
            if (mandant == null && bucKr == null) {
                // A Mandant code not found in manMap leaves mandant null; because bucKr is then
                // null too, the permission is skipped.
                continue;
            } else if (mandant != null && bucKr == null) {
                // Nur Mandant
                peBerech.put(1, 1, 99, mandant.getMandant(), 0, 0);
                // No matching Buchungskreis means the permission covers the whole Mandant, shown
                // as "Alle".
                peBerech.put(2, 1, 99, "Alle", 0, 0);
                peBerech.put(3, 1, 99, mandant.getBezeichnung(), 0, 0);
            } else if (mandant != null && bucKr != null) {
                // Mandant und Buchungskreis
                peBerech.put(1, 1, 99, mandant.getMandant(), 0, 0);
                peBerech.put(2, 1, 99, bucKr.getBuckr(), 0, 0);
                peBerech.put(3, 1, 99, bucKr.getBezeichnung(), 0, 0);
            }

            // Berechtigungen
            Integer online = permission.getP_online();
            Integer offline = permission.getP_offline();
            Integer anlageVerw = permission.getP_anl();
            Integer config = permission.getP_config();
            // The admin flag is added only to permissions without a Buchungskreis, for example
            // flags 1,0,1,0 and admin 1 give "10101", while the same flags with a Buchungskreis
            // give "1010".
            Object admin = (permission.getBuckr() == null || permission.getBuckr().isEmpty()) ? permission.getP_admin() : "";

            peBerech.put(4, 1, 99, "" + online + offline + anlageVerw + config + admin, 0, 0);

            StringBuilder oeBe = new StringBuilder();
            // The unit and area lists are read by the same index; units that are null or empty are
            // skipped, e.g. units ["100","200"] with areas ["A",""] build "100-A | 200 | ".
            for (int i = 0; i < permission.getOeList().length; i++) {
                String oe = permission.getOeList()[i];
                if (oe == null) oe = "";
                String be = permission.getBeList()[i];
                if (be == null) be = "";

                if (!"".equals(oe)) {
                    oeBe.append(oe);

                    if (!"".equals(be)) {
                        oeBe.append("-");
                        oeBe.append(be);
                    }
                    oeBe.append(" | ");
                }
            }

            if (oeBe.length() > 0) {
                String[] asplit = B2Utils.getWrappedString(oeBe.substring(0, oeBe.length() - 3), colBerech[5], getFont(99));
                if (asplit.length > 1) {
                    for (int i = 0; i < asplit.length; i++) {
                        peBerech.put(5, 1, 99, asplit[i], 0, 0);
                        if (i < asplit.length - 1) peBerech.down(24);
                    }
                } else {
                    peBerech.put(5, 1, 99, oeBe.substring(0, oeBe.length() - 2), 0, 0);
                }
            }

            // Row height 24 for each permission row.
            peBerech.down(24);
            printPe(peBerech);
        }

        B2PaperElement peBerech = new B2PaperElement(this, colBerech);
        // The gap after a user's permissions is at most 50, and smaller when less room is left
        // above the footer, e.g. 2800 - 2650 - 80 - 30 = 40.
        peBerech.down(Math.min(50, getNutzHoehe() - peSeite.currentY - getFussHeight() - 30)); // Abstand, höchstens bis kurz vor den Fußbereich
        printPe(peBerech);
    }



    ///
    // Lokaler Kopf
    ///
    @Override
    protected void buildKopf(B2PaperElement pe, int currPage) {
        // The base header is not called; pe is cleared and the full header is built here.
        pe.initialize();

        // Zeile 0
        // Mandant
        pe.put(0, 1, 13, leftLabel, 0);
        // Zeitstempel
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss");
        // The timestamp is taken each time a header is built, so every page shows the time it was
        // laid out.
        final String dateStr = sdf.format(Calendar.getInstance().getTime());
        pe.put(0, 1, 12, dateStr, 1, 0);

        pe.newLine();
        // Zeile 1

        // Seitenzahl rechts
        pe.put(0, 1, 12, new B2InfoContainer("Seite " + currPage + " von ", lastPage), 1, 0);


        // Jetzt noch auf den Eckpunkt zurück
        pe.down(-42);

        // Titel
        pe.put(0, 1, 17, title, 2);

        // Um den Titel anzulegen
        pe.down(42);

        // Kopf der Liste

        B2PaperElement peKopf = new B2PaperElement(this, col);
        // Net offset of 20 (30 down, then 10 up) before the box's top edge is set.
        peKopf.down(30);

        peKopf.down(-10);

        // Spaltenrahmen
        peKopf.setVPoint("BOX", 0, 1, 1, 0, 0);
        // The caption box runs from column 0 to column 5; fillBox draws it once the captions are
        // placed.
        peKopf.setVPoint("BOX", 5, 1, 1, 1, 0);
        peKopf.down(40);

        // Benutzer
        peKopf.put(0, 1, 12, "Benutzer", 0, 0);

        // Name
        peKopf.put(1, 1, 12, "Name", 0, 0);

        // Berechtigungen von
        peKopf.put(2, 1, 12, "Rechte von", 0, 0);

        // EMail-Adresse
        peKopf.put(3, 1, 12, "E-Mail", 0, 0);

        // Letzte Anmeldung
        peKopf.put(4, 1, 12, "Letzte Anmeld.", 0, 0);

        // Fehlanmeldungen
        peKopf.put(5, 1, 12, "Fehl.", 1, 0);

        peKopf.down(10);

        // Box für den Spaltenkopf zeichnen
        peKopf.fillBox("BOX");
        peKopf.down(45);

        pe.put(0, peKopf);
        // pe moves down by the caption block's height so the list starts below the header.
        pe.down(peKopf.getTomsHeight());
    }

    @Override
    public int getOrientation() {
        // Overrides the base orientation with 0 for this list.
        return 0;
    }
}
