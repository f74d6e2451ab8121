package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * Diese Klasse erbt von der abstrakten Klasse B2DataElementNumericItem.
 * Sie bildet numerische Felder mit fester Anzahl Nachkommastellen ab;
 * der Wert wird unskaliert als long gehalten (max. 18 Stellen).
 */
public final class B2DataElementDecimalItem extends B2DataElementNumericItem {
	/**
	 * 2 (NonHank), wenn die System-Property "DecimalItem" fehlt oder "NonHank" ist
	 * bzw. nicht gelesen werden darf, sonst 1 (Hank).
	 */
	static int decimalHankMode;
	
	static {
		// getProperty may throw SecurityException. The mode then falls back to 2, like a missing
		// property.
		try {
			if (System.getProperty("DecimalItem", "NonHank").equals("NonHank")) {
				decimalHankMode = 2;
			} else {
				decimalHankMode = 1;
			}
		} catch (SecurityException ex) {
			decimalHankMode = 2;
		}
	}

	/**
	 * der unskalierte wert. alle operationen wirken auf diesen wert.
	 * bei sign == 0 ist er nie negativ.
	 */
	private long myContent;

	/**
	 * Skalierung (0.00 -> 2)
	 * beim Setzen aus einem BigDecimal wird abgeschnitten (RoundingMode.DOWN)
	 */
	private int scale;

	/**
	 * 0: nur nicht negative Zahlen
	 * 1: Vorzeichen mit Minus belegt oder Leerzeichen
	 * 2: Vorzeichen durch C/D ausgedrückt (+/-)
	 * 3: Vorzeichen durch H/S belegt (+/-)
	 * 4: Vorzeichen durch +/- explizit belegt
	 * 5: Vorzeichen vorangestellt: '+' bei positiv, '-' bei negativ, Leerzeichen bei 0
	 */
	private int sign;

	/**
	 * Vorkommastellen werden mit Tausenderpunkten dargestellt
	 */
	private boolean thousandPoint;

	/**
	 * führende Nullen werden angezeigt
	 */
	private boolean leadingZeroes;

	/**
	 * bei Wert 0 leer anzeigen, eigenschaft "BlankWhenZero"
	 */
	private boolean blankWhenZero;

	/**
	 * angezeigte länge und skalierung.
	 */
	private int presLen;
	private int presScale;

	/**
	 * limit[n] = 10^n for n = 0..18, the largest power of ten a long holds.
	 */
	static private long[] limit = { 1, 10, 100, 1000, 10000, 100000, 1000000,
			10000000, 100000000, 1000000000, 10000000000L, 100000000000L,
			1000000000000L, 10000000000000L, 100000000000000L,
			1000000000000000L, 10000000000000000L, 100000000000000000L,
			1000000000000000000L };

	/**
	 * Standard-Konstruktor
	 */
	public B2DataElementDecimalItem() {
	}

	/**
	 * Konstruktor mit Länge, Skalierung und Vorzeichenart
	 * 
	 * @param	intLen	Länge des Feldes ohne Vorzeichenstelle (bei sign != 0
	 *					wird intern eine Stelle für das Vorzeichen ergänzt)
	 * @param	scale	Stellen nach dem Komma
	 * @param	sign 	wie mit dem Vorzeichen umgegangen wird, siehe Feld sign
	 */
	public B2DataElementDecimalItem(int intLen, int scale, int sign) {
		this(intLen, scale, sign, false, false);
	}

