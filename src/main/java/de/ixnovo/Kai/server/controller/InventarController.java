/*
 * Exposes inventory records (Inventar) and their movements, history, saved search criteria and
 * batches (Stapel) as REST endpoints under the configured base path. Every handler receives the
 * authenticated User and hands it to a service taken from the injected ServiceProvider. Client ids
 * are first resolved into Buchungskreis, Mandant, Rubrik, Inventar or Historie objects before the
 * main service call. Larger write payloads arrive as string parts that are decompressed with
 * B2Utils and then read as JSON by the shared ObjectMapper. List endpoints take an optional append
 * id, which is resolved to a record and passed to the service together with sizeLimit, and most
 * have a matching count endpoint.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.BewColValue;
import de.ixnovo.Kai.pojo.Bewegung;
import de.ixnovo.Kai.pojo.Buchungskreis;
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
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

// @formatter:off
@RequestMapping("${api.base.path}/inventare")
@RestController
public class InventarController extends AbstractKaiControllerImpl {
  
  /**
   * Shared Jackson mapper that reads the decompressed JSON payloads of the save and bulk endpoints
   * into pojos or arrays.
   */
  @Autowired private ObjectMapper objectMapper;
  /**
   * Single access point to every service; each handler fetches the service it needs at call time
   * instead of holding it in a field.
   */
  @Autowired private ServiceProvider serviceProvider;
  
