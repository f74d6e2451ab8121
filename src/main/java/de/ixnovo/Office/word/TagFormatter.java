/*
 * Turns a short behaviour string into a DecimalFormat plus optional unit, sign and decimal-place
 * settings, then formats BigDecimal values with them. The string is either "@" followed by a raw
 * pattern, a unit letter E, T, M or % followed by optional digits and a trailing + or -, or
 * otherwise a raw pattern on its own. merge fills unset settings from a default formatter, and
 * format then applies sign, unit scaling and pattern, rounding half up.
 */
package de.ixnovo.Office.word;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Formatiert Zahlen ähnlich wie die Excel-Formatierung
 */
public class TagFormatter {
	
	/**
	 * Grouping pattern without a fraction, used as the base for unit codes.
	 */
	private static String standardDecimalFormat = "###,###,###,###,##0";
	private static String standardDecimalFormatWithFraction = "###,###,###,###,##0.00";
	public static TagFormatter standardDecimalFormatter = new TagFormatter(standardDecimalFormat);
	public static TagFormatter standardDecimalFormatterWithFraction = new TagFormatter(standardDecimalFormatWithFraction);

	private DecimalFormat format;
	private Character vorzeichen;
	private Character einheit;
	private Integer nachkomma;
	
	/**
	 * Leaves the format null; format() needs one before use, for example set through merge.
	 */
	public TagFormatter() {
		this.format = null;
		this.einheit = null;
		this.vorzeichen = null;
		this.nachkomma = null;
	}
	
	/**
	 * Shares the other formatter's DecimalFormat object rather than creating a new one.
	 */
	public TagFormatter(TagFormatter other) {
		this.format = other.format;
		this.vorzeichen = other.vorzeichen;
		this.einheit = other.einheit;
		this.nachkomma = other.nachkomma;
	}

	public TagFormatter(String behavior) {
		this();
		// An empty or blank string makes charAt(0) throw StringIndexOutOfBoundsException.
		behavior = behavior.trim();
		char ch;
		
		if (behavior.startsWith("@"))
			this.format = new DecimalFormat(behavior.substring(1));
		else if ("ETM%etm".indexOf(ch = behavior.charAt(0)) != -1) {
			// EINHEIT-VZ-NACHKOMMA 
			behavior = behavior.toUpperCase();
			// Example "t2-": the unit becomes T, the sign '-' is stripped from the end, and "2"
			// remains as the number of decimal places, giving the pattern ###,###,###,###,##0.00.
			// A sign without digits, such as "T+", leaves an empty string, which fails
			// Integer.valueOf and throws IllegalArgumentException.
			einheit = behavior.charAt(0);
			if (behavior.length() > 1) {
				behavior = behavior.substring(1);
				ch = behavior.charAt(behavior.length()-1);
				if ("+-".indexOf(ch) != -1) {
					this.vorzeichen = ch;
					behavior = behavior.substring(0, behavior.length()-1);
				}
				try {
					nachkomma = Integer.valueOf(behavior);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Ungültige Anzahl Nachkommastellen: " + behavior);
				}
			}
			StringBuffer sb = new StringBuffer();
			sb.append(standardDecimalFormat);
			if (nachkomma != null && nachkomma > 0) {
				sb.append(".");
				for (int i=0; i<nachkomma; i++)
					sb.append("0");
			}
			this.format = new DecimalFormat(sb.toString());
		}
		
		// Reached for strings that start with neither "@" nor a unit letter; the whole string is
		// used as the pattern.
		if (this.format == null)
			this.format = new DecimalFormat(behavior);
		
		this.format.setRoundingMode(RoundingMode.HALF_UP);
	}

	/**
	 * Falls beim Default-TagFormatter eine Einstellung gesetzt wurde, die im aktuellen Formatter nicht gesetzt wurde, so wird diese Einstellung des DefaultFormatters übernommen.
	 * @param other
	 */
	public void merge(TagFormatter other) {
		if (this.format == null)
			this.format = other.format;
		if (this.einheit == null)
			this.einheit = other.einheit;
		if (this.vorzeichen == null)
			this.vorzeichen = other.vorzeichen;
		if (this.nachkomma == null)
			this.nachkomma = other.nachkomma;
	}
	
	/**
	 * Gibt die Zahl als an Geld angelehnten String formatiert zurück.
	 * @param obj
	 */
	public String format(Object obj) {
		if (obj == null)
			return "";
		else if (obj instanceof BigDecimal) {
			BigDecimal result = (BigDecimal) obj;
			// Vorzeichen
			if (this.vorzeichen != null) {
				// '+' prints the magnitude, while '-' flips the sign, so 5 prints as -5 and -5
				// prints as 5.
				if (vorzeichen.charValue() == '+')
					result = result.abs();
				else if (vorzeichen.charValue() == '-')
					result = result.negate();
			}
			// Einheit
			if (this.einheit != null) {
				// Dividing by a power of ten always terminates, so the exact divide cannot throw.
				// Example: 1234567.891 with "T2" becomes 1234.567891 and prints as 1,234.57 with
				// the default locale's separators. E has no branch and leaves the value unchanged.
				if (einheit.charValue() == 'T')
					result = result.divide(new BigDecimal(1000));
				else if (einheit.charValue() == 'M')
					result = result.divide(new BigDecimal(1000000));
				else if (einheit.charValue() == '%')
					result = result.multiply(new BigDecimal(100));
			}
			return this.format.format(result);
		} else
			throw new RuntimeException("Daten vom Typ " + obj.getClass().getName() + " werden nicht unterstützt.");
	}

	public char getEinheit() {
		// E is reported when no unit is set.
		return this.einheit == null ? 'E' : this.einheit.charValue();
	}

	public int getNachkomma() {
		return this.nachkomma == null ? 0 : this.nachkomma.intValue();
	}

	@Override
	public String toString() {
		return "TagFormatter [format=" + format + ", vorzeichen=" + vorzeichen + ", einheit=" + einheit + ", nachkomma=" + nachkomma + "]";
	}
}
