/*
 * Parses a formula string into a tree of elements and evaluates that tree against a map of
 * variables. Parsing first cuts parenthesized groups and quoted literals out into subterm elements
 * and leaves a one-character marker ('(' or '"') in their place. It then splits the marked text at
 * the loosest-binding operator into up to three child terms, recursing until the leaves are
 * constants, variables or function calls. Elements built through getInstance are cached in the
 * caller's Hashtable under their text, so identical sub-expressions share one element. compute
 * walks the tree with a pass id, computes each shared element once per pass and leaves the result
 * in value, which asString, asNativeValue, putResultInto and getResultDataType read afterwards.
 */
package de.ixnovo.Basics;

import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementStringItem;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Diese Klasse ist spezialisiert auf die Bearbeitung von Formeln
 * <br>
 * Typen:<br>
 * G<br>
 * V<br>
 * C<br>
 * <br>
 * !<br>
 * * /<br>
 * + -<br>
 * FK<br>
 * && || > >= < <= = != !<br>
 * ? :<br>
 * ;<br>
 */

public class FormelParserElement {

    /**
     * Two-character codes of the logical operators. Codes are padded with a blank to two
     * characters, so a single "&" is stored as "& ". compute uses this set to send "&", "&&", "|"
     * and "||" through asBoolean on both sides.
     */
    private static TreeSet undOder;
    /**
     * Codes of the comparison operators. compute checks membership here, together with a missing
     * left operand and a present current object, to recognise a comparison written on the right
     * side of "??".
     */
    private static TreeSet vergleich;

    static
    {
        undOder = new TreeSet();
        undOder.add("& ");
        undOder.add("&&");
        undOder.add("| ");
        undOder.add("||");

        vergleich = new TreeSet();
        vergleich.add(">=");
        vergleich.add("<=");
        vergleich.add("> ");
        vergleich.add("< ");
        vergleich.add("= ");
        vergleich.add("==");
        vergleich.add("!=");
    }

    /**
     * Result of the last compute, or a constant fixed during parsing. A null stands for an empty
     * expression such as the argument of f(); the accessors below map it to "", null or 'S'.
     */
    protected FpeValue value = null; // darf null sein
    /**
     * Trimmed formula text. After parseSubTerms it holds the marker text, in which groups and
     * literals are replaced by '(' and '"'. For function calls and variables it ends up as the
     * bare name.
     */
    private String textString;
    /**
     * Char copy of textString, used by the marker and digit tests in parse.
     */
    private char[] text;
    /**
     * Two-character node type: an operator code such as "+ " or "&&", or "C " for a constant, "V "
     * for a variable, "FK" for a function call, or "G" for a wrapped Java value. It stays null
     * until parse settles it, and each parseZeichen call returns at once when it is already set.
     */
    private String opArt = null;
    /**
     * term1 only holds the condition of "? :". term2 is the left operand or the then-branch. term3
     * is the right or sole operand, the function argument, the else-branch or the right side of
     * "??".
     */
    private FormelParserElement term1 = null;
    private FormelParserElement term2 = null;
    private FormelParserElement term3 = null;

    /**
     * Subterms from parseSubTerms, or handed in by split, kept in the same order as their markers
     * appear in text. split and the function-call branch consume them, and parse rejects the
     * expression if any are left over.
     */
    private Vector tempSubTerme = new Vector();

    /**
     * Candidates searched in order for a function's method. A Class entry offers its static
     * methods, any other object offers its own methods, and a null entry stops the search.
     */
    private Object[] functionClass;

    private long task = 0;
    private long aktiveTask = 0;

    /**
     * When true, "? :" evaluates only the chosen branch, and "&&"/"||" stop after a deciding left
     * side. Single "&" and "|" always evaluate both sides.
     */
    private boolean shortcompute;

    /**
     * Wraps a plain Java value, such as a function result, into a detached element whose value is
     * already set. It has no children and is not cached. The type order matters: BigDecimal is
     * kept exact before the general Number case turns other numbers into double, and anything not
     * recognised becomes its toString text.
     */
    private FormelParserElement(boolean shortcompute, Object o) {

        this.shortcompute = shortcompute;

        textString = "*generated*";
        text = textString.toCharArray();
        opArt = "G"; // generiert

        //
        // nullwert ?
        //
        if (o == null) {
            value = null;
        }

        else
            //
            // array ?
            //
            if (o.getClass().isArray()) {
                // Each array entry becomes its own wrapped element, recursively, so a nested array
                // gives a list of lists. The list holds elements, not raw values, like the lists
                // built by ";".
                Vector v = new Vector();
                for (int i = 0; i < Array.getLength(o); i++)
                    v.add(new FormelParserElement(shortcompute, Array.get(o, i)));

                value = new FpeListValue(v);
            }

            else
                //
                // map ?
                //
                if (o instanceof Map)
                    value = new FpeMapValue((Map) o);

                else
                    //
                    // double ?
                    //
                    if (o instanceof Double)
                        value = new FpeNumberValue(((Double) o).doubleValue());

                    else
                        //
                        // float?
                        //
                        if (o instanceof Float)
                            value = new FpeNumberValue(((Float) o).floatValue());

                        else
                            //
                            // BigDecimal?
                            //
                            if (o instanceof BigDecimal) {
                                value = new FpeNumberValue((BigDecimal) o);
                            }

                            // number?
                            else if (o instanceof Number) {
                                value = new FpeNumberValue(((Number) o).doubleValue());
                            }

                            // boolean?
                            else if (o instanceof Boolean) {
                                value = new FpeBooleanValue((Boolean) o);
                            }

                            // sonstiges
                            else {
                                value = new FpeStringValue(o.toString());
                            }
    }

