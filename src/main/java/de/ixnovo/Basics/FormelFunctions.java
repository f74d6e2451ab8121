/*
 * Static functions for formula fields, each taking the evaluated arguments as an Object array.
 * Each checks the argument count and types first and reports a misuse by throwing a plain
 * Exception with a German message. Text helpers work on String values, and requiredString rejects
 * anything else. Number helpers rely on FpeNumberValue and B2DataElementDecimalItem to parse and
 * format. Date helpers first turn their input into a B2DataElementDateItem through
 * createDateItemFromString, then read its internal string by position: year at 0–4, month at 4–6,
 * day at 6–8. The SimpleDateFormat and BigDecimal constants are static and shared by every call.
 */
package de.ixnovo.Basics;

import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Diese Klasse stellt alle normalen Spezialfunktionen bereit,
 * die auf einem FormelFeld definiert werden können.
 */
public class FormelFunctions {

	/**
	 * Serves as the output format of heute and date. It also rewrites an Excel serial date as text
	 * before that text is parsed by a date item.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	/**
	 * Reads text in the layout produced by Date.toString(), with English day and month names, so
	 * parsing does not depend on the default locale.
	 */
	private static SimpleDateFormat usDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
	/**
	 * The constants zero, one and twelve are used by zahl and int_restwert. twelve turns a useful
	 * life in years into months, and one is the default floor value.
	 */
	private static BigDecimal zero = new BigDecimal("0");
	private static BigDecimal one = new BigDecimal("1");
	private static BigDecimal twelve = new BigDecimal("12");
	
    /**
     * With one argument, returns the argument's text form via string(Object). With two to six,
     * formats a number: args[0] is the value, args[1] the total length, args[2] the decimals, and
     * any further arguments are flags. The flags are ±T (thousands separator, on by default), ±0
     * (euro), ±B (sign) and ±V (mode 1 for +V, 0 for -V).
     */
    public static String string( Object[] args ) throws Exception {
    	
    	if (args.length==0 || args.length>6 ) 
    		throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
    	
    	if (args.length==1) {
    		return string(args[0]);
    	}
    	
    	
    	if ( ! (args[0] instanceof BigDecimal)) {
    		try {
    			// Writes the converted BigDecimal back into the caller's array, so the caller sees
    			// args[0] and args[1] changed.
    			args[0] = new BigDecimal(args[0].toString());
    		} catch (Exception e) {
    			throw new Exception("Parameter 1 muss eine Zahl sein");
    		}
    	}
    		
    	if ( ! (args[1] instanceof BigDecimal))   {
    		try {
    			args[1] = new BigDecimal(args[1].toString());
    		} catch (Exception e) {
    			throw new Exception("Parameter 2 muss eine Zahl sein");
    		}
    	}

    	// intValue drops any fraction, so a length of 10.7 becomes 10.
    	int len1 = ((BigDecimal) args[1]).intValue();
    	
    	int len2 = 0;
    	if (args.length>=3) {
    		
    		// Unlike parameters 1 and 2, parameter 3 is not converted from text, so the string "2"
    		// is rejected here.
    		if ((  (args[2]) instanceof BigDecimal)) {
    			len2 = ((BigDecimal) args[2]).intValue();

    		} else {
    			throw new Exception("Parameter 3 muss eine Zahl sein");
    		}
    	}
    	
    	int mode = 1;
    	boolean withThousand = true;
    	boolean withEuro = false;
    	boolean withSign = false;
    	
    	// Flags are read left to right, so a later flag overrides an earlier one. Unknown flags
    	// are ignored without error.
    	for (int i=3; i<args.length; i++) {
    		String param = args[i].toString().trim().toUpperCase();
    		if (param.equals("-T"))	withThousand = false;
    		else if (param.equals("+T"))	withThousand = true;
    		
    		else if (param.equals("-0"))	withEuro = false;
    		else if (param.equals("+0"))	withEuro = true;
    		
    		else if (param.equals("-B"))	withSign = false;
    		else if (param.equals("+B"))	withSign = true;
    		
    		else if (param.equals("-V"))	mode = 0;
    		else if (param.equals("+V"))	mode = 1;
    	}
    	
    	B2DataElementDecimalItem item = new B2DataElementDecimalItem(len1, len2, mode, withThousand, withEuro, withSign);
    	// The value is first turned into external text and then read back by the item, so the
    	// final layout depends only on the item's settings.
    	item.fromExternalString( string(args[0]) );
    	return item.toExternalString();
    }

	/**
	 * Returns the characters from position von to bis, both 1-based and inclusive. The field is
	 * first passed through B2Convert.fill with length bis, and then substring(von-1, bis) is
	 * taken. For example, "Hallo" with 2 and 4 gives substring(1,4) = "all". Any failure inside
	 * the try, such as von = 0 or von > bis, returns "" instead of throwing.
	 */
	public static String teil(Object[] args ) throws Exception {
		if (args.length != 3) throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
		String field = requiredString(args[0]);
		if ( ! (args[1] instanceof BigDecimal)) 
			throw new Exception("Für Parameter \"von\" sind nur Zahlen erlaubt.");

		BigDecimal von = (BigDecimal) args[1];
		if (von.scale() != 0)			
			throw new Exception("Für Parameter \"von\" keine Nachkommastellen erlaubt.");

		if ( ! (args[2] instanceof BigDecimal)) 
			throw new Exception("Für Parameter \"bis\" sind nur Zahlen erlaubt.");

		BigDecimal bis = (BigDecimal) args[2];
		if (bis.scale() != 0)			
			throw new Exception("Für Parameter \"bis\" keine Nachkommastellen erlaubt.");
		
		try {
			field = B2Convert.fill(field, ((BigDecimal) args[2]).intValue());
			return field.substring(((BigDecimal) args[1]).intValue()-1, ((BigDecimal) args[2]).intValue());
		} catch (Exception e) {
			return "";
		}
	}

