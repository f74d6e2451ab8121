package de.ixnovo.Basics;

import de.ixnovo.DataItems.B2DataElementItem;

import java.util.Vector;

/**
 * Deklaration einer Liste
 * 
 * 
 */
public class FpeListValue extends FpeValue {
    private Vector value; 

  /** Übernimmt die Elemente der übergebenen Liste
   * @param value Die Elemente der Liste
   */
  public FpeListValue(Vector value){
    // The Vector is copied, so later changes to the caller's Vector are not seen here. The
    // elements themselves are shared.
    this.value = new Vector();
    this.value.addAll(value);
  }
  
  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#operate(java.lang.String, de.ixnovo.Basics.FpeValue, java.lang.String)
   */
  @Override
  protected FpeValue operate(String operation,FpeValue second,String fullformel) {
    // Lists support no operators at all, not even unary ones.
    invalidOperator(operation,fullformel);
    return null;
  }

  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#asBoolean(de.ixnovo.Basics.FormelParserElement, java.lang.String)
   */
  @Override
  protected FpeBooleanValue asBoolean(FormelParserElement caller,String fullformel) {
      throw new RuntimeException("Boolescher Wert erforderlich in \"" + fullformel + "\"");
  }

  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#putResultInto(de.ixnovo.DataItems.B2DataElementItem)
   */
  @Override
  protected void putResultInto(B2DataElementItem item) {
    item.fromExternalString(this.asString());
  }

  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#asString()
   */
  @Override
  protected String asString() {
    StringBuffer ausgabe = new StringBuffer();
    for (int i = 0; i < this.value.size(); i++) {
      if (i > 0)
        ausgabe.append(";");
      // Every element must be a FormelParserElement. Elements are joined with ";" and no trailing
      // separator, e.g. [a, b] gives "a;b".
      ausgabe.append(((FormelParserElement)value.get(i)).asString());
    }
    return new String(ausgabe);
  }

  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#asNativeValue()
   */
  @Override
  public Object asNativeValue() {
    // Returns the internal Vector itself, so changes made by the caller show up in this value.
    return this.value;
  }
}
