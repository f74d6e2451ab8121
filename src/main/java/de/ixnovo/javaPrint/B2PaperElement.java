/*
 * Builds a deferred list of drawing operations for a print area laid out on a grid of column
 * widths. Callers place texts, info containers, images, horizontal lines and nested elements at
 * column positions, relative to a running vertical cursor that newLine, down and setPosition move
 * downward. Nothing is painted until draw, which makes two passes over the list: fills and images
 * first, then text, lines and nested content. Named points recorded by setVPoint, including those
 * of nested elements shifted by their placement, let paintBox and fillBox later add frame lines
 * and shaded rectangles that reach down to the current cursor.
 */
package de.ixnovo.javaPrint;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.Hashtable;
import java.util.Vector;

public class B2PaperElement
{
    /**
     * Default light grey used by the one-argument fillBox.
     */
    static final Color fillColor = new Color( 230, 230, 230 );
    private B2Draw mostRecentDraw;
    private Vector draws = new Vector();
    private int height;
    private B2LayoutDef layoutDef;
    /**
     * Largest y reached so far, either by moving the cursor or by the extent of inserted elements;
     * unlike currentY it never decreases.
     */
    private int tomsHeight;
    public int currentY;
    public boolean isChart = false; // true, wenn es sich um eine Grafik handelt
    public boolean visible = true;
    private B2Context initialContext;
    /**
     * Maps a point name to a Vector of B2Triple, filled by setVPoint and read by giveVPoints.
     */
    private Hashtable vPoints = new Hashtable();
    /**
     * Pixel widths of the grid columns; every column index passed to put, putHLine and setVPoint
     * is resolved against this array.
     */
    private int[] columns;
    public String htmlBackgroundColor = null;
    public float htmlScaleFactor = 1;
    private int htmlLevel = -1;
    private String htmlParent = "";
    private String htmlNode = "";
    private String htmlCbxText = "";
    private String htmlButton = "";

    public B2PaperElement( B2LayoutDef layoutDef, int[] columns )
    {
        this.layoutDef = layoutDef;
        currentY = 0;
        height = 0;
        tomsHeight = 0;
        this.columns = columns;
    }

    public B2PaperElement copy()
    {
        B2PaperElement result;

        // The copy starts with currentY, height and tomsHeight at 0, but it shares the draws and
        // vPoints collections with this element, so items added later to either one appear in
        // both.
        result = new B2PaperElement( layoutDef, columns );
        result.initialContext = initialContext;
        result.draws = draws;
        result.vPoints = vPoints;
        result.htmlBackgroundColor = htmlBackgroundColor;
        result.htmlScaleFactor = htmlScaleFactor;
        result.visible = visible;
        result.isChart = isChart;

        result.htmlLevel = htmlLevel;
        result.htmlParent = htmlParent;
        result.htmlNode = htmlNode;
        result.htmlCbxText = htmlCbxText;
        result.htmlButton = htmlButton;

        return result;
    }

    /**
     * Einfügen eines übergebenen Elements. Erzeugt nur ein
     * B2DrawPaperElement, welches erst beim eigentlichen Zeichnen
     * des B2PaperElements das übergebene Element in seinem Zeichen-
     * algorithmus aufruft.
     */
    private void addElement( int pixPos, B2PaperElement element )
    {
        // A copy is stored so the placed element keeps its current list even if the source later
        // calls initialize, which replaces its collections instead of clearing them.
        mostRecentDraw = new B2DrawPaperElement( pixPos, currentY, element.copy() );
        draws.add( mostRecentDraw );
        if( currentY + element.getHeight() > height ) {
            height = currentY + element.getHeight();
        }
        // tomsHeight grows by the nested element's own tomsHeight measured from the current
        // cursor.
        if( currentY + element.getTomsHeight() > tomsHeight ) {
            tomsHeight = currentY + element.getTomsHeight();
        }
    }

