/*
 * Builds a printed list of the field definitions of one tableau, the AnlTab passed in as the
 * selected item. preparePrint sets the titles and runs the base preparation, then loads the field
 * definitions through the tableau service. It fills modesAndRefs, prints every definition through
 * drucken and closes the last page if it holds content. drucken reads modesAndRefs, so
 * preparePrint must run before it. buildKopf adds, below the base header, a boxed line with the
 * tableau's data and the column captions.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ApplMode;
import de.ixnovo.javaPrint.B2PaperElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.jdom2.Element;

public class LayoutAnlTabFields extends BaseLayoutDef {


    /**
     * Maps a mode code to its display text: the fixed codes A to D, plus every Z field whose type
     * is Text with length 1, keyed by field name. It is filled in preparePrint and read by drucken
     * for the Modus column.
     */
    private Map modesAndRefs;

    public LayoutAnlTabFields(final ServiceProvider serviceProvider, final User user, final Buchungskreis buckr, final AnlTab anlTab, final ProgressListener listener) {
        // Five column widths used as col; drucken prints the name in index 0, the description in
        // 1, the definition in 2 and the mode in 3.
        super(serviceProvider, user, buckr, anlTab, false, false, listener,
                new int[]{250, 750, 350, 300, 200});
    }

    @Override
    public void preparePrint() {
        if (listener != null)
            listener.onProgress("Druckdaten laden", 0, 0);

        title = "Tableau Felddefinition";
        footerTitle = "Liste über Tableau Felddefinitionen";

        super.preparePrint();


        // Tabellendefinition
        List<AnlTabFeldDef> defs = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, (AnlTab) selectedItem, "//feld", true);

        // Informationen für die zusätzlichen Z-Felder ermitteln
        modesAndRefs = new TreeMap();

        modesAndRefs.put("A", "unsichtbar");
        modesAndRefs.put("B", "nur anzeigen");
        modesAndRefs.put("C", "änderbar");
        modesAndRefs.put("D", "Pflichteingabe");

        // Reads the XML field definitions for the tableau's application id and mode; a null result
        // only skips this step, so the fixed A to D texts and the stored definitions still apply.
        List<Element> elements = XML.getResultList(((AnlTab) selectedItem).getApplid(), ((AnlTab) selectedItem).getApplmode().toString(), "//feld");
        if (elements != null)
            for (Element element : elements) {
                String name = element.getAttributeValue("name");
                if (name.startsWith("Z")) {
                    Element child = element.getChild("definition");
                    if (child.getChildText("datatyp").equals("Text")
                            && child.getChildText("len").equals("1")) {
                        modesAndRefs.put(name, element.getChildText("bezeichnung"));
                    }
                }
            }

        // Runs after the XML pass, so for the same Z field name the label from the stored
        // definition replaces the XML label.
        for (AnlTabFeldDef def : defs) {
            if (def.getFieldname().startsWith("Z")
                && def.getDatatyp().equals("Text")
                && def.getLen()==1) {
                modesAndRefs.put(def.getFieldname(), def.getBezeichnung());
            }
        }


        // Drucken der Feldattribute
        int maxRecs = defs.size();

        int i = 0;
        for (AnlTabFeldDef feld : defs) {
            if (listener != null) {
                // The post-increment tests the old value, so progress goes out for records 1, 101,
                // 201 and so on; i only counts while a listener is set.
                if (i++ % 100 == 0) {
                    listener.onProgress("Druckaufbereitung", i, maxRecs);
                }
            }
            drucken(feld);
        }

        // Jetzt noch aufsetzen
        if (peSeite.currentY > 0) {
            // A page is closed only when something was placed on it (currentY above 0), which
            // avoids an empty trailing page.
            seiteEnde();
        }
    }


    /**
     * Prints one field as a single paper element and passes it to printPe: name, definition and
     * mode on the first line, the wrapped description below it, then category, formula and remark.
     */
    public void drucken(AnlTabFeldDef feld) {
        B2PaperElement peFeld = new B2PaperElement(this, col);

        peFeld.put(0, 1, 13, feld.getFieldname(), 0, 0);

        // Definition text by data type, for example "Datum" plus the date format, "Text 30",
        // "Zahlen 10 2"; any other type prints only its name.
        StringBuilder definition = new StringBuilder();
        definition.append(feld.getDatatyp());
        if (feld.getDatatyp().equals("Datum")) {
            definition.append(" " + feld.getDateformat());
        } else if (feld.getDatatyp().equals("Text") || feld.getDatatyp().equals("Schlüssel")) {
            definition.append(" " + feld.getLen());
        } else if (feld.getDatatyp().equals("Zahlen")) {
            definition.append(" " + feld.getLen());
            definition.append(" " + feld.getScale());
        }
        peFeld.put(2, 1, 12, definition.toString().trim(), 0, 0);

        // The mode column is filled only for Dialog tableaus with a non-blank mode, e.g. "C -
        // änderbar".
        if (((AnlTab) selectedItem).getApplmode() == ApplMode.Dialog && !Optional.ofNullable(feld.getModus()).orElse("").isBlank()) {
            peFeld.put(3, 1, 12, feld.getModus() + " - " + modesAndRefs.get(feld.getModus()), 0, 0);
        }

        // Feldbezeichnung
        int anker = peFeld.currentY;

        // The description is wrapped to the width of column 1 in font 13, and each line advances
        // by 40.
        String[] words = B2Utils.getWrappedString(feld.getBezeichnung(), col[1], getFont(13));
        for (String word : words) {
            peFeld.put(1, 1, 13, word, 0, 0);
            peFeld.down(40);
        }

        // wieder auf Anfangspunkt zurück
        int ende = peFeld.currentY;
        // Jumps back to the row the description started on, so the category is printed on the line
        // after the name rather than after the whole description.
        peFeld.setPosition(anker);

        // Kategorie
        peFeld.newLine();
        peFeld.put(0, 1, 12, feld.getKategorie(), 0, 0);
        // The position never moves back above the end of the description.
        peFeld.setPosition(Math.max(peFeld.currentY, ende));


        if (feld.getKategorie().equals("Formel") || feld.getKategorie().equals("Werte2")) {
            String formel = feld.getFormel();
            if (formel != null) {
                // The limit -1 keeps trailing empty strings, so "a\n" gives two entries and the
                // empty last line is printed too.
                String[] zeilen = formel.split("\n", -1);

                int width = B2Convert.sum(col, 1, 3);
                // A one-line formula that fits the width is printed directly at the else branch;
                // anything else goes through wrapping.
                if (zeilen.length > 1 || B2Utils.getStringExtent(formel, getFont(12)) > width) {

                    List<String> zeilenListe = new ArrayList<>();
                    for (String s : zeilen) {
                        String[] words2 = B2Utils.getWrappedString2(s, width, getFont(12));
                        // An empty source line wraps to nothing, so a placeholder keeps it as a
                        // blank printed line (trim turns it into "").
                        if (words2.length==0) {
                            zeilenListe.add("\n");
                        } else {
                            zeilenListe.addAll(Arrays.asList(words2));
                        }
                    }

                    // Aufbereitete Zeilen in strings
                    String[] zl = zeilenListe.toArray(new String[0]);

                    // Jetzt noch die Zeilen drucken
                    if (zl.length>1) {
                        // Newline between lines but not after the last one; the shared newLine
                        // after the category block ends the final line.
                        for (int i = 0; i < zl.length; i++) {
                            peFeld.put(1, 3, 12, zl[i].trim(), 0, 0);
                            if (i < zl.length - 1) peFeld.newLine();
                        }
                    } else {
                        // The wrap produced a single line that is still too wide, so the formula
                        // is cut piece by piece: print the first wrapped piece, drop its length
                        // from formel, rewrap the rest until nothing is left; each piece must be
                        // non-empty for formel to shrink.
                        String[] words2 = B2Utils.getWrappedString(formel, width, getFont(12), "");
                        while (formel.length() > 0) {
                            peFeld.put(1, 3, 12, words2[0], 0, 0);
                            peFeld.newLine();

                            formel = formel.substring(words2[0].length());
                            if (formel.length() > 0) {
                                words2 = B2Utils.getWrappedString(formel, width, getFont(12), "");
                            }
                        }
                    }
                } else {
                    peFeld.put(1, 1, 12, formel, 0, 0);
                }
            }
        }


        peFeld.newLine();
        // Optionale Bemerkung
        if (!Optional.ofNullable(feld.getBemerkung()).orElse("").isBlank()) {
            // Label in column 0, text starting in column 1; the remark keeps its own line breaks
            // and each source line is wrapped to the same width as the formula.
            peFeld.put(0, 1, 12, "Bemerkung", 0, 0);

            int width = B2Convert.sum(col, 1, 3);
            String[] zeilen = feld.getBemerkung().split("\n", -1);
            for (int z = 0; z < zeilen.length; z++) {
                String zeile = zeilen[z];
                String[] wrapped = B2Utils.getWrappedString2(zeile, width, getFont(12));
                // An empty remark line is kept as one empty entry so blank lines survive.
                if (wrapped.length == 0) wrapped = new String[]{""};
                for (int i = 0; i < wrapped.length; i++) {
                    peFeld.put(1, 3, 12, wrapped[i].trim(), 0, 0);
                    // Breaks after each piece except the very last one; "a\nb" prints a, newline,
                    // b, and the newLine after the loop ends b.
                    if (i < wrapped.length - 1 || z < zeilen.length - 1) peFeld.newLine();
                }
            }
            peFeld.newLine();
        }


        // Gap of 20 between fields before the element is handed to printPe.
        peFeld.down(20);
        printPe(peFeld);
    }




    ///
    // Lokaler Kopf
    ///
    @Override
    protected void buildKopf(B2PaperElement pe, int currPage) {
        // The base header is built first; the tableau block is then appended below it in pe.
        super.buildKopf(pe, currPage);

        B2PaperElement peKopf = new B2PaperElement(this, col);
        peKopf.down(-10);
        // The box starts at column 0 and ends at column 4; fillBox draws it after the tableau line
        // is placed.
        peKopf.setVPoint("BOX", 0, 1, 1, 0, 0);
        peKopf.setVPoint("BOX", 4, 1, 1, 1, 0);
        peKopf.down(40);

        peKopf.put(0, 1, 12, ((AnlTab) selectedItem).getTabname(), 0, 0);
        peKopf.put(1, 1, 12, ((AnlTab) selectedItem).getBezeichnung(), 0, 0);
        peKopf.put(2, 1, 12, "Appl.-ID: " + ((AnlTab) selectedItem).getApplid(), 0, 0);
        peKopf.put(3, 1, 12, "Art: " + ((AnlTab) selectedItem).getApplmode(), 0, 0);
        peKopf.down(10);
        peKopf.fillBox("BOX");
        peKopf.down(45);

        peKopf.put(0, 1, 12, "Name", 0, 0);
        peKopf.put(1, 1, 12, "Bezeichnung", 0, 0);
        peKopf.put(2, 1, 12, "Definition", 0, 0);
        // The Modus caption appears only in Dialog mode, which matches when drucken fills column
        // 3.
        if (((AnlTab) selectedItem).getApplmode() == ApplMode.Dialog)
            peKopf.put(3, 1, 12, "Modus", 0, 0);

        peKopf.down(20);
        peKopf.putHLine(0, 5, 2);
        peKopf.newLine();

        // The header element goes into pe, and pe moves down by its height so the following rows
        // start below it.
        pe.put(0, peKopf);
        pe.down(peKopf.getTomsHeight());
    }
}
