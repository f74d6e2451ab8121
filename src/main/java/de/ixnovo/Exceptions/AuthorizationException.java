package de.ixnovo.Exceptions;

/**
 * Spezialisierung der ServiceException für Berechtigungsfehler.
 */
public class AuthorizationException extends ServiceException {

	public AuthorizationException(String message, String... params) {
	    // Each param becomes one message entry, kept in the order given.
	    super(message, params);
    }

}
