/*
 * Holds the bytes of an image file and an optional caption; toString yields the caption, or an
 * empty string when there is none, as the placeholder text.
 */
package de.ixnovo.Office.word;

/**
 * Bild (Bytes einer Bilddatei) mit optionaler Bildunterschrift.
 */
public class Image implements RunInstruction {

    private final byte[] data;
    private final String caption;

    public Image(byte[] data, String caption) {
        this.data = data;
        this.caption = caption;
    }

    public byte[] getData() {
        return data;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public String toString() {
        return caption == null ? "" : caption;
    }
}
