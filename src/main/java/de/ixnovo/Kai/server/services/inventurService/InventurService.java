/*
 * Declares the service contract for AbiStamm records and for the AbiGang, AbiBereich, Raumliste,
 * Zaehlliste, Ergebnisliste and InventarTmp records reached from them. It covers lookups, filtered
 * lists, counts, saves, deletes and status changes. Every method except
 * checkInventarAgainstAbiBereich takes the acting User first. Several filtered lists have a count
 * partner that takes the same filters without the pattern object and the limit. Checked exceptions
 * are declared per method, so only some callers must handle DatabaseException, ServiceException or
 * ServiceValidationException.
 */
package de.ixnovo.Kai.server.services.inventurService;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.AbiBereich;
import de.ixnovo.Kai.pojo.AbiGang;
import de.ixnovo.Kai.pojo.AbiStamm;
import de.ixnovo.Kai.pojo.AbiStatistik;
import de.ixnovo.Kai.pojo.AbiUebersicht;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Ergebnisliste;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFotoTmp;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Raumliste;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Zaehlliste;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteMode;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteSearchMode;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteUpdateMode;

import java.util.List;
import java.util.Map;

public interface InventurService {
    /**
     * Filters by booking area, user name, status, years and cycles. The AbiStamm pattern and the
     * limit sit in the same place as the Journal pattern and limit in JournalService.search.
     */
    List<AbiStamm> getInventuren(User user, Buchungskreis bukr, String username, Integer status, List<Integer> inventurJahre, List<String> inventurZyklen, AbiStamm inventurStamm, Integer limit);
    /**
     * Takes the filters of getInventuren except the cycle list, and unlike that method it declares
     * DatabaseException.
     */
    Integer getInventurCount(User user, Buchungskreis bukr, String username, Integer status, List<Integer> inventurJahre) throws DatabaseException;
    List<AbiStatistik> getInventurStatistik(User user, AbiStamm inventurStamm);
    List<AbiGang> getAllInventurGaenge(User user, Buchungskreis buchungskreis);
    AbiStamm saveInventur(User user, AbiStamm inventur) throws DatabaseException, ServiceValidationException;
    Boolean deleteInventur(User user, AbiStamm inventur) throws ServiceValidationException;
    AbiGang getInventurGangById(User user, Long id);
    AbiGang getInventurGang(User user, AbiStamm inventurStamm, String bezeichnung);
    AbiGang updateInventurGangStatus(User user, AbiGang abiGang, boolean selected);
    AbiGang saveInventurGang(User user, AbiGang inventurGang, boolean b, List<String> etageList);
    List<AbiGang> getInventurGaenge(User user, AbiStamm inventur);
    Boolean deleteInventurGang(User user, AbiGang abiGang) throws ServiceException;
    List<Raumliste> getRaumList(final User user, final AbiGang abiGang);
    Raumliste getRaumListById(final User user, final Long rlId);
    Raumliste updateRaumliste(User user, Raumliste raumliste);
    /**
     * One of two getZaehlList overloads. This one selects by AbiGang with room groups, a
     * Zaehlliste filter and a limit; the other selects by a single Raumliste and a ZaehllisteMode.
     */
    List<Zaehlliste> getZaehlList(final User user, final AbiGang abiGang, List<String> raumgruppen, Zaehlliste filter, Integer suchLimit);
    Zaehlliste getZaehlListById(User user, Long id);
    List<Ergebnisliste> getErgebnisList(User user, AbiGang abiGang);
    List<Zaehlliste> findZaehlList(User user, AbiGang gang, String suchInventar, ZaehllisteSearchMode status);
    Zaehlliste updateZaehlliste(User user, Zaehlliste zaehlliste, ZaehllisteUpdateMode status);
    void saveErgebnis(User user, List<Ergebnisliste> ergebnisListe) throws ServiceException;
    AbiBereich saveBereich(User user, AbiBereich bereich) throws ServiceException;
    Boolean deleteBereich(User user, AbiBereich bereich) throws ServiceException;
    List<AbiBereich> getBereiche(User user, final AbiStamm inventurStamm);
    AbiBereich getBereichById(User user, final Long id);
    AbiStamm getInventurById(User user, final Long id);
    AbiStamm getInventur(User user, Buchungskreis bukr, String bezeichnung);
    /**
     * Overload for one AbiStamm. It declares DatabaseException, while the filtered overload taking
     * a Buchungskreis and a limit does not.
     */
    List<AbiUebersicht> getInventurUebersicht(User user, AbiStamm inventur) throws DatabaseException;
    List<String> getExportInventurGeraeteList(User user, Buchungskreis buckr) throws DatabaseException;
    List<AbiUebersicht> getInventurUebersicht(User user, Buchungskreis buchungskreis, String suchbegriff, Integer modus, String zyklus, Integer jahr, Integer gangStatus, Integer raumStatus, AbiUebersicht uebersicht, Integer limit);
    /**
     * Takes exactly the filters of the Buchungskreis overload of getInventurUebersicht, leaving
     * out the AbiUebersicht pattern and the limit.
     */
    Integer getInventurUebersichtCount(User user, Buchungskreis buchungskreis, String suchbegriff, Integer modus, String zyklus, Integer jahr, Integer gangStatus, Integer raumStatus) throws DatabaseException;
    List<String> getInventurZyklusList(User user, Buchungskreis buckr) throws DatabaseException;
    List<String> getInventurLeiterList(User user, Buchungskreis buckr) throws DatabaseException;
    List<Integer> getInventurJahrList(User user, Buchungskreis buckr) throws DatabaseException;
    String getKontrollzahl(User user, AbiGang abiGang);
    /**
     * The only method here that takes a ProgressListener.
     */
    AbiStamm updateInventurStatus(User user, AbiStamm inventurStamm, ProgressListener pl);
    Integer releaseInventare(User user, AbiStamm inventurStamm) throws ServiceException;
    /**
     * The only method here that takes no User; it returns nothing and declares ServiceException.
     */
    void checkInventarAgainstAbiBereich(Inventar inventar) throws ServiceException;
    Ergebnisliste setInventurZuordnung(User user, Ergebnisliste el) throws ServiceException;
    Map<String, String> getAbinummerProInventar(User user, Mandant mandant) throws DatabaseException;
    /**
     * The limit is a primitive int here, unlike the Integer limits elsewhere, so callers cannot
     * pass null.
     */
    List<InventarTmp> getIgnorierteNeuerfassungen(User user, AbiStamm inventurStamm, InventarTmp inventarTmp, int limit) throws ServiceException;
    /**
     * Counts for the same AbiStamm but without the InventarTmp pattern and the limit.
     */
    Integer getIgnorierteNeuerfassungenCount(User user, AbiStamm inventurStamm);
    /**
     * Returns a list of lists. Mode and limit are boxed Integers, and getErgebnislisteCount takes
     * the same mode.
     */
    List<List<Ergebnisliste>> getErgebnisliste(User user, AbiStamm inventurStamm, Ergebnisliste el, Integer mode, Integer limit);
    List<Hisdetail> getInventarTmpDiff(User user, InventarTmp master, InventarTmp remote);
    Ergebnisliste getErgebnislisteById(User user, Long id);
    Ergebnisliste getErgebnislisteByInvTmp(User user, InventarTmp invTmp);
    Zaehlliste getZaehlListByInvTmp(User user, InventarTmp invTmp);
    List<Zaehlliste> getZaehlList(User currentUser, Raumliste abiRaum, ZaehllisteMode mode);
    Integer getBereichCount(User user, AbiStamm abiStamm);
    Integer getErgebnislisteCount(User user, AbiStamm inventur, Integer mode);
    String createNewInventarNumber(User user, AbiGang abiGang, String jahr);
    /**
     * Each step flag is a boxed Boolean, so null is a possible argument besides true and false.
     */
    Integer processAutoFertig(User user, AbiStamm abiStamm, Boolean freeAbinummern, Boolean raeumeZuordnen, Boolean listenErzeugen, Boolean abinummernZuweisen, Boolean setzMassnahmeFertig) throws DatabaseException;
    List<AbiStamm> getAllInventuren(User user, Buchungskreis buchungskreis, List<Integer> jahre);
    /**
     * Takes the photo as raw bytes next to the InventarTmp.
     */
    InventarTmp saveInventarTmp(final User user, InventarTmp inventarTmp, byte[] photo, boolean b, Boolean aBoolean) throws ServiceException;
    List<Freifeld> getFreifelder(User user, InventarTmp invTmp, Boolean aBoolean);
    InventarFotoTmp getFotoTmp(User user, InventarTmp invTmp);
    Map<String, List<String>> getFremdschluesselVerwendung(User user, Mandant mandant);
    Integer checkInventur(User user, AbiStamm inv) throws ServiceException;

    InventarTmp getInventarTmpByEl(User currentUser, Ergebnisliste el, Boolean withDetails);

    InventarTmp getInventarTmpByZl(User currentUser, Zaehlliste zl, Boolean withDetails);
    InventarTmp getInventarTmpById(User currentUser, Long id);

    /**
     * Looks up by five strings rather than by an id or an InventarTmp.
     */
    InventarFotoTmp getInventarFotoTmpByKey(User currentUser, String mandant, String buckr, String abiGang, String erfassungsID, String inventarID);

}
