/*
 * Manages Rubrik records for a Buchungskreis: cached reads, validated saves and deletes, and
 * evaluation of the fsichtbar visibility formula. Reads go through the Spring cache "RUBRIKEN",
 * and save and delete clear every entry of that cache, so later reads see the database again.
 * saveRubrik runs its checks in a fixed order: required fields, existence and rename rules,
 * uniqueness, the Bewegung rules, and a trial parse of the formula. Only after all of them pass
 * does it insert or update and write a journal entry. calcRubrikSichtbarkeit wraps the formula in
 * a temporary formula Freifeld and runs the formula parser over it.
 */
package de.ixnovo.Kai.server.services.rubrikService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.freeItems.FormelFunctionsNG;
import de.ixnovo.Kai.freeItems.FormelParserNG;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;
import lombok.SneakyThrows;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@CacheConfig(cacheNames = "RUBRIKEN")
@Primary
@Service
public class RubrikServiceImpl extends AbstractKaiServiceImpl implements RubrikService {
    @Override
    @Cacheable
    public Rubrik getRubrikById(User user, Long id) {
        return getPojoById(id, Rubrik.class);
    }

    @Override
    @Cacheable
    public Rubrik getRubrik(User user, Buchungskreis buchungskreis, String rubrik) {
        // The lookup uses only Mandant, Buckr and Rubrik name, the same search key that saveRubrik
        // later uses for updates.
        Rubrik kriterium = new Rubrik();
        kriterium.setMandant(buchungskreis.getMandant());
        kriterium.setBuckr(buchungskreis.getBuckr());
        kriterium.setRubrik(rubrik);
        return getPojoByName(kriterium, "SKEY_MANDANT_BUCKR_RUBRIK");
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public List<Rubrik> getAllRubriken(User user, @WebCacheParam Buchungskreis buchungskreis, boolean includeMandVorg) {
        // includeMandVorg is passed straight through; saveRubrik calls this with true so duplicate
        // checks also see the entries it adds.
        return getAllPojos(buchungskreis, Rubrik.class, includeMandVorg);
    }

    @Override
    @Transactional
    @OldCacheEvict
    @CacheEvict(allEntries = true)
    @SneakyThrows
    public Rubrik saveRubrik(User user, Rubrik rubrik) throws DatabaseException, ServiceValidationException {
        Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreis(user, rubrik.getMandant(), rubrik.getBuckr());
        // All later changes, such as clearing fsichtbar or aenderbar, act on the object returned
        // by createPojoClone, and that object is what gets stored and returned.
        rubrik = PojoHelper.createPojoClone(rubrik);
        validateRubrik(rubrik, ValidateMode.SAVE);
        // enthält die Rubrik eine ID, so muss sie bereits vorhanden sein
        final Rubrik compareRubrik = rubrik.getId() != null ?
                serviceProvider.getRubrikService().getRubrikById(user, rubrik.getId()) :
                null;
        // A Rubrik that carries an id must already exist; an unknown id is rejected instead of
        // being inserted.
        if (rubrik.getId() != null && compareRubrik == null)
            throw new ServiceValidationException("Rubrik \"" + rubrik.getRubrik() + "\" nicht vorhanden.", "rubrik");
        // The name may differ only in case and surrounding blanks, so "lager " against "LAGER"
        // passes, while "LAGER2" is rejected.
        if (compareRubrik != null && !compareRubrik.getRubrik().trim().equalsIgnoreCase(rubrik.getRubrik().trim()))
            throw new ServiceValidationException("Rubrik \"" + compareRubrik.getRubrik() + "\" kann nicht umbenannt werden.", "rubrik");
        // The list is loaded only for a new Rubrik or a changed Bezeichnung. When it stays null,
        // the name and Bezeichnung checks below are skipped.
        List<Rubrik> existingRubriken = compareRubrik == null
                || !compareRubrik.getBezeichnung().equals(rubrik.getBezeichnung()) ?
                serviceProvider.getRubrikService().getAllRubriken(user, buchungskreis, true) :
                null;
        if (compareRubrik == null) {
            final String rubrikName = rubrik.getRubrik();
            // The name comparison here is exact and case-sensitive, unlike the rename check above;
            // the insert's duplicate-key handling catches clashes this misses.
            if (existingRubriken.stream().anyMatch(r -> r.getRubrik().equals(rubrikName))) {
                throw new ServiceValidationException("Rubrik \"" + rubrik.getRubrik() + "\" bereits vorhanden.", "rubrik");
            }
        }
        if (existingRubriken != null) {
            final String bezeichnung = rubrik.getBezeichnung().trim().toUpperCase();
            final Long ownId = rubrik.getId();
            // A Bezeichnung clash ignores blanks and case, so " Lager" matches "LAGER". The
            // Rubrik's own row is skipped by id; for a new Rubrik ownId is null, so every existing
            // row counts.
            if (existingRubriken.stream().anyMatch(r -> !r.getId().equals(ownId)
                    && r.getBezeichnung().trim().toUpperCase().equals(bezeichnung))) {
                throw new ServiceValidationException("Rubrik mit Bezeichnung \"" + rubrik.getBezeichnung() + "\" bereits vorhanden.", "rubrik");
            }
        }
        // Changing the Bewegung flag is refused as soon as any FreifeldDef of the Buchungskreis
        // names this Rubrik.
        if (compareRubrik != null && !compareRubrik.isBewegung().equals(rubrik.isBewegung())) {
            // Bewegung darf nicht veraendert werden, wenn schon Freifelder auf diese Rubrik vorhanden sind
            List<FreifeldDef> existingFreifeldDefs = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buchungskreis, true);
            for (FreifeldDef freifeldDef : existingFreifeldDefs) {
                if (freifeldDef.getRubrik().equals(rubrik.getRubrik()))
                    throw new ServiceValidationException("Bewegung kann bei vorhandenen Freifeldern nicht mehr verändert werden.");
            }
        }
        // The two flags exclude each other: a Bewegung Rubrik loses its visibility formula, which
        // also skips the formula test below, and any other Rubrik loses aenderbar.
        if (rubrik.isBewegung()) {
            // Freifeld sichtbar darf nicht gesetzt werden, wenn Bewegung=J
            rubrik.setFsichtbar("");
        } else {
            // Aenderbar darf nicht gesetzt werden, wenn Bewegung=N
            rubrik.setAenderbar(Boolean.FALSE);
        }
        // A null fsichtbar is treated like an empty one, so no formula test runs.
        if (!Optional.ofNullable(rubrik.getFsichtbar()).orElse("").isEmpty()) {
            // Test eines Formelausdrucks
            // alle Felder vornehmen
            Map<String, Freifeld> freifelder = serviceProvider.getFreifeldDefService()
                    .getFreifeldList(user, rubrik.getMandant(), rubrik.getBuckr(), null, null, null)
                    .stream()
                    .collect(Collectors.toMap(p -> p.getName(), p -> p, (p, q) -> p, TreeMap::new));
            // jetzt die Spezialvariable
            FreifeldDef freifeldDef = new FreifeldDef();
            freifeldDef.setName("");
            freifeldDef.setDatatyp("Text");
            freifeldDef.setLen(1);
            freifeldDef.setKategorie("Formel");
            freifeldDef.setFormel(rubrik.getFsichtbar());
            // The formula is wrapped in a one-character Text field of category Formel so the
            // parser treats it like a formula Freifeld.
            Freifeld formelFreifeld = new Freifeld(freifeldDef, null);
            // Formelklasse aufsetzen
            var formelFunctions = new FormelFunctionsNG(serviceProvider, user, buchungskreis);
            // und testen. Wir ignorieren den Rueckgabewert
            FormelParserNG.checkFormel(formelFreifeld, freifelder, null, formelFunctions);
        }
        if (rubrik.getId() == null) {
            try {
                // A duplicate key from the database is turned into the same validation message as
                // the name check above; other SQL errors are rethrown unchanged.
                SQLHelper.insert(getSql(), rubrik);
            } catch (SQLRuntimeException e) {
                if (getSql().isDuplicateKey(e))
                    throw new ServiceValidationException("Rubrik \"" + rubrik.getRubrik() + "\" bereits vorhanden.", "rubrik");
                throw e;
            }
            serviceProvider.getJournalService().log("RBKPUT", "IWRT", user, null,
                    rubrik, 0, "Rubrik \"" + rubrik.getRubrik() + "\" hinzugefügt.");
        } else {
            // The update is matched by Mandant, Buckr and Rubrik, not by id; zero affected rows is
            // reported as not found.
            if (SQLHelper.updateSearchKey(getSql(), rubrik, "SKEY_MANDANT_BUCKR_RUBRIK") == 0)
                throw new ServiceValidationException("Rubrik \"" + rubrik.getRubrik() + "\" nicht gefunden.", "rubrik");
            // compareRubrik, the stored state before the change, is journaled next to the new
            // state.
            serviceProvider.getJournalService().log("RBKPUT", "IUPD", user, compareRubrik,
                    rubrik, 0, "Rubrik \"" + rubrik.getRubrik() + "\" geändert.");
        }
        return rubrik;
    }

