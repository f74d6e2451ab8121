package de.ixnovo.javaPrint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;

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

    // Only -1 for both width and height keeps the image unscaled and bypasses the cache.
    if (width == -1 && height == -1)
      this.bild = bild;
    else
    {
      // The cache is keyed only by the source image, so any later request for that image gets the
      // first scaled copy, whatever size it asks for.
      this.bild = (Image) layoutDef.imageTable.get(bild);
      if (this.bild == null)
      {
        this.bild = bild.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        layoutDef.imageTable.put(bild, this.bild);
      }
    }
    // ImageIcon loads the image fully, so its width and height are known here rather than -1.
    JButton b = new JButton(new ImageIcon(this.bild));
    this.width = this.bild.getWidth(b);
    this.height = this.bild.getHeight(b);
  }

  public void draw(int xOffset, int yOffset, Graphics2D g2d)
  {
    g2d.drawImage(bild, xOffset + x, yOffset + y, width, height, Color.black, new JButton());
  }
}