    /**
     * Einfügen eines InfoContainers
     */
    private void addInfoContainer( int pixPos, int font, B2InfoContainer container, int justification, Object value, String[] listContent )
    {
        // Font number 0 means no explicit font, so a null Font is passed on.
        Font fnt = (font == 0) ? null : layoutDef.getFont( font );
        mostRecentDraw = new B2DrawInfoContainer( pixPos, currentY, fnt, container, justification, value, listContent, layoutDef );
        draws.add( mostRecentDraw );
        if( currentY + layoutDef.getZeilenHoehe() > height ) {
            height = currentY + layoutDef.getZeilenHoehe();
        }
    }

    /**
     * Einfügen von Texten
     */
    private void addText( int pixPos, int font, Color color, String text, int justification, Object value, String[] listContent )
    {
        Font fnt;
        B2DrawText dt;

        fnt = (font == 0) ? null : layoutDef.getFont( font );
        // Texts added here always get a null color.
        mostRecentDraw = dt = new B2DrawText( pixPos, currentY, fnt, color, text, justification, value, listContent, layoutDef );
        draws.add( dt );
        if( currentY + layoutDef.getZeilenHoehe() > height ) {
            height = currentY + layoutDef.getZeilenHoehe();
        }
    }

    public void draw( int x, int y, Graphics2D g2, B2Context context )
    {
        if( visible ) {
            try {
            	drawFill( x, y, g2, context );
            	drawNonFill( x, y, g2, context );
            }
            catch( Exception e ) {
                // Any exception from either pass is logged and not rethrown, so a failing element
                // does not stop the caller from printing the rest.
                B2Protocol.getInstance().error( e );
            }
        }
    }

    public void drawFill( int x, int y, Graphics2D g2, B2Context context )
    {
        // The context is remembered and applied first so every entry starts from the same graphics
        // state.
        initialContext = context;
        context.apply( g2 );
        for( int i = 0; i < draws.size(); i++ ) {
            Object d = draws.get( i );
            if( d instanceof B2DrawPaperElement ) {
                ( (B2DrawPaperElement)d ).drawFill( x, y, g2, context );
                // Reapplied after each nested element, which may change the Graphics2D state, so
                // later entries at this level are not affected.
                context.apply( g2 );
            }
            else if( d instanceof B2DrawFilledRectangle ) {
                ( (B2DrawFilledRectangle)d ).draw( x + layoutDef.getRandLinks(), y + layoutDef.getRandOben(), g2 );
            }
            else if( d instanceof B2DrawImage ) {
                ( (B2DrawImage)d ).draw( x + layoutDef.getRandLinks(), y + layoutDef.getRandOben(), g2 );
            }
        }
    }
    
    /**
     * Second pass, run after drawFill, so lines and text always lie on top of filled rectangles
     * and images no matter in which order they were added.
     */
    public void drawNonFill( int x, int y, Graphics2D g2, B2Context context )
    {
        initialContext = context;
        context.apply( g2 );
        B2Context context1 = context;
        for( int i = 0; i < draws.size(); i++ ) {
            Object d = draws.get( i );
            // A null entry resets to the context passed in; a B2Context entry switches the context
            // used by the entries after it, and nested elements then get that context.
            if( d == null ) {
                context.apply( g2 );
                context1 = context;
            }
            else if( d instanceof B2DrawPaperElement ) {
                ( (B2DrawPaperElement)d ).drawNonFill( x, y, g2, context1 );
                context1.apply( g2 );
            }
            else if( d instanceof B2DrawText ) {
                ( (B2DrawText)d ).draw( x + layoutDef.getRandLinks(), y + layoutDef.getRandOben(), g2 );
            }
            else if( d instanceof B2DrawHorizontalLine ) {
                ( (B2DrawHorizontalLine)d ).draw( x + layoutDef.getRandLinks(), y + layoutDef.getRandOben(), g2 );
            }
            else if( d instanceof B2DrawVerticalLine ) {
                ( (B2DrawVerticalLine)d ).draw( x + layoutDef.getRandLinks(), y + layoutDef.getRandOben(), g2 );
            }
            else if( d instanceof B2Context ) {
                // The switched context stays in force until the next B2Context or null entry or
                // the end of the list.
                context1 = (B2Context)d;
                context1.apply( g2 );
            }
        }
    }

