/*
 * Repeats a string count times; it returns the input itself for one copy, an empty string for zero
 * copies or an empty input, and rejects a negative count.
 */
package de.ixnovo.Kai;

public abstract class Methods$$ExternalSyntheticBackport0 {
   public static String repeatString(String s, int count) {
      if (count < 0) {
         throw new IllegalArgumentException("count is negative: " + count);
      } else {
         int len = s.length();
         if (count != 0 && len != 0) {
            if (count == 1) {
               return s;
            } else if (s.length() > Integer.MAX_VALUE / count) {
               throw new OutOfMemoryError("Repeating " + s.length() + " bytes String " + count + " times will produce a String exceeding maximum size.");
            } else {
               StringBuilder sb = new StringBuilder(len * count);

               for(int i = 0; i < count; ++i) {
                  sb.append(s);
               }

               return sb.toString();
            }
         } else {
            return "";
         }
      }
   }
}
