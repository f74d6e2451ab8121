/*
 * Unchecked exception that carries a message together with its cause.
 */
package org.ixdarex;

public class CloneException extends RuntimeException {

	public CloneException(String message, Throwable t) {
		super(message, t);
	}

}
