/*
 * Describes how a field of a given data type is formatted, and offers static helpers that move
 * values between three forms: the typed value, the display string and a hidden compare string.
 * createFormatter picks a B2DataElementItem from the datatype literal, and convertValue parses
 * incoming strings back to typed values. getStringValue renders a value through that item, and
 * getCompareValue builds the compare string, for Datum by way of getStringValue. convertValue and
 * getCompareValue call equals on getDatatyp, so it must not be null there, and their Zahlen and
 * Datum branches also unbox or compare other getters.
 */
package de.ixnovo.Kai.pojo;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.logging.Level;

/**
 * Interface für Felddefinitionen
 */
public interface FeldDef {
	
	/**
	 * Expected literals are Schalter, Schlüssel, Zahlen, Text and Datum; any other value gets no
	 * formatter and passes through convertValue unchanged.
	 */
	String getDatatyp();
	
	/**
	 * Unboxed when Text values are truncated and when Zahlen compare strings are built, so it must
	 * be set for those types.
	 */
	Integer getLen();
	
	/**
	 * Unboxed by createFormatter and getCompareValue for Zahlen, so null here throws
	 * NullPointerException.
	 */
	Boolean getWithsign();
	
	Boolean getWiththousandseparator();
	
	/**
	 * Compared with the literals 31.12.2004, 12.2004 and 2004 by calling equals on it, so Datum
	 * fields need a non-null format whenever a hidden or non-blank value arrives.
	 */
	String getDateformat();
	
	String getKeyformat();
	
	Integer getScale();
	
	Boolean getWithleadingzeroes();
	
	String getAlignment();
	
	String getFillchar();
	
	Boolean getBlankwhenzeroes();

	/**
	 * Example: a Schlüssel field with keyformat ALLE ZEICHEN, fillchar null and alignment links
	 * gets a key item with 'X', fill ' ' and alignment 2. Text and Datum get null, and
	 * getStringValue then falls back to plain string conversion.
	 */
	public static B2DataElementItem createFormatter(FeldDef def) {
		if("Schalter".equals(def.getDatatyp()))
			return new B2DataElementBooleanItem();
		else {
			// Only the first character of fillchar is used, and null or empty becomes a space; the
			// keyformat match ignores case but alignment must be exactly rechts.
			if("Schlüssel".equals(def.getDatatyp())) {
				// Ausrichtung: 1 = rechts, 2 = links
				return new B2DataElementKeyItem(
						def.getLen(),
						"alle Zeichen".equalsIgnoreCase(def.getKeyformat()) ? 'X' : '9',
						def.getFillchar() == null || def.getFillchar().length() == 0 ? ' ' : def.getFillchar().charAt(0), 
						"rechts".equals(def.getAlignment()) ? 1 : 2,
						def.getBlankwhenzeroes(), 
						false);
			}
			else if("Zahlen".equals(def.getDatatyp())) {
				// Vorzeichentyp: 1 = mit Vorzeichen, 0 = ohne
				return new B2DataElementDecimalItem(def.getLen(), 
						def.getScale(), 
						def.getWithsign() ? 1 : 0, 
						def.getWiththousandseparator(), 
						def.getWithleadingzeroes(), 
						def.getBlankwhenzeroes());
			}
			else {
				// Text, Datum and unknown types end up here.
				return null;
			}
		}
	}
	
	/**
	 * For Zahlen and Schalter only String inputs are converted; other objects and every non-hidden
	 * Datum value come back unchanged. hidden selects the compare-string parser instead of the
	 * display parser.
	 */
	public static Object convertValue(Object value, boolean hidden, FeldDef def, B2DataElementItem dataItem) {
		if (def.getDatatyp().equals("Zahlen")) {
			
			if (value instanceof String) {
				if (dataItem != null) {
					try {
						if (hidden)
							dataItem.fromCompareString(value.toString());
						else
							dataItem.fromExternalString(value.toString());

						// The cast assumes the decimal item createFormatter builds for Zahlen; any
						// failure, including a failed cast, is caught and yields null.
						return ((B2DataElementDecimalItem )dataItem).getContent();
					} catch (Exception ex) {
						// Logs only when the protocol level's intValue is at most that of WARNING,
						// then reports the bad input as null instead of throwing.
						if (B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue())
							B2Protocol.getInstance().printError(ex);
						return null;
					}
				}
				else {
					if (value.toString().isBlank())
						return BigDecimal.ZERO;
					else
						try {
							// Dots are treated as thousands separators and the comma as the
							// decimal point, so " 1.234,5 " becomes 1234.5 and 1.5 becomes 15.
							return new BigDecimal(value.toString().trim().replaceAll("\\.", "").replaceAll(",", "."));
						}
						catch (NumberFormatException ex) {
							if (B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue())
								B2Protocol.getInstance().printError(ex);
							return null;
						}
				}
			}
			
		} else if (def.getDatatyp().equals("Text")) {
			if (value != null) {
				String text = value.toString().trim();
				// Truncates the trimmed text to len, e.g. len 3 and " abcd" give abc; text within
				// len is returned as the original, untrimmed value.
				if (text.length() > def.getLen()) {
					text = text.substring(0, def.getLen());
					return text;
				} else {
					return value;
				}
			}
		} else if (def.getDatatyp().equals("Schalter")) {
			if (value instanceof String) {
				// dataItem must be non-null here; the result is true only if the item renders the
				// input as X, ignoring case.
				dataItem.fromExternalString(value.toString().trim());
				return "X".equalsIgnoreCase(dataItem.toExternalString());
			}
		} else if (def.getDatatyp().equals("Datum")) {
			// Reads back getCompareValue's layout: hidden 20041231 becomes 31.12.2004, 20041201
			// becomes 12.2004, and for 2004 only the first four characters remain. Shorter strings
			// throw StringIndexOutOfBoundsException.
			if (hidden && value instanceof String) {
				// im hidden-String ist alles immer gleich lang!
				if (def.getDateformat().equals("31.12.2004")) {
					String itemValue = (String) value;
					itemValue = itemValue.substring(6, 8) + "." + itemValue.substring(4, 6) + "." + itemValue.substring(0, 4);
					return itemValue;
				} else if (def.getDateformat().equals("12.2004")) {
					String itemValue = (String) value;
					itemValue = itemValue.substring(4, 6) + "." + itemValue.substring(0, 4);
					return itemValue;
				} else if (def.getDateformat().equals("2004")) {
					value = ((String) value).substring(0, 4);
				}
			}
		}
		return value;
	}
	