    /**
     * Builds an element from text. A literal keeps its text untrimmed as a string constant, so
     * blanks inside quotes count. Otherwise the text is trimmed and parseSubTerms cuts out groups
     * and literals. parse must run after that, because it searches for operators only in the
     * marker text.
     */
    private FormelParserElement(boolean shortcompute, StringBuffer sb, boolean bLiteral, Object[] functionClass, Hashtable hash) throws Exception {

        this.shortcompute = shortcompute;

        if (bLiteral) // darauf verzichten, diesen baum weiter aufzutrennen
        {
            textString = new String(sb);
            text = textString.toCharArray();
            opArt = "C ";
            value = new FpeStringValue(textString);
            this.functionClass = functionClass;
        }

        else {
            textString = new String(sb).trim();
            text = textString.toCharArray();
            this.functionClass = functionClass;
            parseSubTerms(hash);
            parse(hash);
        }
    }

    /**
     * Used by split for a segment that still contains markers. The segment text cannot be reparsed
     * on its own because the group contents are gone, so the matching subterms, already built, are
     * passed in and parseSubTerms is skipped.
     */
    private FormelParserElement(boolean shortcompute, char[] t, Vector tempSubTerme, Object[] functionClass, Hashtable hash) throws Exception {

        this.shortcompute = shortcompute;

        textString = new String(t).trim();
        text = textString.toCharArray();
        this.tempSubTerme = tempSubTerme;
        this.functionClass = functionClass;

        parse(hash);
    }

    /**
     * Parses with shortcompute off.
     */
    public static FormelParserElement getInstance(String t, Object[] functionClass, Hashtable hash) throws Exception {
        return FormelParserElement.getInstance(t, functionClass, hash, false);
    }

    public static FormelParserElement getInstance(String t, Object[] functionClass, Hashtable hash, boolean shortcompute) throws Exception {
        return FormelParserElement.getInstance(t, false, functionClass, hash, shortcompute);
    }

    /**
     * The cache key is the text alone, so a hit returns the stored element whatever avoidParsing
     * and shortcompute are passed now. Only that element's own functionClass is replaced, not
     * those of its children. With avoidParsing the whole text becomes one string constant.
     */
    public static FormelParserElement getInstance(String t, boolean avoidParsing, Object[] functionClass, Hashtable hash, boolean shortcompute) throws Exception {

        FormelParserElement fpe = (FormelParserElement) hash.get(t);
        if (fpe == null) {
            fpe = new FormelParserElement(shortcompute, new StringBuffer(t), avoidParsing, functionClass, hash);
            hash.put(t, fpe);
        }
        else {
            fpe.functionClass = functionClass;
        }
        return fpe;
    }

    /**
     * Evaluates the tree for one pass without a current object; the result is then read through
     * the accessors.
     */
    public void compute(Map vars, long aktiveTask) throws Exception {
        compute(vars,null,aktiveTask);
    }

