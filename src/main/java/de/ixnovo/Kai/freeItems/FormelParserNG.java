/*
 * Computes the formula-driven free fields of an inventory item and fills in default values for
 * value-list fields. updateFormelFelder runs in passes. Each pass gives empty "Werte" fields their
 * first allowed value, builds a fresh parser, evaluates all formulas, and then defaults "Werte2"
 * fields, repeating while any default was set. init fills a variable map with user and inventory
 * attributes plus one "#"-prefixed entry per field, and collects the formula fields.
 * computeAllFormeln then evaluates those fields in list order against that map and writes the
 * results back into the fields. checkFormel runs the same path for validation and throws on the
 * first failure.
 */
package de.ixnovo.Kai.freeItems;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FormelException;
import de.ixnovo.Basics.FormelParserElement;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.exception.AnlbuException;

import lombok.SneakyThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Formelparser.
 */
public class FormelParserNG {
	/**
	 * Function object handed to every formula element; init also reads the user and the inventory
	 * item from it, so it must be non-null.
	 */
	private FormelFunctionsNG formelFunctions = null;
	/**
	 * Formula fields collected by init, in the iteration order of the map given to it; while this
	 * is null, computeAllFormeln returns null.
	 */
	private List<Freifeld> formeln = null;
	/**
	 * Keys starting with "@" hold user and inventory attributes; "#" plus a field name holds
	 * either the field's value or, for a "Formel" field with a formula, its parsed element.
	 */
	private Map<String, Object> variables = null;
	/**
	 * Re-entrancy guard: while a run is in progress, a nested computeAllFormeln call returns null
	 * instead of recursing.
	 */
	private boolean isInComputeMode = false;
	/**
	 * Passed to every FormelParserElement.getInstance call. It is not reset by init, so it lives
	 * as long as this instance.
	 */
	private Hashtable<?, ?> parsedFormulas = new Hashtable<>();
	/**
	 * Task value of the last run, kept so the next run never reuses it.
	 */
	private long previousTask = 0;