    /**
     * Trims the text, then returns its last n characters. n is capped at the text's length, so
     * "Hallo" with 9 returns the whole "Hallo". A negative n makes substring fail, and the catch
     * returns "".
     */
    public static String rechts( Object[] args ) throws Exception {
		if (args.length != 2) throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
		String field = requiredString(args[0]).trim();
		// A second argument that is not a BigDecimal fails right here with a ClassCastException,
		// before the try is reached.
		if (((BigDecimal)args[1]).scale() != 0)
    		throw new Exception("Keine Felder mit Nachkommastellen zulässig.");

		int len = ((BigDecimal)args[1]).intValue();
		if (field.length()>0) {
			try {
				len = Math.min(len, field.length());
				return field.substring(field.length()-len);
			} catch (Exception e) {
				return "";
			}
		} else { 
			return "";
		}    	
    }

    public static String links( Object[] args ) throws Exception {
		if (args.length != 2) throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
		String field = requiredString(args[0]).trim();
		if (((BigDecimal)args[1]).scale() != 0)
    		throw new Exception("Keine Felder mit Nachkommastellen zulässig.");
		
		// Unlike rechts, which uses intValue, intValueExact throws an ArithmeticException for a
		// length outside the int range.
		int len = ((BigDecimal)args[1]).intValueExact();
		if (field.length()>0) {
			try {
				len = Math.min(len, field.length());
				return field.substring(0, len);
			} catch (Exception e) {
				return "";
			}
		} else { 
			return "";
		}    	
    }

    /**
     * Returns true if args[0] contains any of args[1..], ignoring case. An empty search string
     * always matches, because indexOf("") is 0.
     */
    public static boolean enthaelt( Object[] args ) throws Exception {
    	if (args.length < 2) throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
    	int pos;
    	for (int i=1; i<args.length; i++) {
    		pos = requiredString(args[0]).toLowerCase().indexOf(requiredString(args[i]).toLowerCase());
    		if (pos!= -1) return true;
    	}
    	
    	return false;
    }
    
    /**
     * Counts only the characters left after trimming, so "  ab " has length 2.
     */
    public static int laenge( Object[] args ) throws Exception {
		if (args.length != 1) {
    		throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
    	}
    	return requiredString(args[0]).trim().length();
    }

    /**
     * Pads the field to len characters with the fill text, on the left for "l" and on the right
     * for "r"; the mode is not case-sensitive. A multi-character fill is repeated and then cut.
     * For example, "ab", "xy", 5, "r" builds "abxyxy" and returns "abxyx".
     */
    public static String fuellen( Object[] args ) throws Exception {
		if (args.length != 4) throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
		String field = requiredString(args[0]);
		boolean left = true;
		String fill = requiredString(args[1]);
		int len = 0;
		try {
			len = ((BigDecimal)args[2]).intValueExact();
		} catch (Exception e) {
			throw new Exception("Längen-Angabe =  \""+args[2]+"\" ungültig");
		}

		if (fill.length() == 0)  throw new Exception("Füllzeichen hat Länge 0");
			
		// The bare throw sends a wrong mode to the same catch as a non-string mode, so both report
		// the same message.
		try {
			// modus korrekt?
			if (requiredString(args[3]).toLowerCase().equals("l")) left = true;
			else if (requiredString(args[3]).toLowerCase().equals("r")) left = false;
			else throw new Exception();
		} catch (Exception e) {
			throw new Exception("Modus-Angabe =  \""+args[3]+"\" ungültig");
		}

		// A field already at least len long is returned as it is, not shortened.
		if (field.length() >= len) return field;
		
		while (field.length() < len) {
			if (left)
				field = fill + field;
			else
				field = field + fill;
		}
			
		// Keeps the rightmost len characters, so left padding never cuts into the original field.
		// For example, "7", "0", 3, "l" gives "007".
		if (left) return field.substring(field.length()-len);
		else return field.substring( 0, len);
    }

    
    /**
     * Parses the value with FpeNumberValue.getBdArray, and treats null or blank input as 0. With a
     * scale argument, the result is rounded HALF_UP, so 2.345 with scale 2 becomes 2.35. Without
     * one, trailing zeros are stripped, so 1.50 becomes 1.5.
     */
    public static BigDecimal zahl( Object[] args ) throws Exception {
    	int decimals = 0;
    	if (args.length == 1){
    		// ohne Scale-Angabe
    	} else if (args.length == 2) {
    		try {
    			decimals = ((BigDecimal)args[1]).intValueExact();
    		} catch (Exception e) {
    			throw new Exception("Scale-Argument \""+args[1]+"\" ungültig");
    		}
    	} else {
    		throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
    	}
		try {
			
			BigDecimal result;
			
			if ( args[0] == null || args[0].toString().trim().length() == 0) {
				result = zero;
			} else {
				
				if (args[0] instanceof BigDecimal) result = (BigDecimal) args[0];
				else  result = new BigDecimal(FpeNumberValue.getBdArray(args[0].toString()));
				
			}
			
			if (args.length >= 2) {
				result = result.setScale(decimals, BigDecimal.ROUND_HALF_UP);
			} else {
				// remove unnecessary decimals
				result = result.stripTrailingZeros();
			}

			return result;
			
		} catch (Exception e) {
			// Wraps both parse errors and rounding errors in the same "nicht numerisch" message.
			throw new Exception("Argument \""+args[0]+"\" ist nicht numerisch");
		}
		
    }

