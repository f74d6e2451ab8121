package de.ixnovo.Kai.shared.exception;

import de.ixnovo.Exceptions.ServiceException;

public class LizenzException extends ServiceException {
	/**
	 * Exception with message
	 */
	public LizenzException(String message) {
    super(message);
  }

	/**
	 * Exception with message and cause
	 */
	public LizenzException(String message, Throwable cause) {
		// Keeps the cause, so the underlying stack trace stays reachable through getCause().
		super(message, cause);
	}
}
