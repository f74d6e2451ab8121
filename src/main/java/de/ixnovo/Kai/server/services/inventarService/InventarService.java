/*
 * Declares the inventory operations: reading, saving and deleting Inventar records with their
 * photos, Bewegung values, Historie and Muster templates. It also covers search criteria, the
 * Stapel list, bulk creation, bulk changes and validation. Every method except getInventarDiff
 * takes the acting User first. Several read methods page through results by taking the last item
 * already seen and a limit, which InventarIterator and BewegungIterator rely on.
 */
package de.ixnovo.Kai.server.services.inventarService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Bewegung;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Freifeld;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Historie;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.InventarFoto;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.SammelAenderung;
import de.ixnovo.Kai.pojo.Stapel;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface InventarService {

    BewColValue getBewColValueById(User user, Long id);

    List<String> getAllInventarNummern(User user, String buckr);

    Inventar reorgInventar(User user, Inventar inventar, Boolean saveToo);

    Inventar reorgInventar2(User user, Inventar inventar);

    Integer getInventarCount(User user, Buchungskreis buckr, Suchkriterium suchkriterium);

    String setAnlbuZuo(User user, Mandant mandant, Boolean isODBC, String servername, Map<String, Object> inventory, List<Long> beweg, String sqlUser, String sqlUserHash) throws ServiceException;

    List<Inventar> sammelAenderung(User user, Buchungskreis buckr, SammelAenderung config, List<Long> inventare);

    Inventar getInventarByFS(User user, String buckr, String inventarNummer) throws ServiceException;

    /**
     * Paged search: InventarIterator passes null for inventar on the first page, and after that
     * the last record of the previous page, each time with the limit it was given.
     */
    List<Inventar> getInventare(User user, Buchungskreis buckrCode, Suchkriterium suchkriterium, List<String> order, Inventar inventar, int limit) throws ServiceException;

    Map<String, String> getInventarNumBezList(User user, Buchungskreis buckr, String query, String order) throws ServiceException;

    List<Suchkriterium> getAllSuchkriterien(User user, Buchungskreis buckr);

    Suchkriterium getSuchkriteriumById(User user, Long id);

    Suchkriterium saveSuchkriterium(User user, Suchkriterium suchkriterium) throws DatabaseException, ServiceValidationException;

    Boolean deleteSuchkriterium(User user, Suchkriterium suchkriterium) throws ServiceValidationException;

    List<Stapel> getStapel(User user, Buchungskreis buckr);

    Boolean deleteStapel(User user, Buchungskreis buckr);

    /**
     * addToStapel and removeFromStapel work on inventory numbers as Strings, not on Inventar
     * objects, and each returns an Integer.
     */
    Integer addToStapel(User user, Buchungskreis buckr, List<String> inventarNummern) throws DatabaseException, ServiceValidationException;

    Integer removeFromStapel(User user, Buchungskreis buckr, List<String> inventarNummern);

    /**
     * Bulk creation comes in two forms. This one takes a range and a selection of Strings, plus
     * one template Inventar and one photo. The next takes a list of Inventar objects and a
     * separate list of photo byte arrays.
     */
    Integer sammelNeuanlage(User user, Buchungskreis buckr, List<String> range, List<String> selection, Inventar inv, byte[] foto) throws ServiceException;

    Integer sammelNeuanlage(User user, Buchungskreis buckr, List<Inventar> inv, List<byte[]> foto) throws ServiceException;

    Integer getBewegungCount(User user, Inventar inventar, Rubrik rubrik);

    Integer getHistorieCount(User user, Inventar inventar);

    /**
     * BewegungIterator calls this with sort set to true, with fromBewegung null for the first page
     * and otherwise the last Bewegung of the previous page.
     */
    List<Bewegung> getBewegungen(User user, Inventar inventar, Rubrik rubrik, Bewegung fromBewegung, int limit, boolean sort) throws ServiceException;

    Bewegung getBewegung(User user, String bu1, String bu2, String rubrikennummer, String info, Long nummer);

    Bewegung getBewegungById(User user, Long id);

    List<BewColValue> getBewegWerte(User user, Bewegung bewegung1, Bewegung bewegung2, boolean rversed) throws ServiceException;

    List<BewColValue> getAllBewegungen(User user, Bewegung bewegung);

    void deleteBewegung(User user, Bewegung bewegung);

    BigDecimal getBewegSum(User user, Inventar inv, String bu1, String bu2);

    Integer getBewegCount(User user, Inventar inv, String bu1, String bu2) throws DatabaseException;

    Inventar getMuster(User user, Inventar inv);

    List<Inventar> getMusterList(User user, Buchungskreis buchk);

    Inventar saveMuster(User user, Inventar inv, byte[] photo);

    void deleteMuster(User user, Inventar inventar);

    List<Freifeld> getFreifelder(User user, Inventar inv, Boolean showUnlocked, Boolean showUnvisible);

    Inventar getInventarById(User user, Long id);

    Inventar getInventar(User user, String buckr, String invnum);

    Inventar getInventar(User user, String buckr, String invnum, String photo);

    void deleteInventar(User user, Inventar inventar);

    Inventar saveInventar(User user, Inventar inv, List<BewColValue> beweg, byte[] photo, boolean notHistorize);

    Historie getHistorieById(User user, Long id);

    /**
     * getHistorie and getHisdetail share the paging shape of getInventare: the previous item plus
     * an int limit.
     */
    List<Historie> getHistorie(User user, Inventar inventar, Historie historie, int limit);

    List<Hisdetail> getHisdetail(User user, Historie historie, Hisdetail hisdetail, int limit);

    InventarFoto getFoto(User user, Inventar inventar);

    void saveBewegungen(User user, List<BewColValue> beweg) throws ServiceException;

    /**
     * The only method here without a User; it takes two Inventar records, each with its own
     * Freifeld collection, and returns Hisdetail entries.
     */
    List<Hisdetail> getInventarDiff(Inventar inv1, Collection<Freifeld> freife1, Inventar inv2, Collection<Freifeld> freife2);

    /**
     * Takes the original and the new Inventar, each with a Freifeld map keyed by String, plus a
     * ValidateMode and three boolean flags, calcAfa, lockFreifields and calcNBW; failures surface
     * as ServiceException.
     */
    void validateInvData(User user, Buchungskreis buckr, Inventar inOrginal, Map<String, Freifeld> orgFreifields, Inventar inInventar,
                                 Map<String, Freifeld> newFreifields, ValidateMode mode, boolean calcAfa, boolean lockFreifields, boolean calcNBW) throws ServiceException;

}