    /**
     * task holds the pass that last completed, so a cached element shared by several places is
     * computed only once per pass. aktiveTask is set on entry, so reaching this element again in
     * the same pass before it completed means a cycle. A fresh element has task 0, so a pass id of
     * 0 returns at once without computing. A failed pass leaves aktiveTask set, so retrying with
     * the same id reports self-reference; each pass needs a new id. -1 skips the reuse check and
     * this self-reference check (a cycle then ends in the StackOverflowError caught for variables);
     * a current object (right side of ??) skips the reuse check, as the result depends on it.
     */
    private void compute(Map vars, FormelParserElement currentObject, long aktiveTask) throws Exception {

        if (aktiveTask != -1 && aktiveTask == task && currentObject == null) return; // in diesem Durchlauf bereits berechnet
        if (aktiveTask != -1 && this.aktiveTask == aktiveTask && task != aktiveTask) {
            throw new Exception("Formel darf nicht auf sich selbst Bezug nehmen");
        }
        this.aktiveTask = aktiveTask;

        // Variables are looked up by their upper-cased name, so "a" and "A" name the same entry.
        // The type of the map value decides how value is built.
        if (opArt.equals("V ")) // variable

        {
            Object vv = vars.get(textString.toUpperCase());

            // boolsche variablen true, false, wahr, falsch
            if (vv == null) {
                // Only reached when vars has no entry, so a variable named TRUE in vars takes
                // precedence over the built-in constant.
                vv = FormelParserElement.trueFalseMap.get(textString.toUpperCase());
            }

            if (vv == null) {
                throw new Exception("Variable \"" + textString + "\" konnte nicht aufgelöst werden");
            }

            else if (vv instanceof FormelParserElement) // variable ist selbst formel
            {
                // A variable holding a formula is computed in the same pass with the same current
                // object. A shared formula is therefore computed once, and a formula that reaches
                // itself runs into the self-reference check.
                try {
                    try {
                        ((FormelParserElement) vv).compute(vars, currentObject, aktiveTask);
                    }
                    catch (Exception e) {
                        // A FormelException from deeper down passes on unchanged, so the innermost
                        // failing formula variable is reported. Example: A = B+1 and B = x+1 with
                        // x unknown; B's failure is wrapped as FormelException("B", ...), and A
                        // rethrows it as is.
                        if (e instanceof FormelException) {
                            throw e;
                        }
                        throw new FormelException(textString.toUpperCase(), e.getMessage());
                    }
                    copyResultFrom((FormelParserElement) vv);
                }
                catch (StackOverflowError sfe) {
                    throw new Exception("Formel darf nicht auf sich selbst Bezug nehmen");
                }
            }

            else if (vv instanceof B2DataElementDecimalItem) {
                value = new FpeNumberValue((B2DataElementDecimalItem) vv);
            }

            else if (vv instanceof B2DataElementIntegerItem) {
                value = new FpeNumberValue(((B2DataElementIntegerItem) vv).getContent());
            }

            else if (vv instanceof B2DataElementStringItem) {
                value = new FpeStringValue(vv.toString());
            }

            else if (vv instanceof B2DataElementFormatItem) {
                value = new FpeStringValue(vv.toString());
            }

            else if (vv instanceof B2DataElementKeyItem) {
                value = new FpeStringValue(vv.toString());
            }

            else if (vv instanceof B2DataElementDateItem) {
                value = new FpeStringValue(vv.toString());
            }

            else if (vv instanceof B2DataElementBooleanItem) {
                value = new FpeBooleanValue(((B2DataElementBooleanItem) vv).isTrue());
            }

            else if (vv instanceof B2DataElementStringItem[]) {
                // The subfields' external texts are joined with no separator into one string.
                StringBuffer sb = new StringBuffer();
                B2DataElementStringItem[] subFields = (B2DataElementStringItem[]) vv;
                for (int i = 0; i < subFields.length; i++) {
                    sb.append(subFields[i].toExternalString());
                }
                value = new FpeStringValue(sb.toString());
            }

            else if (vv instanceof String) {
                value = new FpeStringValue(vv.toString());
            }

            else if (vv instanceof Integer) {
                value = new FpeNumberValue(((Integer) vv).intValue());
            }

            else if (vv instanceof BigDecimal) {
                value = new FpeNumberValue((BigDecimal) vv);
            }

            else if (vv instanceof Boolean) {
                value = new FpeBooleanValue((Boolean) vv);
            }

            else if (vv instanceof Date) {

                // The Date is formatted as day, month and year and read into a date item, so the
                // resulting string takes the item's toString form, as values of
                // B2DataElementDateItem variables do.
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                B2DataElementDateItem item = new B2DataElementDateItem(4);
                item.fromExternalString(sdf.format(vv));
                value = new FpeStringValue(item.toString());
            }

            else {
                // Any other type, for example Long or Double, is rejected.
                throw new Exception("Ungültiger Variablen-Typ: " + textString);
            }
        }

        else if (opArt.equals("C ")) // constant

        {
            // geht direkt ins ergebnis
        }

        else if (opArt.equals("??")) {
            // The left side is computed normally. The right side is computed with the left element
            // as current object, and that object is passed down through the whole right side. So
            // "x??>5&&<10" computes x>5 && x<10. A current object also turns off reuse in the pass
            // check.
            if (term2 == null) {
                throw new Exception("Operand fehlt für \"??\" in \"" + textString + "\"");
            }
            term2.compute(vars, currentObject, aktiveTask);
            if (term3 == null) {
                throw new Exception("Operand fehlt für \"??\" in \"" + textString + "\"");
            }
            term3.compute(vars, term2, aktiveTask);
            copyResultFrom(term3); // rechter Term, mit dem linken als Bezugsobjekt berechnet
        }

        else if (shortcompute && opArt.equals("? ")) {
            // Only the condition is computed first, then only the chosen branch, so the other
            // branch may name unknown variables or fail without effect.
            computeSubs(vars, true, false, false, currentObject, aktiveTask);
            boolean b = ((Boolean) term1.value.asBoolean(currentObject, textString).asNativeValue()).booleanValue();

            if (b) {
                computeSubs(vars, false, true, false, currentObject, aktiveTask);
                copyResultFrom(term2);
            }

            else {
                computeSubs(vars, false, false, true, currentObject, aktiveTask);
                copyResultFrom(term3);
            }
        }

        else if (opArt.equals("? ")) {
            // All three parts are computed, so an error in the unused branch still fails. Both
            // branch results must have the same value class, so c?1:"a" fails whichever side is
            // chosen.
            computeSubs(vars, true, true, true, currentObject, aktiveTask);
            if (term2.value.getClass() != term3.value.getClass()) {
                throw new Exception("Inkompatible Fallunterscheidung in \"" + textString + "\"");
            }
            boolean b = ((Boolean) term1.value.asBoolean(currentObject, textString).asNativeValue()).booleanValue();
            if (b) copyResultFrom(term2);
            else
                copyResultFrom(term3);
        }

        else if (opArt.equals("; ")) {
            // ";" is split at its last occurrence, so "a;b;c" has term2 "a;b", whose value is
            // already a list. Splicing list values from either side flattens this to three
            // entries. The list stores the term elements themselves, and a parenthesized list or a
            // list returned by a function is spliced the same way.
            computeSubs(vars, false, true, true, currentObject, aktiveTask);

            if (term2 == null || term3 == null) throw new RuntimeException("Falsche Operanden für \";\" in \"" + textString + "\".");

            Vector list = new Vector();

            FpeValue ls = term2.value;
            if (ls instanceof FpeListValue) {
                list.addAll((Vector) ls.asNativeValue());
            }

            else {
                list.add(term2);
            }

            ls = term3.value;
            if (ls instanceof FpeListValue) {
                list.addAll((Vector) ls.asNativeValue());
            }
            else {
                list.add(term3);
            }

            value = new FpeListValue(list);

        }

        else if (opArt.equals("FK")) {
            // A list argument, as in f(a;b), is spread into separate parameters. Any other
            // argument is one parameter, and f() gets none.
            Vector params = new Vector();
            //
            // keine Auflösung, wenn keine Parameter mit drin sind
            //
            computeSubs(vars, false, false, term3 != null, currentObject, aktiveTask);
            if (term3 != null) {
                FpeValue ls = term3.value;
                if (ls instanceof FpeListValue) // eine Funktion mit einer List als parameter def. "myFunction(blah1; blah2; blah3)"
                {
                    params.addAll((Vector) ls.asNativeValue());
                }
                else {
                    params.add(term3);
                }
            }

            // Parameters are handed over as their native values.
            Object[] args = new Object[params.size()];
            for (int i = 0; i < params.size(); i++)
                args[i] = ((FormelParserElement) params.get(i)).value.asNativeValue();

            Method method = null;
            Object cc = null;
            // Suche bricht beim ersten gefundenen Treffer oder beim ersten null-Eintrag ab
            for (int i = 0; i < functionClass.length; i++) {
                try {
                    // A Class entry leaves cc null, so the method found there is invoked without
                    // an instance and must be static.
                    if (functionClass[i] instanceof Class) {
                        // The method is looked up by the lower-cased function name with one
                        // Object[] parameter. An array's length does not change its class, so
                        // MAX(1;2) looks up max(Object[]) whatever the argument count.
                        method = ((Class) functionClass[i]).getMethod(textString.toLowerCase(), new Object[params.size()].getClass());
                    }

                    else if (functionClass[i] != null) {
                        cc = functionClass[i];
                        method = functionClass[i].getClass().getMethod(textString.toLowerCase(), new Object[params.size()].getClass());
                    }
                }
                catch (Exception e) {
                    continue;
                }
                break;
            }
            if (method == null) {
                throw new Exception("Funktion nicht gefunden: " + textString);
            }

            Object r;
            try {
                // args is passed as the single argument, not spread over several parameters.
                r = method.invoke(cc, (new Object[] { args }));
            } catch (InvocationTargetException ite) {
                // The cause's message is reported under the function name, and the cause is kept.
                Throwable c = ite.getCause();
                if (c == null) throw new Exception("Funktion \"" + textString + "\" meldet Fehler.");
                else
                    throw new Exception("Funktion \"" + textString + "\" meldet Fehler: " + c.getMessage(), c);
            }

            // The return value is wrapped as in the Java-value constructor, so arrays become
            // lists, and only its value is kept.
            value = new FormelParserElement(shortcompute, r).value;

        }

        else if (opArt.equals("! ")) {
            // "!" has nothing to its left after splitting, so only term3 is negated.
            computeSubs(vars, false, false, true, currentObject, aktiveTask);
            value = this.term3.value.asBoolean(currentObject, textString).operate(opArt, null, textString);
        }

        else if (shortcompute && opArt.equals("&&")) {
            // With "x&&y" and x false, y is never computed, so y may be unknown. Only when x is
            // true is y computed and combined through operate.
            computeSubs(vars, false, true, false, currentObject, aktiveTask);
            boolean lhs = ((Boolean) term2.value.asBoolean(currentObject, textString).asNativeValue()).booleanValue();
            if (!lhs) // "&&" mit Booleschem ergbenis auf false => fertig
                value = new FpeBooleanValue(false);
            else {
                computeSubs(vars, false, false, true, currentObject, aktiveTask);
                value = term2.value.asBoolean(currentObject, textString).operate(opArt, term3.value.asBoolean(currentObject, textString),
                        textString);
            }
        }

        else if (shortcompute && opArt.equals("||")) {
            // Mirror of "&&": a true left side ends the computation with true, and the right side
            // is never computed.
            computeSubs(vars, false, true, false, currentObject, aktiveTask);
            boolean lhs = ((Boolean) term2.value.asBoolean(currentObject, textString).asNativeValue()).booleanValue();
            if (lhs) // "||" mit Booleschem ergbenis auf true => fertig
                value = new FpeBooleanValue(true);
            else {
                computeSubs(vars, false, false, true, currentObject, aktiveTask);
                value = term2.value.asBoolean(currentObject, textString).operate(opArt, term3.value.asBoolean(currentObject, textString),
                        textString);
            }
        }

        else if (undOder.contains(opArt)) {

            // compute all
            computeSubs(vars, false, true, true, currentObject, aktiveTask);

            // operate
            value = (term2.value.asBoolean(currentObject, textString)).operate(opArt, term3.value.asBoolean(currentObject, textString),
                    textString);

        }

        else if (opArt.equals("- ") && term2 == null) // invert operator
        {
            // Unary minus: "-5" is split at its "-" with nothing to the left, so term2 stays null
            // and only term3 is negated.
            computeSubs(vars, false, false, true, currentObject, aktiveTask);
            value = term3.value.operate(opArt, null, textString);
        }

        else if (vergleich.contains(opArt) && term2 == null && currentObject != null) // endanbau
        {
            // The current object becomes the left operand for this computation only.
            computeSubs(vars, false, false, true, currentObject, aktiveTask);
            // A comparison with no left side and no current object skips this branch and reaches
            // the general branch below, which reports "Operand fehlt" for term2.
            value = currentObject.value.operate(opArt, term3.value, textString);
        }

        else {
            // All remaining binary operators, that is arithmetic, the comparisons and "%", take
            // term2 and term3 and leave the work to operate of the left value.
            computeSubs(vars, false, true, true, currentObject, aktiveTask);

            // operate
            value = term2.value.operate(opArt, term3.value, textString);
        }

        // Reached only on success. A failing pass throws before this line, so the element keeps
        // its previous task.
        task = aktiveTask;
    }

