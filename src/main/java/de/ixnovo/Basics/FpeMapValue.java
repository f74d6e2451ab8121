package de.ixnovo.Basics;

import de.ixnovo.DataItems.B2DataElementItem;

import java.util.Map;
import java.util.Set;

/**
 * Deklaration einer Map
 * 
 * 
 */
public class FpeMapValue extends FpeValue {
    private Map value;

  /** Setzt die Map auf den gewünschten Wert 
   * @param value Der gewünschte Wert
   */
  public FpeMapValue(Map value){
    // The map is kept by reference, not copied as in FpeListValue.
    this.value = value;
  }

  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#operate(java.lang.String, de.ixnovo.Basics.FpeValue, java.lang.String)
   */
  @Override
  protected FpeValue operate(String operation,FpeValue second,String fullformel) {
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
    // A map value can never be written into a data item.
    throw new RuntimeException("Kein Result-Wert für Map");
  }

  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#asString()
   */
  @Override
  protected String asString() {
    // Each pair is written as "key/value;", including a trailing ";", e.g. {a=1} gives "a/1;".
    // Order follows the map's iteration, and a null key or value throws a NullPointerException.
    StringBuffer ausgabe = new StringBuffer();
    Set keys = this.value.keySet();
    for (Object key : keys) {
      ausgabe.append(key.toString());
      ausgabe.append("/");
      ausgabe.append(this.value.get(key).toString());
      ausgabe.append(";");
    }
    return new String(ausgabe);
  }

  /* (non-Javadoc)
   * @see de.ixnovo.Basics.FpeValue#asNativeValue()
   */
  @Override
  public Object asNativeValue() {
    return this.value;
  }
}
