/*
 * Base for B2LayoutDef print layouts: it resolves the Mandant and Buchungskreis shown in the page
 * header, hands out fonts by numeric id, and paginates B2PaperElements onto the page element
 * peSeite. preparePrint must run before printPe, because it creates the header, footer and page
 * elements and resets the page counter. printPe appends each element and, when one no longer fits
 * above the footer, closes the page through seiteEnde and starts a new one. Each new page gets the
 * header, the level 1 and 2 heads and the info line again. Header page numbers point at the shared
 * lastPage container, whose text is updated with every new page.
 */
package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.wrappers.InfoWrapper;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.javaPrint.B2InfoContainer;
import de.ixnovo.javaPrint.B2LayoutDef;
import de.ixnovo.javaPrint.B2PaperElement;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public abstract class BaseLayoutDef extends B2LayoutDef {
    protected final User user;
    protected final Buchungskreis buckr;
    protected final Mandant mandant;
    protected final Object selectedItem;
    protected final boolean extended;
    protected final boolean mitInfo;
    protected final ProgressListener listener;
    protected final ServiceProvider serviceProvider;
    /**
     * Read by getFont's default branch. Index 0 is SansSerif plain 8, 1 to 9 are Liberation Sans
     * bold/plain pairs, and 10 to 29 alternate plain (even) and bold (odd) at 8, 10, 12, 16 and 20
     * for Liberation Sans and then at 7.3, 10, 12, 16 and 20 for Liberation Mono. 30 to 34 are the
     * italic and small sizes. Sizes are cast to int, so at scale 1.0 the 7.3 fonts become 7 point.
     */
    private Font[] FONT = new Font[]{
            new Font("SansSerif", Font.PLAIN, (int) (getScale() * 8)),
            new Font("Liberation Sans", Font.BOLD, (int) (getScale() * 8)),
            new Font("Liberation Sans", Font.PLAIN, (int) (getScale() * 10)),
            new Font("Liberation Sans", Font.BOLD, (int) (getScale() * 10)),
            new Font("Liberation Sans", Font.PLAIN, (int) (getScale() * 12)),
            new Font("Liberation Sans", Font.BOLD, (int) (getScale() * 12)),
            new Font("Liberation Sans", Font.PLAIN, (int) (getScale() * 16)),
            new Font("Liberation Sans", Font.BOLD, (int) (getScale() * 16)),
            new Font("Liberation Sans", Font.PLAIN, (int) (getScale() * 20)),
            new Font("Liberation Sans", Font.BOLD, (int) (getScale() * 20)),

            new Font("Liberation Sans", Font.PLAIN, (int) (getScale() * 8)),
            new Font("Liberation Sans", Font.BOLD, (int) (getScale() * 8)),
            new Font("Liberation Sans", Font.PLAIN, (int) (getScale() * 10)),
            new Font("Liberation Sans", Font.BOLD, (int) (getScale() * 10)),
            new Font("Liberation Sans", Font.PLAIN, (int) (getScale() * 12)),
            new Font("Liberation Sans", Font.BOLD, (int) (getScale() * 12)),
            new Font("Liberation Sans", Font.PLAIN, (int) (getScale() * 16)),
            new Font("Liberation Sans", Font.BOLD, (int) (getScale() * 16)),
            new Font("Liberation Sans", Font.PLAIN, (int) (getScale() * 20)),
            new Font("Liberation Sans", Font.BOLD, (int) (getScale() * 20)),

            new Font("Liberation Mono", Font.PLAIN, (int) (getScale() * 7.3)),
            new Font("Liberation Mono", Font.BOLD, (int) (getScale() * 7.3)),
            new Font("Liberation Mono", Font.PLAIN, (int) (getScale() * 10)),
            new Font("Liberation Mono", Font.BOLD, (int) (getScale() * 10)),
            new Font("Liberation Mono", Font.PLAIN, (int) (getScale() * 12)),
            new Font("Liberation Mono", Font.BOLD, (int) (getScale() * 12)),
            new Font("Liberation Mono", Font.PLAIN, (int) (getScale() * 16)),
            new Font("Liberation Mono", Font.BOLD, (int) (getScale() * 16)),
            new Font("Liberation Mono", Font.PLAIN, (int) (getScale() * 20)),
            new Font("Liberation Mono", Font.BOLD, (int) (getScale() * 20)),

            // ITALIC
            new Font("Liberation Sans", Font.ITALIC, (int) (8 * getScale())),
            new Font("Liberation Sans", Font.ITALIC, (int) (10 * getScale())),
            new Font("Liberation Sans", Font.BOLD + Font.ITALIC, (int) (10 * getScale())),

            new Font("Liberation Sans", Font.PLAIN, (int) (6 * getScale())),
            new Font("Liberation Sans", Font.PLAIN, (int) (7 * getScale())),
    };
    /**
     * Column layout for the level heads, the info line and the elements subclasses build; peKopf,
     * peFuss and peSeite instead get one column of getNutzBreite().
     */
    protected final int[] col;
    /**
     * Group heads that printPe repeats, with their fortsKey label, at the top of every
     * continuation page while their height is above zero.
     */
    protected final B2PaperElement peLevel1Kopf;
    protected final B2PaperElement peLevel2Kopf;
    /**
     * Printed after the heads on each new page while it is not empty; printZusatzInfo fills and
     * clears it.
     */
    protected final B2PaperElement peInfoZeile;
    private B2PaperElement peKopf;
    private B2PaperElement peFuss;
    protected B2PaperElement peSeite;
    protected String title;
    protected String subtitle;
    protected String subtitle2;
    protected String footerTitle;
    protected String fortsKey1Label;
    protected String fortsKey2Label;
    /**
     * Number of pages started so far; 0 means nothing has been printed yet, which makes printPe
     * emit the first-page header.
     */
    protected int seite = 0;
    /**
     * Shared by every "Seite n von" header entry; printPe overwrites its text with the current
     * page count.
     */
    protected B2InfoContainer lastPage;
    /**
     * hideKopf makes printPe skip the header and group heads on new pages; hideFuss makes
     * seiteEnde leave the footer out.
     */
    protected boolean hideKopf = false;
    protected boolean hideFuss = false;

    /**
     * Resolution order: a non-null buckr argument wins. Otherwise a MaBu selectedItem carrying
     * both a Mandant and a Buchungskreis key is used. Otherwise mandant and buckr stay null, and
     * buildKopf leaves out the Mandant/Buchungskreis block.
     */
    public BaseLayoutDef(ServiceProvider serviceProvider, final User user, Buchungskreis buckr, final Object selectedItem, final boolean extended, final boolean mitInfo, final ProgressListener listener, final int col[]) {
        this.serviceProvider = serviceProvider;
        this.user = user;
        if (buckr != null) {
            this.mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
            // The passed buckr is replaced by the object getBuchungskreisParams returns; only that
            // result is kept.
            this.buckr = serviceProvider.getMandantenService()
                    .getBuchungskreisParams(user, buckr);
        } else {
            if (selectedItem instanceof MaBu) {
                final MaBu mandantBuchungskreis = (MaBu) selectedItem;
                if (mandantBuchungskreis.getMandant() != null && mandantBuchungskreis.getBuckr() != null) {
                    this.mandant = serviceProvider.getMandantenService()
                            .getMandant(user, mandantBuchungskreis.getMandant());
                    this.buckr = serviceProvider.getMandantenService().getBuchungskreisParams(user,
                            serviceProvider.getMandantenService().getBuchungskreis(user,
                                    mandantBuchungskreis.getMandant(), mandantBuchungskreis.getBuckr()));
                } else {
                    this.mandant = null;
                    this.buckr = null;
                }
            } else {
                this.mandant = null;
                this.buckr = null;
            }
        }
        this.selectedItem = selectedItem;
        this.extended = extended;
        this.mitInfo = mitInfo;
        this.listener = listener;
        this.col = col;
        peLevel1Kopf = new B2PaperElement(this, col);
        peLevel2Kopf = new B2PaperElement(this, col);
        peInfoZeile = new B2PaperElement(this, col);
        // Default label placed beside a level head when it is repeated on a following page; null
        // suppresses it.
        fortsKey1Label = "Forts.";
        fortsKey2Label = "Forts.";
    }

    /**
     * Without a Buchungskreis argument, so mandant and buckr come only from a MaBu selectedItem;
     * extended and mitInfo are false.
     */
    public BaseLayoutDef(ServiceProvider serviceProvider, final User user, final Object selectedItem, final ProgressListener listener, final int col[]) {
        this(serviceProvider, user, null, selectedItem, false, false, listener, col);
    }

    /**
     * A few ids are mapped specially; every other id indexes FONT directly. For example, 12 gives
     * FONT[12] (Liberation Sans plain 10), but 8 gives FONT[10] rather than FONT[8]. Unmapped ids
     * outside 0 to 34 throw ArrayIndexOutOfBoundsException.
     */
    @Override
    public Font getFont(int id) {
        switch (id) {
            case 8:
                return FONT[10];
            case 99:
                return FONT[33];
            case 1011:
                return FONT[22];
            case 1012:
            case 1032:
                return FONT[31];
            case 1013:
            case 1033:
                return FONT[32];

            // Barcode-Schriften
            case 1118:
                // The barcode ids derive a new font at 18, 20 or 22 times the scale, truncated to
                // whole points before deriveFont.
                return Methods2.getBarcodeFont().deriveFont(Font.PLAIN, (int) (18 * getScale()));
            case 1120:
                return Methods2.getBarcodeFont().deriveFont(Font.PLAIN, (int) (20 * getScale()));
            case 1122:
                return Methods2.getBarcodeFont().deriveFont(Font.PLAIN, (int) (22 * getScale()));

            default:
                return FONT[id];
        }
    }

    /**
     * Must run before any printPe: until here peKopf, peFuss and peSeite are null. Subclasses set
     * title and the other texts and then call this.
     */
    @Override
    public void preparePrint() {
        if (listener != null) {
            listener.onProgress("Druck initialisieren", 0, 0);
        }

        int[] col = {getNutzBreite()};
        peKopf = new B2PaperElement(this, col);
        peFuss = new B2PaperElement(this, col);
        peSeite = new B2PaperElement(this, col);
        peSeite.initialize();
        resetPageCounter();
    }

    /**
     * Creates a new container rather than resetting the old one, so header entries built earlier
     * keep referring to the previous counter.
     */
    protected void resetPageCounter() {
        seite = 0;
        lastPage = new B2InfoContainer("" + 0);
    }

    /**
     * Appends pe to the current page. A null pe forces a page break. Only the first call, or a
     * break, builds and places the header, the repeated heads and the info line before pe.
     */
    protected void printPe(B2PaperElement pe) {
        boolean gedruckt = false;
        // First call: the header for page 1 is placed directly. gedruckt stops the code below from
        // placing a second header. With hideKopf this block is skipped and control falls through
        // to the new-page code.
        if (seite == 0 && !hideKopf) {
            buildKopf(peKopf, seite + 1);
            buildFuss(peFuss, footerTitle, seite + 1);
            B2PaperElement peDeckblatt = buildDeckblatt();
            if (peDeckblatt == null) {
                peSeite.put(0, peKopf);
                peSeite.down(peKopf.getTomsHeight());
                gedruckt = true;
            } else {
                peSeite.put(0, peKopf);
                peSeite.down(peKopf.getTomsHeight());
                // A cover page shares page 1 with the header and is collected at once without a
                // footer. The counter then advances again, so content starts on page 2 with its
                // own header.
                peSeite.put(0, peDeckblatt);
                collectPage(peSeite);
                peSeite.initialize();
                seite++;
                lastPage.setString("" + (seite));
            }
        } else if (seite > 0) {
            if (pe != null) {
                // Space reserved for the footer plus a 30 offset. With currentY 2000, a footer 100
                // high and pe 200 high, max is 2130, and pe stays on this page only if 2330 <=
                // getNutzHoehe().
                int max = peSeite.currentY + peFuss.getTomsHeight();
                max += 30; // Versatz
                // A header passed as pe reserves 40 more. It also sets gedruckt, so after a break
                // the new page does not get a second generated header before it.
                if (pe == peKopf) {
                    max += 40; // zusätzlicher Versatz für den Kopf
                    gedruckt = true;
                }
                if (max + pe.getTomsHeight() <= getNutzHoehe()) {
                    peSeite.put(0, pe);
                    peSeite.down(pe.getTomsHeight());
                    return;
                }
                seiteEnde();
            } else {
                // A null pe always ends the page and opens a new one that starts with the header
                // and heads.
                seiteEnde();
            }
        }
        // Keeps lastPage equal to the number of pages started, so every "Seite n von" entry shows
        // the latest count.
        seite++;
        lastPage.setString("" + (seite));
        // With hideKopf only the footer is rebuilt for the new page number; seiteEnde places it.
        if (hideKopf)
            buildFuss(peFuss, footerTitle, seite);
        if (hideKopf || gedruckt)
            ;
        else {
            buildKopf(peKopf, seite);
            buildFuss(peFuss, footerTitle, seite);

            peSeite.put(0, peKopf);
            peSeite.down(peKopf.getTomsHeight());

            // peLevel1Kopf drucken
            if (pe != peLevel1Kopf && peLevel1Kopf.getTomsHeight() > 0) {
                peSeite.put(0, peLevel1Kopf);
                if (fortsKey1Label != null) {
                    // The label goes 42 units lower and the cursor is moved back, so only the
                    // head's own height advances the page.
                    peSeite.down(42);
                    peSeite.put(0, 1, 12, fortsKey1Label + " ", 1);
                    peSeite.down(-42);
                }
                peSeite.down(peLevel1Kopf.getTomsHeight());
            }

            // peLevel2Kopf drucken
            if (pe != peLevel2Kopf && peLevel2Kopf.getTomsHeight() > 0) {
                peSeite.put(0, peLevel2Kopf);
                if (fortsKey2Label != null) {
                    peSeite.down(42);
                    peSeite.put(0, 1, 12, fortsKey2Label + " ", 1);
                    peSeite.down(-42);
                }
                peSeite.down(peLevel2Kopf.getTomsHeight());
            }
        }

        // Infozeile drucken
        if (!peInfoZeile.isEmpty()) {
            peSeite.put(0, peInfoZeile);
            peSeite.down(peInfoZeile.getTomsHeight());
        }

        // On the new page pe is placed after the header, heads and info line, without another fit
        // check.
        if (pe != null) {
            peSeite.put(0, pe);
            peSeite.down(pe.getTomsHeight());
        }
    }

    /**
     * Runs only if mitInfo is set and info has entries, each of which must be an InfoWrapper. It
     * prints a "Feldname/Wert" table with one 20-unit row per entry. peInfoZeile is always left
     * empty afterwards.
     */
    protected void printZusatzInfo(List info) {
        if (mitInfo && !info.isEmpty()) {
            peInfoZeile.initialize();
            peInfoZeile.put(3, 1, 99, "Feldname", 0, 0);
            peInfoZeile.put(4, 2, 99, "Wert", 0, 0);
            peInfoZeile.newLine(0.2);
            peInfoZeile.putHLine(3, 3, 2);
            peInfoZeile.newLine(0.5);

            B2PaperElement peZusatzInfo = new B2PaperElement(this, col);
            peZusatzInfo.put(0, peInfoZeile);
            peZusatzInfo.down(peInfoZeile.getTomsHeight());

            // The heading is already copied into peZusatzInfo. Clearing peInfoZeile stops printPe
            // from adding it a second time if the table starts a new page.
            peInfoZeile.initialize();
            for (InfoWrapper el : (List<InfoWrapper>) info) {
                peZusatzInfo.put(3, 1, 99, el.getFeldname(), 0, 0);
                peZusatzInfo.put(4, 2, 99, el.getWert(), 0, 0);
                peZusatzInfo.down(20);
            }
            peZusatzInfo.down(8);
            peZusatzInfo.put(4, 2, 99, " ", 0, 0);

            printPe(peZusatzInfo);

            peZusatzInfo.initialize();
            peInfoZeile.initialize();
            peInfoZeile.put(3, 1, 99, "Feldname", 0, 0);
            peInfoZeile.put(4, 2, 99, "Wert", 0, 0);
            peInfoZeile.newLine(0.2);
            peInfoZeile.putHLine(3, 3, 2);
            peInfoZeile.newLine(0.5);
            peZusatzInfo.newLine();
            printPe(peZusatzInfo);
        }
        peInfoZeile.initialize();
    }

    /**
     * Empty pages (height 0) are dropped, not collected, so repeated calls do not add blank pages.
     * The footer is anchored 10 units above the usable bottom by moving up by its own height.
     */
    protected void seiteEnde() {
        if (peSeite.getHeight() > 0) {
            peSeite.setPosition(getNutzHoehe() - 10);
            peSeite.down(0 - peFuss.getTomsHeight());
            if (hideFuss)
                ;
            else {
                peSeite.put(0, peFuss);
            }
            collectPage(peSeite);
        }
        // Runs even for a dropped page, so the next printPe always starts on a fresh element.
        peSeite.initialize();
    }

    /**
     * The date and time are taken when the header is built, so each page shows the moment its
     * header was made. The page entry stays linked to lastPage, so it follows later count updates.
     */
    protected void buildKopf(B2PaperElement peStandardKopf, int seite) {
        peStandardKopf.initialize();
        peStandardKopf.put(0, 1, 12, new SimpleDateFormat(
                "dd.MM.yyyy  HH:mm:ss").format(Calendar.getInstance().getTime()), 1, 0);
        peStandardKopf.newLine();
        peStandardKopf.put(0, 1, 12, new B2InfoContainer(
                        "Seite " + seite + " von ", lastPage), 1,
                0);
        peStandardKopf.down(-42);
        // The Mandant/Buchungskreis lines sit in a 900-wide sub-element that starts on the same
        // row as the date line, because of the down(-42) before it.
        if (mandant != null && buckr != null) {
            int[] col = {900};
            B2PaperElement sub = new B2PaperElement(this, col);
            sub.initialize();
            sub.put(0, 1, 13, mandant.getMandant() + " - " + mandant.getBezeichnung(), 0, 0);
            sub.newLine();
            sub.put(0, 1, 13, buckr.getBuckr() + " - " + buckr.getBezeichnung(), 0, 0);
            peStandardKopf.put(0, sub);
        }
        // With the block present the title moves 3 lines down. Without it the cursor moves up
        // another 42 so the title rises toward the top.
        if (mandant != null && buckr != null) {
            peStandardKopf.newLine(3.0);
        } else {
            peStandardKopf.down(-42);
        }
        peStandardKopf.put(0, 1, 17, title, 2);
        // subtitle2 is printed only when subtitle is set.
        if (subtitle != null) {
            peStandardKopf.newLine(1.2);
            peStandardKopf.put(0, 1, 15,
                    subtitle, 2);
            peStandardKopf.newLine();
            if (subtitle2 != null) {
                peStandardKopf.put(0, 1, 15,
                        subtitle2, 2);
                peStandardKopf.newLine();
            }
        } else {
            peStandardKopf.newLine();
        }
        peStandardKopf.putHLine(0, 1, 2);
        peStandardKopf.newLine(2.0);
    }

    /**
     * A null footerTitle leaves the footer empty. An empty string still draws the rule and its
     * spacing.
     */
    protected void buildFuss(B2PaperElement peStandardFuss,
                             String footerTitle, int seite) {
        peStandardFuss.initialize();
        if (footerTitle != null) {
            peStandardFuss.down(20);
            peStandardFuss.putHLine(0, 1, 3);
            peStandardFuss.down(40);
            peStandardFuss.put(0, 1, 10,
                    footerTitle, 2, 0);
        }
    }

    protected int getKopfHeight() {
        return peKopf.getHeight();
    }

    protected int getFussHeight() {
        return peFuss.getTomsHeight();
    }

    /**
     * Hook for subclasses: a non-null result is printed after the page-1 header as its own page
     * (see printPe).
     */
    protected B2PaperElement buildDeckblatt() {
        return null;
    }

    /**
     * Fixed orientation code and margins; subclasses override these to change the page geometry.
     */
    @Override
    public int getOrientation() {
        return 1;
    }

    @Override
    public int getRandOben() {
        return 150;
    }

    @Override
    public int getRandUnten() {
        return 100;
    }

    @Override
    public int getRandLinks() {
        return 150;
    }

    @Override
    public int getRandRechts() {
        return 100;
    }
}
