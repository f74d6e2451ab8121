/*
 * Holds one font and applies it to a Graphics2D on request.
 */
package de.ixnovo.javaPrint;

import java.awt.Font;
import java.awt.Graphics2D;

public class B2Context
{
  public Font font;

  public B2Context(Font font)
  {
    this.font = font;
  }

  public void apply(Graphics2D g2) { g2.setFont(font); }
}