    /**
     * The type of args[0] decides the mode: either all arguments are BigDecimal or none is, and
     * mixing them throws. Strings are compared with String.compareTo, which is case-sensitive. A
     * numeric result is returned as external text, so min(3, 1.5, 2) gives the external form of
     * 1.5.
     */
    public static String min( Object[] args ) throws Exception {
        if (args.length < 2) {
            throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
        }

        BigDecimal asNumber = null;
        String asText = null;
        
        if (args[0] instanceof BigDecimal) {
        	asNumber = (BigDecimal) args[0];
        } else {
        	asText = requiredString(args[0]);        	
        }
        
        

        for (int i=1; i<args.length; i++) {
        	if (args[i] instanceof BigDecimal && asNumber != null) {
        		if (asNumber.compareTo((BigDecimal) args[i])>0)
                	asNumber = (BigDecimal) args[i];
        	} else if (! (args[i] instanceof BigDecimal) && asText != null) {
        		if (asText.compareTo(requiredString(args[i]))>0)
                	asText = requiredString(args[i]);        		
        	} else throw new Exception("gemischte Operation aus Zahlen und Zeichenketten nicht möglich");
        }
        
        if (asNumber != null) return FpeNumberValue.asExternalDecimal(asNumber.toPlainString());
        else return asText;
    }

    /**
     * Mirrors min with the comparisons reversed.
     */
    public static String max( Object[] args ) throws Exception {
        if (args.length < 2) {
            throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
        }

        BigDecimal asNumber = null;
        String asText = null;
        
        if (args[0] instanceof BigDecimal) {
        	asNumber = (BigDecimal) args[0];
        } else {
        	asText = requiredString(args[0]);        	
        }
        
        

        for (int i=1; i<args.length; i++) {
        	if (args[i] instanceof BigDecimal && asNumber != null) {
        		if (asNumber.compareTo((BigDecimal) args[i])<0)
                	asNumber = (BigDecimal) args[i];
        	} else if (! (args[i] instanceof BigDecimal) && asText != null) {
        		if (asText.compareTo(requiredString(args[i]))<0)
                	asText = requiredString(args[i]);        		
        	} else throw new Exception("gemischte Operation aus Zahlen und Zeichenketten nicht möglich");
        }
        
        if (asNumber != null) return FpeNumberValue.asExternalDecimal(asNumber.toPlainString());
        else return asText;
    }
	
    /**
     * Rebuilds the date as "01.MM.yyyy" from the month and year of the internal string. Blank
     * input returns "".
     */
    public static String monatserster( Object[] args ) throws Exception {
		if (args.length != 1)
    		throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
    	
		String dat = requiredString(args[0]).trim();
		if (dat.length()>0)
			dat = createDateItemFromString(dat).toInternalString();
		else return "";
			
		return "01."+dat.substring(4,6)+"."+dat.substring(0,4);
    }

    /**
     * Counts the full months strictly between the two dates and ignores the days:
     * monatSeit0(date2) − monatSeit0(date1) − 1, never below 0. Months 1 and 4 of the same year
     * give 2. The same month or adjacent months give 0.
     */
    public static int mondiff( Object[] args ) throws Exception {
		if (args.length != 2)
    		throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch.");

		String date1 = requiredString(args[0]);
		String date2 = requiredString(args[1]);

		// bei leerem Datum wird 0 zurückgegeben
    	if (date1.trim().length() == 0 || date2.trim().length() == 0) return 0;

    	int beg = monatSeit0( date1);
    	
    	return Math.max(0, monatSeit0(date2)-beg-1);
    }

    /**
     * Like monplus and tagplus, hands over to datumPlus with the Calendar field to add to.
     */
    public static String jhrplus( Object[] args ) throws Exception {
    	return datumPlus(args, Calendar.YEAR);
    }

    public static String monplus( Object[] args ) throws Exception {	
    	return datumPlus(args, Calendar.MONTH);
    }

