/*
 * Enumeration of three search modes for Zaehlliste lookups.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum ZaehllisteSearchMode {
	INVENTARNR,
	FREMDSCHLUESSEL,
	INVNRFREMDSL;
}
