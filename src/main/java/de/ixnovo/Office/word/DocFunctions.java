package de.ixnovo.Office.word;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.NullValueException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Template helper functions; each RunInstruction result replaces the placeholder text in the
 * document.
 */
public abstract class DocFunctions {

    /**
     * Erzeugt eine neue java.util.List mit den Parametern.
     *
     * @param objects Parameter oder Array von Parametern
     * @return Liste
     */
    public ArrayList<Object> getList(Object... objects) {
        // Returns a new mutable list, so callers may change it without affecting the varargs
        // array.
        ArrayList<Object> result = new ArrayList<>();
        result.addAll(Arrays.asList(objects));
        return result;
    }

    /**
     * Liefert die Anzahl Elemente einer Liste.
     *
     * @param list java.util.ArrayList
     * @return size
     */
    public Integer getSize(ArrayList<?> list) {
        return list.size();
    }

    /**
     * Überprüft, ob ein Argument auf null gesetzt ist.
     *
     * @param object Argument
     * @return true, wenn es null ist
     */
    public Boolean getNull(Object object) {
        return object == null;
    }

    /**
     * Überprüft, ob ein Argument auf null gesetzt ist.
     *
     * @param object Array
     * @return true, wenn das Array oder sein erstes Element null ist oder das erste Element eine NullValueException ist
     */
    public Boolean getNull(Object[] object) {
        // An empty array counts as not null, because only the first element is checked. A
        // NullValueException in the first slot also counts as null.
        return ((object == null) || ((object.length > 0) && ((object[0] == null) || (object[0] instanceof NullValueException))));
    }

    /**
     * Überprüft, ob ein Argument nicht auf null gesetzt ist.
     *
     * @param object Argument
     * @return true, wenn nicht null
     */
    public Boolean getNotNull(Object object) {
        return object != null;
    }

    /**
     * Überprüft, ob ein Argument nicht auf null gesetzt ist.
     *
     * @param object Array
     * @return true, wenn nicht null
     */
    public Boolean getNotNull(Object[] object) {
        return !getNull(object);
    }

    /**
     * Erzeugt eine Liste von allen Elementen der ersten Liste, die in den nächsten nicht vorhanden sind.
     *
     * @param objects Feld von Listen
     * @return Liste Elemente der ersten Liste, die in den nachfolgenden nicht enthalten sind
     */
    public List<Object> getSubtractList(Object... objects) {
        // Raises ArrayIndexOutOfBoundsException when called without arguments. Every argument must
        // be a List.
        ArrayList result = new ArrayList();
        result.addAll((List) objects[0]);
        for (int i = 1; i < objects.length; i++) {
            // removeAll drops every occurrence, so duplicates in the first list vanish together:
            // [a,a,b] minus [a] gives [b].
            result.removeAll((List) objects[i]);
        }

        return result;
    }

