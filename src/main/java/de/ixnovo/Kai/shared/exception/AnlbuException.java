/*
 * Service exception that carries an integer return code with its message; the code is fixed at
 * construction and read through getReturnCode.
 */
package de.ixnovo.Kai.shared.exception;

import de.ixnovo.Exceptions.ServiceException;

public class AnlbuException extends ServiceException {
	private final int returnCode;
	
	/**
	 * Exception mit return-Code
	 */
	public AnlbuException(String message, int returnCode) {
    super(message);
    this.returnCode = returnCode;
  }

  public int getReturnCode() {
  	return returnCode;
	}
}
