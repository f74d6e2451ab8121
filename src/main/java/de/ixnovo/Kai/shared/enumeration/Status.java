package de.ixnovo.Kai.shared.enumeration;

/**
 * Abgangskennzeichen (kzAbgang) als Suchkriterium; NICHTS = kein Kennzeichen gesetzt.
 */
public enum Status {
	NICHTS,
	A,
	L,
	U
}
