/*
 * Service exception for version mismatches, built from a message and optionally a cause.
 */
package de.ixnovo.Kai.shared.exception;

import de.ixnovo.Exceptions.ServiceException;

public class VersionMismatchException extends ServiceException {
	
	public VersionMismatchException(String message) {
    super(message);
  }

	public VersionMismatchException(String message, Throwable cause) {
		super(message, cause);
	}
}
