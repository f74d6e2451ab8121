/*
 * Handles Muster records, which are stored and returned as Inventar objects through the
 * InventarService. The search and count endpoints bind a Suchkriterium from request parameters,
 * overwrite its user id with the principal's, and resolve the Buchungskreis from its mandant and
 * buckr values. Saving takes the record as a compressed JSON part plus an optional photo part. The
 * photo endpoint returns the raw image bytes.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Suchkriterium;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = {"${api.base.path}/muster"})
public class MusterController extends AbstractKaiControllerImpl {
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private ServiceProvider serviceProvider;

    @GetMapping(value = "/getMuster")
    public List<Inventar> getMuster(@AuthenticationPrincipal User user, Suchkriterium suche, String[] obIds,
                                    Long inventarId, Integer mode) throws ServiceException {
        // Any user id that the client placed in the criteria is replaced by the authenticated
        // user's id.
        suche.setUserid(user.getUserid());
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, suche.getMandant(), suche.getBuckr());
        Inventar inventar = null;
        // Only a positive id loads an Inventar. A null, 0 or negative id leaves it null for the
        // query.
        if (inventarId != null && inventarId > 0L) {
            inventar = serviceProvider.getInventarService().getInventarById(user, inventarId);
        }

        // When the obIds parameter is missing, null is passed on instead of an empty list.
        return serviceProvider.getInventarService().getInventare(user, buckr, suche, obIds != null ? Arrays.asList(obIds) : null, inventar, mode);
    }

    @GetMapping(value = "/getMusterList")
    public List<Inventar> getMusterList(@AuthenticationPrincipal User user, Long buckrId) {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buckrId);
        return serviceProvider.getInventarService().getMusterList(user, buckr);
    }

    @GetMapping(value = {"/getMusterCount"})
    public Integer getMusterCount(@AuthenticationPrincipal User user, Suchkriterium suche) {
        // Prepares the criteria the same way as getMuster, so counts and search results use the
        // same user and Buchungskreis.
        suche.setUserid(user.getUserid());
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreis(user, suche.getMandant(), suche.getBuckr());
        return serviceProvider.getInventarService().getInventarCount(user, buckr, suche);
    }

    @GetMapping(value = {"/getMusterFoto"}, produces = {MimeTypeUtils.IMAGE_PNG_VALUE, MimeTypeUtils.IMAGE_JPEG_VALUE})
    public ByteArrayResource getMusterFoto(@AuthenticationPrincipal User user, Long inventarId) {
        var muster = serviceProvider.getInventarService().getInventarById(user, inventarId);
        // Returns null when either the Inventar or its photo is missing.
        if (muster != null) {
            var foto = serviceProvider.getInventarService().getFoto(user, muster);
            if (foto != null)
                return new ByteArrayResource(foto.getDaten());
        }
        return null;
    }

    @SneakyThrows
    @PostMapping(value = {"/saveMuster"})
    public Inventar saveMuster(@AuthenticationPrincipal User user, @RequestPart(value = "muster") String musterJson,
                               @RequestPart(value = "foto", required = false) MultipartFile foto) {
        // The muster part is B2Utils-compressed JSON and is decompressed before Jackson maps it to
        // Inventar. Parse errors here propagate through SneakyThrows without being wrapped.
        var muster = objectMapper.readValue(B2Utils.decompress(musterJson), Inventar.class);
        try {
            // Only an IOException inside this block, such as one from reading the photo bytes, is
            // wrapped in a ServiceException.
            return serviceProvider.getInventarService().saveMuster(user, muster, foto != null ? foto.getBytes() : null);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    @DeleteMapping(value = "/deleteMuster")
    public void deleteMuster(@AuthenticationPrincipal User user, Long[] ids) {
        // Each id is loaded separately. Ids that resolve to null are skipped instead of failing
        // the whole request.
        for (Long id : ids) {
            Inventar muster = serviceProvider.getInventarService().getInventarById(user, id);
            if (muster != null) {
                serviceProvider.getInventarService().deleteMuster(user, muster);
            }
        }
    }
}