    /**
     * Erzeugt eine Liste aus Elementen von Listen.
     *
     * @param objects Feld von Listen
     * @return Liste aus allen Listen
     */
    public List<Object> getAddList(Object... objects) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < objects.length; i++) {
            result.addAll((List) objects[i]);
        }

        return result;
    }

    /**
     * Erzeugt eine Liste von auszugebenden Texten; Strings werden an Kommas aufgeteilt.
     *
     * @param objects Liste
     * @return Ergebnis
     */
    public List<String> getStringlist(Object... objects) {
        // Null elements are skipped. Collections are flattened recursively, and BigDecimal is
        // written without exponent, so 1E+3 becomes "1000".
        List<String> result = new ArrayList<String>();
        if (objects == null) {
            return result;
        }
        // Only a single empty argument gives an empty list; an empty string among several
        // arguments still yields one "" entry.
        if (objects.length == 1 && (objects[0] == null || objects[0].equals(""))) {
            return result;
        }
        for (Object object : objects) {
            if (object instanceof String) {
                // Limit -1 keeps trailing empty parts: "a,,b," gives ["a", "", "b", ""].
                String[] splitted = object.toString().split(",", -1);
                for (String s : splitted) {
                    result.add(s);
                }
            } else if (object instanceof BigDecimal) {
                result.add(((BigDecimal) object).toPlainString());
            } else if (object instanceof Collection) {
                result.addAll(getStringlist(((Collection) object).toArray()));
            } else if (object != null) {
                result.add(object.toString());
            }
        }

        return result;
    }

    /**
     * Gibt einen Text in das Protokoll und optional als Dokumenteninstruktion
     * aus.
     *
     * @param objects optional ein Boolean für die Ausgabe im Dokument, danach die Textteile
     * @return Ergebnis (Platzhaltertext ausschneiden)
     */
    public RunInstruction log(Object... objects) {
        // Without arguments nothing is logged and the result is empty.
        Boolean output = false;
        StringBuilder text = new StringBuilder();
        if (objects != null && objects.length > 0) {
            int idx = 0;
            Object object = objects[idx];
            // Only a Boolean in the first position is read as the output flag; later Booleans
            // become part of the text.
            if (object instanceof Boolean) {
                output = (Boolean) object;
                idx++;
            }
            for (int i = idx; i < objects.length; i++) {
                object = objects[i];
                text.append(object == null ? "NULL" : object.toString());
            }
            // Logged at severe level whether or not the text goes into the document.
            B2Protocol.getInstance().severe(text.toString());
        }

        // With output false the placeholder is replaced by empty text.
        return new Log(output ? text.toString() : "");
    }

    /**
     * Erzeugt in MS Word eine Textmarke.
     *
     * @param objects Textmarke
     * @return Ergebnis (Platzhaltertext ausschneiden)
     */
    public RunInstruction bm(Object objects) {
        return bm(objects, null);
    }

    /**
     * Erzeugt in MS Word eine Textmarke.
     *
     * @param name Textmarke
     * @param text Text
     * @return Ergebnis (Platzhaltertext ausschneiden)
     */
    public RunInstruction bm(Object name, Object text) {
        if (name != null) {
            return new Bookmark(name.toString(), text == null ? "" : text.toString());
        }

        // A null name yields null instead of an instruction.
        return null;
    }

    /**
     * Erzeugt in MS Word einen Querverweis zu einer Textmarke.
     *
     * @param bookmark Name der Textmarke
     * @return Ergebnis (Platzhaltertext ausschneiden)
     */
    public RunInstruction pr(Object bookmark) {
        return pr(bookmark, null);
    }

    /**
     * Erzeugt in MS Word einen Querverweis zu einer Textmarke.
     *
     * @param bookmark Name der Textmarke
     * @param type     Art der Bezugnahme
     * @return Ergebnis (Platzhaltertext ausschneiden)
     */
    public RunInstruction pr(Object bookmark, Object type) {
        if (bookmark != null) {
            PageRef.PageRefType pageRefType;
            try {
                // Case-insensitive: "seite" and "SEITE" match the same constant. Null selects
                // SEITE.
                pageRefType = type == null ? PageRef.PageRefType.SEITE : PageRef.PageRefType.valueOf(type.toString().toUpperCase());
            } catch (Exception e) {
                // Any unknown name becomes a RuntimeException naming the bad parameter.
                throw new RuntimeException("Parameter " + type.toString() + " ungültig.");
            }
            return new PageRef(bookmark.toString(), pageRefType);
        }

        return null;
    }

    /**
     * Erzeugt in MS Word einen Seitenumbruch.
     *
     * @return Ergebnis (Platzhaltertext ausschneiden)
     */
    public RunInstruction pb() {
        return new PageBreak();
    }

    /**
     * Erzeugt in MS Word ein Bild aus einem Byte-Array.
     *
     * @param data Byte-Array
     * @return Ergebnis (Platzhaltertext ausschneiden)
     */
    public RunInstruction image(byte[] data) {
        return image(data, null);
    }

    /**
     * Erzeugt in MS Word ein Bild aus einem Byte-Array.
     *
     * @param data    Byte-Array
     * @param caption Bildunterschrift
     * @return Ergebnis (Platzhaltertext ausschneiden)
     */
    public RunInstruction image(byte[] data, final String caption) {
        return new Image(data, caption);
    }

    /**
     * Erzeugt in MS Word ein Bild aus einem Dateinamen.
     *
     * @param filename Dateiname
     * @return Ergebnis (Platzhaltertext ausschneiden)
     */
    public RunInstruction image(String filename) {
        return image(filename, null);
    }

    /**
     * Erzeugt in MS Word ein Bild aus einem Dateinamen.
     *
     * @param filename Dateiname
     * @param caption  Bildunterschrift
     * @return Ergebnis (Platzhaltertext ausschneiden)
     */
    public RunInstruction image(String filename, final String caption) {
        File file = new File(filename);
        if (!file.exists()) {
            throw new RuntimeException("Datei " + filename + " existiert nicht.");
        }
        try {
            String mimeType = Files.probeContentType(file.toPath());
            // probeContentType may return null when the type cannot be determined; that is
            // rejected like a non-image type.
            if (mimeType == null || !mimeType.startsWith("image/")) {
                throw new RuntimeException("Ungültiger Dateityp " + mimeType);
            }
            // The subtype becomes the encoding format, for example "image/png" gives "png".
            String imageType = mimeType.substring(mimeType.lastIndexOf("/") + 1);
            BufferedImage bufferedImage = ImageIO.read(file);
            byte[] data = B2Convert.convertImagetoByteArray(bufferedImage, imageType);
            return new Image(data, caption);
        } catch (IOException e) {
            // The IOException is kept as the cause.
            throw new RuntimeException("Datei " + filename + " kann nicht verarbeitet werden.", e);
        }
    }
}
