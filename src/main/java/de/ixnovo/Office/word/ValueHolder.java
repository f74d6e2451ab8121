/*
 * Turns a tag's value into a stored value and a display text, unwrapping formula results to their
 * native value and replacing format errors, exceptions and missing values with marker texts. Tag
 * name and formatter come from the TagMetaData, whose stored parse failure is thrown out of the
 * constructor.
 */
package de.ixnovo.Office.word;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FormelParserElement;
import de.ixnovo.Exceptions.NullValueException;

import java.math.BigDecimal;

public class ValueHolder {
  private final String includeName;
  private final String tagName;
  private final TagFormatter formatter;
  private final boolean highlight;
  private final boolean defaultValue;
  private final Object value;
  private final String stringValue;


  public ValueHolder(String includeName, TagMetaData tmd, Object v, boolean suchein, boolean highlight, boolean defaultValue, boolean isListe) {
    this.includeName = includeName;
    tagName = tmd == null ? null : tmd.getTagName();
    formatter = tmd != null ? tmd.getFormatter() : null;
    this.highlight = highlight;
    this.defaultValue = defaultValue;

    if (v instanceof FormelParserElement) {
      FormelParserElement el = (FormelParserElement) v;
      // erzwinge Konvertierung
      el.asString();
      v = el.asNativeValue();
    }

    String ss = null;
    if (v instanceof BigDecimal) {
      try {
        // Without a tag formatter the standard decimal format is used; on a format failure, what
        // B2Utils.getCause returns becomes the value and "#FORMAT: <tag>" the text.
        ss = formatter != null ? formatter.format(v) : TagFormatter.standardDecimalFormatter.format((BigDecimal) v);
      } catch (IllegalArgumentException e) {
        v = B2Utils.getCause(e);
        ss = "#FORMAT: " + tagName;
      }
    } else if (v instanceof Throwable) {
      ss = "#ERROR: " + tagName + " - " + ((Throwable) v).getMessage();
    } else if (v == null) {
      // In a list a null value stays null, so isError is false although the text is "#NOVALUE:
      // <tag>"; elsewhere the NullValueException makes it an error.
      if (!isListe)  // bei Listen wird v=null nicht als Fehler gemeldet
        v = new NullValueException("Keine Daten vorhanden.", tagName);
      ss = "#NOVALUE: " + tagName;
    } else {
      ss = v.toString();
    }

    value = v;
    stringValue = ss;
  }


  public Object getValue() {
    return value;
  }

  public boolean isHighlight() {
    return highlight;
  }

  public boolean isDefaultValue() {
    return defaultValue;
  }

  public boolean isError() {
    return value instanceof Throwable;
  }

  @Override
  public String toString() {
    return stringValue;
  }
}
