/*
 * Reads, filters, saves, deletes, copies and locks Mandant records and their Buchungskreis
 * records, using SQLHelper and search keys for the database work. Every read that returns lists
 * filters the rows by the caller's compact permissions, and most modes also filter by licence.
 * Write methods clear the named Spring caches and log each change through the journal service. The
 * static tables map drives the bulk deletes: deleteMandant clears every listed table by mandant,
 * and deleteBuchungskreis clears the two-key tables by mandant and second key. Creating a Mandant
 * seeds its Buchungskreis 0000 with defaults, and copyMandant copies data table by table with
 * INSERT ... SELECT, deleting the half-built target again if an SQL or parse error occurs.
 */
package de.ixnovo.Kai.server.services.mandantenService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBewColValue;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvFoto;
import de.ixnovo.Kai.data.DtaInvFotoTmp;
import de.ixnovo.Kai.data.DtaInvFremd;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.Kai.data.DtaLayoutDef;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaStapel;
import de.ixnovo.Kai.data.DtaSuchFelder;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.formatter.GenericPattern10;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.DocumentTemplateData;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.factories.BereichOhneOrg;
import de.ixnovo.Kai.print.factories.Etage;
import de.ixnovo.Kai.print.factories.Gebaeude;
import de.ixnovo.Kai.print.factories.HauptTyp;
import de.ixnovo.Kai.print.factories.InventarNrGesamt;
import de.ixnovo.Kai.print.factories.InventarSeite;
import de.ixnovo.Kai.print.factories.Organisation;
import de.ixnovo.Kai.print.factories.Raum;
import de.ixnovo.Kai.print.factories.UnterTyp;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.ManCopyFlags;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
@CacheConfig(cacheNames = "MANDANTEN")
public class MandantenServiceImpl extends AbstractKaiServiceImpl implements MandantenService {

    /**
     * Maps each table name to its key columns. The first entry is always "mandant", and the
     * second, where present, is "haushalt" or "buckr". LinkedHashMap keeps the listed order, so
     * deleteMandant deletes and reports progress in exactly this order. deleteBuchungskreis only
     * touches entries with two columns, so tables keyed by mandant alone, such as benutzer or
     * suchfelder, survive a Buchungskreis delete.
     */
    private static Map<String,String[]> tables = null;
    static {
        tables = new LinkedHashMap<>();
        tables.put("abibereich", new String[]{"mandant", "haushalt"});
        tables.put("abistamm", new String[]{"mandant", "haushalt"});
        tables.put("anltab", new String[]{"mandant", "haushalt"});
        tables.put("anltabfields", new String[]{"mandant", "haushalt"});
        tables.put("batchjob", new String[]{"mandant"});
        tables.put("batchjobresult", new String[]{"mandant"});
        tables.put("benutzer", new String[]{"mandant"});
        tables.put("bereich", new String[]{"mandant", "haushalt"});
        tables.put("bewcolvalue", new String[]{"mandant", "haushalt"});
        tables.put("bewegungen", new String[]{"mandant", "haushalt"});
        tables.put("buchungskreise", new String[]{"mandant", "buckr"});
        tables.put("connections", new String[]{"mandant", "haushalt"});
        tables.put("documenttemplate", new String[]{"mandant", "buckr"});
        tables.put("documenttemplatedata", new String[]{"mandant", "buckr"});
        tables.put("ergebnisliste", new String[]{"mandant", "haushalt"});
        tables.put("etagen", new String[]{"mandant", "haushalt"});
        tables.put("etilay", new String[]{"mandant", "haushalt"});
        tables.put("etipos", new String[]{"mandant", "haushalt"});
        tables.put("etityp", new String[]{"mandant", "haushalt"});
        tables.put("freeitemsdef", new String[]{"mandant", "haushalt"});
        tables.put("gangliste", new String[]{"mandant", "haushalt"});
        tables.put("gebaeude", new String[]{"mandant", "haushalt"});
        tables.put("haupttypen", new String[]{"mandant", "haushalt"});
        tables.put("hisdetail", new String[]{"mandant", "haushalt"});
        tables.put("historie", new String[]{"mandant", "haushalt"});
        tables.put("inventar", new String[]{"mandant", "haushalt"});
        tables.put("inventarfoto", new String[]{"mandant", "haushalt"});
        tables.put("inventarfremd", new String[]{"mandant"});
        tables.put("inventartmp", new String[]{"mandant", "haushalt"});
        tables.put("inventarfototmp", new String[]{"mandant", "haushalt"});
        tables.put("journal", new String[]{"mandant", "haushalt"});
        tables.put("journaldetail", new String[]{"mandant", "haushalt"});
        tables.put("layoutdef", new String[]{"mandant", "haushalt"});
        tables.put("mandanten", new String[]{"mandant"});
        tables.put("mengeneinheit", new String[]{"mandant", "haushalt"});
        tables.put("orgeinheit", new String[]{"mandant", "haushalt"});
        tables.put("permissions", new String[]{"mandant", "buckr"});
        tables.put("raeume", new String[]{"mandant", "haushalt"});
        tables.put("raumliste", new String[]{"mandant", "haushalt"});
        tables.put("rubrik", new String[]{"mandant", "haushalt"});
        tables.put("stapel", new String[]{"mandant", "haushalt"});
        tables.put("suchfelder", new String[]{"mandant"});
        tables.put("suchkriterien", new String[]{"mandant", "buckr"});
        tables.put("tabellen", new String[]{"mandant", "haushalt"});
        tables.put("untertypen", new String[]{"mandant", "haushalt"});
        tables.put("zaehlliste", new String[]{"mandant", "haushalt"});
    }

    /**
     * Sends server-sent events to clients: a LOGOUT message after a Mandant is deleted and a
     * LOCKED message when a Mandant gets locked.
     */
    @Autowired
    private KaiSSEPublisher kaiSSEPublisher;

    @Override
    @Cacheable
    public Mandant getMandantById(User user, Long id) {
        // A search object with only the id set. SQLHelper.select looks the row up from it, and the
        // cache key is built from both arguments, user and id.
        Mandant searchData = new Mandant();
        searchData.setId(id);
        return SQLHelper.select(getSql(), searchData);
    }

    @Override
    public Buchungskreis getBuchungskreisById(User user, Long id) {
        // Same lookup as getMandantById but for Buchungskreis, and not cached, so each call reads
        // the database.
        Buchungskreis searchData = new Buchungskreis();
        searchData.setId(id);
        return SQLHelper.select(getSql(), searchData);
    }

