/*
 * Serves the installed license over REST: reading it, listing its fixed features and versions,
 * building a license request and installing an uploaded license file. Both read endpoints start by
 * deserializing the service's encrypted license into a Lizenz with Methods.convertLicenseToJSON.
 * Both then return compressed JSON text rather than a plain object.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.LizenzVersion;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.exception.LizenzException;
import de.ixnovo.spring.PojoHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = {"${api.base.path}/lizenz"})
public class LizenzController extends AbstractKaiControllerImpl {
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private ServiceProvider serviceProvider;

    @SneakyThrows
    @GetMapping(value = "/getLizenz")
    public String getLizenz() {
        Lizenz l = (Lizenz) PojoHelper.deserializeJSON2Object(Lizenz.class, serviceProvider.getLizenzService().getEncryptedLizenz2(), Methods.convertLicenseToJSON);
        // The JSON written by the injected ObjectMapper is compressed with B2Utils, so clients
        // must decompress it before they can parse it.
        return B2Utils.compress(objectMapper.writeValueAsString(l));
    }

    @GetMapping(value = "/getLizenzFeatures")
    public List<LizenzFeature> getLizenzFeatures() {
        // Arrays.asList returns a fixed-size list of these four features; callers cannot add or
        // remove entries.
        return Arrays.asList(LizenzFeature.MAIN, LizenzFeature.ANLBU, LizenzFeature.BEWEG, LizenzFeature.KAIDROID);
    }

    @GetMapping(value = "/getLizenzVersions")
    public List<LizenzVersion> getLizenzVersions() {
        return LizenzVersion.VERSIONEN;
    }

    /**
     * Diese Lizenz beinhaltet alle Mandanten
     */
    @SneakyThrows
    @GetMapping(value = "/getLizenzAnforderung")
    public String getLizenzAnforderung(@AuthenticationPrincipal User user) throws LizenzException {
        Lizenz l = (Lizenz) PojoHelper.deserializeJSON2Object(Lizenz.class, serviceProvider.getLizenzService().getEncryptedLizenz2(), Methods.convertLicenseToJSON);
        // Mandanten ergänzen
        serviceProvider.getMandantenService().getAllMandanten(user, ManBuckrMode.ADMIN).stream().filter(mandant -> l.getMandant(mandant) == null).forEach(mandant -> {
            LizenzMandant m = new LizenzMandant(mandant);
            l.addMandant(m);
        });
        // Keeps the trimmed text before the first hyphen, so a revision "4.2.1-abc" gives version
        // "4.2.1". A revision without a hyphen is used whole.
        String rev = Methods.getRevision().split("-", -1)[0].trim();
        l.setVersion(rev);
        // Rejects the request when the serialized JSON is longer than 16777215 characters. The
        // check runs before compression.
        if (PojoHelper.serializeObject2JSON(l).length() > 16777215) {
            throw new LizenzException("Zu viele Lizenzdaten vorhanden.");
        }
        String result = B2Utils.compress(PojoHelper.pojo2json(l));
        return result;
    }

    @SneakyThrows
    @PostMapping(value = "/uploadLizenz")
    public void uploadLizenz(@AuthenticationPrincipal User user, @RequestPart("file") MultipartFile file) {
        // The whole upload is buffered in memory. toString then decodes it with the platform
        // default charset before it reaches updateLizenz together with the user.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = file.getInputStream()) {
            in.transferTo(out);
        }
        // Lizenz installieren..
        serviceProvider.getLizenzService().updateLizenz(user, out.toString());
    }
}
