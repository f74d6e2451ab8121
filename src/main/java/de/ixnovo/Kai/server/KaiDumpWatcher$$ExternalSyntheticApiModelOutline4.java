/*
 * Declares an empty final class with no members of its own.
 */
package de.ixnovo.Kai.server;

public final class KaiDumpWatcher$$ExternalSyntheticApiModelOutline4 {}
