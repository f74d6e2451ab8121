package de.ixnovo.ConnectionExceptions;

/**
 * Fehler beim Verbindungsaufbau oder Nachrichtenaustausch mit dem Host.
 */
public class B2HttpException extends Exception {

	public B2HttpException(String message) {
		super(message);
	}
}
