/*
 * Unchecked exception holding only a message, so it can be thrown without a throws clause.
 */
package de.ixnovo.Kai.exception;

public class NoDataException extends RuntimeException {
    public NoDataException(String message) {
        super(message);
    }
}