// @formatter:on
  
  @GetMapping(value="/getInventarById")
  public Inventar getInventarById(@AuthenticationPrincipal User currentUser, Long id) {
    final Inventar res = serviceProvider.getInventarService().getInventarById(currentUser, id);
    return res;
  }

  /**
   * Looks up a record by the key pair numkey/numkey2 instead of by database id.
   */
  @GetMapping(value="/getInventar")
  public Inventar getInventar(@AuthenticationPrincipal User currentUser, String numkey, String numkey2) {
    final Inventar res = serviceProvider.getInventarService().getInventar(currentUser, numkey, numkey2);
    return res;
  }

  @GetMapping(value="/getInventare")
  public List<Inventar> getInventare(@AuthenticationPrincipal User currentUser,
      Suchkriterium suchkri,
      String[] obIds,
      Long append,
      Integer sizeLimit) throws ServiceException {
    // Overwrites any userid the client put into the criteria with the authenticated user's id, so
    // a search always runs for the caller.
    suchkri.setUserid(currentUser.getUserid());
    // The Buchungskreis is resolved from the mandant and buckr fields carried in the criteria, not
    // from a separate id parameter.
    final Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(currentUser, suchkri.getMandant(), suchkri.getBuckr());
    // A null, zero or negative append means no anchor record is passed; a positive value is loaded
    // as an Inventar and given to the service.
    final Inventar append2 = append != null&&append>0 ? serviceProvider.getInventarService().getInventarById(currentUser, append) : null;
    // The sort fields (obIds, as in MusterController.getMuster) must be present; a request
    // parameter "stapel" belongs to the Suchkriterium (search within the Stapel). Arrays.asList
    // wraps the array as a fixed-size list.
    final List<Inventar> res = serviceProvider.getInventarService().getInventare(currentUser, buckr, suchkri, Arrays.asList(obIds), append2, sizeLimit);
    return res;
  }

  @GetMapping(value="/getInventarCount")
  public Integer getInventarCount(@AuthenticationPrincipal User currentUser, Suchkriterium suchkri) {
    // Binds the criteria to the caller the same way getInventare does, so the count is computed
    // over the same criteria as the list.
    suchkri.setUserid(currentUser.getUserid());
    final Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(currentUser, suchkri.getMandant(), suchkri.getBuckr());
    final Integer res = serviceProvider.getInventarService().getInventarCount(currentUser, buckr, suchkri);
    return res;
  }

  /**
   * The response is declared as PNG or JPEG, and Spring selects between them using the request's
   * Accept header.
   */
  @GetMapping(value="/getInventarFoto", produces={MediaType.IMAGE_PNG_VALUE,MediaType.IMAGE_JPEG_VALUE})
  public ByteArrayResource getInventarFoto(@AuthenticationPrincipal User currentUser, Long id) {
    final Inventar inventar = serviceProvider.getInventarService().getInventarById(currentUser, id);
    // Both an unknown id and a record without a foto end in a null return, and so in a response
    // without a body.
    if (inventar != null) {
      final InventarFoto res = serviceProvider.getInventarService().getFoto(currentUser, inventar);
      if (res == null) {
        return null;
      }
      // Wraps the stored raw image bytes unchanged.
      return new ByteArrayResource(res.getDaten());
    }
    return null;
  }
  
  @GetMapping(value="/getInventarNumBezList")
  public List<String[]> getInventarNumBezList(@AuthenticationPrincipal User currentUser, Long buckrId, Long typId, Long ssi) throws ServiceException {
    final Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(currentUser, buckrId);
    // typ1 and typ2 stay empty strings when no positive type id is given.
    String typ1 = "";
    String typ2 = "";
    if (typId != null && typId > 0) {
      typ1 = serviceProvider.getTypService().getHaupttypById(currentUser, typId).getHaupttyp();
      // A subtype is resolved only inside the main-type branch, so an ssi sent without a positive
      // typId has no effect.
      if (ssi != null && ssi > 0) {
        typ2 = serviceProvider.getTypService().getUntertypById(currentUser, ssi).getUntertyp();
      }
    }
    final Map<String, String> res = serviceProvider.getInventarService().getInventarNumBezList(currentUser, buckr, typ1, typ2);
    // Turns each map entry into a two-element array in the map's iteration order; for example, the
    // entry "4711" -> "Desk" becomes ["4711", "Desk"]. toList yields an unmodifiable list.
    return res.entrySet().stream().map(e -> new String[] { e.getKey(), e.getValue() }).toList();
  }
  
  @PostMapping(value="/checkInventar")
  public void checkInventar(@AuthenticationPrincipal User currentUser, @RequestBody Inventar inventar) {
    // Calls the same service method as saveInventar, with no movements, no foto and the last flag
    // true instead of false. The handler returns nothing, so any result reaches the client only as
    // an exception.
    serviceProvider.getInventarService().saveInventar(currentUser, inventar, null, null, true);
  }

  @GetMapping(value="/reorgInventar")
  public Inventar reorgInventar(@AuthenticationPrincipal User currentUser, Long id) {
    Inventar inventar = serviceProvider.getInventarService().getInventarById(currentUser, id);
    // The service returns a new object, and that object replaces the freshly loaded one as the
    // response.
    inventar = serviceProvider.getInventarService().reorgInventar(currentUser, inventar, Boolean.FALSE);
    return inventar;
  }

  @SneakyThrows
  @PostMapping(value="/saveInventar")
  public Inventar saveInventar(@AuthenticationPrincipal User currentUser,
      @RequestPart("inventar") String b64StrInventar,
      @RequestPart(required=false, value="beweg") String b64StrBeweg,
      @RequestPart(required=false, value="foto") MultipartFile foto) {
    // Each part is compressed text: B2Utils.decompress restores the JSON string before Jackson
    // maps it to Inventar.
    final Inventar inventar = objectMapper.readValue(B2Utils.decompress(b64StrInventar), Inventar.class);
    // Movements are optional; when the part is absent the service receives null rather than an
    // empty list.
    final List<BewColValue> beweg = b64StrBeweg != null
        ? Arrays.asList(objectMapper.readValue(B2Utils.decompress(b64StrBeweg), BewColValue[].class))
        : null;
    try {
      // Foto bytes are read from the upload here, and an IOException from getBytes is rethrown
      // wrapped in a ServiceException.
      final Inventar res = serviceProvider.getInventarService().saveInventar(currentUser, inventar, beweg, foto != null ? foto.getBytes() : null, false);
      return res;
    } catch (IOException e) {
      throw new ServiceException(e);
    }
  }

  @SneakyThrows
  @DeleteMapping(value="/deleteInventare")
  public void deleteInventare(@AuthenticationPrincipal User currentUser, @RequestParam("invIds") String b64StrIds) {
    // All ids travel as one compressed JSON array inside a single query parameter.
    final Long[] ids = objectMapper.readValue(B2Utils.decompress(b64StrIds), Long[].class);
    // Ids are processed one at a time, and ids that resolve to no record are skipped without an
    // error.
    for (Long id : ids) {
      Inventar inventar = serviceProvider.getInventarService().getInventarById(currentUser, id);
      if (inventar != null) {
        serviceProvider.getInventarService().deleteInventar(currentUser, inventar);
      }
    }
  }

