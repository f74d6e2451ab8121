package de.ixnovo.Kai.exception;

import de.ixnovo.Exceptions.ServiceException;

/**
 * Die Klasse {@link PasswordExpiredException} zeigt abgelaufene Passwörter an.
 */
public class PasswordExpiredException extends ServiceException {
	/**
	 * Only a message is passed, and no cause is attached.
	 */
	public PasswordExpiredException(String message) {
		super(message);
	}
}
