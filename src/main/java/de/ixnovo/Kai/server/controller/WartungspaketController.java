/*
 * Manages Wartungspaket files over REST: listing per Mandant, deleting, downloading as a byte
 * stream, and uploading into the Mandant of a Buchungskreis. Ids arrive as strings, and the
 * injected StringToWartungspaketConverter turns them into Wartungspaket objects for delete and
 * download. Download builds its headers from the package's filename and size and leaves the copy
 * itself to the Wartungspaket service inside a streaming body, which Spring runs after the handler
 * returns. Upload resolves the Buchungskreis, then its Mandant, and hands the file stream to the
 * service.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.converter.StringToWartungspaketConverter;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.io.InputStream;
import java.util.List;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RequestMapping(path = "${api.base.path}/wartungspakete")
@RestController
public class WartungspaketController extends AbstractKaiControllerImpl {
    @Autowired private StringToWartungspaketConverter converter;
    @Autowired private ServiceProvider serviceProvider;

    @GetMapping(path = "getAllWartungspakete")
    public List<Wartungspaket> getAllWartungspakete(@AuthenticationPrincipal User user, Long mandantId) throws ServiceException {
        // mandantId is resolved to a Mandant before listing, and the caller's User goes to both
        // calls.
        Mandant mandant = serviceProvider.getMandantenService().getMandantById(user, mandantId);
        return serviceProvider.getWartungspaketService().getAllWartungspakete(user, mandant);
    }

    @DeleteMapping(path = "deleteWartungspaket")
    public void deleteWartungspaket(@AuthenticationPrincipal User user, String id) throws ServiceException {
        // The converter turns the string id into a Wartungspaket, and that object is what the
        // service deletes.
        serviceProvider.getWartungspaketService().deleteWartungspaket(user, converter.convert(id));
    }

    @GetMapping(path = "downloadWartungspaket")
    public ResponseEntity<StreamingResponseBody> downloadWartungspaket(@AuthenticationPrincipal User user, String id) {
        Wartungspaket wp = converter.convert(id);
        // Content-Length is taken from getFilesize, which must be non-null and must match the
        // bytes the service writes. The filename goes into Content-Disposition without quotes.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + wp.getFilename())
                .header(HttpHeaders.CONTENT_LENGTH, wp.getFilesize().toString())
                .body(os -> {
                    // This lambda runs when Spring writes the response, after the method has
                    // returned. Any failure while streaming is wrapped in a RuntimeException whose
                    // message comes from B2Protocol's error(e), and the finally block closes the
                    // output stream on both success and failure.
                    try {
                        serviceProvider.getWartungspaketService().streamWartungspaket(user, wp, os);
                    } catch (Exception e) {
                        throw new RuntimeException(B2Protocol.getInstance().error(e));
                    } finally {
                        os.close();
                    }
                })
                ;
    }

    @SneakyThrows
    @PostMapping(path = "uploadWartungspaket")
    public Wartungspaket uploadWartungspaket(@AuthenticationPrincipal User user, @RequestPart(name = "bid") String buckrId, @RequestPart(name = "file") MultipartFile file) {
        Wartungspaket wp;
        // The bid part is a string and is parsed with Long.valueOf. The Mandant is then found
        // through the Buchungskreis's getMandant value rather than by a Mandant id.
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, Long.valueOf(buckrId));
        Mandant mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
        // try-with-resources closes the upload stream once the service returns or throws.
        // @SneakyThrows lets the IOException from getInputStream escape undeclared, and the
        // client's original filename is passed on as is.
        try(InputStream is = file.getInputStream()){
            wp = serviceProvider.getWartungspaketService().uploadWartungspaket(user, mandant, file.getOriginalFilename(), is );
        }
        return wp;
    }

}
