/*
 * Exposes the inventory endpoints below the configured API base path: inventories (AbiStamm),
 * their areas, Gänge, room and count lists, result lists, temporary inventory records with their
 * photos, and several filter and count queries. Most handlers first turn an incoming id into an
 * entity with a lookup call. Buchungskreis and Mandant come from the Mandanten service and
 * everything else from the Inventur service. The handler then passes that entity, together with
 * the authenticated user, to one Inventur service method. Reads use query parameters. Writes
 * arrive either as JSON request bodies or as multipart parts holding strings that go through
 * B2Utils.decompress before the shared ObjectMapper parses them. The controller keeps no state of
 * its own beyond its three injected collaborators.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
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
import de.ixnovo.Kai.pojo.InventarFotoTmp;
import de.ixnovo.Kai.pojo.InventarTmp;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Raumliste;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Zaehlliste;
import de.ixnovo.Kai.server.converter.StringToAbiUebersichtConverter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteMode;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteSearchMode;
import de.ixnovo.Kai.shared.enumeration.ZaehllisteUpdateMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The path is "${api.base.path}/inventur", so every mapping below is resolved from that property
 * at startup. Method parameters without an annotation, such as the various ids, are bound by name
 * from the request's query parameters.
 */
@RestController
@RequestMapping(value = "${api.base.path}/inventur")
public class InventurController extends AbstractKaiControllerImpl {

    /**
     * Parses the optional uebersichtJson query parameter of getInventurenUebersicht into an
     * AbiUebersicht filter object; it is used nowhere else.
     */
    @Autowired
    private StringToAbiUebersichtConverter converter;

    /**
     * Shared Jackson mapper that turns the decompressed multipart strings into AbiGang, Raumliste,
     * Zaehlliste and InventarTmp objects, and the location list into a String array.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Single entry point to the services; every handler reaches the Mandanten or Inventur service
     * through it, and no handler holds a service reference of its own.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Lists inventories for one Buchungskreis, filtered by search term, a single modus, and
     * parallel lists of modes and values, then sorted by sortierung. An optional inventurId is
     * resolved to an entity and handed on as well.
     */
    @GetMapping(value = "/getInventuren")
    public List<AbiStamm> getInventuren(@AuthenticationPrincipal User user, Long buchungskreisId, @RequestParam(required = false) String suchbegriff, @RequestParam(required = false) Integer modus, @RequestParam(required = false) Integer[] modi, String[] werte, Long inventurId, Integer sortierung) {
        // The Buchungskreis is looked up even when buchungskreisId is missing; what a null id
        // yields is left to the Mandanten service.
        Buchungskreis ebu = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        AbiStamm ast = null;
        // Only positive ids trigger a lookup; null, 0 or negative ids leave ast null, so the
        // service receives no reference inventory rather than a failed lookup.
        if(inventurId != null && inventurId > 0) {
            ast = serviceProvider.getInventurService().getInventurById(user, inventurId);
        }
        // Like modi, werte is only wrapped when present. Null modi and werte reach the service as
        // null, not as an empty list.
        return serviceProvider.getInventurService().getInventuren(user, ebu, suchbegriff, modus, modi != null ? Arrays.asList(modi) : null, werte != null ? Arrays.asList(werte) : null, ast, sortierung);
    }

    /**
     * Takes the same Buchungskreis, suchbegriff, modus and modi filters as getInventuren but not
     * werte, inventurId or sortierung, and returns only a number.
     */
    @GetMapping(value = "/getInventurCount")
    public Integer getInventurCount(@AuthenticationPrincipal User user, Long buchungskreisId, @RequestParam(required = false) String suchbegriff, @RequestParam(required = false) Integer modus, @RequestParam(required = false) Integer[] modi) throws DatabaseException {

        Buchungskreis ebu = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);

