package de.ixnovo.Kai.server.services.orgEinheitService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.util.List;

/**
 *****************************************************************************************
 * Beschreibt die Operationen im Zusammenhang zwischen
 * Buchungskreis, Organisationseinheiten, Berechtigungsgruppen
 * und deren Buchungsverhalten.
 *****************************************************************************************
 *
 */
public interface OrgEinheitService {
    /**
     * Interface fields are implicitly public static final. Both constants are therefore shared by
     * every implementation and caller as OrgEinheitService.ORGEINH_X and
     * OrgEinheitService.UEINH_X.
     */
    final String ORGEINH_X = "ORGEINH-X";
    final String UEINH_X = "UEINH-X";

    /**
     * Liste aller Bereiche (Grus)
     */
    List<Bereich> getAllBereiche(User user, Buchungskreis buckr, boolean inclDeleted);

    /**
     * Anzahl aller Bereiche (Gruse)
     */
    Integer getBereichCount(User user, Buchungskreis buchungskreis, OrgEinheit orgEinheit);

    /**
     * Aktualisiert einen Bereich
     */
    Bereich saveBereich(User user, Bereich bereich) throws ServiceException;

    /**
     * Löscht einen Bereich
     */
    Boolean deleteBereich(User user, Bereich bereich) throws ServiceException;

    /**
     * Looks up one Bereich within the given Buchungskreis by the combination of orgeinh and
     * uorgeinh.
     */
    Bereich getBereich(User user, Buchungskreis buchungskreis, String orgeinh, String uorgeinh);

    /**
     * Looks up a Bereich by its id alone. Unlike getBereich, it takes no Buchungskreis.
     */
    Bereich getBereichById(User user, Long id);

    /**
     * Liste aller Organisationseinheiten eines Buchungskreises
     */
    List<OrgEinheit> getAllOrgeinheiten(User user, Buchungskreis buchungskreis, boolean inclDeleted);

    /**
     * Anzahl aller Organisationseinheiten
     */
    Integer getOrgeinheitCount(User user, Buchungskreis buchungskreis);

    /**
     * Anzahl der Org-Einheitbereiche
     */
    Integer getOrgeinheitBereichCount(User user, Buchungskreis buchungskreis);

    /**
     * Erzeugt eine neue Organisationseinheit
     */
    OrgEinheit insertOrgeinheit(User user, OrgEinheit orgeinheit) throws DatabaseException, ServiceValidationException;

    /**
     * Aktuelisiert Organisationseinheitsdaten
     */
    OrgEinheit updateOrgeinheit(User user, OrgEinheit orgeinheit) throws ServiceValidationException;

    /**
     * Speichert eine Organisationseinheit
     */
    OrgEinheit saveOrgeinheit(User user, OrgEinheit orgeinheit) throws ServiceException;

    /**
     * Löscht eine Organisationseinheit
     */
    void deleteOrgeinheit(User user, OrgEinheit orgeinheit) throws ServiceException;

    /**
     * Löscht eine Organisationseinheit, mit zusätzlichem Schalter
     */
    Boolean deleteOrgeinheit(User user, OrgEinheit orgeinheit, boolean flag) throws ServiceException;

    /**
     * Liefert die Org-Einheit-Infos eines Buchungskreises.
     */
    List<Tabelle> getAllOrgeinheitInfos(User user, Buchungskreis buchungskreis, boolean abgewertet);

    /**
     * Liefert die Organisationseinheit anhand ihrer ID
     */
    OrgEinheit getOrgeinheitById(User user, Long id);

    /**
     * Liefert die Organisationseinheit anhand ihres Namens (ORGEINH)
     */
    OrgEinheit getOrgeinheit(User user, Buchungskreis buchungskreis, String orgeinheit);

    /**
     * Prüfung der Berechtigung für den Bereich und die Organisationseinheit.
     */
    boolean checkOrgeinheitBereichBerechtigung(User user,  @WebCacheParam Buchungskreis buchungskreis, String orgBereich,
            String orgEinheit, Boolean validate) throws ServiceException;
    
    /**
     * Liefert true wenn Org-Einheit-Info-Mappings im System vorhanden sind.
     */
    boolean hasOrgeinheitInfoDefs(User user, Buchungskreis buchungskreis);
}
