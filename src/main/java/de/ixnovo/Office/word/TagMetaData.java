/*
 * Parses a tag's text into a name and the settings for rendering its value: default value,
 * formatter, visibility, the NN and NP flags, suffix, highlight color and named parameters.
 * extractTagNameAndFormat splits off the name. The constructor puts the parent's default and
 * format entries ahead of the tag's own entries, so the own entries, read later, override them. A
 * parse failure is stored and rethrown by the getters for the default value, formatter and
 * parameters. merge fills still-empty settings from another instance.
 */
package de.ixnovo.Office.word;

import de.ixnovo.Basics.B2Protocol;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagMetaData implements Cloneable {
  /**
   * TAG takes the shortest prefix ending at a ';' or at a parenthesized part (greedy up to the
   * last ')'), and PARAM takes the rest: for "f(a;b);X", TAG is "f(a;b)" and PARAM is ";X".
   */
  private static Pattern EXTRACT_PATTERN = Pattern.compile("(?<TAG>.*?(;|\\(.*\\)))(?<PARAM>.*)");
  private String tagName = null;
  private Object defaultValue = null;
  private TagFormatter formatter = null;
  /**
   * Set when an entry fails to parse or the parent's getters throw; getDefaultValue, getFormatter
   * and getParameter then throw it instead of returning.
   */
  private IllegalArgumentException formatterException = null;
  private Object visibility = Boolean.TRUE;
  private Boolean neunummerierung = null;
  private Boolean nullpositionen = null;
  private String suffix = null;
  private String highlightColor = null;
  private Map parameter = null;

  public TagMetaData(String tagFormat) {
    this(tagFormat, null);
  }

  public TagMetaData(String tagFormat, TagMetaData parent) {

    String[] x = extractTagNameAndFormat(tagFormat);
    tagName = x[0];
    suffix = "";

    StringBuffer buf = new StringBuffer();
    // Parent entries go into the buffer first, so an own D or format entry read later replaces
    // them; a failure stored in the parent is kept here, so this tag fails the same way on access.
    if (parent != null) {
      suffix = parent.getSuffix();
      TagFormatter pformat = null;
      try {
        Object defVal = parent.getDefaultValue();
        if (defVal != null) {
          buf.append("D").append(parent.getDefaultValue()).append(";");
        }
        pformat = parent.getFormatter();
      } catch (IllegalArgumentException e) {
        formatterException = e;
      }
      if (pformat != null) {
        buf.append(pformat.getEinheit());
        buf.append(pformat.getNachkomma());
        buf.append(";");
      }
    }
    if (x.length > 1)
      buf.append(x[1]);

    parameter = new LinkedHashMap();
    // A ";" inside a value pattern <$...$> does not split the entries.
    String[] str = buf.toString().split(";(?![^<]*\\$>)", -1);
    for (String s : str) {
      // entferne Whitespaces am Anfang und Ende

      s = s.trim();

      if (s.isEmpty())
        continue;

      try {
        // Prefixes are tested on the upper-cased copy; default, format, visibility and parameter
        // values come from the original text, while suffix and highlight come from the upper-cased
        // copy.
        String p = s.toUpperCase();

        // default

        if (p.startsWith("D")) {
          setDefaultValue(s.substring(1));
        }

        // format

        else if ("@ETM%".indexOf(p.charAt(0)) != -1) {
          formatter = new TagFormatter(s);
        }

        // visibility

        else if (p.matches("^V:.+")) {
          visibility = s.substring(2);
        }

        // Neunummerierung

        else if (p.matches("^!??(NN)$")) {
          // "NN" gives true and "!NN" false; any other entry starting with '!' falls through to
          // the unknown-prefix error.
          neunummerierung = !p.startsWith("!");
        }

        // Nullpositionen

        else if (p.matches("^!??(NP)$")) {
          nullpositionen = !p.startsWith("!");
        }

        // Suffix

        else if (p.startsWith("S")) {
          suffix = p.substring(1);
        }

        // Highlight

        else if (p.startsWith("H")) {
          // An empty "H" entry leaves the color null; otherwise "hYellow" is stored as "yellow".
          highlightColor = p.substring(1);
          if (highlightColor != null && highlightColor.isEmpty())
            highlightColor = null;
          else
            highlightColor = highlightColor.toLowerCase();
        }

        // Parameter

        else if (p.startsWith("P")) {
          // Names are upper-cased, so "Pa=1" followed by "PA=2" throws; an entry without '='
          // stores null, and "1.234,5" becomes the BigDecimal 1234.5.
          String[] param = s.split("=", 2);
          param[0] = param[0].trim();
          String name = param[0].substring(1).toUpperCase();
          if (parameter.containsKey(name)) {
            throw new Exception("Parameter " + name + " mehrfach angegeben.");
          }
          parameter.put(name, param.length > 1 ? WordUtils.convertToRealType(WordUtils.convertQuotationMarks(param[1].trim())) : null);
        }

        // unbekanntes Prefix

        else {
          throw new Exception("Prefix \"" + p.charAt(0) + "\" nicht zulässig.");
        }

      } catch (Exception e) {
        // A failing entry is logged, the formatter is reset to a default TagFormatter, and the
        // error is recorded; parsing then stops, so later entries are ignored.
        B2Protocol.getInstance().error(e);

        // Fehler in der Formatdefinition
        formatter = new TagFormatter();
        formatterException = new IllegalArgumentException("Parameter ungültig: " + s + ", " + e.getMessage(), e);
        break;
      }
    }

    // optimieren: evtl. alle _S_S_S entfernen

    if (suffix != null && !suffix.isEmpty()) {
      // Rebuilds the suffix from its _B/_S pieces, dropping a marker followed directly by '_' or
      // by nothing: "_S_S_B2" becomes "_B2"; text from the first piece not starting with _B or _S
      // onward is not kept.
      String s = suffix;
      StringBuffer sb = new StringBuffer();
      while (!s.isEmpty() && (s.startsWith("_B") || s.startsWith("_S"))) {
        String h = s.substring(0, 2);
        s = s.substring(2);
        int n = s.indexOf("_");
        if (n == -1)
          n = s.length();
        if (n > 0) {
          sb.append(h);
          sb.append(s.substring(0, n));
          s = s.substring(n);
        } else if (n == -1) break;
      }
      s = sb.toString();
      suffix = s;
    }
  }

  /**
   * Fills only settings still null here, copies or merges the source's formatter, and adds
   * parameters whose names are not yet present; the source's fields are read directly, so its
   * stored failure is not thrown.
   */
  public void merge(TagMetaData source) {
    if (tagName == null)
      tagName = source.tagName;
    if (defaultValue == null)
      defaultValue = source.defaultValue;
    TagFormatter sourceFmt = source.formatter;
    if (sourceFmt != null) {
      if (formatter == null)
        formatter = new TagFormatter(source.formatter);
      else
        formatter.merge(sourceFmt);
    }
    if (visibility == null)
      visibility = source.visibility;
    if (neunummerierung == null)
      neunummerierung = source.neunummerierung;
    if (nullpositionen == null)
      nullpositionen = source.nullpositionen;
    if (suffix == null)
      suffix = source.suffix;
    for (Map.Entry e : (Set<Map.Entry>) source.parameter.entrySet()) {
      if (!parameter.containsKey(e.getKey())) {
        parameter.put((String) e.getKey(), e.getValue());
      }
    }
  }

  public String getTagName() {
    return tagName;
  }

  public Object getDefaultValue() {
    if (formatterException != null)
      throw formatterException;
    return defaultValue;
  }

  /**
   * Empty text stays an empty string; otherwise quotes are normalized, "true"/"false" become
   * Boolean and numeric text becomes a BigDecimal, e.g. "12,5" gives 12.5.
   */
  private void setDefaultValue(String defaultValue) {
    if (defaultValue.isEmpty()) {
      this.defaultValue = "";
    } else
      try {
        this.defaultValue = WordUtils.convertToRealType(WordUtils.convertQuotationMarks(defaultValue));
      } catch (NumberFormatException e) { // konnte nicht zu einer Zahl umgewandelt werden
        this.defaultValue = defaultValue;
      }
  }

  /**
   * Liefert das Suffix
   */
  public String getSuffix() {
    return suffix;
  }

  /**
   * Liefert die Hochlight-Farbe
   */
  public String getHighlight() {
    return highlightColor;
  }

  public TagFormatter getFormatter() {
    if (formatterException != null)
      throw formatterException;
    else
      return formatter;
  }

  public Map getParameter() {
    if (formatterException != null)
      throw formatterException;
    else
      return parameter;
  }

  @Override
  public String toString() {
    return "TagMetaData [tagName=" + tagName + ", defaultValue=" + defaultValue + ", format=" + formatter
        + ", visibility=" + visibility + "]";
  }


  public static String[] extractTagNameAndFormat(String tagWithFormatInfo) {
    String s = tagWithFormatInfo;

    // check für alte Tags

    if (s.startsWith("$$") && s.endsWith("$$"))
      s = s.substring(2, s.length() - 2);

    if (s.startsWith("<$") && s.endsWith("$>"))
      s = s.substring(2, s.length() - 2);

    if (s.startsWith("{") && s.endsWith("}"))
      s = s.substring(1, s.length() - 1);

    if (s.contains(";")) {

      // Maskierungen erzeugen für die Stellen, die in einer RunValue vorkommen

      Matcher m;
      // Value patterns are swapped for <#i#> placeholders so semicolons inside them do not split
      // the tag. The matcher is rebuilt after each swap because the offsets change. The name and
      // the entries get the originals back.
      m = RunCollector.getValuePatternMatcher(s);

      int i = 0;
      Map set = new HashMap();
      while (m.find()) {
        i++;
        String key = "<#" + i + "#>";
        set.put(key, s.substring(m.start(), m.end()));
        s = s.substring(0, m.start()) + key + s.substring(m.end());
        m = RunCollector.getValuePatternMatcher(s);
      }

      String[] param;
      Matcher matcher = EXTRACT_PATTERN.matcher(s);
      // For "Name;EUR2;D0", TAG is "Name;" and PARAM is "EUR2;D0", giving the name "Name" and the
      // format "EUR2;D0"; an empty PARAM yields only the name.
      if (matcher.find()) {
        String tag = matcher.group("TAG");
        if (tag.endsWith(";"))
          tag = tag.substring(0, tag.length() - 1);
        String p = matcher.group("PARAM");
        if (p.startsWith(";"))
          p = p.substring(1);
        if (p.isEmpty())
          param = new String[]{tag};
        else
          param = new String[]{tag, p};
      } else {
        // Reached when masking hid every ';' and no parentheses remain; the text is then split at
        // its first ';'.
        param = s.split(";", 2);
      }

      param[0] = param[0].trim();
      // Only the final '?' is removed: "Name??" becomes "Name?".
      if (param[0].endsWith("?")) {
        param[0] = param[0].substring(0, param[0].lastIndexOf("?"));
      }
      param[0] = param[0].trim();

      // und auflösen
      String[] finalParam = param;
      // "<#1#>" cannot match inside "<#10#>", because the '#' after the digit is part of the key.
      set.forEach((BiConsumer<String, String>) (k, v) -> {
        for (int j = 0; j < finalParam.length; j++)
          finalParam[j] = finalParam[j].replace(k, v);
      });

      return finalParam;
    }
    s = s.trim();
    s = s.endsWith("?") ? s.substring(0, s.lastIndexOf("?")) : s;
    return new String[]{s};
  }


}
