package de.ixnovo.Office.word;

/**
 * Seitenumbruch an Stelle des Platzhalters.
 */
public class PageBreak implements RunInstruction {

    @Override
    public String toString() {
        return "";
    }
}