    /**
     * Computes the requested terms in the order term1, term2, term3. Each failure is caught, so
     * the later terms are still computed and all errors are reported together. A requested term
     * that is null adds an "Operand fehlt" message. At the end a FormelException carrying the
     * first variable found is thrown, or a plain Exception if none was found. Example: "a+b" with
     * a and b both unknown reports both variable messages joined by "/".
     */
    private void computeSubs(Map vars, boolean calcterm1, boolean calcterm2, boolean calcterm3, FormelParserElement currentObject,
            long aktiveTask) throws Exception {
        String var = null;
        StringBuffer sbExc = new StringBuffer();
        
        if (calcterm1)
        {
	        try {
	            if (term1 != null) {
	                term1.compute(vars, currentObject, aktiveTask);
	            } else {
	                throw new Exception("Operand fehlt für \"" + opArt + "\" in \"" + textString + "\"");
	            }
	        } catch (Exception e) {
	            sbExc.append(e.getMessage());
	
	            if (e instanceof FormelException) {
	                var = ((FormelException)e).getVariable();
	            }
	        }
        }
        
        if (calcterm2)
        {
	        try {
	            if (term2 != null) {
	                term2.compute(vars, currentObject, aktiveTask);
	            }
	
	            else {
	                throw new Exception("Operand fehlt für \"" + opArt + "\" in \"" + textString + "\"");
	            }
	        } catch (Exception e) {
	            
	        	if (sbExc.length() > 0) {
	        		// Substring test: a message already contained in the collected text is not
	        		// added a second time.
	        		if (sbExc.toString().indexOf(e.getMessage())==-1) {
	        			sbExc.append("/");
	        			sbExc.append(e.getMessage());
	        		}	
	        	}
	        	else {
	        		sbExc.append(e.getMessage());
	        	}
	        	
	        	// Only the first variable name found is kept, so term1's variable outranks
	        	// term2's, and term2's outranks term3's.
	        	if (var == null && e instanceof FormelException) {
                    var = ((FormelException)e).getVariable();
                }
	        }
        }
        	 
        if (calcterm3)
        {
	        try {
	
	            if (term3 != null) {
	                term3.compute(vars, currentObject, aktiveTask);
	            }
	
	            else {
	                throw new Exception("Operand fehlt für \"" + opArt + "\" in \"" + textString + "\"");
	            }
	        } catch (Exception e) {
	            
	        	if (sbExc.length() > 0) {
	        		if (sbExc.toString().indexOf(e.getMessage())==-1) {
	        			sbExc.append("/");
	        			sbExc.append(e.getMessage());
	        		}	
	        	}
	        	else {
	        		sbExc.append(e.getMessage());
	        	}
	        	
	        	if (var == null && e instanceof FormelException) {
                    var = ((FormelException)e).getVariable();
                }
	        }
        }
        
        if (sbExc.length() > 0) {
        	
            if (var != null) {
                throw new FormelException(var, new String(sbExc));
            }
            
            throw new Exception(new String(sbExc));
        }
    }

