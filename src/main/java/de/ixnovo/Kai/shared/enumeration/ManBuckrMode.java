package de.ixnovo.Kai.shared.enumeration;

/**
 * Wofür Mandanten/Buchungskreise gelesen werden. Controller erhalten den Modus als ordinal();
 * die Reihenfolge ist daher fest.
 */
public enum ManBuckrMode {
	ALL,
	ADMIN,
	ADMIN_MIT_EREIGNISPROTOKOLL,
	OFFLINE,
	SYNC
}
