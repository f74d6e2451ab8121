package de.ixnovo.Kai.freeItems;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FormelException;
import de.ixnovo.Basics.FormelParserElement;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.exception.AnlbuException;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Encapsulates the services to
 * run the formulas within a context.
 */

public class FormelParser {

    /**
     * The variables of this context, including the parsed formulas.
     */
    private HashMap<String, Object> variables;
    /**
     * The list of formulas in this context, excluding variables.
     */
    private Vector<FreeItem> formeln;
    /**
     * Prevents a reentrant computation of the formulas.
     */
    private boolean isInComputeMode = false;
    /**
     * The functions to run
     */
    private FormelFunctions formelFunctions;

    /**
     * Initializes the formulas and the context
     *
     * @param items    list of free items, or null
     * @param formelFunctions the functions to use
     */
    @SneakyThrows
    public void init(Map<String, ? extends FreeItem> items, FormelFunctions formelFunctions) {

// Variablen und Formeln initialisieren
        this.variables = new HashMap<String, Object>();
        // A repeated init resets formulas, variables and the compute flag.
        this.formeln = new Vector<FreeItem>();
        this.isInComputeMode = false;
        this.formelFunctions = formelFunctions;

// Basisvariablen vorbelegen
        User user = formelFunctions.getUser();
        if (user != null) {
            // The user id is uppercased and padded on the right to 50 characters.
            this.variables.put("@USER", Methods.padRight(user.getUserid().toUpperCase(),50));
        }
        DtaInv dtaInv = formelFunctions.getInv();
        if (dtaInv != null) {
            this.variables.put("@MANDANT", dtaInv.pKey.manHH.mandant);
            this.variables.put("@BUCKR", dtaInv.pKey.manHH.haushalt);
            this.variables.put("@INVNUM", dtaInv.pKey.nummer);
            this.variables.put("@BEZ", dtaInv.data.bez);
            this.variables.put("@BES", dtaInv.data.beschreib);
            this.variables.put("@MENGE", dtaInv.data.menge);
            this.variables.put("@EINHEIT", dtaInv.data.einheit);
            this.variables.put("@ZUDAT", dtaInv.data.datumZugang);
            this.variables.put("@ABDAT", dtaInv.data.datumAbgang);
            this.variables.put("@STATUS", dtaInv.data.kzAbgang);
            this.variables.put("@TYP", dtaInv.data.hauptTyp);
            this.variables.put("@UTYP", dtaInv.data.unterTyp);
            this.variables.put("@GEB", dtaInv.data.gebaeude);
            this.variables.put("@ETA", dtaInv.data.etage);
            this.variables.put("@RAU", dtaInv.data.raum);
            // The @STANDORT1 to @STANDORT3 variables alias the same values as @GEB, @ETA and @RAU.
            this.variables.put("@STANDORT1", dtaInv.data.gebaeude);
            this.variables.put("@STANDORT2", dtaInv.data.etage);
            this.variables.put("@STANDORT3", dtaInv.data.raum);
            this.variables.put("@VORLAGE", dtaInv.data.invMuster);
            this.variables.put("@ORGEINH", dtaInv.data.orgEinheit);
            this.variables.put("@UEINH", dtaInv.data.bereich);
            this.variables.put("@APPLID", dtaInv.data.applid);
            this.variables.put("@ANLKEY", dtaInv.data.anlkey);
            this.variables.put("@NZUO", dtaInv.data.noaAnlBu);
            this.variables.put("@ISKOPPEL", dtaInv.data.iskoppelnummer);
            this.variables.put("@ABGRUND", dtaInv.data.grundabgang);
            this.variables.put("@FREMDSL", dtaInv.data.fremdschluessel);
            this.variables.put("@INVENTUR", dtaInv.data.abinummer);
            this.variables.put("@LIDAT", dtaInv.data.datumLetzteInventur);
            this.variables.put("@ERDAT", dtaInv.data.datumErfassung);
            this.variables.put("@STDAT", dtaInv.data.datumStatusAenderung);
            this.variables.put("@STUID", dtaInv.data.useridStatusAenderung);

            // Requires non-null applid and anlkey. Both are trimmed before splitting.
            String [] anlBu = convertAnlKey2AnlBu(
                    dtaInv.data.applid.toString().trim(),
                    dtaInv.data.anlkey.toString().trim());
            this.variables.put("@ANLBU1", anlBu[0]);
            this.variables.put("@ANLBU2", anlBu[1]);
            this.variables.put("@ABKZ", dtaInv.data.kzAbgang);
            this.variables.put("@BEREICH", dtaInv.data.bereich);
        }

        if (items != null)
        for (FreeItem item : items.values()) {
            // Formula fields are parsed already during init, so a syntax error surfaces as a
            // FreeItemException for that field.
            if (item.getKategorie().equals("Formel")) {

                if (item.getFormel() != null && item.getFormel().length() > 0) {
                    formeln.add(item);
                    try {
                        this.variables.put("#" + item.getName(),
                                FormelParserElement.getInstance(
                                    item.getFormel(),
                                    new Object[] { de.ixnovo.Basics.FormelFunctions.class , formelFunctions},
                                    parsedFormulas));
                    }
                    catch (Exception ex) {
                        throw new FreeItemException(item, ex.getMessage());
                    }
                } else {

					/*
					Formelfeld ohne Formel: Inhalt wird geleert (ausser bei Tabellenfeldern),
					damit die weiteren Formeln auf einem leeren Wert aufsetzen.
					 */
                    if (item.getClass()!=de.ixnovo.Kai.freeItems.AnlTabField.class)
                    for (B2DataElementItem dataItem: item.dataItem) {
                        // Cleared so later formulas see an empty value. Table fields keep their
                        // content.
                        dataItem.fromExternalString("");
                    }

                    this.variables.put("#" + item.getName(), item.getDataItem());
                }
            }
            else if (item.getKategorie().equals("Werte2") &&
                item.getFormel() != null && item.getFormel().length()>0) { // Formelfeld muss ebenfalls berechnet werden

                formeln.add(item);
                this.variables.put("#" + item.getName(), item.getDataItem());
            } else if (item.getDataType().equals("Multi")) { // data container
                // Each data item of a Multi field is cast to a string item. The variable holds the
                // whole array.
                B2DataElementStringItem[] a = new B2DataElementStringItem[item.getDataItemCount()];
                for (int i = 0; i<item.getDataItemCount(); i++) {
                    a[i] = (B2DataElementStringItem)item.getDataItem(i);
                }
                this.variables.put("#" + item.getName(), a);
            }
            else {
                this.variables.put("#" + item.getName(), item.getDataItem());
            }
        }
    }

