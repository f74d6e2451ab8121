/*
 * Exposes REST endpoints for listing, saving, deleting, downloading and re-uploading document
 * templates, each scoped to the authenticated user and handed to the document template service
 * obtained from ServiceProvider. Save and upload take multipart requests. The template metadata
 * arrives as a string part that is passed through B2Utils.decompress and then bound by Jackson.
 * The file content is handed to the service as an InputStream that is closed once the service call
 * returns. Throwables raised while saving or uploading are rethrown unchanged through sneakyThrow.
 * Download loads the template first, then writes its bytes into the response lazily.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.spring.PojoHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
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

@RequestMapping(value = "${api.base.path}/documenttemplates")
@RestController
public class DocumentTemplateController extends AbstractKaiControllerImpl {

    /**
     * Used only to bind the decompressed JSON string of the documentTemplate part in
     * saveDocumentTemplate.
     */
    @Autowired private ObjectMapper objectMapper;
	@Autowired private ServiceProvider serviceProvider;

	@GetMapping(value = "/getAllDocumentTemplates")
	public List<DocumentTemplate> getAllDocumentTemplates(@AuthenticationPrincipal final User user, Long buchungskreisId) {
        // The Buchungskreis is resolved through the Mandanten service for this user, and the
        // resolved entity, not the raw id, scopes the listing.
        Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
		return serviceProvider.getDocumentTemplateService().getAllDocumentTemplates(user, buchungskreis, true);
	}

    @PostMapping(value = "/saveDocumentTemplate")
	public DocumentTemplate saveDocumentTemplate(@AuthenticationPrincipal final User user,
                                                 @RequestPart("documentTemplate") String documentTemplate,
                                                 @RequestPart(required = false, value = "file") MultipartFile file) {
        try {
            // The part is a plain string rather than a JSON body, so the client must send it in
            // the form B2Utils.decompress expects before Jackson can read it.
            DocumentTemplate dt = objectMapper.readValue(B2Utils.decompress(documentTemplate), DocumentTemplate.class);
            // With a file part, its stream is opened in try-with-resources so it is closed after
            // the service returns. Without one, null is passed as the stream.
            if (file != null) {
                try (InputStream inputStream = file.getInputStream()) {
                    return serviceProvider.getDocumentTemplateService().saveDocumentTemplate(user, dt, inputStream);
                }
            } else {
                return serviceProvider.getDocumentTemplateService().saveDocumentTemplate(user, dt, null);
            }
        } catch (Throwable t) {
            // sneakyThrow never returns. The throw keyword only satisfies the compiler, and the
            // original throwable, including checked ones, reaches the caller unwrapped.
            throw sneakyThrow(t);
        }
	}

    @DeleteMapping(value = "/deleteDocumentTemplate")
    public void deleteDocumentTemplate(
												 @AuthenticationPrincipal final User user,
												 Long documentTemplateId) throws ServiceValidationException {
        // The template is loaded by id for this user first, and the loaded entity is what gets
        // deleted.
        DocumentTemplate documentTemplate = serviceProvider.getDocumentTemplateService().getDocumentTemplateById(user, documentTemplateId);
        serviceProvider.getDocumentTemplateService().deleteDocumentTemplate(user, documentTemplate);
    }

    @GetMapping("/downloadDocumentTemplate")
    public ResponseEntity<StreamingResponseBody> downloadDocumentTemplate(@AuthenticationPrincipal User user, Long documentTemplateId) {
        // The template is loaded before the response is built because its filename and filesize
        // feed the Content-Disposition and Content-Length headers. The UTF-8 charset makes Spring
        // encode non-ASCII filenames.
        final DocumentTemplate documentTemplate = serviceProvider.getDocumentTemplateService().getDocumentTemplateById(user, documentTemplateId);
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.builder("attachment")
                        .filename(documentTemplate.getFilename(), StandardCharsets.UTF_8).build().toString())
                .header(HttpHeaders.CONTENT_LENGTH, documentTemplate.getFilesize().toString())
                .body(stream -> {
                    // This lambda runs after the method has returned, while the response is
                    // written. Any exception is wrapped in a RuntimeException carrying the text
                    // from B2Protocol's error, since writeTo may only throw IOException.
                    try {
                        serviceProvider.getDocumentTemplateService().streamDocumentTemplateData(user, documentTemplate, stream);
                    } catch (Exception e) {
                        throw new RuntimeException(B2Protocol.getInstance().error(e));
                    } finally {
                        // The output stream is closed whether streaming succeeded or failed.
                        stream.close();
                    }
                });
    }

    @PostMapping(value = "/uploadDocumentTemplate")
    public DocumentTemplate uploadDocumentTemplate(@AuthenticationPrincipal final User user,
                                                 @RequestPart("dtid") String dtid,
                                                 @RequestPart("file") MultipartFile file) {
        try {
            // The stored template is cloned so that setting the filename changes a copy, not the
            // instance the service returned. A non-numeric dtid makes Long.valueOf throw, and that
            // is rethrown below.
            DocumentTemplate dt = (DocumentTemplate) PojoHelper.createPojoClone(serviceProvider.getDocumentTemplateService()
                    .getDocumentTemplateById(user, Long.valueOf(dtid)));
            // The client's original upload filename replaces the stored one before saving.
            dt.setFilename(file.getOriginalFilename());
            try (InputStream inputStream = file.getInputStream()) {
                return serviceProvider.getDocumentTemplateService().saveDocumentTemplate(user, dt, inputStream);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown as it is without being
        // wrapped.
        throw (T) t;
    }

}
