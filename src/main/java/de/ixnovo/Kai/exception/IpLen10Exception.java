/*
 * Service exception that carries an integer return code, passing it to addMessage under the key RC
 * and keeping it in a field.
 */
package de.ixnovo.Kai.exception;

import de.ixnovo.Exceptions.ServiceException;

public class IpLen10Exception extends ServiceException {
    private final int rc;

    public IpLen10Exception(String message, int rc) {
        super(message);
        addMessage("RC", rc);
        this.rc = rc;
    }
}
