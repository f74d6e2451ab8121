/*
 * Draws text read from an info container instead of a fixed string, in black through the shorter
 * B2DrawText constructor.
 */
package de.ixnovo.javaPrint;

import java.awt.Font;
import java.awt.Graphics2D;

public class B2DrawInfoContainer extends B2DrawText
{
  private B2InfoContainer infoContainer;

  public B2DrawInfoContainer(int x, int y,
                           Font font,
                           B2InfoContainer infoContainer,
                           int align,
                           Object linkReference,
                           String[] anmerkungen,
                           B2LayoutDef layoutDef)
  {
    super(x, y, font, "", align, linkReference, anmerkungen, layoutDef);
    this.infoContainer = infoContainer;
  }

  public void draw(int xOffset, int yOffset, Graphics2D g2d)
  {
    // Reading the container at every draw picks up strings set on it after this element was built.
    text = infoContainer.getString();
    super.draw(xOffset, yOffset, g2d);
  }
}
