/*
 * Decimal number of the formula evaluator, stored as a BigDecimal that only the constructors set.
 * Text enters through getBdArray, which turns German notation (comma for decimals, dots between
 * thousands, sign before or after) into BigDecimal syntax. It leaves through asExternalDecimal,
 * which restores that notation. operate returns a new number or FpeBooleanValue and sends mixed or
 * unknown operands to invalidOperator.
 */
package de.ixnovo.Basics;

import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;

import java.math.BigDecimal;

class FpeNumberValue extends FpeValue
	{
	private BigDecimal value;

	
	private static BigDecimal valueZero = new BigDecimal ("0");
	
	
	protected FpeNumberValue (String s)
		{
		// getBdArray returns null for invalid text, so the BigDecimal constructor fails. Every
		// parse error, an empty string included, ends in this one message.
		try
		  {
		  value = new BigDecimal(getBdArray(s));
		  }
		catch (Exception e)
		  {
		  throw new RuntimeException ("Zahlenangabe ungültig: >" + s + "<");
		  }
		}
		
	protected FpeNumberValue (BigDecimal x)
		{
		value = x;
		}
		
	protected FpeNumberValue (double x)
		{
		// Whole numbers stay without decimals (3, not 3,0); others take their short decimal form.
		value = (x == Math.rint(x)) ? new BigDecimal(x) : BigDecimal.valueOf(x);
		}
		
	protected FpeNumberValue (float x)
		{
		// For non-whole values, Float.toString keeps 0.1f as 0.1 instead of the float's long
		// binary expansion; whole values keep no decimals.
		value = (x == Math.rint(x)) ? new BigDecimal(x) : new BigDecimal(Float.toString(x));
		}
		
	protected FpeNumberValue (int x)
		{
		value = new BigDecimal(x);
		}
	  
	protected FpeNumberValue (B2DataElementDecimalItem x)
		{
		value = x.getContent();
		}
	  
	/**
	 * Operators are two-character codes, with single-character ones padded by a space ("+ "). A
	 * null rightValue means unary use, where only "- " is accepted.
	 */
	protected FpeValue operate (String op, FpeValue rightValue, String wholeFormula)
		{
		if (rightValue == null)
			{
			if (op.equals("- "))
				return new FpeNumberValue(value.negate());
			invalidOperator (op, wholeFormula);
			}
		else if (rightValue instanceof FpeNumberValue)
			{
			if (op.equals("+ "))
				return new FpeNumberValue (value.add(((FpeNumberValue)rightValue).value));
			if (op.equals("- "))
				return new FpeNumberValue (value.subtract(((FpeNumberValue)rightValue).value));
			if (op.equals("* "))
				return new FpeNumberValue (value.multiply(((FpeNumberValue)rightValue).value));
			if (op.equals("/ "))
				{
				FpeNumberValue rightValueAsNumber = (FpeNumberValue)rightValue;
				if (rightValueAsNumber.value.compareTo (valueZero) == 0)
					{
					// Division durch Null liefert 0
					return new FpeNumberValue (valueZero);
					}
				else
					{
					// The quotient is rounded half-up to 20 decimals and trailing zeros are
					// dropped: 10/4 gives 2.5, and 2/3 gives 0.666…67.
					return new FpeNumberValue (value.divide(rightValueAsNumber.value,20,BigDecimal.ROUND_HALF_UP).stripTrailingZeros());
					}
				}
			if (op.equals("% "))
				{
				FpeNumberValue rightValueAsNumber = (FpeNumberValue)rightValue;
				if (rightValueAsNumber.value.compareTo (valueZero) == 0)
					{
					// Division durch Null -> 0 als MOD Wert
					return new FpeNumberValue (valueZero);
					}
				else
					{
					// The sign follows the dividend: -7 % 3 gives -1.
					return new FpeNumberValue (value.remainder(rightValueAsNumber.value));
					}
				}
			
			// compareTo ignores scale, so 2.0 = 2.00 is true.
			if (op.equals(">="))
				return new FpeBooleanValue (value.compareTo(((FpeNumberValue)rightValue).value) >= 0);
			if (op.equals("<="))
				return new FpeBooleanValue (value.compareTo(((FpeNumberValue)rightValue).value) <= 0);
			if (op.equals("> "))
				return new FpeBooleanValue (value.compareTo(((FpeNumberValue)rightValue).value) > 0);
			if (op.equals("< "))
				return new FpeBooleanValue (value.compareTo(((FpeNumberValue)rightValue).value) < 0);
			if (op.equals("= ") || op.equals("=="))
				return new FpeBooleanValue (value.compareTo(((FpeNumberValue)rightValue).value) ==0);
			if (op.equals("!="))
				return new FpeBooleanValue (value.compareTo(((FpeNumberValue)rightValue).value) !=0);
			
			invalidOperator (op, wholeFormula);
			}
		else
			invalidOperator (op, wholeFormula);
		return null;
		}
	
	protected FpeBooleanValue asBoolean (FormelParserElement fpe, String whole)
		{
		if (fpe == null)
			throw new RuntimeException ("Boolescher Wert erforderlich in \"" + whole + "\"");
		FpeValue v = fpe.value;
		if (!(v instanceof FpeNumberValue))
			throw new RuntimeException ("Boolescher Wert erforderlich in \"" + whole + "\"");
		
		return new FpeBooleanValue (value.compareTo(((FpeNumberValue)v).value) == 0);
		}

	/**
	 * Decimal items get the value rounded half-up to their scale (2.345 at scale 2 gives 2.35).
	 * Integer items get the half-up whole number (-2.5 gives -3). Other items get the grouped text
	 * from asString.
	 */
	protected void putResultInto (B2DataElementItem de)
		{
		if (de instanceof B2DataElementDecimalItem)
			{
			BigDecimal val = value;
			((B2DataElementDecimalItem)de).setContent (val.setScale (((B2DataElementDecimalItem)de).getScale(), BigDecimal.ROUND_HALF_UP));
			}
		else if (de instanceof B2DataElementIntegerItem)
			{
			((B2DataElementIntegerItem)de).setContent (value.setScale (0, BigDecimal.ROUND_HALF_UP).intValue());
			}
		else
			{
			de.fromExternalString (asString());
			}
		}
	
	/**
	 * toPlainString avoids exponent forms such as 1E+3, which stripTrailingZeros can leave after a
	 * division, so the result prints as 1.000.
	 */
	protected String asString()
		{
		return asExternalDecimal (value.toPlainString());
		}
	
	public Object asNativeValue()
		{
		return value;
		}
	
	/**
	 * Moves the kept characters to the front of the copied array (appPos never passes i) and
	 * returns them with the sign prepended, or null when the text is invalid. The state blocks are
	 * not exclusive: a character that ends one state is examined again by the next block in the
	 * same pass, except the comma, which skips on via continue. Trace "1.234,5-": the dot is
	 * dropped, the comma is written as '.', the trailing '-' is taken as the sign, and the result
	 * is "-1234.5".
	 */
	public static char [] getBdArray (String s)
		{
		
		char [] array = s.toCharArray();

		int aLen = array.length;

		char sign = ' ';
		boolean valid = true;
		boolean beforeComma = true;
		char ponDot = ',';
		// States:
		// 0: 	Start
		// 1:	VorPunkt (ggf. 3er Gruppen)
		// 2:	Nachpunkt
		// 3:	Nach Ende der Zahl (nur noch Leerzeichen oder Vorzeichen)
		int state = 0;

		int appPos = 0;
		int threes = 0;
		for (int i = 0; i < aLen; i ++)
			{
			if (state == 0)
				{
				char c = array[i];
				if (c == ' ')
					{
					// do nothing
					}
				else if (c == '-')
					{
					if (sign != ' ')
						valid = false;
					else
						sign = c;
					}
				else if (c == '+')
					{
					if (sign != ' ')
						valid = false;
					else
						sign = c;
					}
				else if (c >='0' && c <='9')
					{
					state = 1;
					}
				else if (c == ponDot)
					{
					array[appPos++] = '.';
					state = 2;
					continue;
					}
				else
					{
					valid = false;
					}
				}
			if (state == 1)
				{
				char c = array[i];
				if (c == ' ')
					{
					state = 3;
					}
				else if (c == '-')
					{
					state = 3;
					}
				else if (c == '+')
					{
					state = 3;
					}
				else if (c >= '0' && c <= '9')
					{
					array[appPos++] = c;
					threes ++;
					}
				else if (c == ponDot)
					{
					// Once a thousands dot has appeared, the group just before the comma must have
					// exactly three digits, so "1.23,5" fails.
					if ((!beforeComma) && (threes != 3))
						{
						valid = false;
						}
					array[appPos++] = '.';
					state = 2;
					continue;
					}
				else if (c == '.')
					{
					// Tausenderpunkt wird nicht uebernommen
					if (((!beforeComma) || (threes > 3)) && (threes != 3))
						{
						// The first group may have up to three digits and later groups exactly
						// three: "12.345" passes, while "1234.567" and "1.23.456" fail.
						valid = false;
						}
					beforeComma = false;
					threes = 0;
					}
				else
					valid = false;
				}
			if (state == 2)
				{
				char c = array[i];
				if (c == ' ')
					state = 3;
				else if (c == '-')
					state = 3;
				else if (c == '+')
					state = 3;
				else if (c >= '0' && c <= '9')
					array[appPos++] = c;
				else
					valid = false;
				}
			// Only spaces and one sign may follow the number, so "1 2" fails.
			if (state == 3)
				{
				char c = array[i];
				if (c == ' ')
					{
					// do nothing
					}
				else if (c == '-' && sign == ' ')
					sign = c;
				else if (c == '+' && sign == ' ')
					sign = c;
				else
					valid = false;
				}
			}
		
		// The last group is checked too when no comma follows: "1.2345" fails.
		if ((!beforeComma) && (threes != 3))
			{
			valid = false;
			}
		if (valid)
			{
			if (sign == ' ')
				{
				char [] outArray = new char[appPos];
				System.arraycopy (array, 0, outArray, 0, appPos);
				return outArray;
				}
			else
				{
				char [] outArray = new char[appPos+1];
				outArray[0] = sign;
				System.arraycopy (array, 0, outArray, 1, appPos);
				return outArray;
				}
			}
		return null;
		}
	
	/**
	 * a counts digits in the current group. It starts at 3 minus the length of the short leading
	 * group and is -1 after the point, so fraction digits stay ungrouped. "1234567.5" starts with
	 * a = 2 and gives "1.234.567,5", eleven characters as sized by (7-1)/3 extra slots.
	 */
	public static String asExternalDecimal (String s)
		{
		char [] in = s.toCharArray();
		int countBeforeDot = 0;
		for (int i = 0; i < in.length; i++)
			{
			if (in[i] == '.')
				{
				break;
				}
			else if (in[i] >= '0' && in[i] <= '9')
				{
				countBeforeDot ++;
				}
			}
		int a = 3 - (countBeforeDot % 3);
		if (a == 3) a = 0;
		char out [] = new char [in.length + (countBeforeDot-1)/3];
		int op = 0;
		for (int i = 0; i < in.length; i++)
			{
			if (in[i] == '.')
				{
				out[op++] = ',';
				a = -1;
				}
			else if (in[i] >= '0' && in[i] <= '9')
				{
				if (a == 3)
					{
					out[op++] = '.';
					a = 0;
					}
				if (a >= 0) a++;

				out[op] = in[i];
				op ++;
				}
			else
				{
				out[op++] = in[i];
				}
			}
		return new String (out);
		}
	}
