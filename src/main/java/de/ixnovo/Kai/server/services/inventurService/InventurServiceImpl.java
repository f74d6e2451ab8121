/*
 * Runs an inventory count (Inventur) through its life cycle on SQL tables, from planning to
 * writing the counted results back into the inventory items. A master record holds areas, which
 * decide which items get locked on opening, and walks (Gänge), each with a room list that decides
 * where counting happens. Starting builds one count list per walk, and counting and new captures
 * fill it. Ending the count turns the count lists into a result list, which is reviewed and then
 * applied on completion. Most write paths reload the master by client, booking circle and number
 * and check its status first, so calls only succeed in the order the status steps allow. The
 * private Bedingung builder collects WHERE fragments with their parameters, which liste, anzahl
 * and strings turn into queries.
 */
package de.ixnovo.Kai.server.services.inventurService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.pojo.AbiBereich;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.AbiStatistik;
import de.ixnovo.Kai.pojo.AbiUebersicht;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Ergebnisliste;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Historie;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFoto;
import de.ixnovo.Kai.pojo.InventarFotoTmp;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Raumliste;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Zaehlliste;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.KaiCache;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteMode;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteSearchMode;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteUpdateMode;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Implementierung für InventurService: Planung (Inventurstamm, Bereiche, Gänge mit Raumliste),
 * Zählung (Zählliste, Neuerfassungen, Kontrollzahl), Auswertung und Abschluss (Ergebnisliste).
 * <p>
 * Status der Inventur (Const.inventurStatus): 0 neu, 1 eröffnet (Inventargüter der Bereiche sind
 * über inventar.abinummer gesperrt), 2 gestartet (Zähllisten je Gang), 3 Zählung beendet
 * (Ergebnisliste), 4 fertig (Ergebnisse übernommen, Inventargüter freigegeben). Ein Statuswechsel
 * geht immer nur einen Schritt vor oder, bis "Zählung beendet", einen zurück.
 * Status eines Gangs (Const.gangStatus): 0 nicht begonnen, 1 in Bearbeitung, 2 fertig, 3 abgebrochen;
 * eines Standorts der Raumliste (Const.raumStatus): 0 nicht betreten, 1 unterbrochen, 2 verschlossen, 3 fertig.
 */
@CacheConfig(cacheNames = KaiCache.ABISTAMM)
@Primary
@Service
public class InventurServiceImpl extends AbstractKaiServiceImpl implements InventurService {

	/** Filter der Ergebnisliste (getErgebnisliste, getErgebnislisteCount, Ergebnislisten-Druck) */
	public static final int ERG_ALLE = 0;
	/**
	 * ergebnisBedingung adds one extra condition for each ERG_* value; any other mode, including
	 * null and ERG_ALLE, adds none and so returns every result row of the inventory.
	 */
	public static final int ERG_OFFEN = 1;
	public static final int ERG_DIFFERENZEN = 2;
	public static final int ERG_FERTIG = 3;
	public static final int ERG_IGNORIERT = 4;

	/** Gangnummer der Gesamtzeile in getInventurStatistik */
	public static final String GANG_GESAMT = "999";

	/**
	 * Zero quantity written for rows that were not counted or not found; the signum checks below
	 * treat a row with this quantity as not found.
	 */
	private static final BigDecimal NULL = BigDecimal.ZERO;

	// =====================================================================================
	// Inventurstamm
	// =====================================================================================

	@Override
	public List<AbiStamm> getInventuren(User user, Buchungskreis bukr, String username, Integer status, List<Integer> inventurJahre,
			List<String> inventurZyklen, AbiStamm inventurStamm, Integer limit) {
		// Client, booking circle, leader, status and years come from stammBedingung; cycles and
		// the paging key are added only here, not in getInventurCount.
		Bedingung b = stammBedingung(bukr, username, status, inventurJahre);
		if (inventurZyklen != null && !inventurZyklen.isEmpty())
			b.in("zyklus", inventurZyklen);
		// Keyset paging: inventurStamm is the last row of the previous page, and the condition
		// continues after it in (haushalt, abinummer) order. E.g. a last row with haushalt 0100
		// and abinummer 2023-02 yields rows with haushalt above 0100, or haushalt 0100 and
		// abinummer above 2023-02.
		if (inventurStamm != null)
			b.und("(haushalt>? or haushalt=? and abinummer>?)", inventurStamm.getBuckr(), inventurStamm.getBuckr(), inventurStamm.getAbinummer());
		// A null limit is passed on as -1, the same cap value the unpaged queries here give to the
		// dialect's prefix and suffix builders.
		int max = limit == null ? -1 : limit;
		return SQLHelper.selectAll(getSql(), "select" + getSql().getSelectPrefix(max) + SQLHelper.createSelectString(AbiStamm.class)
				+ "from abistamm" + b + getSql().getSelectSuffix("haushalt, abinummer", max), b.params, AbiStamm.class);
	}

	@Override
	public Integer getInventurCount(User user, Buchungskreis bukr, String username, Integer status, List<Integer> inventurJahre) throws DatabaseException {
		// Uses the same filter as getInventuren, but without cycles and without the paging key.
		Bedingung b = stammBedingung(bukr, username, status, inventurJahre);
		return anzahl("select count(*) from abistamm" + b, b.params);
	}

	/**
	 * Shared filter: client, and the booking circle unless it is "0000"; the leader as a
	 * case-insensitive substring; an exact status; and the years as prefixes of abinummer joined
	 * with or. E.g. years 2022 and 2023 add "(abinummer like ? or abinummer like ?)" with the
	 * parameters "2022%" and "2023%".
	 */
	private Bedingung stammBedingung(Buchungskreis bukr, String inventurleiter, Integer status, List<Integer> jahre) {
		Bedingung b = new Bedingung().buckr(null, bukr);
		if (inventurleiter != null && !inventurleiter.isBlank())
			b.und("upper(inventurleiter) like ?", "%" + inventurleiter.trim().toUpperCase() + "%");
		if (status != null)
			b.und("status=?", status);
		if (jahre != null && !jahre.isEmpty())
			b.und("(" + jahre.stream().map(j -> "abinummer like ?").collect(Collectors.joining(" or ")) + ")",
					jahre.stream().map(j -> j + "%").toArray());
		return b;
	}

	/**
	 * Die Liste der Status schränkt ein (der Controller fragt 2, 3 und 4 ab); null liefert alle.
	 */
	@Override
	public List<AbiStamm> getAllInventuren(User user, Buchungskreis buchungskreis, List<Integer> stati) {
		Bedingung b = new Bedingung().buckr(null, buchungskreis);
		if (stati != null && !stati.isEmpty())
			b.in("status", stati);
		// -1 goes in as the cap, as in the other unpaged lists, and the suffix supplies the
		// ordering by haushalt and abinummer.
		return liste(AbiStamm.class, "abistamm", b, getSql().getSelectSuffix("haushalt, abinummer", -1));
	}

	/**
	 * Cached in ABISTAMM under the method arguments, including the user, until a method that
	 * evicts that cache clears all entries.
	 */
	@Cacheable
	@Override
	public AbiStamm getInventurById(User user, Long id) {
		return getPojoById(id, AbiStamm.class);
	}

	/**
	 * Sucht die Inventur über ihre Nummer (abinummer) im Buchungskreis.
	 */
	@Cacheable
	@Override
	public AbiStamm getInventur(User user, Buchungskreis bukr, String abinummer) {
		return ladeStamm(bukr, abinummer);
	}

