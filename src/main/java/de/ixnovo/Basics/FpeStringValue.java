/*
 * Text value of the formula evaluator. "+ " concatenates two strings. Comparisons trim both sides
 * and use String.compareTo, so they are case-sensitive and ordered by character code. Any other
 * operator, a unary use or a non-string operand goes to invalidOperator.
 */
package de.ixnovo.Basics;

import de.ixnovo.DataItems.B2DataElementItem;

public class FpeStringValue extends FpeValue
	{
	private String value;

	
	public FpeStringValue (String s)
		{
		value = s;
		}
	
	protected FpeValue operate (String op, FpeValue rightValue, String wholeFormula)
		{
		if (rightValue == null)
			invalidOperator (op, wholeFormula);
		else if (rightValue instanceof FpeStringValue)
			{
			if (op.equals("+ "))
				return new FpeStringValue (value + ((FpeStringValue)rightValue).value);
			
			// Trimming makes "abc " equal " abc", while "B" < "a" holds.
			if (op.equals(">="))
				return new FpeBooleanValue (value.trim().compareTo(((FpeStringValue)rightValue).value.trim()) >= 0);
			if (op.equals("<="))
				return new FpeBooleanValue (value.trim().compareTo(((FpeStringValue)rightValue).value.trim()) <= 0);
			if (op.equals("> "))
				return new FpeBooleanValue (value.trim().compareTo(((FpeStringValue)rightValue).value.trim()) > 0);
			if (op.equals("< "))
				return new FpeBooleanValue (value.trim().compareTo(((FpeStringValue)rightValue).value.trim()) < 0);
			if (op.equals("= ") || op.equals("=="))
				return new FpeBooleanValue (value.trim().compareTo(((FpeStringValue)rightValue).value.trim()) == 0);
			if (op.equals("!="))
				return new FpeBooleanValue (value.trim().compareTo(((FpeStringValue)rightValue).value.trim()) != 0);
			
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
		if (!(v instanceof FpeStringValue))
			throw new RuntimeException ("Boolescher Wert erforderlich in \"" + whole + "\"");
		
		// Tests equality with the other element's string after trimming both sides; non-string
		// operands are rejected.
		return new FpeBooleanValue (value.trim().compareTo(((FpeStringValue)v).value.trim()) == 0);
		}
	
	protected void putResultInto (B2DataElementItem de)
		{
		// Passes the text on untrimmed.
		de.fromExternalString (asString());
		}

	public String asString()
		{
		return value;
		}
	
	public Object asNativeValue()
		{
		return value;
		}
	}
