/*
 * Draws a vertical line segment downward from its position by length pixels with a plain stroke of
 * the given thickness. The caller's stroke is restored afterwards.
 */
package de.ixnovo.javaPrint;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * <p>Liniensegment der Breite thickness und Pixel Länge length.</p>
 */

public class B2DrawVerticalLine extends B2Draw
{
  private int length;
  private int thickness;
  public B2DrawVerticalLine(int x, int y, int length, int thickness)
  {
    this.x = x;
    this.y = y;
    this.length = length;
    this.thickness = thickness;
  }

  public void draw(int xOffset, int yOffset, Graphics2D g2d)
  {
    Stroke s = g2d.getStroke();
    g2d.setStroke(new BasicStroke(thickness));
    g2d.drawLine(xOffset + x, yOffset + y,
                 xOffset + x, yOffset + y + length);
    g2d.setStroke(s);
  }
}
