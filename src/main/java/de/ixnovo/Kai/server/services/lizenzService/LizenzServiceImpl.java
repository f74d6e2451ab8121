/*
 * Loads the license JSON stored in the lizenz column of btfsystem, turns it into a Lizenz and
 * answers license questions per Mandant and feature from it. updateLizenz validates new JSON and
 * writes it back. Every public method except updateLizenz goes through getLizenz, so no license
 * state is held in fields; repeated answers come from the Spring cache "LIZENZ", which
 * updateLizenz clears together with related caches. isMandantLizensiert and isFeatureLizensiert
 * also require the license version to match the server revision via checkVersion. The check
 * methods return nothing and report a failed check by throwing LizenzException.
 */
package de.ixnovo.Kai.server.services.lizenzService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzFeatureAnlBu;
import de.ixnovo.Kai.pojo.LizenzFeatureKaidroid;
import de.ixnovo.Kai.pojo.LizenzFeatureMain;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

import lombok.SneakyThrows;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig(cacheNames = "LIZENZ")
public class LizenzServiceImpl extends AbstractKaiServiceImpl implements LizenzService {

    /**
     * Removes ANLBU from every version of every Mandant in a freshly deserialized Lizenz before
     * serializing it; nothing is written back. Any exception, including a LizenzException from
     * getLizenz, is wrapped in a new LizenzException.
     */
    @Override
    @Deprecated
    public String getEncryptedLizenz() throws LizenzException {
        try {
            Lizenz lizenz = getLizenz();
            lizenz.getMandantList().forEach(mandant -> {
                mandant.getVersionList().forEach(version -> {
                    version.removeFeature(LizenzFeature.ANLBU);
                });
            });
            return PojoHelper.serializeObject2JSON(lizenz);
        } catch (Exception e) {
            throw new LizenzException("Lizenzfehler", e);
        }
    }

    @Override
    @WebCacheMethod
    @Cacheable
    @SneakyThrows
    public String getEncryptedLizenz2() {
        try {
            return PojoHelper.serializeObject2JSON(getLizenz());
        } catch (Exception e) {
            throw new LizenzException("Lizenzfehler", e);
        }
    }

    /**
     * Only the first row of btfsystem is read. No row, unparseable JSON or a non-Lizenz result
     * each raise a LizenzException. A LizenzException thrown inside is not caught by the
     * multi-catch and passes through unchanged. The result set is closed in finally, even when an
     * exception is thrown.
     */
    private Lizenz getLizenz() throws LizenzException {
        try {
            String sql = "select lizenz from btfsystem";
            ResultSet rs = getSql().executeQuery(sql, null);
            try {
                if (!rs.next()) {
                    throw new LizenzException("Keine Lizenzdaten vorhanden.");
                }
                String json = rs.getString(1);
                // A null or blank column gives an empty Lizenz instead of an error.
                if (json == null || json.trim().length() <= 0)
                    return new Lizenz();
                Object object;
                try {
                    object = PojoHelper.deserializeJSON2Object(Lizenz.class, json, Methods.convertLicenseToJSON);
                } catch (Exception e) {
                    throw new LizenzException("Lizenzdaten ungültig.", e);
                }
                // instanceof is also false for null, so a null result from the deserializer is
                // rejected here.
                if (!(object instanceof Lizenz)) {
                    throw new LizenzException("Keine Lizenzdaten vorhanden.");
                }
                return (Lizenz) object;
            } finally {
                getSql().close(rs);
            }
        } catch (DatabaseException | ParseException | SQLException e) {
            throw new LizenzException("Lizenzfehler", e);
        }
    }

