package de.ixnovo.Office.word;

/**
 * Ergebnis einer Vorlagenfunktion, das den Run über den Text hinaus verändert (Textmarke, Verweis,
 * Seitenumbruch, Bild); toString liefert den Text, der den Platzhalter ersetzt.
 */
public interface RunInstruction {
}
