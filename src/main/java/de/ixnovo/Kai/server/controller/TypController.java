/*
 * Serves REST endpoints for two type levels, HauptTyp and UnterTyp, each with list, save and
 * delete. Every handler hands the authenticated User to the Typ service from the ServiceProvider.
 * The list calls first turn buckrId into a Buchungskreis via the Mandanten service and pass a
 * constant true flag. The delete calls load the type by id and hand the loaded object, together
 * with the optional usageCheck flag, to the service.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(path = "${api.base.path}/typen")
@RestController
public class TypController extends AbstractKaiControllerImpl {
    @Autowired private ServiceProvider serviceProvider;

    @GetMapping(path = "getAllHaupttypen")
    public List<HauptTyp> getAllHaupttypen(@AuthenticationPrincipal User user, Long buckrId) {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buckrId);
        // buckrId is optional here, so the Buchungskreis lookup may be called with null; the
        // resolved object, not the id, is what the Typ service receives.
        return serviceProvider.getTypService().getAllHaupttypen(user, buckr, true);
    }

    @GetMapping(path = "getAllUntertypen")
    public List<UnterTyp> getAllUntertypen(@AuthenticationPrincipal User user, Long buckrId) {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buckrId);
        return serviceProvider.getTypService().getAllUntertypen(user, buckr, true);
    }

    @PostMapping(path = "saveHaupttyp")
    public HauptTyp saveHaupttyp(@AuthenticationPrincipal User user, @RequestBody HauptTyp typ) throws ServiceException {
        // The HauptTyp returned by the service is the response, so the client gets the object as
        // saved rather than echoing its own request body.
        return serviceProvider.getTypService().saveHaupttyp(user, typ);
    }

    @PostMapping(path = "saveUntertyp")
    public UnterTyp saveUntertyp(@AuthenticationPrincipal User user, @RequestBody UnterTyp typ) throws ServiceException {
        return serviceProvider.getTypService().saveUntertyp(user, typ);
    }

    @DeleteMapping(path = "deleteHaupttyp")
    public void deleteHaupttyp(@AuthenticationPrincipal User user, Long id, Boolean usageCheck) throws ServiceException {
        // Load-then-delete: the service receives the full HauptTyp, and since the endpoint returns
        // nothing, a failure shows up only as a ServiceException.
        HauptTyp typ = serviceProvider.getTypService().getHaupttypById(user, id);
        serviceProvider.getTypService().deleteHaupttyp(user, typ, usageCheck);
    }

    @DeleteMapping(path = "deleteUntertyp")
    public void deleteUntertyp(@AuthenticationPrincipal User user, Long id, Boolean usageCheck) throws ServiceException {
        // Same order as for HauptTyp: look up by id first, then delete the loaded UnterTyp with
        // the usageCheck value as given.
        UnterTyp typ = serviceProvider.getTypService().getUntertypById(user, id);
        serviceProvider.getTypService().deleteUntertyp(user, typ, usageCheck);
    }

}
