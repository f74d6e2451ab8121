package de.ixnovo.ConnectionExceptions;

/**
 * Fehler beim Verbindungsaufbau oder Nachrichtenaustausch mit dem Host.
 */
public class B2ConnectionParmsException extends Exception {

	public B2ConnectionParmsException(String message) {
		super(message);
	}
}
