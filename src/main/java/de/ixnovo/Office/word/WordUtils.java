package de.ixnovo.Office.word;

import java.math.BigDecimal;

public abstract class WordUtils {
  /**
   * Maps each character to exactly one, so the length is kept. Types 29 and 30 are
   * Character.INITIAL_QUOTE_PUNCTUATION and FINAL_QUOTE_PUNCTUATION. U+201E is opening
   * punctuation, not an initial quote, so it needs its own test.
   */
  public static String convertQuotationMarks(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int n = 0; n < s.length(); n++) {
      char c = s.charAt(n);
      int type = Character.getType(c);
      // Anfangs- und Schlusszeichen der Interpunktion (Type 29 / 30) werden zu ASCII U+0022
      if (type == 29 || type == 30)
        sb.append("\"");
        // – wird in - umgewandelt
      else if (c == '\u2013') {
        sb.append("-");
        // typografische Anführungszeichen
      } else if (c == '\u201c' || c == '\u201e')
        sb.append("\"");
      else
        sb.append(c);
    }
    return sb.toString();
  }

  /**
   * convert to real type
   */
  public static Object convertToRealType(String _val) {
    String val = _val;
    // test ob boolean
    if (val == null)
      return null;
    if (val.equalsIgnoreCase("true"))
      return Boolean.TRUE;
    if (val.equalsIgnoreCase("false"))
      return Boolean.FALSE;
    if (val.isEmpty())
      return null;

    Object retval = val;
    // German notation: dots are thousands separators and the comma is the decimal point, so
    // "1.234,5" gives 1234.5.
    try {
      // test auf Number
      BigDecimal decVal = new BigDecimal(val.trim().replaceAll("\\.", "").replaceAll(",", "."));
      // keine Fehler - dann liefere Zahl
      retval = decVal;
    } catch (Exception e) {
      // dann nicht eine Zahl mit Tausendertrennzeichen, dann ohne nochmal
      try {
        retval = new BigDecimal(val.trim());
      } catch (Exception ee) {
      }
    }
    return retval;
  }

  /**
   * Konvertiert den Wert auf den erwarteten Datentyp. Wirft eine Exception, wenn die Konvertierung scheitert.
   */
  public static Object convertTo(Object inputValue, Class dataTypeExpected) {
    String text = "";
    try {
      Class dataTypeProvided = inputValue.getClass();
      if (dataTypeProvided == dataTypeExpected) {
        return inputValue;
      } else if (inputValue instanceof BigDecimal) {
        BigDecimal bigDecimal = (BigDecimal) inputValue;
        if (dataTypeExpected == Integer.TYPE) {
          // intValue drops the fraction, so 2.9 becomes 2.
          return bigDecimal.intValue();
        }
      } else if (inputValue instanceof String) {
        if (dataTypeExpected == Integer.TYPE) {
          return Integer.valueOf(inputValue.toString());
        } else if (dataTypeExpected == BigDecimal.class) {
          return new BigDecimal(inputValue.toString());
        }
      } else if (inputValue instanceof Boolean) {
        if (dataTypeExpected == Boolean.TYPE) {
          return (Boolean) inputValue;
        }
      }

      // nichts getroffen, Fehler
    } catch (Exception ex) {
      // The parse error's message is appended to the thrown message.
      text = "(" + ex.getMessage() + ")";
    }
    throw new RuntimeException(
        "Konvertierung fehlgeschlagen: " + inputValue.getClass().getName() + " => " + dataTypeExpected.getName()
            + text);
  }

}
