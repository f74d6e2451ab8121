/*
 * Unchecked exception holding only a message, so it can be thrown without a throws clause.
 */
package de.ixnovo.Kai.exception;

public class JobCancelledException extends RuntimeException {
    public JobCancelledException(String message) {
        super(message);
    }
}