    /**
     * Zeichnet eine Komponente mit der übergebenen Farbe.
     * Ränder wurden bereits mit dem vorhergehenden Aufruf von paintBox
     * gezeichnet.
     */
    public void fillBox( String name, Color color )
    {
    	int left, right, top;
        // The rectangle spans from the leftmost to the rightmost point x and from the topmost
        // point y down to currentY; for points (10,20), (50,20) and (90,40) with currentY 100 it
        // is x 10, y 20, width 80, height 80.
        Vector vps = giveVPoints( name );
        top = left = Integer.MAX_VALUE;
        right = Integer.MIN_VALUE;
        for( int i = 0; i < vps.size(); i++ ) {
        	B2Triple tr = (B2Triple)vps.get( i );
        	int l = tr.x;
            if( l < left ) left = l;
            if( l > right ) right = l;
            l = tr.y;
            if( l < top ) top = l;
        }
        // Without any points for this name, left stays at MAX_VALUE and nothing is added.
        if( left < Integer.MAX_VALUE ) {
            draws.add( new B2DrawFilledRectangle( name, left, top, right - left, currentY - top, color ) );
        }
    }

    public void fillBox( String name )
    {
        fillBox( name, fillColor );
    }
    
    /**
     * Berechnet die benötigte Höhe der Komponente
     */
    public int getHeight()
    {
        // Computed from the stored entries rather than the height field: the largest bottom edge
        // (y plus height) of any B2Draw entry, or 0 for an empty list.
        int result = 0;
        for( int i = 0; i < draws.size(); i++ ) {
            Object obj = draws.get( i );
            if( obj != null && obj instanceof B2Draw ) {
                B2Draw draw = (B2Draw)obj;
                result = Math.max( draw.y + draw.getHeight(), result );
            }
        }
        return result;
    }

    /**
     * Liefert die größte bisher erreichte y-Position,
     * einschließlich der eingefügten Elemente.
     */
    public int getTomsHeight()
    {
        return tomsHeight;
    }

    private Vector giveVPoints( String name )
    {
        // Returns a new Vector; the element's own triples are added as they are, while those from
        // nested elements are new objects.
        Vector result = new Vector();
        
        // Zuerst mal die eigenen VPoints eintragen
        Vector vps = (Vector)vPoints.get( name );
        if( vps != null ) {
            for( int i = 0; i < vps.size(); i++ ) {
                result.add( (B2Triple)vps.get( i ) );
            }
        }
        // Dann die VPoints der untergeordneten Bilder eintragen (wenn es solche gibt)
        for( int i = 0; i < draws.size(); i++ ) {
            Object obj = draws.get( i );
            if( obj != null && obj instanceof B2DrawPaperElement ) {
                B2DrawPaperElement de = (B2DrawPaperElement)obj;
                Vector vp1 = de.elem.giveVPoints( name ); // rekursiver Aufruf
                for( int i1 = 0; i1 < vp1.size(); i1++ ) {
                	B2Triple tr = (B2Triple)vp1.get( i1 );
                	// Coordinates of nested points are shifted by the position at which the nested
                	// element was placed, so points from every nesting level share this element's
                	// coordinate system.
                	tr = new B2Triple( tr.x + de.x, tr.y + de.y, tr.w );
                	result.add( tr );
                }
            }
        }
        
        return result;
    }

    public void initialize()
    {
        draws = new Vector();
        vPoints = new Hashtable();
        currentY = 0;
        height = 0;
        tomsHeight = 0;
        htmlBackgroundColor = null;
        htmlScaleFactor = 1;
    }
    
    private boolean isWidth0( int pos, int times )
    {
        // A span of zero columns is never treated as empty, so single-position entries such as put
        // with times 0 are always kept.
        if( times == 0 )
            return false;
        
        // If the width B2Convert.sum gives for the times columns starting at pos is zero or less,
        // the caller skips the entry.
        int result = B2Convert.sum( columns, pos, times );
        
        return result <= 0;
    }
    
