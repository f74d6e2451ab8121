/*
 * Exposes Mandanten and Buchungskreise over REST, and each endpoint forwards to the
 * MandantenService with the authenticated user. Numeric mbMode parameters are turned into
 * ManBuckrMode values by ordinal. The delete and lock endpoints first load the target by id and
 * then pass the loaded object, not the bare id, to the service.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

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

@RestController
@RequestMapping(value = {"${api.base.path}/mandanten"})
public class MandantController extends AbstractKaiControllerImpl {
    @Autowired
    private ServiceProvider serviceProvider;

    @GetMapping(value = "/getAllMandanten")
    public List<Mandant> getAllMandanten(@AuthenticationPrincipal User user, Integer mbMode) {
        // mbMode is an index into ManBuckrMode.values(). It must be present and lie between 0 and
        // values().length - 1; otherwise unboxing or array indexing throws before the service is
        // called.
        return serviceProvider.getMandantenService().getAllMandanten(user, ManBuckrMode.values()[mbMode]);
    }

    @GetMapping(value = "/getAllBuchungskreise")
    public List<Buchungskreis> getAllBuchungskreise(@AuthenticationPrincipal User user, Integer mbMode) {
        ManBuckrMode mode = ManBuckrMode.values()[mbMode];
        // Both admin modes load through getAllBuchungskreise, and every other mode goes to
        // getAllBuchungskreiseWithParams. The chosen mode is passed on in both branches.
        if (mode == ManBuckrMode.ADMIN || mode == ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL)
            return serviceProvider.getMandantenService().getAllBuchungskreise(user, mode);
        else
            return serviceProvider.getMandantenService().getAllBuchungskreiseWithParams(user, mode);
    }

    @PostMapping(value = "/saveMandant")
    public Mandant saveMandant(@AuthenticationPrincipal User user, @RequestBody Mandant mandant) throws ServiceException {
        return serviceProvider.getMandantenService().saveMandant(user, mandant);
    }

    @PostMapping(value = "/saveBuchungskreis")
    public Buchungskreis saveBuchungskreis(@AuthenticationPrincipal User user, @RequestBody Buchungskreis buchungskreis) throws DatabaseException, ServiceValidationException {
        return serviceProvider.getMandantenService().saveBuchungskreis(user, buchungskreis);
    }

    @DeleteMapping(value = "/deleteMandant")
    public void deleteMandant(@AuthenticationPrincipal User user, Long mandantId, Boolean mitLogbuch) {
        // The Mandant is resolved by id first, so the delete call below receives the loaded
        // object.
        Mandant m = serviceProvider.getMandantenService().getMandantById(user, mandantId);
        // mitLogbuch is forwarded as given. The other two arguments are fixed at true and null for
        // every call from this endpoint.
        serviceProvider.getMandantenService().deleteMandant(user, m, mitLogbuch, true, null);
    }

    @DeleteMapping(value = "/deleteBuchungskreis")
    public void deleteBuchungskreis(@AuthenticationPrincipal User user, Long id) throws ServiceException {
        Buchungskreis b = serviceProvider.getMandantenService().getBuchungskreisById(user, id);
        serviceProvider.getMandantenService().deleteBuchungskreis(user, b);
    }

    @PostMapping(value = "/setSperre")
    public Mandant setSperre(@AuthenticationPrincipal User user, @RequestPart("mid") String mandantId,
                             @RequestPart(value = "sperrtext", required = false) String sperrtext) {
        // The id arrives as a multipart string part, and Long.valueOf throws NumberFormatException
        // for non-numeric text. sperrtext is optional and is null when that part is absent.
        var mandant = serviceProvider.getMandantenService().getMandantById(user, Long.valueOf(mandantId));
        return serviceProvider.getMandantenService().setSperre(user, mandant, sperrtext);
    }
}
