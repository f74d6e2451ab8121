package de.ixnovo.Basics;

import de.ixnovo.DataItems.B2DataElementItem;

/**
 * Deklaration eines boolschen Wertes bzw. einer Boole's Variablen
 * 
 * 
 */
public class FpeBooleanValue extends FpeValue {
    private boolean value; 

  /** Setzte die "boole'sche" Variable auf den gewünschten Wert 
   * @param value Der gewünschte Wert
   */
  public FpeBooleanValue(boolean value){
    this.value = value;
  }

  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#operate(java.lang.String, de.ixnovo.Basics.FpeValue, java.lang.String)
   */
  @Override
  protected FpeValue operate(String operation,FpeValue second,String fullformel) {
    // A null second operand means a unary operation.
    if (second == null) {
      // Alles, was genau ein Element hat, darf hier landen
      if (operation.equals("! "))
        return new FpeBooleanValue(!this.value);
      else
        invalidOperator(operation,fullformel);
    } else if (second instanceof FpeBooleanValue) {
      if (operation.equals("& ") || operation.equals("&&")) {
        return new FpeBooleanValue( this.value &&  ((FpeBooleanValue)second).value);
      } else if (operation.equals("| ") || operation.equals("||")) {
        return new FpeBooleanValue( this.value ||  ((FpeBooleanValue)second).value);
      } else {
        invalidOperator(operation,fullformel);
      }
    } else {
      invalidOperator(operation,fullformel);
    }
    // Reached only when invalidOperator returns instead of throwing.
    return null;
  }

  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#asBoolean(de.ixnovo.Basics.FormelParserElement, java.lang.String)
   */
  @Override
  protected FpeBooleanValue asBoolean(FormelParserElement caller,String fullformel) {
    return new FpeBooleanValue(this.value);
  }

  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#putResultInto(de.ixnovo.DataItems.B2DataElementItem)
   */
  @Override
  protected void putResultInto(B2DataElementItem item) {
    item.fromExternalString(asString());
  }

  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#asString()
   */
  @Override
  protected String asString() {
    // true is written as "X" and false as the empty string; putResultInto stores this text.
    if (this.value ) {
      return "X";
    } else {
      return "";
    }
  }

  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#asNativeValue()
   */
  @Override
  public Object asNativeValue() {
    // Creates a new Boolean instance on every call.
    return new Boolean(this.value);
  }
}
