/*
 * Collects the paragraphs and tables of one IF or BLOCK region of a Word document and, when that
 * content is placed again, gives the placed copy its own pictures, charts, headers, footers and
 * notes. The constructor names the region and opens its first part. addDocumentIncludePart opens
 * further parts, and addXmlObject stores XML copies into whichever part was opened last. The first
 * addXmlObject call also takes a snapshot of the source document's relations and notes into two
 * maps. copyRelationShips later reads those maps while it walks the source XML and the placed
 * element side by side, creates new parts in the target document, rewrites the ids in the placed
 * element and hands what it made to the result.
 */
package de.ixnovo.Office.word;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFAbstractFootnoteEndnote;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFactory;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;

public class DocumentInclude {

    /**
     * Enclosing region, or null for a top-level one. Its full name becomes the prefix of this
     * region's name.
     */
    private final DocumentInclude parent;
    private final DocIncludeType type;
    private final String name;            // Name des IF/BLOCK
    /**
     * Parts in the order they were opened. Each holds its descriptor tag and the XML copied while
     * it was the active part.
     */
    private final List documentIncludeParts;
    /**
     * Maps each relation id of the source document to its part. It is filled once by
     * initRelationParts, and relations of notes are stored under footnoteReference or
     * endnoteReference followed by the relation id.
     */
    private Map documentRelationParts=null;
    /**
     * Notes of the source document, keyed by footnoteReference or endnoteReference followed by the
     * note id. copyRelationShips builds the same key from the tag name and the w:id value.
     */
    private Map ftnEdnList=null;
    /**
     * Index of the part that addXmlObject writes into. It is -1 only until the constructor adds
     * the first part, and afterwards it always equals the last index of the parts list.
     */
    private int activeDipIdx=-1;

    /**
     * Legt ein IF bzw. einen BLOCK an. Der Name setzt sich aus dem Namen des Parents (bzw. ownerId) und
     * der laufenden Nummer (IF) bzw. dem Blocknamen (BLOCKSTART) zusammen.
     *
     * @param parent
     * @param ownerId
     * @param tagStr
     * @param internalSequence
     */
    public DocumentInclude(DocumentInclude parent, String ownerId, String tagStr, int[] internalSequence) {

        super();

        this.parent = parent;

        final StringBuilder sb = new StringBuilder(255);

        // Top-level regions start from ownerId and nested ones from the parent's full name, so
        // each name carries its whole nesting path.
        if (parent != null) sb.append(parent.getName()); else sb.append(ownerId);

        final String[] documentTags = TagMetaData.extractTagNameAndFormat(tagStr);
        // Only the tag name from the first parsed element is used. The limit of 2 keeps any
        // further colons inside split[1], and a tag without a colon raises a RuntimeException.
        String[] split = documentTags[0].split(":", 2);
        if (split.length != 2)
            throw new RuntimeException("Syntaxfehler: " + tagStr);

        // IF regions are numbered from the shared counter, which is raised before it is read. For
        // example, with parent name R.1 and a counter of 2, the name becomes R.1.3 and the
        // caller's array is left holding 3 for the next IF.
        if (split[0].equals("IF")) {
            type = DocIncludeType.IF;
            sb.append(".");
            sb.append(++internalSequence[0]);
        } else if (split[0].equals("BLOCKSTART")) {
            type = DocIncludeType.BLOCK;
            sb.append(".");
            sb.append(split[1].trim());
        } else
            throw new RuntimeException("Unbekannter DocIncludeType: " + split[0]);

        this.name = sb.toString();
        this.documentIncludeParts = new ArrayList();

        // Legen den entsprechenden Anfangs Part mit dessen Descriptions-Tag an
        addDocumentIncludePart(tagStr);
    }

    public String getName() {
        return name;
    }

    public DocIncludeType getType() {
        return type;
    }

    public DocumentInclude getParent() {
        return parent;
    }

    /**
     * Index 0 is the part made from the opening tag. An index outside the parts list throws
     * IndexOutOfBoundsException.
     */
    public String getDescriptor(int idx) {
        return ((DocumentIncludePart) this.documentIncludeParts.get(idx)).getDescriptor();
    }

