/*
 * Stores, validates and serves FreifeldDef records for a Mandant and Buchungskreis, and turns them
 * into Freifeld objects bound to a Rubrik. Both save paths first normalise a copy with
 * cleanUpFreifeldDef, then run validateFreifeldDef, then insert or update. After that they push
 * the shared settings onto same-named records and write a journal entry. Read methods are cached
 * in the FREIFELDDEF cache, and every write method clears that whole cache, so reads never outlive
 * a change made through this service. The bulk import saves record by record without formula
 * checks and then checks formulas once per Buchungskreis over the resulting set.
 */
package de.ixnovo.Kai.server.services.freifeldDefService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.PojoConverter;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.freeItems.FormelFunctionsNG;
import de.ixnovo.Kai.freeItems.FormelParserNG;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreifeldException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.comparator.FreifeldDefComparator;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
@CacheConfig(cacheNames = {"FREIFELDDEF"})
public class FreifeldDefServiceImpl extends AbstractKaiServiceImpl implements
		FreifeldDefService {

	@Override
	@Cacheable
	public FreifeldDef getFreifeldDefById(final User user, final Long id) {
		// Spring's default cache key is built from all parameters, so the same id requested by
		// different users gives separate cache entries.
		return getPojoById(id, FreifeldDef.class);
	}

	@Override
	@Cacheable
	public FreifeldDef getFreifeldDef(final User user, final FreifeldDef key) {
		// Matches one record through the search key SKEY_MANDANT_BUCKR_HT_UT_NAME, reading the
		// match values from the fields of the key object; saveFreifeldDefList uses this to find an
		// existing id.
		return SQLHelper.<FreifeldDef>selectSearchKey (getSql (), key, "SKEY_MANDANT_BUCKR_HT_UT_NAME");
	}

	@Override
	@WebCacheMethod
	@Cacheable
	public List<FreifeldDef> getAllFreifeldDef(
			User user,
			@WebCacheParam Buchungskreis buchungskreis,
			final boolean withZero) {
		// withZero is passed straight to getAllPojos; callers in this class pass true, or pass
		// !buckr.equals("0000") so the flag is false only for Buchungskreis 0000.
		return getAllPojos(buchungskreis, FreifeldDef.class, withZero);
	}



	private static String createFfdFilterSignature(FreifeldDef ffd) {
		// Sort signature of fixed-width parts, padded to 3, 3, 4 and 8 in the order haupttyp,
		// untertyp, buckr, name; it decides which record wins when several share a name.
		return B2Convert.padRight(ffd.getHaupttyp(), 3) + B2Convert.padRight(ffd.getUntertyp(), 3) + B2Convert.padRight(ffd.getBuckr(), 4) + B2Convert.padRight(ffd.getName(), 8);
	}

	@Override
	@Cacheable
	public List<FreifeldDef> getAllFreifeldDef(
			User user,
			Buchungskreis buchungskreis,
			HauptTyp haupttyp,
			UnterTyp untertyp,
			final boolean withZero) {

		// Reversed comparison (fd2 against fd1) sorts signatures in descending order, so among
		// records with one name the one with the highest signature comes first.
		final Comparator<FreifeldDef> comparator = (fd1, fd2) -> createFfdFilterSignature(fd2).compareTo(createFfdFilterSignature(fd1));

		// With no haupttyp filter every record passes. Otherwise a record passes if its haupttyp
		// is empty, or if its haupttyp matches and its untertyp is empty, equal, or untertyp is
		// null. Example for filter A/B: records ""/"", A/"" and A/B pass, while A/C and C/"" are
		// dropped. getHaupttyp() and getUntertyp() must not be null, which saveFreifeldDef ensures
		// by storing "".
		final Map<String, FreifeldDef> filteredFfd = getAllPojos(buchungskreis, FreifeldDef.class, withZero).stream()
				.filter(ffd -> haupttyp == null || ((ffd.getHaupttyp().isEmpty()
						|| (haupttyp.getHaupttyp().equals(ffd.getHaupttyp())
								&& (untertyp == null || ffd.getUntertyp().isEmpty() || untertyp.getUntertyp().equals(ffd.getUntertyp())))
						)))
				.sorted(comparator)
				.collect(Collectors.toMap(FreifeldDef::getName, Function.identity(), (x, i) -> x, TreeMap::new));

		// The TreeMap keyed by name keeps only the first record per name in sorted order (merge
		// (x, i) -> x), and the list comes back in ascending name order.
		return new ArrayList<>(filteredFfd.values());
	}

	// Builds the full set of records the Buchungskreis would hold after an import and runs the
	// formula parser over all of them, so a formula that refers to a missing field fails. A
	// FreifeldException is rethrown as a ServiceValidationException on field "formel".
	private void checkFreifeldDef(
			final User user,
			final Buchungskreis buchungskreis,
			final ImportMode importMode,
			final List<FreifeldDef> freifeldDefs
	) throws ServiceValidationException {
		try {
			// TreeSet ordered by FreifeldDefComparator, so two records the comparator treats as
			// equal count once.
			Set<FreifeldDef> ffds = new TreeSet<>(FreifeldDefComparator.getInstance());

			if (importMode == ImportMode.DELETE) {
				// DELETE mode starts from the stored records and removes the given ones, leaving
				// those that remain.
				ffds.addAll(serviceProvider.getFreifeldDefService().getAllFreifeldDef(user,buchungskreis,!buchungskreis.getBuckr().equals("0000")));
				ffds.removeAll(freifeldDefs);

			} else {
				// The given records are added before the stored ones; TreeSet.addAll does not
				// replace an element already present, so an incoming record takes precedence over
				// a stored one the comparator treats as equal.
				ffds.addAll(freifeldDefs);
				ffds.addAll(serviceProvider.getFreifeldDefService().getAllFreifeldDef(user,buchungskreis,!buchungskreis.getBuckr().equals("0000")));
			}

			if (!ffds.isEmpty()) {
				// Each Freifeld is created without a Rubrik. On a duplicate name the later record
				// in comparator order is kept (merge (x, i) -> i).
				Map<String, Freifeld> freifelder = ffds.stream()
						.collect(Collectors.toMap(FreifeldDef::getName, ffd -> new Freifeld(ffd, null), (x, i) -> i, TreeMap::new));
				FormelParserNG.checkFormel(null, freifelder, null, new FormelFunctionsNG(serviceProvider, user, buchungskreis));
			}

		} catch (FreifeldException ex) {
			throw new ServiceValidationException(ex.getMessage(), ex, "formel");
		}
	}

	@Override
	@Transactional
	@OldCacheEvict
	@CacheEvict(allEntries = true)
	public FreifeldDef saveFreifeldDef(final User user, final FreifeldDef freifeldDef, final boolean checkFormula) throws ServiceException {
		// insert defaults to true and is set from the id before writing; oldFreifeldDef stays null
		// for inserts and is the journal's before-image for updates.
		FreifeldDef oldFreifeldDef=null;
		boolean insert=true;

		// All later steps, including the return value, use the object returned by
		// cleanUpFreifeldDef, so validation sees the normalised fields.
		final FreifeldDef freifeldDef2 = cleanUpFreifeldDef(freifeldDef);

		// Pre-Validation
		final List<FreifeldDef> alignedFreifelder = validateFreifeldDef (user, freifeldDef2, ValidateMode.SAVE, checkFormula);

		// An update needs an existing record with that id; otherwise a validation error on "name"
		// is raised before anything is written.
		if (freifeldDef2.getId() != null) {
			oldFreifeldDef = serviceProvider.getFreifeldDefService().getFreifeldDefById(user, freifeldDef2.getId());
			if (oldFreifeldDef == null)
				throw new ServiceValidationException("Freifeld \"" + freifeldDef2.getName() + "\" nicht vorhanden.", "name");
		}

		try {
			// null type fields are stored as "", which getAllFreifeldDef's filter relies on when
			// it calls isEmpty() on them.
			if (freifeldDef2.getHaupttyp() == null) freifeldDef2.setHaupttyp("");
			if (freifeldDef2.getUntertyp() == null) freifeldDef2.setUntertyp("");
			insert = (freifeldDef2.getId() == null);
			if (insert) SQLHelper.insert (getSql (), freifeldDef2);
			else SQLHelper.updatePrimaryKey (getSql (), freifeldDef2);

			// alignedFreifelder holds the same-named records whose settings differ, as returned by
			// validateFreifeldDef. copyDtd takes over this record's settings, and batchUpdate
			// writes only the listed columns back.
			if (alignedFreifelder != null) {
				// gleichnamige Freifelder an die geänderten Einstellungen angleichen
				for (final FreifeldDef ffd : alignedFreifelder) ffd.copyDtd(freifeldDef2);

				final var updates = SQLHelper.batchUpdate (getSql (),
						alignedFreifelder,
						"alignment",
						"bezeichnung",
						"blankwhenzeroes",
						"datatyp",
						"dateformat",
						"fillchar",
						"keyformat",
						"len",
						"numtyp",
						"scale",
						"withleadingzeroes",
						"withsign",
						"withthousandseparator"
				);
				// Any non-null result of batchUpdate is treated as failure and aborts the save
				// with a ServiceException.
				if (updates != null) {
					throw new ServiceException ("Vorhandene gleichnamige Freifelder konnten nicht geändert werden.");
				}
			}

			// 6. Archivierung
			if (insert) serviceProvider.getJournalService().log("FIDPUT", "IWRT", user, null, freifeldDef2, 0, "Freifeld \"" + freifeldDef2.getName() + "\" hinzugefügt.");
			else serviceProvider.getJournalService().log("FIDPUT", "IUPD", user, oldFreifeldDef, freifeldDef2, 0, "Freifeld \"" + freifeldDef2.getName() + "\" geändert.");

			// 7. Ergebnis
			return freifeldDef2;
		} catch (SQLRuntimeException e) {
			// A duplicate-key error from the insert or update becomes a validation message on
			// "name"; every other SQL error is rethrown unchanged.
			if (getSql ().isDuplicateKey(e)) {
				throw new ServiceValidationException ("Freifeld \"" + freifeldDef2.getName() + "\" bereits vorhanden.", "name");
			}
			throw e;
		}
	}

	// Imports a list in one of the ImportMode modes, saving each record with checkFormula false,
	// then checks formulas over the result per Buchungskreis. @SneakyThrows lets the checked
	// ServiceException escape although the signature does not declare it.
	@Override
	@Transactional
	@OldCacheEvict
	@CacheEvict(allEntries = true)
	@SneakyThrows
	public void saveFreifeldDefList(
			final User user,
			final Buchungskreis buchungskreis,
			final ImportMode importMode,
			final List<FreifeldDef> freifeldDefs
			) {
		// Records are processed in list order, and the first failure stops the loop, leaving later
		// records unprocessed.
		for (final FreifeldDef freifeldDef : freifeldDefs) {
			if (importMode == ImportMode.INSERT) {
				// 4.1 INSERT: Freifeld anlegen
				saveFreifeldDef(user,freifeldDef, false);
			} else {
				// 4.1 UPDATE/INSUPD: Freifeld OHNE return key ermitteln
				final FreifeldDef key2 = getFreifeldDef(user,freifeldDef);
				// Writes the found id, or null, into the caller's own object; saveFreifeldDef then
				// inserts for null and updates otherwise.
				freifeldDef.setId(key2 != null ? key2.getId() : null);

				// INSUPD saves whether or not a record was found. UPDATE and DELETE stop with a
				// ServiceException when the search key finds nothing.
				if (importMode == ImportMode.INSUPD) {	// 4.1 INSUPD: Freifeld anlegen/ändern
					saveFreifeldDef(user,freifeldDef, false);

				} else if (freifeldDef.getId() == null) {
					throw new ServiceException("Freifeld-Definition " + freifeldDef.getName() + " nicht vorhanden.");

				} else if (importMode == ImportMode.UPDATE) {
					// 4.2 UPDATE: Freifeld anlegen/ändern
					saveFreifeldDef(user,freifeldDef, false);

				} else if (importMode == ImportMode.DELETE) {
					// 4.3 DELETE: Freifeld ermitteln und löschen
					deleteFreifeldDef(user, freifeldDef, false, false);
				}
			}
		}

		// aggregated checks
		for (final Entry<String, List<FreifeldDef>> entry : getAllFreifeldDef(user, buchungskreis, true).stream().collect(Collectors.groupingBy(FreifeldDef::getBuckr)).entrySet()) {
			// Reuses the given Buchungskreis when the group code matches, and otherwise looks up
			// that code under the same Mandant.
			final Buchungskreis buckr = entry.getKey().equals(buchungskreis.getBuckr()) ? buchungskreis : serviceProvider.getMandantenService().getBuchungskreis(user,buchungskreis.getMandant(),entry.getKey());
			// Each group is checked against the result of getAllFreifeldDef for that group's
			// Buchungskreis, so formulas are checked once per group.
			checkFreifeldDef(user,buckr,importMode,entry.getValue());
		}
	}

	// Validates in DELETE mode, which checks required keys and, if checkFormula is set, that no
	// remaining formula uses this field, then deletes it.
	@Override
	@Transactional
	@OldCacheEvict
	@CacheEvict(allEntries = true)
	public Boolean deleteFreifeldDef(final User user, final FreifeldDef freifeldDef, final boolean checkFormula, final boolean ignoreTnr) {
		validateFreifeldDef (user, freifeldDef, ValidateMode.DELETE, checkFormula);
		// With ignoreTnr the row is matched by search key SKEY_MANDANT_BUCKR_NAME, so the id may
		// be missing; otherwise by primary key.
		final int delete = ignoreTnr ? SQLHelper.deleteSearchKey (getSql (), freifeldDef, "SKEY_MANDANT_BUCKR_NAME") : SQLHelper.deletePrimaryKey (getSql (), freifeldDef);

		// Only an actual deletion is journaled; a key that matches nothing returns false without a
		// journal entry.
		if (delete > 0) {
			serviceProvider.getJournalService().log("FIDPUT", "IDEL", user, null, freifeldDef, 0, "Freifeld \"" + freifeldDef.getName() + "\" gelöscht.");
		}

		return delete > 0;
	}

	@Override
	@WebCacheMethod
	@Cacheable
	public Integer getFreifelddefCount(
			final User user,
			@WebCacheParam final Buchungskreis buchungskreis) {
		// Count per Buchungskreis, cached like the lists and cleared by every write method.
		return countPojos(buchungskreis, FreifeldDef.class);
	}

	@Override
	public List<Freifeld> getFreifeldList(
			final User user,
			final String mandant,
			final String buckr,
			final String _haupttyp,
			final String _untertyp,
			List<Rubrik> rubriken) {

		// 2. Referenzobjekte ermitteln
		final Buchungskreis _buchungskreis = serviceProvider.getMandantenService().getBuchungskreis(user,mandant,buckr);
		// Both stay null when no haupttyp string is given, which makes getAllFreifeldDef skip type
		// filtering.
		HauptTyp haupttyp = null;
		UnterTyp untertyp = null;

		if (_haupttyp != null) {
			haupttyp = serviceProvider.getTypService().getHaupttyp(user,_buchungskreis, _haupttyp);
			// An unknown haupttyp leaves both null, so records of every type are returned instead
			// of none; untertyp is only looked up under a found haupttyp.
			if (haupttyp != null) {
				untertyp = serviceProvider.getTypService().getUntertyp(user,_buchungskreis, haupttyp.getHaupttyp(), _untertyp);
			}
		}

		final Map<String, Rubrik> _rubriken;
		// Without a given list, only Rubriken that are not Bewegung are used, so fields bound to a
		// Bewegung Rubrik are left out; a given list is used unfiltered.
		if (rubriken == null) {
			_rubriken = serviceProvider.getRubrikService().getAllRubriken(user, _buchungskreis,true).stream()
					.filter(r -> !r.isBewegung())
					.collect(Collectors.toMap(Rubrik::getRubrik, Function.identity(), (x, i) -> i, TreeMap::new));

		} else {
			// Keyed by Rubrik code; on a duplicate code the later entry wins.
			_rubriken = rubriken.stream()
					.collect(Collectors.toMap(Rubrik::getRubrik, Function.identity(), (x, i) -> i, TreeMap::new));
		}

		// 3. Alle Freifeld-Definitionen über die Kontierung laden (wegen Buchungskreis 0000)
		final List<FreifeldDef> freifeldDefs = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, _buchungskreis, haupttyp, untertyp, !buckr.equals("0000"));

		// 4. Alle Freifeld-Definitionen mit Rubriken einlesen und Freifeld-Objekte anlegen
		final List<Freifeld> freifelder = freifeldDefs.stream()
				.map(ffd -> {
					// buckr must not be null, since the withZero argument above calls
					// buckr.equals.
					final Rubrik rubrik = _rubriken.get(ffd.getRubrik());

					// keine Freifeld-Def an Kontierung anbinden, die an ungültige Rubrik gebunden ist
					if (rubrik == null) {
						// null marks a record whose Rubrik is not in the map; the filter below
						// drops it.
						return null;

					} else {
						return new Freifeld(ffd, rubrik);
					}
				})
				.filter(Objects::nonNull)
				.collect(Collectors.toList());

		return freifelder;
	}

	// Checks a record in the order the messages are raised, so the first broken rule is reported.
	// In DELETE mode it returns null after checking keys and, optionally, formula use. Otherwise
	// it returns the same-named records with different settings, for saveFreifeldDef to align.
	// @SneakyThrows passes the checked ServiceValidationException through undeclared.
	@SneakyThrows
	private List<FreifeldDef> validateFreifeldDef(User user, FreifeldDef freifeldDef2, ValidateMode mode, final boolean checkFormula) {
		// Pre-Validation

		// check for mandant
		if (freifeldDef2.getMandant() == null || freifeldDef2.getMandant().isEmpty()) throw new ServiceValidationException("Mandant erforderlich.", "mandant");

		// check for bukr
		if (freifeldDef2.getBuckr() == null || freifeldDef2.getBuckr().isEmpty()) throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");

		// check for name
		if (freifeldDef2.getName() == null || freifeldDef2.getName().isEmpty()) throw new ServiceValidationException("Name erforderlich.", "name");

		// An untertyp is allowed only together with a haupttyp.
		if ((freifeldDef2.getHaupttyp() == null || freifeldDef2.getHaupttyp().isEmpty())
				&& freifeldDef2.getUntertyp() != null && freifeldDef2.getUntertyp().length() > 0) throw new ServiceValidationException("Haupttyp erforderlich, wenn Untertyp vorhanden.", "haupttyp");

		if (mode != ValidateMode.DELETE) {
			// Name rules apply to saves only, so records with names that fail them can still be
			// deleted.
			if (!B2Utils.isValidIdentifier(freifeldDef2.getName().trim())) throw new ServiceValidationException("Ungültiger Name.", "name");

			// Rejects one of A, I, Z or X followed by exactly four digits, e.g. "A1234" or
			// "X0001", while "A123" and "B1234" pass.
			if (freifeldDef2.getName().trim().matches("[AIZX][0-9]{4}")) throw new ServiceValidationException("Name ist für Anlagen-Tableaus reserviert", "name");
		}

		// für Löschen ist das Folgende egal
		//===========================================================================================================

		if (mode == ValidateMode.DELETE) {
			final Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreis(user, freifeldDef2.getMandant(), freifeldDef2.getBuckr());
			final List<Rubrik> allRubriken = serviceProvider.getRubrikService().getAllRubriken(user, buchungskreis, true);

			// Rebuilds the field list with all Rubriken, Bewegung ones included, leaves out the
			// record being deleted and parses all remaining formulas.
			if (checkFormula) {
				try {
					// prüfen, ob die übrigen Formeln ohne das zu löschende Freifeld auflösbar bleiben
					final Map<String, Freifeld> verbleibendeFreifelder = serviceProvider.getFreifeldDefService().getFreifeldList(user, freifeldDef2.getMandant(), freifeldDef2.getBuckr(), null, null, allRubriken).stream()
							.filter(f -> !f.getFreifeldDef().equals(freifeldDef2))
							.collect(Collectors.toMap(Freifeld::getName, Function.identity(), (x, i) -> x, TreeMap::new));

					FormelParserNG.checkFormel(null, verbleibendeFreifelder, null, new FormelFunctionsNG(serviceProvider, user, buchungskreis));

				} catch (final FreifeldException ex) {
					FreifeldException ex2 = ex;
					final String message = ex2.getMessage();
					// Rewrites an unresolved-reference message. For "Fehler: XYZ konnte nicht
					// aufgelöst werden", start points two characters past the first colon, giving
					// "XYZ wird noch in einer Formel verwendet."
					final int pos = message.indexOf("konnte nicht aufgelöst werden");
					if (pos != -1) {
						final int start = message.indexOf(":") + 2;
						ex2 = new FreifeldException(ex2.getFreifeld(), message.substring(start, pos) + "wird noch in einer Formel verwendet.");
					}
					// Unlike the other validation errors, this one names no input field.
					throw new ServiceValidationException(ex2.getMessage(), ex2);
				}
			}

			return null;
		}

		// Save path only; the Buchungskreis resolved here is used for type, Rubrik, formula and
		// Suchfeld checks.
		final Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreis(user, freifeldDef2.getMandant(), freifeldDef2.getBuckr());

		// typ bzw. kontierung prüfen
		if (freifeldDef2.getHaupttyp() != null && !freifeldDef2.getHaupttyp().isEmpty()) {
			// haupttyp and untertyp must exist in the Buchungskreis; the untertyp is looked up
			// under the resolved haupttyp.
			final HauptTyp haupttyp = serviceProvider.getTypService().getHaupttyp(user, buchungskreis, freifeldDef2.getHaupttyp());
			if (haupttyp == null) throw new ServiceValidationException("Typ \"" + freifeldDef2.getHaupttyp() + "\" nicht vorhanden.", "haupttyp");

			if (freifeldDef2.getUntertyp() != null && !freifeldDef2.getUntertyp().isEmpty()) {
				final UnterTyp untertyp = serviceProvider.getTypService().getUntertyp(user, buchungskreis, haupttyp.getHaupttyp(), freifeldDef2.getUntertyp());
				if (untertyp == null) throw new ServiceValidationException("U-Typ \"" + freifeldDef2.getUntertyp() + "\" nicht vorhanden.", "untertyp");
			}
		}

		// gleichnamige Freifelder mit abweichenden Einstellungen ermitteln
		final List<FreifeldDef> foundByName2s =
				SQLHelper.<FreifeldDef>selectAllSearchKey (getSql (), freifeldDef2, "SKEY_MANDANT_NAME").stream()
				.filter(f -> { return !f.getId().equals(freifeldDef2.getId()) && (f.getBuckr().equals("0000") || freifeldDef2.getBuckr().equals("0000") || f.getBuckr().equals(freifeldDef2.getBuckr())) && !f.dtdEquals(freifeldDef2); } )
				.toList();

		// A new record may not join a name that already exists with other settings; the first
		// conflicting record is attached under "FFD". Updates pass on and get the conflicts
		// aligned instead.
		if (freifeldDef2.getId() == null && foundByName2s.size() > 0) {
			final ServiceValidationException ve = new ServiceValidationException ("Freifeld " + freifeldDef2.getName() + " existiert bereits mit unterschiedlichen Einstellungen.");
			ve.addMessage("FFD", foundByName2s.get(0));
			throw ve;
		}

		// check for bezeichnung
		if (freifeldDef2.getBezeichnung() == null || freifeldDef2.getBezeichnung().isEmpty()) throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");

		// check for datatyp
		if (freifeldDef2.getDatatyp() == null || freifeldDef2.getDatatyp().isEmpty()) throw new ServiceValidationException("Datentyp erforderlich.", "datatyp");

		// Datatyp must be one of Const.fidDataTypes; the branches below add per-type rules, and
		// types without a branch get none.
		if (!Const.fidDataTypes.contains(freifeldDef2.getDatatyp())) throw new ServiceValidationException("Ungültiger Datentyp.", "datatyp");

		// check for datatyp
		if (freifeldDef2.getDatatyp().equals("Datum")) {
			// check for dateformat
			if (freifeldDef2.getDateformat() == null || freifeldDef2.getDateformat().isEmpty()) throw new ServiceValidationException("Format erforderlich.", "dateformat");

		} else if (freifeldDef2.getDatatyp().equals("Multi")) {

			// Multi fields may not be Suchfelder and need a semicolon-separated Aufteilung.
			if (freifeldDef2.getSuchfeldnr() != null && freifeldDef2.getSuchfeldnr() != 0)
				throw new ServiceValidationException("Suchfeld bei Multi-Feld nicht zulässig.", "datatyp");

			if (freifeldDef2.getAufteilung() == null || freifeldDef2.getAufteilung().isEmpty())
				throw new ServiceValidationException("Aufteilung erforderlich.", "aufteilung");

			int len = 0;
			// split with limit -1 keeps trailing empty parts, so "3;4;" fails on the empty part,
			// while "10; 20;5" sums to 35 and passes the 255 limit.
			for (String l : freifeldDef2.getAufteilung().split(";", -1)) {
				try {
					len += Integer.valueOf(l.trim());
				} catch (NumberFormatException ex) {
					throw new ServiceValidationException("Eingabefehler Aufteilung.", "aufteilung");
				}
			}

			if (len > 255)
				throw new ServiceValidationException("Die maximale Größe von 255 Zeichen ist überschritten.", "aufteilung");

		} else if (freifeldDef2.getDatatyp().equals("Schlüssel")) {

			// check for len
			if (freifeldDef2.getLen() == null || freifeldDef2.getLen() < 1 || freifeldDef2.getLen() > 255) throw new ServiceValidationException("Länge zwischen 1 und 255 erforderlich.", "len");

			// check for align
			if (freifeldDef2.getAlignment() == null || freifeldDef2.getAlignment().isEmpty()) throw new ServiceValidationException("Ausrichtung erforderlich.", "ausrichtung");

			// check for keyformat
			if (freifeldDef2.getKeyformat() == null || freifeldDef2.getKeyformat().isEmpty()) throw new ServiceValidationException("Format erforderlich.", "format");
			// With Format "nur Zahlen" the Füllzeichen must give a goodCharacters count of at
			// least 1 against the digits 0 to 9.
			if (freifeldDef2.getKeyformat().equals("nur Zahlen")) {
				if (B2Convert.goodCharacters(freifeldDef2.getFillchar(), "0123456789") < 1) throw new ServiceValidationException("Ungültiges Füllzeichen für Format \"nur Zahlen\"", "fillchar");
			}

		} else if (freifeldDef2.getDatatyp().equals("Text")) {
			// check for len
			if (freifeldDef2.getLen() == null || freifeldDef2.getLen() < 1 || freifeldDef2.getLen() > 255) throw new ServiceValidationException("Länge zwischen 1 und 255 erforderlich.", "len");

		} else if (freifeldDef2.getDatatyp().equals("Zahlen")) {

			// check for len
			if (freifeldDef2.getLen() == null || freifeldDef2.getLen() < 1 || freifeldDef2.getLen() > 18) throw new ServiceValidationException("Länge zwischen 1 und 18 erforderlich.", "len");

			// check for scale
			if (freifeldDef2.getScale() == null || freifeldDef2.getScale() < 0 || freifeldDef2.getScale() > 12) throw new ServiceValidationException("Nachkommastellen zwischen 0 und 12 erforderlich.", "scale");

			// check for numtyp
			if (freifeldDef2.getNumtyp() != null && !freifeldDef2.getNumtyp().isEmpty() && !Const.fidNumTyp.contains(freifeldDef2.getNumtyp())) throw new ServiceValidationException("Ungültige Definition \"Sum.Zeile\"", "numtyp");
		}

		// check for rubrik
		if (freifeldDef2.getRubrik() == null || freifeldDef2.getRubrik().isEmpty()) throw new ServiceValidationException("Rubrik erforderlich.", "rubrik");

		// check if is valid bukr context
		Rubrik rubrik = serviceProvider.getRubrikService().getRubrik(user, buchungskreis, freifeldDef2.getRubrik());

		// The Rubrik must exist in this Buchungskreis; its isBewegung flag drives the checks
		// below.
		if (rubrik == null) throw new ServiceValidationException("Rubrik \"" + freifeldDef2.getRubrik() + "\" nicht vorhanden.", "rubrik");

		// check for bewegung
		final List<FreifeldDef> foundByName2s2 = SQLHelper.<FreifeldDef>selectAllSearchKey (getSql (), freifeldDef2, "SKEY_MANDANT_NAME").stream()
				.filter(f -> { return !f.getId().equals(freifeldDef2.getId()) && !f.getRubrik().equals(freifeldDef2.getRubrik()); } )
				.toList();

		if (foundByName2s2.size() > 0) {
			// Rubriken are read from Buchungskreis 0000 and keyed "buckr|rubrik". Each other
			// record is looked up under its own buckr and then under "0000|rubrik"; e.g. buckr
			// 0001, Rubrik R1 tries "0001|R1" then "0000|R1".
			final Buchungskreis buckr = buchungskreis.getBuckr().equals("0000") ? buchungskreis : serviceProvider.getMandantenService().getBuchungskreis(user,freifeldDef2.getMandant(),"0000");
			final Map<String, Rubrik> rubriken = serviceProvider.getRubrikService().getAllRubriken(user, buckr,true).stream()
					.collect(Collectors.toMap((r -> r.getBuckr() + "|" + r.getRubrik()), Function.identity(), (x, i) -> x, TreeMap::new));

			for (FreifeldDef f : foundByName2s2) {
				Rubrik r = rubriken.get(f.getBuckr() + "|" + f.getRubrik());
				if (r == null) r = rubriken.get("0000|" + f.getRubrik());
				// A name may not be a Bewegung field in one place and a non-Bewegung field in
				// another; records whose Rubrik is not found are skipped.
				if (r != null && !r.isBewegung().equals(rubrik.isBewegung()))
					throw new ServiceValidationException("Freifeld " + freifeldDef2.getName() + " existiert bereits mit unterschiedlichen Einstellungen.");
			}
		}

		// Multi-Felder sind bei Bewegungen nicht möglich!
		if (freifeldDef2.getDatatyp().equals("Multi") && rubrik.isBewegung()) throw new ServiceValidationException("Multi-Felder bei Bewegungen nicht zulässig.", "datatyp");

		// check for kategorie
		if (freifeldDef2.getKategorie() == null || freifeldDef2.getKategorie().isEmpty()) throw new ServiceValidationException("Kategorie erforderlich.", "kategorie");

		// Kategorie must be one of Const.fidKategorien and selects the Werte or Formel checks
		// below.
		if (!Const.fidKategorien.contains(freifeldDef2.getKategorie()))
			throw new ServiceValidationException("Ungültige Kategorie.", "kategorie");

		// check for  pflichtfeld && NonSuchfeld
		if (freifeldDef2.getPflichtfeld() != null && freifeldDef2.getPflichtfeld() == 2 && freifeldDef2.getSuchfeldnr() != null && freifeldDef2.getSuchfeldnr() != 0)
			throw new ServiceValidationException("Meldung ist als Prüfung für Suchfelder nicht zulässig.", "pflichtfeld");

		// Bewegung Rubriken allow neither laptop sync nor a Musterflag other than blank or "N";
		// Formel and Werte2 records already have "N" set by cleanUpFreifeldDef.
		if (freifeldDef2.getLaptopsyncfeld() != null && freifeldDef2.getLaptopsyncfeld() && rubrik.isBewegung())
			throw new ServiceValidationException("Synchronisation für Bewegungsfelder nicht zulässig.", "laptoppflichtfeld");

		if (freifeldDef2.getMusterflag() != null && !freifeldDef2.getMusterflag().isBlank() && !freifeldDef2.getMusterflag().equals("N") && rubrik.isBewegung())
			throw new ServiceValidationException("Musterfelder bei Bewegungen nicht zulässig.", "musterflag");

		//===========================================================================================================

		if (freifeldDef2.getKategorie().equals("Werte")) {
			// check for werte
			if (freifeldDef2.getWerte() == null || freifeldDef2.getWerte().isEmpty())
				throw new ServiceValidationException("Werteliste erforderlich.", "werte");

			// Splits the Werteliste on ';' into a data item built from this record, so each value
			// must fit the field's format; any exception becomes a message on "werte".
			try {
				final var wertItem = FreeItem.createDataItem((DtaFreeItem) PojoConverter.convertToDataGroup(freifeldDef2, DtaFreeItem.class));
				Methods.split(freifeldDef2.getWerte(), ';', wertItem);
			} catch (final Exception ex) {
				throw new ServiceValidationException(ex.getMessage(), "werte");
			}

		} else if (freifeldDef2.getKategorie().equals("Formel") || freifeldDef2.getKategorie().equals("Werte2")) {

			// A null formula becomes "" on the object that will be saved; Formel records may keep
			// an empty formula, Werte2 records may not.
			if (freifeldDef2.getFormel() == null)
				freifeldDef2.setFormel("");

			if (freifeldDef2.getKategorie().equals("Werte2")) {
				if (freifeldDef2.getFormel().isEmpty())
					throw new ServiceValidationException("Formel erforderlich.", "formel");

				// The pattern matches any formula that contains ANLBU anywhere, in any case.
				if (Boolean.TRUE.equals(freifeldDef2.getLaptopsyncfeld()) && freifeldDef2.getFormel().toUpperCase().matches("(?i).*ANLBU(.*).*"))
					throw new ServiceValidationException("Freifelder mit ANLBU-Funktionen können nicht synchronisiert werden.", "laptopsyncfeld");
			}

			// Parses the new formula against the fields visible to it: all non-Bewegung Rubriken
			// plus this record's own Rubrik, on a duplicate name keeping the first field.
			if (checkFormula) {
				try {
					// 2. Eine Liste von allen Rubriken ermitteln
					final List<Rubrik> rubriken = serviceProvider.getRubrikService().getAllRubriken(user, buchungskreis, true).stream()
							.filter(r -> !r.isBewegung() || r.equals(rubrik))
							.toList();

					// 2. Alle vorhandene Freifelder unter der aktuellen Kontierung einlesen
					final Map<String, Freifeld> vorhandeneFreifelder = serviceProvider.getFreifeldDefService().getFreifeldList(user, freifeldDef2.getMandant(), freifeldDef2.getBuckr(), null, null, rubriken).stream()
							.collect(Collectors.toMap(Freifeld::getName, Function.identity(), (x, i) -> x, TreeMap::new));

					final Freifeld freifeld = new Freifeld(freifeldDef2, rubrik);

					FormelParserNG.checkFormel(freifeld, vorhandeneFreifelder, null, new FormelFunctionsNG(serviceProvider, user, buchungskreis));

				} catch (final FreifeldException ex) {
					throw new ServiceValidationException(ex.getMessage(), ex, "formel");
				}
			}

		}

		// A Suchfeldnr above 0 must be unique among records of other names that have the same type
		// key; records with the same name are not counted.
		if (freifeldDef2.getSuchfeldnr() != null && freifeldDef2.getSuchfeldnr() > 0) {
			// Type key "haupttyp|untertyp": A/B gives "A|B", A with untertyp null gives "A|", and
			// a null haupttyp gives "".
			final Function<FreifeldDef,String> getKeyfor = (o) -> {
				final StringBuilder sb = new StringBuilder(7);
				if (o.getHaupttyp() != null) {
					sb.append(o.getHaupttyp()).append("|");
					if (o.getUntertyp() != null) {
						sb.append(o.getUntertyp());
					}
				}
				final String k = sb.toString();

				return k;
			};
			final String keyfor = getKeyfor.apply(freifeldDef2);
			final long snr2 = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user,buchungskreis,true).stream().filter(o -> { return freifeldDef2.getSuchfeldnr().equals(o.getSuchfeldnr()) && !freifeldDef2.getName().equals(o.getName()) && keyfor.equals(getKeyfor.apply(o)); }).count();
			if (snr2 > 0) throw new ServiceValidationException("Suchfeldnummer " + freifeldDef2.getSuchfeldnr() + " wird bereits verwendet.", "suchfeldnr");
		}

		// Empty unless this is an update of a name that has differing same-named records, because
		// a new record with conflicts was already rejected above.
		return foundByName2s;
	}

	// Returns a clone of the input in which fields that do not apply to the Datatyp and Kategorie
	// are reset to "", false, 0 or null, so validation and storage see only settings that take
	// effect. A Datatyp outside the branches below leaves the type fields as given.
	private FreifeldDef cleanUpFreifeldDef(FreifeldDef freifeldDef) {
		final FreifeldDef freifeldDef2 = PojoHelper.createPojoClone (freifeldDef);

		// set stuff needing by datatyp
		if ("Datum".equals(freifeldDef2.getDatatyp())) {
			freifeldDef2.setAlignment("");
			freifeldDef2.setAufteilung("");
			freifeldDef2.setBlankwhenzeroes(false);
			freifeldDef2.setFillchar("");
			freifeldDef2.setKeyformat("");
			freifeldDef2.setLen(0);
			freifeldDef2.setNumtyp("");
			freifeldDef2.setScale(0);
			freifeldDef2.setWithleadingzeroes(false);
			freifeldDef2.setWiththousandseparator(false);
			freifeldDef2.setWithsign(false);

		} else if ("Multi".equals(freifeldDef2.getDatatyp())) {
			freifeldDef2.setAlignment("");
			freifeldDef2.setBlankwhenzeroes(false);
			freifeldDef2.setDateformat("");
			freifeldDef2.setFillchar("");
			freifeldDef2.setKeyformat("");
			freifeldDef2.setLen(0);
			freifeldDef2.setNumtyp("");
			freifeldDef2.setScale(0);
			freifeldDef2.setWithleadingzeroes(false);
			freifeldDef2.setWiththousandseparator(false);
			freifeldDef2.setWithsign(false);

		} else if ("Schalter".equals(freifeldDef2.getDatatyp())) {
			freifeldDef2.setAlignment("");
			freifeldDef2.setAufteilung("");
			freifeldDef2.setBlankwhenzeroes(false);
			freifeldDef2.setDateformat("");
			freifeldDef2.setFillchar("");
			freifeldDef2.setKeyformat("");
			freifeldDef2.setLen(0);
			freifeldDef2.setNumtyp("");
			freifeldDef2.setScale(0);
			freifeldDef2.setWithleadingzeroes(false);
			freifeldDef2.setWiththousandseparator(false);
			freifeldDef2.setWithsign(false);

		} else if ("Schlüssel".equals(freifeldDef2.getDatatyp())) {
			freifeldDef2.setAufteilung("");
			if (!"nur Zahlen".equals(freifeldDef2.getKeyformat())) freifeldDef2.setBlankwhenzeroes(false);
			freifeldDef2.setDateformat("");
			freifeldDef2.setNumtyp("");
			freifeldDef2.setScale(0);
			freifeldDef2.setWithleadingzeroes(false);
			freifeldDef2.setWiththousandseparator(false);
			freifeldDef2.setWithsign(false);

		} else if ("Text".equals(freifeldDef2.getDatatyp())) {
			freifeldDef2.setAlignment("");
			freifeldDef2.setAufteilung("");
			freifeldDef2.setBlankwhenzeroes(false);
			freifeldDef2.setDateformat("");
			freifeldDef2.setFillchar("");
			freifeldDef2.setKeyformat("");
			freifeldDef2.setNumtyp("");
			freifeldDef2.setScale(0);
			freifeldDef2.setWithleadingzeroes(false);
			freifeldDef2.setWiththousandseparator(false);
			freifeldDef2.setWithsign(false);

		} else if ("Schalter".equals(freifeldDef2.getDatatyp())) {
			freifeldDef2.setAlignment("");
			freifeldDef2.setAufteilung("");
			freifeldDef2.setBlankwhenzeroes(false);
			freifeldDef2.setDateformat("");
			freifeldDef2.setFillchar("");
			freifeldDef2.setKeyformat("");
			freifeldDef2.setLen(0);
			freifeldDef2.setNumtyp("");
			freifeldDef2.setScale(0);
			freifeldDef2.setWithleadingzeroes(false);
			freifeldDef2.setWiththousandseparator(false);
			freifeldDef2.setWithsign(false);

		} else if ("Zahlen".equals(freifeldDef2.getDatatyp())) {
			freifeldDef2.setAlignment("");
			freifeldDef2.setAufteilung("");
			freifeldDef2.setDateformat("");
			freifeldDef2.setFillchar("");
			freifeldDef2.setKeyformat("");
		}

		// set stuff needing by category
		if ("Manuell".equals(freifeldDef2.getKategorie())) {
			freifeldDef2.setFormel(null);
			freifeldDef2.setWerte(null);

		} else if ("Werte".equals(freifeldDef2.getKategorie())) {
			freifeldDef2.setFormel(null);

		} else if ("Werte2".equals(freifeldDef2.getKategorie())) {
			freifeldDef2.setMusterflag("N");

		} else if ("Formel".equals(freifeldDef2.getKategorie())) {
			freifeldDef2.setMusterflag("N");
		}

		// Pflicht values above 1 survive only for Text fields of Kategorie Formel; e.g. a
		// Zahlen/Manuell record with pflichtfeld 2 is saved with 0.
		if (!"Text".equals(freifeldDef2.getDatatyp()) || !"Formel".equals(freifeldDef2.getKategorie())) {
			if (freifeldDef2.getPflichtfeld () != null && freifeldDef2.getPflichtfeld() > 1) 			freifeldDef2.setPflichtfeld(0);
			if (freifeldDef2.getLaptoppflichtfeld () != null && freifeldDef2.getLaptoppflichtfeld() > 1) freifeldDef2.setLaptoppflichtfeld(0);
		}
		// Without laptop sync (null or false), laptoppflichtfeld is always 0, regardless of the
		// value set above.
		if (freifeldDef2.getLaptopsyncfeld() == null || !freifeldDef2.getLaptopsyncfeld()) freifeldDef2.setLaptoppflichtfeld(0);

		return freifeldDef2;
	}

}
