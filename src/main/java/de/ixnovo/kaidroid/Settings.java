/*
 * Contract for app settings; isConfigured reports true unless an implementation overrides it.
 */
package de.ixnovo.kaidroid;

public interface Settings {
    default boolean isConfigured() {
        return true;
    }
}
