/*
 * Keeps a per-thread counter wider than a long, held as two long groups that each count up to
 * eighteen nines; increment carries from the low group into the high one, and getID prints both
 * groups as one zero-padded string.
 */
package de.ixnovo.Basics;

import java.util.Arrays;

/**
 * Fortlaufende Nummer groesser als long.
 */
public class B2SuperLong {
  private static ThreadLocal instance = new ThreadLocal() {
    @Override
    protected synchronized B2SuperLong initialValue() {
      return new B2SuperLong();
    }
  };
  /**
   * Index 0 is the low group and index 1 the high group.
   */
  private long[] longs = new long[2];
  private long longMax = 999999999999999999L;
  private char[] nulls;

  public static B2SuperLong getInstance() {
    return (B2SuperLong) instance.get();
  }

  private B2SuperLong() {
    String max = "" + longMax;
    nulls = new char[max.length()];
    Arrays.fill(nulls, '0');
  }

  /**
   * Weiterzaehlen.
   *
   * @return Zaehlerstand als String.
   */
  public String increment() {
    for (int i = 0; i < longs.length; i++) {
      // A full low group resets to 0 and carries, e.g. {999999999999999999, 0} becomes {0, 1}; a
      // full high group throws.
      if (longs[i] >= longMax) {
        if (i == longs.length - 1)
          throw new RuntimeException("B2SuperLong: out of range!!!");
        else
          longs[i] = 0;
      } else {
        longs[i]++;
        break;
      }
    }
    return getID();
  }

  /**
   * Zaehlerstand als String.
   *
   * @return Zaehlerstand als String.
   */
  public String getID() {
    StringBuffer sb = new StringBuffer();
    for (int i = longs.length - 1; i >= 0; i--) {
      String nr = "" + longs[i];
      // Each group is padded to 18 digits, high group first, so the ID has 36 characters.
      sb.append(new String(nulls, 0, nulls.length - nr.length()) + nr);
    }
    return sb.toString();
  }

}