    @Override
    @Cacheable
    public Mandant getMandant(User user, String mandant) {
        Mandant searchData = new Mandant();
        // The search key is normalised before lookup: null becomes "", Methods.trimRight is
        // applied, then the value is upper-cased. For example, "abc" is looked up as "ABC", so
        // callers may pass mixed case.
        searchData.setMandant(Methods.trimRight(Optional.ofNullable(mandant).orElse("")).toUpperCase());
        return SQLHelper.selectSearchKey(getSql(), searchData, "SKEY_MANDANT");
    }

    @Override
    @Cacheable
    public Buchungskreis getBuchungskreis(User user, String mandant, String buckr) {
        Buchungskreis searchData = new Buchungskreis();
        // Both parts of the composite search key SKEY_MANDANT_BUCKR are normalised the same way as
        // in getMandant, so ("m1", "0000") finds the row stored as ("M1", "0000").
        searchData.setMandant(Methods.trimRight(Optional.ofNullable(mandant).orElse("")).toUpperCase());
        searchData.setBuckr(Methods.trimRight(Optional.ofNullable(buckr).orElse("")).toUpperCase());
        return SQLHelper.selectSearchKey(getSql(), searchData, "SKEY_MANDANT_BUCKR");
    }

    @WebCacheMethod
    @Cacheable
    @Override
    public List<Mandant> getAllMandanten(User user, ManBuckrMode mode) {
        // Starts from every Mandant row and removes entries step by step: first by permission,
        // then by licence unless in an admin mode, then by mode-specific rules.
        List<Mandant> result = SQLHelper.selectAll(getSql(), Mandant.class);
        // Permissions are keyed "mandant|buckr". If two permissions share a key, the later one
        // wins. A permission with empty mandant and empty buckr gets the key "|" and acts as the
        // wildcard checked below.
        final Map<String, Permission> permissions = serviceProvider.getUserService().getAllCompactMandantPermissions(user, user, mode).stream()
                .collect(Collectors.toMap(
                        p -> p.getMandant()+"|"+p.getBuckr(),
                        p -> p,
                        (p1,p2) -> p2,
                        TreeMap::new
                ));
        boolean reallyAdmin = false;
        Permission wildcardPermission = permissions.get("|");
        // The caller counts as admin only if the wildcard permission exists and at least one of
        // its five flags is non-zero. For example, online 0, offline 0, config 1, anl 0, admin 0
        // gives a sum of 1, so admin.
        if (wildcardPermission != null && wildcardPermission.getP_online() + wildcardPermission.getP_offline() + wildcardPermission.getP_config() + wildcardPermission.getP_anl() + wildcardPermission.getP_admin() > 0)
            reallyAdmin = true;
        final boolean realAdmin = reallyAdmin;
        // A Mandant is dropped when there is no "M|" permission for it and the caller is not
        // admin. It is also dropped when such a permission exists but all five flags are zero,
        // even for an admin. For example, an admin with "M1|" all zero loses M1, while an admin
        // with no "M1|" entry keeps it.
        result.removeIf(m -> {
            Permission p = permissions.get(m.getMandant() + "|");
            if (p == null && !realAdmin)
                return true;
            else if (p != null && p.getP_online() + p.getP_offline() + p.getP_config() + p.getP_anl() + p.getP_admin() == 0)
                return true;
            return false;
        });
        // In every mode except the two admin modes, unlicensed Mandanten are removed. A
        // LizenzException during the check counts as unlicensed.
        if (mode != ManBuckrMode.ADMIN && mode != ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL) {
            result.removeIf(mandant -> {
                try {
                    return !serviceProvider.getLizenzService().isMandantLizensiert(mandant);
                } catch (LizenzException e) {
                    return true;
                }
            });
        }
        // In SYNC mode a Mandant is kept only if getAllBuchungskreise for the same mode returns at
        // least one Buchungskreis of it. That method drops 0000 in SYNC mode, so a Mandant that
        // has only 0000 disappears here.
        if (mode == ManBuckrMode.SYNC) {
            Set<String> validMandanten = serviceProvider.getMandantenService().getAllBuchungskreise(user, mode).stream()
                    .map(Buchungskreis::getMandant)
                    .collect(Collectors.toSet());
            result.removeIf(m -> !validMandanten.contains(m.getMandant()));
        } else if (mode == ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL && realAdmin) {
            Mandant mandant = new Mandant();
            mandant.setMandant("");
            mandant.setBezeichnung("Alle Mandanten");
            result.add(mandant);
        }
        return result;
    }

    @WebCacheMethod
    @Cacheable
    @Override
    public List<Buchungskreis> getAllBuchungskreise(User user, ManBuckrMode mode) {
        List<Buchungskreis> result = SQLHelper.selectAll(getSql(), Buchungskreis.class);
        // Uses the Buchungskreis-level permission list, keyed "mandant|buckr" like in
        // getAllMandanten, with the later entry winning on duplicate keys.
        final Map<String, Permission> permissions = serviceProvider.getUserService().getAllCompactBuckrPermissions(user, user, mode).stream()
                .collect(Collectors.toMap(
                        p -> p.getMandant()+"|"+p.getBuckr(),
                        p -> p,
                        (p1,p2) -> p2,
                        TreeMap::new
                ));
        // A Buchungskreis survives only if a permission exists for exactly its "mandant|buckr" key
        // with at least one non-zero flag. There is no wildcard or admin bypass here. In SYNC mode
        // the 0000 row is removed before the permission check.
        result.removeIf(b -> {
            if (mode == ManBuckrMode.SYNC && b.getBuckr().equals("0000"))
                return true;
            Permission p = permissions.get(b.getMandant()+"|"+b.getBuckr());
            if (p != null && p.getP_online() + p.getP_offline() + p.getP_config() + p.getP_anl() + p.getP_admin() != 0)
                return false;
            return true;
        });
        // For each Mandant that getAllMandanten returns in this mode, a pseudo Buchungskreis with
        // empty buckr, labelled "Alle Buchungskreise", is appended. If that list contains the
        // "Alle Mandanten" entry, this also adds a row with both mandant and buckr empty.
        if (mode == ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL) {
            serviceProvider.getMandantenService().getAllMandanten(user, mode).forEach(mandant -> {
                Buchungskreis buchungskreis = new Buchungskreis();
                buchungskreis.setMandant(mandant.getMandant());
                buchungskreis.setBuckr("");
                buchungskreis.setBezeichnung("Alle Buchungskreise");
                result.add(buchungskreis);
            });
        }
        return result;
    }