    /**
     * Operators are tried from loosest to tightest binding, and the first one present in the
     * marker text becomes this node, with its sides as children. Operators inside groups and
     * literals are hidden behind markers. The order gives "a||b&&c" as (a||b)&&c and "a+1>b" as
     * (a+1)>b. Only when no operator is present is the node a function call, a bare group or
     * literal, or a leaf.
     */
    private void parse(Hashtable hash) throws Exception {

        // Operatoren in aufsteigender Bindungsstaerke

        parseZeichen(";", hash);

        // "??" is tried before "?", so the double mark is never taken for a ternary.
        parseZeichen("??", hash);
        parseZeichen("?", ":", hash);

        parseZeichen("&&", hash);
        parseZeichen("&", hash);
        parseZeichen("||", hash);
        parseZeichen("|", hash);

        parseZeichen(">=", hash);
        parseZeichen("<=", hash);
        parseZeichen(">", hash);
        parseZeichen("<", hash);
        parseZeichen("==", hash);
        parseZeichen("!=", hash);
        parseZeichen("=", hash);

        // "++" and "--" count as "+", and "-+" as "-". They are tried before a single "-", so
        // "a--b" means a+b and "a-+b" means a-b.
        parseZeichen("++", hash);
        parseZeichen("-+", hash);
        parseZeichen("+", hash);

        parseZeichen("--", hash);
        parseZeichen("-", hash);

        // "*" is split before "/", so "a/b*c" becomes (a/b)*c.
        parseZeichen("*", hash);
        parseZeichen("/", hash);
        parseZeichen("%", hash);

        // "!" is tried last and so binds tightest: "!a&&b" is (!a)&&b.
        parseZeichen("!", hash);

        // Function call: after parseSubTerms, "max(a;b)" reads "max(" with one subterm "a;b". The
        // name must start with a letter and fill the whole text before the group. Something like
        // "5(a)" fails the structure check below.
        if (opArt == null && tempSubTerme.size() == 1 && text.length > 1 && text[text.length - 1] == '(' && Character.isLetter(text[0])) {
            opArt = "FK";
            term3 = (FormelParserElement) tempSubTerme.get(0);
            // "f()" yields an empty subterm, which parses to a constant with null value and empty
            // text, so the call gets no argument.
            if (term3.value == null && term3.textString.length() == 0) {
                term3 = null; // fall myfunc()
            }
            // Clearing the consumed subterm keeps the structure check below from firing.
            tempSubTerme.setSize(0);
            // Drops the trailing '(' marker, leaving the bare name that compute lower-cases for
            // the method lookup.
            textString = textString.substring(0, textString.length() - 1).trim();
            
            if (textString.indexOf(" ")>=0) {
            	throw new Exception("Falscher Funktionsname: \"" + textString + "\".");
            }
        }

        // A text that is only a group, like "(a+b)", takes over the group's type and children. The
        // group's subterm vector is empty once the group has parsed, so the check below still
        // passes.
        if (opArt == null && tempSubTerme.size() == 1 && text.length == 1 && text[0] == '(') {

            copyFrom((FormelParserElement) tempSubTerme.get(0));
        }

        // A text that is only a literal becomes that string constant.
        if (opArt == null && tempSubTerme.size() == 1 && text.length == 1 && text[0] == '"') // string literal mit "

        {
            copyFrom((FormelParserElement) tempSubTerme.get(0));
        }

        // Leftover subterms mean markers that no operator or call accounts for, as in "(a)(b)".
        if (tempSubTerme.size() > 0) {
            throw new Exception("Ausdruck \"" + textString + "\" hat falsche Struktur");
        }

        if (opArt != null) {
            // schon fertig
        }
        else {
            if (textString.indexOf(" ")>=0) {
            	throw new Exception("Ausdruck \"" + textString + "\" kann nicht erkannt werden.");
            }
            
            // Only digits, '.' and ',' count as a number: ',' is the decimal sign and '.' groups
            // thousands (1,5 and 1.234); a sign is handled as unary minus.
            boolean number = true;
            for (int i = 0; i < text.length; i++) {
                if (text[i] == '.' || text[i] == ',' || text[i] >= '0' && text[i] <= '9') continue;
                number = false;
                break;
            }

            if (text.length == 0) {
                value = null; // leerer Ausdruck, z.B. FK()
                this.opArt = "C ";
            }

            else if (number) {
                // The digit text is kept as a string for FpeNumberValue to read.
                value = new FpeNumberValue(textString);
                this.opArt = "C ";
            }

            else {
                // Anything else, such as "a1" or "x.y", is a variable name resolved at compute
                // time.
                opArt = "V ";
            }
        }
    }