	/**
	 * Konstruktor mit Länge, Skalierung und Vorzeichenart sowie
	 * Darstellung von Tausenderpunkten und führenden Nullen.
	 * 
	 * @param	intLen	Länge des Feldes ohne Vorzeichenstelle (bei sign != 0
	 *					wird intern eine Stelle für das Vorzeichen ergänzt)
	 * @param	scale	Stellen nach dem Komma.
	 * @param	sign 	wie mit dem Vorzeichen umgegangen wird:
	 * 					Variante=0: 	nur Positive Zahlen
	 * 					Variante=1: 	Vorzeichen mit Minus belegt oder Leerzeichen
	 * 					Variante=2: 	Vorzeichen durch C/D ausgedrückt (+/-)
	 * 					Variante=3: 	Vorzeichen durch H/S belegt (+/-)
	 * 					Variante=4: 	Vorzeichen durch +/- explizit belegt
	 * 					Variante=5: 	Vorzeichen +/- vorangestellt, Leerzeichen bei 0
	 * @param	thousandPoint	Felder werden mit Tausenderpunkten dargestellt
	 * @param	leadingZeroes	führende Nullen werden angezeigt
	 */
	public B2DataElementDecimalItem(int intLen, int scale, int sign,
			boolean thousandPoint, boolean leadingZeroes) {
		this(intLen, scale, sign, thousandPoint, leadingZeroes, false);
	}

	public B2DataElementDecimalItem(int intLen, int scale, int sign,
			boolean thousandPoint, boolean leadingZeroes, boolean BlankWhenZero) {
		this();

		if (sign == 0)
			this.intLen = intLen; // ohne Vorzeichenstelle!
		else
			this.intLen = intLen + 1; // inkl. Vorz.
		// das Vorzeichen belegt in der internen Darstellung eine eigene Stelle

		this.scale = scale;
		this.sign = sign;
		this.thousandPoint = thousandPoint;
		this.leadingZeroes = leadingZeroes;
		this.blankWhenZero = BlankWhenZero;

		presLen = intLen;
		presScale = scale;

		// setContent branches on scale, so it must run after scale and sign are set.
		setContent(0);
	}

