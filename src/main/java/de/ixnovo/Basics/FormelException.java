/*
 * Carries the name of the failing formula element alongside the error text used as the message.
 */
package de.ixnovo.Basics;

/**
 * Ein Fehler bei der Formelauswertung
 * 
 */
public class FormelException extends Exception {
    private String variable; 

  public FormelException(String elementname, String errorText) {
    super(errorText);
    this.variable = elementname;
  }

  public String getVariable() {
    return variable;
  }
}