    @Override
    @Transactional
    @OldCacheEvict
    @CacheEvict(allEntries = true)
    public Boolean deleteRubrik(User user, Rubrik rubrik) throws ServiceValidationException {
        // DELETE mode does not require a Bezeichnung, so a Rubrik holding only Mandant, Buckr and
        // Rubrik name can be deleted.
        validateRubrik(rubrik, ValidateMode.DELETE);
        Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreis(user, rubrik.getMandant(), rubrik.getBuckr());
        final String rubrikName = rubrik.getRubrik();
        // The third argument is true only for Buchungskreis "0000". Only FreifeldDefs that name
        // this Rubrik are counted.
        final long count = serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buchungskreis, rubrik.getBuckr().equals("0000"))
                .stream().filter(f -> f.getRubrik().equals(rubrikName)).count();
        // One referencing Freifeld and several get different messages. For example, a count of 3
        // yields "existieren noch 3 Freifelder".
        if (count == 1L)
            throw new ServiceValidationException("Für die Rubrik " + rubrikName + " existiert noch ein Freifeld.", "rubrik");
        if (count > 1L)
            throw new ServiceValidationException("Für die Rubrik " + rubrikName + " existieren noch " + count + " Freifelder.", "rubrik");
        // existieren dafuer schon Freifelder, so kann die Rubrik nicht geloescht werden.