	/**
	 * Wandelt den Zahlenwert in die formatierte Anzeige um
	 * (Dezimalkomma ',', optional Tausenderpunkte '.', Vorzeichen je nach sign).
	 */
	public String toExternalString() {
		int arrayI = 0;

		int len = extLen();
		char[] retBuf = new char[len];
		Arrays.fill(retBuf, ' ');

		// bei 0 leer anzeigen (im Hank-Mode nur bei gesetztem myPAttribut)
		if (blankWhenZero) {
			// In Hank mode (decimalHankMode 1) a zero is blanked only when myPAttribut is not a
			// blank.
			if (myContent == 0 && (decimalHankMode == 2 || myPAttribut != ' ')) {
				return new String(retBuf);
			}
		}
		
		// 0: passt in presLen, 1: passt nur auf den Stellen der Tausenderpunkte, 2: zu groß
		int bereich = 0;
		// limit[n] is 10^n, so this checks whether the unscaled value fits in presLen digits.
		// presLen must stay at most 18.
		if (Math.abs(myContent) < limit[presLen]) {
			bereich = 0;
		} else {
			// Example: with presLen 7, presScale 2 and thousandPoint there is (7-2-1)/3 = 1 point
			// column. 12345678 (123456,78) misses limit[7] but fits limit[8], so it is shown with
			// the point column used as a digit (bereich 1).
			if (Math.abs(myContent) < limit[presLen + (thousandPoint ? (presLen -  presScale - 1) / 3 : 0)]) {
				bereich = 1;
			} else {
				bereich = 2;
			}
		}

		// ziffern des betrags
		char[] contentBuf = B2Convert.toChars(	Math.abs(myContent),
												(intLen - ((sign > 0)?1:0)) + ((bereich > 0 && thousandPoint)?((presLen - presScale - 1) / 3):0));
		// vorzeichen der varianten 2 bis 4 stehen am ende
		if (sign == 2) {
			// VORZEICHEN(SIGN)=2:"+"->"C","-"->"D"

			if (myContent >= 0) {
				// Decrementing len reserves the last column, so the digits are laid out left of
				// the sign character.
				retBuf[--len] = 'C';
			} else {
				retBuf[--len] = 'D';
			}

		}

		if (sign == 3) {
			// VORZEICHEN(SIGN)=3:"+"->"H","-"->"S"

			if (myContent >= 0) {
				retBuf[--len] = 'H';
			} else {
				retBuf[--len] = 'S';
			}

		}

		if (sign == 4) {
			// VORZEICHEN(SIGN)=4:"+"->"+","-"->"-"

			if (myContent >= 0) {
				retBuf[--len] = '+';
			} else {
				retBuf[--len] = '-';
			}

		}

		// The last scale digits of contentBuf are decimals. When presScale < scale, the surplus
		// trailing digits are dropped: with scale 3 and presScale 2, 1,234 shows as 1,23.
		int contentStart = contentBuf.length + presScale - scale;

		// kopier den anteil nach dem komma an das ende
		System.arraycopy(contentBuf, contentStart - presScale, retBuf,
				len - presScale, presScale);
		contentStart -= presScale;
		len -= presScale;

		// das ausgabefeld kann flexibel mit oder ohne komma sein!
		if (presScale > 0) {
			retBuf[--len] = ','; // komma
		}

		// führende nullen sollen durch leerzeichen ersetzt werden.
		if (!leadingZeroes) {
			// This stops before the last integer digit, so zero keeps its units digit and shows as
			// 0,00 rather than ,00.
			for (arrayI = 0; arrayI < contentStart - 1; arrayI++) {
				if (contentBuf[arrayI] == ' ')
					continue;
				if (contentBuf[arrayI] == '0')
					contentBuf[arrayI] = ' ';
				else
					break;
			}
		}

		// vorkommastellen von rechts nach links übertragen, ggf. mit
		// tausenderpunkten (alle 3 stellen); bei sign == 1 bleibt ganz links
		// eine stelle für das vorzeichen frei
		int kommaStellenZaehler = 0;
		arrayI = contentStart;
		int pos;
		while (true) {
			arrayI--;
			pos = len - 1;
			// A blank in contentBuf marks a replaced leading zero and ends the digits. With sign
			// 1, column 0 stays reserved for the sign.
			if ((sign == 1 && pos < 1) || (pos < 0) || (arrayI < 0) || (contentBuf[arrayI] == ' '))
				break;
			if (thousandPoint && bereich == 0) {
				// After three digits a point goes left of the next digit. That digit already
				// counts as the first of the new group, hence the counter restarts at 1.
				if (kommaStellenZaehler == 3) {
					retBuf[pos] = '.'; // tausende punkt
					len -= 2;
					kommaStellenZaehler = 1;
				} else {
					kommaStellenZaehler++;
					len = pos;
				}
			} else {
				len = pos;
			}
			retBuf[len] = contentBuf[arrayI];
		}

		// On exit pos is the column just left of the leftmost digit, so signs 1 and 5 sit directly
		// before the number, not at column 0.
		if (sign == 1) {
			if (myContent >= 0) {
				retBuf[pos] = ' ';
			} else {
				retBuf[pos] = '-'; // gibt das Vorzeichen dazu
			}
		}

		if (sign == 5) {
			// VORZEICHEN(SIGN)=5:"+"->"+","-"->"-", 0->" "
			if (myContent > 0) {
                retBuf[pos] = '+';
            } else if (myContent < 0) {
                retBuf[pos] = '-';
            } else {
                retBuf[pos] = ' ';
            }
		}

		// The '#' only marks the overflow. The digits behind it are still written.
		if (bereich == 2)
            retBuf[0] = '#';

		return new String(retBuf);
	}

	/**
	 * Umwandlung in einen internen String
	 */
	public String toInternalString() {
		if (sign == 0) {
			return toInternalStringFromAbsValue(Math.abs(myContent), intLen);
		} else if (myContent < 0) {
			return "-" + toInternalStringFromAbsValue(-myContent, intLen - 1);
		} else {
			return "+" + toInternalStringFromAbsValue(myContent, intLen - 1);
		}
	}

	/**
	 * Umwandlung in einen internen Vergleichs-String ohne Vorzeichen;
	 * vorzeichenbehaftete Werte werden dazu um limit[intLen - 1] verschoben.
	 */
	public String toCompareString() {
		if (sign == 0) {
			return toInternalStringFromAbsValue(Math.abs(myContent), intLen);
		} else {
			// Shifting by 10^(intLen-1) puts negatives below positives, so equal-length strings
			// sort like numbers. For example, with intLen 4, -5 becomes 995 and +5 becomes 1005.
			// Math.abs has no effect while |myContent| < limit[intLen-1].
			return toInternalStringFromAbsValue(Math.abs(myContent
					+ limit[intLen - 1]), intLen);
		}
	}