    /**
     * A static convenience method to cross-check the formula of a single field
     * in presence of all other fields.
     *
     * @throws FreeItemException in case of problems compiling the formulas
     */
    public static void checkFormel(FreeItem freeItem, Map<String, FreeItem> items, Map<String,Object> variables, FormelFunctions formelFunctions) {

        // TreeMap for a sorted order of the fields
        Map<String, FreeItem> tmp = new TreeMap<>();
        // The TreeMap sorts by name. That order becomes the order of formeln, and so the order in
        // which formulas are computed. The freeItem put below replaces any entry with the same
        // name.
        tmp.putAll(items);

        // neuer FreeItem noch ohne Inhalt?
        if (freeItem != null)
            tmp.put(freeItem.getName(), freeItem);

        FormelParser formelParser = new FormelParser();
        formelParser.init(tmp,  formelFunctions);

        // Put after init, so these values override the base variables with the same key.
        if(variables != null) {
        	variables.forEach((k, v) -> formelParser.putVariable(k, v));
        }

        // run the formulas
        formelParser.computeAllFormeln(true); // runtime-exception on error
    }

    /**
     * Enters a variable and its value into the variable pool.
     *
     * @param variable the variable name
     * @param value    the variable value
     */

    public void putVariable(String variable, Object value) {
        // Names are uppercased here. The "#" + name keys from init keep the field name's original
        // case.
        this.variables.put(variable.toUpperCase(), value);
    }