    public static String tagplus( Object[] args ) throws Exception {
    	return datumPlus(args, Calendar.DATE);
    }

    
    /**
     * Formats a date with a mask in which t stands for day, m for month and j for year; any other
     * non-alphanumeric characters are copied as they are. Each letter may appear in only one run:
     * at most two t, at most two m, and two or four j. A single t or m drops a leading zero, so
     * day 05 and month 03 with "t.m." give "5.3.".
     */
    public static String datum( Object[] args ) throws Exception {
		if (args.length != 2)
    		throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");

		String date = createDateItemFromString(args[0].toString()).toInternalString();

		//Format-String korrekt?
		char[] mask = args[1].toString().trim().toLowerCase().toCharArray();
		int ti=0, mi=0, ji=0;
		boolean ok = true;
		char f=' ';
		for (int i=0; i<mask.length; i++) {
			if (mask[i]=='t') {
				// f holds the previous mask character. A letter already counted that does not
				// directly follow itself starts a second run, which makes the mask invalid.
				if (ti==0 || mask[i]==f) ti++;
				else ok = false;
			} else if (mask[i]=='m') {
				if (mi==0 || mask[i]==f) mi++;
				else ok = false;
			} else if (mask[i]=='j') {
				if (ji==0 || mask[i]==f) ji++;
				else ok = false;
			} else if (mask[i]>='a' && mask[i]<='z' || mask[i]>='0' && mask[i]<='9') ok = false;
			f=mask[i];
		}
		ok = (ji==0 || ji==2 || ji==4) &&
				mi<=2 && ti<=2 && ok;
		if (!ok) throw new Exception("Aufbereitungsmaske \""+ args[1]+"\" ungültig");
		
		// Two extra slots are needed because a single t and a single m can each produce two
		// characters. jj and jjjj produce exactly as many characters as they take up.
		char[] cmask = new char[mask.length+2];
		int pos=0;
		
		for (int i=0; i<mask.length; i++) {
			if (mask[i]=='t') {
				if (  ti!=0) {
					if (ti==1) {
						if (date.charAt(6)=='0') cmask[pos++] = date.charAt(7);
						else {
							cmask[pos++] = date.charAt(6);
							cmask[pos++] = date.charAt(7);
						}
					} else if (ti==2) {
						cmask[pos++] = date.charAt(6);
						cmask[pos++] = date.charAt(7);
					}
				}
				// The counter is reset after the first letter of a run, so the rest of that run
				// adds nothing to the output.
				ti=0;
			} else if (mask[i]=='m') {
				if (  mi!=0) {
					if (mi==1) {
						if (date.charAt(4)=='0') cmask[pos++] = date.charAt(5);
						else {
							cmask[pos++] = date.charAt(4);
							cmask[pos++] = date.charAt(5);
						}
					} else if (mi==2) {
						cmask[pos++] = date.charAt(4);
						cmask[pos++] = date.charAt(5);
					} 
				}
				mi=0;
			} else if (mask[i]=='j') {
				if (  ji!=0) {
					if (ji==2) {
						cmask[pos++] = date.charAt(2);
						cmask[pos++] = date.charAt(3);
					} else if (ji==4) {
						cmask[pos++] = date.charAt(0);
						cmask[pos++] = date.charAt(1);
						cmask[pos++] = date.charAt(2);
						cmask[pos++] = date.charAt(3);
					}
				}
				ji=0;
			} else {
				cmask[pos++] = mask[i];
			}
			
			
		}
		// For a blank date, the buffer is overwritten with spaces, so the result is pos spaces.
		if (date.trim().length() == 0) Arrays.fill(cmask, ' ');
		return new String(cmask,0,pos);
    }

    /**
     * Returns the date as yyyymmdd with no separators, by calling datum with the mask "jjjjmmtt".
     */
    public static String jhjjmmtt( Object[] args ) throws Exception {
		if (args.length != 1)
    		throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");

		Object[] newargs = new Object[2];
		newargs[0] = args[0];
		newargs[1] = "jjjjmmtt";
		return datum(newargs);
    }

    /**
     * Reads the first four digits of the jjjjmmtt form. Any conversion failure gives 0, but a
     * wrong argument count still throws.
     */
    public static int jahr( Object[] args ) throws Exception {
		if (args.length != 1)
    		throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");

		try {
			return Integer.parseInt(jhjjmmtt(args).substring(0,4));
		} catch (Exception e) {
			return 0;
		}
    }

    
    /**
     * Uses the current time in the default time zone. jetzt differs only in adding the time of
     * day.
     */
    public static String heute( Object[] args ) throws Exception {
		if (args.length != 0)
    		throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");

		return dateFormat.format(new Date());
    }

    public static String jetzt( Object[] args ) throws Exception {
		if (args.length != 0)
    		throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");

		return dateTimeFormat.format(new Date());
    }

    
    /**
     * Replaces the day with the last day of its month. getActualMaximum takes leap years into
     * account. Calendar counts months from 0, hence the −1 before building and the +1 when reading
     * back.
     */
    public static String ultimo( Object[] args ) throws Exception {
		if (args.length != 1)
    		throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");

		String date = createDateItemFromString(args[0].toString()).toInternalString();
		if (date.trim().length() == 0) return "";
		
		GregorianCalendar g = new GregorianCalendar(Integer.parseInt(date.substring(0,4)), Integer.parseInt(date.substring(4,6))-1, Integer.parseInt(date.substring(6,8)));
		int lastDay = g.getActualMaximum(Calendar.DAY_OF_MONTH);
		date = new String(B2Convert.toChars(g.get(Calendar.YEAR), 4))+new String(B2Convert.toChars(g.get(Calendar.MONTH)+1, 2))+new String(B2Convert.toChars(lastDay, 2));

		// Output goes through a date item of type 4, so its layout is that item's, whatever the
		// input layout was.
		B2DataElementDateItem d = new B2DataElementDateItem(4);
		d.fromInternalString(date);
		return d.toString();
    }


    /**
     * These six wrappers differ only in the offset what passed to int_restwert: 1, 1, 0, 0, 0 and
     * −1, which moves the month from which depreciation is counted.
     */
    public static BigDecimal restwert( Object[] args ) throws Exception {
    	return int_restwert(args, 1);
    }

