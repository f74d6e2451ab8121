/*
 * Describes a cross-reference to the bookmark named in ref, with pgt choosing chapter number, text
 * or page; toString is empty, so none of the placeholder text remains.
 */
package de.ixnovo.Office.word;

/**
 * Querverweis auf eine Textmarke: Kapitelnummer, Text oder Seitenzahl.
 */
public class PageRef implements RunInstruction {

    public enum PageRefType {
        KAPITEL, TEXT, SEITE
    }

    private final String ref;
    private final PageRefType pgt;

    public PageRef(String ref, PageRefType pgt) {
        this.ref = ref;
        this.pgt = pgt;
    }

    public String getRef() {
        return ref;
    }

    public PageRefType getPgt() {
        return pgt;
    }

    @Override
    public String toString() {
        return "";
    }
}