    public void newLine()
    {
        newLine( 1 );
    }

    public void newLine( double fNbr )
    {
        // Fractions are truncated after multiplying: with a row height of 14, newLine(1.5) moves
        // the cursor by 21.
        currentY += (int)((double)layoutDef.getZeilenHoehe() * fNbr);
        if( currentY > tomsHeight ) {
            tomsHeight = currentY;
        }
    }
    
    /**
     * Zeichnet einen Rahmen an den über setVPoint gesetzten Punkten.
     * Mit bottom = false fehlt die untere Begrenzungslinie, etwa wenn
     * das Element noch nicht abgeschlossen ist.
     */
    public void paintBox( String name )
    {
        paintBox( name, true );
    }
    
    public void paintBox( String name, boolean bottom )
    {
        int max = Integer.MIN_VALUE, min = Integer.MAX_VALUE;
        int wmin = 0, wmax = 0;
        Vector vps = giveVPoints( name );
        for( int i = 0; i < vps.size(); i++ ) {
        	B2Triple tr = ((B2Triple)vps.get( i ));
            // Each point gets a vertical line from its own y down to currentY, drawn with the line
            // width stored with that point.
            draws.add( new B2DrawVerticalLine( tr.x, tr.y, currentY - tr.y, tr.w ) );
            int l = tr.x;
            // Strict comparisons keep the first point found at the leftmost and at the rightmost
            // x, together with their line widths.
            if( l < min ) {
                wmin = tr.w;
                min = l;
            }
            if( l > max ) {
                wmax = tr.w;
                max = l;
            }
        }
        if( bottom && min < Integer.MAX_VALUE ) {
            // The bottom line uses the common width of the two outer points, or 1 if they differ;
            // widths 2 and 2 give 2, widths 2 and 3 give 1.
            int w = (wmin != wmax) ? 1 : wmin;
            draws.add( new B2DrawHorizontalLine( min, currentY, max - min, w ) );
        }
    }

    /**
     * Berechnet die Pixelposition: 0 = links, 1 = rechts, 2 = zentriert.
     */
    private int pixPos( int pos, int times, int justification )
    {
        int result;
        int sum;

        // With columns {100, 50, 50}, pos 1 and times 2: justification 0 gives 100, 1 gives 200
        // and 2 gives 150; any other justification gives 0.
        if( justification == 0 ) {
            result = B2Convert.sum( columns, 0, pos );
        }
        else if( justification == 1 ) {
            result = B2Convert.sum( columns, 0, pos + times );
        }
        else if( justification == 2 ) {
            sum = B2Convert.sum( columns, 0, pos );
            result = sum + (B2Convert.sum( columns, 0, pos + times ) - sum) / 2;
        }
        else {
            result = 0;
        }
        return result;
    }
    
    public void put( int pos, B2PaperElement pe )
    {
        put( pos, pe, 0 );
    }

    public void put( int pos, B2PaperElement pe, int offset )
    {
        // A nested element always starts at the left edge of column pos, and no zero-width check
        // is done.
        int pixPos = pixPos( pos, 0, 0 );
        addElement( pixPos + offset, pe );
    }

    /**
     * Ausgabe eines InfoContainers mit der angegebenen Justification.
     */
    public void put( int pos, int times, int font, B2InfoContainer container, int justification, int offset )
    {
        put( pos, times, font, container, justification, offset, null, new String[0] );
    }

    /**
     * Ausgabe eines InfoContainers mit der angegebenen Justification.
     */
    public void put( int pos, int times, int font, B2InfoContainer container, int justification, int offset, Object value, String[] listContent )
    {
        int pixPos;

        if( isWidth0( pos, times ) ) return;
        pixPos = pixPos( pos, times, justification );
        addInfoContainer( pixPos + offset, font, container, justification, value, listContent );
    }

    /**
     * Ausgabe einer Grafik.
     */
    public void put( int pos, int times, int fontsize, Image grafik )
    {
    	put( pos, times, fontsize, grafik, 0 );
    }

