/*
 * Provides REST endpoints for Tabelle records: a list per Buchungskreis, save, delete, and a
 * yes/no check for info definitions. Each handler passes the authenticated User and the request
 * data to the Tabellen service from the ServiceProvider. Endpoints keyed by a Buchungskreis first
 * resolve its id through the Mandanten service, and delete first loads the Tabelle by tabId.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Tabelle;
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

@RequestMapping(path = "${api.base.path}/tabellen")
@RestController
public class TabellenController extends AbstractKaiControllerImpl {
    @Autowired private ServiceProvider serviceProvider;

    @GetMapping(path = "getAllTabellen")
    public List<Tabelle> getAllTabellen(@AuthenticationPrincipal User user, Long buckrId) {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buckrId);
        // The Buchungskreis looked up on the previous line is the scope of the query, and the
        // fixed true flag is passed as in the other list endpoints.
        return serviceProvider.getTabellenService().getAllTabellen(user, buckr, true);
    }

    @PostMapping(path = "saveTabelle")
    public Tabelle saveTabelle(@AuthenticationPrincipal User user, @RequestBody Tabelle tabelle) throws ServiceException {
        return serviceProvider.getTabellenService().saveTabelle(user, tabelle);
    }

    @DeleteMapping(path = "deleteTabelle")
    public void deleteTabelle(@AuthenticationPrincipal User user, Long tabId, Boolean usageCheck) throws ServiceException {
        // The lookup by tabId runs before deletion so the service receives the full Tabelle; the
        // endpoint returns nothing, so the client sees only success or an error.
        Tabelle tabelle = serviceProvider.getTabellenService().getTabelleById(user, tabId);
        serviceProvider.getTabellenService().deleteTabelle(user, tabelle, usageCheck);
    }

    @GetMapping(path = "hasInfoDefs")
    public boolean hasInfoDefs(@AuthenticationPrincipal User user, long buckrId, String... infoDefTyp) {
        // buckrId is a primitive long here, so the request must carry it, because Spring cannot
        // bind a missing value to a primitive. infoDefTyp collects every value of the repeated
        // infoDefTyp parameter and is forwarded as an array.
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, buckrId);
        return serviceProvider.getTabellenService().hasInfoDefs(user, buckr, infoDefTyp);
    }
}