	public static List<String> updateFormelFelder(ServiceProvider serviceProvider, User user, Buchungskreis buchungskreis,
			Inventar inv, Map<String, Freifeld> freeMap, boolean override, boolean isSapImport) {

		// Cleared at the start of every pass, so only the errors of the last pass are returned.
		List<String> errors = new ArrayList<>();

		// Wiederholen, solange Felder neu vorbelegt wurden (hoechstens 10 Wiederholungen)
		boolean again = false;

		// Pass counter; with the check "i++ >= 10" the loop breaks after at most 11 passes (i = 0
		// to 10).
		int i = 0;
		while (true) {
			errors.clear();
			if (again) {
				B2Protocol.getInstance().info("COMPUTE AGAIN " + i);
			}
			again = false;

			// Kategorie Werte
			nextFeld: for (Freifeld free : freeMap.values()) {
				FreifeldDef def = free.getFreifeldDef();

				if (def.getKategorie().equals("Werte")) {
					// Felder mit Musterflag H ueberspringen
					if ("H".equalsIgnoreCase(def.getMusterflag()))
						continue nextFeld;

					// Fields that are filled and not overridden are left untouched, as are fields
					// already holding one of the allowed values.
					if (override || free.isEmpty()) {
						String[] werte = (String[]) free.getWerte();

						if (werte != null) {
							// Wert ist bereits einer der erlaubten Werte
							for (String s : werte) {
								if (free.isEqual(s))
									continue nextFeld;
							}

							if (werte.length > 0) {
								// Erstes Element der Werte als Vorbelegung setzen
								free.setValue((String) werte[0]);
								// A new default can change formula results, so another pass is
								// requested.
								again = true;
							}
						}
					}
				}
			}

			// Alle Formeln aktualisieren
			FormelParserNG formelParser = new FormelParserNG();
			formelParser.init(freeMap, 
					new FormelFunctionsNG(serviceProvider, user, buchungskreis, inv), 
					isSapImport);
			// With toUser false, errors are collected instead of thrown, except for an
			// AnlbuException with return code 77.
			List<String> errors2 = formelParser.computeAllFormeln(false);
			
			if (errors2 != null && !errors2.isEmpty())
				errors.addAll(errors2);

			// Kategorie Werte2 bearbeiten
			nextField2: for (Freifeld free : freeMap.values()) {
				FreifeldDef def = free.getFreifeldDef();

				if (def.getKategorie().equals("Werte2")) {
					// Für AnlBu-Import nur Formelfelder umsetzen, welche
					// keine AnlBu-Funktionen enthalten.
					if (override || free.isEmpty()) {
						if (isSapImport) {
							String f = Optional.ofNullable(free.getFreifeldDef().getFormel()).orElse("");
							// The pattern matches any formula containing "anlbu" in any case, for
							// example "ANLBU(1)".
							if (f.matches("(?i).*ANLBU(.*).*"))
								continue nextField2;
						}
						
						// For Werte2 fields, these allowed values were set by computeAllFormeln
						// just above, so this block must run after it.
						Object werte = free.getWerte();

						if (werte instanceof String[]) {
							// aha, Singlecombo
							String[] sa = (String[]) free.getWerte();

							if (sa != null) {
								// Wert ist bereits einer der erlaubten Werte
								for (String s : sa) {
									if (free.isEqual(s))
										continue nextField2;
								}

								if (sa.length > 0) {
									// Like the Multicombo branch, this requests another pass.
									free.setValue((String) sa[0]);
									again = true;
								}
							}
						} else if (werte instanceof Map) {
							// aha, Multicombo
							@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) werte;

							// Wert ist bereits einer der erlaubten Werte
							for (String s : map.keySet()) {
								if (free.isEqual(s))
									continue nextField2;
							}

							if (!map.isEmpty()) {
								// Which key counts as first depends on the iteration order of the
								// map returned by getWerte.
								free.setValue((String) map.keySet().iterator().next());
								again = true;
							}
						}
					}
				}
			}

			// A pass that set no default ends the loop with that pass's errors.
			if (!again)
				return errors;
			if (i++ >= 10)
				break;
		}