    public static BigDecimal monatsanfangswert( Object[] args ) throws Exception {
    	return int_restwert(args, 1);
    }
    
    public static BigDecimal monatsendwert( Object[] args ) throws Exception {
    	return int_restwert(args, 0);
    }

    public static BigDecimal restwerthgb( Object[] args ) throws Exception {
    	return int_restwert(args, 0);
    }

    public static BigDecimal monatsanfangswerthgb( Object[] args ) throws Exception {
    	return int_restwert(args, 0);
    }
    
    public static BigDecimal monatsendwerthgb( Object[] args ) throws Exception {
    	return int_restwert(args, -1);
    }
    
    
	/**
	 * BigDecimal becomes external decimal text, Boolean becomes "richtig" or "falsch", and
	 * anything else becomes its trimmed toString. A null argument throws a NullPointerException
	 * here.
	 */
	private static String string(Object o ) {
		String data = "";
		if (o instanceof BigDecimal) {
    		data = FpeNumberValue.asExternalDecimal(((BigDecimal)o).toPlainString());
    	} else if (o instanceof Boolean) {
    		if ((Boolean) o) data = "richtig";
    		else data = "falsch";
    	} else {
    		data = o.toString().trim();
    	}
		return data;		
	}

	
	/**
	 * Only actual String instances pass, so a number or a boolean is rejected even where its text
	 * would be usable.
	 */
	private static String requiredString(Object o) throws Exception {
		if (o instanceof String ) {
    		return (String) o;
    	}

		throw new Exception("\""+string(o)+"\" ist keine gültige Eingabe.");
    	
    }
	
	/**
	 * Counts months as year*12 + month, so year 10, month 3 gives 123. Blanks are replaced by '0'
	 * first, so a blank date gives 0 instead of failing to parse.
	 */
	private static int monatSeit0(String date) throws Exception {
		
		String d = createDateItemFromString(date).toInternalString();
    	d = d.replaceAll(" ", "0");
    	return Integer.parseInt(d.substring(0,4))*12+Integer.parseInt(d.substring(4,6));
		
	}
	
	
	/**
	 * Tries date item types 4, 5 and 7 in that order, and the first that parses wins. Only after
	 * all three fail is the text read as an Excel serial day number through Apache POI's DateUtil.
	 * Text that none of these accepts throws.
	 */
	private static B2DataElementDateItem createDateItemFromString( String date) throws Exception {
		try {
			B2DataElementDateItem dd = new B2DataElementDateItem(4);
			dd.fromExternalString(date);
			return dd;
		} catch (Exception e) {			
		}
		
		try {
			B2DataElementDateItem dd = new B2DataElementDateItem(5);
			dd.fromExternalString(date);
			return dd;
		} catch (Exception e) {			
		}

		try {
			B2DataElementDateItem dd = new B2DataElementDateItem(7);
			dd.fromExternalString(date);
			return dd;
		} catch (Exception e) {			
		}
		
		// Excel-Datumswert (Tage als Zahl)
		try {
			Double val = Double.valueOf(date);
			if(DateUtil.isValidExcelDate(val)) {
				Date javaDate = DateUtil.getJavaDate(val);
				B2DataElementDateItem dd = new B2DataElementDateItem(4);
				// Converts the serial date to dd.MM.yyyy text and parses that with a type 4 item.
				// If that parse fails, the catch lets the call fall through to the final throw.
				dd.fromExternalString(dateFormat.format(javaDate));
				return dd;
			}
		} catch (Exception e) {
		}
		
		throw new Exception("\""+date+"\" ist kein gültiges Datum.");
	}

