/*
 * Run instruction holding a text, with null stored as empty, which toString returns.
 */
package de.ixnovo.Office.word;

public class Log implements RunInstruction {

    private final String text;

    public Log(String text) {
        this.text = (text == null ? "" : text);
    }

    @Override
    public String toString() {
        return text;
    }
}
