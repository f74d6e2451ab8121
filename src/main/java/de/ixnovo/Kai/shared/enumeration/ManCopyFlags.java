package de.ixnovo.Kai.shared.enumeration;

/**
 * Was beim Kopieren eines Mandanten mitkopiert wird. Der Kopier-Job erhält die Flags als
 * ordinal(); die Reihenfolge ist daher fest.
 */
public enum ManCopyFlags {
	STAMMDATEN,
	INVENTUREN,
	INVENTARE,
	HISTORIE,
	FOTOS,
	BENUTZER,
	EREIGNISPROTOKOLL
}