	/**
	 * Adds val units of the Calendar field argt; negative values subtract. Calendar.add carries
	 * overflow into the larger fields and caps the day at the end of a shorter month, so day 31
	 * plus one month becomes the last day of the next month. The result is written back into the
	 * same item, so it keeps the input's layout.
	 */
	private static String datumPlus( Object[] args, int argt) throws Exception {
		
		if (args.length != 2) throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");

		int val = 0;
		try {
			val = ((BigDecimal)args[1]).intValueExact();
		} catch (Exception e) {
			throw new Exception("Additions-Wert \""+args[1]+"\" ungültig");
		}
    	
    	B2DataElementDateItem d = createDateItemFromString(args[0].toString());
		String date = d.toInternalString();
		// A blank date is returned as "" without any calculation.
		if (date.trim().length() == 0) return "";
		GregorianCalendar g = new GregorianCalendar(Integer.parseInt(date.substring(0,4)), Integer.parseInt(date.substring(4,6))-1, Integer.parseInt(date.substring(6,8)));
		g.add(argt, val);
		date = new String(B2Convert.toChars(g.get(Calendar.YEAR), 4))+new String(B2Convert.toChars(g.get(Calendar.MONTH)+1, 2))+new String(B2Convert.toChars(g.get(Calendar.DATE), 2));
		d.fromInternalString(date);
		return d.toString();
	}

	
	/**
	 * Straight-line remaining value. The arguments are the initial value afw, the acquisition
	 * month, the target month, the useful life in years dons, and an optional floor (default 1).
	 * The elapsed months are ldmon = dmon − (amon + what). The value is afw × (dons×12 − ldmon) /
	 * (dons×12) at 20 decimals, HALF_UP, and never below the floor. For example, afw 1200, dons 1
	 * and ldmon 3 give 1200 × 9 / 12 = 900.
	 */
	private static BigDecimal int_restwert( Object[] args, int what ) throws Exception {
		if (args.length !=4  && args.length !=5)
    		throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");

    	BigDecimal afw;
    	try {
    		// A non-BigDecimal raises a ClassCastException, which the catch turns into a numbered
    		// parameter message.
    		afw = (BigDecimal) args[0];
    	} catch (Exception e) {
    		throw new Exception("Aufrufparameter 1 (Anfangswert) falsch"); 
    	}

    	int amon;
    	try {
    		amon = monatSeit0(args[1].toString());
    	} catch (Exception e) {
    		throw new Exception("Aufrufparameter 2 (Anschaffungsmonat) falsch"); 
    	}

    	int dmon;
    	try {
    		dmon = monatSeit0(args[2].toString());
    	} catch (Exception e) {
    		throw new Exception("Aufrufparameter 3 (Zieldatum) falsch"); 
    	}

    	BigDecimal dons;
    	try {
    		dons = (BigDecimal) args[3];
    	} catch (Exception e) {
    		throw new Exception("Aufrufparameter 4 (Nutzungsdauer) falsch"); 
    	}

    	BigDecimal minWert; 
    	if (args.length==5) {
    		try {
    			minWert = (BigDecimal) args[4];
    		} catch (Exception e) {
    			throw new Exception("Aufrufparameter 5 (Anhaltewert) falsch");
        	}
    	} else {
    		minWert = one;
    	}
    	
    	int ldmon = dmon-(amon+what);
    	// No elapsed months means the initial value is returned unchanged, without applying the
    	// floor.
    	if (ldmon<=0) return afw;
    	
    	BigDecimal rw = zero;
    	if (dons.compareTo(zero)>0) {
        	final BigDecimal dg = dons.multiply(twelve);
        	rw = afw.multiply(dg.subtract(new BigDecimal(ldmon))).divide(dg, 20, BigDecimal.ROUND_HALF_UP);
        	// Also covers the time after the useful life has ended, where the formula turns
        	// negative.
        	if (rw.compareTo(minWert)<=0) rw = minWert;
    	} else {
    		// A useful life of zero or less skips the division and gives the floor directly.
    		rw = minWert;
    	}

    	return rw;

    }
    
    
    /**
     * The \h and \v classes also match horizontal and vertical whitespace such as the non-breaking
     * space, which String.trim() leaves in place.
     */
    public static String trim( Object[] args) throws Exception{
		if (args.length != 1)
    		throw new Exception("Falsche Anzahl von Parametern.");

    	return args[0].toString().replaceAll("^[\\s\\h\\v]+|[\\s\\h\\v]+$", "");
    }

    public static String ltrim( Object[] args) throws Exception{
		if (args.length != 1)
    		throw new Exception("Falsche Anzahl von Parametern.");

    	return args[0].toString().replaceAll("^[\\s\\h\\v]+", "");
    }

    public static String rtrim( Object[] args) throws Exception{
		if (args.length != 1)
    		throw new Exception("Falsche Anzahl von Parametern.");

    	return args[0].toString().replaceAll("[\\s\\h\\v]+$", "");
    }

    /**
     * toUpperCase() without arguments uses the default locale, and so does toLowerCase() in klein.
     */
    public static String gross( Object[] args) throws Exception{
		if (args.length != 1)
    		throw new Exception("Falsche Anzahl von Parametern.");

    	return args[0].toString().toUpperCase();
    }
    
    public static String klein( Object[] args) throws Exception{
		if (args.length != 1)
    		throw new Exception("Falsche Anzahl von Parametern.");

    	return args[0].toString().toLowerCase();
    }

    /**
     * The last argument is a 1-based position, given as a BigDecimal or BigInteger. The separator
     * is ";" unless a one-character second argument is given. Position 0 or a position past the
     * end returns "". String.split drops trailing empty parts, so "a;b;;" has only two parts.
     */
    public static String split( Object[] args ) throws Exception{
		if (args.length != 2 && args.length != 3)
    		throw new Exception("Falsche Anzahl von Parametern.");
		
		BigDecimal pos;
		
		if (args[args.length-1] instanceof BigDecimal) pos = (BigDecimal) args[args.length-1];
		else if (args[args.length-1] instanceof BigInteger) pos = new BigDecimal((BigInteger) args[args.length-1]);
		else throw new Exception("Der Parameter ist keine Zahl.");
		
		String sep = "";
		
		if (args.length == 2) sep = ";";
		else {
			if (args[1].toString().toCharArray().length == 1) sep = (String) args[1];
			else throw new Exception("Der zweite Parameter darf nur eine Stelle haben.");
		}
		
		// String.split takes a regular expression, so punctuation such as "|" is escaped to "\|"
		// in order to be matched literally.
		if (!Character.isLetterOrDigit(sep.charAt(0)) && !Character.isWhitespace(sep.charAt(0))) {
			sep = "\\" + sep;
		}
		
		int intpos = pos.intValue();
		String[] ary = ((String) args[0]).split(sep);
		if (intpos > ary.length || intpos == 0) return "";
		return ary[intpos-1];
    }

