package de.ixnovo.Kai.shared.enumeration;

/**
 * Art eines Anlagen-Tableaus; der Name ist zugleich der Name der XML-Beschreibung und, klein
 * geschrieben, das Präfix der Tableau-Spalte im Buchungskreis (dialogtab, importtab, exporttab).
 */
public enum ApplMode {
	Dialog,
	Import,
	Export
}