        if (SQLHelper.deletePrimaryKey(getSql(), rubrik) == 0)
            return Boolean.FALSE;
        // Nothing is journaled when deletePrimaryKey removed no row, because that path returns
        // FALSE earlier.
        serviceProvider.getJournalService().log("RBKPUT", "IDEL", user, null,
                rubrik, 0, "Rubrik \"" + rubrik.getRubrik() + "\" gelöscht.");
        return Boolean.TRUE;
    }

    /**
     * Checks only for null or empty strings; a value made of blanks passes.
     */
    private void validateRubrik(Rubrik rubrik, ValidateMode validateMode) throws ServiceValidationException {
        if (rubrik.getMandant() == null || rubrik.getMandant().isEmpty())
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        if (rubrik.getBuckr() == null || rubrik.getBuckr().isEmpty())
            throw new ServiceValidationException("Buchrungskreis erforderlich.", "buckr");
        if (rubrik.getRubrik() == null || rubrik.getRubrik().isEmpty())
            throw new ServiceValidationException("Rubrik erforderlich.", "rubrik");
        if (validateMode != ValidateMode.DELETE && (rubrik.getBezeichnung() == null || rubrik.getBezeichnung().isEmpty()))
            throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public Integer getRubrikCount(User user, @WebCacheParam Buchungskreis buchungskreis) {
        // The count is cached per argument set like the other reads and is cleared by save and
        // delete.
        return countPojos(buchungskreis, Rubrik.class);
    }

    @Override
    public String calcRubrikSichtbarkeit(User user, Buchungskreis buchungskreis, Inventar inventar,
                                         Rubrik rubrik, Map<String, Freifeld> freifelder) {
        // No formula means an empty result, not an error.
        if (rubrik.getFsichtbar() == null || rubrik.getFsichtbar().isBlank())
            return "";
        // ein Kurztext wird sofort ohne Formelverarbeitung oder DB-Zugriff asugeliefert
        if (rubrik.getFsichtbar().equals("\"J\"")) return "J";
        if (rubrik.getFsichtbar().equals("\"N\"")) return "N";
        if (rubrik.getFsichtbar().equals("\"A\"")) return "A";

        // ich will mich der Formel wie ein Freifeld widmen.
        FreifeldDef freifeldDef = new FreifeldDef();
        freifeldDef.setDatatyp("Text");
        freifeldDef.setLen(1);
        freifeldDef.setKategorie("Formel");
        freifeldDef.setFormel(rubrik.getFsichtbar());
        // Unlike the check in saveRubrik, this Freifeld gets the Rubrik as its second argument.
        Freifeld freifeld = new Freifeld(freifeldDef, rubrik);
        // The caller's map is copied first, so adding the formula field under the key " " leaves
        // the caller's map unchanged.
        Map<String, Freifeld> map = new TreeMap<>();
        map.putAll(freifelder);
        map.put(" ", freifeld);
        FormelParserNG formelParser = new FormelParserNG();
        FormelFunctionsNG formelFunctions = new FormelFunctionsNG(serviceProvider, user, buchungskreis);
        // und das Inventar fuer mehr Spass
        if (inventar != null)
            formelFunctions.setInv(inventar);
        formelParser.init(map, formelFunctions, true);

        // Formeln berechnen, Infos schreiben
        Iterable<String> results = formelParser.computeAllFormeln(false);
        // The results are written to the protocol only when INFO is enabled; they do not affect
        // the return value.
        if (B2Protocol.getInstance().showLevel(Level.INFO)) {
            results.forEach(res -> B2Protocol.getInstance().info(res));
        }

        // The value is read from the formula Freifeld after computeAllFormeln has run.
        return freifeld.getStringValue();
    }
}