    /**
     * Shared by init and computeAllFormeln. It is passed to every FormelParserElement.getInstance
     * call and is not cleared by init.
     */
    private Hashtable<?,?>parsedFormulas = new Hashtable<>();
    private long previousTask=0;

    /**
     * Runs all formulas and collects the error messages.
     *
     * @param computeToResult true: throw a FreeItemException on the first error
     * @return null if there are no formulas or a computation is running, otherwise the error message(s)
     */
    @SneakyThrows
    public List<String> computeAllFormeln(boolean computeToResult) {

        // formeln is null only before init has run.
        if (this.formeln == null)
            return null; // keine Formeln vorhanden

        // Guards against reentrant calls, for example when a formula function triggers another
        // computation. Such a call returns null, not an empty list.
        if (this.isInComputeMode)
            return null; // Aufruf noch in Arbeit

        List<String> result = null;

        // A TreeSet keeps the error messages sorted and drops duplicates.
        Set<String> temp = new TreeSet<String>();
        B2Protocol.getInstance().startTimer(Level.INFO, "Compute");
        try {
            this.isInComputeMode = true;

            // unique task time for each call
            long currentTask = System.currentTimeMillis();
            while (currentTask == previousTask) currentTask = System.currentTimeMillis();
            // Each call needs a task time different from the previous one, so the loop above spins
            // until the clock moves on. Two calls within the same millisecond still get distinct
            // values.
            previousTask = currentTask;

            // now compute all formulas
            for (int i = 0; i < this.formeln.size(); i++) {
                FreeItem freeItem = this.formeln.get(i);
                try {
                    FormelParserElement formelParserElement =
                            FormelParserElement.getInstance(freeItem.getFormel(),
                                    new Object[]{de.ixnovo.Basics.FormelFunctions.class, this.formelFunctions},
                                    parsedFormulas);

                    formelParserElement.compute(this.variables, currentTask);

                    if (freeItem.getKategorie().equals("Werte2")) {
                        // the result may be a map, a string or null
                        Object o=formelParserElement.asNativeValue();
                        if (o instanceof Map) {
                            freeItem.setWerteVorrat(o);
                        } else if (o instanceof String) {
                            // A limit of -1 keeps trailing empty entries: "a;b;" gives ["a", "b",
                            // ""].
                            freeItem.setWerteVorrat(o.toString().split(";", -1));
                        } else if (o==null) {
                            freeItem.setWerteVorrat("");
                        }
                    } else if (freeItem.getDataType().equals("Multi")) {
                    	// The buffer has no length limit (-1); setStringValue cuts the result to the parts' widths.
                    	B2DataElementStringItem b2stringItem=new B2DataElementStringItem(-1);
                        formelParserElement.putResultInto(b2stringItem);
                        freeItem.setStringValue(b2stringItem.toExternalString());
                    } else {
                    	// prüfen, ob Zahlen-Feld mit Text-Formel angefasst wird.
						if ("Zahlen".equals(freeItem.getDataType()) && formelParserElement.getResultDataType() != 'N') {
                            throw new Exception(freeItem.getName() + ": Zahl-Feld kann keine Text-Werte verarbeiten.");
                        }
						formelParserElement.putResultInto(freeItem.getDataItem());
                    }

                } catch (Exception ex) { // jedes Fehlerchen abfangen, um eine Ermittlung moeglichst vieler Fehler zu ermoeglichen

                    // The unwrapped cause drives the instanceof checks below. The collected
                    // message still comes from ex.
                    Throwable t = B2Utils.getCause(ex);

                    // The stack trace is printed only when logging is finer than INFO.
                    if (B2Protocol.getInstance().getLevel().intValue()<Level.INFO.intValue())
                        B2Protocol.getInstance().printError(ex);

                    temp.add(freeItem.getName() + ": " + ex.getMessage());
                    // && binds tighter than ||. The loop aborts when computeToResult is set, or
                    // when the cause is an AnlbuException with return code 77. Any other error is
                    // only collected, and the next formula still runs.
                    if (computeToResult || t instanceof AnlbuException && ((AnlbuException) t).getReturnCode() == 77) {
                        // ausgeloeste Ausnahme beinhaltet nicht den Namen des Feldes? Feld zur Ausnahme finden und anhaengen
                        if (t instanceof FormelException) {
							/*
							Search for the FreeItem the failing variable belongs to
							and throw a FreeItemException for it.
							 */
                            String related = ((FormelException)t).getVariable().substring(1); // cut off '#'
                            for(FreeItem fi : this.formeln) {
                                if (related.equalsIgnoreCase(fi.getName())) {
                                    throw new FreeItemException(fi, t);
                                }
                            }
                            // otherwise try to do *something* with the given freeItem
                            throw new FreeItemException(freeItem, t);
                        } else {
                            throw new FreeItemException(freeItem, t);
                        }
                    }
                }
            }

        } finally {
            // Reset in finally, so a thrown FreeItemException does not leave the parser refusing
            // all later computations.
            this.isInComputeMode = false;
            B2Protocol.getInstance().stopTimer(Level.INFO, "Compute");
        }
        // Returns an empty list when every formula succeeded.
        result = new ArrayList<String>(temp);
        return result;
    }