    /**
     * Returns the XML stored for the part at idx, with the same index rules as getDescriptor.
     */
    public Map getXmlObjects(int idx) {
        return ((DocumentIncludePart) this.documentIncludeParts.get(idx)).getXmlObjects();
    }

    /**
     * Each new part becomes the active one, so later addXmlObject calls fill it and leave earlier
     * parts unchanged.
     */
    public void addDocumentIncludePart(String descriptor) {
        this.documentIncludeParts.add(new DocumentIncludePart(descriptor));
        this.activeDipIdx = this.documentIncludeParts.size() - 1;
    }

    /**
     * add XML object from document itself to the map members
     *
     * @param bodyElement
     */
    public void addXmlObject(IBodyElement bodyElement) {

        // Wegen Fußnoten, Grafiken, Charts ist das nötig ...
        initRelationParts(bodyElement);

        // Stores a copy of the XML under p or tbl, so later edits to the source document do not
        // reach the stored content. Other body element kinds are not stored, although they still
        // trigger the relation snapshot above.
        if (bodyElement instanceof XWPFParagraph) {
            ((DocumentIncludePart) documentIncludeParts.get(activeDipIdx)).addXmlObject("p", ((XWPFParagraph) bodyElement).getCTP().copy());
        } else if (bodyElement instanceof XWPFTable) {
            ((DocumentIncludePart) documentIncludeParts.get(activeDipIdx)).addXmlObject("tbl", ((XWPFTable) bodyElement).getCTTbl().copy());
        }
    }

    /**
     * Returns the field itself, so changes made by a caller affect this region's parts.
     */
    public List getDocumentIncludeParts() {
        return this.documentIncludeParts;
    }

    private void initRelationParts(IBodyElement bodyElement) {

        // Each map is built only while it is still null. Both snapshots therefore come from the
        // document of the first element passed and are not refreshed afterwards.
        if (documentRelationParts==null) {
            XWPFDocument doc = bodyElement.getBody().getXWPFDocument();
            //copy document relation parts
            documentRelationParts = new TreeMap();
            // Main-document relations are stored under their bare relationship id.
            for (POIXMLDocumentPart.RelationPart relationPart : doc.getRelationParts()) {
                documentRelationParts.put(relationPart.getRelationship().getId(),relationPart.getDocumentPart());
            }
        }

        if (ftnEdnList==null) {
            XWPFDocument doc = bodyElement.getBody().getXWPFDocument();

            ftnEdnList = new TreeMap();
            // This runs after documentRelationParts exists, so each note's own relations can be
            // added to it with the tag-name prefix. The prefix keeps them apart from main-document
            // relations that may share the same id.
            doc.getFootnotes().forEach(abstractFootnoteEndnote -> {
                ftnEdnList.put("footnoteReference"+abstractFootnoteEndnote.getId(),abstractFootnoteEndnote);
                for (POIXMLDocumentPart.RelationPart footnotePart : abstractFootnoteEndnote.getPart().getRelationParts()) {
                    documentRelationParts.put("footnoteReference"+footnotePart.getRelationship().getId(), footnotePart.getDocumentPart());
                }
            });
            // Endnotes are stored the same way as footnotes, with the endnoteReference prefix for
            // both the note and its relations.
            doc.getEndnotes().forEach(abstractFootnoteEndnote -> {
                ftnEdnList.put("endnoteReference" + abstractFootnoteEndnote.getId(),abstractFootnoteEndnote);
                for (POIXMLDocumentPart.RelationPart footnotePart : abstractFootnoteEndnote.getPart().getRelationParts()) {
                    documentRelationParts.put("endnoteReference"+footnotePart.getRelationship().getId(), footnotePart.getDocumentPart());
                }
            });

        }
    }