    public void put( int pos, int times, int fontsize, Image grafik, int offset )
    {
        int pixPos;
        B2DrawImage dim;
        
        // An image is placed at the left edge of its column without a zero-width check, and,
        // unlike text, it does not raise height or tomsHeight.
        pixPos = B2Convert.sum( columns, 0, pos );
        mostRecentDraw = dim = new B2DrawImage( pixPos + offset, currentY, times, fontsize, grafik, layoutDef );
        draws.add( dim );
    }

    /**
     * Ausgabe eines Textes mit der angegebenen Justification.
     */
    public void put( int pos, int times, int font, String text, int justification )
    {
        put( pos, times, font, text, justification, 0 );
    }

    public void put( int pos, int times, int font, String text, int justification, int offset )
    {
        put( pos, times, font, text, justification, offset, null );
    }
    
    public void put( int pos, int times, int font, String text, int justification, int offset, Object value )
    {
    	put( pos, times, font, text, justification, offset, value, new String[0] );
    }
    
    public void put( int pos, int times, int font, String text, int justification, int offset, Object value, String[] values )
    {
        int pixPos;

        if( isWidth0( pos, times ) ) return;
        pixPos = pixPos( pos, times, justification );
        addText( pixPos + offset, font, null, text, justification, value, values );
    }

    public void putHLine( int pos, int times, int width )
    {
        putHLine( pos, times, width, 0 );
    }

    public void putHLine( int pos, int times, int width, int patternNbr )
    {
        int left,
            right;
        B2DrawHorizontalLine dhl;
        BasicStroke stroke;
        float[] pattern;

        if( isWidth0( pos, times ) ) return;

        // Pattern number 1 gives a dashed stroke, 40 units drawn and 20 left out; any other number
        // passes a null stroke.
        if( patternNbr == 1 ) {
            pattern = new float[2];
            pattern[0] = 40;
            pattern[1] = 20;
            stroke = new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, pattern, 0 );
        }
        else {
            stroke = null;
        }

        left = B2Convert.sum( columns, 0, pos );
        // Holds the width of the spanned columns, not their right edge, so it is passed as the
        // line length.
        right = B2Convert.sum( columns, pos, times );

        mostRecentDraw = dhl = new B2DrawHorizontalLine( left, currentY, right, width, stroke );

        draws.add( dhl );
    }

    /**
     * Rückt die aktuelle Position um die angegebene Höhe nach unten.
     */
    public void down( int height )
    {
        // A negative height moves the cursor up; tomsHeight still keeps the largest value reached.
        setPosition( currentY + height );
    }

    public void setPosition( int y )
    {
        currentY = y;
        if( currentY > tomsHeight ) {
            tomsHeight = currentY;
        }
    }

    /**
     * Setzt einen Punkt, über welchen sich die x-y-Koordinaten
     * für spätere Linienzeichnung anfordern lassen.
     */
    public void setVPoint( String name, int pos, int times, int lineWidth, int justification, int offset )
    {
        Vector vp;
        int pixPos;

        if( isWidth0( pos, times ) ) return;
        vp = (Vector)vPoints.get( name );
        if( vp == null ) {
            vp = new Vector();
            vPoints.put( name, vp );
        }
        // The point is taken at the current cursor, so it should be set before the rows that the
        // later frame or fill is meant to cover.
        pixPos = pixPos( pos, times, justification );
        vp.add( new B2Triple( pixPos + offset, currentY, lineWidth ) );
    }
    
    /**
     * One named point: x and y in this element's coordinates and w, the line width used for its
     * vertical frame line.
     */
    class B2Triple
    {
    	public B2Triple( int x, int y, int w )
    	{
    		this.x = x;
    		this.y = y;
    		this.w = w;
    	}
    	public int x;
    	public int y;
    	public int w;
    }

    public int[] getColumns()
    {
        return columns;
    }
    
    /**
     * Liefert true, wenn das B2PaperElement keine Zeichenelemente enthält
     */
    public boolean isEmpty()
    {
    	// Because copies share the same draws list, a copy and its source report the same result.
    	return draws.size() == 0;
    }
}
