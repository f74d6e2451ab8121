/*
 * Abstract base for a print or HTML layout. Subclasses supply orientation, margins, fonts and
 * preparePrint, while this class derives the usable area from paper size minus margins, collects
 * finished pages and limits which pages are handed out. Pages are gathered with collectPage, the
 * print range is set with startPages, and getPage then returns pages by zero-based index. In HTML
 * mode the paper width depends only on orientation and the height is unbounded.
 */
package de.ixnovo.javaPrint;

import de.ixnovo.Basics.B2Protocol;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;

import javax.print.attribute.PrintRequestAttributeSet;

// B2LayoutDef enthält die Definition des Ausdrucks.

public abstract class B2LayoutDef
{
  public Graphics2D graphics2D;
  protected int papierBreite;
  protected int papierHoehe;

  private String dateTime = "";
  /**
   * Built during field initialisation, before the constructor body runs. Each size is a point size
   * times getScale, truncated: 10 × 3.527778 gives 35. Entries 0–9 are SansSerif and 10–19 are
   * Dialog, as plain/bold pairs in 8, 10, 12, 16 and 20. Entries 20–29 alternate Monospaced plain
   * and Courier New bold in the same sizes, except that 7.3 replaces 8. Entry 30 is Dialog italic
   * 8.
   */
  private Font[] FONT =
    {
    new Font("SansSerif", Font.PLAIN, (int) (getScale() * 8.0)),
    new Font("SansSerif", Font.BOLD, (int) (getScale() * 8.0)),
    new Font("SansSerif", Font.PLAIN, (int) (getScale() * 10.0)),
    new Font("SansSerif", Font.BOLD, (int) (getScale() * 10.0)),
    new Font("SansSerif", Font.PLAIN, (int) (getScale() * 12.0)),
    new Font("SansSerif", Font.BOLD, (int) (getScale() * 12.0)),
    new Font("SansSerif", Font.PLAIN, (int) (getScale() * 16.0)),
    new Font("SansSerif", Font.BOLD, (int) (getScale() * 16.0)),
    new Font("SansSerif", Font.PLAIN, (int) (getScale() * 20.0)),
    new Font("SansSerif", Font.BOLD, (int) (getScale() * 20.0)),

    new Font("Dialog", Font.PLAIN, (int) (getScale() * 8.0)),
    new Font("Dialog", Font.BOLD, (int) (getScale() * 8.0)),
    new Font("Dialog", Font.PLAIN, (int) (getScale() * 10.0)),
    new Font("Dialog", Font.BOLD, (int) (getScale() * 10.0)),
    new Font("Dialog", Font.PLAIN, (int) (getScale() * 12.0)),
    new Font("Dialog", Font.BOLD, (int) (getScale() * 12.0)),
    new Font("Dialog", Font.PLAIN, (int) (getScale() * 16.0)),
    new Font("Dialog", Font.BOLD, (int) (getScale() * 16.0)),
    new Font("Dialog", Font.PLAIN, (int) (getScale() * 20.0)),
    new Font("Dialog", Font.BOLD, (int) (getScale() * 20.0)),

    new Font("Monospaced", Font.PLAIN, (int) (getScale() * 7.3)),
    new Font("Courier New", Font.BOLD, (int) (getScale() * 7.3)),
    new Font("Monospaced", Font.PLAIN, (int) (getScale() * 10.0)),
    new Font("Courier New", Font.BOLD, (int) (getScale() * 10.0)),
    new Font("Monospaced", Font.PLAIN, (int) (getScale() * 12.0)),
    new Font("Courier New", Font.BOLD, (int) (getScale() * 12.0)),
    new Font("Monospaced", Font.PLAIN, (int) (getScale() * 16.0)),
    new Font("Courier New", Font.BOLD, (int) (getScale() * 16.0)),
    new Font("Monospaced", Font.PLAIN, (int) (getScale() * 20.0)),
    new Font("Courier New", Font.BOLD, (int) (getScale() * 20.0)),
    new Font("Dialog", Font.ITALIC, (int) (getScale() * 8.0)),
    };

  /**
   * Cache of scaled images shared with B2DrawImage, keyed by a list of source image, width and
   * height.
   */
  public Hashtable imageTable = new Hashtable();

  private static float scaleFactor = 3.527778F;

  // Orientation ------------------------------------------------------------

  private int orientationMode = -1;
  private int defaultOrientation = PageFormat.LANDSCAPE;
  public int lastChartNumber = 0;

  public int pageCounter = 0;
  /**
   * pageFrom and pageTo are one-based page numbers set by startPages. pageTo starts so high that
   * getPage is limited only by the number of collected pages.
   */
  public int pageFrom = 1;
  protected int pageIndex  = 0;
  public  int pageNumber = 1;
  public  int pageTo = 999999;
  public boolean withPageNr = true;

