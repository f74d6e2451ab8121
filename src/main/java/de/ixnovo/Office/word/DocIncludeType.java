package de.ixnovo.Office.word;

/**
 * Art eines Vorlagenbereichs: bedingter Bereich (IF) oder wiederholter Block (BLOCKSTART).
 */
public enum DocIncludeType {
    IF, BLOCK
}