    /**
     * Works in double, so large or precise BigDecimal values can be rounded. With no arguments at
     * all, x[0] throws an ArrayIndexOutOfBoundsException.
     */
    public static double zmax(Object[] args) throws Exception {

    	double erg = 0;
    	int max = args.length;
    	double[] x = new double[max];

    	for (int i = 0; i < args.length; i++) {
    		if (args[i] instanceof BigDecimal){
    			x[i] = ((BigDecimal) args[i]).doubleValue();
    		}else{
    			throw new Exception("Der " + (i+1) + ". Parameter ist keine Zahl.");
    		}
    	}

    	erg = x[0];
    	for (int i = 0; i < max; i++) {
    		if (erg < x[i]) {
    			erg = x[i];
    		}
    	}

    	return erg;
    }
    
    /**
     * Same as zmax, but keeps the smallest value.
     */
    public static double zmin(Object[] args) throws Exception {

    	double erg = 0;
    	int max = args.length;
    	double[] x = new double[max];

    	for (int i = 0; i < args.length; i++) {
    		if (args[i] instanceof BigDecimal){
    			x[i] = ((BigDecimal) args[i]).doubleValue();
    		}else{
    			throw new Exception("Der " + (i+1) + ". Parameter ist keine Zahl.");
    		}
    	}

    	erg = x[0];
    	for (int i = 0; i < max; i++) {
    		if (erg > x[i]) {
    			erg = x[i];
    		}
    	}

    	return erg;
    }
    
    /**
     * Replaces every literal occurrence of args[1] in args[0] with args[2]. Non-alphanumeric
     * characters in the search text are escaped, and quoteReplacement keeps $ and \ in the
     * replacement literal. For example, "a.b.c", ".", "-" gives "a-b-c". An empty search text
     * leaves args[0] unchanged.
     */
    public static String ersetzen( Object[] args) throws Exception{
		if (args.length != 3)
    		throw new Exception("Falsche Anzahl von Parametern.");

		for (int i = 0; i < args.length; i++) {
    		if (!(args[i] instanceof String)){
    			throw new Exception("Der " + (i+1) + ". Parameter ist keine Zeichenkette.");
    		}
    	}
		
		if (!args[1].toString().equals("")) {
			StringBuffer sb = new StringBuffer();
			for (char c: ((String) args[1]).toCharArray()) {
				if (Character.isLetterOrDigit(c) || Character.isWhitespace(c)) {
					sb.append(c);
				} else {
					sb.append("\\");
					sb.append(c);
				}
			}
			args[0] = args[0].toString().replaceAll(sb.toString(), Matcher.quoteReplacement((String) args[2]));
		}
    	return (String) args[0];
    }

    /**
     * Numbers are always accepted. Strings are checked with the same FpeNumberValue parser as
     * zahl. Anything else, including null, gives false.
     */
    public static boolean isnumeric(Object[] args) throws Exception{
		if (args.length != 1)
    		throw new Exception("Falsche Anzahl von Parametern.");

		Object o = args[0];
		
		if (o instanceof BigDecimal || o instanceof BigInteger) return true;
		else if (o instanceof String){
			String s = args[0].toString();
			try {
		        new BigDecimal(FpeNumberValue.getBdArray(s));
		        return true;
		    } catch (Exception e) {
		        return false;
		    }
	    } else return false;	
    }

	/**
	 * One argument is split on ";" into entries; with several arguments, each one is an entry.
	 * Each entry is split at its first "-" into key and value, so "a-1;b;c-x-y" gives a=1, b="",
	 * c="x-y". LinkedHashMap keeps insertion order, and for a repeated key the later value wins.
	 */
	public static Map<String, String> map(Object[] args) throws Exception{

		Map<String, String> r = new LinkedHashMap<>();
		if (args.length == 0) throw new Exception("Kein Parameter angegeben.");
		else if (args.length == 1) {
			if (!(args[0] instanceof String)) throw new Exception("Der 1. Parameter ist kein Text.");
			String[] spl = ((String)args[0]).split(";");
			for (int i=0; i < spl.length; i++){
				if (spl[i].indexOf("-") == -1) r.put(spl[i], "");
				else r.put(spl[i].split("-", 2)[0], spl[i].split("-", 2)[1]);
			}
		}else{
			for (int i=0; i < args.length; i++){
				if (!(args[i] instanceof String)) throw new Exception("Der " + (i+1) + ". Parameter ist kein Text.");
				if (((String)args[i]).indexOf("-") == -1) r.put((String) args[i], "");
				else r.put(((String)args[i]).split("-", 2)[0], ((String)args[i]).split("-", 2)[1]);
			}
		}

		return r;
	}

	/**
	 * Strings add their ";"-separated parts and maps add their keys, all into one untyped list in
	 * argument order.
	 */
	public static List list(Object[] args) throws Exception {

		if (args.length == 0) throw new Exception("Kein Parameter angegeben.");
		List result = new ArrayList();
			for (int i=0; i < args.length; i++){
				if (args[i] instanceof String) result.addAll(Arrays.asList(((String)args[i]).split(";")));
				else if ((args[i] instanceof Map)) result.addAll(((Map)args[i]).keySet());
				else throw new Exception("Der " + (i+1) + ". Parameter ist kein Text.");
			}
		return result;
	}

