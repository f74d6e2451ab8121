/*
 * Collects what one document include produces: its name and type, tag metadata, resolved
 * parameters, and lists of body elements, relation parts, footnotes/endnotes and headers/footers
 * that callers append to. Parameters are fixed at construction; the lists only grow through the
 * add methods and are exposed as unmodifiable views.
 */
package de.ixnovo.Office.word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFAbstractFootnoteEndnote;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;

public class DocumentIncludeResult {

    private final String name;
    private final DocIncludeType type;
    private final TagMetaData tagMetaData;
    private final List bodyElements;
    private final Map parameter;
    private final List relationParts;
    private final List footnoteEndnoteList;
    private final List headerFooterList;

    public DocumentIncludeResult(DocumentInclude documentInclude, TagMetaData tagMetaData, Map pMap, String pKey, Object pValue) {

        this.name = documentInclude.getName();
        this.type = documentInclude.getType();
        this.tagMetaData = tagMetaData;
        this.bodyElements = new ArrayList();

        // Parameter mit Defaults füllen
        parameter = new HashMap();
        Object value;
        // Only keys declared in the tag metadata are resolved, so extra keys in pMap are ignored;
        // each key is cast to String.
        for (Map.Entry entry : (Set<Map.Entry>) tagMetaData.getParameter().entrySet()) {
            // Lookup order is pValue when the key equals pKey, then pMap, then the metadata's own
            // value, then the metadata default; a later source is used only if every earlier one
            // gave null, and the result may still be null.
            value = entry.getKey().equals(pKey) ? pValue : null;
            if (value == null) {
                value = pMap.get(entry.getKey());
            }
            if (value == null) {
                value = tagMetaData.getParameter().get(entry.getKey());
            }
            if (value == null) {
                value = tagMetaData.getDefaultValue();
            }
            parameter.put((String) entry.getKey(), value);
            // Each value is stored twice, under its key and with a P prefix, e.g. key width with
            // pValue 5 gives width=5 and Pwidth=5.
            parameter.put("P" + (String) entry.getKey(), value);
        }

        this.relationParts = new ArrayList();
        this.footnoteEndnoteList = new ArrayList();
        this.headerFooterList = new ArrayList();
    }

    public DocIncludeType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public TagMetaData getTagMetaData() {
        return tagMetaData;
    }

    public void addBody(IBodyElement element) {
        bodyElements.add(element);
    }

    public List getBodyElements() {
        return Collections.unmodifiableList(bodyElements);
    }

    public Map getParameter() {
        return Collections.unmodifiableMap(parameter);
    }

    public void addRelationPart(POIXMLDocumentPart.RelationPart relationPart) {
        relationParts.add(relationPart);
    }

    public List getRelationParts() {
        return Collections.unmodifiableList(relationParts);
    }

    public void addFootnoteEndnote(XWPFAbstractFootnoteEndnote footnoteEndnote) {
        footnoteEndnoteList.add(footnoteEndnote);
    }

    public List getFootnodeEndnoteList() {
        return Collections.unmodifiableList(footnoteEndnoteList);
    }

    public void addHeaderFooter(XWPFHeaderFooter headerFooter) {
        headerFooterList.add(headerFooter);
    }

    public List getHeaderFooterList() {
        return Collections.unmodifiableList(headerFooterList);
    }

}
