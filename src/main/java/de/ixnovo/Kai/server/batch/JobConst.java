/*
 * Central string constants that name the batch jobs, plus two lookup tables used to build names
 * for result files. JOBNAME_PREFIX_MAPPING gives the file name prefix for a job: export jobs map
 * to the plain entity name and import jobs to the same name with "-Fehler".
 * RESULTTYPE_SUFFIX_MAPPING gives the file ending for a media type. Both are mutable HashMaps that
 * the static block fills once when the class loads. Jobs without an entry, such as every print job
 * or MANDANT_COPY_JOB, get null from a lookup.
 */
package de.ixnovo.Kai.server.batch;

import java.util.HashMap;
import java.util.Map;

/**
 * The constant names and their values do not always match, e.g. USER_IMPORT_JOB is
 * "BenutzerImport" and ABGLEICH_JOB is "AnlagenAbgleich", so code must refer to the constant, not
 * to a name made from the identifier.
 */
public class JobConst {

	/**
	 * IgnNeu export shares the result prefix "Inventare" with INVENTAR_EXPORT_JOB, so file names
	 * alone do not show which of the two jobs produced a result.
	 */
	public static final String IGNNEU_EXPORT_JOB = "IgnNeuExport";

	public static final String ETIKETTEN_IMPORT_JOB = "EtikettenImport";
	public static final String FREIFELDDEF_IMPORT_JOB = "FreifelddefImport";
	public static final String INVENTAR_IMPORT_JOB = "InventarImport";
	public static final String INVENTUR_IMPORT_JOB = "InventurImport";
	/**
	 * MANDANT_COPY_JOB and MANDANT_DELETE_JOB have no prefix entry below; only MANDANT_EXPORT_JOB
	 * does.
	 */
	public static final String MANDANT_COPY_JOB = "MandantCopy";
	public static final String MANDANT_DELETE_JOB = "MandantDelete";
	public static final String MANDANT_EXPORT_JOB = "MandantExport";
	public static final String MENGENEINHEIT_IMPORT_JOB = "MengeneinheitImport";
	public static final String MENGENEINHEIT_EXPORT_JOB = "MengeneinheitExport";
	public static final String MUSTER_IMPORT_JOB = "MusterImport";
	public static final String ORGEINHEIT_IMPORT_JOB = "OrgeinheitImport";
	public static final String ORGEINHEIT_EXPORT_JOB = "OrgeinheitExport";
	/**
	 * SPIEGELDB_IMPORT_JOB and SPIEGELDB_EXPORT_JOB have no prefix entry either.
	 */
	public static final String SPIEGELDB_IMPORT_JOB = "SpiegelDBImport";
	public static final String TABELLE_IMPORT_JOB = "TabelleImport";
	public static final String TABELLE_EXPORT_JOB = "TabelleExport";
	public static final String USER_IMPORT_JOB = "BenutzerImport";
	public static final String USER_EXPORT_JOB = "BenutzerExport";



	public static final String INVENTUR_EXPORT_JOB = "InventurExport";
	public static final String ETIKETTEN_EXPORT_JOB = "EtikettenExport";
	public static final String FREIFELDDEF_EXPORT_JOB = "FreifelddefExport";
	public static final String MANDANT_PRINT_JOB = "MandantPrint";
	public static final String MENGENEINHEIT_PRINT_JOB = "MengeneinheitPrint";
	public static final String ORGEINHEIT_PRINT_JOB = "OrgeinheitPrint";
	public static final String STANDORT_PRINT_JOB = "StandortPrint";
	public static final String USER_PRINT_JOB = "BenutzerPrint";

