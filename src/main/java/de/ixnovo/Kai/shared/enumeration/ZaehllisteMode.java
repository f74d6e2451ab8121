package de.ixnovo.Kai.shared.enumeration;

/**
 * Lesemodus einer Zählliste: A solange der Gang offen ist (Status < 2), danach X.
 */
public enum ZaehllisteMode {
	A,
	X
}