	@Transactional
	@CacheEvict(allEntries = true)
	@Override
	public AbiStamm saveInventur(User user, AbiStamm inventur) throws DatabaseException, ServiceValidationException {
		// Client and booking circle only have to be non-empty, while number and label must not be
		// blank; leer turns null into "", so null fails every one of these checks.
		if (leer(inventur.getMandant()).isEmpty() || leer(inventur.getBuckr()).isEmpty())
			throw new ServiceValidationException("Mandant und Buchungskreis erforderlich.", "buckr");
		if (leer(inventur.getAbinummer()).isBlank())
			throw new ServiceValidationException("Inventur-Nr. erforderlich.", "abinummer");
		if (leer(inventur.getBezeichnung()).isBlank())
			throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
		// The defaults and status set below go onto the clone, and the clone is what gets stored
		// and returned.
		AbiStamm stamm = PojoHelper.createPojoClone(inventur);
		if (stamm.getErsterf() == null)
			stamm.setErsterf(Boolean.FALSE);
		// No id means insert: the number must not exist yet in this client and booking circle, and
		// ladeStamm takes the key from the clone itself.
		if (stamm.getId() == null) {
			if (ladeStamm(stamm, stamm.getAbinummer()) != null)
				throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" bereits vorhanden.", "abinummer");
			// eine neue Inventur beginnt immer mit Status "neu"
			stamm.setStatus(0);
			stamm.setDatumstatus(heute());
			SQLHelper.insert(getSql(), stamm);
			serviceProvider.getJournalService().log("ABIPUT", "IWRT", user, null, stamm, 0, "Inventur \"" + stamm.getAbinummer() + "\" hinzugefügt.");
		} else {
			AbiStamm alt = getPojoById(stamm.getId(), AbiStamm.class);
			if (alt == null)
				throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" nicht vorhanden.", "abinummer");
			// Any difference that AbiStamm.equals finds between the stored and the submitted
			// record is reported as a changed inventory number.
			if (!alt.equals(stamm))
				throw new ServiceValidationException("Inventur-Nr. kann nicht geändert werden.", "abinummer");
			// A finished inventory (status 4) is read-only here and in updateInventurStatus.
			if (alt.getStatus() == 4)
				throw new ServiceValidationException("Inventur \"" + alt.getAbinummer() + "\" ist fertig und kann nicht mehr geändert werden.");
			// der Status wird nur über updateInventurStatus geändert
			stamm.setStatus(alt.getStatus());
			// The status date is also restored from the stored record, so only
			// updateInventurStatus moves it.
			stamm.setDatumstatus(alt.getDatumstatus());
			SQLHelper.updatePrimaryKey(getSql(), stamm);
			serviceProvider.getJournalService().log("ABIPUT", "IUPD", user, alt, stamm, 0, "Inventur \"" + stamm.getAbinummer() + "\" geändert.");
		}
		return stamm;
	}

	/**
	 * Löscht die Inventur mit allen Bereichen, Gängen und Listen. Eine gestartete Inventur (Status
	 * 2 und 3) kann nicht gelöscht werden; gesperrte Inventargüter werden freigegeben.
	 */
	@Transactional
	@CacheEvict(cacheNames = { KaiCache.ABISTAMM, KaiCache.ABIBEREICH }, allEntries = true)
	@Override
	public Boolean deleteInventur(User user, AbiStamm inventur) throws ServiceValidationException {
		// The record is reloaded by number, so the status check uses the stored state and not the
		// caller's copy.
		AbiStamm stamm = inventur == null ? null : ladeStamm(inventur, inventur.getAbinummer());
		if (stamm == null)
			throw new ServiceValidationException("Inventur nicht vorhanden.");
		// Only started (2) and count-ended (3) inventories are blocked; new, opened and finished
		// ones are deleted along with their count and result rows.
		if (stamm.getStatus() == 2 || stamm.getStatus() == 3)
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" ist " + Const.inventurStatus[stamm.getStatus()] + " und kann nicht gelöscht werden.");
		// Child tables go before the master, from result and capture rows down to areas; each
		// table is matched by the same client, booking circle and number.
		for (String tabelle : new String[] { "ergebnisliste", "inventarfototmp", "inventartmp", "zaehlliste", "raumliste", "gangliste", "abibereich", "abistamm" })
			ausfuehren("delete from " + tabelle + " where mandant=? and haushalt=? and abinummer=?", stamm.getMandant(), stamm.getBuckr(), stamm.getAbinummer());
		Application.cleanUpInventuren(getSql(), stamm.getMandant());
		serviceProvider.getJournalService().log("ABIPUT", "IDEL", user, null, stamm, 0, "Inventur \"" + stamm.getAbinummer() + "\" gelöscht.");
		return Boolean.TRUE;
	}

	@Cacheable
	@Override
	public List<String> getInventurZyklusList(User user, Buchungskreis buckr) throws DatabaseException {
		return texte("zyklus", buckr);
	}

	@Cacheable
	@Override
	public List<String> getInventurLeiterList(User user, Buchungskreis buckr) throws DatabaseException {
		return texte("inventurleiter", buckr);
	}

	/**
	 * Die Inventurjahre sind die ersten vier Stellen der Inventur-Nr.
	 */
	@Cacheable
	@Override
	public List<Integer> getInventurJahrList(User user, Buchungskreis buckr) throws DatabaseException {
		// Only numbers whose first four characters are all digits count. E.g. "2023-07" gives
		// 2023, while "A23" and "23" are skipped; distinct and sorted give ascending years without
		// repeats.
		return texte("abinummer", buckr).stream()
				.filter(s -> s.length() >= 4 && s.substring(0, 4).chars().allMatch(Character::isDigit))
				.map(s -> Integer.valueOf(s.substring(0, 4)))
				.distinct().sorted().collect(Collectors.toList());
	}

	/**
	 * Distinct values of one abistamm column in the booking circle that are neither NULL nor "",
	 * trimmed by strings() and ordered by the database. The column name goes straight into the SQL
	 * text; the callers here pass zyklus, inventurleiter and abinummer.
	 */
	private List<String> texte(String spalte, Buchungskreis buckr) {
		Bedingung b = new Bedingung().buckr(null, buckr).und(spalte + " is not null").und(spalte + "<>?", "");
		return strings("select distinct " + spalte + " from abistamm" + b + " order by " + spalte, b.params);
	}

	/**
	 * Wechselt den Status der Inventur auf den Status des übergebenen Stamms (Job
	 * InventurStatusChange). Erlaubt ist ein Schritt vorwärts, zurück nur bis "Zählung beendet":
	 * <ul>
	 * <li>0 → 1 eröffnen: die Inventargüter der Bereiche werden gesperrt,</li>
	 * <li>1 → 2 starten: je Gang wird die Zählliste aus der Raumliste aufgebaut,</li>
	 * <li>2 → 3 Zählung beenden (alle Gänge fertig oder abgebrochen): Ergebnisliste,</li>
	 * <li>3 → 4 abschließen (alle Ergebniszeilen bearbeitet): Ergebnisse in die Inventargüter
	 * übernehmen, Neuerfassungen anlegen, Inventargüter freigeben.</li>
	 * </ul>
	 */
	@Transactional
	@CacheEvict(allEntries = true)
	@SneakyThrows
	@Override
	public AbiStamm updateInventurStatus(User user, AbiStamm inventurStamm, ProgressListener pl) {
		// The current status comes from the stored record, found by id or, without an id, by
		// number; only the target status is taken from the caller's object.
		AbiStamm stamm = inventurStamm.getId() != null ? getPojoById(inventurStamm.getId(), AbiStamm.class)
				: ladeStamm(inventurStamm, inventurStamm.getAbinummer());
		if (stamm == null)
			throw new ServiceValidationException("Inventur \"" + inventurStamm.getAbinummer() + "\" nicht vorhanden.");
		int von = stamm.getStatus();
		// A null target means no change, and an unchanged target returns the stored record without
		// a write, journal entry or progress report.
		int nach = inventurStamm.getStatus() == null ? von : inventurStamm.getStatus();
		if (nach == von)
			return stamm;
		if (von == 4)
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" ist bereits fertig.");
		// Only steps of exactly one inside 0..4 pass; an out-of-range target is printed as a raw
		// number because Const.inventurStatus cannot be indexed with it. E.g. 1→3 fails, 3→2
		// passes.
		if (nach < 0 || nach > 4 || Math.abs(nach - von) != 1)
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\": Wechsel von Status \"" + Const.inventurStatus[von]
					+ "\" nach " + (nach < 0 || nach > 4 ? nach : "\"" + Const.inventurStatus[nach] + "\"") + " nicht möglich.");
		fortschritt(pl, "Inventur " + stamm.getAbinummer() + ": " + Const.inventurStatus[von] + " → " + Const.inventurStatus[nach], 0, 0);
		String text;
		// von*10+nach encodes the step: 0→1 is 1, 1→0 is 10, 1→2 is 12, 2→1 is 21, 2→3 is 23 and
		// 3→2 is 32. After the checks above, the only step left for default is 3→4.
		switch (von * 10 + nach) {
		case 1 -> text = sperreInventare(user, stamm, pl) + " Inventargüter gesperrt.";
		case 10 -> text = freigeben(stamm) + " Inventargüter freigegeben.";
		case 12 -> text = erzeugeZaehllisten(stamm, pl) + " Zähllisten-Einträge erzeugt.";
		case 21 -> text = loescheZaehllisten(stamm) + " Zähllisten-Einträge gelöscht.";
		case 23 -> text = erzeugeErgebnisliste(stamm, pl) + " Ergebniszeilen erzeugt.";
		case 32 -> text = ausfuehren("delete from ergebnisliste where mandant=? and haushalt=? and abinummer=?",
				stamm.getMandant(), stamm.getBuckr(), stamm.getAbinummer()) + " Ergebniszeilen gelöscht.";
		// Results are applied before the locks are released, so a validation failure in
		// uebernehmeErgebnisse throws before freigeben runs.
		default -> text = uebernehmeErgebnisse(user, stamm, pl) + " Ergebniszeilen übernommen, " + freigeben(stamm) + " Inventargüter freigegeben.";
		}
		// A clone taken before the status changes serves as the before image in the journal entry.
		AbiStamm alt = PojoHelper.createPojoClone(stamm);
		stamm.setStatus(nach);
		// heute() is midnight of the current day, so the status date carries no time of day.
		stamm.setDatumstatus(heute());
		SQLHelper.updatePrimaryKey(getSql(), stamm);
		serviceProvider.getJournalService().log("ABISTAT", "IUPD", user, alt, stamm, 0,
				"Inventur \"" + stamm.getAbinummer() + "\" " + Const.inventurStatus[nach] + ": " + text);
		// Progress 1 of 1 signals the end of the step, with the same text that went into the
		// journal.
		fortschritt(pl, text, 1, 1);
		return stamm;
	}

	/**
	 * Sperrt alle Inventargüter des Buchungskreises, die in einen Bereich der Inventur fallen und
	 * weder gesperrt noch abgegangen/gelöscht noch Muster sind.
	 */
	private int sperreInventare(User user, AbiStamm stamm, ProgressListener pl) throws ServiceException {
		// At least one area is required; without any, nothing could match and opening would lock
		// no items.
		List<AbiBereich> bereiche = ladeBereiche(stamm);
		if (bereiche.isEmpty())
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" hat keine Bereiche.");
		// Candidates are items of the scope (every circle of the client for "0000") that carry no
		// lock and whose disposal flag is NULL or neither "A" nor "L".
		Bedingung b = new Bedingung().buckr(null, stamm).und("(abinummer is null or abinummer=?)", "")
				.und("(kzAbgang is null or kzAbgang not in (?,?))", "A", "L");
		List<Inventar> inventare = liste(Inventar.class, "inventar_view", b, "");
		int anzahl = 0, lauf = 0;
		for (Inventar inv : inventare) {
			fortschritt(pl, "Inventargüter sperren", ++lauf, inventare.size());
			// Numbers for which Methods.isInTemplateRange is true are never locked.
			if (Methods.isInTemplateRange(inv.getNummer()))
				continue;
			// The first matching area wins; the break keeps an item from being locked and counted
			// twice when areas overlap.
			for (AbiBereich bereich : bereiche) {
				if (passt(user, bereich, inv)) {
					// The update count is added rather than 1, so an item whose row no longer
					// exists adds 0.
					anzahl += ausfuehren("update inventar set abinummer=? where id=?", stamm.getAbinummer(), inv.getId());
					break;
				}
			}
		}
		return anzahl;
	}

	/**
	 * Liegt das Inventargut im Bereich? Leere Felder des Bereichs gelten für alle Werte; eine
	 * Formel muss "J" ergeben. Ohne Benutzer (Prüfung beim Speichern eines Inventarguts) bleibt die
	 * Formel unberücksichtigt.
	 */
	private boolean passt(User user, AbiBereich b, Inventar inv) {
		// Every filled area field must equal the item's field; empty area fields match any value.
		// E.g. an area with only Standort1 "B1" matches every item in B1, whatever its type or
		// unit.
		if (!gleich(b.getOrgeinheit(), inv.getOrgeinheit()) || !gleich(b.getBereich(), inv.getBereich())
				|| !gleich(b.getStandort1(), inv.getStandort1()) || !gleich(b.getStandort2(), inv.getStandort2())
				|| !gleich(b.getStandort3(), inv.getStandort3())
				|| !gleich(b.getHaupttyp(), inv.getHaupttyp()) || !gleich(b.getUntertyp(), inv.getUntertyp()))
			return false;
		// Without a user (checkInventarAgainstAbiBereich passes null) or without a formula, the
		// field comparison alone decides.
		if (user == null || leer(b.getFormel()).isBlank())
			return true;
		Buchungskreis bk = serviceProvider.getMandantenService().getBuchungskreis(user, inv.getMandant(), inv.getBuckr());
		// Free fields are keyed by name, and a duplicate name keeps the first entry, so toMap
		// never fails on duplicates.
		Map<String, Freifeld> freifelder = serviceProvider.getInventarService().getFreifelder(user, inv, Boolean.FALSE, Boolean.FALSE).stream()
				.collect(Collectors.toMap(Freifeld::getName, f -> f, (f1, f2) -> f1, TreeMap::new));
		// die Formel wird wie eine Rubrik-Sichtbarkeit berechnet
		Rubrik formel = new Rubrik();
		formel.setFsichtbar(b.getFormel());
		// Only a result that equals "J", ignoring case and surrounding blanks, counts as a match.
		return "J".equalsIgnoreCase(serviceProvider.getRubrikService().calcRubrikSichtbarkeit(user, bk, inv, formel, freifelder).trim());
	}

	/**
	 * A blank area value matches everything; otherwise both sides are trimmed and must be equal,
	 * with a null item value taken as "". E.g. " 10 " matches "10" but not "010".
	 */
	private static boolean gleich(String bereichWert, String inventarWert) {
		return leer(bereichWert).isBlank() || bereichWert.trim().equals(leer(inventarWert).trim());
	}

	/**
	 * Baut je Gang die Zählliste: alle gesperrten Inventargüter, die in einem Standort der
	 * Raumliste stehen. Ein Inventargut steht nur in einer Zählliste.
	 */
	private int erzeugeZaehllisten(AbiStamm stamm, ProgressListener pl) throws ServiceException {
		// Starting needs at least one walk.
		List<AbiGang> gaenge = ladeGaenge(stamm);
		if (gaenge.isEmpty())
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" hat keine Gänge.");
		// erfasst is shared by all walks, so an item lying in rooms of two walks is listed only in
		// the first of them in gangnr order.
		Set<String> erfasst = new HashSet<>();
		int anzahl = 0, lauf = 0;
		for (AbiGang gang : gaenge) {
			fortschritt(pl, "Zählliste Gang " + gang.getGangnr(), ++lauf, gaenge.size());
			List<Zaehlliste> zeilen = new ArrayList<>();
			for (Raumliste raum : ladeRaeume(gang)) {
				// Only items already locked by this inventory that stand exactly at the room row's
				// location are taken; an empty location part matches an empty or NULL column (see
				// Bedingung.standort).
				Bedingung b = new Bedingung().buckr(null, stamm).und("abinummer=?", stamm.getAbinummer())
						.standort("", raum.getStandort1(), raum.getStandort2(), raum.getStandort3());
				// The order by number gives each walk's rows in number order.
				for (Inventar inv : liste(Inventar.class, "inventar_view", b, " order by nummer")) {
					if (erfasst.add(inv.getNummer()))
						zeilen.add(neueZeile(gang, inv));
				}
			}
			// A non-null batchInsert result is treated as failure and becomes a DatabaseException.
			if (SQLHelper.batchInsert(getSql(), zeilen) != null)
				throw new DatabaseException("Zählliste für Gang " + gang.getGangnr() + " konnte nicht geschrieben werden.");
			anzahl += zeilen.size();
			// Starting resets the status of all room rows and of the walk to 0, whatever was set
			// during planning.
			ausfuehren("update raumliste set status=0 where mandant=? and haushalt=? and abinummer=? and gangnr=?", gang.getMandant(), gang.getBuckr(), gang.getAbinummer(), gang.getGangnr());
			ausfuehren("update gangliste set status=0 where id=?", gang.getId());
		}
		return anzahl;
	}

	private int loescheZaehllisten(AbiStamm stamm) throws ServiceValidationException {
		Object[] key = { stamm.getMandant(), stamm.getBuckr(), stamm.getAbinummer() };
		// Going back from started to opened is refused once any row has a count timestamp that is
		// neither NULL nor "".
		if (anzahl("select count(*) from zaehlliste where mandant=? and haushalt=? and abinummer=? and zeitstempel is not null and zeitstempel<>?",
				List.of(key[0], key[1], key[2], "")) > 0)
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\": es wurde bereits gezählt.");
		// Photos and captured data go before the count rows; the returned number covers only the
		// deleted count rows.
		ausfuehren("delete from inventarfototmp where mandant=? and haushalt=? and abinummer=?", key);
		ausfuehren("delete from inventartmp where mandant=? and haushalt=? and abinummer=?", key);
		return ausfuehren("delete from zaehlliste where mandant=? and haushalt=? and abinummer=?", key);
	}

	/**
	 * Baut die Ergebnisliste aus den Zähllisten: je gezählter Zeile eine Ergebniszeile mit dem
	 * Ist-Standort und der gezählten Menge; ein nirgends gezähltes Inventargut erscheint einmal mit
	 * Soll-Standort und Menge 0 (nicht gefunden), ebenso gesperrte Inventargüter ohne Zählliste.
	 */
	private int erzeugeErgebnisliste(AbiStamm stamm, ProgressListener pl) throws ServiceException {
		// Every walk must be finished (2) or cancelled (3); a walk at 0 or 1 blocks the end of the
		// count.
		for (AbiGang gang : ladeGaenge(stamm))
			if (gang.getStatus() < 2)
				throw new ServiceValidationException("Gang " + gang.getGangnr() + " der Inventur \"" + stamm.getAbinummer() + "\" ist noch nicht beendet.");
		// Existing result rows are deleted first, so repeating the 2→3 step does not duplicate
		// them.
		ausfuehren("delete from ergebnisliste where mandant=? and haushalt=? and abinummer=?", stamm.getMandant(), stamm.getBuckr(), stamm.getAbinummer());
		// Room rows keyed "gangnr|s1|s2|s3" to look up the room remark at each row's final
		// location. E.g. walk 01, building A, floor 2, room 201 gives "01|A|2|201".
		Map<String, Raumliste> raeume = new TreeMap<>();
		for (AbiGang gang : ladeGaenge(stamm))
			for (Raumliste r : ladeRaeume(gang))
				raeume.put(r.getGangnr() + "|" + r.getStandort1() + "|" + r.getStandort2() + "|" + r.getStandort3(), r);
		// Count rows grouped by item number across all walks; the TreeMap keeps the numbers
		// sorted.
		Map<String, List<Zaehlliste>> jeNummer = new TreeMap<>();
		for (Zaehlliste z : SQLHelper.<Zaehlliste>selectAllSearchKey(getSql(), schluessel(new Zaehlliste(), stamm), Zaehlliste.SKEY_MANDANT_BUCKR_ABINUMMER))
			jeNummer.computeIfAbsent(z.getNummer(), k -> new ArrayList<>()).add(z);
		List<Ergebnisliste> ergebnis = new ArrayList<>();
		int lauf = 0;
		for (List<Zaehlliste> zeilen : jeNummer.values()) {
			fortschritt(pl, "Ergebnisliste", ++lauf, jeNummer.size());
			List<Zaehlliste> gezaehlt = zeilen.stream().filter(InventurServiceImpl::gezaehlt).toList();
			// If some rows of a number were counted, each counted row yields a result row, so an
			// item counted in two walks gives two; if none were, only the first row yields a
			// not-found row.
			for (Zaehlliste z : gezaehlt.isEmpty() ? zeilen.subList(0, 1) : gezaehlt) {
				// Found means counted with a non-zero quantity; a count of 0 falls back to the
				// expected location and quantity 0.
				boolean gefunden = gezaehlt(z) && z.getIstmenge() != null && z.getIstmenge().signum() != 0;
				String[] ort = gefunden ? new String[] { z.getIststandort1(), z.getIststandort2(), z.getIststandort3() }
						: new String[] { z.getSollstandort1(), z.getSollstandort2(), z.getSollstandort3() };
				Ergebnisliste e = neueErgebniszeile(stamm, z.getGangnr(), z.getNummer(), ort);
				// A new capture has no item, so its original booking circle is the inventory's;
				// for other rows the item's own circle is kept.
				Inventar inv = Boolean.TRUE.equals(z.getNeu()) ? null : serviceProvider.getInventarService().getInventar(null, stamm.getMandant(), z.getNummer());
				e.setOrigbuckr(inv != null ? inv.getBuckr() : stamm.getBuckr());
				e.setFremdschluessel(leer(z.getFremdschluessel()));
				e.setBezeichnung(leer(z.getBezeichnung()));
				e.setMenge(gefunden ? z.getIstmenge() : NULL);
				e.setEinheit(leer(z.getEinheit()));
				e.setUserid(leer(z.getUserid()));
				e.setZeitstempel(z.getZeitstempel());
				e.setZaehlbemerkung1(leer(z.getBemerkung1()));
				e.setZaehlbemerkung2(leer(z.getBemerkung2()));
				// The remark comes from the room row of this walk at the chosen location; for a
				// not-found row that is the expected location, which may lie outside this walk's
				// room list and then gives "".
				Raumliste r = raeume.get(z.getGangnr() + "|" + ort[0] + "|" + ort[1] + "|" + ort[2]);
				e.setRaumbemerkung(r == null ? "" : leer(r.getBemerkung()));
				e.setNeu(Boolean.TRUE.equals(z.getNeu()));
				ergebnis.add(e);
			}
		}
		// gesperrte Inventargüter, die in keiner Zählliste stehen
		Bedingung b = new Bedingung().buckr(null, stamm).und("abinummer=?", stamm.getAbinummer());
		// Locked items of this inventory that have no count row in any walk get a not-found row
		// with an empty walk number.
		for (Inventar inv : liste(Inventar.class, "inventar_view", b, "")) {
			if (jeNummer.containsKey(inv.getNummer()))
				continue;
			Ergebnisliste e = neueErgebniszeile(stamm, "", inv.getNummer(), new String[] { inv.getStandort1(), inv.getStandort2(), inv.getStandort3() });
			e.setOrigbuckr(inv.getBuckr());
			e.setFremdschluessel(leer(inv.getFremdschluessel()));
			e.setBezeichnung(leer(inv.getBez()));
			e.setMenge(NULL);
			e.setEinheit(leer(inv.getEinheit()));
			e.setUserid("");
			e.setZaehlbemerkung1("");
			e.setZaehlbemerkung2("");
			e.setRaumbemerkung("");
			e.setNeu(Boolean.FALSE);
			ergebnis.add(e);
		}
		// As with the count lists, a non-null batchInsert result counts as failure.
		if (SQLHelper.batchInsert(getSql(), ergebnis) != null)
			throw new DatabaseException("Ergebnisliste der Inventur " + stamm.getAbinummer() + " konnte nicht geschrieben werden.");
		return ergebnis.size();
	}

	/**
	 * Key, walk, number and location are set and every decision field is cleared, so a new row
	 * counts as open for ergebnisBedingung.
	 */
	private Ergebnisliste neueErgebniszeile(AbiStamm stamm, String gangnr, String nummer, String[] ort) {
		Ergebnisliste e = schluessel(new Ergebnisliste(), stamm);
		e.setGangnr(gangnr);
		e.setNummer(nummer);
		e.setStandort1(leer(ort[0]));
		e.setStandort2(leer(ort[1]));
		e.setStandort3(leer(ort[2]));
		e.setNachbemerkung("");
		e.setGrundabgang("");
		e.setChkfertig(Boolean.FALSE);
		e.setChkabgang("");
		e.setChkignore(Boolean.FALSE);
		e.setChkauswahl(Boolean.FALSE);
		return e;
	}

	/**
	 * Übernimmt die bearbeiteten Ergebniszeilen: gefundene Inventargüter erhalten den gezählten
	 * Standort (und die Daten einer Inventar-Änderung), nicht gefundene mit Abgangskennzeichen
	 * dieses Kennzeichen, Neuerfassungen werden als Inventargüter angelegt. Ignorierte Zeilen
	 * bleiben ohne Wirkung.
	 */
	private int uebernehmeErgebnisse(User user, AbiStamm stamm, ProgressListener pl) throws ServiceException {
		// checkInventur requires status 3 and counts the rows that are neither done nor ignored;
		// any such row stops completion.
		int offen = checkInventur(user, stamm);
		if (offen > 0)
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\": " + offen + " Ergebniszeilen sind noch nicht bearbeitet.");
		List<Ergebnisliste> zeilen = SQLHelper.selectAllSearchKey(getSql(), schluessel(new Ergebnisliste(), stamm), Ergebnisliste.SKEY_MANDANT_BUCKR_ABINUMMER);
		// One date serves every row of this run.
		Timestamp heute = heute();
		int anzahl = 0, lauf = 0;
		for (Ergebnisliste e : zeilen) {
			fortschritt(pl, "Ergebnisse übernehmen", ++lauf, zeilen.size());
			if (Boolean.TRUE.equals(e.getChkignore()))
				continue;
			// tmp holds data captured for this walk and number during counting; a plain count
			// leaves it absent.
			InventarTmp tmp = ladeInventarTmp(e.getMandant(), e.getBuckr(), e.getAbinummer(), e.getGangnr(), e.getNummer());
			Inventar inv0 = serviceProvider.getInventarService().getInventar(user, e.getMandant(), e.getNummer());
			// A row marked new, or one whose number has no item, is created as an item; it needs
			// captured data and must not clash with an existing item.
			if (Boolean.TRUE.equals(e.getNeu()) || inv0 == null) {
				if (tmp == null)
					throw new ServiceValidationException("Zum neuen Inventargut " + e.getNummer() + " fehlen die Daten.");
				if (inv0 != null)
					throw new ServiceValidationException("Inventargut " + e.getNummer() + " ist bereits vorhanden.");
				Inventar inv = alsInventar(tmp);
				// An empty or "0000" booking circle in the captured data is replaced by the
				// original circle recorded in the result row.
				inv.setBuckr(leer(tmp.getBuckr()).isBlank() || "0000".equals(tmp.getBuckr()) ? e.getOrigbuckr() : tmp.getBuckr());
				inv.setStandort1(e.getStandort1());
				inv.setStandort2(e.getStandort2());
				inv.setStandort3(e.getStandort3());
				inv.setMenge(e.getMenge());
				// An empty abinummer means the new item is not locked by any inventory.
				inv.setAbinummer("");
				inv.setDatumerfassung(heute);
				inv.setDatumletzteinventur(heute);
				// A captured access date is kept; without one, today is used.
				if (inv.getDatumzugang() == null)
					inv.setDatumzugang(heute);
				// The photo is looked up by the capture's key; its presence sets withfoto and it
				// is copied into the item photo table after the item insert.
				InventarFotoTmp fotoTmp = getFotoTmp(user, tmp);
				inv.setWithfoto(fotoTmp != null);
				SQLHelper.insert(getSql(), inv);
				// A foreign key of the new item is also registered in inventarfremd under its
				// number.
				if (!leer(inv.getFremdschluessel()).isBlank())
					ausfuehren("insert into inventarfremd (mandant, nummer, fremdschluessel) values(?, ?, ?)", inv.getMandant(), inv.getNummer(), inv.getFremdschluessel());
				if (fotoTmp != null) {
					InventarFoto foto = new InventarFoto();
					foto.setMandant(inv.getMandant());
					foto.setBuckr(inv.getBuckr());
					foto.setNummer(inv.getNummer());
					foto.setDaten(fotoTmp.getDaten());
					SQLHelper.insert(getSql(), foto);
				}
				schreibeHistorie(user, inv, null, "Inventargut angelegt (Inventur " + stamm.getAbinummer() + ")", e);
			} else {
				Inventar inv = PojoHelper.createPojoClone(inv0);
				// Found rows take the captured changes first and then location, quantity and count
				// date from the result row, so the result row wins for the quantity as well.
				if (e.getMenge() != null && e.getMenge().signum() != 0) {
					if (tmp != null)
						uebernehmeDaten(tmp, inv);
					inv.setStandort1(e.getStandort1());
					inv.setStandort2(e.getStandort2());
					inv.setStandort3(e.getStandort3());
					inv.setMenge(e.getMenge());
					inv.setDatumletzteinventur(heute);
				} else if (!leer(e.getChkabgang()).isBlank()) {
					inv.setKzabgang(e.getChkabgang());
					inv.setGrundabgang(Methods.truncate(leer(e.getGrundabgang()), 50));
					if ("A".equals(e.getChkabgang()))
						inv.setDatumabgang(heute);
					inv.setDatumstatusaenderung(heute);
					inv.setUseridstatusaenderung(user.getUserid());
				}
				SQLHelper.updatePrimaryKey(getSql(), inv);
				schreibeHistorie(user, inv, inv0, "Inventur " + stamm.getAbinummer(), e);
			}
			// Counts the rows applied, leaving out the ignored ones.
			anzahl++;
		}
		return anzahl;
	}

	/** Daten einer Inventar-Änderung aus der Zählung (InventarTmp) übernehmen */
	private static void uebernehmeDaten(InventarTmp tmp, Inventar inv) {
		// Copies the editable master fields; free-field data only when the capture has some, so a
		// capture without them keeps the item's own.
		inv.setHaupttyp(tmp.getHaupttyp());
		inv.setUntertyp(tmp.getUntertyp());
		inv.setOrgeinheit(tmp.getOrgeinheit());
		inv.setBereich(tmp.getBereich());
		inv.setInvmuster(tmp.getInvmuster());
		inv.setBez(tmp.getBez());
		inv.setBeschreib(tmp.getBeschreib());
		inv.setMenge(tmp.getMenge());
		inv.setEinheit(tmp.getEinheit());
		if (tmp.getFreeitemsdata() != null)
			inv.setFreeitemsdata(tmp.getFreeitemsdata());
	}

	/**
	 * Historieneintrag zu einer übernommenen Ergebniszeile, mit den Feldänderungen und den
	 * Bemerkungen der Zählung und der Nachbearbeitung.
	 */
	private void schreibeHistorie(User user, Inventar inv, Inventar inv0, String text, Ergebnisliste e) throws ServiceException {
		// For an update the before/after diff is computed; free fields are loaded only when their
		// raw data differ, otherwise empty lists are passed.
		List<Hisdetail> details = new ArrayList<>();
		if (inv0 != null) {
			boolean freifelder = !Objects.equals(inv0.getFreeitemsdata(), inv.getFreeitemsdata());
			details.addAll(serviceProvider.getInventarService().getInventarDiff(inv,
					freifelder ? serviceProvider.getInventarService().getFreifelder(user, inv, Boolean.FALSE, Boolean.FALSE) : List.of(), inv0,
					freifelder ? serviceProvider.getInventarService().getFreifelder(user, inv0, Boolean.FALSE, Boolean.FALSE) : List.of()));
		}
		// Non-blank count and post-processing remarks are added as details that have a new value
		// only.
		String[][] bemerkungen = { { "ZAEHLBEMERKUNG1", e.getZaehlbemerkung1() }, { "ZAEHLBEMERKUNG2", e.getZaehlbemerkung2() }, { "NACHBEMERKUNG", e.getNachbemerkung() } };
		for (String[] b : bemerkungen) {
			if (!leer(b[1]).isBlank()) {
				Hisdetail d = new Hisdetail();
				d.setFeldname(b[0]);
				d.setNewvalue(b[1]);
				details.add(d);
			}
		}
		Historie h = new Historie();
		h.setMandant(inv.getMandant());
		h.setBuckr(inv.getBuckr());
		h.setNummer(inv.getNummer());
		h.setZeitstempel(Methods.getCurrentDateTime());
		h.setUserid(user.getUserid());
		h.setText1(Methods.truncate(text, 50));
		// "+" in text2 marks a header that has detail rows.
		h.setText2(details.isEmpty() ? null : "+");
		SQLHelper.insert(getSql(), h);
		// Details take the header's key and timestamp and a running number from 0, and their
		// values are cut to 50 characters.
		int lfdnr = 0;
		for (Hisdetail d : details) {
			d.setMandant(h.getMandant());
			d.setBuckr(h.getBuckr());
			d.setNummer(h.getNummer());
			d.setZeitstempel(h.getZeitstempel());
			d.setOldvalue(Methods.truncate(d.getOldvalue(), 50));
			d.setNewvalue(Methods.truncate(d.getNewvalue(), 50));
			d.setLfdnr(lfdnr++);
		}
		if (!details.isEmpty() && SQLHelper.batchInsert(getSql(), details) != null)
			throw new ServiceException("Historie für Inventargut " + inv.getNummer() + " konnte nicht geschrieben werden.");
	}

	/**
	 * Clears the lock on every item in the scope that carries this inventory's number. The "" for
	 * the SET clause goes before the WHERE parameters because its placeholder comes first in the
	 * statement.
	 */
	private int freigeben(AbiStamm stamm) {
		Bedingung b = new Bedingung().buckr(null, stamm).und("abinummer=?", stamm.getAbinummer());
		List<Object> p = new ArrayList<>();
		p.add("");
		p.addAll(b.params);
		return ausfuehren("update inventar set abinummer=?" + b, p.toArray());
	}

	/**
	 * Gibt die gesperrten Inventargüter einer Inventur frei; solange sie eröffnet bis "Zählung
	 * beendet" ist, nicht möglich (der Abschluss gibt selbst frei).
	 */
	@Transactional
	@Override
	public Integer releaseInventare(User user, AbiStamm inventurStamm) throws ServiceException {
		// The record is reloaded by number; while its status is 1 to 3 the locks stay, and for a
		// new or finished inventory any remaining locks are cleared.
		AbiStamm stamm = ladeStamm(inventurStamm, inventurStamm.getAbinummer());
		if (stamm == null)
			throw new ServiceValidationException("Inventur \"" + inventurStamm.getAbinummer() + "\" nicht vorhanden.");
		if (stamm.getStatus() >= 1 && stamm.getStatus() <= 3)
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" ist " + Const.inventurStatus[stamm.getStatus()] + ", die Inventargüter bleiben gesperrt.");
		int anzahl = freigeben(stamm);
		// The journal entry is written only when at least one lock was cleared.
		if (anzahl > 0)
			serviceProvider.getJournalService().log("ABISTAT", "IUPD", stamm.getMandant(), stamm.getBuckr(), user, null, null, 0, "Inventur \"" + stamm.getAbinummer() + "\": " + anzahl + " Inventargüter freigegeben.");
		return anzahl;
	}

	/**
	 * Wirft eine ServiceValidationException mit der Inventur-Nr., wenn das Inventargut zu einer
	 * eröffneten Inventur gehört oder mit seinen Daten in einen ihrer Bereiche fällt.
	 */
	@Override
	public void checkInventarAgainstAbiBereich(Inventar inventar) throws ServiceException {
		// Inventories of the item's client, in its own booking circle or in "0000", with status 1
		// to 3 count as open.
		Bedingung b = new Bedingung().und("mandant=?", inventar.getMandant()).und("(haushalt=? or haushalt=?)", inventar.getBuckr(), "0000")
				.und("status between 1 and 3");
		List<AbiStamm> offen = liste(AbiStamm.class, "abistamm", b, "");
		for (AbiStamm stamm : offen) {
			// The item's lock is trimmed before comparing, so padded stored values still match the
			// inventory number.
			if (stamm.getAbinummer().equals(leer(inventar.getAbinummer()).trim()))
				throw new ServiceValidationException(stamm.getAbinummer());
			// passt gets no user here, so area formulas are skipped and the field match alone
			// decides; any hit is reported with that inventory's number.
			for (AbiBereich bereich : ladeBereiche(stamm))
				if (passt(null, bereich, inventar))
					throw new ServiceValidationException(stamm.getAbinummer());
		}
	}

	@Override
	public Map<String, String> getAbinummerProInventar(User user, Mandant mandant) throws DatabaseException {
		// Maps each locked item number of the client to its inventory number, both trimmed, sorted
		// by item number.
		Map<String, String> result = new TreeMap<>();
		try {
			ResultSet rs = getSql().executeQuery("select nummer, abinummer from inventar where mandant=? and abinummer is not null and abinummer<>?",
					new Object[] { mandant.getMandant(), "" });
			try {
				while (rs.next())
					result.put(rs.getString(1).trim(), rs.getString(2).trim());
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException | ParseException e) {
			throw new DatabaseException(e);
		}
		return result;
	}

	// =====================================================================================
	// Bereiche
	// =====================================================================================

	@Cacheable(cacheNames = KaiCache.ABIBEREICH)
	@Override
	public List<AbiBereich> getBereiche(User user, AbiStamm inventurStamm) {
		return ladeBereiche(inventurStamm);
	}

	@Cacheable(cacheNames = KaiCache.ABIBEREICH)
	@Override
	public AbiBereich getBereichById(User user, Long id) {
		return getPojoById(id, AbiBereich.class);
	}

	@Cacheable(cacheNames = KaiCache.ABIBEREICH)
	@Override
	public Integer getBereichCount(User user, AbiStamm abiStamm) {
		// Counts the areas by client, booking circle and number taken from the given master.
		return countPojos(schluessel(new AbiBereich(), abiStamm), AbiBereich.SKEY_MANDANT_BUCKR_ABINUMMER, false);
	}

	/**
	 * Bereiche legen fest, welche Inventargüter die Inventur beim Eröffnen sperrt; sie können nur
	 * bei einer neuen Inventur geändert werden.
	 */
	@Transactional
	@CacheEvict(cacheNames = KaiCache.ABIBEREICH, allEntries = true)
	@Override
	public AbiBereich saveBereich(User user, AbiBereich bereich) throws ServiceException {
		// Areas can only change while the owning inventory is new (0), because opening locks items
		// according to them.
		pruefeNeu(bereich);
		if (leer(bereich.getBernummer()).isBlank())
			throw new ServiceValidationException("Bereichs-Nr. erforderlich.", "bernummer");
		AbiBereich b = PojoHelper.createPojoClone(bereich);
		// alt is the stored row with the same area number: on insert it must not exist, on update
		// it may only be the row being saved.
		AbiBereich alt = SQLHelper.selectSearchKey(getSql(), b, AbiBereich.SKEY_MANDANT_BUCKR_ABINUMMER_BERNUMMER);
		if (b.getId() == null) {
			if (alt != null)
				throw new ServiceValidationException("Bereich \"" + b.getBernummer() + "\" bereits vorhanden.", "bernummer");
			SQLHelper.insert(getSql(), b);
			serviceProvider.getJournalService().log("ABBPUT", "IWRT", user, null, b, 0, "Inventur \"" + b.getAbinummer() + "\": Bereich \"" + b.getBernummer() + "\" hinzugefügt.");
		} else {
			if (alt != null && !alt.getId().equals(b.getId()))
				throw new ServiceValidationException("Bereich \"" + b.getBernummer() + "\" bereits vorhanden.", "bernummer");
			// The row is then reloaded by id as the before image; a missing row, or an update that
			// touches no row, is reported as not present.
			alt = getPojoById(b.getId(), AbiBereich.class);
			if (alt == null || SQLHelper.updatePrimaryKey(getSql(), b) == 0)
				throw new ServiceValidationException("Bereich \"" + b.getBernummer() + "\" nicht vorhanden.", "bernummer");
			serviceProvider.getJournalService().log("ABBPUT", "IUPD", user, alt, b, 0, "Inventur \"" + b.getAbinummer() + "\": Bereich \"" + b.getBernummer() + "\" geändert.");
		}
		return b;
	}

	@Transactional
	@CacheEvict(cacheNames = KaiCache.ABIBEREICH, allEntries = true)
	@Override
	public Boolean deleteBereich(User user, AbiBereich bereich) throws ServiceException {
		if (bereich == null)
			throw new ServiceValidationException("Bereich nicht vorhanden.");
		pruefeNeu(bereich);
		// A delete that removes no row returns FALSE and writes no journal entry.
		if (SQLHelper.deletePrimaryKey(getSql(), bereich) == 0)
			return Boolean.FALSE;
		serviceProvider.getJournalService().log("ABBPUT", "IDEL", user, null, bereich, 0, "Inventur \"" + bereich.getAbinummer() + "\": Bereich \"" + bereich.getBernummer() + "\" gelöscht.");
		return Boolean.TRUE;
	}

	private void pruefeNeu(AbiBereich bereich) throws ServiceValidationException {
		AbiStamm stamm = ladeStamm(bereich, bereich.getAbinummer());
		if (stamm == null)
			throw new ServiceValidationException("Inventur \"" + bereich.getAbinummer() + "\" nicht vorhanden.", "abinummer");
		if (stamm.getStatus() != 0)
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" ist " + Const.inventurStatus[stamm.getStatus()] + ", die Bereiche können nicht mehr geändert werden.");
	}

	// =====================================================================================
	// Gänge und Raumliste
	// =====================================================================================

	@Override
	public AbiGang getInventurGangById(User user, Long id) {
		return getPojoById(id, AbiGang.class);
	}

	/**
	 * Sucht den Gang über seine Gang-Nr.
	 */
	@Override
	public AbiGang getInventurGang(User user, AbiStamm inventurStamm, String gangnr) {
		// Client and booking circle come from the master, together with its number and the walk
		// number.
		return ladeGang(inventurStamm, inventurStamm.getAbinummer(), gangnr);
	}

	@Override
	public List<AbiGang> getInventurGaenge(User user, AbiStamm inventur) {
		return ladeGaenge(inventur);
	}

	@Override
	public List<AbiGang> getAllInventurGaenge(User user, Buchungskreis buchungskreis) {
		Bedingung b = new Bedingung().buckr(null, buchungskreis);
		return liste(AbiGang.class, "gangliste", b, getSql().getSelectSuffix("haushalt, abinummer, gangnr", -1));
	}

	/**
	 * Speichert einen Gang. Die Standorte ("Standort1|Standort2|Standort3", von rechts her
	 * weglassbar: ein Gebäude oder eine Etage steht für alle Räume darunter) ersetzen die
	 * Raumliste; ohne Liste bleibt sie, wie sie ist. Nach dem Start der Inventur ändern sich nur
	 * noch Personen, Zeitraum, Gerät und Bemerkung. Mit checkNumKreis darf sich der Nummernkreis
	 * für neue Inventar-Nrn. nicht mit dem eines anderen Gangs überschneiden.
	 */
	@Transactional
	@SneakyThrows
	@Override
	public AbiGang saveInventurGang(User user, AbiGang inventurGang, boolean checkNumKreis, List<String> standorte) {
		// Checks run in order: inventory exists and is not past started, walk number set, room
		// list only before start, number unique, no new walk after start, then the optional number
		// range. Only then is the room list computed and anything written.
		AbiGang gang = PojoHelper.createPojoClone(inventurGang);
		AbiStamm stamm = ladeStamm(gang, gang.getAbinummer());
		if (stamm == null)
			throw new ServiceValidationException("Inventur \"" + gang.getAbinummer() + "\" nicht vorhanden.", "abinummer");
		// Status 3 and 4 freeze walks; at status 2 an existing walk may still be saved, but
		// without a room list.
		if (stamm.getStatus() > 2)
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" ist " + Const.inventurStatus[stamm.getStatus()] + ", die Gänge können nicht mehr geändert werden.");
		if (leer(gang.getGangnr()).isBlank())
			throw new ServiceValidationException("Gang-Nr. erforderlich.", "gangnr");
		if (standorte != null && stamm.getStatus() >= 2)
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" ist gestartet, die Standorte des Gangs können nicht mehr geändert werden.");
		AbiGang alt = ladeGang(gang, gang.getAbinummer(), gang.getGangnr());
		// A new walk may not reuse a walk number, and an existing walk may not take the number of
		// another row.
		if (gang.getId() == null && alt != null || gang.getId() != null && alt != null && !alt.getId().equals(gang.getId()))
			throw new ServiceValidationException("Gang \"" + gang.getGangnr() + "\" bereits vorhanden.", "gangnr");
		if (gang.getId() == null && stamm.getStatus() >= 2)
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" ist gestartet, es können keine Gänge hinzukommen.");
		if (checkNumKreis)
			pruefeNummernkreis(gang);
		// The room list is computed before the walk is written, so an unknown or already assigned
		// location rejects the whole save.
		List<Raumliste> raeume = standorte == null ? null : ermittleRaeume(user, gang, standorte);
		if (gang.getId() == null) {
			// New walks always start at status 0; updates keep the stored status, which only
			// updateInventurGangStatus and beginneGang change.
			gang.setStatus(0);
			SQLHelper.insert(getSql(), gang);
			serviceProvider.getJournalService().log("GANGPUT", "IWRT", user, null, gang, 0, "Inventur \"" + gang.getAbinummer() + "\": Gang \"" + gang.getGangnr() + "\" hinzugefügt.");
		} else {
			if (alt == null)
				throw new ServiceValidationException("Gang \"" + gang.getGangnr() + "\" nicht vorhanden.", "gangnr");
			gang.setStatus(alt.getStatus());
			SQLHelper.updatePrimaryKey(getSql(), gang);
			serviceProvider.getJournalService().log("GANGPUT", "IUPD", user, alt, gang, 0, "Inventur \"" + gang.getAbinummer() + "\": Gang \"" + gang.getGangnr() + "\" geändert.");
		}
		// A given list replaces all room rows of the walk; an empty list, unlike null, deletes
		// them all.
		if (raeume != null) {
			ausfuehren("delete from raumliste where mandant=? and haushalt=? and abinummer=? and gangnr=?", gang.getMandant(), gang.getBuckr(), gang.getAbinummer(), gang.getGangnr());
			if (SQLHelper.batchInsert(getSql(), raeume) != null)
				throw new DatabaseException("Raumliste für Gang " + gang.getGangnr() + " konnte nicht geschrieben werden.");
		}
		return gang;
	}

	/**
	 * Both ends empty means no range; otherwise both are required and compared as strings, so
	 * "100" sorts before "99". Two ranges clash unless one ends before the other starts. E.g.
	 * 100–199 against 150–250: 199 ≥ 150 and 100 ≤ 250, so it is rejected.
	 */
	private void pruefeNummernkreis(AbiGang gang) throws ServiceValidationException {
		String von = leer(gang.getNumvon()).trim(), bis = leer(gang.getNumbis()).trim();
		if (von.isEmpty() && bis.isEmpty())
			return;
		if (von.isEmpty() || bis.isEmpty() || von.compareTo(bis) > 0)
			throw new ServiceValidationException("Nummernkreis " + von + " - " + bis + " ungültig.", "numvon");
		// The walk being saved is skipped by walk number, and walks without both ends of a range
		// are ignored.
		for (AbiGang g : ladeGaenge(ladeStamm(gang, gang.getAbinummer()))) {
			String v = leer(g.getNumvon()).trim(), b = leer(g.getNumbis()).trim();
			if (!g.getGangnr().equals(gang.getGangnr()) && !v.isEmpty() && !b.isEmpty() && !(bis.compareTo(v) < 0 || von.compareTo(b) > 0))
				throw new ServiceValidationException("Nummernkreis überschneidet sich mit Gang " + g.getGangnr() + " (" + v + " - " + b + ").", "numvon");
		}
	}

	/**
	 * Setzt die Standort-Auswahl in Raumlisten-Zeilen um, je Raum eine Zeile; eine Etage ohne
	 * Räume oder ein Gebäude ohne Etagen wird selbst zur Zeile. Ein Standort darf nur in einem Gang
	 * der Inventur stehen.
	 */
	private List<Raumliste> ermittleRaeume(User user, AbiGang gang, List<String> standorte) throws ServiceValidationException {
		// Floors and rooms of the booking circle are loaded once and every selection is expanded
		// from them.
		Buchungskreis bk = serviceProvider.getMandantenService().getBuchungskreis(user, gang.getMandant(), gang.getBuckr());
		List<Standort2> etagen = serviceProvider.getStandortService().getAllStandorte2(user, bk, true);
		List<Standort3> alleRaeume = serviceProvider.getStandortService().getAllStandorte3(user, bk, true);
		// Keyed "s1|s2|s3" in a TreeMap, so repeated or overlapping selections collapse to one row
		// and come out sorted.
		Map<String, Raumliste> result = new TreeMap<>();
		for (String standort : standorte) {
			// Appending "||" and splitting with limit -1 always yields at least three parts. E.g.
			// "B1" gives "B1", "", "" and "B1|2" gives "B1", "2", "", "".
			String[] s = (leer(standort) + "||").split("\\|", -1);
			String s1 = s[0].trim(), s2 = s[1].trim(), s3 = s[2].trim();
			// The deepest given part decides which lookup proves existence; an empty building
			// always fails.
			boolean vorhanden = s1.isEmpty() ? false
					: !s3.isEmpty() ? serviceProvider.getStandortService().getStandort3(user, bk, s1, s2, s3) != null
					: !s2.isEmpty() ? serviceProvider.getStandortService().getStandort2(user, bk, s1, s2) != null
					: serviceProvider.getStandortService().getStandort1(user, bk, s1) != null;
			if (!vorhanden)
				throw new ServiceValidationException("Standort \"" + standort + "\" nicht vorhanden.", "standort");
			// A missing floor expands to all floors of the building and a missing room to all
			// rooms of each floor; where none exist, the building or floor becomes a row itself.
			// E.g. "B1" with floor 1 (rooms 101, 102) and floor 2 (no rooms) gives B1|1|101,
			// B1|1|102 and B1|2|.
			List<String> e2 = !s2.isEmpty() ? List.of(s2)
					: etagen.stream().filter(e -> s1.equals(e.getStandort1())).map(Standort2::getStandort2).distinct().toList();
			if (e2.isEmpty())
				raumzeile(result, gang, s1, "", "");
			for (String eta : e2) {
				List<String> e3 = !s3.isEmpty() ? List.of(s3)
						: alleRaeume.stream().filter(r -> s1.equals(r.getStandort1()) && eta.equals(r.getStandort2())).map(Standort3::getStandort3).distinct().toList();
				if (e3.isEmpty())
					raumzeile(result, gang, s1, eta, "");
				for (String rau : e3)
					raumzeile(result, gang, s1, eta, rau);
			}
		}
		// Any resulting location that already stands in another walk's room list of this inventory
		// rejects the save.
		Bedingung b = new Bedingung().und("mandant=? and haushalt=? and abinummer=? and gangnr<>?", gang.getMandant(), gang.getBuckr(), gang.getAbinummer(), gang.getGangnr());
		for (Raumliste r : liste(Raumliste.class, "raumliste", b, "")) {
			if (result.containsKey(r.getStandort1() + "|" + r.getStandort2() + "|" + r.getStandort3()))
				throw new ServiceValidationException("Standort " + ortText(r.getStandort1(), r.getStandort2(), r.getStandort3()) + " gehört bereits zu Gang " + r.getGangnr() + ".", "standort");
		}
		return new ArrayList<>(result.values());
	}

	/**
	 * Builds a room row for the walk with status 0 and an empty remark, stored under the same
	 * "s1|s2|s3" key the duplicate check reads.
	 */
	private static void raumzeile(Map<String, Raumliste> result, AbiGang gang, String s1, String s2, String s3) {
		Raumliste r = schluessel(new Raumliste(), gang);
		r.setGangnr(gang.getGangnr());
		r.setStandort1(s1);
		r.setStandort2(s2);
		r.setStandort3(s3);
		r.setStatus(0);
		r.setBemerkung("");
		result.put(s1 + "|" + s2 + "|" + s3, r);
	}

	/**
	 * Löscht einen Gang mit seiner Raumliste, solange die Inventur nicht gestartet ist.
	 */
	@Transactional
	@Override
	public Boolean deleteInventurGang(User user, AbiGang abiGang) throws ServiceException {
		if (abiGang == null)
			throw new ServiceValidationException("Gang nicht vorhanden.");
		AbiStamm stamm = ladeStamm(abiGang, abiGang.getAbinummer());
		// An unknown inventory does not block, but status 2 or higher does; room rows go first,
		// then the walk by primary key.
		if (stamm != null && stamm.getStatus() >= 2)
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" ist " + Const.inventurStatus[stamm.getStatus()] + ", der Gang kann nicht gelöscht werden.");
		ausfuehren("delete from raumliste where mandant=? and haushalt=? and abinummer=? and gangnr=?", abiGang.getMandant(), abiGang.getBuckr(), abiGang.getAbinummer(), abiGang.getGangnr());
		if (SQLHelper.deletePrimaryKey(getSql(), abiGang) == 0)
			return Boolean.FALSE;
		serviceProvider.getJournalService().log("GANGPUT", "IDEL", user, null, abiGang, 0, "Inventur \"" + abiGang.getAbinummer() + "\": Gang \"" + abiGang.getGangnr() + "\" gelöscht.");
		return Boolean.TRUE;
	}

	/**
	 * Setzt den Status des Gangs (und seine Bemerkung). Fertig (2) oder abgebrochen (3) setzt das
	 * Enddatum und verlangt, daß kein Standort mehr unbetreten oder unterbrochen ist, außer mit
	 * force.
	 */
	@Transactional
	@SneakyThrows
	@Override
	public AbiGang updateInventurGangStatus(User user, AbiGang abiGang, boolean force) {
		// The stored walk is loaded by id or, without an id, by inventory and walk number.
		AbiGang gang = abiGang.getId() != null ? getPojoById(abiGang.getId(), AbiGang.class) : ladeGang(abiGang, abiGang.getAbinummer(), abiGang.getGangnr());
		if (gang == null)
			throw new ServiceValidationException("Gang \"" + abiGang.getGangnr() + "\" nicht vorhanden.");
		// A walk's status can only change while its inventory is started (2).
		pruefeGestartet(gang);
		// A null status keeps the stored one; anything outside 0..3 is refused.
		int status = abiGang.getStatus() == null ? gang.getStatus() : abiGang.getStatus();
		if (status < 0 || status > 3)
			throw new ServiceValidationException("Gangstatus " + status + " ungültig.", "status");
		// Finishing or cancelling requires every room row at 2 or 3, unless force is set.
		if (status >= 2 && !force) {
			for (Raumliste r : ladeRaeume(gang))
				if (r.getStatus() < 2)
					throw new ServiceValidationException("Gang " + gang.getGangnr() + ": Standort " + ortText(r.getStandort1(), r.getStandort2(), r.getStandort3())
							+ " ist " + Const.raumStatus[r.getStatus()] + ".");
		}
		AbiGang alt = PojoHelper.createPojoClone(gang);
		gang.setStatus(status);
		// The remark is always taken from the caller, null included.
		gang.setBemerkung(abiGang.getBemerkung());
		// The start date is set once; the end date is set again on every change to 2 or 3.
		if (status >= 1 && gang.getDatumstart() == null)
			gang.setDatumstart(heute());
		if (status >= 2)
			gang.setDatumende(heute());
		SQLHelper.updatePrimaryKey(getSql(), gang);
		serviceProvider.getJournalService().log("GANGPUT", "IUPD", user, alt, gang, 0,
				"Inventur \"" + gang.getAbinummer() + "\": Gang \"" + gang.getGangnr() + "\" " + Const.gangStatus[status] + ".");
		return gang;
	}

	@Override
	public List<Raumliste> getRaumList(User user, AbiGang abiGang) {
		return ladeRaeume(abiGang);
	}

	@Override
	public Raumliste getRaumListById(User user, Long rlId) {
		return getPojoById(rlId, Raumliste.class);
	}

	/**
	 * Setzt Status und Bemerkung eines Standorts der Raumliste während der Zählung.
	 */
	@Transactional
	@SneakyThrows
	@Override
	public Raumliste updateRaumliste(User user, Raumliste raumliste) {
		// The row is reloaded by id; pruefeZaehlbar then requires its walk to exist, its inventory
		// to be started and the walk not to be finished.
		Raumliste raum = getPojoById(raumliste.getId(), Raumliste.class);
		if (raum == null)
			throw new ServiceValidationException("Standort der Raumliste nicht vorhanden.");
		AbiGang gang = pruefeZaehlbar(raum, raum.getGangnr());
		// Only the status 0..3 and the remark come from the caller; a null remark is stored as "".
		if (raumliste.getStatus() == null || raumliste.getStatus() < 0 || raumliste.getStatus() > 3)
			throw new ServiceValidationException("Standortstatus " + raumliste.getStatus() + " ungültig.", "status");
		raum.setStatus(raumliste.getStatus());
		raum.setBemerkung(leer(raumliste.getBemerkung()));
		SQLHelper.updatePrimaryKey(getSql(), raum);
		// Any room update moves a walk that has not begun to "in progress".
		beginneGang(gang);
		return raum;
	}

	// =====================================================================================
	// Zählung
	// =====================================================================================

	/**
	 * Die Zählliste eines Gangs in der Reihenfolge der Spaltenliste, seitenweise ab der Zeile
	 * filter (null: von vorn), höchstens suchLimit Zeilen (≤ 0: alle).
	 */
	@Override
	public List<Zaehlliste> getZaehlList(User user, AbiGang abiGang, List<String> reihenfolge, Zaehlliste filter, Integer suchLimit) {
		// Without an order list the rows are sorted by number.
		List<String> order = reihenfolge == null || reihenfolge.isEmpty() ? List.of("nummer") : reihenfolge;
		int max = suchLimit == null ? -1 : suchLimit;
		Bedingung b = new Bedingung().und("mandant=? and haushalt=? and abinummer=? and gangnr=?", abiGang.getMandant(), abiGang.getBuckr(), abiGang.getAbinummer(), abiGang.getGangnr());
		// The filter row is the last row of the previous page; the token condition built from it
		// and the order list continues after it.
		if (filter != null)
			b.und(SQLHelper.buildTokenWhere(filter, order).toString(), SQLHelper.buildTokenParams(filter, order).toArray());
		return SQLHelper.selectAll(getSql(), "select" + getSql().getSelectPrefix(max) + SQLHelper.createSelectString(Zaehlliste.class) + "from zaehlliste" + b
				+ getSql().getSelectSuffix(SQLHelper.getOrderString(order), max), b.params, Zaehlliste.class);
	}

	/**
	 * Die Zählliste eines Standorts: A (Gang offen) die dort erwarteten Inventargüter, X zusätzlich
	 * die dort gefundenen.
	 */
	@Override
	public List<Zaehlliste> getZaehlList(User currentUser, Raumliste abiRaum, ZaehllisteMode mode) {
		Bedingung b = new Bedingung().und("mandant=? and haushalt=? and abinummer=? and gangnr=?", abiRaum.getMandant(), abiRaum.getBuckr(), abiRaum.getAbinummer(), abiRaum.getGangnr());
		// Empty location parts are compared as "", the form neueZeile writes for them.
		Object[] ort = { leer(abiRaum.getStandort1()), leer(abiRaum.getStandort2()), leer(abiRaum.getStandort3()) };
		// Mode A selects the rows expected at this location; any other mode also the rows counted
		// here.
		if (mode == ZaehllisteMode.A)
			b.und("sollgebaeude=? and solletage=? and sollraum=?", ort);
		else
			b.und("(sollgebaeude=? and solletage=? and sollraum=? or istgebaeude=? and istetage=? and istraum=?)", ort[0], ort[1], ort[2], ort[0], ort[1], ort[2]);
		return liste(Zaehlliste.class, "zaehlliste", b, " order by nummer");
	}

	@Override
	public Zaehlliste getZaehlListById(User user, Long id) {
		return getPojoById(id, Zaehlliste.class);
	}

	@Override
	public Zaehlliste getZaehlListByInvTmp(User user, InventarTmp invTmp) {
		return ladeZeile(invTmp.getMandant(), invTmp.getBuckr(), invTmp.getAbinummer(), invTmp.getGangnr(), invTmp.getNummer());
	}

	/**
	 * Sucht ein Inventargut (Inventar-Nr., Fremdschlüssel oder beides) in der Zählliste des Gangs.
	 * Steht es dort nicht, aber im Inventar, kommt eine neue, noch nicht gespeicherte Zeile mit
	 * seinem Soll-Standort zurück, die mit ERFASSEN gezählt werden kann.
	 */
	@SneakyThrows
	@Override
	public List<Zaehlliste> findZaehlList(User user, AbiGang gang, String suchInventar, ZaehllisteSearchMode status) {
		// A blank search returns an empty list without touching the database.
		String such = leer(suchInventar).trim();
		if (such.isEmpty())
			return new ArrayList<>();
		Buchungskreis bk = serviceProvider.getMandantenService().getBuchungskreisParams(user,
				serviceProvider.getMandantenService().getBuchungskreis(user, gang.getMandant(), gang.getBuckr()));
		// The number is normalised by the booking circle's formatter when one is configured; the
		// foreign-key search uses the raw input.
		IInvNumFormatter formatter = InvNumFormatterFactory.getFormatterByClassName(bk.getInvnumformatclass());
		String nummer = formatter == null ? such : formatter.parseInput(such).trim();
		// INVENTARNR searches numbers only, FREMDSCHLUESSEL foreign keys only, any other mode
		// both.
		boolean nachNummer = status != ZaehllisteSearchMode.FREMDSCHLUESSEL, nachFs = status != ZaehllisteSearchMode.INVENTARNR;
		Bedingung b = new Bedingung().und("mandant=? and haushalt=? and abinummer=? and gangnr=?", gang.getMandant(), gang.getBuckr(), gang.getAbinummer(), gang.getGangnr());
		if (nachNummer && nachFs)
			b.und("(nummer=? or fremdschluessel=?)", nummer, such);
		else
			b.und(nachNummer ? "nummer=?" : "fremdschluessel=?", nachNummer ? nummer : such);
		List<Zaehlliste> result = liste(Zaehlliste.class, "zaehlliste", b, " order by nummer");
		// When the walk's list has no hit, an existing item outside the template range is offered
		// as an unsaved row (no id) with its expected location.
		if (result.isEmpty()) {
			Inventar inv = nachNummer ? serviceProvider.getInventarService().getInventar(user, gang.getMandant(), nummer) : null;
			if (inv == null && nachFs)
				inv = serviceProvider.getInventarService().getInventarByFS(user, gang.getMandant(), such);
			if (inv != null && !Methods.isInTemplateRange(inv.getNummer()))
				result.add(neueZeile(gang, inv));
		}
		return result;
	}

	/**
	 * ERFASSEN zählt eine Zeile (Ist-Standort, Ist-Menge, Bemerkungen, Benutzer, Zeitpunkt); eine
	 * Zeile, die es noch nicht gibt, kommt hinzu (ohne Inventargut als Neuerfassung).
	 * ERFASSUNGLOESCHEN nimmt die Zählung zurück, eine Neuerfassung verschwindet ganz (Ergebnis
	 * null). SPEICHERN schreibt nur die Bemerkungen.
	 */
	@Transactional
	@SneakyThrows
	@Override
	public Zaehlliste updateZaehlliste(User user, Zaehlliste zaehlliste, ZaehllisteUpdateMode status) {
		// pruefeZaehlbar takes the walk from the row's key and refuses finished walks and
		// inventories that are not started.
		AbiGang gang = pruefeZaehlbar(zaehlliste, zaehlliste.getGangnr());
		if (leer(zaehlliste.getNummer()).isBlank())
			throw new ServiceValidationException("Inventar-Nr. erforderlich.", "nummer");
		Zaehlliste zeile = ladeZeile(gang.getMandant(), gang.getBuckr(), gang.getAbinummer(), gang.getGangnr(), zaehlliste.getNummer());
		// Only ERFASSEN may create a row; the other modes need one in the walk's list.
		if (zeile == null && status != ZaehllisteUpdateMode.ERFASSEN)
			throw new ServiceValidationException("Inventargut " + zaehlliste.getNummer() + " steht nicht in der Zählliste von Gang " + gang.getGangnr() + ".", "nummer");
		switch (status) {
		case ERFASSEN -> {
			// The counted location must be a room row of this walk; the stored room parts then
			// replace the submitted ones.
			Raumliste raum = ladeRaum(gang, zaehlliste.getIststandort1(), zaehlliste.getIststandort2(), zaehlliste.getIststandort3());
			if (raum == null)
				throw new ServiceValidationException("Standort " + ortText(zaehlliste.getIststandort1(), zaehlliste.getIststandort2(), zaehlliste.getIststandort3())
						+ " gehört nicht zu Gang " + gang.getGangnr() + ".", "iststandort1");
			if (zeile == null) {
				Inventar inv = serviceProvider.getInventarService().getInventar(user, gang.getMandant(), zaehlliste.getNummer());
				// A number not yet in the list becomes a regular row if an item exists, otherwise
				// a new capture built from the submitted data.
				zeile = inv != null ? neueZeile(gang, inv) : neueZeile(gang, zaehlliste);
			}
			zeile.setIststandort1(raum.getStandort1());
			zeile.setIststandort2(raum.getStandort2());
			zeile.setIststandort3(raum.getStandort3());
			// Quantity: the submitted one, else the expected one if positive, else 1. E.g.
			// expected 3 and none submitted gives 3; expected 0 gives 1.
			zeile.setIstmenge(zaehlliste.getIstmenge() != null ? zaehlliste.getIstmenge()
					: zeile.getSollmenge() != null && zeile.getSollmenge().signum() > 0 ? zeile.getSollmenge() : BigDecimal.ONE);
			zeile.setBemerkung1(leer(zaehlliste.getBemerkung1()));
			zeile.setBemerkung2(leer(zaehlliste.getBemerkung2()));
			// The user id is cut to 10 characters; the timestamp is what gezaehlt() tests.
			zeile.setUserid(Methods.truncate(user.getUserid(), 10));
			zeile.setZeitstempel(new Timestamp(System.currentTimeMillis()));
			speichereZeile(zeile);
			// The first count in a room moves it from status 0 to 1.
			if (raum.getStatus() == 0)
				ausfuehren("update raumliste set status=1 where id=?", raum.getId());
			beginneGang(gang);
		}
		case ERFASSUNGLOESCHEN -> {
			// The captured data and photo of this walk and number are deleted; a new-capture row
			// is removed completely and null is returned.
			Object[] key = { zeile.getMandant(), zeile.getBuckr(), zeile.getAbinummer(), zeile.getGangnr(), zeile.getNummer() };
			ausfuehren("delete from inventarfototmp where mandant=? and haushalt=? and abinummer=? and gangnr=? and nummer=?", key);
			ausfuehren("delete from inventartmp where mandant=? and haushalt=? and abinummer=? and gangnr=? and nummer=?", key);
			if (Boolean.TRUE.equals(zeile.getNeu())) {
				SQLHelper.deletePrimaryKey(getSql(), zeile);
				return null;
			}
			// Other rows go back to the uncounted state neueZeile gives: no location, zero
			// quantity, no user or timestamp, no photo.
			zeile.setIststandort1("");
			zeile.setIststandort2("");
			zeile.setIststandort3("");
			zeile.setIstmenge(NULL);
			zeile.setUserid("");
			zeile.setZeitstempel(null);
			zeile.setWithfoto(Boolean.FALSE);
			speichereZeile(zeile);
		}
		// Any other mode writes only the two remarks.
		default -> {
			zeile.setBemerkung1(leer(zaehlliste.getBemerkung1()));
			zeile.setBemerkung2(leer(zaehlliste.getBemerkung2()));
			speichereZeile(zeile);
		}
		}
		return zeile;
	}

	/**
	 * Rows without id, such as those from neueZeile, are inserted; stored rows are updated.
	 */
	private void speichereZeile(Zaehlliste zeile) throws ServiceException {
		if (zeile.getId() == null)
			SQLHelper.insert(getSql(), zeile);
		else
			SQLHelper.updatePrimaryKey(getSql(), zeile);
	}

	/** Eine Zählung setzt den Gang auf "in Bearbeitung" */
	private void beginneGang(AbiGang gang) {
		// Only a walk at status 0 changes; the start date is written formatted with
		// Const.SDF_yyyyMMdd, and the walk object is updated too.
		if (gang.getStatus() == 0) {
			gang.setStatus(1);
			if (gang.getDatumstart() == null)
				gang.setDatumstart(heute());
			ausfuehren("update gangliste set status=?, datumstart=? where id=?", 1, Const.SDF_yyyyMMdd.format(gang.getDatumstart()), gang.getId());
		}
	}

	@SneakyThrows
	@Override
	public String getKontrollzahl(User user, AbiGang abiGang) {
		return Methods.getKontrollZahl(serviceProvider, user, abiGang);
	}

	/**
	 * Die nächste freie Inventar-Nr. aus dem Nummernkreis des Gangs, die mit dem Präfix beginnt
	 * (leer: jede); frei heißt weder im Inventar noch in einer Zählliste des Mandanten.
	 */
	@SneakyThrows
	@Override
	public String createNewInventarNumber(User user, AbiGang abiGang, String praefix) {
		// With an id the stored walk is used, otherwise the caller's object as given.
		AbiGang gang = abiGang.getId() != null ? getPojoById(abiGang.getId(), AbiGang.class) : abiGang;
		String von = leer(gang.getNumvon()).trim(), bis = leer(gang.getNumbis()).trim();
		if (von.isEmpty() || bis.isEmpty())
			throw new ServiceValidationException("Für Gang " + gang.getGangnr() + " ist kein Nummernkreis hinterlegt.");
		Buchungskreis bk = serviceProvider.getMandantenService().getBuchungskreisParams(user,
				serviceProvider.getMandantenService().getBuchungskreis(user, gang.getMandant(), gang.getBuckr()));
		IInvNumFormatter formatter = InvNumFormatterFactory.getFormatterByClassName(bk.getInvnumformatclass());
		// A formatter that can increment numbers is required to step through the range.
		if (formatter == null || !formatter.canIncrement())
			throw new ServiceValidationException("Die Inventar-Nrn. des Buchungskreises " + bk.getBuckr() + " können nicht hochgezählt werden.");
		// Numbers already used by items or by any count list of the client inside the range,
		// compared as strings.
		Set<String> belegt = new TreeSet<>(strings("select nummer from inventar where mandant=? and nummer>=? and nummer<=?", List.of(gang.getMandant(), von, bis)));
		belegt.addAll(strings("select nummer from zaehlliste where mandant=? and nummer>=? and nummer<=?", List.of(gang.getMandant(), von, bis)));
		// Steps from the start of the range with the formatter and returns the first free number
		// with the prefix. E.g. with a formatter counting 1000, 1001, 1002, range 1000–1005, 1000
		// and 1001 taken and no prefix, the result is 1002.
		for (String n = von; n.compareTo(bis) <= 0; n = formatter.incrementNumber(n)) {
			if (!belegt.contains(n) && n.startsWith(leer(praefix).trim()))
				return n;
		}
		throw new ServiceValidationException("Der Nummernkreis von Gang " + gang.getGangnr() + " ist erschöpft.");
	}

	// =====================================================================================
	// Neuerfassungen und Inventar-Änderungen aus der Zählung (InventarTmp)
	// =====================================================================================

	/**
	 * Speichert die Daten eines neuen oder bei der Zählung geänderten Inventarguts und ggf. das
	 * Foto. validate prüft die Pflichtangaben; zaehlen trägt das Inventargut zugleich als gezählt
	 * mit Standort und Menge der Daten in die Zählliste ein.
	 */
	@Transactional
	@Override
	public InventarTmp saveInventarTmp(User user, InventarTmp inventarTmp, byte[] photo, boolean validate, Boolean zaehlen) throws ServiceException {
		// Captures are accepted only while counting (2) or reviewing (3).
		InventarTmp tmp = PojoHelper.createPojoClone(inventarTmp);
		AbiStamm stamm = ladeStamm(tmp, tmp.getAbinummer());
		if (stamm == null || stamm.getStatus() < 2 || stamm.getStatus() > 3)
			throw new ServiceValidationException("Inventur \"" + tmp.getAbinummer() + "\" ist nicht in Zählung oder Auswertung.");
		if (leer(tmp.getNummer()).isBlank())
			throw new ServiceValidationException("Inventar-Nr. erforderlich.", "nummer");
		if (validate) {
			if (leer(tmp.getBez()).isBlank())
				throw new ServiceValidationException("Bezeichnung erforderlich.", "bez");
			if (leer(tmp.getStandort1()).isBlank())
				throw new ServiceValidationException("Standort erforderlich.", "standort1");
			if (tmp.getMenge() == null || tmp.getMenge().signum() <= 0)
				throw new ServiceValidationException("Menge erforderlich.", "menge");
		}
		// A non-null photo sets withfoto by its length, so an empty array marks the photo as
		// removed.
		if (photo != null)
			tmp.setWithfoto(photo.length > 0);
		// Upsert by inventory, walk and number: an update keeps the stored id and, when no photo
		// is passed, the stored withfoto.
		InventarTmp alt = ladeInventarTmp(tmp.getMandant(), tmp.getBuckr(), tmp.getAbinummer(), tmp.getGangnr(), tmp.getNummer());
		if (alt == null) {
			tmp.setId(null);
			SQLHelper.insert(getSql(), tmp);
		} else {
			tmp.setId(alt.getId());
			if (photo == null)
				tmp.setWithfoto(alt.getWithfoto());
			SQLHelper.updatePrimaryKey(getSql(), tmp);
		}
		// A passed photo replaces the stored one; an empty array only deletes it.
		if (photo != null) {
			InventarFotoTmp foto = schluessel(new InventarFotoTmp(), tmp);
			foto.setGangnr(tmp.getGangnr());
			foto.setNummer(tmp.getNummer());
			SQLHelper.deleteSearchKey(getSql(), foto, InventarFotoTmp.SKEY_MANDANT_BUCKR_ABINUMMER_GANGR_NUMMER);
			if (photo.length > 0) {
				foto.setDaten(photo);
				SQLHelper.insert(getSql(), foto);
			}
		}
		// Counting from a capture works only at status 2: location and quantity go through
		// updateZaehlliste ERFASSEN, and existing remarks are carried over so they are not
		// blanked.
		if (Boolean.TRUE.equals(zaehlen) && stamm.getStatus() == 2) {
			Zaehlliste z = new Zaehlliste();
			z.setMandant(tmp.getMandant());
			z.setBuckr(tmp.getBuckr());
			z.setAbinummer(tmp.getAbinummer());
			z.setGangnr(tmp.getGangnr());
			z.setNummer(tmp.getNummer());
			z.setBezeichnung(leer(tmp.getBez()));
			z.setFremdschluessel(leer(tmp.getFremdschluessel()));
			z.setEinheit(leer(tmp.getEinheit()));
			z.setIststandort1(leer(tmp.getStandort1()));
			z.setIststandort2(leer(tmp.getStandort2()));
			z.setIststandort3(leer(tmp.getStandort3()));
			z.setIstmenge(tmp.getMenge());
			Zaehlliste zeile = ladeZeile(tmp.getMandant(), tmp.getBuckr(), tmp.getAbinummer(), tmp.getGangnr(), tmp.getNummer());
			if (zeile != null) {
				z.setBemerkung1(zeile.getBemerkung1());
				z.setBemerkung2(zeile.getBemerkung2());
			}
			zeile = updateZaehlliste(user, z, ZaehllisteUpdateMode.ERFASSEN);
			// New captures take label and foreign key from the capture; withfoto follows the
			// capture, and the row is written again.
			if (Boolean.TRUE.equals(zeile.getNeu())) {
				zeile.setBezeichnung(leer(tmp.getBez()));
				zeile.setFremdschluessel(leer(tmp.getFremdschluessel()));
			}
			zeile.setWithfoto(Boolean.TRUE.equals(tmp.getWithfoto()));
			SQLHelper.updatePrimaryKey(getSql(), zeile);
		}
		return tmp;
	}

	@Override
	public InventarTmp getInventarTmpById(User currentUser, Long id) {
		return getPojoById(id, InventarTmp.class);
	}

	/**
	 * Die Daten zur Zählliste; withDetails liefert ohne eigene Daten die des Inventarguts als
	 * Vorlage (ohne Id).
	 */
	@Override
	public InventarTmp getInventarTmpByZl(User currentUser, Zaehlliste zl, Boolean withDetails) {
		if (zl == null)
			return null;
		return inventarTmpOderVorlage(currentUser, zl.getMandant(), zl.getBuckr(), zl.getAbinummer(), zl.getGangnr(), zl.getNummer(), withDetails);
	}

	@Override
	public InventarTmp getInventarTmpByEl(User currentUser, Ergebnisliste el, Boolean withDetails) {
		if (el == null)
			return null;
		return inventarTmpOderVorlage(currentUser, el.getMandant(), el.getBuckr(), el.getAbinummer(), el.getGangnr(), el.getNummer(), withDetails);
	}

	@SneakyThrows
	private InventarTmp inventarTmpOderVorlage(User user, String mandant, String buckr, String abinummer, String gangnr, String nummer, Boolean withDetails) {
		// The stored capture comes first; without one and with withDetails, the item is converted
		// into a template without id and tied to this inventory and walk.
		InventarTmp tmp = ladeInventarTmp(mandant, buckr, abinummer, gangnr, nummer);
		if (tmp == null && Boolean.TRUE.equals(withDetails)) {
			Inventar inv = serviceProvider.getInventarService().getInventar(user, mandant, nummer);
			if (inv != null) {
				tmp = alsInventarTmp(inv);
				tmp.setAbinummer(abinummer);
				tmp.setGangnr(gangnr);
			}
		}
		return tmp;
	}

	@Override
	public InventarFotoTmp getFotoTmp(User user, InventarTmp invTmp) {
		return getInventarFotoTmpByKey(user, invTmp.getMandant(), invTmp.getBuckr(), invTmp.getAbinummer(), invTmp.getGangnr(), invTmp.getNummer());
	}

	/**
	 * Die Schlüsselteile kommen in fester Breite (aufgefüllt) und werden rechts gekürzt.
	 */
	@Override
	public InventarFotoTmp getInventarFotoTmpByKey(User currentUser, String mandant, String buckr, String abinummer, String gangnr, String nummer) {
		InventarFotoTmp foto = new InventarFotoTmp();
		foto.setMandant(Methods.trimRight(leer(mandant)));
		foto.setBuckr(Methods.trimRight(leer(buckr)));
		foto.setAbinummer(Methods.trimRight(leer(abinummer)));
		foto.setGangnr(Methods.trimRight(leer(gangnr)));
		foto.setNummer(Methods.trimRight(leer(nummer)));
		return SQLHelper.selectSearchKey(getSql(), foto, InventarFotoTmp.SKEY_MANDANT_BUCKR_ABINUMMER_GANGR_NUMMER);
	}

	/**
	 * Die Feldänderungen der Zählung (remote) gegenüber dem Inventargut (master).
	 */
	@SneakyThrows
	@Override
	public List<Hisdetail> getInventarTmpDiff(User user, InventarTmp master, InventarTmp remote) {
		// Both sides are converted to Inventar so the inventory service's diff applies, with
		// remote as the new and master as the old state.
		Inventar alt = alsInventar(master), neu = alsInventar(remote);
		return serviceProvider.getInventarService().getInventarDiff(neu, serviceProvider.getInventarService().getFreifelder(user, neu, Boolean.FALSE, Boolean.FALSE),
				alt, serviceProvider.getInventarService().getFreifelder(user, alt, Boolean.FALSE, Boolean.FALSE));
	}

	@SneakyThrows
	@Override
	public List<Freifeld> getFreifelder(User user, InventarTmp invTmp, Boolean nurSichtbare) {
		return serviceProvider.getInventarService().getFreifelder(user, alsInventar(invTmp), nurSichtbare, Boolean.FALSE);
	}

	/**
	 * Je Fremdschlüssel einer Neuerfassung des Mandanten die Inventar-Nrn., die ihn verwenden
	 * (Inventar und Neuerfassungen).
	 */
	@SneakyThrows
	@Override
	public Map<String, List<String>> getFremdschluesselVerwendung(User user, Mandant mandant) {
		Map<String, List<String>> result = new TreeMap<>();
		// Parameters in placeholder order: client for captures, "" to skip empty keys, client for
		// the inventarfremd part.
		List<Object> p = List.of(mandant.getMandant(), "", mandant.getMandant());
		// Union of capture numbers and of item numbers whose foreign key also occurs in a capture
		// of the client; the contains check drops numbers that repeat after trimming.
		ResultSet rs = getSql().executeQuery("select t.fremdschluessel, t.nummer from inventartmp t where t.mandant=? and t.fremdschluessel<>?"
				+ " union select f.fremdschluessel, f.nummer from inventarfremd f where f.mandant=? and f.fremdschluessel in (select fremdschluessel from inventartmp where mandant=f.mandant)"
				+ " order by 1, 2", p.toArray());
		try {
			while (rs.next()) {
				List<String> nummern = result.computeIfAbsent(rs.getString(1).trim(), k -> new ArrayList<>());
				if (!nummern.contains(rs.getString(2).trim()))
					nummern.add(rs.getString(2).trim());
			}
		} finally {
			getSql().close(rs);
		}
		return result;
	}

	// =====================================================================================
	// Auswertung
	// =====================================================================================

	@Override
	public List<Ergebnisliste> getErgebnisList(User user, AbiGang abiGang) {
		Bedingung b = new Bedingung().und("mandant=? and haushalt=? and abinummer=? and gangnr=?", abiGang.getMandant(), abiGang.getBuckr(), abiGang.getAbinummer(), abiGang.getGangnr());
		return liste(Ergebnisliste.class, "ergebnisliste", b, " order by nummer");
	}

	@Override
	public Ergebnisliste getErgebnislisteById(User user, Long id) {
		return getPojoById(id, Ergebnisliste.class);
	}

	@Override
	public Ergebnisliste getErgebnislisteByInvTmp(User user, InventarTmp invTmp) {
		// schluessel copies client, circle and inventory number from the capture; walk and number
		// complete the search key.
		Ergebnisliste e = schluessel(new Ergebnisliste(), invTmp);
		e.setGangnr(invTmp.getGangnr());
		e.setNummer(invTmp.getNummer());
		return SQLHelper.selectSearchKey(getSql(), e, Ergebnisliste.SKEY_MANDANT_BUCKR_ABINUMMER_NUMMER_GANGNR);
	}

	/**
	 * Die Ergebnisliste nach Inventar-Nr. gruppiert (Zeilen derselben Nummer aus mehreren Gängen
	 * bilden eine Gruppe), gefiltert nach mode (ERG_*), seitenweise nach der Gruppe von el,
	 * höchstens limit Gruppen (≤ 0: alle).
	 */
	@Override
	public List<List<Ergebnisliste>> getErgebnisliste(User user, AbiStamm inventurStamm, Ergebnisliste el, Integer mode, Integer limit) {
		// el is the last row of the previous page; the next page starts at the next number, so a
		// group never spans two pages.
		Bedingung b = ergebnisBedingung(inventurStamm, mode);
		if (el != null)
			b.und("e.nummer>?", el.getNummer());
		// LinkedHashMap keeps the SQL order of numbers and walks.
		Map<String, List<Ergebnisliste>> gruppen = new LinkedHashMap<>();
		@SuppressWarnings("unchecked")
		List<Ergebnisliste> zeilen = SQLHelper.selectAll(getSql(), "select" + SQLHelper.createSelectString("e", Ergebnisliste.class) + "from ergebnisliste e"
				+ " left join inventar i on i.mandant=e.mandant and i.nummer=e.nummer" + b + " order by e.nummer, e.gangnr", b.params, Ergebnisliste.class);
		for (Ergebnisliste e : zeilen) {
			// Stops once limit groups are full and a new number begins; further rows of a number
			// already included are still added. E.g. limit 2 with numbers 1, 1, 2, 3 gives [[1,
			// 1], [2]].
			if (limit != null && limit > 0 && gruppen.size() == limit && !gruppen.containsKey(e.getNummer()))
				break;
			gruppen.computeIfAbsent(e.getNummer(), k -> new ArrayList<>()).add(e);
		}
		return new ArrayList<>(gruppen.values());
	}

	@Override
	public Integer getErgebnislisteCount(User user, AbiStamm inventur, Integer mode) {
		Bedingung b = ergebnisBedingung(inventur, mode);
		return anzahl("select count(*) from ergebnisliste e left join inventar i on i.mandant=e.mandant and i.nummer=e.nummer" + b, b.params);
	}

	private static Bedingung ergebnisBedingung(AbiStamm stamm, Integer mode) {
		Bedingung b = new Bedingung().und("e.mandant=? and e.haushalt=? and e.abinummer=?", stamm.getMandant(), stamm.getBuckr(), stamm.getAbinummer());
		// Flag columns are compared with "X" in SQL, and coalesce counts NULL as not set.
		// ERG_OFFEN: neither done nor ignored; ERG_DIFFERENZEN: new, quantity 0, no item, or a
		// location differing from the item's; ERG_FERTIG: done and not ignored; ERG_IGNORIERT:
		// ignored.
		switch (mode == null ? ERG_ALLE : mode) {
		case ERG_OFFEN -> b.und("coalesce(e.chkfertig,'')<>? and coalesce(e.chkignore,'')<>?", "X", "X");
		case ERG_DIFFERENZEN -> b.und("(e.neu=? or e.menge=0 or i.id is null or coalesce(i.gebaeude,'')<>e.gebaeude or coalesce(i.etage,'')<>e.etage or coalesce(i.raum,'')<>e.raum)", "X");
		case ERG_FERTIG -> b.und("e.chkfertig=? and coalesce(e.chkignore,'')<>?", "X", "X");
		case ERG_IGNORIERT -> b.und("e.chkignore=?", "X");
		default -> { }
		}
		return b;
	}

	/**
	 * Anzahl der Ergebniszeilen, die weder fertig noch ignoriert sind.
	 */
	@Override
	public Integer checkInventur(User user, AbiStamm inv) throws ServiceException {
		AbiStamm stamm = ladeStamm(inv, inv.getAbinummer());
		if (stamm == null || stamm.getStatus() != 3)
			throw new ServiceValidationException("Inventur \"" + inv.getAbinummer() + "\" ist nicht im Status \"" + Const.inventurStatus[3] + "\".");
		return getErgebnislisteCount(user, stamm, ERG_OFFEN);
	}

	@Transactional
	@Override
	public void saveErgebnis(User user, List<Ergebnisliste> ergebnisListe) throws ServiceException {
		// Each row goes through setInventurZuordnung, so the first invalid row stops the loop.
		for (Ergebnisliste el : ergebnisListe)
			setInventurZuordnung(user, el);
	}

	/**
	 * Hält die Entscheidung zu einer Ergebniszeile fest: fertig (übernehmen), Abgangskennzeichen
	 * (A, U oder L, nur für nicht gefundene Inventargüter) mit Grund, ignorieren, Auswahl und
	 * Bemerkung der Nachbearbeitung.
	 */
	@Transactional
	@Override
	public Ergebnisliste setInventurZuordnung(User user, Ergebnisliste el) throws ServiceException {
		// Only an existing row, found by id, can be decided.
		Ergebnisliste e = el.getId() == null ? null : getPojoById(el.getId(), Ergebnisliste.class);
		if (e == null)
			throw new ServiceValidationException("Ergebniszeile " + el.getNummer() + " nicht vorhanden.");
		AbiStamm stamm = ladeStamm(e, e.getAbinummer());
		// Decisions are accepted only while the count has ended (status 3).
		if (stamm.getStatus() != 3)
			throw new ServiceValidationException("Inventur \"" + stamm.getAbinummer() + "\" ist " + Const.inventurStatus[stamm.getStatus()] + ", die Ergebnisliste kann nicht bearbeitet werden.");
		// The disposal flag is trimmed and upper-cased and must be A, U or L when given.
		String abgang = leer(el.getChkabgang()).trim().toUpperCase();
		if (!abgang.isEmpty() && !List.of("A", "U", "L").contains(abgang))
			throw new ServiceValidationException("Abgangskennzeichen \"" + abgang + "\" ungültig.", "chkabgang");
		// A flag is refused for new captures and for rows with a non-zero quantity.
		if (!abgang.isEmpty() && (Boolean.TRUE.equals(e.getNeu()) || e.getMenge() != null && e.getMenge().signum() != 0))
			throw new ServiceValidationException("Inventargut " + e.getNummer() + " wurde gefunden und kann nicht abgehen.", "chkabgang");
		// Marking a new capture done needs its captured data, which completion turns into an item.
		if (Boolean.TRUE.equals(el.getChkfertig()) && Boolean.TRUE.equals(e.getNeu())
				&& ladeInventarTmp(e.getMandant(), e.getBuckr(), e.getAbinummer(), e.getGangnr(), e.getNummer()) == null)
			throw new ServiceValidationException("Zum neuen Inventargut " + e.getNummer() + " fehlen die Daten.", "chkfertig");
		// Every decision field is replaced from the caller, with null flags taken as false and
		// null texts as "".
		e.setChkfertig(Boolean.TRUE.equals(el.getChkfertig()));
		e.setChkabgang(abgang);
		e.setChkignore(Boolean.TRUE.equals(el.getChkignore()));
		e.setChkauswahl(Boolean.TRUE.equals(el.getChkauswahl()));
		e.setGrundabgang(leer(el.getGrundabgang()));
		e.setNachbemerkung(leer(el.getNachbemerkung()));
		SQLHelper.updatePrimaryKey(getSql(), e);
		return e;
	}

	/**
	 * Setzt offene Ergebniszeilen automatisch auf fertig: gefundene Inventargüter (Neuerfassungen
	 * mit Daten) werden mit dem gezählten Standort übernommen; nicht gefundene, deren Abgangsgrund
	 * zu einem gewählten Grund paßt, gehen ab ("unbekannt" als ungeklärt U, sonst A).
	 */
	@Transactional
	@Override
	public Integer processAutoFertig(User user, AbiStamm abiStamm, Boolean verkaufen, Boolean unbekannt, Boolean verloren, Boolean verschrottet,
			Boolean entsorgt) throws DatabaseException {
		AbiStamm stamm = ladeStamm(abiStamm, abiStamm.getAbinummer());
		if (stamm == null || stamm.getStatus() != 3)
			throw new DatabaseException("Inventur \"" + abiStamm.getAbinummer() + "\" ist nicht im Status \"" + Const.inventurStatus[3] + "\".");
		// Chosen reasons as lower-case prefixes of the stored reason, checked in insertion order.
		// E.g. "Verschrottet im Lager" with verschrottet chosen matches "verschrott" and gets flag
		// A.
		Map<String, Boolean> gruende = new LinkedHashMap<>();
		gruende.put("verkauf", Boolean.TRUE.equals(verkaufen));
		gruende.put("unbekannt", Boolean.TRUE.equals(unbekannt));
		gruende.put("verloren", Boolean.TRUE.equals(verloren));
		gruende.put("verschrott", Boolean.TRUE.equals(verschrottet));
		gruende.put("entsorg", Boolean.TRUE.equals(entsorgt));
		int anzahl = 0;
		// All open rows at once, since no paging key and no limit are passed.
		for (List<Ergebnisliste> gruppe : getErgebnisliste(user, stamm, null, ERG_OFFEN, null)) {
			for (Ergebnisliste e : gruppe) {
				// Found rows are marked done, except new captures that still lack data.
				if (e.getMenge() != null && e.getMenge().signum() != 0) {
					if (Boolean.TRUE.equals(e.getNeu()) && ladeInventarTmp(e.getMandant(), e.getBuckr(), e.getAbinummer(), e.getGangnr(), e.getNummer()) == null)
						continue;
				} else {
					String grund = leer(e.getGrundabgang()).trim().toLowerCase();
					String treffer = gruende.entrySet().stream().filter(g -> g.getValue() && grund.startsWith(g.getKey())).map(Map.Entry::getKey).findFirst().orElse(null);
					// Not-found rows stay open if they are new captures or no chosen reason
					// matches.
					if (Boolean.TRUE.equals(e.getNeu()) || treffer == null)
						continue;
					e.setChkabgang(treffer.equals("unbekannt") ? "U" : "A");
				}
				e.setChkfertig(Boolean.TRUE);
				// Validation errors from the update are passed on as DatabaseException.
				try {
					SQLHelper.updatePrimaryKey(getSql(), e);
				} catch (ServiceValidationException x) {
					throw new DatabaseException(x);
				}
				anzahl++;
			}
		}
		return anzahl;
	}

	@Override
	public List<InventarTmp> getIgnorierteNeuerfassungen(User user, AbiStamm inventurStamm, InventarTmp inventarTmp, int limit) throws ServiceException {
		// Keyset paging over walk and number with inventarTmp as the last row; the join keeps
		// captures whose result row is new and ignored.
		List<String> order = List.of("gangnr", "nummer");
		Bedingung b = ignoriertBedingung(inventurStamm);
		if (inventarTmp != null)
			b.und(SQLHelper.buildTokenWhere("t", inventarTmp, order).toString(), SQLHelper.buildTokenParams(inventarTmp, order).toArray());
		return SQLHelper.selectAll(getSql(), "select" + getSql().getSelectPrefix(limit) + SQLHelper.createSelectString("t", InventarTmp.class) + "from inventartmp t"
				+ " inner join ergebnisliste e on e.mandant=t.mandant and e.haushalt=t.haushalt and e.abinummer=t.abinummer and e.gangnr=t.gangnr and e.nummer=t.nummer"
				+ b + getSql().getSelectSuffix(SQLHelper.getOrderString("t", order), limit), b.params, InventarTmp.class);
	}

	@Override
	public Integer getIgnorierteNeuerfassungenCount(User user, AbiStamm inventurStamm) {
		Bedingung b = ignoriertBedingung(inventurStamm);
		return anzahl("select count(*) from inventartmp t inner join ergebnisliste e on e.mandant=t.mandant and e.haushalt=t.haushalt"
				+ " and e.abinummer=t.abinummer and e.gangnr=t.gangnr and e.nummer=t.nummer" + b, b.params);
	}

	private static Bedingung ignoriertBedingung(AbiStamm stamm) {
		return new Bedingung().und("t.mandant=? and t.haushalt=? and t.abinummer=? and e.neu=? and e.chkignore=?", stamm.getMandant(), stamm.getBuckr(), stamm.getAbinummer(), "X", "X");
	}

	/**
	 * Zählstand je Gang und gesamt (Gang-Nr. 999). Eröffnet: nur die Zahl der gesperrten
	 * Inventargüter; gestartet: aus den Zähllisten; ab "Zählung beendet": aus der Ergebnisliste.
	 */
	@Override
	public List<AbiStatistik> getInventurStatistik(User user, AbiStamm inventurStamm) {
		// No status check: status 0 and 1 produce no walk rows, only the total.
		AbiStamm stamm = ladeStamm(inventurStamm, inventurStamm.getAbinummer());
		Map<String, AbiStatistik> jeGang = new TreeMap<>();
		AbiStatistik gesamt = statistik(stamm, GANG_GESAMT);
		if (stamm.getStatus() == 2) {
			Map<String, Raumliste> raeume = new TreeMap<>();
			for (AbiGang gang : ladeGaenge(stamm)) {
				jeGang.put(gang.getGangnr(), statistik(stamm, gang.getGangnr()));
				for (Raumliste r : ladeRaeume(gang))
					raeume.put(r.getGangnr() + "|" + r.getStandort1() + "|" + r.getStandort2() + "|" + r.getStandort3(), r);
			}
			for (Zaehlliste z : SQLHelper.<Zaehlliste>selectAllSearchKey(getSql(), schluessel(new Zaehlliste(), stamm), Zaehlliste.SKEY_MANDANT_BUCKR_ABINUMMER)) {
				AbiStatistik s = jeGang.computeIfAbsent(z.getGangnr(), g -> statistik(stamm, g));
				boolean gefunden = z.getIstmenge() != null && z.getIstmenge().signum() != 0;
				// New captures count only as new. Other rows count as expected, then counted or
				// not: counted with 0 gives anzex, at the expected place anzready, elsewhere
				// anznotready. Uncounted rows whose expected room is finished (3) also count as
				// anzunknown.
				if (Boolean.TRUE.equals(z.getNeu())) {
					s.setAnznew(s.getAnznew() + 1);
				} else {
					s.setAnzig(s.getAnzig() + 1);
					if (gezaehlt(z)) {
						s.setAnzcounted(s.getAnzcounted() + 1);
						if (!gefunden)
							s.setAnzex(s.getAnzex() + 1);
						else if (gleicherOrt(z))
							s.setAnzready(s.getAnzready() + 1);
						else
							s.setAnznotready(s.getAnznotready() + 1);
					} else {
						s.setAnznotcounted(s.getAnznotcounted() + 1);
						Raumliste r = raeume.get(z.getGangnr() + "|" + z.getSollstandort1() + "|" + z.getSollstandort2() + "|" + z.getSollstandort3());
						if (r != null && r.getStatus() == 3)
							s.setAnzunknown(s.getAnzunknown() + 1);
					}
				}
			}
		} else if (stamm.getStatus() >= 3) {
			// From status 3 on, the result rows are counted, ignored rows included and counted
			// separately.
			for (Ergebnisliste e : SQLHelper.<Ergebnisliste>selectAllSearchKey(getSql(), schluessel(new Ergebnisliste(), stamm), Ergebnisliste.SKEY_MANDANT_BUCKR_ABINUMMER)) {
				AbiStatistik s = jeGang.computeIfAbsent(e.getGangnr(), g -> statistik(stamm, g));
				boolean ignoriert = Boolean.TRUE.equals(e.getChkignore());
				if (Boolean.TRUE.equals(e.getNeu())) {
					s.setAnznew(s.getAnznew() + 1);
					if (ignoriert)
						s.setAnzignorednew(s.getAnzignorednew() + 1);
					continue;
				}
				s.setAnzig(s.getAnzig() + 1);
				if (ignoriert)
					s.setAnzignored(s.getAnzignored() + 1);
				if (e.getMenge() != null && e.getMenge().signum() != 0)
					s.setAnzcounted(s.getAnzcounted() + 1);
				else
					s.setAnznotcounted(s.getAnznotcounted() + 1);
				if (Boolean.TRUE.equals(e.getChkfertig()))
					s.setAnzready(s.getAnzready() + 1);
				else if (!ignoriert)
					s.setAnznotready(s.getAnznotready() + 1);
				// A disposal flag counts as anzex; a not-found row that is neither done nor
				// ignored counts as unexplained.
				if (!leer(e.getChkabgang()).isBlank())
					s.setAnzex(s.getAnzex() + 1);
				else if ((e.getMenge() == null || e.getMenge().signum() == 0) && !ignoriert && !Boolean.TRUE.equals(e.getChkfertig()))
					s.setAnzunexplained(s.getAnzunexplained() + 1);
			}
		}
		// The total sums the walk figures; anzig is replaced below at status 1 and 2.
		for (AbiStatistik s : jeGang.values()) {
			gesamt.setAnzig(gesamt.getAnzig() + s.getAnzig());
			gesamt.setAnzcounted(gesamt.getAnzcounted() + s.getAnzcounted());
			gesamt.setAnznotcounted(gesamt.getAnznotcounted() + s.getAnznotcounted());
			gesamt.setAnzready(gesamt.getAnzready() + s.getAnzready());
			gesamt.setAnznotready(gesamt.getAnznotready() + s.getAnznotready());
			gesamt.setAnzunknown(gesamt.getAnzunknown() + s.getAnzunknown());
			gesamt.setAnznew(gesamt.getAnznew() + s.getAnznew());
			gesamt.setAnzex(gesamt.getAnzex() + s.getAnzex());
			gesamt.setAnzunexplained(gesamt.getAnzunexplained() + s.getAnzunexplained());
			gesamt.setAnzignored(gesamt.getAnzignored() + s.getAnzignored());
			gesamt.setAnzignorednew(gesamt.getAnzignorednew() + s.getAnzignorednew());
		}
		// At status 1 and 2 the total expected is the number of all locked items, including items
		// no room covered; at status 1 the per-walk list is empty.
		if (stamm.getStatus() == 1 || stamm.getStatus() == 2) {
			// gesamt: alle gesperrten Inventargüter, auch die ohne Zählliste
			Bedingung b = new Bedingung().buckr(null, stamm).und("abinummer=?", stamm.getAbinummer());
			gesamt.setAnzig(anzahl("select count(*) from inventar" + b, b.params));
		}
		// Walks in gangnr order, the total (GANG_GESAMT) last.
		List<AbiStatistik> result = new ArrayList<>(jeGang.values());
		result.add(gesamt);
		return result;
	}

	/**
	 * Returns a zeroed statistics row for one walk so that the counters can be incremented without
	 * null checks.
	 */
	private static AbiStatistik statistik(AbiStamm stamm, String gangnr) {
		AbiStatistik s = new AbiStatistik();
		s.setMandant(stamm.getMandant());
		s.setBuckr(stamm.getBuckr());
		s.setAbinummer(stamm.getAbinummer());
		s.setGangnr(gangnr);
		s.setAnzig(0);
		s.setAnzcounted(0);
		s.setAnznotcounted(0);
		s.setAnzready(0);
		s.setAnznotready(0);
		s.setAnzunknown(0);
		s.setAnznew(0);
		s.setAnzex(0);
		s.setAnzunexplained(0);
		s.setAnzignored(0);
		s.setAnzignorednew(0);
		return s;
	}

	// =====================================================================================
	// Übersichten
	// =====================================================================================

	@Override
	public List<AbiUebersicht> getInventurUebersicht(User user, AbiStamm inventur) throws DatabaseException {
		Bedingung b = new Bedingung().und("mandant=? and buckr=? and abinummer=?", inventur.getMandant(), inventur.getBuckr(), inventur.getAbinummer());
		return liste(AbiUebersicht.class, "abiuebersicht_view", b, " order by standort1, standort2, standort3, gangnr");
	}

	/**
	 * Inventuren je Standort. suchbegriff sucht im Inventurleiter, modus ist ein Index in
	 * Const.INVENTUR_FILTER_STATI_LIST (mit, mit laufenden, mit fertigen, ohne Inventuren),
	 * gangStatus und raumStatus filtern nach Const.gangStatus und Const.raumStatus; seitenweise nach
	 * uebersicht, höchstens limit Zeilen (≤ 0: alle).
	 */
	@Override
	public List<AbiUebersicht> getInventurUebersicht(User user, Buchungskreis buchungskreis, String suchbegriff, Integer modus, String zyklus, Integer jahr,
			Integer gangStatus, Integer raumStatus, AbiUebersicht uebersicht, Integer limit) {
		List<String> order = List.of("standort1", "standort2", "standort3", "abinummer", "gangnr");
		Bedingung b = uebersichtBedingung(buchungskreis, suchbegriff, modus, zyklus, jahr, gangStatus, raumStatus);
		if (uebersicht != null)
			b.und(SQLHelper.buildTokenWhere(uebersicht, order).toString(), SQLHelper.buildTokenParams(uebersicht, order).toArray());
		int max = limit == null ? -1 : limit;
		return SQLHelper.selectAll(getSql(), "select" + getSql().getSelectPrefix(max) + SQLHelper.createSelectString(AbiUebersicht.class)
				+ "from " + uebersichtQuelle(modus) + b + getSql().getSelectSuffix(SQLHelper.getOrderString(order), max), b.params, AbiUebersicht.class);
	}

	@Override
	public Integer getInventurUebersichtCount(User user, Buchungskreis buchungskreis, String suchbegriff, Integer modus, String zyklus, Integer jahr,
			Integer gangStatus, Integer raumStatus) throws DatabaseException {
		Bedingung b = uebersichtBedingung(buchungskreis, suchbegriff, modus, zyklus, jahr, gangStatus, raumStatus);
		return anzahl("select count(*) from " + uebersichtQuelle(modus) + b, b.params);
	}

	/** "ohne Inventuren": die Räume, die in keiner Raumliste stehen, in der Form der Übersicht */
	private static String uebersichtQuelle(Integer modus) {
		// For "ohne Inventuren" a derived table of rooms without any room row, shaped like the
		// view with empty numbers and zero statuses, so the same select and order apply.
		if (!Objects.equals(modus, Const.INVENTUR_FILTER_STATI_OHNE_INVENTUREN))
			return "abiuebersicht_view";
		return "(select r.mandant, r.haushalt as buckr, r.gebaeude as standort1, r.etage as standort2, r.raum as standort3, '' as abinummer, '' as gangnr,"
				+ " '' as zyklus, '' as inventurleiter, '' as resourceid, 0 as abistatus, 0 as gangstatus, 0 as standortstatus from raeume r"
				+ " where not exists (select 1 from raumliste l where l.mandant=r.mandant and l.haushalt=r.haushalt and l.gebaeude=r.gebaeude and l.etage=r.etage and l.raum=r.raum)) u";
	}

	/**
	 * The client always filters, and the booking circle unless it is "0000"; "ohne Inventuren"
	 * stops there because the derived table has only empty or zero values in the other columns.
	 */
	private static Bedingung uebersichtBedingung(Buchungskreis bk, String suchbegriff, Integer modus, String zyklus, Integer jahr, Integer gangStatus, Integer raumStatus) {
		Bedingung b = new Bedingung().und("mandant=?", bk.getMandant());
		if (!"0000".equals(bk.getBuckr()))
			b.und("buckr=?", bk.getBuckr());
		if (Objects.equals(modus, Const.INVENTUR_FILTER_STATI_OHNE_INVENTUREN))
			return b;
		if (suchbegriff != null && !suchbegriff.isBlank())
			b.und("upper(inventurleiter) like ?", "%" + suchbegriff.trim().toUpperCase() + "%");
		if (Objects.equals(modus, Const.INVENTUR_FILTER_STATI_MIT_LAUFENDEN_INVENTUREN))
			b.und("abistatus<4");
		if (Objects.equals(modus, Const.INVENTUR_FILTER_STATI_MIT_FERTIGEN_INVENTUREN))
			b.und("abistatus=4");
		if (zyklus != null && !zyklus.isBlank())
			b.und("zyklus=?", zyklus);
		if (jahr != null)
			b.und("abinummer like ?", jahr + "%");
		if (gangStatus != null)
			b.und("gangstatus=?", gangStatus);
		if (raumStatus != null)
			b.und("standortstatus=?", raumStatus);
		return b;
	}

	/**
	 * Die Geräte (resourceid) der gestarteten Inventuren mit noch offenen Gängen, für die
	 * Übergabe an einen Laptop.
	 */
	@Override
	public List<String> getExportInventurGeraeteList(User user, Buchungskreis buckr) throws DatabaseException {
		// Devices of walks not yet finished (status below 2) in started inventories, non-empty,
		// distinct and sorted.
		Bedingung b = new Bedingung().buckr("g", buckr).und("a.status=2 and g.status<2 and g.resourceid is not null and g.resourceid<>?", "");
		return strings("select distinct g.resourceid from gangliste g inner join abistamm a on a.mandant=g.mandant and a.haushalt=g.haushalt and a.abinummer=g.abinummer"
				+ b + " order by 1", b.params);
	}

	// =====================================================================================
	// Hilfsfunktionen
	// =====================================================================================

	private AbiStamm ladeStamm(MaBu mabu, String abinummer) {
		// Client and circle come from any MaBu, such as a master, walk, area or capture; the
		// number is set here because schluessel does not copy it for an AbiStamm target.
		AbiStamm s = schluessel(new AbiStamm(), mabu);
		s.setAbinummer(abinummer);
		return SQLHelper.selectSearchKey(getSql(), s, AbiStamm.SKEY_MANDANT_BUCKR_ABINUMMER);
	}

	private AbiGang ladeGang(MaBu mabu, String abinummer, String gangnr) {
		AbiGang g = schluessel(new AbiGang(), mabu);
		g.setAbinummer(abinummer);
		g.setGangnr(gangnr);
		return SQLHelper.selectSearchKey(getSql(), g, AbiGang.SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR);
	}

	private List<AbiGang> ladeGaenge(AbiStamm stamm) {
		Bedingung b = new Bedingung().und("mandant=? and haushalt=? and abinummer=?", stamm.getMandant(), stamm.getBuckr(), stamm.getAbinummer());
		return liste(AbiGang.class, "gangliste", b, " order by gangnr");
	}

	private List<AbiBereich> ladeBereiche(AbiStamm stamm) {
		Bedingung b = new Bedingung().und("mandant=? and haushalt=? and abinummer=?", stamm.getMandant(), stamm.getBuckr(), stamm.getAbinummer());
		return liste(AbiBereich.class, "abibereich", b, " order by bernummer");
	}

	private List<Raumliste> ladeRaeume(AbiGang gang) {
		Bedingung b = new Bedingung().und("mandant=? and haushalt=? and abinummer=? and gangnr=?", gang.getMandant(), gang.getBuckr(), gang.getAbinummer(), gang.getGangnr());
		return liste(Raumliste.class, "raumliste", b, " order by gebaeude, etage, raum");
	}

	private Raumliste ladeRaum(AbiGang gang, String s1, String s2, String s3) {
		Bedingung b = new Bedingung().und("mandant=? and haushalt=? and abinummer=? and gangnr=?", gang.getMandant(), gang.getBuckr(), gang.getAbinummer(), gang.getGangnr())
				.standort("", s1, s2, s3);
		// The first room row at the exact location, or null.
		List<Raumliste> r = liste(Raumliste.class, "raumliste", b, "");
		return r.isEmpty() ? null : r.getFirst();
	}

	private Zaehlliste ladeZeile(String mandant, String buckr, String abinummer, String gangnr, String nummer) {
		Zaehlliste z = new Zaehlliste();
		z.setMandant(mandant);
		z.setBuckr(buckr);
		z.setAbinummer(abinummer);
		z.setGangnr(gangnr);
		z.setNummer(nummer);
		return SQLHelper.selectSearchKey(getSql(), z, Zaehlliste.SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER);
	}

	private InventarTmp ladeInventarTmp(String mandant, String buckr, String abinummer, String gangnr, String nummer) {
		InventarTmp t = new InventarTmp();
		t.setMandant(mandant);
		t.setBuckr(buckr);
		t.setAbinummer(abinummer);
		t.setGangnr(gangnr);
		t.setNummer(nummer);
		return SQLHelper.selectSearchKey(getSql(), t, InventarTmp.SKEY_MANDANT_BUCKR_ABINUMMER_GANGNR_NUMMER);
	}

	/** Der Gang muß zu einer gestarteten Inventur gehören */
	private AbiStamm pruefeGestartet(AbiGang gang) throws ServiceValidationException {
		AbiStamm stamm = ladeStamm(gang, gang.getAbinummer());
		if (stamm == null || stamm.getStatus() != 2)
			throw new ServiceValidationException("Inventur \"" + gang.getAbinummer() + "\" ist nicht gestartet.");
		return stamm;
	}

	/** Gezählt werden darf nur in einem nicht beendeten Gang einer gestarteten Inventur */
	private AbiGang pruefeZaehlbar(MaBu mabu, String gangnr) throws ServiceValidationException {
		// Only count rows and room rows are expected; the inventory number is read from whichever
		// type was passed.
		String abinummer = mabu instanceof Zaehlliste z ? z.getAbinummer() : ((Raumliste) mabu).getAbinummer();
		AbiGang gang = ladeGang(mabu, abinummer, gangnr);
		if (gang == null)
			throw new ServiceValidationException("Gang \"" + gangnr + "\" der Inventur \"" + abinummer + "\" nicht vorhanden.");
		pruefeGestartet(gang);
		if (gang.getStatus() >= 2)
			throw new ServiceValidationException("Gang " + gangnr + " ist " + Const.gangStatus[gang.getStatus()] + ".");
		return gang;
	}

	/** Eine Zählliste-Zeile zum Inventargut: Soll-Standort und -Menge aus dem Inventar, ungezählt */
	private static Zaehlliste neueZeile(AbiGang gang, Inventar inv) {
		// The label is cut to 50 characters and a null item quantity becomes zero.
		Zaehlliste z = zeilenKopf(gang, inv.getNummer());
		z.setFremdschluessel(leer(inv.getFremdschluessel()));
		z.setBezeichnung(Methods.truncate(leer(inv.getBez()), 50));
		z.setSollstandort1(leer(inv.getStandort1()));
		z.setSollstandort2(leer(inv.getStandort2()));
		z.setSollstandort3(leer(inv.getStandort3()));
		z.setSollmenge(inv.getMenge() == null ? NULL : inv.getMenge());
		z.setEinheit(leer(inv.getEinheit()));
		z.setNeu(Boolean.FALSE);
		return z;
	}

	/** Eine Zählliste-Zeile für eine Neuerfassung (ohne Inventargut) */
	private static Zaehlliste neueZeile(AbiGang gang, Zaehlliste vorlage) {
		Zaehlliste z = zeilenKopf(gang, vorlage.getNummer());
		z.setFremdschluessel(leer(vorlage.getFremdschluessel()));
		z.setBezeichnung(leer(vorlage.getBezeichnung()));
		z.setSollstandort1("");
		z.setSollstandort2("");
		z.setSollstandort3("");
		z.setSollmenge(NULL);
		z.setEinheit(leer(vorlage.getEinheit()));
		z.setNeu(Boolean.TRUE);
		return z;
	}

	private static Zaehlliste zeilenKopf(AbiGang gang, String nummer) {
		Zaehlliste z = new Zaehlliste();
		z.setMandant(gang.getMandant());
		z.setBuckr(gang.getBuckr());
		z.setAbinummer(gang.getAbinummer());
		z.setGangnr(gang.getGangnr());
		z.setNummer(nummer);
		z.setIststandort1("");
		z.setIststandort2("");
		z.setIststandort3("");
		z.setIstmenge(NULL);
		z.setUserid("");
		z.setBemerkung1("");
		z.setBemerkung2("");
		z.setWithfoto(Boolean.FALSE);
		return z;
	}

	/**
	 * Counted means a timestamp is set; ERFASSUNGLOESCHEN clears it again.
	 */
	private static boolean gezaehlt(Zaehlliste z) {
		return z.getZeitstempel() != null;
	}

	private static boolean gleicherOrt(Zaehlliste z) {
		// Exact comparison of the three parts with null taken as "", so padding differences count
		// as another place.
		return leer(z.getSollstandort1()).equals(leer(z.getIststandort1())) && leer(z.getSollstandort2()).equals(leer(z.getIststandort2()))
				&& leer(z.getSollstandort3()).equals(leer(z.getIststandort3()));
	}

	@SneakyThrows
	private static Inventar alsInventar(InventarTmp tmp) {
		// Converts through PojoHelper's JSON form; the id is cleared so the result can be inserted
		// as a new row.
		Inventar inv = (Inventar) PojoHelper.json2pojo(Inventar.class, PojoHelper.pojo2json(tmp));
		inv.setId(null);
		return inv;
	}

	@SneakyThrows
	private static InventarTmp alsInventarTmp(Inventar inv) {
		InventarTmp tmp = (InventarTmp) PojoHelper.json2pojo(InventarTmp.class, PojoHelper.pojo2json(inv));
		tmp.setId(null);
		return tmp;
	}

	/** Mandant und Buchungskreis übernehmen */
	private static <T extends MaBu> T schluessel(T pojo, MaBu von) {
		// Client and circle are always copied; the inventory number only for the source and target
		// pairs below, so other callers set it themselves.
		pojo.setMandant(von.getMandant());
		pojo.setBuckr(von.getBuckr());
		if (von instanceof AbiStamm s) {
			if (pojo instanceof Zaehlliste z) z.setAbinummer(s.getAbinummer());
			if (pojo instanceof Ergebnisliste e) e.setAbinummer(s.getAbinummer());
			if (pojo instanceof AbiBereich b) b.setAbinummer(s.getAbinummer());
		}
		if (von instanceof AbiGang g && pojo instanceof Raumliste r)
			r.setAbinummer(g.getAbinummer());
		if (von instanceof InventarTmp t) {
			if (pojo instanceof InventarFotoTmp f) f.setAbinummer(t.getAbinummer());
			if (pojo instanceof Ergebnisliste e) e.setAbinummer(t.getAbinummer());
		}
		return pojo;
	}

	private static String ortText(String s1, String s2, String s3) {
		return "[" + leer(s1).trim() + "-" + leer(s2).trim() + "-" + leer(s3).trim() + "]";
	}

	private static String leer(String s) {
		return s == null ? "" : s;
	}

	private static Timestamp heute() {
		// Midnight of the current local date.
		return Timestamp.valueOf(java.time.LocalDate.now().atStartOfDay());
	}

	private static void fortschritt(ProgressListener pl, String text, int pos, int max) {
		if (pl != null)
			pl.onProgress(text, pos, max);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> liste(Class<T> clazz, String quelle, Bedingung b, String rest) {
		// The query is "select" + column list + "from " + quelle + conditions + rest; callers pass
		// rest as "" or as text beginning with " order by".
		return SQLHelper.selectAll(getSql(), "select" + SQLHelper.createSelectString(clazz) + "from " + quelle + b + rest, b.params, clazz);
	}

	private int ausfuehren(String stmt, Object... params) {
		return SQLHelper.executeUpdate(getSql(), stmt, params);
	}

	/**
	 * Returns the first column of the first row, or 0 without a row; SQL and parse errors are
	 * rethrown unchecked.
	 */
	private int anzahl(String stmt, List<Object> params) {
		try {
			ResultSet rs = getSql().executeQuery(stmt, params.toArray());
			try {
				return rs.next() ? rs.getInt(1) : 0;
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException | ParseException e) {
			throw new SQLRuntimeException(e);
		}
	}

	/**
	 * Collects the first column of every row, trimmed.
	 */
	private List<String> strings(String stmt, List<Object> params) {
		List<String> result = new ArrayList<>();
		try {
			ResultSet rs = getSql().executeQuery(stmt, params.toArray());
			try {
				while (rs.next())
					result.add(rs.getString(1).trim());
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException | ParseException e) {
			throw new SQLRuntimeException(e);
		}
		return result;
	}

	/**
	 * Sammelt die Bedingungen einer Abfrage mit ihren Parametern; toString() liefert " where ...".
	 */
	private static class Bedingung {
		private final StringBuilder sql = new StringBuilder();
		private final List<Object> params = new ArrayList<>();

		Bedingung und(String bedingung, Object... werte) {
			// The first condition opens with " where ", later ones with " and "; parameters are
			// appended in the same order as their placeholders.
			sql.append(sql.length() == 0 ? " where " : " and ").append(bedingung);
			params.addAll(Arrays.asList(werte));
			return this;
		}

		Bedingung in(String spalte, Collection<?> werte) {
			// One placeholder per value; e.g. three statuses give "status in (?,?,?)".
			return und(spalte + " in (" + werte.stream().map(w -> "?").collect(Collectors.joining(",")) + ")", werte.toArray());
		}

		/** Mandant, beim Buchungskreis "0000" alle Buchungskreise des Mandanten */
		Bedingung buckr(String alias, MaBu bk) {
			String a = alias == null ? "" : alias + ".";
			und(a + "mandant=?", bk.getMandant());
			if (!"0000".equals(bk.getBuckr()))
				und(a + "haushalt=?", bk.getBuckr());
			return this;
		}

		/** Standort, leere Teile auch als NULL */
		Bedingung standort(String alias, String s1, String s2, String s3) {
			// alias is prepended to the column names as given, so it must end with "." or be "".
			return und("coalesce(" + alias + "gebaeude,'')=? and coalesce(" + alias + "etage,'')=? and coalesce(" + alias + "raum,'')=?", leer(s1), leer(s2), leer(s3));
		}

		@Override
		public String toString() {
			return sql.toString();
		}
	}
}