    @Cacheable
    @Override
    public List<Buchungskreis> getAllBuchungskreiseWithParams(User user, ManBuckrMode mode) {
        List<Buchungskreis> result = new ArrayList<>();
        Buchungskreis buckr0000 = null;
        List<Buchungskreis> resList = SQLHelper.selectAll(getSql(), Buchungskreis.class);
        // Rows are put in a TreeMap keyed "mandant|buckr", so the loop below visits them in key
        // order. Rows with a duplicate key collapse to the later one.
        Map<String,Buchungskreis> map = resList.stream()
                .collect(Collectors.toMap(
                        b -> b.getMandant()+"|"+b.getBuckr(),
                        b -> b,
                        (b1,b2) -> b2,
                        TreeMap::new
                ));
        // Each 0000 row is added as it is and remembered. Every other row is passed to
        // Methods.mergeBuckr together with the most recent 0000 row seen before it in key order. A
        // row visited before any 0000 row is added unmerged.
        for (Buchungskreis buchungskreis : map.values()) {
            if (buchungskreis.getBuckr().equals("0000")) {
                buckr0000 = buchungskreis;
                result.add(buckr0000);
            } else {
                if (buckr0000 != null) {
                    Buchungskreis merge = Methods.mergeBuckr(buckr0000, buchungskreis);
                    result.add(merge);
                } else
                    result.add(buchungskreis);
            }
        }
        final Map<String, Permission> permissions = serviceProvider.getUserService().getAllCompactBuckrPermissions(user, user, mode).stream()
                .collect(Collectors.toMap(
                        p -> p.getMandant()+"|"+p.getBuckr(),
                        p -> p,
                        (p1,p2) -> p2,
                        TreeMap::new
                ));
        // Same permission and SYNC filter as in getAllBuchungskreise, applied to the merged rows.
        // No pseudo entries are added in this method.
        result.removeIf(b -> {
            if (mode == ManBuckrMode.SYNC && b.getBuckr().equals("0000"))
                return true;
            Permission p = permissions.get(b.getMandant()+"|"+b.getBuckr());
            if (p != null && p.getP_online() + p.getP_offline() + p.getP_config() + p.getP_anl() + p.getP_admin() != 0)
                return false;
            return true;
        });
        return result;
    }

    @Cacheable
    @Override
    public List<Buchungskreis> getAllBuchungskreisePerMandant(User user, Mandant mandant, ManBuckrMode mode) {
        // Gets the permission-filtered list for the mode and keeps only rows whose mandant equals
        // the given Mandant's mandant exactly. No normalisation is applied, so the case must match
        // the stored value.
        List<Buchungskreis> buchungskreise = getAllBuchungskreise(user, mode);
        buchungskreise.removeIf(b -> !b.getMandant().equals(mandant.getMandant()));
        return buchungskreise;
    }

    @Cacheable
    @Override
    public Buchungskreis getBuchungskreisParams(User user, Buchungskreis buchungskreis) {
        // Loads the 0000 row and the requested row of the same Mandant through the normalising
        // getBuchungskreis, then returns Methods.mergeBuckr of the two. A missing row reaches
        // mergeBuckr as null.
        Buchungskreis b0 = getBuchungskreis(user, buchungskreis.getMandant(), "0000");
        Buchungskreis bn = getBuchungskreis(user, buchungskreis.getMandant(),buchungskreis.getBuckr());
        return Methods.mergeBuckr(b0,bn);
    }

    @OldCacheEvict
    @CacheEvict(allEntries = true, cacheNames = {
            "MANDANTEN",
            "BENUTZER",
            "LIZENZ"
    })
    @Transactional
    @Override
    public Mandant saveMandant(User user, Mandant mandant) throws ServiceException {
        // Creating a new Mandant needs the general darfMandantenVerwalten right. Both new and
        // existing Mandanten also need darfMandantVerwalten for this specific Mandant.
        if (mandant.getId() == null) {
            if (!serviceProvider.getBerechtigungsService().darfMandantenVerwalten(user))
                throw new ServiceValidationException("Keine Berechtigung zum Anlegen des Mandanten.");
        }
        if (!serviceProvider.getBerechtigungsService().darfMandantVerwalten(user, mandant))
            throw new ServiceValidationException("Keine Berechtigung zum Ändern des Mandanten.");
        // The rest of the method works on the object from PojoHelper.createPojoClone and returns
        // that object. A null beschreibung is stored as "".
        Mandant m = (Mandant) PojoHelper.createPojoClone(mandant);
        if (m.getBeschreibung() == null) {
            m.setBeschreibung("");
        }
        validateMandant(m, ValidateMode.SAVE);
        // A null id means insert. Right after the insert, initBK0000 creates Buchungskreis 0000
        // and its default data for the new Mandant. A duplicate key on insert becomes a validation
        // error on field "mandant", and any other SQL error is rethrown.
        if (m.getId() == null) {
            try {
                SQLHelper.insert(getSql(), m);
                initBK0000(user, m);
            } catch (SQLRuntimeException e) {
                if (getSql().isDuplicateKey(e)) {
                    throw new ServiceValidationException("Mandant \"" + m.getMandant() + "\" bereits vorhanden.", "mandant");
                } else {
                    throw e;
                }
            }
            serviceProvider.getJournalService().log("MANPUT", "IWRT", user, null, m, 0, "Mandant \"" + m.getMandant() + "\" hinzugefügt.");
        } else {
            // The old row is read by SKEY_MANDANT so that the journal entry holds both the old and
            // the new values. Because of the short-circuit, the update runs only if the old row
            // exists. A missing row and an update count of 0 both end as "nicht gefunden".
            Mandant oldMandant = SQLHelper.selectSearchKey(getSql(), m, "SKEY_MANDANT");
            if (oldMandant == null || SQLHelper.updateSearchKey(getSql(), m, "SKEY_MANDANT") == 0)   {
                throw new ServiceValidationException("Mandant \"" + m.getMandant() + "\" nicht gefunden.", "mandant");
            }
            serviceProvider.getJournalService().log("MANPUT", "IUPD", user, oldMandant, m, 0, "Mandant \"" + m.getMandant() + "\" geändert.");
        }
        return m;
    }

