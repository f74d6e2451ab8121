package de.ixnovo.Kai.shared.enumeration;

/**
 * Welche Barcodes gedruckt werden.
 */
public enum BarcodeMode {
	ALL,
	INVENTAR,
	ANLAGE,
	STANDORT
}