    /**
     * Splits the asset key into its two asset accounting parts,
     * depending on the application id.
     */

    public static String[] convertAnlKey2AnlBu(String applid, String anlkey) {

        // Both parts default to "", so callers never receive null entries.
        String anlBu[] = new String[]{"", ""};

        if (applid.equalsIgnoreCase("DAVA")) {
            if (anlkey.length() > 12) {
                // DAVA: part 1 is everything from index 12 onward. Part 2 always stays empty.
                anlBu[0] = anlkey.substring(12);
            }
        } else if (applid.equalsIgnoreCase("KIRP")) {
            if (anlkey.length() >= 18) {
                // KIRP with a 20-character key: part 1 is chars 6 to 17, part 2 is chars 18 to 19.
                // Keys shorter than 18 yield two empty parts.
                anlBu[0] = anlkey.substring(6, 18);
                if (anlkey.length() > 18) {
                    anlBu[1] = anlkey.substring(18);
                }
            }
        } else if (applid.equalsIgnoreCase("KOMV")) {
            if (anlkey.length() >= 14) {
                anlBu[0] = anlkey.substring(0, 14);
                if (anlkey.length() > 14) {
                    anlBu[1] = anlkey.substring(14);
                }
            }
        } else if (applid.equalsIgnoreCase("SAPA") || applid.equalsIgnoreCase("SAPB")) {
            if (anlkey.length() >= 27) {
                // SAPA/SAPB: part 1 is chars 7 to 26 (20 characters). Anything from 27 onward is
                // part 2.
                anlBu[0] = anlkey.substring(7, 27);
                if (anlkey.length() > 27) {
                    anlBu[1] = anlkey.substring(27);
                }
            }
        } else if (applid.equalsIgnoreCase("VMTO")) {
            if (anlkey.length() >= 20) {
                anlBu[0] = anlkey.substring(8, 20);
                if (anlkey.length() > 20) {
                    // at most five characters
                    anlBu[1] = anlkey.substring(20, Math.min(25, anlkey.length()));
                }
            }
        } else {
            // For an unknown applid, the whole key becomes part 1.
            anlBu[0] = anlkey;
        }

        return anlBu;
    }
}
