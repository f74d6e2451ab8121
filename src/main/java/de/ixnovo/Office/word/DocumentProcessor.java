/*
 * Fills a Word template with values and tidies it, in two stages chosen by the stage number. In
 * stage 1, init seeds the variables, cuts BLOCK and IF regions out of the body into the shared
 * docIncludes registry and reads the variable tables. Then paragraphs, tables, charts, notes,
 * headers and footers are run through RunCollector and replaceValues, and each INCLUDE placeholder
 * starts a child DocumentProcessor that shares urVariablen, docIncludes, closeables and the IF
 * counter with its parent. Stage 2 runs only on the root document and removes comment paragraphs,
 * empty rows, tag tables and, outside draft mode, comment relations. Most failures are collected
 * in a returned exception map rather than thrown.
 */
package de.ixnovo.Office.word;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.FormelFunctions;
import de.ixnovo.Basics.FormelParserElement;
import de.ixnovo.Office.excel.ExcelUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;
import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ooxml.POIXMLDocumentPart.RelationPart;
import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFAbstractFootnoteEndnote;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFFootnote;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTChartSpace;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumn;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CommentsDocument;

public class DocumentProcessor implements AutoCloseable {
	/**
	 * Names for XmlCursor attribute and child lookups: the ones without a namespace match plain
	 * attributes such as descr and idx, the others match chart, WordprocessingML and relationship
	 * names. QName equality ignores the prefix, so QN_MAIN_ID and QN_MAIN_W_ID match the same
	 * attribute.
	 */
	protected final static QName QN_DESCR = new QName("descr");
	protected final static QName QN_CX = new QName("cx");
	protected final static QName QN_CY = new QName("cy");
	protected final static QName QN_IDX = new QName("idx");
	protected final static QName QN_DRAWING_CHART_EXTERNAL = new QName("http://schemas.openxmlformats.org/drawingml/2006/chart", "externalData", "c");
	protected final static QName QN_DRAWING_CHART_VALUE = new QName("http://schemas.openxmlformats.org/drawingml/2006/chart", "v", "c");
	protected final static QName QN_MAIN_COMMENT = new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "comment");
	protected final static QName QN_MAIN_ID = new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "id");
	protected final static QName QN_MAIN_W_ID = new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "id", "w");
	protected final static QName QN_MAIN_P = new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p");
	protected final static QName QN_MAIN_W_TXBXCONTENT = new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "txbxContent", "w");
	protected final static QName QN_MAIN_TYPE = new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "type", "w");
	protected final static QName QN_RELATIONSHIPS_ID = new QName("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id", "r");
	protected final static QName QN_RELATIONSHIPS_EMBED = new QName("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed", "r");

	/**
	 * Used only by dumpVariablen for BigDecimal values: thousands grouping and exactly two
	 * decimals, for example 1234567.5 becomes 1,234,567.50 (separators depend on the default
	 * locale).
	 */
	private static DecimalFormat DF_BETRAG = new DecimalFormat("###,###,###,##0.00");

	/**
	 * Merged last in init, so a parameter overrides a variable of the same name from urVariablen
	 * or parentVariablen.
	 */
	private Map parameter;
	/**
	 * The same map object is handed to every child processor, so GLOBALVAR and GLOBALOBJ entries
	 * written here are seen by the root and all includes.
	 */
	private Map urVariablen;
	/**
	 * Working variable scope of this processor; init rebuilds it from scratch, and replaceValues,
	 * RunCollector and the formula evaluation all read from it.
	 */
	private Map globaleVariablen;
	/**
	 * Registry of DocumentInclude structures keyed by their name, filled by processBlocks and read
	 * by getDocumentInclude; child processors share this same map, so blocks registered anywhere
	 * can be found everywhere.
	 */
	private Map docIncludes;
	/**
	 * Filled only for IF includes, with the parent's variables that are not already in
	 * urVariablen; init merges it between urVariablen and parameter.
	 */
	private Map parentVariablen;
	/**
	 * Cache handed to FormelParserElement.getInstance; init clears it before each run.
	 */
	private Hashtable			parsedFormulas;
	/**
	 * Names of the includes enclosing this processor; each child gets its own copy plus its own
	 * name, so a nested include of an enclosing name is rejected as recursive in processInclude.
	 */
	private Set<String> includeAncestors;
	private boolean isDraft;
	/**
	 * 1 means substitute values, 2 means clean up; processDocumentElements does nothing for any
	 * other value.
	 */
	private int _stage;
	/**
	 * Highlight colours read from ENTWURF tables and passed to RunCollector; children get a copy,
	 * so colours they add do not reach the parent.
	 */
	private Set<String> draftColors;
	private Class [] formelFunctions;
	private List relationParts;
	private List headerFooterList;
	private List footnoteEndnoteList;
	private TagMetaData parentTagMetaData;
	private Object docFunctions;
	private ExternalVarHandlerFunction externalVarHandler;
	/**
	 * Null for the root processor; for an include it is the processor that started it, and
	 * variable tables write their results into its globaleVariablen too.
	 */
	private final DocumentProcessor parent;
	/**
	 * One-element array whose single slot is shared by the root and all children, so every
	 * DocumentInclude created by any processor receives the same counter object.
	 */
	private int[] ifCounter;
	/**
	 * Reset in init and incremented before each compute call, so every formula evaluation in one
	 * run gets a distinct number.
	 */
	private int task;
	private final Function <String, byte[]> templateLoader;
	private final List bodyElements;

	/**
	 * Null in include processors; several steps test it to tell the root from a child, for example
	 * stage 2 cleanup and the used-chart and used-note filters.
	 */
	private final XWPFDocument doc;
	private final String templateName;
	/**
	 * Shared by the root and all children; templates loaded by getDocumentInclude are added here
	 * and stay open until the root processor is closed.
	 */
	private final List closeables;

	/**
	 * Builds the root processor for a whole document. The template name is upper-cased, footnotes
	 * are listed before endnotes, headers before footers, and at stage 1 the incoming variables
	 * are written to the log at INFO level.
	 */
	public DocumentProcessor(XWPFDocument doc, String name, boolean isDraft, Map urVariablen, Map parameter, Function <String, byte[]> templateLoader, Object docFunctions, ExternalVarHandlerFunction externalVarHandler, int stage) {
		this.doc = doc;
		this.bodyElements = doc.getBodyElements();
		this.templateName = name.toUpperCase();
		this.urVariablen = urVariablen;
		this.parameter = parameter;
		this.templateLoader = templateLoader;
		this.closeables = new ArrayList();

		this.globaleVariablen = new HashMap();
		this.parentVariablen = new HashMap();
		this.formelFunctions = new Class[] {FormelFunctions.class};
		this.parsedFormulas = new Hashtable();

		this.docIncludes = new HashMap();
		this.includeAncestors = new HashSet();

		this.isDraft = isDraft;
		this._stage = stage;
		this.draftColors = new TreeSet();

		this.relationParts = doc.getRelationParts();
		this.footnoteEndnoteList = new ArrayList();
		footnoteEndnoteList.addAll(doc.getFootnotes());
		footnoteEndnoteList.addAll(doc.getEndnotes());

		this.headerFooterList = new ArrayList();
		headerFooterList.addAll(doc.getHeaderList());
		headerFooterList.addAll(doc.getFooterList());

		this.parentTagMetaData = null;
		this.docFunctions = docFunctions;
		this.externalVarHandler = externalVarHandler;
		this.parent = null;
		this.ifCounter = new int[] {0};

		// Variablen protokollieren (nur in Stage 1) //
		if(stage == 1)
			DocumentProcessor.dumpVariablen(Level.INFO, null, urVariablen);
	}

	/**
	 * Builds a processor for one expanded include: it reads the element lists of docRes instead of
	 * a document and starts with its own empty variable maps. Loader, closeables, docIncludes,
	 * urVariablen, flags, IF counter and handlers are taken over from the parent.
	 */
	private DocumentProcessor(DocumentProcessor parent, DocumentIncludeResult docRes) {
		this.doc = null;
		this.bodyElements = docRes.getBodyElements();
		this.templateName = docRes.getName();
		this.urVariablen = parent.urVariablen;
		this.templateLoader = parent.templateLoader;
		this.closeables = parent.closeables;

		this.globaleVariablen = new HashMap();
		this.parentVariablen = new HashMap();
		this.parameter = docRes.getParameter();
		this.formelFunctions = new Class[] {FormelFunctions.class};
		this.parsedFormulas = new Hashtable();
		// Same map object as the parent's, so blocks registered while processing this include are
		// visible to the parent and its siblings.
		this.docIncludes = parent.docIncludes;

		// Dokumentenhierarchie //
		this.includeAncestors = new HashSet(parent.includeAncestors);

		this.isDraft = parent.isDraft;
		this._stage = parent._stage;
		this.draftColors = new TreeSet(parent.draftColors);
		this.relationParts = docRes.getRelationParts();
		this.footnoteEndnoteList = docRes.getFootnodeEndnoteList();
		this.headerFooterList = docRes.getHeaderFooterList();
		this.parentTagMetaData = docRes.getTagMetaData();
		// Shares the parent's array, not a copy, so the counter continues across the whole include
		// tree.
		this.ifCounter = parent.ifCounter;
		this.docFunctions = parent.docFunctions;
		this.externalVarHandler = parent.externalVarHandler;
		this.parent = parent;
		
		// Adding its own name makes an include of this same block from inside it fail the
		// recursion check in processInclude.
		includeAncestors.add(docRes.getName());

		// Globale Variablen übernehmen (nur bei IF) //
		if(docRes.getType() == DocIncludeType.IF) {
			// An IF branch sees the parent's computed variables through parentVariablen; names
			// that exist in urVariablen are skipped because that map reaches the child anyway and
			// is merged into its variables by init.
			B2Protocol.getInstance().startTimer(Level.FINE, "COPYVAR");
			try {
				for(Iterator it = parent.globaleVariablen.entrySet().iterator(); it.hasNext();) {
					Map.Entry varEntry = (Map.Entry) it.next();
					if(parent.urVariablen.containsKey(varEntry.getKey()))
						continue;
					this.parentVariablen.put((String)varEntry.getKey(), varEntry.getValue());
				}
			}
			finally {
				B2Protocol.getInstance().stopTimer(Level.FINE, "COPYVAR");				
			}
		}
	}

	@Override
	public void close() throws Exception {
		// Only the root owns the shared closeables list; the try-with-resources on a child in
		// processInclude therefore closes nothing, and the loaded template documents stay usable
		// until the whole run ends.
		if(this.doc != null) {
			for(Iterator it = closeables.iterator(); it.hasNext();)
				((AutoCloseable)it.next()).close();
		}
	}

	public Map processDocumentElements(XWPFTableCell tableCell) {
		// Insertion order is kept so errors come back in the order they happened; the same map is
		// filled by every step below and returned.
		Map<String, Object> exceptionMap = new LinkedHashMap();
		// Stage 1 order matters: init must extract the blocks and build the variables before any
		// paragraph is processed, and charts, notes and header/footer parts are handled with the
		// variables already complete.
		if(_stage == 1) {
			init(bodyElements, exceptionMap);
			// Iterates over a copy because processing a paragraph can insert or remove body
			// elements, which would disturb iteration over the live list.
			for(Iterator it = new ArrayList(bodyElements).iterator(); it.hasNext();)
				processBodyElement(tableCell, (IBodyElement)it.next(), parentTagMetaData, exceptionMap);
			// Charts are filled with this processor's variables; for an include these are the
			// variables of the include, not of the root.
			processCharts(relationParts, parentTagMetaData, (Map)this.globaleVariablen, exceptionMap);
			processFootnotesEndnotes(tableCell, footnoteEndnoteList, parentTagMetaData, exceptionMap);
			processHeaderFooter(tableCell, headerFooterList, parentTagMetaData, exceptionMap);
		}
		else if(_stage == 2) {
			// Stage 2 does work only for the root, since only it holds a document: comment
			// paragraphs in headers, body and footers first, then tag tables, then comment
			// relations unless in draft mode.
			if(doc != null) {
				for(XWPFHeader header : doc.getHeaderList())
					cleanUpComments(header, exceptionMap);

				// Delete comment paragraphs //
				cleanUpComments(doc, exceptionMap);

				for(XWPFFooter footer : doc.getFooterList())
					cleanUpComments(footer, exceptionMap);

				// Delete variable tables //
				cleanUpVarTables(doc, exceptionMap);

				// Delete relations //
				if(!isDraft)
					cleanUpDocumentRelations(doc.getRelationParts(), exceptionMap);

				cleanUpAlternateContext(doc, exceptionMap);
			}
		}
		return exceptionMap;
	}

	/**
	 * Löscht Kommentar-Paragraphs (beginnend mit //) und leere Zeilen
	 * @param body
	 * @param exceptionMap
	 */
	private void cleanUpComments(IBody body, Map exceptionMap) {
		// Iterates over a copy because matching paragraphs are removed while walking.
		for(IBodyElement bodyElement : new ArrayList<IBodyElement>(body.getBodyElements())) {
			if(bodyElement instanceof XWPFParagraph) {
				XWPFParagraph p = (XWPFParagraph)bodyElement;
				// The text is taken from RunCollector with the draft settings, so a paragraph
				// counts as a comment by its collected text, not by a single run.
				String s = new RunCollector(p, docFunctions, externalVarHandler, isDraft, draftColors).getText(null);
				if(s.startsWith("//")) {
					// Inside table cells and header/footer parts the paragraph is removed through
					// that body; a cell keeps its last paragraph blanked instead of deleting it,
					// see removeParagraph.
					if(body instanceof XWPFTableCell || body instanceof XWPFHeaderFooter)
						removeParagraph(body, p);
					else {
						XWPFDocument doc = p.getBody().getXWPFDocument();
						removeParagraph(doc, p);
					}
				}
			} else if(bodyElement instanceof XWPFTable) {
				XWPFTable table = (XWPFTable) bodyElement;
				for(XWPFTableRow row : table.getRows())
					for(XWPFTableCell cell : row.getTableCells())
						cleanUpComments(cell, exceptionMap);
				// Runs after the cells were cleaned, so a row whose cells held only comment lines
				// is now empty and gets removed; for example a row with "// note" in each cell
				// disappears entirely.
				removeEmptyRows(table);
			}
		}
	}

	/**
	 * Entferne Zeilen, deren Zellen alle leer sind
	 * @param table - Tabelle
	 */
	private void removeEmptyRows(XWPFTable table) {
		// Indices are collected first and removed afterwards, because removing rows while walking
		// would shift the indices of the rows still to be checked.
		List<Integer> deleteRows = new ArrayList();
		for(int rowIdx = 0; rowIdx < table.getRows().size(); rowIdx++) {
			XWPFTableRow row = table.getRow(rowIdx);
			boolean rowDeleted = true;
			for(XWPFTableCell cell : row.getTableCells()) {
				// Nested tables are trimmed before this cell is judged, so a nested table that
				// loses all its rows no longer keeps the cell non-empty.
				for(XWPFTable ctbl : cell.getTables())
					removeEmptyRows(ctbl);
				if(rowDeleted && !isCellEmpty(cell))
					rowDeleted = false;
			}
			// A row with no cells at all keeps rowDeleted true and is removed as well.
			if(rowDeleted) {
				if(!deleteRows.contains(rowIdx))
					deleteRows.add(rowIdx);
			}
		}

		// RÜCKWÄRTS löschen //
		for(int i = deleteRows.size() - 1; i >= 0; i--)
			table.removeRow((int)deleteRows.get(i));
	}

	/**
	 * Prüft, ob eine Zelle leer ist
	 * @param cell - die Zelle
	 * @return true, wenn leer
	 */
	private boolean isCellEmpty(XWPFTableCell cell) {
		// A cell is empty only if every paragraph's text trims to nothing and no nested table has
		// a row left.
		for(XWPFParagraph paragraph : cell.getParagraphs()) {
			RunCollector runCollector = new RunCollector(paragraph, null, null);
			if(!runCollector.getText(null).trim().isEmpty())
				return false;
		}
		// Tables emptied by removeTable keep their element in the cell with zero rows, and they
		// count as empty here.
		for(XWPFTable table : cell.getTables())
			if (table.getNumberOfRows() > 0)
				return false;
		return true;
	}

	/**
	 * Findet und entfernt leere Variablen-Tabellen
	 * @param body - body-Element
	 * @param exceptionMap - Map
	 */
	private void cleanUpVarTables(IBody body, Map exceptionMap) {
		// Labelled loop so that finding a red run can skip straight to the next table of the body.
		nextTable:
				for(IBodyElement bodyElement : new ArrayList<IBodyElement>(body.getBodyElements())) {
					if(bodyElement instanceof XWPFTable) {
						XWPFTable table = (XWPFTable) bodyElement;
						// A nil table is what removeTable leaves behind in a cell; here it is
						// removed from the body for good.
						if (table.getCTTbl().isNil()) {
							removeTable(body, table);
						} else {
							// Uses the descriptor without variable resolution, since only the tag
							// name is needed to recognise a tag table.
							String tableDescriptor = getTableDescriptor(table);
							if(tableDescriptor != null) {
								TagMetaData tagMetaData = new TagMetaData(tableDescriptor);
								// Only these tag tables are deleted; any other table is kept and
								// searched for nested tag tables in its cells.
								if(tagMetaData.getTagName().equals("VAR") ||
										tagMetaData.getTagName().equals("OBJ") ||
										tagMetaData.getTagName().equals("GLOBALVAR") ||
										tagMetaData.getTagName().equals("GLOBALOBJ") ||
										tagMetaData.getTagName().equals("ENTWURF") ||
										tagMetaData.getTagName().equals("PROPS")
										) {
									XWPFParagraph paragraph = table.getRow(0).getCell(0).getParagraphArray(0);
									List<Run> runList = new ArrayList();
									new RunCollector(paragraph, docFunctions, externalVarHandler).getText(runList);
									for(Run r : runList) {
										// readVarTable and readObjTable colour the first paragraph
										// red when a row fails, so a table with an error stays in
										// the document where it can be seen.
										if(r.getTextColor().contains("red"))
											continue nextTable;
									}
									removeTable(body, table);
									continue;
								}
							}
							for(XWPFTableRow row : table.getRows())
								for(XWPFTableCell cell : row.getTableCells())
									cleanUpVarTables(cell, exceptionMap);
						}
					}
				}
	}

	/**
	 * Durchläuft die AlternateContent-Nodes im Body, ohne sie zu verändern
	 * @param body - das Document-Objekt
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void cleanUpAlternateContext(IBody body, Map exceptionMap) {
		// Walks body paragraphs and recurses into table cells, visiting each mc:AlternateContent
		// node through the cursor.
		for(IBodyElement bodyElement : new ArrayList<IBodyElement>(body.getBodyElements())) {
			if(bodyElement instanceof XWPFParagraph) {
				XmlCursor mcCursor = ((XWPFParagraph)bodyElement).getCTP().newCursor();
				try {
					mcCursor.selectPath("declare namespace mc='http://schemas.openxmlformats.org/markup-compatibility/2006';$this//mc:AlternateContent");
					while(mcCursor.toNextSelection()) {
					}
				} finally {
					mcCursor.close();
				}
			} else if(bodyElement instanceof XWPFTable) {
				XWPFTable table = (XWPFTable) bodyElement;
				for(XWPFTableRow row : table.getRows())
					for(XWPFTableCell cell : row.getTableCells())
						cleanUpAlternateContext(cell, exceptionMap);
			}
		}
	}

	/**
	 * Prozessiere Shapes
	 * @param tableCell - Ursprungstabelle
	 * @param paragraph - Ursprungsparagraph
	 * @param parentTagMetaData - Tag-Informationen
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void processShapes(XWPFTableCell tableCell, XWPFParagraph paragraph, TagMetaData parentTagMetaData, Map exceptionMap) {
		// Finds the content of every text box anywhere under the paragraph, so placeholders inside
		// shapes are processed like normal paragraphs.
		XmlObject[] objects = paragraph.getCTP().selectPath("declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main';declare namespace wps='http://schemas.microsoft.com/office/word/2010/wordprocessingShape';.//*/wps:txbx/w:txbxContent");
		for(int paragraphIndex = 0; paragraphIndex < objects.length; paragraphIndex++) {
			// Each direct w:p child of the text box content is handled separately.
			XmlObject paragrahObjects[] = objects[paragraphIndex].selectChildren(QN_MAIN_P);
			for(int j = 0; j < paragrahObjects.length; j++) {
				try {
					// The paragraph is parsed into a detached copy, processed as a temporary
					// XWPFParagraph in the same body, and then written back over the original node
					// with set.
					CTP ctp = CTP.Factory.parse(paragrahObjects[j].xmlText());
					XWPFParagraph tempParagraph = new XWPFParagraph(ctp, paragraph.getBody());
					processParagraph(tableCell, tempParagraph, parentTagMetaData, exceptionMap);
					paragrahObjects[j].set(tempParagraph.getCTP());
				} catch (XmlException ex) {
					// All XML parse errors share this key, so only the last one of a run is kept
					// in the map.
					String exKey = "XML";
					exceptionMap.put(exKey, ex);
				}
			}
		}
	}

	/**
	 * Ersetze Bilder in einem Paragraph anhand ihrer Beschreibung
	 * @param tableCell - Ursprungs-Tabelle
	 * @param paragraph - aktueller Paragraph
	 * @param parentTagMetaData - Tabellen-Tag
	 * @param exceptionMap - Sammel-Map f. Exceptions
	 */
	private void processImages(XWPFTableCell tableCell, XWPFParagraph paragraph, TagMetaData parentTagMetaData, Map exceptionMap) {
		// Each pic:pic element of the paragraph is handled in turn; the picture's descr attribute
		// holds the placeholder text that decides the new image.
		try (XmlCursor cursor = paragraph.getCTP().newCursor()) {
			String p1 = "http://schemas.openxmlformats.org/drawingml/2006/main";
			String p2 = "http://schemas.openxmlformats.org/drawingml/2006/picture";
			String p3 = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
			cursor.selectPath("declare namespace a='" + p1 + "';declare namespace pic='" + p2 + "';declare namespace r='" + p3 + "';$this//pic:pic");
			while(cursor.toNextSelection()) {

				try (XmlCursor cNvPrCursor = cursor.newCursor()){
					cNvPrCursor.selectPath("declare namespace a='" + p1 + "';declare namespace pic='" + p2 + "';declare namespace r='" + p3 + "';$this//pic:cNvPr");
					if(!cNvPrCursor.toNextSelection())
						continue;
					// Pictures without a description are left alone.
					String descr = cNvPrCursor.getAttributeText(QN_DESCR);
					if(Optional.ofNullable(descr).orElse("").isEmpty())
						continue;

					// The description is resolved like any text; descrNew holds the string form
					// taken before the value is wrapped below, and is later compared with the old
					// description.
					Object result = replaceValues(templateName, descr, parentTagMetaData, globaleVariablen, exceptionMap).getValue();
					String descrNew = result.toString();

					// Raw bytes are treated as an image with no further data.
					if(result instanceof byte[])
						result = new Image((byte[])result, null);

					if(result instanceof Image) {
						byte imageBytesNew[] = ((Image) result).getData();

						// An image with no bytes means the picture is to disappear: the first
						// w:drawing of the paragraph is removed and the method returns, so later
						// pictures in the same paragraph are not handled.
						if(imageBytesNew.length == 0) {
							try (XmlCursor drawingCursor = paragraph.getCTP().newCursor()) {
								drawingCursor.selectPath("declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main';$this//w:drawing");
								if(drawingCursor.toNextSelection())
									drawingCursor.removeXml();
							}
							return;

						} else {
							// The a:blip r:embed id names the relation that holds the picture
							// bytes; the matching relation is looked up in this processor's
							// relationParts.
							try (XmlCursor aBlipCursor = cursor.newCursor()) {
								aBlipCursor.selectPath("declare namespace a='" + p1 + "';declare namespace r='" + p3 + "';$this//a:blip");
								if(aBlipCursor.toNextSelection()) {
									String id = aBlipCursor.getAttributeText(QN_RELATIONSHIPS_EMBED);
									if(!Optional.ofNullable(id).orElse("").isEmpty()) {
										POIXMLDocumentPart.RelationPart relationPart = null;
										for(POIXMLDocumentPart.RelationPart rp : (List<POIXMLDocumentPart.RelationPart>)relationParts)
											if(rp.getRelationship().getId().equals(id)) {
												relationPart = rp;
												break;
											}

										if(relationPart != null) {
											POIXMLDocumentPart poixdp = relationPart.getDocumentPart();
											if(poixdp instanceof XWPFPictureData) {
												XWPFPictureData xwpfpd = (XWPFPictureData)poixdp;

												// neues Bild zentriert auf die Größe des alten Bildes bringen //
												try (InputStream is = xwpfpd.getPackagePart().getInputStream()) {
													// The new image is fitted into the pixel size of the
													// old one, so the layout in the document keeps its
													// size.
													BufferedImage img = ImageIO.read(is);
													int w = img.getWidth();
													int h = img.getHeight();

													BufferedImage newImg = ImageIO.read(new ByteArrayInputStream(imageBytesNew));
													int newImgW = newImg.getWidth();
													int newImgH = newImg.getHeight();
													// Images of the same pixel size are stored as given;
													// other sizes are redrawn.
													if(newImgW != w || newImgH != h) {
														// Each axis scales down only when the new image is
														// larger, and the smaller factor is used for both,
														// keeping the aspect ratio. Example: old 200x100,
														// new 400x100 gives scaleW 0.5, scaleH 1, so 200x50
														// drawn at (0,25).
														double scaleW = 1, scaleH = 1;
														if(newImgW > w)
															scaleW = w / (double) newImgW;
														if(newImgH > h)
															scaleH = h / (double) newImgH;
														// A smaller image is never enlarged: 100x50 inside
														// 200x100 keeps factor 1 and is drawn at (50,25).
														int dw = (int) (newImgW * Math.min(scaleW, scaleH));
														int dh = (int) (newImgH * Math.min(scaleW, scaleH));
														int dx = (w - dw) / 2;
														int dy = (h - dh) / 2;
														// The canvas has the old size and is filled white
														// first, so the borders left by centring are white;
														// the result is always encoded as jpg.
														BufferedImage dstImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
														Graphics2D g2D = dstImg.createGraphics();
														Color white = new Color(255, 255, 255, 255);
														g2D.setColor(white);
														g2D.fillRect(0, 0, w, h);
														g2D.drawImage(newImg, dx, dy, dw, dh, null);
														imageBytesNew = B2Convert.convertImagetoByteArray(dstImg, "jpg");
													}
												} catch (IOException ex) {
													ex.printStackTrace();
												}

												// Replaces the stored picture bytes in the package
												// part; the relation and the drawing XML stay the
												// same.
												try(ByteArrayInputStream bais = new ByteArrayInputStream(imageBytesNew)) {
													xwpfpd.getPackagePart().load(bais);
												} catch (IOException | InvalidFormatException ex) {
													// The error key is template name, a dot and the
													// description, or the description alone without a
													// template name.
													String exKey = this.templateName == null ? "" : this.templateName + ".";
													exKey = exKey + descr;
													exceptionMap.put(exKey, ex);
												}
											}
										}
									}
								}
							}
						}
					}
					// When the description did not change there is no text to write back.
					if(descr.equals(descrNew))
						continue;

					// The resolved value replaces the description both on pic:cNvPr and on the
					// first wp:docPr of the paragraph.
					cNvPrCursor.setAttributeText(QN_DESCR, result.toString());

					try(XmlCursor docPrCursor = paragraph.getCTP().newCursor()) {
						docPrCursor.selectPath("declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main';declare namespace wp='http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing';$this//wp:docPr");
						if(docPrCursor.toNextSelection())
							docPrCursor.setAttributeText(QN_DESCR, result.toString());
					}
				}
			}
		}
	}

	/**
	 * Gehe über alle Relations und finde darin Diagramme; diese werden dann jeweils befüllt
	 * @param relationParts - Relations
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void processCharts(List<RelationPart> relationParts, TagMetaData parentTagMetaData, Map variables, Map exceptionMap) {
		// Stays null for includes, which means every chart relation of the include is processed.
		List<String> usedCharts = null;

		if(this.doc != null) {
			// Lese alle verwendeten Charts aus dem Document //
			usedCharts = new ArrayList<>();

			// For the root, only charts whose r:id appears in a c:chart element of the main
			// document part are processed.
			try (XmlCursor cursor = doc.getDocument().newCursor()) {
				cursor.selectPath("declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';$this//c:chart");
				while(cursor.toNextSelection())	usedCharts.add(cursor.getAttributeText(QN_RELATIONSHIPS_ID));
			}
		}

		// Relations of other types, and charts not referenced from the document, are skipped.
		for(RelationPart relationPart : relationParts) {
			if(usedCharts != null && !usedCharts.contains(relationPart.getRelationship().getId()))
				continue;

			POIXMLDocumentPart poixdp = relationPart.getDocumentPart();
			if(poixdp instanceof XWPFChart) {
				processChart(this.templateName, (XWPFChart)poixdp, parentTagMetaData, variables, exceptionMap);
			}
		}
	}

	/**
	 * Fülle die Charts
	 * @param fileNamePrefix - Name des Dokuments, auch Schlüssel für Fehlermeldungen
	 * @param xwpfChart - das Document-Objekt des Charts
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void processChart(String fileNamePrefix, XWPFChart xwpfChart, TagMetaData parentTagMetaData, Map variables, Map exceptionMap) {
		// Five steps, in this order: split category labels into series values, write those values
		// into the series caches, replace placeholders in all chart text, rewrite the embedded
		// workbook, and refresh the cached values of range references. Any exception aborts the
		// remaining steps for this chart and is recorded under the file name prefix.
		try {
			CTChartSpace ctChartSpace = xwpfChart.getCTChartSpace();

			// alle Werte aus dem Diagramm lesen //
			Map<Integer, Map<Integer, String>> map = new HashMap();
			// Collects values from category labels into map: point idx to series index to text.
			try(XmlCursor categoryCursor = ctChartSpace.newCursor()) {
				String query = "declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';$this//c:cat/c:strRef/c:strCache/c:pt";
				categoryCursor.selectPath(query);
				while(categoryCursor.toNextSelection()) {
					// The idx attribute gives the point's position, so it links category points to
					// value points below.
					Integer idx = Integer.valueOf(categoryCursor.getAttributeText(QN_IDX));
					try(XmlCursor vCursor = categoryCursor.newCursor()) {
						if(vCursor.toChild(QN_DRAWING_CHART_VALUE)) {
							// A label such as Q3|10|20 for point idx 2 stays as Q3 and yields map
							// entry 2 -> {0: 10, 1: 20}; the limit -1 keeps empty trailing parts
							// as empty values.
							String values[] = vCursor.getTextValue().split("\\|", -1);
							// nur der Teil vor dem ersten "|" bleibt als Kategorie stehen, der Rest sind Serienwerte //
							vCursor.setTextValue(values[0].trim());
							for(int i = 0; i < values.length - 1; i++) {
								String value = values[i + 1].trim();
								try {
									Map<Integer, String> series = map.get(idx);
									if(series == null) {
										series = new HashMap();
										map.put(idx, series);
									}
									series.put(i, value);
								}
								catch (NumberFormatException ex) {
									vCursor.setTextValue("#INVALID: " + value);
									exceptionMap.put(fileNamePrefix + "-" + vCursor.getTextValue(), new RuntimeException("Ungültiger Wert: " + value));
								}
							}
						}
					}
				}
			}

			// Werte in Serien ersetzen //
			try (XmlCursor valCursor = ctChartSpace.newCursor()) {
				// Each c:val/c:numRef in document order counts as the next series, starting at 0.
				String query = "declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';$this//c:val/c:numRef";
				valCursor.selectPath(query);
				int serie = 0;
				while(valCursor.toNextSelection()) {
					// jetzt sind wir bei der n-ten Wert-Serie
					try (XmlCursor pointCursor = valCursor.newCursor();) {
						pointCursor.selectPath("declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';$this//c:numCache/c:pt");
						while(pointCursor.toNextSelection()) {
							// jetzt sind wir bei dem x-ten Wert
							Integer idx = Integer.valueOf(pointCursor.getAttributeText(QN_IDX));
							// Continuing the example, point idx 2 of series 1 gets the value 20;
							// points with no collected value keep their cached number.
							try (XmlCursor vCursor = pointCursor.newCursor()) {
								if(vCursor.toChild(QN_DRAWING_CHART_VALUE)) {
									Map<Integer, String> series = map.get(idx);
									if(series != null) {
										String value = series.get(serie);
										if(value != null)
											vCursor.setTextValue(value);
									}
								}
							}
						}
					}
					// The series index advances once per numRef, whether or not any value was
					// found for it.
					serie++;
				}
			}

			// Gehe über alle Werte und ersetze die Platzhalter //
			try (XmlCursor cursor = ctChartSpace.newCursor()) {
				// Walks every token of the chart XML and resolves placeholders in each text token.
				for(XmlCursor.TokenType tt = cursor.toFirstContentToken(); tt.intValue() > 0; tt = cursor.toNextToken()) {
					if(tt.isText()) {
						String value = cursor.getTextValue();
						ValueHolder vh = replaceValues(fileNamePrefix, value, parentTagMetaData, variables, exceptionMap);
						// Only changed text is written, and it is written to the parent element,
						// replacing the whole text content of that element.
						if(!value.equals(vh.toString())) {
							XmlCursor tokenCursor = cursor.newCursor();
							try {
								tokenCursor.toParent();
								if (vh.getValue() != null)
									tokenCursor.setTextValue(vh.getValue().toString());
								else
									tokenCursor.setTextValue(vh.toString());
							}
							finally {
								tokenCursor.close();
							}
						}
					}
				}
			}

			// die Tabelle im Workbook updaten //
			ExcelUtils excelUtils = new ExcelUtils(xwpfChart.getWorkbook());
			// The first visible sheet is taken as the data sheet of the chart.
			Workbook excelWorkbook = excelUtils.getWorkbook();
			Sheet excelSheet = excelWorkbook.getSheetAt(excelWorkbook.getFirstVisibleTab());
			int rowCount = excelSheet.getPhysicalNumberOfRows();
			// Each string cell is split on "|" and the parts are written to consecutive columns
			// starting at that cell, each part resolved first; for example B2 holding a|b becomes
			// B2 = a and C2 = b.
			if(rowCount > 0) {
				for(int row = excelSheet.getFirstRowNum(); row <= excelSheet.getLastRowNum(); row++) {
					Row nextRow = excelSheet.getRow(row);
					if(nextRow != null && nextRow.getPhysicalNumberOfCells() > 0) {
						for(int col = nextRow.getFirstCellNum(); col <= nextRow.getLastCellNum(); col++) {
							Cell cell = nextRow.getCell(col);
							Object value = excelUtils.getCellValue(cell);
							if(value instanceof String) {
								String items[] = value.toString().split("\\|", -1);
								for(int colNew = 0; colNew < items.length; colNew++) {
									ValueHolder vh = replaceValues(fileNamePrefix, items[colNew], parentTagMetaData, variables, exceptionMap);
									// Non-error values are stored with their native type, so
									// numbers stay numeric; errors and nulls fall back to the text
									// form of the holder.
									if(vh.getValue() != null && !(vh.getValue() instanceof Exception))
										excelUtils.createCell(excelSheet, row, col + colNew, null, vh.getValue());
									else
										excelUtils.createCell(excelSheet, row, col + colNew, null, vh.toString());
								}
							}
						}
					}
				}
			}

			if(excelSheet instanceof XSSFSheet) {
				// Table column names are refreshed from the header cells, which the step above may
				// have rewritten.
				for(XSSFTable table : ((XSSFSheet)excelSheet).getTables()) {
					updateHeader(table);
				}
			}

			// zwischengespeicherte Werte der Bereichsreferenzen aktualisieren //
			try (XmlCursor rangeCursor = ctChartSpace.newCursor()) {
				// Every c:f range reference pointing at this sheet gets its cached points rebuilt
				// from the workbook, so the chart shows the new values without recalculation.
				String query = "declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';$this//c:f";
				rangeCursor.selectPath(query);
				while(rangeCursor.toNextSelection()) {
					String rangeReference = rangeCursor.getTextValue();
					// A reference such as Sheet1!$B$2:$B$4 splits into the sheet name and the
					// range; references without exactly one "!" or to another sheet are skipped.
					String referenceParts[] = rangeReference.split("!", -1);
					if (referenceParts.length != 2 || !referenceParts[0].equals(excelSheet.getSheetName()))
						continue;
					// A format code near the reference decides whether trailing zeros are kept.
					String formatCode = null;
					try (XmlCursor formatCodeCursor = rangeCursor.newCursor()) {
						formatCodeCursor.toParent();
						formatCodeCursor.selectPath("declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';$this//c:formatCode");
						if(formatCodeCursor.toNextSelection())
							formatCode = formatCodeCursor.getTextValue();
					}

					Map<Integer, Object> cachedValues = new HashMap();
					// Only the first column of the range is read; values are numbered in row order
					// starting at 0, matching the idx of the cached points.
					CellRangeAddress cra = CellRangeAddress.valueOf(referenceParts[1]);
					for(int r = cra.getFirstRow(); r <= cra.getLastRow(); r++) {
						Row nextRow = excelSheet.getRow(r);
						Cell nextCell = nextRow.getCell(cra.getFirstColumn());
						Object cellValue = excelUtils.getCellValue(nextCell);
						// Numbers are cached as plain strings: 12.50 becomes 12.5 when no format
						// code exists and stays 12.50 otherwise.
						if(cellValue instanceof BigDecimal) {
							BigDecimal bd = (BigDecimal)cellValue;
							if(formatCode == null)
								bd = bd.stripTrailingZeros();
							cellValue = bd.toPlainString();
						}
						cachedValues.put(cachedValues.size(), cellValue);
					}

					try(XmlCursor cursor = rangeCursor.newCursor()) {
						cursor.toParent();
						String query1 = "declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart';$this//c:pt";
						cursor.selectPath(query1);
						while(cursor.toNextSelection()) {
							try(XmlCursor vCursor = cursor.newCursor()) {
								if(vCursor.toChild(QN_DRAWING_CHART_VALUE)) {
									Integer idx = Integer.valueOf(cursor.getAttributeText(QN_IDX));
									// Points whose index lies beyond the range get an empty value.
									Object value = cachedValues.get(idx);
									if(value != null)
										vCursor.setTextValue(value.toString());
									else
										vCursor.setTextValue("");
								}
							}
						}
					}
				}
			}
			// Writes the changed workbook back into the chart.
			xwpfChart.setWorkbook((XSSFWorkbook)excelUtils.getWorkbook());
		}
		catch(Exception ex) {
			exceptionMap.put(fileNamePrefix, ex);
		}
	}

	/**
	 * Processes footnotes in one pass and endnotes in a second, each note's body elements going
	 * through processBodyElement with the same table cell and tag. For the root only notes
	 * referenced from the main document are processed; for includes every listed note is.
	 */
	private void processFootnotesEndnotes(XWPFTableCell tableCell, List footnoteEndnoteList, TagMetaData parentTagMetaData, Map exceptionMap) {
		String descendants[] = {"footnoteReference", "endnoteReference"};
		for(String descendant : descendants) {
			List<String> usedDescendants = null;
			if(doc != null) {
				// Lese alle verwendeten Fußnoten aus dem Document //
				usedDescendants = new ArrayList<>();

				// Collects the w:id of every footnoteReference or endnoteReference in the main
				// document part.
				try (XmlCursor cursor = doc.getDocument().newCursor()) {
					String query = "declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main';$this//w:" + descendant;
					cursor.selectPath(query);
					while(cursor.toNextSelection())	usedDescendants.add(cursor.getAttributeText(QN_MAIN_W_ID));
				}
			}

			for(Iterator it = footnoteEndnoteList.iterator(); it.hasNext();) {
				XWPFAbstractFootnoteEndnote footnoteEndnote = (XWPFAbstractFootnoteEndnote)it.next();
				// Keeps only footnotes in the footnote pass and only non-footnotes in the endnote
				// pass.
				if((footnoteEndnote instanceof XWPFFootnote) != descendant.equals("footnoteReference"))
					continue;
				// Ids are compared as text; footnote 3 is processed only if "3" was found among
				// the references.
				if(usedDescendants != null && !usedDescendants.contains(footnoteEndnote.getId() + ""))
					continue;

				for(IBodyElement bodyElement : footnoteEndnote.getBodyElements())
					processBodyElement(tableCell, bodyElement, parentTagMetaData, exceptionMap);
			}
		}
	}

	/**
	 * Every header and footer in the list is processed, without any filter for usage.
	 */
	private void processHeaderFooter(XWPFTableCell tableCell, List headerFooterList, TagMetaData parentTagMetaData, Map exceptionMap) {
		for(Iterator it = headerFooterList.iterator(); it.hasNext();) {
			XWPFHeaderFooter headerFooter = (XWPFHeaderFooter)it.next();
			for(IBodyElement bodyElement : headerFooter.getBodyElements())
				processBodyElement(tableCell, bodyElement, parentTagMetaData, exceptionMap);
		}
	}

	/**
	 * Sets each column name of an Excel table to the formatted text of the cell in the table's
	 * first row, starting at the table's first column; for a table starting at B1 with three
	 * columns, B1, C1 and D1 are read.
	 */
	private void updateHeader(XSSFTable table) {
		//Zugriff auf das übergeordnete Blatt
		XSSFSheet parent = (XSSFSheet)table.getParent();

		//finde das Anker-Label für den Zellbereich, in dem sich unsere Header befinden
		CellReference startReference = table.getStartCellReference();
		if(startReference != null) {
			//Zeile und erste Spalte der Header
			int cellIdx = startReference.getRow();
			int firstHeaderColumn = startReference.getCol();
			int headerCellIdx = firstHeaderColumn;

			//bekomme die aktuelle Zeile
			XSSFRow row = parent.getRow(cellIdx);
			DataFormatter formatter = new DataFormatter();

			if(row != null) {
				//Über alle Tabellen-Spalten
				for(CTTableColumn col : table.getCTTable().getTableColumns().getTableColumnArray()) {
					//bekomme die Zelle in der aktuellen Spalte
					XSSFCell cell = row.getCell(headerCellIdx);

					// A missing header cell leaves that column's name as it was, but the column
					// counter still advances.
					if(cell != null)
						col.setName(formatter.formatCellValue(cell));

					//eine Spalte weiter
					headerCellIdx++;
				}
			}
		}
	}

	/**
	 * Bereinige die Relations im generellen. Entferne Kommentare
	 * @param relationParts - Relations
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void cleanUpDocumentRelations(List<RelationPart> relationParts, Map exceptionMap) {
		// lösche Relations, die nicht mehr gebraucht werden //
		for(RelationPart relationPart : relationParts) {
			// Only comment relations are handled; other relation types are left as they are.
			POIXMLDocumentPart poixdp = relationPart.getDocumentPart();
			PackageRelationship pr = relationPart.getRelationship();
			String type = pr.getRelationshipType();

			if(type.equals(XWPFRelation.COMMENT.getRelation())) {
				// Entferne die Relation des Kommentars mit der Id 0 //
				try (InputStream is = poixdp.getPackagePart().getInputStream()) {
					// Parses the comments part into its own document object for reading.
					CommentsDocument commentsDocument = CommentsDocument.Factory.parse(is, POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
					XmlCursor cursor = commentsDocument.newCursor();
					// Moving to the first token after the start of the document places the cursor
					// on the root element, so toChild finds the w:comment elements.
					cursor.toStartDoc();
					cursor.toNextToken();
					try {
						if(cursor.toChild(QN_MAIN_COMMENT)) {
							do {
								// For each comment whose w:id is "0", the relationship with the id
								// "0" is removed from the comments part.
								if(cursor.getAttributeText(DocumentProcessor.QN_MAIN_ID).equals("0"))
									poixdp.getPackagePart().removeRelationship(cursor.getAttributeText(DocumentProcessor.QN_MAIN_ID));
							} while(cursor.toNextSibling());
						}
					} finally {
						cursor.close();
					}
				}
				catch (Exception ex) {
					// Errors are keyed by the relation type, so only the last comment-relation
					// error is kept.
					exceptionMap.put(type, ex);
				}
			}
		}
	}

	/**
	 * initialisiere die globale Variablen
	 * @param bodyElements - Document-Inhalt
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void init(List<IBodyElement> bodyElements, Map exceptionMap) {
		// Rebuilds the variable scope from scratch on each call; later putAll calls win, so for a
		// name present in urVariablen as 1 and in parameter as 2 the value is 2.
		globaleVariablen.clear();
		globaleVariablen.putAll(this.urVariablen);
		globaleVariablen.putAll(this.parentVariablen);
		globaleVariablen.putAll(this.parameter);

		// Counter and formula cache start fresh so a repeated run does not reuse state from the
		// previous one.
		this.task = 0;

		this.parsedFormulas.clear();

		// Blocks are cut out before the variable tables are read, so tables inside a BLOCK or IF
		// are read only when that block is expanded by its own processor.
		processBlocks(templateName, doc, bodyElements, exceptionMap);

		// Table kinds are read in this order; a later kind can overwrite a name set by an earlier
		// one, for example VAR overwrites GLOBALVAR of the same name.
		processVarTables(bodyElements, "GLOBALVAR", exceptionMap);
		processVarTables(bodyElements, "GLOBALOBJ", exceptionMap);
		processVarTables(bodyElements, "VAR", exceptionMap);
		processVarTables(bodyElements, "OBJ", exceptionMap);
		processVarTables(bodyElements, "ENTWURF", exceptionMap);

		// Formulas stored by VAR tables are evaluated against the complete map and replaced by
		// their native value; a failed formula leaves its exception as the variable value and is
		// recorded as template.name.
		for(Iterator i = globaleVariablen.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			if(entry.getValue() instanceof FormelParserElement) {
				try {
					FormelParserElement fpe = (FormelParserElement)entry.getValue();
					// Replacing the value of an existing key while iterating does not change the
					// map's structure, so the iteration continues.
					fpe.compute(globaleVariablen, ++task);
					globaleVariablen.put((String)entry.getKey(), fpe.asNativeValue());
				}
				catch(Exception ex) {
					globaleVariablen.put((String)entry.getKey(), ex);
					exceptionMap.put(templateName + "." + entry.getKey(), ex);
				}
			}
		}
	}

	/**
	 * Looks only at tables directly in the given list, not at tables nested in cells, and compares
	 * the tag name exactly with varType; matching tables go through processTable, whose tag step
	 * dispatches to the readers.
	 */
	private void processVarTables(List<IBodyElement> bodyElements, String varType, Map exceptionMap) {
		for(IBodyElement bodyElement : new ArrayList<IBodyElement>(bodyElements)) {
			if(bodyElement instanceof XWPFTable) {
				XWPFTable table = (XWPFTable) bodyElement;
				String tableDescriptor = getTableDescriptor(table);
				if(tableDescriptor != null) {
					TagMetaData tagMetaData = new TagMetaData(tableDescriptor);
					// Only tables whose tag name matches varType are processed in this pass.
					if(tagMetaData.getTagName().equals(varType))
						processTable(table, tagMetaData, exceptionMap);
				}
			}
		}
	}

	/**
	 * Lese alle Blöcke aus dem Body (und nur dem zu aktuellen Body gehörenden Bereichen)
	 * @param body - Document-Inhalt
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void processBlocks(String docName, IBody body, List<IBodyElement> bodyElements, Map exceptionMap) {
		// Current open BLOCK or IF structure; each element seen while one is open is moved into
		// it, and BLOCKENDE or ENDIF returns to the enclosing one.
		DocumentInclude current = null;

		for(IBodyElement bodyElement : new ArrayList<IBodyElement>(bodyElements)) {
			if(bodyElement instanceof XWPFTable) {
				XWPFTable table = (XWPFTable) bodyElement;

				// Only single-row tables can be block markers.
				if(table.getNumberOfRows() == 1) {
					String tableDescriptor = getTableDescriptor(table);
					if(tableDescriptor != null) {
						// Drops the first three and last three characters; a descriptor shaped
						// like the <${INCLUDE:name}$> text built below leaves INCLUDE:name.
						String tagContent = tableDescriptor.substring(3, tableDescriptor.length() - 3);

						// A BLOCK is only registered and cut out; it appears in the output only
						// where an explicit INCLUDE names it.
						if(tagContent.startsWith("BLOCKSTART:")) {
							current = new DocumentInclude(current, docName, tagContent, this.ifCounter);
							// Registered under the DocumentInclude's name, which
							// getDocumentInclude later looks up as template name, dot, block name.
							docIncludes.put(current.getName(), current); // registrieren, um die Position zu wissen
							removeBodyElement(body, table);
							continue;
						}
						else if(tagContent.startsWith("BLOCKENDE")) {
							// Mismatched markers throw; init does not catch this, so it ends stage
							// 1 of this processor.
							if(current == null || current.getType() != DocIncludeType.BLOCK)
								throw new RuntimeException("BLOCKENDE ohne BLOCKSTART: " + tagContent);
							String tag[] = tagContent.split(":", 2);
							// An optional name after BLOCKENDE must be a suffix of the open
							// block's name, compared trimmed and case-insensitive.
							if(tag.length == 2)
								if(!(current.getName().toUpperCase().trim().endsWith(tag[1].toUpperCase().trim())))
									throw new RuntimeException("BLOCKENDE passt nicht zu BLOCKSTART: " + current.getName() + "<->" + tagContent);

							current = current.getParent();
							removeBodyElement(body, table);
							continue;
						}
						else if(tagContent.startsWith("IF:")) {
							// Unlike a BLOCK, an IF is expanded in place: an include paragraph
							// naming it is inserted before the marker table.
							current = new DocumentInclude(current, docName, tagContent, this.ifCounter);
							docIncludes.put(current.getName(), current); // registrieren, um die Position zu wissen
							XWPFParagraph includeParagraph = createParagraph(table, "<${INCLUDE:" + current.getName() + "}$>");
							// For a nested IF the include paragraph is moved into the enclosing
							// structure instead of staying in the body.
							if(current.getParent() != null) {
								current.getParent().addXmlObject(includeParagraph); // den Paragraph am Tag IF anhängen
								removeBodyElement(body, includeParagraph);
							}
							removeBodyElement(body, table);
							continue;
						}
						else if(tagContent.startsWith("ELSEIF:")) {
							if(current == null || current.getType() != DocIncludeType.IF)
								throw new RuntimeException("ELSEIF ohne IF: " + tagContent);
							// From here on the following elements belong to the new branch.
							current.addDocumentIncludePart(tagContent); // ab diesem Aufruf die neue Klappe
							removeBodyElement(body, table);
							continue;
						}
						else if(tagContent.equals("ELSE")) {
							if(current == null || current.getType() != DocIncludeType.IF)
								throw new RuntimeException("ELSE ohne IF: " + tagContent);
							current.addDocumentIncludePart(tagContent);
							removeBodyElement(body, table);
							continue;
						}
						else if(tagContent.equals("ENDIF")) {
							// ENDIF closes the open IF and returns to the structure that encloses
							// it.
							if(current == null || current.getType() != DocIncludeType.IF)
								throw new RuntimeException("ENDIF ohne IF: " + tagContent);
							current = current.getParent();
							removeBodyElement(body, table);
							continue;
						}
					}
				}

				// Other tables are searched cell by cell; each cell is its own body with its own
				// open structure, so blocks never span cell borders.
				for(XWPFTableRow row : table.getRows())
					for(XWPFTableCell cell : row.getTableCells())
						processBlocks(docName, cell, cell.getBodyElements(), exceptionMap);
			}

			// Reached also for non-marker tables, which are moved whole into the open structure.
			if(current != null) {
				current.addXmlObject(bodyElement); // das bodyElement in die Struktur hängen
				removeBodyElement(body, bodyElement);
			}
		}
	}

	/**
	 * Prozessiere ein einzelnes Element des Dokument-Inhaltes
	 * @param tableCell - Ursprungs-Tabelle
	 * @param bodyElement - das Teilobjekt
	 * @param parentTagMetaData - Tabellen-Tag
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void processBodyElement(XWPFTableCell tableCell, IBodyElement bodyElement, TagMetaData parentTagMetaData, Map exceptionMap) {
		// Paragraphs, tables and content controls are handled; any other element type is only
		// logged as severe.
		if(bodyElement instanceof XWPFParagraph) {
			processParagraph(tableCell, (XWPFParagraph)bodyElement, parentTagMetaData, exceptionMap);
		} else if(bodyElement instanceof XWPFTable) {
			XWPFTable table = (XWPFTable) bodyElement;
			// Table tags are read with the variables and the outer table tag applied, and a nested
			// tag keeps the outer one as its parent.
			String tableDescriptor = getTableDescriptor(table, parentTagMetaData, exceptionMap);
			processTable(table, tableDescriptor != null ? new TagMetaData(tableDescriptor, parentTagMetaData) : null, exceptionMap);
		} else if(bodyElement instanceof XWPFSDT) {
			// Platzhalter in SDT-Inhalten werden nicht unterstützt //
			XWPFSDT xwpfSDT = (XWPFSDT) bodyElement;
			// Content controls are not filled; if their text contains anything replaceValues would
			// change, an error is recorded instead.
			String content = xwpfSDT.getContent().toString();
			Object r = replaceValues(null, content, parentTagMetaData, globaleVariablen, null).getValue();
			// Without placeholders replaceValues returns the unchanged text as value, which equals
			// the content.
			if(!content.equals(r))
				exceptionMap.put(templateName + "-" + xwpfSDT.hashCode(), new RuntimeException("SDT wird nicht unterstützt: " + content));
		} else
			B2Protocol.getInstance().severe("BodyElement-Class wird nicht unterstützt: " + bodyElement.getElementType());
	}

	/**
	 * Prozessiere einen Paragraph eines Dokument-Inhaltes
	 * @param tableCell - Ursprungs-Tabelle
	 * @param paragraph - das Teilobjekt
	 * @param parentTagMetaData - Tabellen-Tag
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void processParagraph(XWPFTableCell tableCell, XWPFParagraph paragraph, TagMetaData parentTagMetaData, Map exceptionMap) {
		// Order: include first, then text boxes, then pictures, all on the same paragraph with the
		// same variables and table tag.
		RunCollector runCollector = new RunCollector(paragraph, docFunctions, externalVarHandler, isDraft, draftColors);
		runCollector.setValues(templateName, globaleVariablen, parentTagMetaData, exceptionMap);
		processInclude(runCollector, tableCell, paragraph, parentTagMetaData, exceptionMap);
		processShapes(tableCell, paragraph, parentTagMetaData, exceptionMap);
		processImages(tableCell, paragraph, parentTagMetaData, exceptionMap);
	}

	/**
	 * Prozessiere den INCLUDE-Tag
	 * @param runCollector - aktueller Paragraph
	 * @param tableCell - Ursprungs-Tabelle
	 * @param paragraph - das Teilobjekt
	 * @param parentTagMetaData - Tabellen-Tag
	 * @param exceptionMap - Sammel-Map
	 */
	private void processInclude(RunCollector runCollector, XWPFTableCell tableCell, XWPFParagraph paragraph, TagMetaData parentTagMetaData, Map exceptionMap) {
		String exKey = "";
		// Null when the paragraph holds no include descriptor, in which case nothing happens.
		String text = runCollector.getIncludeDescriptor();
		if(text != null) {
			try {
				// The tag name must contain a colon; the text after the first one is the include
				// reference.
				String s[] = TagMetaData.extractTagNameAndFormat(text)[0].split(":", 2);
				if(s.length != 2)
					throw new RuntimeException("TagMetaData.getTagName() ungültig => " + text);

				String includeAsVarName = s[1].trim();

				// INCLUDE:BRIEF.KOPF refers to block KOPF of template BRIEF, while INCLUDE:KOPF
				// refers to block KOPF of the current template.
				s = includeAsVarName.split("\\.", 2);
				String templateName = null;
				if(s.length == 2) {
					templateName = s[0];
					includeAsVarName = s[1];
				}
				else
					templateName = this.templateName;

				// Can return null for an optional reference, in which case idx stays -1 and
				// insertBlock still gets called with the null part.
				DocumentInclude includePart = getDocumentInclude(templateName, includeAsVarName, exceptionMap);
				int idx = -1;

				if(includePart != null) {
					// Protokollierung der Einschachtelung //
					if(includeAncestors.contains(includePart.getName()))
						throw new RuntimeException("Include rekursiv: " + includePart.getName());

					// The set belongs to this processor, so the parent's name added here also
					// applies to later includes in the same document.
					if(includePart.getParent() != null)
						includeAncestors.add(includePart.getParent().getName());

					// Ermittle die infrage kommende Klappe //
					idx = calcDipIdx(includePart, parentTagMetaData, exceptionMap);
				}

				// Each result of insertBlock is processed by its own child processor, and the
				// child's errors are merged into this map.
				for(Iterator i = runCollector.insertBlock(includePart, idx, text, tableCell, paragraph, globaleVariablen, exceptionMap).iterator(); i.hasNext();) {
					DocumentIncludeResult docRes = (DocumentIncludeResult)i.next();
					try (DocumentProcessor dp = new DocumentProcessor(this, docRes)) {
						Map includeMap = dp.processDocumentElements(tableCell);
						exceptionMap.putAll(includeMap);
					}
					catch(Exception ex) {
						// A failed child marks the include paragraph red instead of stopping the
						// others.
						exceptionMap.put((this.templateName == null ? "" : this.templateName + " ") + "Include", ex);
						runCollector.setTextColor("red");
					}
				}
			}
			catch(Exception ex) {
				// Any error in resolving the reference is recorded under the template name plus
				// Include and turns the paragraph's text red.
				exceptionMap.put((this.templateName != null ? this.templateName + " " : exKey) + "Include", ex);
				runCollector.setTextColor("red");
			}
		}
	}

	/**
	 * checke den IF-Ausdruck
	 * @param ifVal
	 * @param exceptionMap
	 * @return
	 */
	private boolean calcIf(String ifVal, Map exceptionMap) {
		// Evaluates an IF condition as a formula, after quote conversion, against the current
		// variables.
		FormelParserElement fpe;
		try {
			fpe = FormelParserElement.getInstance(WordUtils.convertQuotationMarks(ifVal), this.formelFunctions, this.parsedFormulas, true);
			fpe.compute(this.globaleVariablen, ++task);
			Object o = fpe.asNativeValue();
			// Boolean results are used directly; a String counts as true only for x or true in any
			// case, anything else throws and is caught below. Example: the String false leads to
			// an error entry and the result false.
			if(o instanceof Boolean)
				return ((Boolean)o).booleanValue();
			else if(o instanceof String && (((String)o).equalsIgnoreCase("x") || ((String)o).equalsIgnoreCase("true")))
				return true;
			else
				throw new RuntimeException("Falscher Datentyp im If-Ausdruck: " + ifVal);
		} catch(Exception ex) {
			// The error key is the expression text; any failure makes the condition false.
			exceptionMap.put(ifVal, ex);
		}
		return false;
	}

	/**
	 * ermittle die Klappe, die angezeigt werden muss (also idx: 0, 1, ...)
	 * @param includePart - die konkrete Include-Instanz-Information
	 * @param parentTagMetaData - der Tabelleninformatiosnsteil
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 * @return 0..n Klappennummer; -1: keine Klappe verwenden
	 */
	private int calcDipIdx(DocumentInclude includePart, TagMetaData parentTagMetaData, Map exceptionMap) {
		// Returns the index of the first branch to show, or -1 when no condition holds and there
		// is no ELSE.
		int idx = -1;

		for(int i = 0; i < includePart.getDocumentIncludeParts().size(); i++) {
			DocumentIncludePart dip = (DocumentIncludePart)includePart.getDocumentIncludeParts().get(i);
			// Branch descriptors are split at the first colon, so IF:a>1 gives IF and a>1, while
			// ELSE has no second part.
			String ifTag[] = dip.getDescriptor().split(":", 2);
			if(ifTag[0].equals("IF") || ifTag[0].equals("ELSEIF")) {
				boolean condition = false;

				// Placeholders in the condition are replaced first; a String result is then
				// evaluated as a formula, a Boolean is used as it is.
				ValueHolder vh = replaceValues(includePart.getName(), ifTag[1], parentTagMetaData, globaleVariablen, exceptionMap);

				if(vh != null) {
					// Other result types throw, and the exception reaches processInclude's catch.
					if(vh.getValue() instanceof String)
						condition = calcIf(vh.toString(), exceptionMap);
					else if(vh.getValue() instanceof Boolean)
						condition = ((Boolean)vh.getValue()).booleanValue();
					else
						throw new RuntimeException("Falscher Datentyp im If-Ausdruck: " + vh.toString());

					// The first true condition wins; for IF false, ELSEIF true, ELSE the result is
					// 1.
					if(condition) {
						idx = i;
						break;
					}
				}
				else
					exceptionMap.put(ifTag[0] + "." + i, new RuntimeException("Fehlerhafter IF-Ausdruck: " + dip.getDescriptor()));
			}
			else {
				// A branch that is neither IF nor ELSEIF, that is ELSE, is taken as soon as it is
				// reached.
				idx = i;
				break;
			}
		}

		return idx;
	}

	/**
	 * Prozessiere eine Tabelle des Dokument-Inhaltes
	 * @param table - das Tabellenobjekt
	 * @param tagMetaData - das Tabellen-Tag
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void processTable(XWPFTable table, TagMetaData tagMetaData, Map exceptionMap) {
		// Nil tables were emptied by removeTable and are skipped.
		if(table.getCTTbl().isNil())
			return;

		// Each cell becomes the tableCell of its contents, and every element inside gets this
		// table's tag as parent tag.
		for(XWPFTableRow row : table.getRows())
			for(XWPFTableCell cell : row.getTableCells())
				for(IBodyElement bodyElement : new ArrayList<IBodyElement>(cell.getBodyElements()))
					processBodyElement(cell, bodyElement, tagMetaData, exceptionMap);

		// Post-Schritt: die Tabellen-Platzhaler aktivieren
		processTableTags(table, tagMetaData, exceptionMap);
	}

	/**
	 * gebe das Tabellen-Tag zurück
	 * @param table
	 * @return
	 */
	private String getTableDescriptor(XWPFTable table) {
		// Tags nur in 1. Zeile 1. Spalte //

		if(table.getNumberOfRows() > 0) {
			// Looks only at the first paragraph of the first cell of the first row, without
			// variables; null when any of these is missing.
			XWPFTableRow row0 = table.getRow(0);
			if(!row0.getTableCells().isEmpty()) {
				XWPFTableCell cell0 = row0.getCell(0);
				if(!cell0.getParagraphs().isEmpty()) {
					XWPFParagraph paragraph = cell0.getParagraphArray(0);
					return new RunCollector(paragraph, docFunctions, externalVarHandler).getTableDescriptor();
				}
			}
		}

		return null;
	}

	/**
	 * gebe das Tabellen-Tag zurück
	 * @param table
	 * @return
	 */
	private String getTableDescriptor(XWPFTable table, TagMetaData parentTagMetaData, Map exceptionMap) {
		// Unlike the other overload, this one resolves the descriptor with variables and parent
		// tag, and it expects the first row to have a cell with a paragraph.
		XWPFTableRow row0 = table.getRow(0);
		if(row0 != null) {
			// Only the first paragraph of the first cell is read.
			XWPFParagraph paragraph = row0.getCell(0).getParagraphArray(0);
			RunCollector runCollector = new RunCollector(paragraph, docFunctions, externalVarHandler);
			runCollector.setValues(templateName, globaleVariablen, parentTagMetaData, exceptionMap);
			return runCollector.getTableDescriptor();
		}

		return null;
	}

	/**
	 * Runs after the table's cells were processed, so variable tables are read with their
	 * placeholders already resolved.
	 */
	private void processTableTags(XWPFTable table, TagMetaData tagMetaData, Map exceptionMap) {
		// jetzt nachfolgende Verarbeitungen sind nur erlaubt, wenn es ein Tag in dieser Tabelle gibt //
		if(tagMetaData == null)
			return;

		// Tag names are compared case-insensitive, except for the INCLUDE: prefix, which must
		// match exactly.
		String tagName = tagMetaData.getTagName();

		try {
			// Variable and object tables, each in a local and a global form, then draft tables;
			// PROPS and INCLUDE tables are left alone, and any other tag goes to createTable.
			if(tagName.equalsIgnoreCase("OBJ"))
				readObjTable(table, false, exceptionMap);
			else if(tagName.equalsIgnoreCase("GLOBALOBJ"))
				readObjTable(table, true, exceptionMap);
			else if(tagName.equalsIgnoreCase("VAR"))
				readVarTable(table, false, exceptionMap);
			else if(tagName.equalsIgnoreCase("GLOBALVAR"))
				readVarTable(table, true, exceptionMap);
			else if(tagName.equalsIgnoreCase("ENTWURF"))
				readDraftTable(table, exceptionMap);
			else if(tagName.equalsIgnoreCase("PROPS") || tagName.startsWith("INCLUDE:")) {
				// ignorieren
			}
			else
				createTable(table, tagMetaData, exceptionMap);
		} catch(Throwable ex) {
			// Any error, including Errors, is wrapped with the tag name and recorded under TS plus
			// the current time in milliseconds.
			String exKey = "TS" + System.currentTimeMillis();
			exceptionMap.put(exKey, new RuntimeException(tagName + ": " + ex.getMessage(), ex));
		}
	}

	/**
	 * lese die einzelnen Zellen
	 * @param row - Zeile
	 * @return
	 */
	private List readCellValues(XWPFTableRow row) {
		// Returns one string per cell, the converted text of all its paragraphs joined without
		// separator; a cell with paragraphs a and b yields ab, and nested tables are ignored.
		List<String> list = new ArrayList();
		for(Iterator it2 = row.getTableCells().iterator(); it2.hasNext();) {
			XWPFTableCell cell = (XWPFTableCell)it2.next();
			StringBuffer sb = new StringBuffer();
			for(Iterator it3 = cell.getBodyElements().iterator(); it3.hasNext();) {
				IBodyElement bodyElement = (IBodyElement)it3.next();
				if(bodyElement instanceof XWPFParagraph) {
					XWPFParagraph paragraph = (XWPFParagraph) bodyElement;
					RunCollector runCollector = new RunCollector(paragraph, docFunctions, externalVarHandler);
					sb.append(runCollector.getConvertedText(null));
				}
			}
			list.add(sb.toString());
		}
		return list;
	}

	/**
	 * lese Variablen-Tabelle
	 * @param table - Tabelle
	 * @param global - sind die Variablen global?
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void readVarTable(XWPFTable table, boolean global, Map exceptionMap) {
		// Variablenliste lesen und Ergbnisse zuweisen //
		nextRow:
				for(XWPFTableRow row : table.getRows()) {
					// Each row is name | formula; the header row holding the table tag and rows
					// with an empty name are skipped.
					List<String> cellValues = readCellValues(row);
					if(cellValues.isEmpty())
						continue nextRow;

					// Names are upper-cased and trimmed, so Summe and SUMME are the same variable.
					String varName = cellValues.get(0).toUpperCase().trim();
					// Rows need at least two cells; only the second cell is read as the value.
					if(cellValues.size() > 1 &&
							!varName.startsWith("<${VAR") &&
							!varName.startsWith("$${VAR") &&
							!varName.startsWith("<${GLOBALVAR") &&
							!varName.startsWith("$${GLOBALVAR") &&
							!varName.startsWith("<${GLOBALOBJ") &&
							!varName.startsWith("$${GLOBALOBJ") &&
							!varName.isEmpty()) {
						try {
							String varValue = cellValues.get(1);
							// The formula is only parsed here; init computes it later against the
							// complete map.
							FormelParserElement fpe = FormelParserElement.getInstance(WordUtils.convertQuotationMarks(varValue), this.formelFunctions, this.parsedFormulas, true);
							globaleVariablen.put(varName, fpe);
							// Global variables also go into urVariablen, which every processor
							// shares, and into the parent's map, so the including document sees
							// them too.
							if(global) {
								urVariablen.put(varName, fpe);
								if(parent != null)
									parent.globaleVariablen.put(varName, fpe);
							}
						}
						catch(Exception ex) {
							// The exception becomes the variable's value, and the first paragraph
							// of the table is turned red, which also keeps the table from being
							// deleted in stage 2.
							globaleVariablen.put(varName, ex);
							exceptionMap.put(templateName + "." + varName, ex);
							XWPFParagraph paragraph = table.getRow(0).getCell(0).getParagraphArray(0);
							List<Run> runList = new ArrayList();
							new RunCollector(paragraph, docFunctions, externalVarHandler).getText(runList);
							for(Run r : runList)
								r.setTextColor("red");
						}
					}
				}
	}

	/**
	 * lese OBJ-Tabelle
	 * @param table - Tabelle
	 * @param global - sind die Variablen global?
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void readObjTable(XWPFTable table, boolean global, Map exceptionMap) {
		// Variablen-Objekt-Liste lesen und Ergbnisse zuweisen //
		nextRow:
				for(XWPFTableRow row : table.getRows()) {
					// Same row layout as readVarTable, but the value is evaluated at once rather
					// than kept as a formula.
					List<String> cellValues = readCellValues(row);
					if(cellValues.isEmpty())
						continue nextRow;

					String varName = cellValues.get(0).toUpperCase().trim();
					if(cellValues.size() > 1 &&
							!varName.startsWith("<${OBJ") &&
							!varName.startsWith("$${OBJ") &&
							!varName.isEmpty()) {
						try {
							String varValue = cellValues.get(1);
							// Evaluated with the current variables and a fresh second map.
							Object o = RunCollector.getValue(templateName, varValue, null, isDraft, true, docFunctions, externalVarHandler, globaleVariablen, new HashMap(), exceptionMap).getValue();
							globaleVariablen.put(varName, o);
							// Unlike readVarTable, the parent's map is updated whether or not the
							// table is global; only urVariablen depends on the global flag.
							if(global)
								urVariablen.put(varName, o);
							if(parent != null)
								parent.globaleVariablen.put(varName, o);
						}
						catch(Exception ex) {
							// Errors are handled as in readVarTable: exception as value, key
							// template.name, first paragraph red.
							globaleVariablen.put(varName, ex);
							exceptionMap.put(templateName + "." + varName, ex);
							XWPFParagraph paragraph = table.getRow(0).getCell(0).getParagraphArray(0);
							List<Run> runList = new ArrayList();
							new RunCollector(paragraph, docFunctions, externalVarHandler).getText(runList);
							for(Run r : runList)
								r.setTextColor("red");
						}
					}
				}
	}

	/**
	 * lese Entwurf-Tabelle
	 * @param table - Tabelle
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void readDraftTable(XWPFTable table, Map exceptionMap) {
		// Entwurfsfarben lesen //
		nextRow:
				for(XWPFTableRow row : table.getRows()) {
					// Only rows whose first cell reads farbe, in any case, are used.
					List<String> cellValues = readCellValues(row);
					if(cellValues.isEmpty())
						continue nextRow;

					String varName = cellValues.get(0).toUpperCase().trim().trim();
					if(varName.equalsIgnoreCase("farbe")) {
						// The highlight colours found in that first cell's text become draft
						// colours.
						for(IBodyElement bodyElement : row.getCell(0).getBodyElements()) {
							if(bodyElement instanceof XWPFParagraph) {
								List<Run> runList = new ArrayList();
								new RunCollector((XWPFParagraph)bodyElement, docFunctions, externalVarHandler).getText(runList);
								for(Run r : runList) {
									for(RunText text1 : (List<RunText>)r.getRunTextList()) {
										String c = text1.getHighlightColor();
										if(c != null)
											draftColors.add(c);
									}
								}
							}
						}
					}
				}
	}

	/**
	 * Tabelle verarbeiten
	 * @param table - Tabelle
	 * @param parentTagMetaData - Tabellen-Tag
	 * @param exceptionMap - sammelt aufgetretene Exceptions
	 */
	private void createTable(XWPFTable table, TagMetaData parentTagMetaData, Map exceptionMap) {
		// Tables with an unknown tag are not filled.
		String tagName = parentTagMetaData.getTagName();
		// If a variable with the tag name exists, the thrown ClassCastException is caught by
		// processTableTags and recorded under a TS key; otherwise a missing-data error is recorded
		// under the tag name.
		Object dataRowList = globaleVariablen.get(tagName);
		// vorhandene Daten können hier nicht als Tabellendaten verwendet werden //
		if(dataRowList != null)
			throw new ClassCastException();
		exceptionMap.put(tagName, new RuntimeException("Keine Daten für Tabellentyp " + tagName + " vorhanden."));
	}

	//
	// Alle Platzhalter im Text finden und mit Werten aus 'map' oder 'data' ersetzen //
	//
	private ValueHolder replaceValues(String docType, String text, TagMetaData data, Map map, Map exceptionMap) {
		// Holds the last placeholder's value; needed to return a native value when the text is
		// exactly one placeholder.
		ValueHolder result = null;
		String newText = text;

		int replaceCount = 0;
		Matcher m = RunCollector.getValuePatternMatcher(newText);
		// After each replacement the matcher restarts on the new text, so a value that itself
		// contains a placeholder is resolved in turn.
		while(m.find()) {
			replaceCount++;
			// Each placeholder is resolved with a fresh second map.
			result = RunCollector.getValue(docType, m.group(), data, isDraft, false, docFunctions, externalVarHandler, map, new HashMap(), exceptionMap);
			newText = newText.substring(0, m.start()) + result + newText.substring(m.end());
			m = RunCollector.getValuePatternMatcher(newText);
		}

		// Text without placeholders comes back unchanged as value.
		if(replaceCount == 0)
			return new ValueHolder(docType, null, newText, isDraft, false, false, false);

		// If the text was exactly one placeholder, its own holder is returned, keeping its native
		// type such as a number or an image.
		if(replaceCount == 1)
			if(newText.equals(result.toString()))
				return result;

		// Mixed text, such as a word followed by a placeholder, is joined as text and then
		// converted by WordUtils.convertToRealType.
		return new ValueHolder(docType, null, WordUtils.convertToRealType(newText), isDraft, false, false, false);
	}

	/**
	 * Fügt einen Paragraph vor einem XWPFTable/XWPFParagraph ein
	 * @param bodyElement - BodyElement
	 * @param text - Text des neuen Paragraphen
	 * @return der hinzugefügte Paragraph
	 */
	private XWPFParagraph createParagraph(IBodyElement bodyElement, String text) {
		// The new paragraph is inserted at the element's cursor position, so it lands directly
		// before the table or paragraph in the same body.
		XmlCursor cursor = null;

		if(bodyElement instanceof XWPFTable)
			cursor = ((XWPFTable)bodyElement).getCTTbl().newCursor();
		else if(bodyElement instanceof XWPFParagraph)
			cursor = ((XWPFParagraph)bodyElement).getCTP().newCursor();

		if(cursor == null)
			throw new RuntimeException("createParagraph: Fehler beim Erzeugen des Paragraphen.");
		try {
			// The inserted paragraph gets a single run holding the text.
			XWPFParagraph includeParagraph = bodyElement.getBody().insertNewParagraph(cursor);
			includeParagraph.createRun().setText(text);
			return includeParagraph;
		}
		finally {
			// The cursor is closed even if inserting fails.
			cursor.close();
		}
	}

	/**
	 * Paragraphs and tables are handled; any other element type throws.
	 */
	private void removeBodyElement(IBody parent, IBodyElement bodyElement) {
		if(bodyElement instanceof XWPFParagraph)
			removeParagraph(parent, (XWPFParagraph)bodyElement);
		else if(bodyElement instanceof XWPFTable)
			removeTable(parent, (XWPFTable)bodyElement);
		else
			throw new RuntimeException("removeBodyElement: unbekannter Typ " + bodyElement.getClass().getName());
	}

	/**
	 * Löscht einen Paragraphen
	 * @param paragraph - der Paragraph, der gelöscht werden soll
	 */
	private void removeParagraph(IBody parent, XWPFParagraph paragraph) {
		// Body-level paragraphs are removed by position; a paragraph not found there falls through
		// to the exception at the end.
		if(parent instanceof XWPFDocument) {
			XWPFDocument doc = paragraph.getBody().getXWPFDocument();
			int pos = doc.getPosOfParagraph(paragraph);
			if(pos != -1) {
				doc.removeBodyElement(pos);
				return;
			}
		} else if(parent instanceof XWPFHeaderFooter) {
			// Header and footer paragraphs are removed through the paragraph's own body.
			XWPFHeaderFooter headerFooter = (XWPFHeaderFooter) paragraph.getBody();
			headerFooter.removeParagraph(paragraph);
			return;
		} else if(parent instanceof XWPFTableCell) {
			// A cell must keep at least one paragraph, so the last paragraph is blanked rather
			// than deleted.
			XWPFTableCell tableCell = (XWPFTableCell) parent;
			int count = tableCell.getParagraphs().size();
			for(int paraIdx = 0; paraIdx < count; paraIdx++) {
				XWPFParagraph para = tableCell.getParagraphArray(paraIdx);
				if(paragraph == para) {
					count--;
					// After count-- the paragraph is the last one exactly when paraIdx equals
					// count: with three paragraphs, index 2 is blanked while index 0 is removed.
					if(paraIdx == count) {
						// lass den Paragraphen leer //
						for(int i = paragraph.getRuns().size() - 1; i >= 0; i--) {
							Run run = new Run(0, (XWPFRun)paragraph.getRuns().get(i));
							run.setText("");
						}
					}
					else // lösche den Paragraphen //
						tableCell.removeParagraph(paraIdx);
					break;
				}
			}
			// Guarantees a paragraph in the cell if it ended up without one.
			if(tableCell.getParagraphs().isEmpty())
				tableCell.addParagraph();
			return;
		}
		// Also reached for other body types.
		throw new RuntimeException("Paragraph nicht gefunden.");
	}

	private void removeTable(IBody parent, XWPFTable table) {
		// In the document body the table is removed by position, and a failed removal throws.
		if(parent instanceof XWPFDocument) {
			XWPFDocument doc = (XWPFDocument) parent;
			if(!doc.removeBodyElement(doc.getPosOfTable(table)))
				throw new RuntimeException("Tabelle nicht gefunden: " + table.getText());
		}
		else if(parent instanceof XWPFTableCell) {
			// In a cell the table keeps its element: its rows are removed and its XML set to nil,
			// which processTable skips and cleanUpVarTables later removes.
			XWPFTableCell tableCell = (XWPFTableCell) parent;
			for(XWPFTable cellTable : tableCell.getTables()) {
				if(cellTable == table) {
					// Rows are always removed at index 0 until none is left.
					while(!cellTable.getRows().isEmpty()) {
						cellTable.removeRow(0);
						cellTable.getCTTbl().setNil();
					}
				}
			}
		}
		else
			throw new RuntimeException("removeTable: parent ist null");
	}

	/**
	 * Looks up template.name in docIncludes and may load another template to find it. A leading ?
	 * on the template makes a missing template return null; on the include name it makes a missing
	 * include return null instead of throwing.
	 */
	private DocumentInclude getDocumentInclude(String templateName, String includeName, Map exceptionMap) {
		boolean ok1 = false;
		boolean ok2 = false;

		if(templateName.startsWith("?")) {
			ok1 = true;
			templateName = templateName.substring(1);
		}
		if(includeName.startsWith("?")) {
			ok2 = true;
			includeName = includeName.substring(1);
		}

		// Looked up with the ? markers already stripped.
		DocumentInclude result = (DocumentInclude)docIncludes.get(templateName + "." + includeName);

		// For the current template, shorter prefixes of the name are tried from the right: a
		// template name A.B.C tries A.B.C.x, then A.B.x, then A.x.
		if(result == null && this.templateName.equals(templateName)) {
			// evtl. ist der Include noch im Parents enthalten. In Parent-Namen gehe über alle Unterpunkte //
			int p = templateName.lastIndexOf(".");

			String tn = templateName;
			while(result == null && p != -1) {
				tn = tn.substring(0, p);
				result = (DocumentInclude)docIncludes.get(tn + "." + includeName);
				p = tn.lastIndexOf(".");
			}
		}

		// A different template is loaded through templateLoader only when none of its blocks are
		// registered yet.
		if(result == null && !this.templateName.equals(templateName)) {
			// Lade das Template templateName
			try {
				// With no loader every foreign template counts as missing.
				byte[] binTemplate = templateLoader == null ? null : templateLoader.apply(templateName);

				if(binTemplate == null) {
					if(ok1)
						return null;
					throw new RuntimeException("Berichtsvorlage " + templateName + " nicht vorhanden.");
				}

				try (InputStream is = new ByteArrayInputStream(binTemplate);) {
					XWPFDocument templateDocument = new XWPFDocument(is);
					// The loaded document stays open because its blocks are referenced from
					// docIncludes; the root closes it in close.
					closeables.add(templateDocument);
					// Registers all blocks of the loaded template in the shared docIncludes, then
					// looks them up again.
					processBlocks(templateName, templateDocument, templateDocument.getBodyElements(), exceptionMap); // rekursiv
					result = (DocumentInclude)docIncludes.get(templateName + "." + includeName); // Nochmal nachschauen
				}
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		// An include not found at this point throws unless it was marked optional.
		if(result == null && !ok2)
			throw new RuntimeException("Include " + templateName + "." + includeName + " nicht vorhanden.");

		return result;
	}

	/**
	 * Protokolliert die Variablen-Tabelle
	 * @param level - Niveau
	 * @param filterName - Präfix, auf den die Variablennamen gefiltert werden
	 * @param varMap - die Objekte
	 */
	public static void dumpVariablen(Level level, String filterName, Map varMap) {
		// Writes nothing unless the level is enabled in the protocol.
		if(B2Protocol.getInstance().showLevel(level)) {
			B2Protocol.getInstance().log(level, "------------------------------------------------------------------------------------------------------");
			// The count in the header is the size of the whole map, even when a filter is given.
			B2Protocol.getInstance().log(level, "Variablen-Tabelle " + (filterName != null ? "[" + filterName + "]" : "") + ": " + varMap.size() + " Variable");
			B2Protocol.getInstance().log(level, "------------------------------------------------------------------------------------------------------");
			for(Iterator i = varMap.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				// With a filter only keys starting with that prefix are listed.
				if(filterName != null && !((String)entry.getKey()).startsWith(filterName))
					continue;
				StringBuilder entryString = new StringBuilder(255);
				Object o = entry.getValue();
				entryString.append(" ");
				// Each line holds the key padded to 60 characters, the value's simple class name
				// in brackets, and the value between > and <.
				entryString.append(B2Convert.padRight((String)entry.getKey(), 60));
				entryString.append("[");
				if(o == null)
					entryString.append("");
				else
					entryString.append(o.getClass().getSimpleName());
				entryString.append("]\t: >");
				// Amounts are formatted with DF_BETRAG and padded left to 25 characters;
				// exceptions show their message, null shows ### NULL ###.
				if(o instanceof BigDecimal)
					entryString.append(B2Convert.padLeft(DF_BETRAG.format(o), 25));
				else
					if(o instanceof Exception)
						entryString.append(((Exception)o).getMessage());
					else
						if(o == null || o.toString() == null)
							entryString.append("### NULL ###");
						else
							entryString.append(o.toString());
				entryString.append("<");
				B2Protocol.getInstance().log(level, entryString.toString());
			}
			B2Protocol.getInstance().log(level, "------------------------------------------------------------------------------------------------------");
		}
	}
}
