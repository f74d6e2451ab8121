package de.ixnovo.Kai.server.services.lizenzService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.exception.LizenzException;

/**
 * Every answer comes from the one license stored in btfsystem. The check methods return normally
 * when access is allowed and refuse only by throwing LizenzException. The Boolean queries report a
 * license version that differs from the server revision as not licensed. Reaching the inventory
 * limit already counts as a refusal, not only going past it. getEncryptedLizenz2 keeps the ANLBU
 * features that getEncryptedLizenz strips out.
 */
public interface LizenzService {

    /**
     * Liefert die Lizenz als JSON-String, ohne die ANLBU-Features.
     * @return JSON-Repräsentation der Lizenz
     */
    @Deprecated
    String getEncryptedLizenz() throws LizenzException;

    /**
     * Liefert die komplette Lizenz als JSON-String.
     * @return JSON-Repräsentation der Lizenz
     */
    String getEncryptedLizenz2();

    /**
     * Prüft, ob der Mandant lizensiert ist.
     * @param mandant Ein {@link Mandant}
     * @return TRUE, wenn lizensiert.
     */

    Boolean isMandantLizensiert(Mandant mandant) throws LizenzException;

    /**
     * Prüft, ob das angegebene Feature für den Mandanten lizensiert ist.
     * @param mandant Ein {@link Mandant}
     * @param feature Ein {@link LizenzFeature}
     * @return TRUE, wenn das Feature lizensiert wurde.
     */
    Boolean isFeatureLizensiert(Mandant mandant, LizenzFeature feature) throws LizenzException;

    /**
     * @param user     Der aktuelle Benutzer
     * @param lizenz   Neue Lizenz als JSON-String.
     * @throws ServiceValidationException
     * @throws LizenzException
     */
    void updateLizenz(User user, String lizenz) throws ServiceValidationException, LizenzException;

    /**
     * Prüft, ob Kaidroid, mit der angegebenen deviceId lizensiert war.<br>
     * Mandant muss freigeschaltet sein.<br>
     * Die FeatureKlasse muss freigeschaltet sein.<br>
     * Die deviceId muss freigeschaltet sein.<br>
     * Im Fehlerfall wird eine Fehlermeldung erzeugt.<br>
     * @param deviceId Eine KaiDroid-ID
     * @throws LizenzException bei Fehlermeldungen.
     */
    void checkKaidroidDeviceLicense(Mandant mandant, String deviceId) throws LizenzException;

    /**
     * Prüft, ob die anzahl der Inventare erreicht oder überschritten wurde.
     * @throws DatabaseException bei Datenbankfehlern.
     * @exception LizenzException wenn die Grenze erreicht oder überschritten wurde.
     */
    void checkInventarAnzahl(Mandant mandant) throws DatabaseException, LizenzException;

    /**
     * Prüft, ob die erweitere Authentifizierung eingeschaltet ist.
     * @param mandant Der aktuelle Mandant
     * @throws LizenzException Wenn es nicht erlaubt wurde.
     */
    void checkAnlBuExtendedAuthentication(Mandant mandant) throws LizenzException;
}
