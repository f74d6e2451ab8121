/*
 * Places a paper element at a position. Its height comes from the element, and both drawing passes
 * are forwarded to it with this position added to the caller's offset.
 */
package de.ixnovo.javaPrint;

import java.awt.Graphics2D;

public class B2DrawPaperElement extends B2Draw
{
  public B2PaperElement elem;

  public B2DrawPaperElement(int x, int y, B2PaperElement elem)
  {
    this.x = x;
    this.y = y;
    this.elem = elem;
  }

  public int getHeight()
  {
    return elem.getHeight();
  }

  public void drawFill(int offX, int offY, Graphics2D g2d, B2Context context)
  {
    elem.drawFill(x + offX, y + offY, g2d, context);
  }

  public void drawNonFill(int offX, int offY, Graphics2D g2d, B2Context context)
  {
    elem.drawNonFill(x + offX, y + offY, g2d, context);
  }
}