    /**
     * copy relationship elements into their target as well as updated ids in copied object
     *
     * @param dIncResult
     * @param aKey
     * @param bodyElement
     * @param objRef
     * @param errorList
     */
    public void copyRelationShips(DocumentIncludeResult dIncResult, String aKey, IBodyElement bodyElement, XmlObject objRef, Map errorList) {

        /* find blocks for object types */

        // Bilder
        if (objRef.toString().contains("<a:blip r:embed=")) {
            // objRef is the untouched source XML, and bodyElement is the placed element, still
            // carrying the source ids. Both are searched with the same path, so the n-th a:blip of
            // one is paired with the n-th a:blip of the other.
            XmlCursor objRefCp;
            if (bodyElement instanceof XWPFParagraph)
                objRefCp = ((XWPFParagraph) bodyElement).getCTP().newCursor();
            else if (bodyElement instanceof XWPFTable)
                objRefCp = ((XWPFTable) bodyElement).getCTTbl().newCursor();
            else
                objRefCp = null;
            try (XmlCursor srcCp = objRef.newCursor()) {

                srcCp.selectPath("declare namespace a='http://schemas.openxmlformats.org/drawingml/2006/main';$this//a:blip");
                objRefCp.selectPath("declare namespace a='http://schemas.openxmlformats.org/drawingml/2006/main';$this//a:blip");
                // The walk stops when the placed element runs out of matches. A target whose id no
                // longer equals the source id has already been rewritten and is skipped.
                while (srcCp.toNextSelection()) {
                    if (objRefCp.toNextSelection()) {
                        QName embedQN = DocumentProcessor.QN_RELATIONSHIPS_EMBED;
                        String relId = srcCp.getAttributeText(embedQN);
                        if (relId.equals(objRefCp.getAttributeText(embedQN)) ) {
                            // aKey is the prefix under which initRelationParts stored this
                            // relation: none for main-document relations, and the note tag name
                            // when the method recurses for a note paragraph.
                            final POIXMLDocumentPart part = (POIXMLDocumentPart) documentRelationParts.get(aKey + relId);
                            if (part instanceof XWPFPictureData) {
                                XWPFPictureData pictureData0 = (XWPFPictureData) part;
                                try {
                                    XWPFDocument parent = bodyElement.getBody().getXWPFDocument();
                                    // leeres Bild anlegen, die Daten werden danach kopiert
                                    final String blankId = parent.addPictureData(new byte[0], pictureData0.getPictureType());
                                    // The relation of the new picture is looked up by the returned
                                    // id, so that id can be written into the placed element.
                                    POIXMLDocumentPart.RelationPart relationPart = parent.getRelationPartById(blankId);
                                    // Outside the main document (a note, a header) the reference is
                                    // resolved in the element's own part, so that part needs the relation.
                                    if (bodyElement.getBody().getPart() != parent)
                                        relationPart = bodyElement.getBody().getPart().addRelation(null, XWPFRelation.IMAGES, relationPart.getDocumentPart());
                                    // From here on, the placed element points at the new picture
                                    // instead of the source relation.
                                    objRefCp.setAttributeText(embedQN, relationPart.getRelationship().getId());
                                    final POIXMLDocumentPart target = relationPart.getDocumentPart();
                                    if (target instanceof XWPFPictureData) {
                                        XWPFPictureData xwpfPictureData = (XWPFPictureData) target;
                                        // Bytes are streamed from the source picture into the
                                        // blank part in chunks of 8192; a read result of 0 or -1
                                        // ends the loop. An IOException here is only printed, so
                                        // the new picture can stay empty without any entry in
                                        // errorList.
                                        try (OutputStream stream = xwpfPictureData.getPackagePart().getOutputStream()) {
                                            try (InputStream inputStream = pictureData0.getPackagePart().getInputStream()) {
                                                int count;
                                                byte[] buffer = new byte[8192];
                                                while ((count = inputStream.read(buffer)) > 0) {
                                                    stream.write(buffer, 0, count);
                                                }
                                            }
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    // The relation is recorded even if the byte copy failed. Any
                                    // other exception for this picture goes into errorList under
                                    // the source file name, and the loop continues with the next
                                    // picture.
                                    dIncResult.addRelationPart(relationPart);
                                } catch (Exception ex) {
                                    errorList.put(pictureData0.getFileName(), ex);
                                }
                            }
                        }
                    } else break;
                }
            } finally {
                objRefCp.close();
            }
        }

        // Charts, headers, footers and notes are handled only for paragraphs; a table gets only
        // its pictures copied.
        if (bodyElement instanceof XWPFParagraph) {

            // Diagramme
            if (objRef.toString().contains("<c:chart")) {
                // Chart references are paired by position and matching r:id, just as pictures are.
                try (XmlCursor srcCp = objRef.newCursor(); XmlCursor objRefCp = ((XWPFParagraph) bodyElement).getCTP().newCursor()) {

                    srcCp.selectPath("declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';$this//c:chart");
                    objRefCp.selectPath("declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';$this//c:chart");
                    while (srcCp.toNextSelection()) {
                        if (objRefCp.toNextSelection()) {
                            QName r_id = DocumentProcessor.QN_RELATIONSHIPS_ID;
                            String relId = srcCp.getAttributeText(r_id);
                            if (relId.equals(objRefCp.getAttributeText(r_id))) {
                                XWPFDocument parent = bodyElement.getBody().getXWPFDocument();
                                POIXMLDocumentPart partBack = (POIXMLDocumentPart) documentRelationParts.get(aKey + relId);
                                if (partBack instanceof XWPFChart) {
                                    XWPFChart chartOrig = (XWPFChart) partBack;
                                    try {
                                        // The chart is requested at size 0x0, so any drawing made
                                        // for it can be found by its zero extent and removed
                                        // below. Only the new part and its relation id are kept.
                                        XWPFChart chartNew = parent.createChart(0, 0);
                                        String newRelId = parent.getRelationId(chartNew);
                                        objRefCp.setAttributeText(r_id, newRelId);
                                        XmlCursor cursorNew = chartNew.getCTChartSpace().newCursor();
                                        XmlCursor cursorOrig = chartOrig.getCTChartSpace().newCursor();
                                        try {
                                            // The embedded workbook is copied first. The new
                                            // chart's chart-space XML is then replaced by the
                                            // contents of the source chart.
                                            chartNew.saveWorkbook(chartOrig.getWorkbook());
                                            // Move to document level (advance to first...)
                                            cursorNew.toNextToken();
                                            // Remove this element
                                            cursorNew.removeXml();
                                            // Create a copy of the element
                                            cursorOrig.copyXmlContents(cursorNew);
                                            // Verweise auf externe Daten entfernen
                                            try (XmlCursor copy = chartNew.getCTChartSpace().newCursor()) {
                                                // c:externalData entries copied from the source
                                                // refer to the source chart's relations, so every
                                                // one of them is removed from the new chart.
                                                copy.selectPath( "declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';$this//c:externalData");
                                                while (copy.toNextSelection()) {
                                                    copy.removeXml();
                                                }
                                            }
                                        } finally {
                                            cursorNew.close();
                                            cursorOrig.close();
                                        }
                                        dIncResult.addRelationPart(parent.getRelationPartById(newRelId));
                                        // Zeichnungen mit Ausdehnung 0x0 aus dem Dokument entfernen
                                        try (XmlCursor copy = parent.getDocument().newCursor()) {
                                            copy.selectPath("declare namespace wp='http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing';$this//wp:extent");
                                            while (copy.toNextSelection()) {
                                                String cx = copy.getAttributeText(DocumentProcessor.QN_CX);
                                                String cy = copy.getAttributeText(DocumentProcessor.QN_CY);
                                                // This scans the whole target document, not only the
                                                // new chart. Every wp:extent with cx and cy both 0
                                                // has the element four levels above it removed: for
                                                // example, wp:extent in wp:inline in w:drawing in
                                                // w:r removes that run's parent. Each toParent
                                                // result is checked, so an extent with fewer
                                                // ancestors leaves the document unchanged.
                                                if (cx.equals("0") && cy.equals("0")) {
                                                    if (copy.toParent()) {
                                                        if (copy.toParent()) {
                                                            if (copy.toParent()) {
                                                                if (copy.toParent()) {
                                                                    copy.removeXml();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // A chart failure is stored under CHART plus the source
                                        // relation id and does not stop the remaining charts.
                                        errorList.put("CHART" + relId, ex);
                                    }
                                }
                            }
                        } else break;
                    }
                }
            }

            // Kopf- und Fußzeilen
            String[] headerFooterTags = new String[] { "headerReference", "footerReference" };
            // Header and footer references are paired like pictures, and each matching pair gets a
            // fresh part in the target document.
            for (String headerFooterTag : headerFooterTags) {
                String headerOrFooter = "<w:" + headerFooterTag;
                if (objRef.toString().contains(headerOrFooter)) {
                    XmlCursor srcCp = objRef.newCursor();
                    XmlCursor objRefCp = ((XWPFParagraph)bodyElement).getCTP().newCursor();
                    try {
                        XWPFDocument parent = bodyElement.getBody().getXWPFDocument();
                        srcCp.selectPath( "declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main';$this//w:" + headerFooterTag);
                        objRefCp.selectPath("declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main';$this//w:" + headerFooterTag);
                        while (srcCp.toNextSelection()) {
                            if (objRefCp.toNextSelection()) {
                                QName r_id = DocumentProcessor.QN_RELATIONSHIPS_ID;
                                String relId = srcCp.getAttributeText(r_id);
                                if (relId.equals(objRefCp.getAttributeText(r_id))) {
                                    POIXMLDocumentPart partBack = (POIXMLDocumentPart) documentRelationParts.get(aKey + relId);
                                    if (partBack instanceof XWPFHeaderFooter) {
                                        XWPFHeaderFooter headfoot = (XWPFHeaderFooter) partBack;
                                        // Asks for the next free part number of the same kind as
                                        // the source (header or footer), so the new part does not
                                        // collide with existing ones.
                                        int pNumber = parent.getNextPartNumber(headfoot instanceof XWPFHeader ? XWPFRelation.HEADER : XWPFRelation.FOOTER, -1);
                                        XWPFHeaderFooter headfootExt = (XWPFHeaderFooter) parent.createRelationship(headfoot instanceof XWPFHeader ? XWPFRelation.HEADER : XWPFRelation.FOOTER, XWPFFactory.getInstance(), pNumber);
                                        // The new part is attached to the target document and
                                        // given a relation id before its content is set.
                                        headfootExt.setXWPFDocument(parent);
                                        String newRelId = parent.getRelationId(headfootExt);
                                        POIXMLDocumentPart.RelationPart relationPart = parent.getRelationPartById(newRelId);
                                        objRefCp.setAttributeText(r_id, newRelId);
                                        // The content is a copy of the source part's XML, so later
                                        // edits to either side stay separate.
                                        headfootExt.setHeaderFooter( (CTHdrFtr) headfoot._getHdrFtr().copy() );
                                        dIncResult.addRelationPart(relationPart);
                                        // Both the relation and the new header or footer are
                                        // handed to the result.
                                        dIncResult.addHeaderFooter(headfootExt);
                                    }
                                }
                            } else break;
                        }
                    } finally {
                        srcCp.close();
                        objRefCp.close();
                    }
                }
            }

            // Fußnoten und Endnoten
            String[] ftns = new String[] { "footnoteReference", "endnoteReference" };
            // Notes are matched by w:id, which is the note number rather than a relationship id.
            // The lookup key is the tag name plus that number, built the same way as in
            // initRelationParts.
            for (String ftn : ftns) {
                String x = "<w:" + ftn;
                if (objRef.toString().contains(x)) {
                    XmlCursor srcCp = objRef.newCursor();
                    XmlCursor objRefCp = ((XWPFParagraph) bodyElement).getCTP().newCursor();
                    try {
                        XWPFDocument parent = ((XWPFParagraph) bodyElement).getDocument();
                        srcCp.selectPath("declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main';$this//w:" + ftn);
                        objRefCp.selectPath("declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main';$this//w:" + ftn);
                        while (srcCp.toNextSelection()) {
                            if (objRefCp.toNextSelection()) {
                                QName r_id = DocumentProcessor.QN_MAIN_W_ID;
                                String relId = srcCp.getAttributeText(r_id);

                                if (relId.equals(objRefCp.getAttributeText(r_id))) {
                                    try {
                                        // get back reference
                                        final XWPFAbstractFootnoteEndnote note0 = (XWPFAbstractFootnoteEndnote) ftnEdnList.get(ftn+relId);
                                        // A reference to a note missing from the snapshot is
                                        // skipped. Both cursors have already advanced, so the
                                        // pairing stays in step.
                                        if (note0 == null) {
                                            continue; // no fn edn available
                                        }
                                        // create new note
                                        XWPFAbstractFootnoteEndnote note1;
                                        if ( ftn.equals("footnoteReference") ) {
                                            note1 = parent.createFootnote();
                                        } else {
                                            note1 = parent.createEndnote();
                                        }
                                        // The placed reference now carries the new note's number
                                        // instead of the source note's number.
                                        objRefCp.setAttributeText(r_id, ""+note1.getId());
                                        XmlCursor newNoteCursor = note1.getCTFtnEdn().newCursor();
                                        XmlCursor origNoteCursor = note0.getCTFtnEdn().newCursor();
                                        try {
                                            // Move behind the attributes of the new note
                                            newNoteCursor.toLastAttribute();
                                            newNoteCursor.toNextToken();
                                            // Create a copy of the element
                                            origNoteCursor.copyXmlContents(newNoteCursor);

                                            // Body-Elemente der neuen Notiz aus dem kopierten Inhalt aufbauen
                                            try (XmlCursor copy = note1.getCTFtnEdn().newCursor()) {
                                                copy.selectPath("./*");
                                                // Counting works out the whole selection now; the loop
                                                // changes the document, which would otherwise break
                                                // the selection with a ConcurrentModificationException.
                                                copy.getSelectionCount();
                                                while (copy.toNextSelection()) {
                                                    XmlObject nextObject = copy.getObject();
                                                    // Each child of the copied note XML is wrapped in a
                                                    // body element of the new note, so its paragraphs,
                                                    // tables and content controls show up in the note's
                                                    // lists. Children of any other kind stay only in the
                                                    // XML.
                                                    if (nextObject instanceof CTP ) {
                                                        XWPFParagraph fn = new XWPFParagraph( (CTP) nextObject, note1);
                                                        ((XWPFAbstractFootnoteEndnote)note1).getBodyElements().add(fn);
                                                        ((XWPFAbstractFootnoteEndnote)note1).getParagraphs().add(fn);
                                                        // Recurses with aKey = ftn, so pictures inside the
                                                        // note are found under the prefixed keys stored by
                                                        // initRelationParts. A copy of this paragraph, still
                                                        // holding the original ids, is passed as the source.
                                                        copyRelationShips(dIncResult,ftn, fn, nextObject.copy(), errorList);
                                                    } else if (nextObject instanceof CTTbl ) {
                                                        // Tables in a note are wrapped, but they are not
                                                        // scanned for pictures or other relations.
                                                        XWPFTable t = new XWPFTable((CTTbl) nextObject, note1);
                                                        ((XWPFAbstractFootnoteEndnote)note1).getBodyElements().add(t);
                                                        ((XWPFAbstractFootnoteEndnote)note1).getTables().add(t);
                                                    } else if (nextObject instanceof CTSdtBlock ) {
                                                        XWPFSDT t = new XWPFSDT((CTSdtBlock) nextObject, note1);
                                                        ((XWPFAbstractFootnoteEndnote)note1).getBodyElements().add(t);
                                                    }
                                                }
                                            }

                                        } finally {
                                            newNoteCursor.close();
                                            origNoteCursor.close();
                                        }
                                        // Only a note whose copy finished without an exception is
                                        // recorded. On failure, the error key is the tag name plus
                                        // the source note number.
                                        dIncResult.addFootnoteEndnote(note1);
                                    } catch (Exception ex) {
                                        errorList.put(ftn+relId, ex);
                                    }
                                }
                            } else break;
                        }
                    } finally {
                        srcCp.close();
                        objRefCp.close();
                    }
                }
            }
        }

    }


}
