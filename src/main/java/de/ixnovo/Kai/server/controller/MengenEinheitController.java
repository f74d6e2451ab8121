/*
 * Lists, saves and deletes Mengeneinheiten through the MengenEinheitService, passing the
 * authenticated user to every call. The list endpoint first resolves the Buchungskreis id through
 * the MandantenService. The delete endpoint loads the unit by id before deleting it.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.MengenEinheit;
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
@RequestMapping(value = {"${api.base.path}/mengeneinheiten"})
public class MengenEinheitController extends AbstractKaiControllerImpl {
    @Autowired
    private ServiceProvider serviceProvider;

    @GetMapping(value = "/getAllMengeneinheiten")
    public List<MengenEinheit> getAllMengeneinheiten(@AuthenticationPrincipal User user, Long buchungskreisId) {
        Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);

        // Queries with the resolved Buchungskreis object rather than the raw id, with the third
        // argument fixed at true.
        return serviceProvider.getMengenEinheitService().getAllMengeneinheiten(user, buchungskreis, true);
    }

    @PostMapping(value = "/saveMengenEinheit")
    public MengenEinheit saveMengenEinheit(@AuthenticationPrincipal User user, @RequestBody MengenEinheit o) throws ServiceException {
        return serviceProvider.getMengenEinheitService().saveMengenEinheit(user, o);
    }

    @DeleteMapping(value = "/deleteMengenEinheit")
    public void deleteMengenEinheit(@AuthenticationPrincipal User user, Long id) throws ServiceException {
        // The unit is loaded first, so the service's delete receives the stored object and not
        // just the id.
        MengenEinheit c = serviceProvider.getMengenEinheitService().getMengeneinheitById(user, id);
        serviceProvider.getMengenEinheitService().deleteMengenEinheit(user, c);
    }
}