//// Bewegungen
  
  @GetMapping(value="/getBewegungen")
  public List<BewColValue> getBewegungen(@AuthenticationPrincipal User currentUser,
      Long inventarId,
      Long rubrikId,
      Long append,
      Integer sizeLimit) throws ServiceException {
    final Inventar inventar = serviceProvider.getInventarService().getInventarById(currentUser, inventarId);
    final Rubrik rubrik = serviceProvider.getRubrikService().getRubrikById(currentUser, rubrikId);
    // The anchor for movement paging is a BewColValue id, not a Bewegung id.
    final BewColValue append2 = append != null&&append>0 ? serviceProvider.getInventarService().getBewColValueById(currentUser, append) : null;
    // Copies the key fields mandant, buckr, nummer, rubrik and lfdnr into an otherwise empty
    // Bewegung so the service can use it as the paging anchor. It is passed only when the lookup
    // found a value.
    final Bewegung append3 = new Bewegung();
    if (append2 != null) {
      append3.setMandant(append2.getMandant());
      append3.setBuckr(append2.getBuckr());
      append3.setNummer(append2.getNummer());
      append3.setRubrik(append2.getRubrik());
      append3.setLfdnr(append2.getLfdnr());
    }
    final List<Bewegung> bewegungen = serviceProvider.getInventarService().getBewegungen(currentUser, inventar, rubrik, append2 != null ? append3 : null, sizeLimit, true);
    // No matching movements yields null instead of an empty list.
    if (bewegungen.size() == 0) {
      return null;
    }
    // Fetches the column values for the range from the first to the last returned movement, so the
    // list order from getBewegungen decides that range.
    final List<BewColValue> res = serviceProvider.getInventarService().getBewegWerte(currentUser, bewegungen.get(0), bewegungen.get(bewegungen.size()-1), true);
    return res;
  }

  @GetMapping(value="/getBewegungCount")
  public Integer getBewegungCount(@AuthenticationPrincipal User currentUser,
      Long inventarId,
      Long rubrikId) {
    final Inventar inventar = serviceProvider.getInventarService().getInventarById(currentUser, inventarId);
    final Rubrik rubrik = serviceProvider.getRubrikService().getRubrikById(currentUser, rubrikId);
    // Counts movements of the record within the given Rubrik.
    final Integer res = serviceProvider.getInventarService().getBewegungCount(currentUser, inventar, rubrik);
    return res;
  }

  @GetMapping(value="/getBewegSum")
  public BigDecimal getBewegSum(@AuthenticationPrincipal User currentUser,
      Long inventarId,
      Long rubrikId,
      String feld) {
    final Inventar inventar = serviceProvider.getInventarService().getInventarById(currentUser, inventarId);
    final Rubrik rubrik = serviceProvider.getRubrikService().getRubrikById(currentUser, rubrikId);
    // Passes the Rubrik's key string rather than the object and sums the column named by feld.
    final BigDecimal res = serviceProvider.getInventarService().getBewegSum(currentUser, inventar, rubrik.getRubrik(), feld);
    return res;
  }

  @GetMapping(value="/getBewegAnzahl")
  public Integer getBewegAnzahl(@AuthenticationPrincipal User currentUser,
      Long inventarId,
      Long rubrikId,
      String feld) throws DatabaseException {
    final Inventar inventar = serviceProvider.getInventarService().getInventarById(currentUser, inventarId);
    final Rubrik rubrik = serviceProvider.getRubrikService().getRubrikById(currentUser, rubrikId);
    // Same lookups as getBewegSum, but counts the entries for the feld column instead of summing
    // them.
    final Integer res = serviceProvider.getInventarService().getBewegCount(currentUser, inventar, rubrik.getRubrik(), feld);
    return res;
  }