    /**
     * Scans the text once, cutting top-level groups and literals out into tempSubTerme and writing
     * a '(' or '"' marker in their place. Blanks outside them are dropped. For example,
     * max(a;"x)")+1 becomes "max(+1" with one subterm for a;"x)", which is parsed recursively
     * through getInstance. A backslash in a literal takes the next character as is, so \" puts a
     * quote into the string.
     */
    private void parseSubTerms(Hashtable hash) throws Exception {
        StringBuffer sb = new StringBuffer();
        StringBuffer sbSub = null;
        // pf is 1 while inside a quoted literal; level is the parenthesis depth.
        int pf = 0;
        int level = 0;
        boolean inEscape = false;

        for (int i = 0; i < text.length; i++) {
            if (level == 0) {
                if (inEscape) {
                    inEscape = false;
                    // Only reachable inside a literal. The escaped character is added, and the
                    // backslash itself was never added.
                    sbSub.append(text[i]);
                }
                else if (pf == 1) {
                    if (text[i] == '"') // den escape operator "" gibt es nicht
                    {
                        // Literal subterms are built directly and are not cached.
                        tempSubTerme.add(new FormelParserElement(shortcompute, sbSub, true, this.functionClass, hash));
                        pf = 0;
                    }
                    else if (text[i] == '\\') {
                        inEscape = true;
                    }
                    else {
                        sbSub.append(text[i]);
                    }
                }
                else {
                    if (text[i] == '"') {
                        pf = 1;
                        sbSub = new StringBuffer();
                        sb.append(text[i]);
                    }
                    else
                        if (text[i] == '(') {
                            level++;
                            sbSub = new StringBuffer();
                            sb.append(text[i]);
                        }
                        else
                            if (text[i] == ')') {
                                throw new Exception("Unerwartete schließende Klammer");
                            }
                            else if (text[i] == ' ') {
                            	// Leerzeichen ausserhalb von Literalen und Klammern werden ignoriert
                            }
                            else {
                                sb.append(text[i]);
                            }
                }
            }

            else {
                // Inside a group, quotes and escapes are tracked only so that parentheses within
                // literals do not change the depth. Every character except the closing ')' is kept
                // raw in sbSub, so the recursive parse sees the literal again with its escapes.
                if (inEscape) {
                    inEscape = false;
                } else if (pf == 1) {
                    if (text[i] == '"')
                        pf = 0;
                    else
                        if (text[i] == '\\') inEscape = true;
                } else {
                    if (text[i] == '"')
                        pf = 1;
                    else
                        if (text[i] == '(')
                            level++;
                        else
                            if (text[i] == ')') level--;

                }

                // Depth back at 0 means this ')' closes the group. Its content becomes a cached
                // subterm, and the ')' itself is not kept.
                if (level == 0) {
                    FormelParserElement fpe = FormelParserElement.getInstance(new String(sbSub), this.functionClass, hash, shortcompute);
                    tempSubTerme.add(fpe);
                    sbSub = new StringBuffer();
                }

                else {
                    sbSub.append(text[i]);
                }
            }
        }

        if (pf > 0) throw new Exception("Literal \"" + sbSub + "\" unvollständig");
        if (level != 0) throw new Exception("schließende Klammer fehlt: \"" + sbSub + "\"");

        // Text ohne Klammern in text/textString speichern
        textString = new String(sb);
        text = textString.toCharArray();

    }

