/*
 * Unchecked exception holding only a message, so it can be thrown without a throws clause.
 */
package de.ixnovo.Kai.exception;

public class MandantenSperreException extends RuntimeException {
	public MandantenSperreException(String message) {
		super(message);
	}
}
