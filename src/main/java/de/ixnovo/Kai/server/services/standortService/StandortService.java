package de.ixnovo.Kai.server.services.standortService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

/**
 * Three-level location hierarchy per Buchungskreis. Level 1 is found by its own name, level 2 also
 * needs its level-1 name, and level 3 needs both parent names.
 */
public interface StandortService {

    /**
     * Table keys of the per-level info definitions. hasStandortInfoDefs and getAllStandortInfos
     * pass all three together to the Tabellen service.
     */
    String GEB_X = "GEB-X";
    String ETA_X = "ETA-X";
    String RAU_X = "RAU-X";


    /**
     * Looks up by natural key within the mandant and buckr of the given Buchungskreis.
     */
    Standort1 getStandort1(User user, Buchungskreis buchungskreis, String standort1);

    Standort2 getStandort2(User user, Buchungskreis buchungskreis, String standort1, String standort2);

    /**
     * All three names are required, because a level-3 name is only found together with both parent
     * names.
     */
    Standort3 getStandort3(User user, Buchungskreis buchungskreis, String standort1, String standort2, String standort3);

	/**
	 * Lookup by database id. No Buchungskreis is needed.
	 */
	Standort1 getStandort1ById(User user, Long id);

	Standort2 getStandort2ById(User user, Long id);

	Standort3 getStandort3ById(User user, Long id);

    /**
     * includeDeleted true also returns entries deleted without reallyDelete.
     */
    List<Standort1> getAllStandorte1(User user, Buchungskreis buchungskreis, boolean includeDeleted);

    List<Standort2> getAllStandorte2(User user, Buchungskreis buchungskreis, boolean includeDeleted);

    List<Standort3> getAllStandorte3(User user, Buchungskreis buchungskreis, boolean includeDeleted);

    /**
     * Speichert einen Standort der Ebene 1.
     *
     * @param standort
     * @return
     * @throws ServiceException
     */
    Standort1 saveStandort1(User user, Standort1 standort) throws ServiceException;

    /**
     * Speichert einen Standort der Ebene 2.
     *
     * @param standort
     * @return
     * @throws ServiceException
     */
    Standort2 saveStandort2(User user, Standort2 standort) throws ServiceException;

    /**
     * Speichert einen Standort der Ebene 3.
     *
     * @param standort
     * @return
     * @throws ServiceException
     */
    Standort3 saveStandort3(User user, Standort3 standort) throws ServiceException;

    /**
     * Löscht einen Standort der Ebene 1.
     *
     * @param standort
     * @return
     * @throws ServiceException
     */
    Boolean deleteStandort1(User user, Standort1 standort, boolean reallyDelete) throws ServiceException;

    /**
     * Löscht einen Standort der Ebene 2.
     *
     * @param standort
     * @return
     * @throws ServiceException
     */
    Boolean deleteStandort2(User user, Standort2 standort, boolean reallyDelete) throws ServiceException;

    /**
     * Löscht einen Standort der Ebene 3.
     *
     * @param standort
     * @return
     * @throws ServiceException
     */
    Boolean deleteStandort3(User user, Standort3 standort) throws ServiceException;

    /**
     * Ermittelt die Anzahl der Standorte der Ebene 1 zum gegebenen User.
     *
     * @param user
     * @return
     */
    Integer getStandort1Count(User user, Buchungskreis buchungskreis);

    /**
     * Ermittelt die Anzahl der Standorte der Ebene 2 zum gegebenen User und übergeordneten Standort der Ebene 1.
     *
     * @param user
     * @return
     */
    Integer getStandort2Count(User user, Buchungskreis buchungskreis, Standort1 standort);

    /**
     * Ermittelt die Anzahl der Standorte der Ebene 3 zum gegebenen User und übergeordneten Standort der Ebene 2.
     *
     * @param user
     * @return
     */
    Integer getStandort3Count(User user, Buchungskreis buchungskreis, Standort2 standort);

    /**
     * Ermittelt die Anzahl der Standorte dieses Buchungskreises.
     *
     * @param user
     * @param buchungskreis
     * @return
     */
    Integer getStandorteCount(User user, Buchungskreis buchungskreis);

    /**
     * Liefert true, wenn im DevTool Standortinfos definiert worden sind.
     * @param user
     * @return
     */
    Boolean hasStandortInfoDefs(User user, Buchungskreis buchungskreis);

    /**
     * Stellt die Standortinfos dieses Buchungskreises zur Verfügung.
     * @param user
     * @return
     */
    List<Tabelle> getAllStandortInfos(User user, Buchungskreis buchungskreis, boolean includeDeleted);
}