  /**
   * collectPage adds to this vector and to pageAttribs together, keeping their indices matched.
   */
  protected Vector paperElements = new Vector();
  private Vector pageAttribs = new Vector();
  public boolean hasPageAttribs = false;

  protected Object pieAnchor = new Object();

  public Properties properties = new Properties();
  public char workMode = ' ';
  public String dataSource = null;
  public int fixedTop = 0;
  public int colHeight = 0;
  public int colTop = 0;
  public int colWidth = 0;

  public boolean withHtmlButtons = false;
  public boolean isHtml = false;
  private int naviHeight = 40;
  public String htmlDir = "";
  protected String htmlHeadLine1 = "";
  protected String htmlHeadLine2 = "";
  public LinkedHashMap targets = new LinkedHashMap();
  public LinkedHashMap[] htmlCbxItems = new LinkedHashMap[10];
  private String[] htmlCbxItemsDefault = new String[10];
  public ArrayList[] htmlButtons = null; // Array für Zeilen

  public B2LayoutDef()
  {
    dateTime = DateFormat.getInstance().format(Calendar.getInstance().getTime());
    // mitgelieferte Fonts registrieren, bevor das Layout Schriften misst oder zeichnet
    FontRegistrar.init();
  }

  public void collectPage(B2PaperElement pe)
  {
    collectPage(pe, null);
  }

  /**
   * Only visible elements count: a hidden one adds nothing and leaves pageNumber unchanged. Each
   * visible one stores pe.copy() along with its attribute set, which is null from the one-argument
   * overload.
   */
  public void collectPage(B2PaperElement pe, PrintRequestAttributeSet pras)
  {
    if(pe.visible)
    {
      paperElements.add(pe.copy());
      pageAttribs.add(pras);
      pageNumber++;
    }
  }

  /**
   * The starting font is whatever the subclass returns for index 10.
   */
  public B2Context getInitialContext()
  {
    return new B2Context(getFont(10));
  }

  /**
   * Usable width is the paper width less the left and right margins; an HTML layout in landscape
   * starts from 2970.
   */
  public int getNutzBreite()
  {
    return getPapierBreite()
        - getRandLinks()
        - getRandRechts();
  }

  /**
   * In HTML mode this is Integer.MAX_VALUE minus the margins, so the usable height is effectively
   * unbounded.
   */
  public int getNutzHoehe()
  {
    return getPapierHoehe()
        - getRandOben()
        - getRandUnten();
  }

  /**
   * seitenNr is zero-based while pageTo is one-based: with pageTo 3, indices 0 to 2 are returned
   * and 3 gives null, as does any index past the collected pages. pageFrom is not checked here,
   * and a negative index passes the check, so Vector.get throws.
   */
  public B2PaperElement getPage(int seitenNr)
  {
    if (seitenNr < paperElements.size() && seitenNr <= pageTo - 1)
    {
      return (B2PaperElement) paperElements.get(seitenNr);
    }
    else
    {
      return null;
    }
  }

  public int getPageCount()
  {
    return paperElements.size();
  }

  public abstract int getOrientation();

  public abstract void preparePrint();

  /**
   * HTML output ignores setPageDimension and takes a fixed width from the subclass orientation.
   */
  public int getPapierBreite()
  {
    if(isHtml)
    {
      if(getOrientation() == PageFormat.LANDSCAPE)
        return 2970;
      else
        return 2100;
    }
    else
      return papierBreite;
  }

  public int getPapierHoehe()
  {
    if(isHtml)
      return Integer.MAX_VALUE;
    else
      return papierHoehe;
  }

  public abstract int getRandLinks();
  public abstract int getRandRechts();
  public abstract int getRandOben();
  public abstract int getRandUnten();

  public float getScale()
  {
    return scaleFactor;
  }

  public void setGraphics2D(Graphics2D gg)
  {
    graphics2D = gg;
  }

  /**
   * Both dimensions are multiplied by getScale and truncated, so 595 becomes 2099.
   */
  public void setPageDimension(double breite, double hoehe)
  {
    papierBreite = (int) (breite * getScale());
    papierHoehe = (int) (hoehe * getScale());
  }

  public void startPages(int pageFrom, int pageTo)
  {
    this.pageFrom = pageFrom;
    this.pageTo = pageTo;
    B2Protocol.protocol("  Aufbereitet ... : " + paperElements.size() + " Druckseiten.");
    B2Protocol.protocol("  Druck ......... : Seiten " + this.pageFrom + " bis " + this.pageTo + ".");
    // Converts the one-based first page into a zero-based index, so pageFrom 1 gives 0.
    pageIndex = pageFrom - 1;
  }

  public String getDruckSeitenInfo(int page)
  {
    // This class returns an empty string here.
    return "";
  }

  /**
   * Fixed line height in layout units, which B2DrawText uses as its element height.
   */
  public int getZeilenHoehe()
  {
    return 42;
  }

  public abstract Font getFont(int index);
}
