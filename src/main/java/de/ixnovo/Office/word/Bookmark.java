/*
 * Carries a bookmark name and the run text it encloses; toString yields that text, so the text
 * replaces the placeholder.
 */
package de.ixnovo.Office.word;

/**
 * Textmarke um den Text des Runs.
 */
public class Bookmark implements RunInstruction {

    private final String name;
    private final String text;

    public Bookmark(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return text;
    }
}
