package de.ixnovo.ConnectionExceptions;

/**
 * Fehler beim Verbindungsaufbau oder Nachrichtenaustausch mit dem Host.
 */
public class B2ConnectionException extends Exception {

	public B2ConnectionException(String message) {
		super(message);
	}
}