	public static final String TABELLE_PRINT_JOB = "TabellePrint";
	public static final String FREIFELDDEF_PRINT_JOB = "FreifelddefPrint";
	public static final String INVENTAR_EXPORT_JOB = "InventarExport";
	public static final String INVENTAR_PRINT_JOB = "InventarPrint";
	public static final String LONGPLAYER_JOB = "LongPlayer";
	public static final String MUSTER_REORG_JOB = "MusterReorg";
	public static final String MUSTER_STAMMBLATT_PRINT_JOB = "MusterStammblattPrint";
	public static final String INVENTAR_REORG_JOB = "InventarReorg";
	public static final String INVENTAR_STAMMBLATT_PRINT_JOB = "InventarStammblattPrint";
	public static final String ANLAGEN_IMPORT_JOB = "AnlagenImport";
	public static final String ABGLEICH_JOB = "AnlagenAbgleich";
	public static final String ANLTAB_IMPORT_JOB = "AnlTabImport";
	public static final String ANLTAB_EXPORT_JOB = "AnlTabExport";
	public static final String PERSONALZEITPLAN_PRINT_JOB = "PersonalZeitPlanPrint";
	public static final String BARCODE_PRINT_JOB = "BarcodePrint";
	public static final String ERGEBNISLISTE_PRINT_JOB = "ErgebnislistePrint";
	public static final String INVENTURSTATUS_CHANGE_JOB = "InventurStatusChange";
	public static final String DIREKT_UEBERLEITUNG_JOB = "DirektUeberleitung";
	public static final String UMSTELLEN_JOB = "AnlagenUmstellen";
	public static final String ZURUECKSETZEN_JOB = "Zuruecksetzen";
	public static final String DATEI_UEBERLEITUNG_JOB = "DateiUeberleitung";
	public static final String UEBERPRUEFEN_JOB = "AnlagenUeberpruefen";
	public static final String REIMPORTIEREN_JOB = "Reimportieren";
	public static final String INVENTAR_ANLBU_EXPORT_JOB = "InventarAnlbuExport";
	public static final String TYP_IMPORT_JOB = "TypImport";
	public static final String TYP_EXPORT_JOB = "TypExport";
	public static final String TYP_PRINT_JOB = "TypPrint";
	public static final String RUBRIK_IMPORT_JOB = "RubrikImport";
	public static final String RUBRIK_EXPORT_JOB = "RubrikExport";
	public static final String RUBRIK_PRINT_JOB = "RubrikPrint";
	/**
	 * The value holds the character U+00DC (Ü) through a Unicode escape, so the job name is not
	 * plain ASCII, and every comparison with it has to use the same character.
	 */
	public static final String INVENTURUEBERSICHT_PRINT_JOB = "Inventur\u00dcbersichtPrint";
	public static final String KONTROLLBLATT_PRINT_JOB = "KontrollblattPrint";
	public static final String WARTUNGSPAKET_IMPORT_JOB = "WartungspaketImport";
	public static final String WARTUNGSPAKET_EXPORT_JOB = "WartungspaketExport";
	public static final String VERBINDUNG_IMPORT_JOB = "VerbindungImport";
	public static final String VERBINDUNG_EXPORT_JOB = "VerbindungExport";
	public static final String ANLAGEN_PRINT_JOB = "AnlagenPrint";
	public static final String ANLTAB_PRINT_JOB = "AnlTabPrint";
	public static final String MUSTER_EXPORT_JOB = "MusterExport";
	public static final String STANDORT_EXPORT_JOB = "StandortExport";
	public static final String STANDORT_IMPORT_JOB = "StandortImport";
	/**
	 * Like INVENTURUEBERSICHT_PRINT_JOB, this value contains a non-ASCII letter (U+00E4, ä)
	 * written as an escape.
	 */
	public static final String ZAEHLLISTE_PRINT_JOB = "Z\u00e4hllistePrint";
	public static final String SACHPLAN_PRINT_JOB = "SachplanPrint";
	public static final String UEBERBLICK_PRINT_JOB = "AnlagenUeberblickPrint";

	/** Export in die Spiegeldatenbank */
	public static final String SPIEGELDB_EXPORT_JOB = "SpiegelDBExport";

	/**
	 * Mapping zwischen Job-Name und dem Prefix des Resultats.
	 */
	public static final Map<String, String> JOBNAME_PREFIX_MAPPING;
	/**
	 * Mapping zwischen Medientyp und der Dateiendung des Resultats.
	 */
	public static final Map<String, String> RESULTTYPE_SUFFIX_MAPPING;

