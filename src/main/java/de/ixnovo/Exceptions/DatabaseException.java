package de.ixnovo.Exceptions;

/**
 * Fehler beim Zugriff auf die Datenbank oder bei ihrer Konvertierung.
 */
public class DatabaseException extends RuntimeException {

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabaseException(Throwable cause) {
		super(cause);
	}
}
