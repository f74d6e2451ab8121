/*
 * Wraps the comment reference markup of a run so it can be removed from the XML.
 */
package de.ixnovo.Office.word;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkup;

public class RunComment {

    private static QName QN_COMMENT = new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "commentReference");

    private final CTMarkup comment;

    public RunComment(CTMarkup comment) {
        this.comment = comment;
    }

    public void removeComment() {
        XmlCursor cursor = comment.newCursor();
        try {
            // Goes up to the parent element and removes its first commentReference child, if there
            // is one; the cursor is closed in every case.
            if (cursor.toParent() && cursor.toChild(QN_COMMENT)) {
                cursor.removeXml();
            }
        } finally {
            cursor.close();
        }
    }
}