    /**
     * Splits at the last occurrence, so chains of the same operator group to the left: "a-b-c"
     * gives (a-b)-c. term1 stays unset, term2 gets the text on the left and term3 the text on the
     * right. Either side may be empty, which gives a unary form.
     */
    private void parseZeichen(String zeichen, Hashtable hash) throws Exception {
        if (opArt != null) return;
        int i = textString.lastIndexOf(zeichen);
        if (i >= 0) {
            if (zeichen.equals("++"))
                opArt = "+ ";
            else if (zeichen.equals("-+"))
                opArt = "- ";
            else if (zeichen.equals("--"))
                opArt = "+ ";
            else
                opArt = (zeichen + "  ").substring(0, 2);

            split("", textString.substring(0, i), textString.substring(i + zeichen.length()), hash);
        }
    }

    /**
     * Uses the first "?" and the first ":", so a ternary nests in the else branch, as in
     * "a?b:c?d:e". In the then branch it needs parentheses: "a?b?c:d:e" makes "b?c" the then part,
     * and that part fails for lack of a ":". The expression also fails if "?" is missing or ":"
     * comes first.
     */
    private void parseZeichen(String zeichen1, String zeichen2, Hashtable hash) throws Exception {
        if (opArt != null) return;
        int i1 = textString.indexOf(zeichen1);
        int i2 = textString.indexOf(zeichen2);
        if (i1 < 0 && i2 < 0) return;
        if (i1 < 0 || i2 <= i1) throw new Exception("Term " + zeichen1 + "/" + zeichen2 + " falsch");
        opArt = (zeichen1 + "  ").substring(0, 2);
        split(textString.substring(0, i1), textString.substring(i1 + zeichen1.length(), i2), textString.substring(i2 + zeichen2.length()),
                hash);
    }

