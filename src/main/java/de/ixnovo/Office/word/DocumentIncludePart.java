/*
 * Holds a descriptor plus an insertion-ordered map of XML objects that is handed out read-only.
 */
package de.ixnovo.Office.word;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlObject;

public class DocumentIncludePart {

    private final String descriptor;
    private final Map xmlObjects;

    public DocumentIncludePart(String descriptor) {
        this.descriptor = descriptor;
        this.xmlObjects = new LinkedHashMap();
    }

    public void addXmlObject(String descriptor, XmlObject xmlObject) {
        // The XML object is the key and the descriptor the value; adding the same object again
        // replaces its descriptor but keeps its first position.
        xmlObjects.put(xmlObject, descriptor);
    }

    public String getDescriptor() {
        return descriptor;
    }

    public Map getXmlObjects() {
        return Collections.unmodifiableMap(xmlObjects);
    }

}
