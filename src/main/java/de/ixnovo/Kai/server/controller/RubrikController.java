/*
 * Lists, saves and deletes Rubriken of a Buchungskreis through the RubrikService, with the
 * authenticated user on every call. Listing first resolves the Buchungskreis by id through the
 * MandantenService. Deletion loads the Rubrik by id and passes the loaded object to the service.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Rubrik;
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
@RequestMapping(value = {"${api.base.path}/rubriken"})
public class RubrikController extends AbstractKaiControllerImpl {
    @Autowired
    private ServiceProvider serviceProvider;

    @GetMapping(value = "/getAllRubriken")
    public List<Rubrik> getAllRubriken(@AuthenticationPrincipal User user, Long buchungskreisId) {
        Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        // Like the other controllers' list endpoints, this call fixes the third argument at true.
        var rubriken = serviceProvider.getRubrikService().getAllRubriken(user, buchungskreis, true);
        return rubriken;
    }

    @PostMapping(value = "/saveRubrik")
    public Rubrik saveRubrik(@AuthenticationPrincipal User user, @RequestBody Rubrik r) throws DatabaseException, ServiceValidationException {
        return serviceProvider.getRubrikService().saveRubrik(user, r);
    }

    @DeleteMapping(value = "/deleteRubrik")
    public void deleteRubrik(@AuthenticationPrincipal User user, Long id) throws ServiceValidationException {
        // Loading the Rubrik first means the service deletes the stored Rubrik, not an object
        // supplied by the client.
        Rubrik r = serviceProvider.getRubrikService().getRubrikById(user, id);
        serviceProvider.getRubrikService().deleteRubrik(user, r);
    }
}