	/** Konstruktion aus einem Vergleichsstring 
	 * @param aString
	 */
	public void fromCompareString(String aString) {
		String s = aString.trim();
		if (sign == 0 || s.isEmpty()) {
			fromInternalString(s); // Blanks reichen, sie liefern 0
		} else {
			final long v = Long.parseLong(s);
			// This reverses toCompareString: 1005 - 1000 = 5 gives "+5", and 995 gives "-5".
			// Non-numeric text throws NumberFormatException here, and it is not caught.
			final long val = v - limit[intLen - 1];
			s = (val < 0 ? "-" : "+") + Math.abs(val);
			fromInternalString(s);
		}
		
	}
	/**
	 * Wandle einen formatierten String zurück in den internen Wert.
	 * für das Vorzeichen gibt es Synonyme (+/C/H und -/D/S)
	 *
	 */
	public void fromExternalString(String aString) {
		beforeChanged();
		String s1, content = "";
		boolean hatPlus = false, hatMinus = false, hatZahl = false;

		// nulle es?
		s1 = aString.trim();
		// Blank input leaves contentIsNull true while the value becomes 0.
		contentIsNull = (s1.equals(""));

		if (aString.trim().equals("")) { // leere eingabe wird zu 0
			myContent = 0;
			isNull = false;

			afterChanged();
			return;
		}

		// zerlege den Puffer anhand der Vorzeichen-Zeichen
		String parts[] = B2Convert.parseArgs(aString, "-+SHDC", true);

		for (int i = 0; i < parts.length; i++) {
			s1 = parts[i].trim();
			if (s1.equals(""))
                continue;

			// Only the first sign token counts, and only when sign > 0. Otherwise a sign character
			// is taken as number text, so "-5" on an unsigned field, or "5-5", throws.
			if ((sign > 0)
					&& (!hatPlus)
					&& (!hatMinus)
					&& (((s1.equals("+")) || (s1.equals("C")) || (s1
							.equals("H")))))
				hatPlus = true;
			else if ((sign > 0) && (!hatPlus) && (!hatMinus)
					&& (((s1.equals("-")) || (s1.equals("D")) || (s1
							.equals("S")))))
				hatMinus = true;
			else {
				if (hatZahl)
					throw new RuntimeException(
							"falsche numerische Eingabe >" + aString + "<");
				content = s1;
				hatZahl = true;
			}
		}

		// trenne vor- und nachkommateil
		String strVorKomma = "", strNachKomma = "";
		boolean hatKomma = false, hatNachKomma = false;
		parts = B2Convert.parseArgs(content, ",", true);

		for (int i = 0; i < parts.length; i++) {
			if (!hatKomma) {
				if (parts[i].equals(","))
					hatKomma = true;
				else
					strVorKomma = parts[i];
			} else {
				// A second comma throws here.
				if (hatNachKomma)
					throw new RuntimeException(
							"falsche numerische Eingabe >" + aString + "<");
				strNachKomma = parts[i];
				hatNachKomma = true;
			}
		}

		String strTmp = "";

		// zerlege den Vorkommateil anhand der Tausenderpunkte;
		// jede Gruppe nach der ersten muss genau 3 Stellen haben
		parts = B2Convert.parseArgs(strVorKomma, ".", false);

		boolean erst = false;
		for (int i = 0; i < parts.length; i++) {
			if (!erst) {
				erst = true;

				// The first group may have up to 3 digits (any count without points), and every
				// later group exactly 3. "1.234" and "1234" pass, while "1.23" and "1234.567"
				// throw. Points are accepted even when thousandPoint is false.
				if ((parts[i].length() <= 3) || (parts.length == 1))
					strTmp = strTmp.concat(parts[i]);
				else
					throw new RuntimeException(
							"falsche numerische Eingabe >" + aString + "<");

			} else if (parts[i].length() == 3)
				strTmp = strTmp.concat(parts[i]);
			else
				throw new RuntimeException(
						"falsche numerische Eingabe >" + aString + "<");
		}

		// nachkommateil rechts mit nullen auf scale stellen bringen
		char[] chars = new char[scale];
		Arrays.fill(chars, '0');
		// Decimals are right-padded with zeros and cut to scale. With scale 2, "5" becomes 50 and
		// "123" becomes 12 (truncated, not rounded).
		strNachKomma = (strNachKomma + new String(chars)).substring(0, scale);

		// Only the integer digits are checked against presLen - presScale. Non-digit text is left
		// to Long.parseLong, which throws NumberFormatException.
		if (strTmp.length() > presLen - presScale)
			throw new RuntimeException(
					"falsche numerische Eingabe >" + aString + "<");

		// For example, "-1.234,5" with scale 2 yields "-123450", i.e. -1234,50 unscaled.
		content = (hatMinus ? "-".concat(strTmp) : strTmp).concat(strNachKomma);

		if (content.length() == 0)
			myContent = 0;
		else
			myContent = Long.parseLong(content);

		isNull = false;

		afterChanged();
	}

