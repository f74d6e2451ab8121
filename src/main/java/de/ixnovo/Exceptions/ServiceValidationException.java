/*
 * Validation failure subtype of ServiceException; the cause-only constructor takes over the
 * cause's message as its own and adds no entries.
 */
package de.ixnovo.Exceptions;

/**
 * Statt Exception vom ServiceLayer nach außen zu verwenden.
 */
public class ServiceValidationException extends ServiceException {

	public ServiceValidationException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
	
	public ServiceValidationException(String message, String... params) {
		super(message, params);
	}
	
	public ServiceValidationException(String message, Throwable cause, String... params) {
		super(message, cause, params);
	}
}
