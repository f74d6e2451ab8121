package de.ixnovo.javaPrint;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * <p>Gefülltes Rechteck (fillBox) der Breite width und Höhe height in der Farbe color.</p>
 */

public class B2DrawFilledRectangle extends B2Draw
{
  private String name;
  private int width;
  private Color color;

  public B2DrawFilledRectangle(String name, int x, int y, int width, int height, Color color)
  {
    this.name = name;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.color = color;
  }

  public void draw(int xOffset, int yOffset, Graphics2D g2d)
  {
    // Keep the caller's colour so later elements are drawn as before.
    Color c = g2d.getColor();
    g2d.setColor(color);
    g2d.fillRect(xOffset + x, yOffset + y, width, height);
    g2d.setColor(c);
  }
}
