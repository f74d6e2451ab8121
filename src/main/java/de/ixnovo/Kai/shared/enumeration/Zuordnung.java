package de.ixnovo.Kai.shared.enumeration;

/**
 * Single-letter constants; the meaning of each is given in its trailing comment.
 */
public enum Zuordnung {
	O,	// Zugeordnet, identisch
	X,	// Nicht zugeordnet; Nicht vorhanden
	F,	// Inventarnummer wurde nicht gescannt
	N,	// Neu erfasst
	K,	// Korrektur
	A	// Information zu einem Anbaugerät
}
