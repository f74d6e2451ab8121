/*
 * Exposes REST endpoints for three parallel location types, Standort1, Standort2 and Standort3,
 * each with list, save and delete operations. Every handler takes the authenticated User from
 * Spring Security and hands it, with the request data, to the Standort service obtained from the
 * injected ServiceProvider. List endpoints first resolve the buckrId request parameter to a
 * Buchungskreis through the Mandanten service, so that lookup runs before the service query.
 * Delete endpoints first load the entity by id and then pass the loaded object, not the id, to the
 * delete call.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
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

@RequestMapping(path = "${api.base.path}/standorte")
@RestController
public class StandortController extends AbstractKaiControllerImpl {
    /**
     * Single access point to the services; each handler fetches the service it needs on every call
     * instead of holding it in its own field.
     */
    @Autowired private ServiceProvider serviceProvider;

    @GetMapping(path = "getAllStandorte1")
    public List<Standort1> getAllStandorte1(@AuthenticationPrincipal User user, Long buckrId) {
        // buckrId is bound from the request parameter of the same name and may be null when
        // absent; the resolved Buchungskreis goes to the service with a fixed true flag, as in the
        // two sibling list endpoints.
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buckrId);
        return serviceProvider.getStandortService().getAllStandorte1(user, buckr, true);
    }

    @GetMapping(path = "getAllStandorte2")
    public List<Standort2> getAllStandorte2(@AuthenticationPrincipal User user, Long buckrId) {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buckrId);
        return serviceProvider.getStandortService().getAllStandorte2(user, buckr, true);
    }

    @GetMapping(path = "getAllStandorte3")
    public List<Standort3> getAllStandorte3(@AuthenticationPrincipal User user, Long buckrId) {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buckrId);
        return serviceProvider.getStandortService().getAllStandorte3(user, buckr, true);
    }

    @PostMapping(path = "saveStandort1")
    public Standort1 saveStandort1(@AuthenticationPrincipal User user, @RequestBody Standort1 standort) throws ServiceException {
        // The request body is deserialized into a Standort1, and the service's return value, not
        // the posted object, is what the client receives.
        return serviceProvider.getStandortService().saveStandort1(user, standort);
    }

    @PostMapping(path = "saveStandort2")
    public Standort2 saveStandort2(@AuthenticationPrincipal User user, @RequestBody Standort2 standort) throws ServiceException {
        return serviceProvider.getStandortService().saveStandort2(user, standort);
    }

    @PostMapping(path = "saveStandort3")
    public Standort3 saveStandort3(@AuthenticationPrincipal User user, @RequestBody Standort3 standort) throws ServiceException {
        return serviceProvider.getStandortService().saveStandort3(user, standort);
    }

    @DeleteMapping(path = "deleteStandort1")
    public Boolean deleteStandort1(@AuthenticationPrincipal User user, Long id, Boolean usageCheck) throws ServiceException {
        // usageCheck is an optional Boolean request parameter and is passed through unchanged, so
        // it may reach the service as null.
        Standort1 standort = serviceProvider.getStandortService().getStandort1ById(user, id);
        return serviceProvider.getStandortService().deleteStandort1(user, standort, usageCheck);
    }

    @DeleteMapping(path = "deleteStandort2")
    public Boolean deleteStandort2(@AuthenticationPrincipal User user, Long id, Boolean usageCheck) throws ServiceException {
        Standort2 standort = serviceProvider.getStandortService().getStandort2ById(user, id);
        return serviceProvider.getStandortService().deleteStandort2(user, standort, usageCheck);
    }

    @DeleteMapping(path = "deleteStandort3")
    public Boolean deleteStandort3(@AuthenticationPrincipal User user, Long id) throws ServiceException {
        // Unlike the first two delete endpoints, this one takes no usageCheck parameter, and the
        // service call has none either.
        Standort3 standort = serviceProvider.getStandortService().getStandort3ById(user, id);
        return serviceProvider.getStandortService().deleteStandort3(user, standort);
    }

}
