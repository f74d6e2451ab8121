package de.ixnovo.Kai.shared.enumeration;

/**
 * Order fixes ordinal(); inserting a constant shifts the ordinals of those after it.
 */
public enum SuchArt {
	/**
	 * Inventar suchen
	 */
	I,
	/**
	 * Zula suchen
	 */
	M,
	/**
	 * Anbauteil suchen
	 */
	A
}
