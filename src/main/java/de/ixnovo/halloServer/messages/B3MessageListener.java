package de.ixnovo.halloServer.messages;

/**
 * Declares no methods; requests keep registered instances in a list.
 */
public interface B3MessageListener {
}
