package de.ixnovo.Kai.shared.enumeration;

/**
 * Art einer Dokumentvorlage.
 */
public enum DocumentType {
	STANDARD,
	PUBLIC
}