    @OldCacheEvict
    @CacheEvict(allEntries = true, cacheNames = {
            "BENUTZER",
            "BERECHTIGUNGEN",
            "MANDANTEN"
    })
    @Transactional
    @Override
    @SneakyThrows
    public Boolean deleteMandant(User user, Mandant mandant, boolean keepUser, boolean sendEvent, ProgressListener progressListener) {
        // Unlike saveMandant, only darfMandantVerwalten for this Mandant is checked here.
        // Validation in DELETE mode requires only a non-empty mandant.
        if (!serviceProvider.getBerechtigungsService().darfMandantVerwalten(user, mandant))
            throw new ServiceValidationException("Keine Berechtigung zum Löschen des Mandanten.");
        validateMandant(mandant, ValidateMode.DELETE);
        // Progress total is the table count minus benutzer and permissions, which the loop skips.
        // With the 46 listed entries, that gives 44 steps. iTable only counts while a listener is
        // present.
        int countTables = tables.size()-2;
        int iTable = 0;
        for (String table : tables.keySet()) {
            if (table.equalsIgnoreCase("benutzer"))
                continue;
            if (table.equalsIgnoreCase("permissions"))
                continue;
            if (progressListener != null) {
                progressListener.onProgress("Lösche Tabelle " + table, iTable, countTables);
                iTable++;
            }
            // Deletes all rows of the Mandant in every listed table, including the mandanten row
            // itself, whatever the second key column is.
            SQLHelper.executeUpdate(getSql(), "delete from " + table + " where mandant=?", new Object[]{mandant.getMandant()});
        }
        // With keepUser, the calling user's own benutzer and permissions rows for this Mandant
        // stay, matched by userid, and all other users' rows go. Without keepUser, all of them are
        // deleted.
        if (keepUser) {
            SQLHelper.executeUpdate(getSql(), "delete from benutzer where mandant=? and userid<>?", new Object[]{mandant.getMandant(), user.getUserid()});
            SQLHelper.executeUpdate(getSql(), "delete from permissions where mandant=? and userid<>?", new Object[]{mandant.getMandant(), user.getUserid()});
        } else {
            SQLHelper.executeUpdate(getSql(), "delete from benutzer where mandant=?", new Object[]{mandant.getMandant()});
            SQLHelper.executeUpdate(getSql(), "delete from permissions where mandant=? ", new Object[]{mandant.getMandant()});
        }
        if (sendEvent) {
            // Published with mandant set and no other target, as a LOGOUT message carrying the
            // deletion text.
            kaiSSEPublisher.publishEvent(null, null, mandant.getMandant(), "MESSAGE", "LOGOUT", "Mandant "+mandant.getMandant()+" wurde gelöscht.");
        }
        serviceProvider.getJournalService().log("MANPUT", "IDEL", null, null, user, null, mandant, 0, "Mandant \"" + mandant.getMandant() + "\" gelöscht.");
        return true;
    }

    @OldCacheEvict
    @CacheEvict(allEntries = true, cacheNames = {
            "MANDANTEN",
            "BENUTZER",
            "ANLAGENTABLEAU",
            "CONNECTION"
    })
    @Transactional
    @Override
    public Buchungskreis saveBuchungskreis(User user, Buchungskreis buchungskreis) throws DatabaseException, ServiceValidationException {
        // Saving any Buchungskreis, new or existing, needs the darfBuchungskreiseVerwalten right.
        // The check is not tied to a specific Mandant.
        if (!serviceProvider.getBerechtigungsService().darfBuchungskreiseVerwalten(user))
            throw new ServiceValidationException("Keine Berechtigung zur Verwaltung von Buchungskreisen.");
        Buchungskreis b = (Buchungskreis) PojoHelper.createPojoClone(buchungskreis);
        // Validation in SAVE mode can change the clone: it clears autoinvnum when the number
        // format cannot increment, and clears invnummervorb when autoinvnum is not true.
        validateBuckr(b, ValidateMode.SAVE);
        if (b.getId() == null) {
            try {
                SQLHelper.insert(getSql(), b);
            } catch (SQLRuntimeException e) {
                if (getSql().isDuplicateKey(e))
                    throw new ServiceValidationException("Buchungskreis \"" + b.getMandant() + "/" + b.getBuckr() + "\" bereits vorhanden.", "mandant", "buckr");
                else
                    throw e;
            }
            serviceProvider.getJournalService().log("MANPUT", "IWRT", user, null, b, 0, "Buchungskreis \"" + b.getBuckr() + "\" hinzugefügt.");
        } else {
            // Same pattern as saveMandant: read the old row by SKEY_MANDANT_BUCKR for the journal,
            // then update. A missing row or zero updated rows ends as "nicht gefunden", reported
            // on fields mandant and buckr.
            Buchungskreis oldBuckr = SQLHelper.selectSearchKey(getSql(), b, "SKEY_MANDANT_BUCKR");
            if (oldBuckr == null || SQLHelper.updateSearchKey(getSql(), b, "SKEY_MANDANT_BUCKR") == 0)
                throw new ServiceValidationException("Buchungskreis \"" + b.getMandant() + "/" + b.getBuckr() + "\" nicht gefunden.", "mandant", "buckr");
            serviceProvider.getJournalService().log("MANPUT", "IUPD", user, oldBuckr, b, 0, "Buchungskreis \"" + b.getBuckr() + "\" geändert.");
        }
        return b;
    }

    @OldCacheEvict
    @CacheEvict(allEntries = true, cacheNames = {
            "BENUTZER",
            "BERECHTIGUNGEN",
            "LIZENZ",
            "MANDANTEN",
            "ANLAGENTABLEAU",
            "CONNECTION"
    })
    @Transactional
    @Override
    public Boolean deleteBuchungskreis(User user, Buchungskreis buchungskreis) throws ServiceException {
        if (!serviceProvider.getBerechtigungsService().darfBuchungskreiseVerwalten(user))
            throw new ServiceValidationException("Keine Berechtigung zur Verwaltung von Buchungskreisen.");
        // DELETE validation rejects an empty mandant or buckr and refuses Buchungskreis 0000.
        validateBuckr(buchungskreis, ValidateMode.DELETE);
        try {
            // Inventory rows whose nummer lies inside the range from Methods.getTemplateRange are
            // not counted, so only rows outside it block the delete. One such row gives the
            // singular message, more give the plural.
            String[] plsRange = Methods.getTemplateRange();
            ResultSet rs = getSql().executeQuery("select count(*) from inventar where mandant=? and haushalt=? and not (nummer>=? and nummer<=?)",
                    new Object[]{
                            buchungskreis.getMandant(),
                            buchungskreis.getBuckr(),
                            plsRange[0],
                            plsRange[1]
                    });
            try {
                if (rs.next()) {
                    int inv = rs.getInt(1);
                    if (inv>0)
                        throw new ServiceException("Für den Buchungskreis "+buchungskreis.getBuckr()+(inv==1?" existiert noch "+inv+" Inventargut.":" existieren noch "+inv+" Inventargüter."));
                }
            } finally {
                // The result set is closed in finally, both when the count check throws and when
                // it passes.
                getSql().close(rs);
            }
        } catch (SQLException | ParseException e) {
            throw new ServiceException(e, "buckr");
        }
        // The Buchungskreis row is deleted first. Only if a row was actually removed are the
        // dependent tables cleared. With rc 0 nothing else is touched and the method returns
        // false.
        int rc = SQLHelper.deleteSearchKey(getSql(), buchungskreis, "SKEY_MANDANT_BUCKR");
        if (rc > 0) {
            for (Map.Entry<String, String[]> entry : tables.entrySet()) {
                String[] keys = entry.getValue();
                // Only tables with two key columns are cleared here, by mandant and by their
                // second column (haushalt or buckr), both bound to the Buchungskreis's mandant and
                // buckr.
                if (keys.length == 2) {
                    SQLHelper.executeUpdate(getSql(), "delete from " + entry.getKey() + " where " + keys[0] + "=? and " + keys[1] + "=?", new Object[]{buchungskreis.getMandant(), buchungskreis.getBuckr()});
                }
            }
            serviceProvider.getJournalService().log("MANPUT", "IDEL", buchungskreis.getMandant(), null, user, null, buchungskreis, 0, "Buchungskreis \"" + buchungskreis.getBuckr() + "\" gelöscht.");
            return true;
        }
        return false;
    }