	/**
	 * Konstruktion aus einem internen String; ungültiger Inhalt wird
	 * protokolliert und ergibt 0.
	 */
	public void fromInternalString(String aString) {
		beforeChanged();

		// nulle es?
		contentIsNull = (aString.trim().equals(""));
		try
        {
            // The string is not trimmed, so blanks around the digits make it invalid. A failure
            // leaves 0 with isNull false, and the stack trace is logged only when INFO is shown.
            // With sign 0 a negative number is rejected.
            if (sign == 0) {
                myContent = toAbsValueFromInternalString(aString);
            } else if (aString.substring(0, 1).equals("-")) {
                myContent = -toAbsValueFromInternalString(aString.substring(
                        1, aString.length()));
            } else if (aString.substring(0, 1).equals("+")) {
                myContent = toAbsValueFromInternalString(aString.substring(1,
                        aString.length()));
            } else {
                throw new Exception("Invalid Sign in " + aString);
            }
        }
        catch (Exception ex)
        {
            myContent = 0;
            B2Protocol.getInstance().info(
                    "ungültige interne Konvertierung für numerisches Feld "
                    + getDbFieldName() + " (" + aString + ")");
            if (B2Protocol.getInstance().showLevel(Level.INFO))
            {
                    B2Protocol.getInstance().error(ex);
            }
        }
        
		isNull = false;
		afterChanged();
	}

	/** Konstruktion aus einem internen String; ungültiger Inhalt löst eine
	 * RuntimeException aus.
	 */
	public void fromInternalStringWithException(String aString) {
		beforeChanged();

		// nulle es?
		contentIsNull = (aString.trim().equals(""));
		try
        {
            if (sign == 0) {
                myContent = toAbsValueFromInternalString(aString);
            } else if (aString.substring(0, 1).equals("-")) {
                myContent = -toAbsValueFromInternalString(aString.substring(
                        1, aString.length()));
            } else if (aString.substring(0, 1).equals("+")) {
                myContent = toAbsValueFromInternalString(aString.substring(1,
                        aString.length()));
            } else {
                throw new Exception("Invalid Sign in " + aString);
            }
        }
        catch (Exception ex)
        {
            // The value is already 0 when the exception leaves, and afterChanged is not reached.
            myContent = 0;
            throw new RuntimeException("ungültige interne Konvertierung für numerisches Feld "
                    + getDbFieldName() + " (" + aString + ")");
        }
        
		isNull = false;
		afterChanged();
	}
	
	/**
	 * die länge der externen darstellung inkl. vorzeichen, komma und
	 * tausenderpunkten.
	 */
	public int extLen() {
		// For example, presLen 7, presScale 2, sign 1 and thousandPoint give 7 + 1 + 1 + 1 = 10
		// columns, as in "-12.345,67".
		int tmp = presLen;
		if (sign > 0) {
			tmp++;
		}
		
		if (presScale > 0) {
			tmp++;
		}
		
		if (thousandPoint) {
			tmp += ((presLen - presScale - 1) / 3);
		}
		
		return tmp;
	}