//// Historie

  @GetMapping(value="/getHistorie")
  public List<Historie> getHistorie(@AuthenticationPrincipal User currentUser,
      Long inventarId,
      Long append,
      Integer sizeLimit) {
    final Inventar inventar = serviceProvider.getInventarService().getInventarById(currentUser, inventarId);
    // A positive append is resolved to a Historie entry that serves as the paging anchor;
    // otherwise null is passed.
    final Historie append2 = append != null&&append>0 ? serviceProvider.getInventarService().getHistorieById(currentUser, append) : null;
    final List<Historie> res = serviceProvider.getInventarService().getHistorie(currentUser, inventar, append2, sizeLimit);
    return res;
  }

  @GetMapping(value="/getHistorieCount")
  public Integer getHistorieCount(@AuthenticationPrincipal User currentUser,
      Long inventarId) {
    final Inventar inventar = serviceProvider.getInventarService().getInventarById(currentUser, inventarId);
    // Counts the history entries of the record given by inventarId.
    final Integer res = serviceProvider.getInventarService().getHistorieCount(currentUser, inventar);
    return res;
  }

  @GetMapping(value="/getHisdetail")
  public List<Hisdetail> getHisdetail(@AuthenticationPrincipal User currentUser,
      Long inventarId,
      Long append,
      Integer sizeLimit) {
    // The inventarId parameter is resolved as a Historie id.
    final Historie historie = serviceProvider.getInventarService().getHistorieById(currentUser, inventarId);
    final List<Hisdetail> res = serviceProvider.getInventarService().getHisdetail(currentUser, historie, null, -1);
    return res;
  }
  
//// Suchkriterien

  @GetMapping(value="/getAllSuchkriterien")
  public List<Suchkriterium> getAllSuchkriterien(@AuthenticationPrincipal User currentUser,
      Long buckrId) {
    final Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(currentUser, buckrId);
    // Returns the saved search criteria of the given Buchungskreis as the service supplies them.
    final List<Suchkriterium> suchks = serviceProvider.getInventarService().getAllSuchkriterien(currentUser, buckr);
    return suchks;
  }

  @PostMapping(value="/saveSuchkriterium")
  public Suchkriterium saveSuchkriterium(@AuthenticationPrincipal User currentUser,
      @RequestBody Suchkriterium suchkriterium) throws DatabaseException, ServiceValidationException {
    // Returns the Suchkriterium as the service saved it, so the client should use this object
    // instead of the one it sent.
    return serviceProvider.getInventarService().saveSuchkriterium(currentUser, suchkriterium);
  }

  @DeleteMapping(value="/deleteSuchkriterium")
  public boolean deleteSuchkriterium(@AuthenticationPrincipal User currentUser, Long suchkId) throws ServiceValidationException {
    // Resolves the criterion by id first, then returns the service's boolean result of the
    // deletion.
    final Suchkriterium suchkri = serviceProvider.getInventarService().getSuchkriteriumById(currentUser, suchkId);
    return serviceProvider.getInventarService().deleteSuchkriterium(currentUser, suchkri);
  }
  