    private void validateMandant(Mandant mandant, ValidateMode mode) throws ServiceValidationException {
        // Both Mandant rules treat null and "" the same. The bezeichnung is required for every
        // mode except DELETE.
        if (mandant.getMandant() == null || mandant.getMandant().isEmpty())
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        if (mode != ValidateMode.DELETE && (mandant.getBezeichnung() == null || mandant.getBezeichnung().isEmpty()))
            throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
    }

    private void validateBuckr(Buchungskreis buchungskreis, ValidateMode mode) throws ServiceValidationException {
        if (buchungskreis.getMandant() == null || buchungskreis.getMandant().isEmpty())
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        if (buchungskreis.getBuckr() == null || buchungskreis.getBuckr().isEmpty())
            throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
        // Bezeichnung and invnumformatclass are required for every mode except DELETE.
        if (mode != ValidateMode.DELETE) {
            if (buchungskreis.getBezeichnung() == null || buchungskreis.getBezeichnung().isEmpty())
                throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
            if (buchungskreis.getInvnumformatclass() == null || buchungskreis.getInvnumformatclass().isEmpty())
                throw new ServiceValidationException("Inventarnummern-Format erforderlich.", "invnumformatclass");
        }
        if (mode == ValidateMode.SAVE) {
            // InvNumFormatterFactory picks the formatter by its class name. Because the checks
            // above ran first, in SAVE mode the class name is non-empty here.
            IInvNumFormatter invNumFormatter = InvNumFormatterFactory.getFormatterByClassName(buchungskreis.getInvnumformatclass());
            if (buchungskreis.getInvnumformatclass() == null || !invNumFormatter.canIncrement())
                buchungskreis.setAutoinvnum(false);
            // autoinvnum null is treated like false, so invnummervorb is cleared in both cases.
            if (buchungskreis.getAutoinvnum() == null || !buchungskreis.getAutoinvnum()) {
                buchungskreis.setInvnummervorb(null);
            }
        }
        if (mode == ValidateMode.DELETE) {
            if (buchungskreis.getBuckr().equals("0000"))
                throw new ServiceValidationException("Der Buchungskreis 0000 kann nicht gelöscht werden.", "buckr");
        }
    }

    /**
     * Seeds a freshly inserted Mandant. It saves Buchungskreis 0000 with the GenericPattern10
     * number format and default labels, then inserts one unit, the rubrics, label types, layouts
     * and positions, three list layouts and the standard document templates, all keyed to Mandant
     * plus 0000.
     */
    private void initBK0000(User user, Mandant mandant) throws ServiceException {
        Buchungskreis buckr0000 = new Buchungskreis();
        buckr0000.setMandant(mandant.getMandant());
        buckr0000.setBuckr("0000");
        buckr0000.setBezeichnung("Zentrale Stammdaten");
        buckr0000.setInvnumformatclass(GenericPattern10.class.getName());
        buckr0000.setBezeichnunggebaeude("Gebäude");
        buckr0000.setBezeichnunggebaeude2("Gebäude");
        buckr0000.setBezeichnungetagen("Etagen");
        buckr0000.setBezeichnungetage("Etage");
        buckr0000.setBezeichnungraeume("Räume");
        buckr0000.setBezeichnungraum("Raum");
        buckr0000.setBezeichnungorgeinheiten("Org.-Einheiten");
        buckr0000.setBezeichnungorgeinheit("Org.-Einheit");
        buckr0000.setBezeichnungbereiche("U.-Einheiten");
        buckr0000.setBezeichnungbereich("U.-Einheit");
        // Saved through the service provider's saveBuchungskreis, so the
        // darfBuchungskreiseVerwalten check, SAVE validation, duplicate handling and journal entry
        // apply to 0000 as well.
        buckr0000 = serviceProvider.getMandantenService().saveBuchungskreis(user, buckr0000);
        // The primary key part is built from the saved row's mandant and buckr, so every row
        // inserted below belongs to Mandant plus 0000.
        DtaMandantPKey pk = new DtaMandantPKey();
        pk.mandant.fromExternalString(buckr0000.getMandant());
        pk.haushalt.fromExternalString(buckr0000.getBuckr());
        DtaMengenEinheit d = new DtaMengenEinheit();
        d.pKey.manHH.copyFrom(pk);
        d.pKey.einheit.setContent("STK");
        d.data.bezeichnung.setContent("Stück");
        SQLHelper.executeUpdate(getSql(), "INSERT INTO mengeneinheit " + d.getInsertString(), new Object[]{d});
        // One rubrik row per Const.RUBRIKEN entry. Columns 1 to 4 of each entry give the rubrik
        // key, bezeichnung, fsichtbar and pos, and are cast to String or Integer as shown. Any
        // other type in those columns throws a ClassCastException.
        for (int i = 0; i < Const.RUBRIKEN.length; i++) {
            DtaRubrik dtaRubrik = new DtaRubrik();
            dtaRubrik.pKey.manHH.copyFrom(pk);
            dtaRubrik.pKey.rubrik.setContent((String) Const.RUBRIKEN[i][1]);
            dtaRubrik.data.bezeichnung.setContent((String) Const.RUBRIKEN[i][2]);
            dtaRubrik.data.fsichtbar.setContent((String) Const.RUBRIKEN[i][3]);
            dtaRubrik.data.pos.setContent((Integer) Const.RUBRIKEN[i][4]);
            SQLHelper.executeUpdate(getSql(), "INSERT INTO rubrik " + dtaRubrik.getInsertString(), new Object[]{dtaRubrik});
        }
        // Label types, layouts and positions are read with a null second argument, each element's
        // mandant is set to the new Mandant, and the list is batch-inserted.
        SQLHelper.batchInsert(getSql(), serviceProvider.getEtikettenService().getAllEtikettenTypen(user, null, false, BarcodeMode.ALL).stream()
                .map(e -> {
                    e.setMandant(mandant.getMandant());
                    return e;
                })
                .toList()
        );
        SQLHelper.batchInsert(getSql(), serviceProvider.getEtikettenService().getAllEtikettenLayouts(user, null, false, BarcodeMode.ALL).stream()
                .map(e -> {
                    e.setMandant(mandant.getMandant());
                    return e;
                })
                .toList()
        );
        SQLHelper.batchInsert(getSql(), serviceProvider.getEtikettenService().getAllEtikettenPositionen(user, null, false).stream()
                .map(e -> {
                    e.setMandant(mandant.getMandant());
                    return e;
                })
                .toList()
        );
        // One layoutdef object is reused for the three inserts. level0, level7 and hisFelder1 are
        // set once and shared, while the layout key, name and levels 1 to 3 change per insert.
        DtaLayoutDef layoutDef = new DtaLayoutDef();
        layoutDef.pKey.manHH.copyFrom(pk);
        layoutDef.data.level0.setContent(InventarSeite.class.getSimpleName());
        layoutDef.data.level7.setContent(InventarNrGesamt.class.getSimpleName());
        layoutDef.data.hisFelder1.setContent("HAUSHALT;NUMMER;TYP;ORGANISATION;STANDORT;INVMUSTER;BEZEICHNUNG;BESCHREIBUNG;KZABGANG;DATUMZUGANG;DATUMABGANG;MENGE;EINHEIT;ANLKEY;NOAANLBU;ISKOPPELNUMMER;GRUNDABGANG;ABINUMMER;");
        layoutDef.pKey.layout.setContent("*MUS_ORT");
        layoutDef.data.name.setContent("Musterliste Standorte");
        layoutDef.data.level1.setContent(Gebaeude.class.getSimpleName());
        layoutDef.data.level2.setContent(Etage.class.getSimpleName());
        layoutDef.data.level3.setContent(Raum.class.getSimpleName());
        // A duplicate key on a layoutdef insert is ignored, so an existing layout with the same
        // key stays. Any other error is wrapped in a ServiceException.
        try {
            getSql().executeUpdate("INSERT INTO layoutdef " + layoutDef.getInsertString(), new Object[]{layoutDef});
        } catch (Exception e) {
            if (!getSql().isDuplicateKey(e))
                throw new ServiceException(e);
        }
        layoutDef.pKey.layout.setContent("*MUS_ORG");
        layoutDef.data.name.setContent("Musterliste Org.-Einheiten");
        layoutDef.data.level1.setContent(Organisation.class.getSimpleName());
        layoutDef.data.level2.setContent(BereichOhneOrg.class.getSimpleName());
        // level3 still holds Raum from the first layout, so it must be reset to "" here and for
        // *MUS_TYP.
        layoutDef.data.level3.setContent("");
        try {
            getSql().executeUpdate("INSERT INTO layoutdef " + layoutDef.getInsertString(), new Object[]{layoutDef});
        } catch (Exception e) {
            if (!getSql().isDuplicateKey(e))
                throw new ServiceException(e);
        }
        layoutDef.pKey.layout.setContent("*MUS_TYP");
        layoutDef.data.name.setContent("Musterliste Inventar-Typen");
        layoutDef.data.level1.setContent(HauptTyp.class.getSimpleName());
        layoutDef.data.level2.setContent(UnterTyp.class.getSimpleName());
        layoutDef.data.level3.setContent("");
        try {
            getSql().executeUpdate("INSERT INTO layoutdef " + layoutDef.getInsertString(), new Object[]{layoutDef});
        } catch (Exception e) {
            if (!getSql().isDuplicateKey(e))
                throw new ServiceException(e);
        }
        // Last step: standard document templates are set up for the saved 0000 row.
        serviceProvider.getDocumentTemplateService().updateStandardDocumentTemplates(user, buckr0000);
    }

