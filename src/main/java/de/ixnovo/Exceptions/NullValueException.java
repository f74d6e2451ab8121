package de.ixnovo.Exceptions;

/**
 * Spezialisierung der ServiceException, um Nullverletzungen anzuzeigen.
 *
 */
public class NullValueException extends ServiceException {

	public NullValueException(String message, String... params) {
	    // Each param becomes one message entry, kept in the order given.
	    super(message, params);
    }

}