//// Stapel
  
  @GetMapping(value="/getStapel")
  public List<Stapel> getStapel(@AuthenticationPrincipal User currentUser, Long buckrId) {
    final Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(currentUser, buckrId);
    final List<Stapel> res = serviceProvider.getInventarService().getStapel(currentUser, buckr);
    return res;
  }

  @DeleteMapping(value="/deleteStapel")
  public boolean deleteStack(@AuthenticationPrincipal User currentUser, Long buckrId) {
    final Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(currentUser, buckrId);
    // Deletes by Buchungskreis, not by a single batch id.
    return serviceProvider.getInventarService().deleteStapel(currentUser, buckr);
  }

  @PostMapping(value="/addToStapel")
  public Integer addToStapel(@AuthenticationPrincipal User currentUser,
      @RequestBody Map<String, Object> args) throws ServiceException {
    // The body is a loose JSON object, so both entries are type-checked by hand before use.
    final Object arg1 = args.get("id");
    // instanceof is false for null, so a missing key is rejected with the same message as a key of
    // the wrong type.
    if (!(arg1 instanceof Number)) {
      throw new ServiceException("Parameter 'id' vom Typ 'Number' erforderlich.");
    }
    final Object arg2 = args.get("invnumlist");
    if (!(arg2 instanceof List)) {
      throw new ServiceException("Parameter 'invnumlist' vom Typ 'List<String>' erforderlich.");
    }
    final Number arg1b = (Number) arg1;
    // Only the container type is checked; the element types of the list are not verified here.
    @SuppressWarnings("unchecked")
    final List<String> arg2b = (List<String>) arg2;
    // longValue drops any fraction, so an id sent as 12.0 resolves Buchungskreis 12.
    final Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(currentUser, arg1b.longValue());
    return serviceProvider.getInventarService().addToStapel(currentUser, buckr, arg2b);
  }

  @DeleteMapping(value="/removeFromStapel")
  public Integer removeFromStapel(@AuthenticationPrincipal User currentUser, Long buckrId, String[] stapel) {
    final Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(currentUser, buckrId);
    // The batch entries arrive as a repeated request parameter and are passed on as a fixed-size
    // list.
    return serviceProvider.getInventarService().removeFromStapel(currentUser, buckr, Arrays.asList(stapel));
  }

  @SneakyThrows
  @PostMapping(value="/sammelAenderung")
  public List<Inventar> sammelAenderung(@AuthenticationPrincipal User currentUser,
      @RequestPart("id") String id,
      @RequestPart("sammelAenderung") String b64StrSammelAenderung,
      @RequestPart("invnumlist") String b64StrStapel) {
    // The id part is plain text; Long.valueOf throws NumberFormatException for non-numeric input,
    // and @SneakyThrows lets it propagate.
    final Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(currentUser, Long.valueOf(id));
    final SammelAenderung sammelAenderung = objectMapper.readValue(B2Utils.decompress(b64StrSammelAenderung), SammelAenderung.class);
    // Here invnumlist carries Long ids, whereas addToStapel receives strings under the same name.
    final Long[] stapel = objectMapper.readValue(B2Utils.decompress(b64StrStapel), Long[].class);
    final List<Inventar> res  = serviceProvider.getInventarService().sammelAenderung(currentUser, buckr, sammelAenderung, Arrays.asList(stapel));
    return res;
  }

  @SneakyThrows
  @PostMapping(value="/sammelNeuanlage")
  public Integer sammelNeuanlage(@AuthenticationPrincipal User currentUser,
      @RequestPart("id") String id,
      @RequestPart("inventar") String b64StrInventar,
      @RequestPart("invNumList") String b64StrInvNums,
      @RequestPart("fremdSlList") String b64StrFremdSls,
      @RequestPart(required=false, value="foto") MultipartFile foto) {
    // Creates several records from one template Inventar, the list of inventory numbers, the list
    // of fremdSls values and at most one foto.
    final Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(currentUser, Long.valueOf(id));
    final Inventar inventar = objectMapper.readValue(B2Utils.decompress(b64StrInventar), Inventar.class);
    final String[] invNums = objectMapper.readValue(B2Utils.decompress(b64StrInvNums), String[].class);
    final String[] fremdSls = objectMapper.readValue(B2Utils.decompress(b64StrFremdSls), String[].class);
    try {
      // Reads the single optional foto once and hands the service the same byte array for the
      // whole batch.
      final Integer res = serviceProvider.getInventarService().sammelNeuanlage(currentUser, buckr, Arrays.asList(invNums), Arrays.asList(fremdSls), inventar, foto != null ? foto.getBytes() : null);
      return res;
    } catch (IOException e) {
      throw new ServiceException(e);
    }
  }

  @SneakyThrows
  @PostMapping(value="/sammelNeuanlageEinzeln")
  public Integer sammelNeuanlageEinzeln(@AuthenticationPrincipal User currentUser,
      @RequestPart("id") String id,
      @RequestPart("invList") String b64StrInventare,
      @RequestPart(required=false, value="fotoList[]") MultipartFile[] fotos) {
    // Unlike sammelNeuanlage, each record comes fully described in its own array element, with its
    // own optional foto.
    final Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(currentUser, Long.valueOf(id));
    final Inventar[] inventare = objectMapper.readValue(B2Utils.decompress(b64StrInventare), Inventar[].class);
    try {
      // fotos2 always gets exactly one entry per Inventar, null where there is no foto, so the
      // service can pair records and images by index.
      final List<byte[]> fotos2 = new ArrayList<>();
      for (int i = 0; i < inventare.length; i++) {
        // the foto part is optional and may hold fewer entries than inventare
        final MultipartFile foto = fotos != null && i < fotos.length ? fotos[i] : null;
        fotos2.add(foto == null ? null : foto.getBytes());
      }
      // Calls the sammelNeuanlage overload that takes the list of records and the list of fotos.
      final Integer res = serviceProvider.getInventarService().sammelNeuanlage(currentUser, buckr, Arrays.asList(inventare), fotos2);
      return res;
    } catch (IOException e) {
      throw new ServiceException(e);
    }
  }

  @SneakyThrows
  @PostMapping(value="/setAnlbuZuo")
  public String setAnlbuZuo(@AuthenticationPrincipal User currentUser,
      @RequestPart("mid") String id,
      @RequestPart("noaanlbu") String b64StrOhneBewegungen,
      @RequestPart(required=false, value="applid")  String b64StrApplId,
      @RequestPart(required=false, value="anlage") String b64StrZuo,
      @RequestPart("invnumlist") String b64StrStapel) {
    // Resolves a Mandant by id, not a Buchungskreis as the other bulk endpoints do.
    final Mandant mand = serviceProvider.getMandantenService().getMandantById(currentUser, Long.valueOf(id));
    // The anlage part is optional; when present it is read into a raw LinkedHashMap that keeps the
    // JSON key order, and when absent null is passed.
    final LinkedHashMap<String,Object> zuoreLinked = b64StrZuo != null
        ? objectMapper.readValue(B2Utils.decompress(b64StrZuo), LinkedHashMap.class)
        : null;
    // The invnumlist part is decompressed and read as Long ids, as in sammelAenderung.
    final Long[] stapel = objectMapper.readValue(B2Utils.decompress(b64StrStapel), Long[].class);
    // The noaanlbu and applid parts are used as plain text without decompression. Boolean.valueOf
    // yields true only for "true", ignoring case, and applid may be null.
    final String res = serviceProvider.getInventarService().setAnlbuZuo(currentUser, mand, Boolean.valueOf(b64StrOhneBewegungen), b64StrApplId, zuoreLinked,
        Arrays.asList(stapel), null, null);
    return res;
  }

}
