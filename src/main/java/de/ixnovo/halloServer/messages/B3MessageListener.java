package de.ixnovo.halloServer.messages;

import de.ixnovo.DataItems.B2DataGroupItem;

/**
 * Requests keep registered instances in a list and call them once a request has been read.
 */
public interface B3MessageListener {

    default void messageRead(B2DataGroupItem message) {
    }
}
