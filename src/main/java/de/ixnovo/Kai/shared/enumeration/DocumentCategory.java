/*
 * Enumeration with two document categories, INV and ANL.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum DocumentCategory {
	INV,
	ANL
}