	/**
	 * setzt den wert des datenfeldes als ganze zahl (ohne komma-stellen).
	 * 
	 * @param aValue	der zu setzende wert.
	 */
	public void setContent(long aValue) {
		// The argument is a whole number: with scale 2, 5 is stored as 500 via BigDecimal.
		if (scale == 0)
			setContentUnscaled(aValue);
		else
			setContentScaled(aValue);
	}

	public void setContentScaled(long aValue) {
		setContent(BigDecimal.valueOf(aValue, 0));
	}

	public void setContentUnscaled(long aValue) {
		beforeChanged();

		contentIsNull = false;
		if (sign == 0) {
			// This keeps myContent non-negative for unsigned fields.
			myContent = Math.abs(aValue);
		} else {
			myContent = aValue;
		}

		isNull = false;
		afterChanged();
	}

	public void setContent(BigDecimal aBigDec) {
		// DOWN truncates toward zero: 1.239 becomes 1.23, and -1.239 becomes -1.23.
		aBigDec = aBigDec.setScale(scale, RoundingMode.DOWN);
		setContentUnscaled(aBigDec.unscaledValue().longValue());
	}

	public BigDecimal getContent() {
		return BigDecimal.valueOf(myContent, scale);
	}

	public long getContentUnscaled() {
		return myContent;
	}

	/**
	 * wandelt einen nicht negativen wert in eine ziffernfolge der
	 * angegebenen länge.
	 * 
	 * @param	value der zu konvertierende wert
	 * @param	length länge
	 */
	private String toInternalStringFromAbsValue(long value, int length) {
		return new String(B2Convert.toChars(value, length));
	}

	/** liest einen nicht negativen wert aus einem string.
	 * 
	 * @throws	Exception bei ungültigem oder negativem wert.
	 */
	private long toAbsValueFromInternalString(String value) throws Exception {
		long n = Long.parseLong(value);
		if (n < 0)
            throw new Exception("invalid absolute numeric value: " + value);
		return n;
	}

	/**
	 * übernimmt den inhalt eines anderen B2DataElementDecimalItem
	 */
	public void copyFrom(B2DataItem src) {
		if (src instanceof B2DataElementDecimalItem) {
			beforeChanged();
			B2DataElementDecimalItem source = (B2DataElementDecimalItem) src;
			super.copyFrom(source);
			// myContent is copied unscaled, so source and target should share the same scale.
			// Items of other types are ignored without notice.
			myContent = source.myContent;
			contentIsNull = source.contentIsNull;

			afterChanged();
		}
	}

	/**
	 * liefert die skalierung
	 */
	public int getScale() {
		return scale;
	}

	public StringBuffer getMetadata() {
		// Indizes
		// 0 (int) scale
		// 1 (int) sign
		// 2 (int) presLen
		// 3 (int) presScale
		// 4 (bool) thousandPoint
		// 5 (bool) leadingZeroes
		// 6 (bool) blankWhenZero
		return super.getMetadata().append(scale).append(";").append(sign).append(";").append(presLen).append(";").append(presScale).append(";").append(thousandPoint ? "X;" : ";").append(leadingZeroes ? "X;" : ";").append(blankWhenZero ? "X;" : ";");
	}

	protected int setMetadata(String[] source) {
		int offset = super.setMetadata(source);

		// These must be read in the order getMetadata writes them. Flags are "X" or empty, and the
		// returned offset points past these seven entries.
		this.scale = Integer.valueOf(source[offset + 0]);
		this.sign = Integer.valueOf(source[offset + 1]);
		this.presLen = Integer.valueOf(source[offset + 2]);
		this.presScale = Integer.valueOf(source[offset + 3]);
		this.thousandPoint = source[offset + 4].equals("X") ? true : false;
		this.leadingZeroes = source[offset + 5].equals("X") ? true : false;
		this.blankWhenZero = source[offset + 6].equals("X") ? true : false;

		return offset + 7;
	}
}