    @OldCacheEvict
    @CacheEvict(allEntries = true, cacheNames = {
            "BENUTZER",
            "BERECHTIGUNGEN",
            "MANDANTEN"
    })
    @Override
    @SneakyThrows
    public Mandant copyMandant(User user, Mandant srcMandant, Mandant targetMandant, boolean resetConnections, ManCopyFlags[] manCopyFlags, ProgressListener progressListener) {
        // Only the general darfMandantenVerwalten right is checked, not rights on the source
        // Mandant.
        if (!serviceProvider.getBerechtigungsService().darfMandantenVerwalten(user))
            throw new ServiceValidationException("Keine Berechtigung zur Verwaltung von Mandanten.");
        if (srcMandant == null || Optional.ofNullable(srcMandant.getMandant()).orElse("").isEmpty())
            throw new ServiceException("Quell-Mandant erforderlich.");
        if (targetMandant == null || Optional.ofNullable(targetMandant.getMandant()).orElse("").isEmpty())
            throw new ServiceException("Neuer Mandant erforderlich.", "mandant");
        if (Optional.ofNullable(targetMandant.getBezeichnung()).orElse("").isEmpty())
            throw new ServiceException("Bezeichnung für neuen Mandanten erforderlich.", "bezeichnung");
        // The array is turned into an EnumSet, so duplicate flags count once. A null array would
        // make Collections.addAll throw.
        EnumSet<ManCopyFlags> flagsEnumSet = EnumSet.noneOf(ManCopyFlags.class);
        Collections.addAll(flagsEnumSet, manCopyFlags);
        // maxStep is 1 for the Buchungskreis copy, plus the table count of each chosen group.
        // INVENTUREN adds 7, or 8 with FOTOS because of inventarfototmp. For example, INVENTUREN
        // with FOTOS gives 1 + 7 + 1 + 1 = 10.
        int step = 0;
        int maxStep = 1;
        if (flagsEnumSet.contains(ManCopyFlags.INVENTUREN)) {
            maxStep += 5 + 2;
            if (flagsEnumSet.contains(ManCopyFlags.FOTOS))
                maxStep++;
        }
        if (flagsEnumSet.contains(ManCopyFlags.STAMMDATEN))
            maxStep += 20;
        if (flagsEnumSet.contains(ManCopyFlags.INVENTARE))
            maxStep += 6;
        if (flagsEnumSet.contains(ManCopyFlags.HISTORIE))
            maxStep += 2;
        if (flagsEnumSet.contains(ManCopyFlags.FOTOS))
            maxStep += 1;
        if (flagsEnumSet.contains(ManCopyFlags.BENUTZER))
            maxStep += 2;
        if (flagsEnumSet.contains(ManCopyFlags.EREIGNISPROTOKOLL))
            maxStep += 2;
        try {
            // From here on the clone is used, and it is also what gets returned. The Mandant row
            // is inserted first, and a duplicate key becomes a validation error on field
            // "mandant".
            targetMandant = (Mandant) PojoHelper.createPojoClone(targetMandant);
            if (targetMandant.getBeschreibung() == null) {
                targetMandant.setBeschreibung("");
            }
            try {
                SQLHelper.insert(getSql(), targetMandant);
            } catch (SQLRuntimeException e) {
                if (getSql().isDuplicateKey(e))
                    throw new ServiceValidationException("Mandant \"" + targetMandant.getMandant() + "\" bereits vorhanden.", "mandant");
                else
                    throw e;
            }
            // Buchungskreis zuerst
            copyTable(srcMandant, targetMandant, Buchungskreis.class, progressListener, step++, maxStep);
            // INVENTUREN copies five tables, then inventarfototmp only if FOTOS is also set, then
            // raumliste and zaehlliste. That matches the 7 or 8 steps counted above.
            if (flagsEnumSet.contains(ManCopyFlags.INVENTUREN)) {
                copyTable(srcMandant, targetMandant, "abibereich", new DtaAbiBereich(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "abistamm", new DtaAbiStamm(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "ergebnisliste", new DtaErgListe(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "gangliste", new DtaGang(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "inventartmp", new DtaInvTmp(), progressListener, step++, maxStep);
                if (flagsEnumSet.contains(ManCopyFlags.FOTOS)) {
                    copyTable(srcMandant, targetMandant, "inventarfototmp", new DtaInvFotoTmp(), progressListener, step++, maxStep);
                }
                copyTable(srcMandant, targetMandant, "raumliste", new DtaRaumListe(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "zaehlliste", new DtaZaehlListe(), progressListener, step++, maxStep);
            }
            // STAMMDATEN copies the 20 tables counted above: 18 through their Dta structures and
            // the two document template tables through their pojo classes.
            if (flagsEnumSet.contains(ManCopyFlags.STAMMDATEN)) {
                copyTable(srcMandant, targetMandant, "anltab", new DtaAnlTab(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "anltabfields", new DtaAnlTabField(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "bereich", new DtaBereich(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "connections", new DtaConnection(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, DocumentTemplate.class, progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, DocumentTemplateData.class, progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "etagen", new DtaEtage(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "etilay", new DtaEtiLay(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "etipos", new DtaEtiPos(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "etityp", new DtaEtiTyp(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "freeitemsdef", new DtaFreeItem(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "gebaeude", new DtaGebaeude(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "haupttypen", new DtaHType(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "layoutdef", new DtaLayoutDef(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "mengeneinheit", new DtaMengenEinheit(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "orgeinheit", new DtaOrgEinheit(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "raeume", new DtaRaum(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "rubrik", new DtaRubrik(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "tabellen", new DtaTabellen(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "untertypen", new DtaUType(), progressListener, step++, maxStep);
            }
            // INVENTARE copies six tables, matching the 6 steps counted above.
            if (flagsEnumSet.contains(ManCopyFlags.INVENTARE)) {
                copyTable(srcMandant, targetMandant, "bewcolvalue", new DtaBewColValue(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "bewegungen", new DtaBewegungen(), progressListener, step++, maxStep);
                DtaInv dtaInv = new DtaInv();
                dtaInv.data.fremdschluessel.setDbFieldName(null); // Fremdschlüssel nicht mitkopieren
                copyTable(srcMandant, targetMandant, "inventar", dtaInv, progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "inventarfremd", new DtaInvFremd(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "stapel", new DtaStapel(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "suchfelder", new DtaSuchFelder(), progressListener, step++, maxStep);
            }
            if (flagsEnumSet.contains(ManCopyFlags.HISTORIE)) {
                copyTable(srcMandant, targetMandant, "hisdetail", new DtaHisDetail(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "historie", new DtaHis(), progressListener, step++, maxStep);
            }
            if (flagsEnumSet.contains(ManCopyFlags.FOTOS)) {
                copyTable(srcMandant, targetMandant, "inventarfoto", new DtaInvFoto(), progressListener, step++, maxStep);
            }
            // User and Permission rows are copied through their pojo classes. That overload
            // reports no progress, though it still consumes two step numbers.
            if (flagsEnumSet.contains(ManCopyFlags.BENUTZER)) {
                copyTable(srcMandant, targetMandant, User.class, progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, Permission.class, progressListener, step++, maxStep);
            }
            if (flagsEnumSet.contains(ManCopyFlags.EREIGNISPROTOKOLL)) {
                copyTable(srcMandant, targetMandant, "journal", new DtaJournal(), progressListener, step++, maxStep);
                copyTable(srcMandant, targetMandant, "journaldetail", new DtaJournalDetail(), progressListener, step++, maxStep);
            }
            // With resetConnections, every Buchungskreis of the target gets single blanks in
            // conname and the three table fields, so no connection settings carry over.
            if (resetConnections) {
                getSql().executeUpdate("update buchungskreise set conname = ' ', dialogtab=' ', exporttab=' ', importtab=' ' where mandant=?", new Object[]{targetMandant.getMandant()});
            }
            // Without INVENTUREN, inventar rows referring to an abistamm row that was not copied
            // get their abinummer reset. Without FOTOS, withfoto flags are cleared where no photo
            // row exists in the target.
            if (!flagsEnumSet.contains(ManCopyFlags.INVENTUREN))
                cleanUpInventuren(targetMandant);
            if (!flagsEnumSet.contains(ManCopyFlags.FOTOS))
                cleanUpFotos(targetMandant);
            serviceProvider.getJournalService().log("MANPUT", "ICPY", user, 0, "Mandant \""+srcMandant.getMandant()+"\" nach \""+targetMandant.getMandant()+"\" kopiert.");
        } catch (SQLException | ParseException e) {
            // Only a SQLException or ParseException triggers this compensation. The partly copied
            // target is deleted completely, and sessions get a logout event. A
            // failure of that delete is only logged, and the original error is rethrown.
            try {
                deleteMandant(user, targetMandant, false, true, progressListener);
            } catch (Exception ex) {
                B2Protocol.getInstance().printError(ex);
            }
            throw new DatabaseException(e);
        }
        return targetMandant;
    }

    /**
     * Copies a pojo-mapped table. It cuts the column list off the generated insert statement and
     * replaces the first item of the select list with the quoted target mandant. So the first
     * selected column must be the mandant. A class with no table name copies nothing.
     */
    private void copyTable(Mandant srcMandant, Mandant targetMandant, Class<?> clazz, ProgressListener progressListener, int step, int maxStep) throws SQLException, ParseException {
        String tableName = SQLHelper.getTableName(clazz);
        if (tableName != null) {
            String insert = SQLHelper.getInsertString(clazz, false);
            insert = insert.substring(0, insert.indexOf(" values("));
            String select = SQLHelper.createSelectString(tableName, clazz,false);
            // Single quotes in the target mandant are doubled to form an SQL string literal. For
            // example, O'K becomes 'O''K'. substring keeps the comma, so the literal is followed
            // directly by the remaining columns.
            select = "'" + targetMandant.getMandant().replace("'", "''") + "' " + select.substring(select.indexOf(","));
            getSql().executeUpdate("insert into " + tableName + " " + insert + " select " + select + " from " + tableName + " where mandant=?", new Object[]{srcMandant.getMandant()});
        }
    }

    /**
     * Copies a table described by a Dta structure. If the structure has no item named "mandant",
     * nothing is copied and no error is raised.
     */
    private void copyTable(Mandant srcMandant, Mandant targetMandant, String tableName,
            B3DataGroupItem structure, ProgressListener progressListener,
            int step, int maxStep) throws SQLException, ParseException {
        if (progressListener != null)
            progressListener.onProgress("Kopiere Tabelle " + tableName, step, maxStep);
        B2DataElementItem m = structure.deepSearchItemByName("mandant");
        if (m != null) {
            // Clearing the mandant item's database field name changes the passed structure. Its
            // generated insert and select lists then leave mandant out, so it can be added back as
            // the first column and as a literal. Each call in copyMandant passes a fresh instance
            // for this reason.
            m.setDbFieldName(null);
            String insert = structure.getInsertString().toString();
            // The insert column list starts with "(", which is replaced by "(mandant, ". The text
            // from " values(" on is dropped, leaving only the column list for INSERT ... SELECT.
            insert = "(mandant, " + insert.substring(1, insert.indexOf(" values("));
            String select = structure.getSelectString().toString();
            getSql().executeUpdate("insert into " + tableName + " " + insert + " select '" + targetMandant.getMandant().replace("'", "''") + "'," +
                            select + " from " + tableName + " where mandant=?", new Object[]{srcMandant.getMandant()});
        }
    }

    private void cleanUpInventuren(Mandant targetMandant) throws SQLException, ParseException {
        // Resets abinummer to a single blank on the target's inventar rows whose abinummer points
        // to no abistamm row with the same mandant and haushalt. The number of changed rows is
        // written to the protocol at severe level.
        int rowCount = getSql().executeUpdate("update inventar set abinummer=' ' where mandant=? and abinummer<>' ' and not exists (select 1 from abistamm a where a.mandant=inventar.mandant and a.haushalt=inventar.haushalt and a.abinummer=inventar.abinummer)",
                new Object[]{targetMandant.getMandant()});
        if (rowCount > 0)
            B2Protocol.getInstance().severe(rowCount + " Inventare freigegeben");
    }

    private void cleanUpFotos(Mandant targetMandant) throws SQLException, ParseException {
        // Clears withfoto on inventar rows without a matching inventarfoto row. It does the same
        // for inventartmp and for zaehlliste, both checked against inventarfototmp. Matching is by
        // mandant, haushalt and nummer.
        getSql().executeUpdate("update inventar set withfoto=' ' where mandant=? and not exists (select 1 from inventarfoto f where f.mandant=inventar.mandant  and f.haushalt=inventar.haushalt and f.nummer=inventar.nummer)",
                new Object[]{targetMandant.getMandant()});
        getSql().executeUpdate("update inventartmp set withfoto=' ' where mandant=? and not exists (select 1 from inventarfototmp f where f.mandant=inventartmp.mandant  and f.haushalt=inventartmp.haushalt and f.nummer=inventartmp.nummer)",
                new Object[]{targetMandant.getMandant()});
        getSql().executeUpdate("update zaehlliste set withfoto=' ' where mandant=? and not exists (select 1 from inventarfototmp f where f.mandant=zaehlliste.mandant  and f.haushalt=zaehlliste.haushalt and f.nummer=zaehlliste.nummer)",
                new Object[]{targetMandant.getMandant()});
    }

    @Transactional
    @OldCacheEvict
    @CacheEvict(allEntries = true)
    @Override
    @SneakyThrows
    public Mandant setSperre(User user, Mandant mandant, String sperrtext) {
        // Der globale Admin darf auch über diesen Zaun.
        boolean globalAdmin = serviceProvider.getBerechtigungsService().isGlobalAdmin(user);
        // Anyone other than a global admin needs darfMandantVerwalten for this Mandant.
        if (!globalAdmin && !serviceProvider.getBerechtigungsService().darfMandantVerwalten(user, mandant))
            throw new ServiceException("Keine Berechtigung zum Sperren oder Entsperren des Mandanten.");

        // The current state is reloaded by id through the cached getMandantById, and all later
        // checks use that copy, not the passed object.
        Mandant m = getMandantById(user, mandant.getId());
        // If the lock text would not change, null is returned and nothing is saved or logged. null
        // and "" count as equal, so unlocking an unlocked Mandant returns null.
        if (Optional.ofNullable(m.getSperrtext()).orElse("").equals(Optional.ofNullable(sperrtext).orElse("")))
            return null;
        // A null or blank text means unlock. Only the user who holds the lock or a global admin
        // may unlock. Both lock fields are set to null and saved through saveMandant, which runs
        // its own permission checks.
        if (sperrtext == null || sperrtext.isBlank()) {
            if (!globalAdmin && !user.getUserid().equals(m.getSperruser()))
                throw new ServiceException("Mandant " + m.getMandant() + " wurde durch Benutzer " + m.getSperruser() + " gesperrt.");
            m.setSperruser(null);
            m.setSperrtext(null);
            m = saveMandant(user, m);
            serviceProvider.getJournalService().log("MANSPR", "MESP", m.getMandant(), null, user, null, null, 0, "Mandant freigegeben.");
            return m;
        }
        if (!Optional.ofNullable(m.getSperruser()).orElse("").isEmpty()) {
            // An existing lock may only be replaced by its holder or a global admin.
            // All other users get an exception.
            if (!globalAdmin && !user.getUserid().equals(m.getSperruser()))
                throw new ServiceException("Mandant " + m.getMandant() + " ist bereits durch Benutzer " + m.getSperruser() + " gesperrt.");
        }
        // Locking records the caller as lock holder. It is saved through saveMandant, journaled as
        // MSPE and announced as a LOCKED event. The caller's id is passed with the event.
        m.setSperruser(user.getUserid());
        m.setSperrtext(sperrtext);
        m = saveMandant(user, m);
        serviceProvider.getJournalService().log("MANSPR", "MSPE", m.getMandant(), null, user, null, null, 0, "Mandant gesperrt.");
        kaiSSEPublisher.publishEvent(null, user.getId(), m.getMandant(), "MESSAGE", "LOCKED", sperrtext);
        return m;
    }

    @WebCacheMethod
    @Cacheable
    @Override
    public Integer getMandantCount(User user, Mandant mandant) {
        // Delegates to countPojos from the base class with this Mandant and the Mandant and
        // Buchungskreis classes. The result is cached per user and Mandant.
        return countPojos(mandant, Mandant.class, Buchungskreis.class);
    }
}
