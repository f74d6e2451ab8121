package de.ixnovo.Exceptions;

/**
 * Unchecked Hülle einer SQLException (die Ursache bleibt direkt erreichbar).
 */
public class SQLRuntimeException extends RuntimeException {

	public SQLRuntimeException(Throwable cause) {
		super(cause);
	}

	public SQLRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
