/*
 * Draws one line of text at a baseline position with an optional font and colour, aligned left,
 * right or centred on x. Its height is the layout's line height.
 */
package de.ixnovo.javaPrint;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

public class B2DrawText extends B2Draw
{
  private B2LayoutDef layoutDef;
  private Font font;
  private Color color;
  String text;
  private int align = 0; // 0 = left, 1 = right; 2 = center
  private Object htmlReference;
  private String[] anmerkungen;

  public B2DrawText(int x, int y,
                  Font font,
                  Color color,
                  String text,
                  int align,
                  Object htmlReference,
                  String[] anmerkungen,
                  B2LayoutDef layoutDef)
  {
    this.layoutDef = layoutDef;
    this.x = x;
    this.y = y;
    this.font = font;
    this.color = color;
    // Null text becomes empty, so the draw path starts with a string it can measure.
    this.text = (text == null ? "" : text);
    this.align = align;
    this.htmlReference = htmlReference;
    this.anmerkungen = anmerkungen;
    height = layoutDef.getZeilenHoehe();
  }

  public B2DrawText(int x, int y,
                  Font font,
                  String text,
                  int align,
                  Object htmlReference,
                  String[] anmerkungen,
                  B2LayoutDef layoutDef)
  {
    this(x, y, font, Color.BLACK, text, align, htmlReference, anmerkungen, layoutDef);
  }

  public void draw(int xOffset, int yOffset, Graphics2D g2d)
  {
    Font oldFont = null;
    Color oldColor = null;

    // Font and colour are swapped in only when set, and only the ones swapped are restored at the
    // end; otherwise the context's own font and colour are used unchanged.
    if(font != null)
    {
      oldFont = g2d.getFont();
      g2d.setFont(font);
    }
    if(color != null)
    {
      oldColor = g2d.getColor();
      g2d.setColor(color);
    }
    // Right alignment treats x as the right edge: with offset 10, x 100 and text 30 wide, drawing
    // starts at 80.
    if (align == 1) //rechts
    {
      float textWidth = (float)g2d.getFont()
                 .getStringBounds(text, g2d.getFontRenderContext())
                 .getWidth();

      g2d.drawString(text, xOffset + x - textWidth, yOffset + y);
    }
    else if (align == 2) // center
    {
      // Centering shifts left by half the measured width, so x 100 with offset 0 and a 30-wide
      // text starts at 85.
      float textWidth = (float)g2d.getFont()
                 .getStringBounds(text, g2d.getFontRenderContext())
                 .getWidth();

      g2d.drawString(text, xOffset + x - textWidth / 2, yOffset + y);
    }
    else
    {
      // Any align value other than 1 or 2 draws left-aligned starting at x.
      g2d.drawString(text, xOffset + x, yOffset + y);
    }

    if(font != null)
      g2d.setFont(oldFont);
    if(color != null)
      g2d.setColor(oldColor);
  }
}