    /**
     * Same as zahl, except the text is trimmed and parsed directly by the BigDecimal constructor.
     * That constructor accepts only Java number syntax: a dot as decimal point and an optional
     * exponent.
     */
    public static BigDecimal decimal( Object[] args ) throws Exception {

		int decimals = 0;
		if (args.length == 1){
			// ohne Scale-Angabe
		} else if (args.length == 2) {
			try {
				decimals = ((BigDecimal)args[1]).intValueExact();
			} catch (Exception e) {
				throw new Exception("Scale-Argument \""+args[1]+"\" ungültig");
			}
		} else {
			throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
		}
		try {

			BigDecimal result;

			if ( args[0] == null || args[0].toString().trim().length() == 0) {
				result = BigDecimal.ZERO;
			} else {

				if (args[0] instanceof BigDecimal) result = (BigDecimal) args[0];
				else  result = new BigDecimal(args[0].toString().trim());

			}

			if (args.length >= 2) {
				result = result.setScale(decimals, BigDecimal.ROUND_HALF_UP);
			} else {
				// remove unnecessary decimals
				result = result.stripTrailingZeros();
			}

			return result;

		} catch (Exception e) {
			throw new Exception("Argument \""+args[0]+"\" ist kein decimal");
		}

	}

	/**
	 * decimal is tried first, so text valid in Java number syntax never reaches the FpeNumberValue
	 * parser used by zahl.
	 */
	public static BigDecimal excelzahl( Object[] args ) throws Exception {
		try {
			return decimal(args);
		} catch (Exception e) {
			try {
				return zahl(args);
			} catch (Exception e2) {
				throw new Exception("Argument \""+args[0]+"\" ist keine Excel-Zahl");
			}
		}
	}


	/**
	 * First tries the Date.toString() layout through date. If that fails, falls back to datum with
	 * "tt.mm.jjjj", which also accepts the item formats and Excel serial numbers.
	 */
	public static String exceldatum( Object[] args ) throws Exception {
		if (args.length != 1) throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
		try {
			return date(args);
		} catch (Exception e) {
			try {
				Object[] dargs = new Object[2];
				dargs[0] = args[0];
				dargs[1] = "tt.mm.jjjj";
				return datum(dargs);
			} catch (Exception e2) {
				throw new Exception("Argument \""+args[0]+"\" ist kein Excel-Datum");
			}
		}
	}



	/**
	 * Case-insensitive prefix test against each of args[1..]; an empty prefix always matches.
	 */
	public static boolean beginntmit( Object[] args ) throws Exception {
		if (args.length < 2) throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
		int pos;
		for (int i=1; i<args.length; i++) {
			pos = requiredString(args[0]).toLowerCase().indexOf(requiredString(args[i]).toLowerCase());
			if (pos == 0) return true;
		}

		return false;
	}

	public static boolean endetmit( Object[] args ) throws Exception {
		if (args.length < 2) throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");

		for (int i=1; i<args.length; i++) {
			if (requiredString(args[0]).toLowerCase().endsWith(requiredString(args[i]).toLowerCase())) return true;
		}

		return false;
	}

	/**
	 * Unlike isnumeric, null or blank input counts as valid. Strings are trimmed and checked with
	 * the plain BigDecimal constructor.
	 */
	public static boolean isdecimal( Object[] args ) throws Exception {
		if (args.length != 1)
			throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");

		boolean returnvalue = false;
		if ( args[0] == null || args[0].toString().trim().length() == 0) {
			returnvalue = true;
		} else {

			if (args[0] instanceof BigDecimal || args[0] instanceof BigInteger) returnvalue = true;
			else if (args[0] instanceof String){
				try {
					new BigDecimal(args[0].toString().trim());
					returnvalue = true;
				} catch (Exception e) {
					returnvalue = false;
				}
			}else{
				returnvalue = false;
			}
		}

		return returnvalue;
	}

	/**
	 * Only ASCII digits 0–9 are allowed, checked on the argument's toString, so the number 12.5
	 * gives false because of the dot. Empty text gives false.
	 */
	public static boolean nurziffern(Object[] args) throws Exception{
		if (args.length != 1)
			throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");

		//Null-feld?
		if (args[0].toString().length() == 0) return false;

		boolean returnvalue = true;
		char[] ch = args[0].toString().toCharArray();
		for (char c: ch){
			if ((int)c < (int)'0' || (int)c > (int)'9'){
				returnvalue =  false;
			}
		}
		return returnvalue;
	}

	/**
	 * Reformats text in the Date.toString() layout to dd.MM.yyyy. A non-string argument fails the
	 * cast, and the catch reports it as "kein Datum".
	 */
	public static String date(Object[] args) throws Exception{
		if (args.length != 1) throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
		try {
			if (((String) args[0]).length() == 0){
				return "";
			}else{
				return dateFormat.format(usDateFormat.parse((String) args[0]));
			}
		}catch (Exception e) {
			throw new Exception("Argument \""+args[0]+"\" ist kein Datum");
		}
	}

	/**
	 * Decodes one byte with the platform's default charset, so 65 gives "A" in ASCII-compatible
	 * charsets. byteValueExact throws an unwrapped ArithmeticException for fractions or values
	 * outside −128..127.
	 */
	public static String zeichen( Object[] args ) throws Exception {
		if (args.length != 1) throw new Exception("Anzahl Übergabeparameter ("+args.length+") falsch");
		if ( !(args[0] instanceof BigDecimal)) throw new Exception("Parameter ist keine Zahl.");
		byte[] a = new byte[1];
		a[0] = ((BigDecimal) args[0]).byteValueExact();
		return new String(a);
	}
	
}
