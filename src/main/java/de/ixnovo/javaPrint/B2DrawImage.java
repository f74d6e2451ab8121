/*
 * Draws an image at a position, either at its own size or scaled, and reuses scaled copies through
 * the layout's shared image cache.
 */
package de.ixnovo.javaPrint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class B2DrawImage extends B2Draw
{
  private Image bild;
  private int width;

  public B2DrawImage(int x, int y,
                   int width, int height,
                   Image bild,
                   B2LayoutDef layoutDef)
  {
    this.x = x;
    this.y = y;

    // Width and height both -1 keep the source image unscaled; any other pair goes through the
    // cache.
    if (width == -1 && height == -1)
      this.bild = bild;
    else
    {
      // The cache is keyed by the source image together with the requested width and height,
      // so each size gets its own scaled copy.
      Object key = Arrays.asList(new Object[] { bild, Integer.valueOf(width), Integer.valueOf(height) });
      this.bild = (Image) layoutDef.imageTable.get(key);
      if (this.bild == null)
      {
        this.bild = bild.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        layoutDef.imageTable.put(key, this.bild);
      }
    }
    // Wrapping the image in an ImageIcon waits for it to load, so getWidth and getHeight return
    // real sizes instead of -1.
    JButton b = new JButton(new ImageIcon(this.bild));
    this.width = this.bild.getWidth(b);
    this.height = this.bild.getHeight(b);
  }

  public void draw(int xOffset, int yOffset, Graphics2D g2d)
  {
    // Because of the background colour passed here, transparent pixels are painted black.
    g2d.drawImage(bild, xOffset + x, yOffset + y, width, height, Color.black, new JButton());
  }
}
