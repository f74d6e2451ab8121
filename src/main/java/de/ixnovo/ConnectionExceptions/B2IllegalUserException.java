package de.ixnovo.ConnectionExceptions;

/**
 * Der Host hat UserId oder Passwort abgewiesen.
 */
public class B2IllegalUserException extends RuntimeException {

	public B2IllegalUserException(String message) {
		super(message);
	}
}