		return errors;
	}

	public static void checkFormel(Freifeld free1, Map<String, Freifeld> freeMap, Map<String, Object> neuerWerte,
			FormelFunctionsNG func) throws FreifeldException {

		// Copying into a TreeMap keeps the put below from changing the caller's map and orders
		// formula evaluation by key. The Freifeld objects are still shared and receive the
		// computed values.
		Map<String, Freifeld> compulatedMap = new TreeMap<String, Freifeld>(freeMap);

		// 1. Variante Feld aendern
		// Wenn vorhanden, sehr gut ...
		if (free1 != null)
			compulatedMap.put(free1.getName(), free1);

		FormelParserNG formelParser = new FormelParserNG();
		formelParser.init(compulatedMap, func, false);

		// 2. Variante Variable zugeben
		if (neuerWerte != null)
			neuerWerte.forEach((s,v) -> formelParser.putVariable(s, v));

		// toUser true makes the first formula failure propagate as a FreifeldException.
		formelParser.computeAllFormeln(true);
	}

	/**
	 * Splits ermTexte into two parts by fixed positions chosen by code. For example, with KIRP and
	 * a 20-character text, part one is characters 6 to 17 and part two is characters 18 and 19. A
	 * text shorter than 18 leaves both parts empty. Null input returns two empty strings.
	 */
	public static String[] convertAnlKey2AnlBu(String mandant, String ermTexte) {

		String[] applikationen = { "", "" };

		// @ANLBU1 und @ANLBU2 fuer die Spezialapplikationstypen
		if (mandant != null && ermTexte != null) {
			if (mandant.equalsIgnoreCase("DAVA")) {
				// - Länge ab 13, Anlbu1=ermTexte(12:)
				if (ermTexte.length() > 12) {
					applikationen[0] = ermTexte.substring(12);
				}
			} else if (mandant.equalsIgnoreCase("KIRP")) {
				// - Länge ab 18, Anlbu1=ermTexte(6:18), Anlbu2=ermTexte(18:)
				if (ermTexte.length() >= 18) {
					applikationen[0] = ermTexte.substring(6, 18);
					if (ermTexte.length() > 18) {
						applikationen[1] = ermTexte.substring(18);
					}
				}
			} else if (mandant.equalsIgnoreCase("KOMV")) {
				// - Länge ab 14, Anlbu1=ermTexte(:14), Anlbu2=ermTexte(14:)
				if (ermTexte.length() >= 14) {
					applikationen[0] = ermTexte.substring(0, 14);
					if (ermTexte.length() > 14) {
						applikationen[1] = ermTexte.substring(14);
					}
				}
			} else if (mandant.equalsIgnoreCase("SAPA") || mandant.equalsIgnoreCase("SAPB")) {
				// - Länge ab 27, Anlbu1=ermTexte(7:27), Anlbu2=ermTexte(27:)
				if (ermTexte.length() >= 27) {
					applikationen[0] = ermTexte.substring(7, 27);
					if (ermTexte.length() > 27) {
						applikationen[1] = ermTexte.substring(27);
					}
				}
			} else if (mandant.equalsIgnoreCase("VMTO")) {
				// - Länge ab 20, Anlbu1=ermTexte(8:20), Anlbu2=ermTexte(20:25)
				if (ermTexte.length() >= 20) {
					applikationen[0] = ermTexte.substring(8, 20);
					if (ermTexte.length() > 20) {
						// Part two is capped at five characters; for a 30-character text it is
						// characters 20 to 24 and the rest is dropped.
						applikationen[1] = ermTexte.substring(20, Math.min(25, ermTexte.length()));
					}
				}
			} else {
				// Standard-Erm-text als @ANLBU1
				applikationen[0] = ermTexte;
			}
		}
		return applikationen;
	}
	
	@SneakyThrows
	public void init(Map<String, ? extends Freifeld> freeMap, 
			FormelFunctionsNG formelFunctions, boolean isSapImport) {

		// Variables and formula list are rebuilt on each init, while parsedFormulas and
		// previousTask carry over.
		variables = new HashMap<>();
		formeln = new ArrayList<>();
		isInComputeMode = false;

		this.formelFunctions = formelFunctions;

		final User user = formelFunctions.getUser();
		if (user != null)
			this.variables.put("@USER", Methods.padRight(user.getUserid().toUpperCase(), 50));

		final Inventar inv = formelFunctions.getInv();
		if (inv != null) {
			this.variables.put("@MANDANT", Methods.padRight(inv.getMandant(), 3));
			this.variables.put("@BUCKR", Methods.padRight(inv.getBuckr(), 4));
			this.variables.put("@INVNUM", Methods.padRight(inv.getNummer(), 10));
			this.variables.put("@BEZ", Methods.padRight(inv.getBez(), 50));
			this.variables.put("@BES", Methods.padRight(inv.getBeschreib(), 255));
			// @MENGE stays numeric and becomes zero when unset.
			this.variables.put("@MENGE", inv.getMenge() == null ? BigDecimal.ZERO : inv.getMenge());
			this.variables.put("@EINHEIT", Methods.padRight(inv.getEinheit(), 3));
			// Unset dates become ten spaces.
			this.variables.put("@ZUDAT", inv.getDatumzugang() == null ? "          " : Const.SDF_ddMMyyyy.format(inv.getDatumzugang()));
			this.variables.put("@ABDAT", inv.getDatumabgang() == null ? "          " : Const.SDF_ddMMyyyy.format(inv.getDatumabgang()));
			this.variables.put("@STATUS", Methods.padRight(inv.getKzabgang(), 1));
			this.variables.put("@TYP", Methods.padRight(inv.getHaupttyp(), 3));
			this.variables.put("@UTYP", Methods.padRight(inv.getUntertyp(), 3));
			this.variables.put("@GEB", Methods.padRight(inv.getStandort1(), 10));
			this.variables.put("@ETA", Methods.padRight(inv.getStandort2(), 4));
			this.variables.put("@RAU", Methods.padRight(inv.getStandort3(), 6));
			this.variables.put("@STANDORT1", Methods.padRight(inv.getStandort1(), 10));
			this.variables.put("@STANDORT2", Methods.padRight(inv.getStandort2(), 4));
			this.variables.put("@STANDORT3", Methods.padRight(inv.getStandort3(), 6));
			this.variables.put("@VORLAGE", Methods.padRight(inv.getInvmuster(), 10));
			this.variables.put("@ORGEINH", Methods.padRight(inv.getOrgeinheit(), 10));
			this.variables.put("@UEINH", Methods.padRight(inv.getBereich(), 4));
			this.variables.put("@APPLID", Methods.padRight(inv.getApplid(), 4));
			this.variables.put("@ANLKEY", Methods.padRight(inv.getAnlkey(), 40));
			// Boolean.TRUE.equals maps null to false.
			this.variables.put("@NZUO", Boolean.TRUE.equals(inv.getNoaanlbu()));
			this.variables.put("@ISKOPPEL", Boolean.TRUE.equals(inv.getIskoppelnummer()));
			this.variables.put("@ABGRUND", Methods.padRight(inv.getGrundabgang(), 50));
			this.variables.put("@FREMDSL", Methods.padRight(inv.getFremdschluessel(), 50));
			this.variables.put("@INVENTUR", Methods.padRight(inv.getAbinummer(), 10));
			this.variables.put("@LIDAT", inv.getDatumletzteinventur() == null ? "          " : Const.SDF_ddMMyyyy.format(inv.getDatumletzteinventur()));
			this.variables.put("@ERDAT", inv.getDatumerfassung() == null ? "          " : Const.SDF_ddMMyyyy.format(inv.getDatumerfassung()));
			this.variables.put("@STDAT", inv.getDatumstatusaenderung() == null ? "          " : Const.SDF_ddMMyyyy.format(inv.getDatumstatusaenderung()));
			this.variables.put("@STUID", Methods.padRight(inv.getUseridstatusaenderung(), 50));
			// The application id is passed as the code that picks the split rule.
			String[] anlBu = convertAnlKey2AnlBu(inv.getApplid(), inv.getAnlkey());
			this.variables.put("@ANLBU1", anlBu[0]);
			this.variables.put("@ANLBU2", anlBu[1]);
			this.variables.put("@ABKZ", Methods.padRight(inv.getKzabgang(), 1));
			this.variables.put("@BEREICH", Methods.padRight(inv.getBereich(), 4));
		}

		if (freeMap != null) {
			for (Freifeld free : freeMap.values()) {
				FreifeldDef def = free.getFreifeldDef();

				if (def.getKategorie().equals("Formel")) {
					// A "Formel" field without a formula acts as a plain value; otherwise its
					// parsed element is registered so other formulas can refer to it. A parse
					// failure is reported against this field.
					if (def.getFormel() == null || def.getFormel().length() <= 0) {
						this.variables.put("#" + def.getName(), free.getValueOrDefault());
					} else {
						this.formeln.add(free);
						try {
							FormelParserElement element = 
									FormelParserElement.getInstance(def.getFormel(), 
											new Object[] {de.ixnovo.Basics.FormelFunctions.class, formelFunctions},
											parsedFormulas);
							this.variables.put("#" + def.getName(), element);
						} catch (Exception e) {
							throw new FreifeldException(free, e.getMessage());
						}
					}
				// Werte2-Felder mit Formel
				} else if (def.getKategorie().equals("Werte2") && def.getFormel() != null
						&& !def.getFormel().isBlank()) {
					// During SAP import, Werte2 formulas containing ANLBU are not evaluated, but
					// the field is still exposed as a variable.
					if (!isSapImport || !def.getFormel().matches("(?i).*ANLBU(.*).*")) {
						// Beim SAP-Import keine Formeln mit ANLBU-Funktionen berechnen
						this.formeln.add(free);
					}

					this.variables.put("#" + def.getName(), free.getValueOrDefault());
				} else if (def.getDatatyp().equals("Multi")) {
					this.variables.put("#" + def.getName(), free.getValueOrDefault());
				} else {
					this.variables.put("#" + def.getName(), free.getValueOrDefault());
				}
			}
		}
	}

	public void putVariable(String name, Object value) {

		this.variables.put(name.toUpperCase(), value);
	}

	@SneakyThrows
	public List<String> computeAllFormeln(boolean toUser) {

		if (this.formeln == null)
			return null;

		// Endlosschleife vermeiden
		if (isInComputeMode)
			return null;

		// A TreeSet drops duplicate messages and returns them sorted.
		Set<String> errors = new TreeSet<>();
		B2Protocol.getInstance().startTimer(Level.INFO, "Compute");
		try {
			isInComputeMode = true;
			// If the clock has not moved since the last run, this spins until the next
			// millisecond, so each run passes a new value to compute.
			long thisTask = System.currentTimeMillis();
			// Jeder Berechnungslauf erhaelt einen eigenen Zeitstempel,
			// alle Formeln eines Laufs nutzen denselben.
			while (thisTask == previousTask) {
				thisTask = System.currentTimeMillis();
			}
			previousTask = thisTask;
		
			// Reihenfolge hat Relevanz fuer Abhängigkeiten
			for (Freifeld free : this.formeln) {
				FreifeldDef def = free.getFreifeldDef();
	
				try {
					FormelParserElement element = 
							FormelParserElement.getInstance(def.getFormel(), 
									new Object[] {de.ixnovo.Basics.FormelFunctions.class, formelFunctions},
									this.parsedFormulas);
	
					element.compute(this.variables, thisTask);
	
					// For Werte2 fields, the result becomes the list of allowed values, not the
					// field value.
					if (def.getKategorie().equals("Werte2")) {
						// Daten kommen aus element.asNativeValue, 
						// das erledigt die Sonderfunktionen
						free.setWerte(element.asNativeValue());
					} else {
						// Zahlen-Felder erlauben nur numerische Formelwerte
						if (def.getDatatyp().equals("Zahlen") && element.getResultDataType() != 'N')
							throw new FreifeldException(free, "Zahl-Feld kann keine Text-Werte verarbeiten.");
	
						// Results of type 'L' are stored as their string form; all others use the
						// native value.
						if (element.getResultDataType() == 'L') {
							free.setValue(element.asString());
						} else {
							free.setValue(element.asNativeValue());
						}
					}
	
				} catch (Exception re) {
					Throwable t = B2Utils.getCause(re);
	
					// The stack trace is printed only when the log level is INFO or finer.
					if (B2Protocol.getInstance().getLevel().intValue() <= Level.INFO.intValue())
						B2Protocol.getInstance().printError(re);
	
					errors.add(def.getName() + ": " + re.getMessage());
	
					// wenn liveCompute dann nicht ueberfliegen
					if (toUser || (t instanceof AnlbuException && ((AnlbuException) t).getReturnCode() == 77)) {
						if (t instanceof FormelException) {
							String var = ((FormelException) t).getVariable();
							// The first character of the variable name is dropped, so "#PREIS"
							// becomes "PREIS". If that names another formula field, the error is
							// reported against that field instead.
							var = var.substring(1);
							for (Freifeld free2 : this.formeln) {
								if (var.equalsIgnoreCase(free2.getName())) {
									throw new FreifeldException(free2, t);
								}
							}
						}
	
						throw new FreifeldException(free, t);
					}
				}
			}
		} finally {
			// Resetting in finally keeps later calls working after a thrown FreifeldException.
			isInComputeMode = false;
			B2Protocol.getInstance().stopTimer(Level.INFO, "Compute");
		}

		return new ArrayList<>(errors);
	}
	
}
