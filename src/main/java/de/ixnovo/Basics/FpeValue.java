/*
 * Common base of the formula evaluator's values. Each subclass implements operate, boolean
 * equality, output into a data item and text forms, and reports operand mismatches through
 * invalidOperator, which always throws.
 */
package de.ixnovo.Basics;

import de.ixnovo.DataItems.B2DataElementItem;

abstract class FpeValue
	{

	protected void invalidOperator (String op, String wholeFormula)
		{
		throw new RuntimeException ("Falsche Operanden für \"" + op + "\" in \"" + wholeFormula + "\".");		
		}
	
	protected abstract FpeValue operate (String op, FpeValue rightValue, String wholeFormula);

	protected abstract FpeBooleanValue asBoolean (FormelParserElement fpe, String whole);
	
	protected abstract void putResultInto (B2DataElementItem de);
	
	protected abstract String asString();

	protected abstract Object asNativeValue();
	}