        // modi is converted exactly as in getInventuren, so a missing array arrives as null, not
        // as an empty list.
        return serviceProvider.getInventurService().getInventurCount(user, ebu, suchbegriff, modus, (modi == null) ? null : Arrays.asList(modi));
    }

    /**
     * Unlike getInventuren, this takes no filter arguments; it always asks the service for the
     * statuses in the fixed list below.
     */
    @GetMapping(value = "/getAllInventuren")
    public List<AbiStamm> getAllInventuren(@AuthenticationPrincipal User user, Long buchungskreisId) {
        Buchungskreis ebu = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        // Fixed status codes passed unchanged to getAllInventuren; changing this list changes
        // which inventories every caller of this endpoint sees.
        List<Integer> stati = Arrays.asList(2,3,4);
        return serviceProvider.getInventurService().getAllInventuren(user, ebu, stati);
    }

    /**
     * Plain lookup by id; the other handlers here use the same service call before they delegate
     * further.
     */
    @GetMapping(value = "/getInventurById")
    public AbiStamm getInventurById(@AuthenticationPrincipal User user, Long inventurId) {
        return serviceProvider.getInventurService().getInventurById(user, inventurId);
    }

    /**
     * Resolves the inventory first and then loads its areas, so the service always receives an
     * AbiStamm rather than a raw id.
     */
    @GetMapping(value = "/getBereiche")
    public List<AbiBereich> getBereiche(@AuthenticationPrincipal User user, Long inventurId) {
        AbiStamm ast = serviceProvider.getInventurService().getInventurById(user, inventurId);
        return serviceProvider.getInventurService().getBereiche(user, ast);
    }

    /**
     * Same resolve-then-delegate pattern as getBereiche, returning only how many areas the
     * inventory has.
     */
    @GetMapping(value = "/getBereichCount")
    public Integer getBereichCount(@AuthenticationPrincipal User user, Long inventurId) {
        AbiStamm ast = serviceProvider.getInventurService().getInventurById(user, inventurId);
        return serviceProvider.getInventurService().getBereichCount(user, ast);
    }

    /**
     * The area is bound from the JSON request body and saved as sent; the saved AbiBereich
     * returned by the service goes back to the client.
     */
    @PostMapping(value = "/saveBereich")
    public AbiBereich saveBereich(@AuthenticationPrincipal User user, @RequestBody AbiBereich bereich) throws ServiceException {
        return serviceProvider.getInventurService().saveBereich(user, bereich);
    }

    /**
     * The area is loaded by id before deletion, so the service deletes the stored entity and not a
     * client-supplied copy.
     */
    @DeleteMapping(value = "/deleteBereich")
    public void deleteBereich(@AuthenticationPrincipal User user, Long bereichId) throws ServiceException {
        AbiBereich bereich = serviceProvider.getInventurService().getBereichById(user, bereichId);
        serviceProvider.getInventurService().deleteBereich(user, bereich);
    }

    /**
     * Gänge of a single inventory, found through the resolved AbiStamm.
     */
    @GetMapping(value = "/getInventurGaenge")
    public List<AbiGang> getInventurGaenge(@AuthenticationPrincipal User user, Long inventurId) {
        AbiStamm ast = serviceProvider.getInventurService().getInventurById(user, inventurId);
        return serviceProvider.getInventurService().getInventurGaenge(user, ast);
    }

    /**
     * Gänge across a whole Buchungskreis, without narrowing them to one inventory.
     */
    @GetMapping(value = "/getAllInventurGaenge")
    public List<AbiGang> getAllInventurGaenge(@AuthenticationPrincipal User user, Long buchungskreisId) {
        Buchungskreis ebu = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getInventurService().getAllInventurGaenge(user, ebu);
    }

    @SneakyThrows
    @PostMapping(value = "/saveGang")
    public AbiGang saveGang(@AuthenticationPrincipal User user, @RequestPart("abiGang") String abiGang, @RequestPart("checkNumKreis") String checkNumKreis, @RequestPart(required = false, value = "standortList") String standortList) {
        final AbiGang gang = objectMapper.readValue(B2Utils.decompress(abiGang), AbiGang.class);
        // An absent or empty standortList part gives a null list, not an empty one. Any other
        // value is decompressed and parsed as a JSON string array, then wrapped as a List.
        final List<String> standorte = !Optional.ofNullable(standortList).orElse("").isEmpty() ? Arrays.asList(objectMapper.readValue(B2Utils.decompress(standortList), String[].class)) : null;

        return serviceProvider.getInventurService().saveInventurGang(user, gang, Boolean.valueOf(checkNumKreis), standorte);
    }

    /**
     * Same multipart convention as saveGang. force follows Boolean.valueOf rules, so a value such
     * as "yes" counts as false.
     */
    @SneakyThrows
    @PostMapping(value = "/updateGangStatus")
    public AbiGang updateGangStatus(@AuthenticationPrincipal User user, @RequestPart("abiGang") String abiGangJson, @RequestPart("force") String forceText) {
        final AbiGang inventurGang = objectMapper.readValue(B2Utils.decompress(abiGangJson), AbiGang.class);
        final Boolean force = Boolean.valueOf(forceText);

        return serviceProvider.getInventurService().updateInventurGangStatus(user, inventurGang, force);
    }

    /**
     * The room list arrives as one decompressed JSON part and goes to updateRaumliste as a whole;
     * the service method name does not mention status.
     */
    @SneakyThrows
    @PostMapping(value = "/updateRaumStatus")
    public Raumliste updateRaumStatus(@AuthenticationPrincipal User user, @RequestPart("raumListe") String raumListeJson) {
        final Raumliste raum = objectMapper.readValue(B2Utils.decompress(raumListeJson), Raumliste.class);

        return serviceProvider.getInventurService().updateRaumliste(user, raum);
    }

    /**
     * Like deleteBereich, the Gang is loaded by id first and the stored entity is what gets
     * deleted.
     */
    @DeleteMapping(value = "/deleteGang")
    public void deleteGang(@AuthenticationPrincipal User user, Long gangId) throws ServiceException {
        AbiGang gang = serviceProvider.getInventurService().getInventurGangById(user, gangId);
        serviceProvider.getInventurService().deleteInventurGang(user, gang);
    }

    /**
     * Overview rows for one inventory. The Buchungskreis-wide variant below calls a different
     * overload of getInventurUebersicht.
     */
    @GetMapping(value = "/getInventurUebersicht")
    public List<AbiUebersicht> getInventurUebersicht(@AuthenticationPrincipal User user, Long inventurId) throws DatabaseException {
        AbiStamm ast = serviceProvider.getInventurService().getInventurById(user, inventurId);
        return serviceProvider.getInventurService().getInventurUebersicht(user, ast);
    }

    /**
     * Filters on search term, modus, cycle, year, leader and Gang. uebersichtJson is converted
     * into an extra AbiUebersicht filter object.
     */
    @GetMapping(value = "/getInventurenUebersicht")
    public List<AbiUebersicht> getInventurenUebersicht(@AuthenticationPrincipal User user, Long buchungskreisId, @RequestParam(required = false) String suchbegriff, @RequestParam(required = false) Integer modus, @RequestParam(required = false) String zyklus, @RequestParam(required = false) Integer jahr, @RequestParam(required = false) Integer leiterId,@RequestParam(required = false) Integer gangId, @RequestParam(required = false) String uebersichtJson, Integer sortierung) {
        // The converter runs before the Buchungskreis lookup; its result is passed on unchanged,
        // even when uebersichtJson is absent.
        final AbiUebersicht uebersicht = converter.convert(uebersichtJson);
        final Buchungskreis ebu = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getInventurService().getInventurUebersicht(user, ebu, suchbegriff, modus, zyklus, jahr, leiterId, gangId, uebersicht, sortierung);
    }

    /**
     * Mirrors the filter parameters of getInventurenUebersicht, except the uebersichtJson filter
     * and the sort order.
     */
    @GetMapping(value = "/getInventurenUebersichtCount")
    public Integer getInventurenUebersichtCount(@AuthenticationPrincipal User user, Long buchungskreisId, @RequestParam(required = false) String suchbegriff, @RequestParam(required = false) Integer modus, @RequestParam(required = false) String zyklus, @RequestParam(required = false) Integer jahr, @RequestParam(required = false) Integer leiterId, @RequestParam(required = false) Integer gangId) throws DatabaseException {
        final Buchungskreis ebu = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getInventurService().getInventurUebersichtCount(user, ebu, suchbegriff, modus, zyklus, jahr, leiterId, gangId);
    }

    /**
     * The distinct cycle, year and leader values returned by this and the next two endpoints come
     * from the service for one Buchungskreis.
     */
    @GetMapping(value = "/getInventurZyklusList")
    public List<String> getInventurZyklusList(@AuthenticationPrincipal User user, Long buchungskreisId) throws DatabaseException {
        final Buchungskreis ebu = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getInventurService().getInventurZyklusList(user, ebu);
    }

    @GetMapping(value = "/getInventurJahrList")
    public List<Integer> getInventurJahrList(@AuthenticationPrincipal User user, Long buchungskreisId) throws DatabaseException {
        final Buchungskreis ebu = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getInventurService().getInventurJahrList(user, ebu);
    }

    @GetMapping(value = "/getInventurLeiterList")
    public List<String> getInventurLeiterList(@AuthenticationPrincipal User user, Long buchungskreisId) throws DatabaseException {
        final Buchungskreis ebu = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getInventurService().getInventurLeiterList(user, ebu);
    }

    /**
     * The whole inventory is bound from the JSON body. Validation failures surface as
     * ServiceValidationException from the service.
     */
    @PostMapping(value = "/saveInventur")
    public AbiStamm saveInventur(@AuthenticationPrincipal User user, @RequestBody AbiStamm abiStamm) throws DatabaseException, ServiceValidationException {
        return serviceProvider.getInventurService().saveInventur(user, abiStamm);
    }

    /**
     * The inventory is resolved first. Any rule on which inventories may be deleted is enforced by
     * the service's deleteInventur.
     */
    @DeleteMapping(value = "/deleteInventur")
    public void deleteInventur(@AuthenticationPrincipal User user, Long inventurId) throws ServiceValidationException {
        final AbiStamm inventur = serviceProvider.getInventurService().getInventurById(user, inventurId);
        serviceProvider.getInventurService().deleteInventur(user, inventur);
    }

    /**
     * Statistics rows for one resolved inventory.
     */
    @GetMapping(value = "/getInventurStatistik")
    public List<AbiStatistik> getInventurStatistik(@AuthenticationPrincipal User user, Long inventurId) {
        final AbiStamm inventur = serviceProvider.getInventurService().getInventurById(user, inventurId);
        return serviceProvider.getInventurService().getInventurStatistik(user, inventur);
    }

    /**
     * Always loads the count list in ZaehllisteMode.X; clients cannot choose another mode here.
     */
    @GetMapping(value = "/getZaehlList")
    public List<Zaehlliste> getZaehlList(@AuthenticationPrincipal User user, Long raumlisteId) {
        final Raumliste dbRaumliste = serviceProvider.getInventurService().getRaumListById(user, raumlisteId);
        return serviceProvider.getInventurService().getZaehlList(user, dbRaumliste, ZaehllisteMode.X);
    }

    @GetMapping(value = "/getZaehlsatzById")
    public Zaehlliste getZaehlsatzById(@AuthenticationPrincipal User user, Long zaehllisteId ) {
        return serviceProvider.getInventurService().getZaehlListById(user, zaehllisteId);
    }

    /**
     * modus is used as an index into ZaehllisteSearchMode.values(). A null modus fails when it is
     * unboxed, and a value outside 0 to count-1 throws ArrayIndexOutOfBoundsException. Reordering
     * the enum constants changes which search mode each number selects.
     */
    @GetMapping(value = "/findZaehlliste")
    public List<Zaehlliste> findZaehlliste( @AuthenticationPrincipal User user,Long gangId, String suchbegriff, Integer modus ) {
        final AbiGang inventurGang = serviceProvider.getInventurService().getInventurGangById((user), gangId);
        return serviceProvider.getInventurService().findZaehlList(user, inventurGang, suchbegriff, ZaehllisteSearchMode.values()[modus]);
    }

    @SneakyThrows
    @PostMapping( value = "/updateZaehlliste")
    public Zaehlliste updateZaehlliste( @AuthenticationPrincipal User user, @RequestPart("zaehlListe") String zaehlliste, @RequestPart("mode") String mode ) {
        // The count list arrives compressed in the zaehlListe part and is parsed before the mode
        // is evaluated.
        final Zaehlliste liste = objectMapper.readValue(B2Utils.decompress(zaehlliste), Zaehlliste.class);

        // mode is parsed as decimal text and used as an ordinal of ZaehllisteUpdateMode. For
        // example, "0" selects the first constant, and non-numeric text throws
        // NumberFormatException.
        return serviceProvider.getInventurService().updateZaehlliste(user, liste, ZaehllisteUpdateMode.values()[ Integer.valueOf(mode) ]);
    }

    /**
     * Room lists of one Gang, resolved by gangId first.
     */
    @GetMapping(value = "/getRaumList")
    public List<Raumliste> getRaumList(@AuthenticationPrincipal User user, Long gangId) {
        final AbiGang gang = serviceProvider.getInventurService().getInventurGangById(user, gangId);

        return serviceProvider.getInventurService().getRaumList(user, gang);
    }

    @GetMapping(value = "/getErgebnislisteById")
    public Ergebnisliste getErgebnislisteById(@AuthenticationPrincipal User user, Long ergebnislisteId) {
        return serviceProvider.getInventurService().getErgebnislisteById(user, ergebnislisteId);
    }

    /**
     * Returns the result rows grouped as a list of lists. An optional ergId, treated like
     * inventurId in getInventuren, narrows the query to a reference row.
     */
    @GetMapping(value = "/getErgebnisliste")
    public List<List<Ergebnisliste>> getErgebnisliste(@AuthenticationPrincipal User user, Long inventurId, Long ergId, Integer modus, Integer sortierung) {
        AbiStamm ast = serviceProvider.getInventurService().getInventurById(user, inventurId);
        Ergebnisliste eli = null;
        // Only a positive ergId triggers a lookup; otherwise eli stays null and the service gets
        // no reference row.
        if(ergId != null && ergId > 0) {
            eli = serviceProvider.getInventurService().getErgebnislisteById(user, ergId);
        }
        return serviceProvider.getInventurService().getErgebnisliste(user, ast, eli, modus, sortierung);
    }

    /**
     * Both Mandant-scoped queries below return maps built by the service for the resolved Mandant.
     */
    @GetMapping(value = "/getFremdschluesselVerwendung")
    public Map<String, List<String>> getFremdschluesselVerwendung(@AuthenticationPrincipal User user, Long mandantId) {
        final Mandant mandant = serviceProvider.getMandantenService().getMandantById(user, mandantId);

        return serviceProvider.getInventurService().getFremdschluesselVerwendung(user, mandant);
    }

    @GetMapping(value = "/getAbinummerProInventar")
    public Map<String, String> getAbinummerProInventar(@AuthenticationPrincipal User user, Long mandantId) throws DatabaseException {
        final Mandant mandant = serviceProvider.getMandantenService().getMandantById(user, mandantId);

        return serviceProvider.getInventurService().getAbinummerProInventar(user, mandant);
    }

    /**
     * The JSON body is an array of result rows, wrapped as a List and saved in a single service
     * call.
     */
    @PostMapping(value = "/saveErgebnis")
    public void saveErgebnis(@AuthenticationPrincipal User user, @RequestBody Ergebnisliste[] ergebnisListen) throws ServiceException {

        serviceProvider.getInventurService().saveErgebnis(user, Arrays.asList(ergebnisListen));
    }

    /**
     * maxZaehlsatz is passed through unchanged to the count query together with the resolved
     * inventory.
     */
    @GetMapping(value = "/getErgebnislisteCount")
    public Integer getErgebnislisteCount(@AuthenticationPrincipal User user, Long inventurId, Integer maxZaehlsatz) {
        final AbiStamm inventur = serviceProvider.getInventurService().getInventurById(user, inventurId);

        return serviceProvider.getInventurService().getErgebnislisteCount(user, inventur, maxZaehlsatz);
    }

    @GetMapping(value = "/getInventarTmpById")
    public InventarTmp getInventarTmpById(@AuthenticationPrincipal User user, Long inventarTmpId) {
        return serviceProvider.getInventurService().getInventarTmpById(user, inventarTmpId);
    }

    /**
     * Resolves the count-list row and asks for its temporary inventory record with the flag fixed
     * to true; the next endpoint does the same for a result row.
     */
    @GetMapping(value = "/getInventarTmpByZaehlliste")
    public InventarTmp getInventarTmpByZaehlliste(@AuthenticationPrincipal User user, Long zaehllisteId) {
        final Zaehlliste zaehlliste = serviceProvider.getInventurService().getZaehlListById(user, zaehllisteId);

        return serviceProvider.getInventurService().getInventarTmpByZl(user, zaehlliste, true);
    }

    @GetMapping(value = "/getInventarTmpByErgZeile")
    public InventarTmp getInventarTmpByErgZeile(@AuthenticationPrincipal User user, Long ergebnislisteId) {
        final Ergebnisliste ergebnisliste = serviceProvider.getInventurService().getErgebnislisteById(user, ergebnislisteId);

        return serviceProvider.getInventurService().getInventarTmpByEl(user, ergebnisliste, true);
    }

    /**
     * Streams the stored photo bytes as PNG or JPEG. When no photo matches the key, the handler
     * returns null.
     */
    @GetMapping(produces = { MediaType.IMAGE_PNG_VALUE, MediaType.IMAGE_JPEG_VALUE }, value = "/getInventarFotoTmp")
    public ByteArrayResource getInventarFotoTmp(@AuthenticationPrincipal User user, String schluessel) {
        // the key consists of fixed-width parts, the last one taking the rest
        final String praefix = schluessel.substring(0, 3);
        // The offsets split the key into widths of 3, 4, 10 and 3 characters, plus the remainder.
        // A key shorter than 20 characters throws StringIndexOutOfBoundsException, and a key of
        // exactly 20 characters gives an empty suffix.
        final String jahr = schluessel.substring(3, 7);
        final String nummer = schluessel.substring(7, 17);
        final String zeile = schluessel.substring(17, 20);
        final String suffix = schluessel.substring(20);

        // The five parts are passed separately, so the service's lookup depends on this exact
        // split.
        InventarFotoTmp foto = serviceProvider.getInventurService().getInventarFotoTmpByKey(user, praefix, jahr, nummer, zeile, suffix);
        if( foto != null) {
            return new ByteArrayResource(foto.getDaten());
        }

        return null;
    }

    @SneakyThrows
    @PostMapping(value = "/saveInventarTmp")
    public InventarTmp saveInventarTmp(@AuthenticationPrincipal User user, @RequestPart("inventar") String inventarTmp, @RequestPart(required = false, value = "foto") MultipartFile inventarFotoTmp, @RequestPart(required = false, value = "validate") String validate) {
        // The inventory record arrives compressed in the inventar part. The photo is an optional
        // file part, and validate is an optional text part.
        final InventarTmp inventar = objectMapper.readValue(B2Utils.decompress(inventarTmp), InventarTmp.class);

        try {
            // A missing photo passes null bytes. A missing validate part becomes false through
            // Boolean.valueOf. The final argument is always true for calls from this endpoint.
            return serviceProvider.getInventurService().saveInventarTmp(user, inventar, ( inventarFotoTmp != null ) ? inventarFotoTmp.getBytes() : null, Boolean.valueOf(validate), true);
        } catch (IOException e) {
            // Reading the uploaded file's bytes can throw IOException, which is rethrown wrapped
            // in ServiceException.
            throw new ServiceException(e);
        }
    }

    /**
     * Returns the service's Kontrollzahl for the resolved Gang as a string.
     */
    @GetMapping(value = "/getChecksum")
    public String getChecksum(@AuthenticationPrincipal User user, Long gangId) {
        final AbiGang gang = serviceProvider.getInventurService().getInventurGangById(user, gangId);

        return serviceProvider.getInventurService().getKontrollzahl(user, gang);
    }

    /**
     * Takes a single result row as the JSON body and returns the row the service hands back.
     */
    @PostMapping(value = "/setInventurZuordnung")
    public Ergebnisliste setInventurZuordnung(@AuthenticationPrincipal User user, @RequestBody Ergebnisliste ergebnisliste) throws ServiceException {

        return serviceProvider.getInventurService().setInventurZuordnung(user, ergebnisliste);
    }

    /**
     * All five flags are primitive booleans, so Spring cannot bind a missing one to null and
     * rejects the request. The Integer result comes straight from processAutoFertig.
     */
    @GetMapping(value = "/processAutoFertig")
    public Integer processAutoFertig(@AuthenticationPrincipal User user, Long inventurId, boolean verkaufen, boolean unbekannt, boolean verloren, boolean verschrottet, boolean entsorgt) throws DatabaseException {
        final AbiStamm inventur = serviceProvider.getInventurService().getInventurById(user, inventurId);

        return serviceProvider.getInventurService().processAutoFertig(user, inventur, verkaufen, unbekannt, verloren, verschrottet, entsorgt);
    }

    /**
     * Export list scoped to one Buchungskreis, returned as plain strings.
     */
    @GetMapping(value = "/getExportInventurGeraeteList")
    public List<String> getExportInventurGeraeteList(@AuthenticationPrincipal User user, Long buchungskreisId) throws DatabaseException {
        final Buchungskreis ebu = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);

        return serviceProvider.getInventurService().getExportInventurGeraeteList(user, ebu);
    }

    @GetMapping(value = "/getIgnorierteNeuerfassungenCount")
    public Integer getIgnorierteNeuerfassungenCount(@AuthenticationPrincipal User user, Long inventurId) {
        final AbiStamm stamm = serviceProvider.getInventurService().getInventurById(user, inventurId);

        return serviceProvider.getInventurService().getIgnorierteNeuerfassungenCount(user, stamm);
    }

    /**
     * checkInventur and releaseInventare both act on the resolved inventory and return the Integer
     * their service method produces; ServiceException from the service passes through to the
     * caller.
     */
    @GetMapping(value = "/checkInventur")
    public Integer checkInventur(@AuthenticationPrincipal User user, Long inventurId) throws ServiceException {
        final AbiStamm stamm = serviceProvider.getInventurService().getInventurById(user, inventurId);

        return serviceProvider.getInventurService().checkInventur(user, stamm);
    }

    @GetMapping(value = "/releaseInventare")
    public Integer releaseInventare(@AuthenticationPrincipal User user, Long inventurId) throws ServiceException {
        final AbiStamm stamm = serviceProvider.getInventurService().getInventurById(user, inventurId);

        return serviceProvider.getInventurService().releaseInventare(user, stamm);
    }

    /**
     * kreis is passed as raw text together with the resolved Gang; the new number is generated by
     * the service.
     */
    @GetMapping(value = "/createNewInventarNumber")
    public String createNewInventarNumber(@AuthenticationPrincipal User user, Long gangId, String kreis) {
        final AbiGang gang = serviceProvider.getInventurService().getInventurGangById(user, gangId);

        return serviceProvider.getInventurService().createNewInventarNumber(user, gang, kreis);
    }
}