    /**
     * Markers are counted through the three segments in order, so the i-th marker of the whole
     * text takes the i-th subterm. A segment without markers is built through getInstance and
     * shared through the cache. A segment with markers is built with its own subterms, because its
     * text alone no longer holds the group contents. An empty segment leaves its term null.
     */
    private void split(String s1, String s2, String s3, Hashtable hash) throws Exception {
        char[] seg1 = s1.toCharArray();
        char[] seg2 = s2.toCharArray();
        char[] seg3 = s3.toCharArray();

        Vector vector1 = new Vector();
        Vector vector2 = new Vector();
        Vector vector3 = new Vector();

        int i = 0;

        for (int j = 0; j < seg1.length; j++)
            if (seg1[j] == '(' || seg1[j] == '"') {
                vector1.add(tempSubTerme.get(i++));
            }

        for (int j = 0; j < seg2.length; j++)
            if (seg2[j] == '(' || seg2[j] == '"') {
                vector2.add(tempSubTerme.get(i++));
            }

        for (int j = 0; j < seg3.length; j++)
            if (seg3[j] == '(' || seg3[j] == '"') {
                vector3.add(tempSubTerme.get(i++));
            }

        if (s1.length() > 0) {
            if (vector1.size() == 0)
                term1 = FormelParserElement.getInstance(s1, this.functionClass, hash, shortcompute);
            else
                term1 = new FormelParserElement(shortcompute, seg1, vector1, this.functionClass, hash);
        }
        if (s2.length() > 0) {
            if (vector2.size() == 0)
                term2 = FormelParserElement.getInstance(s2, this.functionClass, hash, shortcompute);
            else
                term2 = new FormelParserElement(shortcompute, seg2, vector2, this.functionClass, hash);
        }
        if (s3.length() > 0) {
            if (vector3.size() == 0)
                term3 = FormelParserElement.getInstance(s3, this.functionClass, hash, shortcompute);
            else
                term3 = new FormelParserElement(shortcompute, seg3, vector3, this.functionClass, hash);
        }

        // Emptying the vector lets the structure check in parse pass.
        tempSubTerme.setSize(0);
    }

    /**
     * Makes this element take over c's structure. Children, subterm vector and value reference are
     * shared, not duplicated.
     */
    private void copyFrom(FormelParserElement c) {
        text = c.text;
        textString = c.textString;
        opArt = c.opArt;
        tempSubTerme = c.tempSubTerme;
        term1 = c.term1;
        term2 = c.term2;
        term3 = c.term3;
        this.functionClass = c.functionClass;
        copyResultFrom(c);
    }

    /**
     * Only the value reference is taken, so both elements show the same FpeValue object until
     * either one is computed again.
     */
    private void copyResultFrom(FormelParserElement c) {
        value = c.value;
    }

    public String asString() {
        // A null result reads as an empty string.
        if (value == null) return "";
        return value.asString();
    }

    public Object asNativeValue() {
        if (value == null) return null;
        return value.asNativeValue();
    }

    public void putResultInto(B2DataElementItem item) {
        // A null result leaves the item as it is.
        if (value == null) return;
        value.putResultInto(item);
    }

    /**
     * Maps the value class to a letter. A null result counts as 'S', like a string, and any other
     * FpeValue class throws.
     */
    public char getResultDataType() {
        if (value == null) return 'S';
        if (value instanceof FpeStringValue) return 'S';
        if (value instanceof FpeNumberValue) return 'N';
        if (value instanceof FpeBooleanValue) return 'B';
        if (value instanceof FpeListValue) return 'L';
        if (value instanceof FpeMapValue) return 'M';
        throw new RuntimeException("ungültiger Typ in FormalParserElement");
    }

    /**
     * Built-in truth words, keyed upper-case to match the upper-cased lookup in compute, so "true"
     * and "Wahr" both resolve.
     */
    private static TreeMap trueFalseMap = new TreeMap();
    static
    {
        trueFalseMap.put("TRUE", Boolean.TRUE);
        trueFalseMap.put("RICHTIG", Boolean.TRUE);
        trueFalseMap.put("WAHR", Boolean.TRUE);
        trueFalseMap.put("FALSE", Boolean.FALSE);
        trueFalseMap.put("FALSCH", Boolean.FALSE);
    }

}
