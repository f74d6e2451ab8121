/*
 * Draws a horizontal line segment that runs rightward from its position by length pixels, shifted
 * by the caller's origin. Its height stays at the inherited zero.
 */
package de.ixnovo.javaPrint;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * <p>Liniensegment der Breite thickness und Pixel Länge length.</p>
 */

public class B2DrawHorizontalLine extends B2Draw
{
  private int length;
  private int thickness;
  private Stroke stroke;

  public B2DrawHorizontalLine(int x, int y, int length, int thickness)
  {
    this.x = x;
    this.y = y;
    this.length = length;
    this.thickness = thickness;
  }
  public B2DrawHorizontalLine(int x, int y, int length, int thickness, Stroke stroke) {
    this(x, y, length, thickness);
    this.stroke = stroke;
  }

  public void draw(int xOffset, int yOffset, Graphics2D g2d)
  {
    Stroke s = g2d.getStroke();
    // A supplied stroke takes precedence over thickness. The caller's stroke is saved first and
    // restored afterwards, so later drawing is unaffected.
    if (stroke != null)
      g2d.setStroke(stroke);
    else
      g2d.setStroke(new BasicStroke(thickness));
    g2d.drawLine(xOffset + x, yOffset + y,
                 xOffset + x + length, yOffset + y);
    g2d.setStroke(s);
  }
}
