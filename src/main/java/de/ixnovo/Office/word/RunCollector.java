/*
 * Fills template tags in one Word paragraph. The text of all runs is joined with each run's offset
 * recorded. Every `<$...$>` tag (with `$$...$$` forms rewritten first) is resolved through
 * getValue, and the result is written back into the runs that held the tag. getValue turns a tag
 * into a value: nested calls become `<#n#>` placeholders, and then an `@`-separated chain of
 * reflective calls runs from a data source or the function library. insertBlock expands an INCLUDE
 * tag into copies of a block's paragraphs and tables, one copy per element when a repetition
 * parameter is given. The perftemp map is shared by all of these: it holds placeholder values and
 * the failure records of each block.
 */
package de.ixnovo.Office.word;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ErrorRowException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class RunCollector {

    /*
    Beispiel: @app@liste@off(,,%,$)@get(<IDX>)@set(a,AAA,$14,"BBB")
     */

    private static final Pattern convertPattern = Pattern.compile("((\\$\\$)[.[^{}]]*?(\\$\\$))|((\\$\\$\\{).*?(\\}\\$\\$))");

    /**
     * Matches one call: zero or more word segments each ending in `@`, then a method name and an
     * argument list with no inner `(`. This means the innermost call of a nested expression is the
     * first one that can match.
     */
    private static final Pattern methodPattern = Pattern.compile("([\\w\\s\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC\u00DF]*@)+\\w+\\([^\\(]*?\\)");
    /**
     * Value tags start with `<$` followed by a character other than `{`, so table and include
     * descriptors of the form `<${...}$>` are not treated as values.
     */
    private static final Pattern valuePattern = Pattern.compile("(<\\$)[^{][@\\w\\s\\d\\.\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC]*?[@\\(\\)\"'\\w\\s\\d%+-;=,\\.\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC[<#][#>]]*?(\\$>)");
    private static final Pattern paramPattern = Pattern.compile("\\([@\\(\\)\"'\\w\\s\\d%+-;=,\\.\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC[<#][#>]]*?\\)");
    /**
     * Splits an argument list at commas but keeps a quoted string whole, so `a,"b,c",3` yields
     * `a`, `"b,c"` and `3`.
     */
    private static final Pattern paramValuesPattern = Pattern.compile("(\".*?\")|([^,]+)");
    private static final Pattern tableValuePattern = Pattern.compile("(<\\$)[{]*?[@\\w\\s\\d\\.\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC]*?\\?[@\\(\\)\"'\\w\\s\\d%+-;=,\\.\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC[<#][#>]]*?[}]*?(\\$>)");
    private static final Pattern tableDescriptorPattern = Pattern.compile("(<\\$\\{).+?(\\}\\$>)");
    private static final Pattern includeDescriptorPattern = Pattern.compile("(<\\$\\{)INCLUDE:.+?(\\}\\$>)");

    /**
     * May be null. getText then yields an empty string and an empty run list.
     */
    private final XWPFParagraph paragraph;

    /**
     * Object whose public methods are called when a tag chain begins with `@`.
     */
    private final Object docFunctions;
    private final ExternalVarHandlerFunction externalVarHandler;
    /**
     * When false, replacePatterns strips draft highlight colours and comments after filling the
     * tags.
     */
    private final boolean isDraft;
    /**
     * Highlight colours that count as draft marks. When it is null, no highlight is removed.
     */
    private Set draftColors;

    /**
     * Non-draft collector with no draft colours, so only comments are stripped after replacement.
     */
    public RunCollector(XWPFParagraph paragraph, Object docFunctions, ExternalVarHandlerFunction externalVarHandler) {
        this(paragraph, docFunctions, externalVarHandler, false, null);
    }

    public RunCollector(XWPFParagraph paragraph, Object docFunctions, ExternalVarHandlerFunction externalVarHandler, boolean isDraft, Set draftColors) {
        this.paragraph = paragraph;
        this.docFunctions = docFunctions;
        this.externalVarHandler = externalVarHandler;
        this.isDraft = isDraft;
        this.draftColors = draftColors;
    }

    public String getConvertedText(List runList) {
        String text = getText(runList);
        return convert(text);
    }

    /**
     * Each Run is created with the length of the text gathered before it as its start offset. For
     * runs "Hel" and "lo", the offsets are 0 and 3 and the text is "Hello". The list is cleared
     * first, so a list can be reused and ends up in step with the returned text.
     */
    public String getText(List runList) {
        StringBuffer text = new StringBuffer();
        int size = 0;
        if (runList != null)
            runList.clear();
        if (paragraph != null) {
            for (XWPFRun xwpfRun : paragraph.getRuns()) {
                Run run = new Run(size, xwpfRun);
                if (runList != null)
                    runList.add(run);
                text.append(run.getText());
                size = text.length();
            }
        }
        return text.toString();
    }

    /**
     * Replaces every value tag in the paragraph. It returns the paragraph text as it stood before
     * the last replacement pass.
     */
    public String setValues(String scope, Map values, TagMetaData initMetaData, Map perftemp) {
        return replacePatterns(scope, valuePattern, values, initMetaData, perftemp);
    }

    /**
     * Colours every run of the paragraph by wrapping each XWPFRun in a fresh Run.
     */
    public void setTextColor(String color) {
        List runList = new ArrayList(); //Run
        getText(runList);
        runList.forEach(xwpfRun -> {
            ((Run) xwpfRun).setTextColor(color);
        });
    }

    /**
     * A new matcher is built after each rewrite because the string changed. Each rewrite removes
     * one `$$` pair, so the loop ends.
     */
    private static String convert(String text) {

        if (text.contains("$$")) {
            Matcher matcher = convertPattern.matcher(text);
            while (matcher.find()) {
                String tagText = matcher.group();
                String tagTextNew = "<$" + tagText.substring(2, tagText.length() - 2) + "$>";
                text = text.substring(0, matcher.start()) + tagTextNew + text.substring(matcher.end());
                matcher = convertPattern.matcher(text);
            }
        }
        return text;
    }

    /**
     * Each found tag is located in the runs. Run i is the one whose range holds the tag start, and
     * run j is the one whose range reaches the tag end. The text of runs i..j has the tag
     * replaced, runs i..j are cleared, and the whole result goes into run i, so the value takes
     * the formatting of the run where the tag began. For example, runs "<$Na" and "me$> x" with
     * value "Bob" become "Bob x" and "".
     */
    private String replacePatterns(String scope, Pattern pattern, Map values, TagMetaData initMetaData, Map perftemp) {
        List runList = new ArrayList(); //Run
        String text = getText(runList);
        Matcher matcher = pattern.matcher(convert(WordUtils.convertQuotationMarks(text)));
        while (matcher.find()) {
            TagMetaData metaData;
            Object value;
            String tagName = text.substring(matcher.start(), matcher.end());
            // The tag text is parsed against initMetaData as the base. A tag without a name is
            // rejected at once instead of being resolved.
            metaData = new TagMetaData(tagName, initMetaData);
            if (metaData.getTagName() == null)
                throw new RuntimeException("TagMetaData.getTagName()==null => " + tagName);
            // Each tag gets its own empty errors map, so errors from one tag are not gathered with
            // those of another.
            ValueHolder valueHolder = getValue(scope, metaData, isDraft, false, docFunctions, externalVarHandler, values, new HashMap(), perftemp);
            value = valueHolder.getValue();
            for (int i = 0; i < runList.size(); i++) {
                Run run = (Run) runList.get(i);
                if (matcher.start() >= run.getStartIdx() && matcher.start() < run.getEndIdx()) {
                    for (int j = i; j < runList.size(); j++) {
                        Run endRun = (Run) runList.get(j);
                        if (matcher.end() >= endRun.getStartIdx() && matcher.end() <= endRun.getEndIdx()) {
                            String tmpText = text.substring(run.getStartIdx(), endRun.getEndIdx());
                            tmpText = tmpText.replace(tagName, valueHolder == null ? "" : valueHolder.toString());
                            // Runs i..j are cleared before run i receives the combined text, so no
                            // piece of the old tag remains in a later run.
                            for (int k = i; k <= j; k++)
                                ((Run) runList.get(k)).clear();
                            run.setText(tmpText);
                            // Colour precedence: a RunInstruction value is applied as an
                            // instruction. Otherwise errors turn red, then highlighted values turn
                            // cyan if they fell back to a default or green if not, then the tag's
                            // own highlight setting applies.
                            if (value instanceof RunInstruction) {
                                run.setInstruction(paragraph, (RunInstruction) value);
                            }
                            else if (valueHolder.isError())
                                run.setTextColor("red");
                            else if (valueHolder.isHighlight()) {
                                if (valueHolder.isDefaultValue())
                                    run.setTextColor("cyan");
                                else
                                    run.setTextColor("green");
                            }
                            else if (metaData.getHighlight() != null)
                                run.setTextColor(metaData.getHighlight());
                            break;
                        }
                    }
                    break;
                }
            }
            // Offsets shift after each replacement, so the runs and text are read again and
            // matching restarts from the beginning of the new text.
            text = getText(runList);
            matcher = pattern.matcher(convert(WordUtils.convertQuotationMarks(text)));
        }
        if (!isDraft) {
            /*
            Wenn kein Draft, überflüssige Farben und Kommentare entfernen.
             */
            Run run;
            // runList is the one from the last getText call, so it reflects the runs after all
            // replacements.
            for (int i = 0, l = runList.size(); i < l; i++) {
                run = (Run) runList.get(i);
                for (Iterator iterator2 = run.getRunTextList().iterator(); iterator2.hasNext(); ) {
                    RunText runText = (RunText) iterator2.next();
                    if (draftColors != null) {
                        String color = runText.getHighlightColor();
                        if (color != null && draftColors.contains(color)) {
                            runText.removeHighlighColor();
                        }
                    }

                }
                for (Iterator iterator2 = run.getRunCommentList().iterator(); iterator2.hasNext(); ) {
                    RunComment runComment = (RunComment) iterator2.next();
                    runComment.removeComment();
                }
            }
        }

        return text;
    }

    public List insertBlock(DocumentInclude documentInclude, int idx, String objectName, XWPFTableCell tableCell, XWPFParagraph sourceParagraph, Map params, Map perftemp) {
        /*
         * Fügt den Block eines <${INCLUDE:...}$>-Tags dieses Absatzes ein.
         * Bei einem Wiederholungsparameter ([...]) entsteht ein Ergebnis je Wert.
         */
        List<DocumentIncludeResult> result = new ArrayList<DocumentIncludeResult>();
        List runList = new ArrayList();
        // Converted text is used so that the `$${INCLUDE:...}$$` form is found as well.
        String text = getConvertedText(runList);

        Matcher matcher = includeDescriptorPattern.matcher(text);

        // Only the first INCLUDE tag of the paragraph is handled.
        if (!matcher.find())
            return result;
        boolean found = false;
        Run run;
        for (int i = 0; i < runList.size(); i++) {
            run = (Run) runList.get(i);
            if (matcher.start() >= run.getStartIdx() && matcher.start() < run.getEndIdx()) {
                for (int j = i; j < runList.size(); j++) {
                    Run endRun = (Run) runList.get(j);
                    if (matcher.end() >= endRun.getStartIdx() && matcher.end() <= endRun.getEndIdx()) {
                        for (int k = i; k <= j; k++)
                            ((Run) runList.get(k)).setText("//");
                        found = true;
                        break;
                    }
                }
                break;
            }
        }

        // Returns an empty list when the tag was not found within the runs, or when idx is -1. In
        // the latter case the tag runs have already been overwritten.
        if (!found || idx == -1)
            return result;

        TagMetaData metaData1, metaData2;

        // Every parameter given in objectName must be declared in the block's descriptor. An
        // unknown key stops the insert with a RuntimeException that names it.
        metaData1 = new TagMetaData(objectName);
        metaData2 = new TagMetaData(documentInclude.getDescriptor(idx));
        Set keySet = metaData2.getParameter().keySet();
        Iterator iterator = metaData1.getParameter().keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (!keySet.contains(key))
                throw new RuntimeException("Parameter " + key + " in Block " + documentInclude.getName() + " unbekannt.");
        }

        metaData1.merge(metaData2);

        Object value = null;
        String paramKey = null;
        Stream repetition = null;

        // Resolution of each String parameter: a quoted value loses its quotes. Any other value
        // that is not bracketed is evaluated as a tag against params, and the result replaces it.
        // A bracketed value (or an evaluated value that is a bracketed string) becomes the
        // repetition source.
        for (Iterator iterator2 = metaData1.getParameter().entrySet().iterator(); iterator2.hasNext(); ) {
            Map.Entry mapEntry = (Map.Entry) iterator2.next();
            if (mapEntry.getValue() instanceof String) {
                String strValue = (String) mapEntry.getValue();
                if (strValue.startsWith("\"") && strValue.endsWith("\"")) {
                    mapEntry.setValue(strValue.substring(1, strValue.length() - 1));
                    continue;
                }
                if (!strValue.startsWith("[") || !strValue.endsWith("]")) {
                    ValueHolder valueHolder = getValue(documentInclude.getName(), strValue, null, isDraft, false, docFunctions, externalVarHandler, params, new HashMap(), perftemp);
                    value = valueHolder.getValue();
                    mapEntry.setValue(value);
                    if (value instanceof String)
                        strValue = (String) value;
                }
                if (strValue.startsWith("[") && strValue.endsWith("]")) {
                    // Only one repetition parameter is allowed, because each result carries a
                    // single element under a single parameter name.
                    if (paramKey != null)
                        throw new RuntimeException("Mehr als ein Wiederholungsparameter angegben: " + paramKey + "/" + (String) mapEntry.getKey());
                    paramKey = (String) mapEntry.getKey();
                    String v = strValue.substring(1, strValue.length() - 1);
                    // The inner text of `[expr]` is evaluated as a tag. For example,
                    // `[@app@liste]` yields whatever `liste` returns, which must be a Stream or
                    // Collection. A Throwable value ends the insert with no results.
                    metaData2 = new TagMetaData(v);
                    ValueHolder valueHolder = getValue(documentInclude.getName(), metaData2, isDraft, false, docFunctions, externalVarHandler, params, new HashMap(), perftemp);
                    value = valueHolder.getValue();
                    if (value instanceof Throwable)
                        return result;
                    if (value instanceof Stream)
                        repetition = (Stream) value;
                    else if (value instanceof Collection) {
                        Collection tmpValue = (Collection) value;
                        repetition = StreamSupport.stream((tmpValue).spliterator(), false);
                    } else
                        throw new RuntimeException("Wiederholungsparameter muss vom Typ Liste sein.");
                    // The parameter now holds the Stream itself. The element of each repetition is
                    // passed separately to createDocIncludeResult.
                    mapEntry.setValue(repetition);
                }
            }
        }

        // One result is created per stream element, each with the element as the value of
        // paramKey. Without a repetition parameter there is exactly one result.
        if (paramKey != null && repetition != null) {
            // Copies that are effectively final, so the lambda below can capture them.
            TagMetaData finalMetaData = metaData1;
            String finalParamKey = paramKey;
            repetition.forEach(o -> {
                result.add(createDocIncludeResult(documentInclude, idx, finalMetaData, tableCell, sourceParagraph, finalParamKey, o, perftemp));
            });
        } else
            result.add(createDocIncludeResult(documentInclude, idx, metaData1, tableCell, sourceParagraph, null, null, perftemp));

        return result;
    }

    /**
     * Copies block idx into the document around the source paragraph. The cursor starts at the
     * source paragraph. Each XML object is inserted at the cursor, trying the paragraph's body
     * first and then tableCell. Its content is overwritten with the block's XML, and the cursor
     * moves past the new element, so later objects follow earlier ones in block order. Objects
     * that cannot be created are recorded in perftemp under the block name instead of being
     * thrown.
     */
    private DocumentIncludeResult createDocIncludeResult(DocumentInclude documentInclude, int idx, TagMetaData metaData, XWPFTableCell tableCell, XWPFParagraph sourceParagraph, String paramName, Object param, Map perftemp) {
        DocumentIncludeResult documentIncludeResult = new DocumentIncludeResult(documentInclude, metaData, metaData.getParameter(), paramName, param);

        XWPFDocument sourceDocument = sourceParagraph.getDocument();

        XmlCursor cursor = sourceParagraph.getCTP().newCursor();
        try {
            for (Iterator iterator3 = documentInclude.getXmlObjects(idx).entrySet().iterator(); iterator3.hasNext(); ) {
                Map.Entry mapEntry = (Map.Entry) iterator3.next();
                if (mapEntry.getValue() == "p") {
                    XWPFParagraph xwpfParagraph = sourceParagraph.getBody().insertNewParagraph(cursor);
                    if (xwpfParagraph == null && tableCell != null)
                        xwpfParagraph = tableCell.insertNewParagraph(cursor);
                    if (xwpfParagraph != null) {
                        xwpfParagraph.getCTP().set((XmlObject) mapEntry.getKey());
                        // The inserted XML is wrapped as a paragraph of the source document, and
                        // that wrapper is what the result holds.
                        XWPFParagraph copyPara = new XWPFParagraph(xwpfParagraph.getCTP(), sourceDocument);
                        cursor.close();
                        cursor = xwpfParagraph.getCTP().newCursor();
                        // When the new element has no following sibling, the cursor moves to the
                        // document end so that later insertions still have a position.
                        if (!cursor.toNextSibling())
                            cursor.toEndDoc();
                        documentIncludeResult.addBody(copyPara);
                    } else
                        perftemp.put(documentInclude.getName(), new RuntimeException("Absatz aus Block " + documentInclude.getName() + " konnte nicht erzeugt werden."));
                    // Relationships referenced by the block's XML are copied for the new element,
                    // with failures reported through perftemp.
                    documentInclude.copyRelationShips(documentIncludeResult, "", xwpfParagraph, (XmlObject) mapEntry.getKey(), perftemp);
                } else if (mapEntry.getValue() == "tbl") {
                    XWPFTable xwpfTable = sourceParagraph.getBody().insertNewTbl(cursor);
                    if (xwpfTable == null && tableCell != null)
                        xwpfTable = tableCell.insertNewTbl(cursor);
                    if (xwpfTable != null) {
                        xwpfTable.getCTTbl().set((XmlObject) mapEntry.getKey());
                        XWPFTable newTable = new XWPFTable(xwpfTable.getCTTbl(), sourceDocument);
                        cursor.close();
                        cursor = xwpfTable.getCTTbl().newCursor();

                        if (!cursor.toNextSibling())
                            cursor.toEndDoc();
                        documentIncludeResult.addBody(newTable);
                    } else
                        perftemp.put(documentInclude.getName(), new RuntimeException("Tabelle aus Block " + documentInclude.getName() + " konnte nicht erzeugt werden."));
                    documentInclude.copyRelationShips(documentIncludeResult, "", xwpfTable, (XmlObject) mapEntry.getKey(), perftemp);
                } else
                    perftemp.put(documentInclude.getName(), new RuntimeException("Objekte vom Typ " + (String) mapEntry.getValue() + " werden von INCLUDE nicht unterstützt."));
            }
        } finally {
            // The cursor is closed even if an insertion throws. Every earlier cursor was closed
            // before it was replaced.
            cursor.close();
        }
        return documentIncludeResult;
    }

    /**
     * Parses the tag text with initMetaData as the base and delegates. A tag without a name throws
     * here; it is not returned as an error value.
     */
    public static ValueHolder getValue(String scope, String tagName, TagMetaData initMetaData, boolean isDraft, boolean isHighlight, Object docFunctions, ExternalVarHandlerFunction externalVarHandler, Map values, Map perftemp, Map errors) {
        TagMetaData metaData = new TagMetaData(tagName, initMetaData);
        if (metaData.getTagName() == null)
            throw new RuntimeException("TagMetaData.getTagName()==null => " + tagName);
        return getValue(scope, metaData, isDraft, isHighlight, docFunctions, externalVarHandler, values, perftemp, errors);
    }

    public static ValueHolder getValue(String scope, TagMetaData metaData, boolean isDraft, boolean isHighlight, Object docFunctions, ExternalVarHandlerFunction externalVarHandler, Map values, Map perftemp, Map errors) {

        /*methodPattern
        1. Im Inneren in <#>-tags
        2. @app@liste@off(,,%,$)

        @app@liste@off(,,%,$)@get(<IDX>)@set(a,AAA,$14,"BBB")*/

        boolean isDefault = false;
        Object value = null;
        Matcher m = null;
        Object subValue;
        // Resolution works on the tag name plus its suffix.
        String tagName = metaData.getTagName()+metaData.getSuffix();

        /*
         Ersetze definierte Quot. Marks in tagName
         */
        tagName = WordUtils.convertQuotationMarks(tagName);

        try {
            /*
             Rekursiv: Erzeuge für innere Methoden eine individuelle Variable und setze diese ins Dictionary
             */
            m = methodPattern.matcher(tagName);
            Object funktionen = docFunctions;
            // Each nested call is replaced by a new `<#n#>`, with n equal to perftemp's size plus
            // one. The call is then resolved recursively and stored in perftemp. With an empty
            // perftemp, `@app@fmt(@app@today())` becomes `@app@fmt(<#1#>)` with `<#1#>` holding
            // today's value. The loop stops once the only match is the whole tag.
            while (m.find() && !tagName.equals(m.group())) {
                int gr = perftemp.size() + 1;
                /*
                 Übernehme das zuletzt erzeugte value, wenn erzeugt
                 */
                if (tagName.startsWith("<#"))
                    funktionen = perftemp.get(tagName.substring(0, tagName.indexOf("#>@") + 2));
                /*
                  Ersetze den Methodenaufruf im tagName durch einen Platzhalter
                 */
                tagName = tagName.substring(0, m.start()) + "<#" + gr + "#>" + tagName.substring(m.end());
                /*
                  Ermittle den Wert des Methodenaufrufs
                 */
                subValue = getValue(scope, m.group(), metaData, isDraft, false, funktionen, externalVarHandler, values, perftemp, errors).getValue();
                /*
                 Wir merken uns den Wert.
                 */
                perftemp.put("<#" + gr + "#>", subValue);
                m = methodPattern.matcher(tagName);
            }
            /*
             Falls es Parameter gibt:
             Zeichenketten in Anführungszeichen durch Platzhalter ersetzen
             */
            m = RunCollector.getParamPatternMatcher(tagName);
            // Each quoted argument is moved into perftemp behind a placeholder, so commas inside
            // it cannot split it later. For example, `@app@set(a,"x,y")` becomes
            // `@app@set(a,<#1#>)` with `<#1#>` holding `x,y` when perftemp started empty.
            if (m.find()) {
                String paramText = tagName.substring(m.start() + 1, m.end() - 1);
                if (!paramText.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    Matcher pm = null;
                    pm = RunCollector.getParamValuesPatternMatcher(paramText);
                    while (pm.find()) {
                        String group = pm.group().trim();
                        String tmp = WordUtils.convertQuotationMarks(group);
                        if (tmp.startsWith("\"") && tmp.endsWith("\"")) {
                            int gr = perftemp.size() + 1;
                            perftemp.put("<#" + gr + "#>", tmp.substring(1, tmp.length() - 1));
                            sb.append("<#" + gr + "#>");
                            sb.append(",");
                        } else {
                            sb.append(tmp);
                            sb.append(",");
                        }
                    }
                    // Drops the trailing comma added after the last argument.
                    if (sb.length() > 0)
                        sb.setLength(sb.length() - 1);
                    tagName = m.replaceFirst("(" + sb.toString() + ")");
                }
            }


            if (tagName.contains("@")) {
                String[] methoden;
                String remoteTagText = tagName;
                String methodName;
                Object target = null;
                List args;

                value = null;
                while (!remoteTagText.isEmpty()) {
                    // A chain starting with `@` begins at the function library. Otherwise the
                    // first segment names a data source, looked up first as a placeholder, then in
                    // values by trimmed key, then by the upper-cased key.
                    if (target == null) {
                        if (remoteTagText.startsWith("@")) {
                            if (funktionen == null)
                                throw new RuntimeException("Keine Funktions-Bibliothek vorhanden.");
                            remoteTagText = remoteTagText.substring(1);
                            target = funktionen;
                        } else {
                            /*
                             Datenquelle aus Platzhaltern oder Werten ermitteln
                             */
                            String[] source = remoteTagText.split("@", 2);
                            if (source[0].startsWith("<#") && source[0].endsWith("#>"))
                                target = perftemp.get(source[0]);
                            if (target == null && values != null) {
                                target = values.get(source[0].trim());
                                if (target == null)
                                    target = values.get(source[0].toUpperCase().trim());
                            }
                            // A missing data source yields the tag's default value at once, marked
                            // as a default. Without a default it throws, and the catch below turns
                            // that into an error value.
                            if (target == null) {
                                if (metaData.getDefaultValue() != null) {
                                    value = metaData.getDefaultValue();
                                    isDefault = true;
                                    return new ValueHolder(scope, metaData, value, isDraft, false, isDefault, false);
                                } else
                                    throw new RuntimeException("Datenquelle " + source[0] + " nicht vorhanden.");
                            }
                            // A source stored as a Throwable, such as a failed earlier call, is
                            // rethrown so the failure carries on into this tag.
                            if (target instanceof Throwable)
                                throw (Throwable) target;
                            remoteTagText = source[1].trim();
                        }
                    }
                    methoden = remoteTagText.split("@", 2);
                    methodName = (methoden[0].trim());
                    if (methoden.length == 1)
                        remoteTagText = "";
                    else
                        remoteTagText = methoden[1].trim();
                    args = new ArrayList();
                    // Argument resolution: a quoted argument becomes a literal. A placeholder must
                    // exist in perftemp. Anything else is looked up in values by its upper-cased
                    // name, and failing that is converted by WordUtils.convertToRealType.
                    m = RunCollector.getParamPatternMatcher(methodName);
                    if (m.find()) {
                        String paramText = methodName.substring(m.start() + 1, m.end() - 1);
                        if (!paramText.isEmpty()) {
                            Matcher pm = RunCollector.getParamValuesPatternMatcher(paramText);
                            while(pm.find()) {
                                String tmpValue = pm.group().trim();
                                String tmp = WordUtils.convertQuotationMarks(tmpValue);
                                if (tmp.startsWith("\"") && tmp.endsWith("\"")) {
                                    value = tmp.substring(1, tmp.length() - 1);
                                } else if (tmp.startsWith("<#") && tmp.endsWith("#>")) {
                                    value = perftemp.get(tmpValue);
                                    if (value == null)
                                        throw new Exception("Wert für Parameter " + "?" + " nicht vorhanden.");
                                } else {
                                    value = (values == null ? null : values.get(tmpValue.toUpperCase()));
                                    if (value == null)
                                        value = WordUtils.convertToRealType(tmpValue);
                                }
                                args.add(value);
                            }
                        }
                    }
                    int i_pos = methodName.indexOf("(");
                    if (i_pos != -1)
                        methodName = methodName.substring(0, i_pos);
                    // The tag's own parameters are appended after the explicit arguments, in map
                    // order. A parameter with a null value takes the value of the same key in
                    // values.
                    for (Iterator iterator = metaData.getParameter().entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry mapEntry = (Map.Entry) iterator.next();
                        /*
                         Parameter auffüllen
                         In Fällen, wo kein Paramter in () gesetzt wurde
                         */
                        Object tmpValue = mapEntry.getValue();
                        if (tmpValue == null)
                            tmpValue = values.get(mapEntry.getKey());
                        /*
                         Nun zum ARRAY gefüllt mit PARAMETERN
                         */
                        args.add(tmpValue);
                    }
                    // Each call's result becomes the target of the next segment. For
                    // `@app@liste@off(...)` this is library.app(), then .liste(), then .off(...).
                    // A null result ends the chain with a null value.
                    value = callMethod(target, methodName, args.toArray());
                    if (value == null)
                        break;
                    target = value;
                }
            } else {
                // A tag without `@` is first looked up among its own parameters.
                value = metaData.getParameter().get(tagName);
            }
            // Fallbacks in order: values by the upper-cased tag name, then the external handler,
            // then the tag's default value, which marks the result as default.
            if (value == null) {
                if (values != null)
                    value = values.get(tagName.toUpperCase());
                if (value == null && externalVarHandler != null)
                    value = externalVarHandler.apply(tagName, scope, metaData, isDraft, isHighlight, funktionen, values, perftemp, errors);
                if (value == null) {
                    value = metaData.getDefaultValue();
                    isDefault = true;
                }
            }
        } catch (Throwable ex) {
            /*
             Fehler protokollieren und als Wert übernehmen
             */
            isDefault = false;
            value = B2Protocol.getInstance().error(Level.INFO, ex);
        }
        ValueHolder valueHolder = new ValueHolder(scope, metaData, value, isDraft, false, isDefault, isHighlight);
        // Errors are recorded under `scope.tagName`, or just the tag name without a scope, using
        // the rewritten tag name that may contain placeholders. All rows of an ErrorRowException
        // go under this one key, so the map keeps the last row's throwable.
        if (valueHolder.isError()) {
            if (valueHolder.getValue() instanceof ErrorRowException) {
                for (Object entry : ((ErrorRowException) valueHolder.getValue()).getErrorRows().entrySet()) {
                    Throwable t = (Throwable) ((Map.Entry) entry).getValue();
                    errors.put((scope == null ? "" : scope + ".") + tagName, t);
                }
            } else
                errors.put((scope == null ? "" : scope + ".") + tagName, (Throwable) valueHolder.getValue());
        }
        return valueHolder;
    }

    /**
     * Public methods are scanned in getMethods order for a name equal to methodName,
     * "get"+methodName or "is"+methodName, ignoring case. The first candidate whose parameters fit
     * is invoked: no parameters for no arguments, a single Object[] parameter that takes all
     * arguments, or the same count with each argument assignable or convertible. No fit throws
     * "Funktion ungültig.".
     */
    private static Object callMethod(Object callerObj, String methodName, Object... args) throws Exception {
        Method[] m = callerObj.getClass().getMethods();
        int argsLen = args.length;
        Object value = null;
        Class[] clsName = new Class[args.length];
        boolean gefunden = false;
        int i = 0;
        for (Object arg : args) {
            // A null argument is typed as Object, so it only fits an Object parameter without
            // conversion.
            if (arg == null)
                clsName[i++] = Object.class;
            else
                clsName[i++] = arg.getClass();
        }
        for (Method method : m) {
            if (method.getName().equalsIgnoreCase(methodName) || method.getName().equalsIgnoreCase("get" + methodName) || method.getName().equalsIgnoreCase("is" + methodName)) {
                Class[] params = method.getParameterTypes();
                if ((params == null || params.length == 0) && argsLen == 0) {
                    gefunden = true;
                    value = method.invoke(callerObj, null);
                } else if (params != null && params.length == 1 && params[0] == Object[].class) {
                    gefunden = true;
                    value = method.invoke(callerObj, new Object[]{args});
                } else if (params != null && params.length == argsLen) {
                    boolean test = true;
                    for (i = 0; i < argsLen; i++) {
                        // A non-assignable argument is converted in place by WordUtils.convertTo.
                        // For example, a String "5" passed to an Integer parameter is converted.
                        // If conversion fails, the error is logged and the next candidate is
                        // tried.
                        if (!params[i].isAssignableFrom(clsName[i])) {
                            try {
                                /*
                                Korrigiere den Eingangsparameter, mit dem die Funktion gefunden wurde.
                                 */
                                args[i] = WordUtils.convertTo(args[i], params[i]);
                            } catch (Exception ex) {
                                test = false;
                                B2Protocol.getInstance().severe(ex.getMessage());
                                break;
                            }
                        }
                    }
                    if (test) {
                        gefunden = true;
                        value = method.invoke(callerObj, args);
                    }
                }
                if (gefunden)
                    break;
            }
        }
        if (!gefunden)
            throw new Exception("Funktion ungültig.");
        return value;
    }

    public String getTableDescriptor() {
        return getDescriptor(tableDescriptorPattern);
    }

    public String getIncludeDescriptor() {
        return getDescriptor(includeDescriptorPattern);
    }

    /**
     * Returns the first descriptor match in the converted text, or null when the paragraph has
     * none.
     */
    private String getDescriptor(Pattern pattern) {
        String text = getConvertedText(null);
        Matcher m = pattern.matcher(text);
        if (m.find())
            return m.group();
        return null;
    }

    /**
     * Like the helpers below, it runs convert first, so `$$` forms are matched as their `<$...$>`
     * equivalents.
     */
    public static Matcher getParamPatternMatcher(String tagName) {
        return paramPattern.matcher(convert(tagName));
    }

    public static Matcher getParamValuesPatternMatcher(String tagName) {
        return paramValuesPattern.matcher(convert(tagName));
    }

    public static Matcher getValuePatternMatcher(String tagText) {
        return valuePattern.matcher(convert(tagText));
    }
}
