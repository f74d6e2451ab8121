package de.ixnovo.Kai.client.barcodes;

/**
 * Merkmale eines BarcodeLayouts: Ausgabe auf Drucker oder in Datei, Inventar- oder Raumetikett,
 * unveränderbares Layout.
 */
public enum DruckerTyp {
	DRUCKER,
	DATEI,
	INVENTARBARCODE,
	RAUMBARCODE,
	UNVERAENDERBAR
}
