package de.ixnovo.Kai.shared.enumeration;

/**
 * Richtung einer Inventur-Synchronisation über Datei.
 */
public enum SyncMode {
	FILEEXP,
	FILEIMP
}
