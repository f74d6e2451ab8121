/*
 * Base for positioned drawing elements: x and y coordinates, a height that starts at zero, and a
 * splittable flag that starts true.
 */
package de.ixnovo.javaPrint;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

public abstract class B2Draw
{
  public int x;
  public int y;
  private static int dpi = GraphicsEnvironment.isHeadless() ? 96 : Toolkit.getDefaultToolkit().getScreenResolution();
  protected int height = 0;
  public boolean splittable = true;

  public int getHeight()
  {
    return height;
  }
}