    /**
     * The order is fixed: the permission check comes first, then the JSON is parsed only to
     * validate it, then the length is checked, then the row is written. The cache eviction makes
     * later cached answers be recomputed from the new license.
     */
    @Override
    @OldCacheEvict
    @CacheEvict(allEntries = true, cacheNames = {"BENUTZER", "BERECHTIGUNGEN", "LIZENZ", "MANDANTEN"})
    @Transactional
    public void updateLizenz(User user, String lizenzJson) throws ServiceValidationException, LizenzException {
        if (!serviceProvider.getBerechtigungsService().darfLizenzVerwalten(user)) {
            throw new ServiceValidationException("Keine Berechtigung zur Verwaltung von Mandanten.");
        }
        // Das Objekt wird nur zur Prüfung instanziiert
        try {
            PojoHelper.deserializeJSON2Object(Lizenz.class, lizenzJson, Methods.convertLicenseToJSON);
        } catch (Exception e) {
            throw new LizenzException("Lizenzdaten ungültig.", e);
        }

        // The length check runs after parsing, so oversized but valid JSON is fully parsed before
        // it is rejected.
        if (lizenzJson.length() > 16777215)
            throw new LizenzException("Zuviele Lizenzdaten vorhanden.");

        try {
            String statement = "update btfsystem set lizenz=?";
            // The statement has no WHERE clause, so every btfsystem row gets the license;
            // getLizenz reads only the first. A journal entry is written only when at least one
            // row changed.
            int numUpdates = getSql().executeUpdate(statement, new String[]{lizenzJson});
            if (numUpdates != 0) {
                serviceProvider.getJournalService().log("MANPUT", "IUPD", user, 0, "Lizenz aktualisiert.");
            }
        } catch (DatabaseException | ParseException | SQLException e) {
            // The cause returned by B2Utils.getCause, not the caught wrapper, becomes the cause of
            // the LizenzException.
            Throwable t = B2Utils.getCause(e);
            throw new LizenzException("Lizenzfehler", t);
        }
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public Boolean isMandantLizensiert(Mandant mandant) throws LizenzException {
        Lizenz lizenz = getLizenz();
        // && short-circuits, so the Mandant is not checked when the version does not match.
        return checkVersion(lizenz.getVersion()) && lizenz.isLizenziert(mandant);
    }

    @Override
    @Cacheable
    @WebCacheMethod
    public Boolean isFeatureLizensiert(@WebCacheParam Mandant mandant, LizenzFeature feature) throws LizenzException {
        Lizenz lizenz = getLizenz();
        return checkVersion(lizenz.getVersion()) && lizenz.isLizenziert(mandant, feature);
    }

    /**
     * A license without a version is accepted. A server revision that is null, blank or "0.0" is
     * also accepted. Otherwise the text before the first '-' is compared, ignoring case. Example:
     * version "4.2" with revision "4.2-b17" gives "4.2", which matches; with revision "4.3" it
     * does not. Any failure is logged and denies.
     */
    private boolean checkVersion(String version) {
        if (version == null || version.isEmpty())
            return true;
        try {
            InstanceInfo instanceInfo = serviceProvider.getServerInfoService().getServerInfo3(null, Methods.getRevision());
            if (instanceInfo.getRevision() == null || instanceInfo.getRevision().isBlank() || instanceInfo.getRevision().equals("0.0"))
                return true;
            // split with limit -1 always yields at least one element, so [0] exists even without a
            // '-'.
            String instanceVersion = instanceInfo.getRevision().split("-", -1)[0].trim();
            return instanceVersion.equalsIgnoreCase(version);
        } catch (Exception e) {
            B2Protocol.getInstance().printError(e);
            return false;
        }
    }

    /**
     * Unlike isFeatureLizensiert, this check does not call checkVersion. A missing Mandant, a
     * missing KAIDROID feature or an unlicensed feature fails first; only then is the deviceId
     * looked up in the feature's id list.
     */
    @Override
    @Cacheable
    public void checkKaidroidDeviceLicense(Mandant mandant, String deviceId) throws LizenzException {
        Lizenz lizenz = getLizenz();
        LizenzMandant lizenzMandant = lizenz.getMandant(mandant);
        LizenzFeatureKaidroid lizenzFeatureKaidroid = lizenzMandant == null ? null : (LizenzFeatureKaidroid) lizenzMandant.getFeature(LizenzFeature.KAIDROID);
        if (lizenzFeatureKaidroid == null || !lizenz.isLizenziert(lizenzMandant, lizenzFeatureKaidroid)) {
            throw new LizenzException("Komponente " + LizenzFeature.KAIDROID.getBezeichnung() + " ist für Mandant " + mandant.getMandant() + " nicht lizenziert.");
        }
        if (!lizenzFeatureKaidroid.getIdList().contains(deviceId)) {
            throw new LizenzException("KaiDroid-ID " + deviceId + " ist für Mandant " + mandant.getMandant() + " nicht lizenziert.");
        }
    }

    @Override
    @Cacheable
    public void checkInventarAnzahl(Mandant mandant) throws DatabaseException, LizenzException {
        Lizenz lizenz = getLizenz();
        LizenzMandant lizenzMandant = lizenz.getMandant(mandant);
        // isFeatureLizensiert reads the license again and adds the version check. The feature test
        // below repeats the check against the Lizenz already loaded here.
        if (lizenzMandant == null || !isFeatureLizensiert(mandant, LizenzFeature.MAIN))
            throw new LizenzException("Mandant " + mandant.getMandant() + " ist nicht lizenziert.");

        LizenzFeatureMain lizenzFeatureMain = (LizenzFeatureMain) lizenzMandant.getFeature(LizenzFeature.MAIN);
        if (lizenzFeatureMain == null || !lizenz.isLizenziert(lizenzMandant, lizenzFeatureMain)) {
            throw new LizenzException("Komponente " + LizenzFeature.MAIN.getBezeichnung() + " ist für Mandant " + mandant.getMandant() + " nicht lizenziert.");
        }

        // A null maximum means no limit, and no counting query runs.
        if (lizenzFeatureMain.getMaxInventarAnzahl() != null) {
            int anzahl;
            try {
                String[] templateRange = Methods.getTemplateRange();
                // Inventories whose nummer lies inside the template range, bounds included, are
                // not counted.
                String sql = "select count(*) from inventar where mandant=? and not (nummer>=? and nummer<=?)";
                Object[] sqlArgs = new Object[]{mandant.getMandant(), templateRange[0], templateRange[1]};
                ResultSet rs = getSql().executeQuery(sql, sqlArgs);
                // An empty result set leaves the count at 0.
                anzahl = 0;
                try {
                    if (rs.next())
                        anzahl = rs.getInt(1);
                } finally {
                    getSql().close(rs);
                }
            } catch (SQLException | ParseException e) {
                throw new DatabaseException(e);
            }

            // Reaching the maximum already fails. Example: with maximum 100, a count of 99 passes,
            // 100 throws "erreicht" and 101 throws "überschritten".
            if (anzahl == lizenzFeatureMain.getMaxInventarAnzahl().intValue())
                throw new LizenzException("Maximale Anzahl Inventare (" + lizenzFeatureMain.getMaxInventarAnzahl() + ") erreicht.");
            if (anzahl > lizenzFeatureMain.getMaxInventarAnzahl().intValue()) {
                throw new LizenzException("Maximale Anzahl Inventare (" + lizenzFeatureMain.getMaxInventarAnzahl() + ") überschritten: " + anzahl);
            }
        }
    }

    /**
     * Fails unless the Mandant has a licensed ANLBU feature whose extendedAuthentication is TRUE.
     * No version check is done.
     */
    @Override
    @Cacheable
    public void checkAnlBuExtendedAuthentication(Mandant mandant) throws LizenzException {
        Lizenz lizenz = getLizenz();
        LizenzMandant lizenzMandant = lizenz.getMandant(mandant);
        // A Mandant missing from the license (an empty license has none) has no ANLBU feature.
        LizenzFeatureAnlBu lizenzFeatureAnlBu = lizenzMandant == null ? null : (LizenzFeatureAnlBu) lizenzMandant.getFeature(LizenzFeature.ANLBU);
        if (lizenzFeatureAnlBu == null || !lizenz.isLizenziert(lizenzMandant, lizenzFeatureAnlBu)) {
            throw new LizenzException("Komponente " + LizenzFeature.ANLBU.getBezeichnung() + " ist für Mandant " + mandant.getMandant() + " nicht lizenziert.");
        }
        Boolean enabled = lizenzFeatureAnlBu.getExtendedAuthentication();
        // Boolean.TRUE.equals treats a null flag as disabled without unboxing it.
        if (!Boolean.TRUE.equals(enabled)) {
            throw new LizenzException("Erweiterte Authentifizierung ist für Mandant " + mandant.getMandant() + " nicht lizenziert.");
        }
    }
}
