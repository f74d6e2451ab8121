/*
 * Exposes REST endpoints for label types, layouts and positions: listing, saving, deleting and a
 * position check, all passed to the Etiketten service for the authenticated user. Listing takes an
 * optional buchungskreisId. When it is absent, no lookup happens and the service receives a null
 * Buchungskreis. Types arrive as a plain JSON body. Layouts and position lists arrive as multipart
 * string parts that go through B2Utils.decompress before Jackson binds them.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "${api.base.path}/etiketten")
@RestController
public class EtikettenController extends AbstractKaiControllerImpl {

    /**
     * Binds the decompressed layout and position strings in saveEtikettenLayout and
     * checkEtikettenPositionen.
     */
    @Autowired
    private ObjectMapper objectMapper;
    
	@Autowired private ServiceProvider serviceProvider;

	@GetMapping(value = "/getAllEtikettenTypen")
	public List<EtikettenTyp> getAllEtikettenTypen(@AuthenticationPrincipal final User user, Long buchungskreisId, BarcodeMode barcodeMode) {
        // A missing buchungskreisId skips the Mandanten lookup and passes null on. barcodeMode is
        // passed as given and is null when the request omits it.
        Buchungskreis buchungskreis = buchungskreisId == null ? 
                null : serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getEtikettenService().getAllEtikettenTypen(user, buchungskreis, true, barcodeMode);
	}

    @GetMapping(value = "/getAllEtikettenLayouts")
    public List<EtikettenLayout> getAllEtikettenLayouts(@AuthenticationPrincipal final User user, Long buchungskreisId, BarcodeMode barcodeMode) {
        // Same optional Buchungskreis resolution as for the types listing.
        Buchungskreis buchungskreis = buchungskreisId == null ?
                null : serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getEtikettenService().getAllEtikettenLayouts(user, buchungskreis, true, barcodeMode);
    }

    @GetMapping(value = "/getAllEtikettenPositionen")
    public List<EtikettenPosition> getAllEtikettenPositionen(@AuthenticationPrincipal final User user, Long buchungskreisId) {
        // Same optional resolution; positions are listed without a barcode mode.
        Buchungskreis buchungskreis = buchungskreisId == null ?
                null : serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getEtikettenService().getAllEtikettenPositionen(user, buchungskreis, true);
    }

    @PostMapping(value = "/saveEtikettenTyp")
	public EtikettenTyp saveEtikettenTyp(@AuthenticationPrincipal final User user,
											@RequestBody EtikettenTyp etikettenTyp) throws ServiceException {
        // The type is bound straight from the JSON request body, with no decompress step.
        return serviceProvider.getEtikettenService().saveEtikettenTyp(user, etikettenTyp);
	}

    @PostMapping(value = "/saveEtikettenLayout")
	public EtikettenLayout saveEtikettenLayout(@AuthenticationPrincipal final User user,
											@RequestPart("etiLay") String etikettenLayout,
                                            @RequestPart(required = false, value = "etiPosList") String etikettenPositionen)
            throws IOException {
        // The etiLay part is required and is decompressed, then bound as a single layout.
        EtikettenLayout eLay = objectMapper.readValue(B2Utils.decompress(etikettenLayout), EtikettenLayout.class);
        // The positions are read as an array and wrapped by Arrays.asList into a fixed-size list.
        // An absent part yields null, not an empty list, so the service sees the two cases
        // differently.
        List<EtikettenPosition> ePosList = etikettenPositionen != null
                ? Arrays.asList(objectMapper.readValue(B2Utils.decompress(etikettenPositionen), EtikettenPosition[].class))
                : null;
        return serviceProvider.getEtikettenService().saveEtikettenLayout(user, eLay, ePosList);
	}

    @DeleteMapping(value = "/deleteEtikettenTyp")
	public void deleteEtikettenTyp(@AuthenticationPrincipal final User user,
                                   Long etikettenTypId, Boolean systemVersuch) throws ServiceException {
        // The type is loaded by id before deletion. The Boolean systemVersuch is passed unchanged
        // and may be null if the parameter is missing.
        EtikettenTyp etikettenTyp = serviceProvider.getEtikettenService().getEtikettenTypById(user, etikettenTypId);
        serviceProvider.getEtikettenService().deleteEtikettenTyp(user, etikettenTyp, systemVersuch);
	}

    @DeleteMapping(value = "/deleteEtikettenLayout")
	public void deleteEtikettenLayout(@AuthenticationPrincipal final User user,
                                      Long etikettenLayoutId) throws ServiceException {
        // The layout is loaded by id for this user, then the entity is deleted.
        EtikettenLayout etikettenLayout = serviceProvider.getEtikettenService().getEtikettenLayoutById(user, etikettenLayoutId);
        serviceProvider.getEtikettenService().deleteEtikettenLayout(user, etikettenLayout);
	}

    @PostMapping(value = "/checkEtikettenPositionen")
    public Boolean checkEtikettenPositionen(@AuthenticationPrincipal final User user,
                                                          @RequestPart(required = false, value = "etiPosList") String etikettenPositionen) throws IOException {
        // Decoded the same way as in saveEtikettenLayout: null when the part is absent, otherwise
        // a fixed-size list.
        List<EtikettenPosition> ePosList = etikettenPositionen != null
                ? Arrays.asList(objectMapper.readValue(B2Utils.decompress(etikettenPositionen), EtikettenPosition[].class))
                : null;
        return serviceProvider.getEtikettenService().checkEtikettenPositionen(user, ePosList);
    }

}