	/**
	 * With an item, the value goes in through the typed setter when both types match, otherwise
	 * through the display parser, and the rendered string is trimmed. Without an item or after an
	 * exception, null gives "", a BigDecimal uses toPlainString so 1E+3 prints 1000, and anything
	 * else gives its trimmed toString.
	 */
	public static String getStringValue(Object value, B2DataElementItem dataItem) {
		if (dataItem != null) {
			String itemValue = "";
			try {
				
				if(value instanceof BigDecimal && dataItem instanceof B2DataElementDecimalItem)
					((B2DataElementDecimalItem) dataItem).setContent((BigDecimal) value);
				else if(value instanceof Boolean && dataItem instanceof B2DataElementBooleanItem)
					((B2DataElementBooleanItem) dataItem).setContent((Boolean) value);
				else				
					dataItem.fromExternalString(value == null ? "" : value.toString());
				
				itemValue = dataItem.toExternalString();
				itemValue = itemValue.trim();
				return itemValue;
			} catch (Exception ex) {
				if (B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue())
					B2Protocol.getInstance().printError(ex);
			}
		}
		
		// ohne dataItem oder bei Fehler den Wert direkt als String zurückgeben
		String itemValue = value == null ? "" : value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : value.toString().trim();
		return itemValue;
	}
	
	/**
	 * Wandelt einen Wert in einen "hidden-ITEM-Durchsuchbaren" String um.
	 * 
	 * um "Zahlen" zu finden, sind die immer von Anfang der Zahl "hidden-Itemlänge" groß
	 * also zB bei "300" wird "000000000000300" draus
	 * 
	 * zum durchsuchen geht dann sortierter, aufsteigender Binärvergleich der Strings von vorn nach hinten.
	 * 
	 * Bei negativen Zahlen muß in das hidden-Item ein großes Offset abgespeichert werden, da sonst die Sortierung "rückwärts" geht.
	 * also zB -40 -> +1000000 - 40 =  000000000999960
	 * 
	 * @param value
	 * @param dataItem
	 * @return 
	 */
	public static String getCompareValue(Object value, FeldDef def, B2DataElementItem dataItem) {
		
		// Unlike convertValue, an unparsable string here throws NumberFormatException, and a
		// non-BigDecimal object throws a RuntimeException.
		if (def.getDatatyp().equals("Zahlen")) {
			Object bd;
			if (value instanceof String) {
				if (value.toString().isBlank())
					bd = BigDecimal.ZERO;
				else
					bd = new BigDecimal(value.toString().trim().replaceAll("\\.", "").replaceAll(",", "."));
			}
			else if (value == null)
				bd = BigDecimal.ZERO;
			else
				bd = value;
			
			/**
			 * jetzt den Dezimalwert in den hidden-String umwandeln.
			 * Um sortieren zu können, konvertieren wir "300" entsprechend Länge in "000000000000300"
			 */
			if(!(bd instanceof BigDecimal))
				throw new RuntimeException("compareValue nicht kompatibel: " + value);
			
			// Only the unscaled digits are kept, so 12.34 and 1.234 both give 1234; values must
			// share one scale for their compare strings to line up.
			BigInteger unscaled = ((BigDecimal) bd).unscaledValue();
			if(def.getWithsign()) {
				// Adds 10 to the power len to the unscaled value: with len 6, -40 gives 999960 and
				// 40 gives 1000040.
				long offset = (long) (Math.pow(10, def.getLen()));
				return "" + (offset+unscaled.intValue());
			} else {
				return B2Convert.fillLeft(unscaled.toString(), def.getLen(), '0');
			}
		}
		else if (def.getDatatyp().equals("Datum")) {
			
			// The date is first rendered in display form and then rearranged to yyyyMMdd:
			// 31.12.2004 becomes 20041231, 12.2004 becomes 20041201 and 2004 becomes 20040101. A
			// string of unexpected length is returned as rendered.
			String compareValue = getStringValue(value, dataItem);
			
			// datum kommen immer als String vom B2DataElementItem!
			if (!compareValue.isBlank()) {
				if (def.getDateformat().equals("31.12.2004")) {
					if (compareValue.length() == 10)
						compareValue = compareValue.substring(6, 10) + compareValue.substring(3, 5) + compareValue.substring(0, 2); // yyyyMMdd für die Datumssuche
				} else if (def.getDateformat().equals("12.2004")) {
					if (compareValue.length() == 7)
						compareValue = compareValue.substring(3, 7) + compareValue.substring(0, 2) + "01";
				} else if (def.getDateformat().equals("2004")) {
					if (compareValue.length() == 4)
						compareValue += "0101";
				}
			}
			return compareValue;
			
		} else {
			// Text, Schalter, Schlüssel and unknown types compare by their trimmed display string.
			return getStringValue(value, dataItem);
		}
	}
}
