/*
 * Manages organisational units and Bereiche of a Buchungskreis through the OrgEinheitService,
 * passing the authenticated user to each call. The list endpoints first resolve the Buchungskreis
 * id through the MandantenService. The delete endpoints load the entity by id and hand the loaded
 * object to the service.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.OrgEinheit;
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

@RestController
@RequestMapping(value = {"${api.base.path}/orgeinheiten"})
public class OrgEinheitController extends AbstractKaiControllerImpl {
    @Autowired
    private ServiceProvider serviceProvider;

    @GetMapping(value = "/getAllOrgEinheiten")
    public List<OrgEinheit> getAllOrgEinheiten(@AuthenticationPrincipal User user, Long buchungskreisId) {
        Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        // Queries with the resolved Buchungskreis object, and the third argument is fixed at true
        // here and in getAllBereiche.
        return serviceProvider.getOrgEinheitService().getAllOrgeinheiten(user, buchungskreis, true);
    }


    @GetMapping(value = "/getAllBereiche")
    public List<Bereich> getAllBereiche(@AuthenticationPrincipal User user, Long buchungskreisId) {
        Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        // A Buchungskreis id that resolves to nothing is still passed on, so the service's
        // handling of a missing Buchungskreis decides the result.
        return serviceProvider.getOrgEinheitService().getAllBereiche(user, buchungskreis, true);
    }


    @PostMapping(value = "/saveOrgEinheit")
    public OrgEinheit saveOrgEinheit(@AuthenticationPrincipal User user, @RequestBody OrgEinheit orgEinheit) throws ServiceException {
        return serviceProvider.getOrgEinheitService().saveOrgeinheit(user, orgEinheit);
    }


    @PostMapping(value = "/saveBereich")
    public Bereich saveBereich(@AuthenticationPrincipal User user, @RequestBody Bereich bereich) throws ServiceException {
        return serviceProvider.getOrgEinheitService().saveBereich(user, bereich);
    }

    @DeleteMapping(value = "/deleteOrgEinheit")
    public void deleteOrgEinheit(@AuthenticationPrincipal User user, Long id, Boolean deleteInventar) throws ServiceException {
        OrgEinheit o = serviceProvider.getOrgEinheitService().getOrgeinheitById(user, id);
        // deleteInventar is forwarded unchanged, and it is null when the request omits it.
        serviceProvider.getOrgEinheitService().deleteOrgeinheit(user, o, deleteInventar);
    }

    @DeleteMapping(value = "/deleteBereich")
    public void deleteBereich(@AuthenticationPrincipal User user, Long id) throws ServiceException {
        Bereich b = serviceProvider.getOrgEinheitService().getBereichById(user, id);
        // Deleting a Bereich takes no extra flag, unlike deleteOrgEinheit.
        serviceProvider.getOrgEinheitService().deleteBereich(user, b);
    }
}