	static {
		// Lookups such as JOBNAME_PREFIX_MAPPING.get(name) return null for any job that is not
		// listed here.
		JOBNAME_PREFIX_MAPPING = new HashMap<>();

		JOBNAME_PREFIX_MAPPING.put(JobConst.ETIKETTEN_EXPORT_JOB, "Etiketten");
		// An import job's prefix adds "-Fehler" to that of its export job, so for example an
		// Etiketten import result is named apart from an Etiketten export result.
		JOBNAME_PREFIX_MAPPING.put(JobConst.ETIKETTEN_IMPORT_JOB, "Etiketten-Fehler");
		JOBNAME_PREFIX_MAPPING.put(JobConst.FREIFELDDEF_EXPORT_JOB, "Freifelder");
		JOBNAME_PREFIX_MAPPING.put(JobConst.FREIFELDDEF_IMPORT_JOB, "Freifelder-Fehler");

		JOBNAME_PREFIX_MAPPING.put(JobConst.IGNNEU_EXPORT_JOB, "Inventare");
		JOBNAME_PREFIX_MAPPING.put(JobConst.INVENTAR_EXPORT_JOB, "Inventare");
		JOBNAME_PREFIX_MAPPING.put(JobConst.INVENTAR_IMPORT_JOB, "Inventare-Fehler");
		// Unlike the others, the Inventur export prefix is not derived from the job name, and
		// INVENTUR_IMPORT_JOB has no entry at all.
		JOBNAME_PREFIX_MAPPING.put(JobConst.INVENTUR_EXPORT_JOB, "Client2Laptop");

		JOBNAME_PREFIX_MAPPING.put(JobConst.MANDANT_EXPORT_JOB, "Mandant");

		JOBNAME_PREFIX_MAPPING.put(JobConst.MENGENEINHEIT_EXPORT_JOB, "Mengeneinheiten");
		JOBNAME_PREFIX_MAPPING.put(JobConst.MENGENEINHEIT_IMPORT_JOB, "Mengeneinheiten-Fehler");

		JOBNAME_PREFIX_MAPPING.put(JobConst.MUSTER_EXPORT_JOB, "Muster");
		JOBNAME_PREFIX_MAPPING.put(JobConst.MUSTER_IMPORT_JOB, "Muster-Fehler");

		JOBNAME_PREFIX_MAPPING.put(JobConst.ORGEINHEIT_EXPORT_JOB, "OrgEinheiten");
		JOBNAME_PREFIX_MAPPING.put(JobConst.ORGEINHEIT_IMPORT_JOB, "OrgEinheiten-Fehler");

		JOBNAME_PREFIX_MAPPING.put(JobConst.RUBRIK_EXPORT_JOB, "Rubriken");
		JOBNAME_PREFIX_MAPPING.put(JobConst.RUBRIK_IMPORT_JOB, "Rubriken-Fehler");

		JOBNAME_PREFIX_MAPPING.put(JobConst.STANDORT_EXPORT_JOB, "Standorte");
		JOBNAME_PREFIX_MAPPING.put(JobConst.STANDORT_IMPORT_JOB, "Standorte-Fehler");

		JOBNAME_PREFIX_MAPPING.put(JobConst.TABELLE_EXPORT_JOB, "Tabellen");
		JOBNAME_PREFIX_MAPPING.put(JobConst.TABELLE_IMPORT_JOB, "Tabellen-Fehler");

		JOBNAME_PREFIX_MAPPING.put(JobConst.TYP_EXPORT_JOB, "Typen");
		JOBNAME_PREFIX_MAPPING.put(JobConst.TYP_IMPORT_JOB, "Typen-Fehler");

		JOBNAME_PREFIX_MAPPING.put(JobConst.USER_EXPORT_JOB, "Benutzer");
		JOBNAME_PREFIX_MAPPING.put(JobConst.USER_IMPORT_JOB, "Benutzer-Fehler");

		JOBNAME_PREFIX_MAPPING.put(JobConst.VERBINDUNG_EXPORT_JOB, "Verbindungen");
		JOBNAME_PREFIX_MAPPING.put(JobConst.VERBINDUNG_IMPORT_JOB, "Verbindungen-Fehler");

		/**
		 * Mapping der Endungen basierend auf dem Medientyp.
		 */
		RESULTTYPE_SUFFIX_MAPPING = new HashMap<>();
		// The keys are the registered media types for .xlsx and .docx; a lookup must use exactly
		// these strings, since the HashMap compares keys case-sensitively.
		RESULTTYPE_SUFFIX_MAPPING.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");
		RESULTTYPE_SUFFIX_MAPPING.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx");
		RESULTTYPE_SUFFIX_MAPPING.put("application/pdf", ".pdf");
		RESULTTYPE_SUFFIX_MAPPING.put("text/plain", ".txt");
		RESULTTYPE_SUFFIX_MAPPING.put("text/csv", ".csv");
		// A media type that is not listed here, e.g. "application/json", yields null, so the
		// caller must handle a missing ending.
		RESULTTYPE_SUFFIX_MAPPING.put("application/zip", ".zip");
	}
}
