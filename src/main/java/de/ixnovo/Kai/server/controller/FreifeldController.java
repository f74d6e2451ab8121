/*
 * Exposes REST endpoints to list, save and delete free-field definitions (FreifeldDef) for the
 * authenticated user, delegating each call to the FreifeldDef service from ServiceProvider.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.FreifeldDef;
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

@RequestMapping(value = "${api.base.path}/freifelder")
@RestController
public class FreifeldController extends AbstractKaiControllerImpl {

	@Autowired private ServiceProvider serviceProvider;
    
	@GetMapping(value = "/getAllFreifeldDefs")
	public List<FreifeldDef> getAllFreifeldDefs(@AuthenticationPrincipal final User user, Long mandantId, Long buchungskreisId) {
        // buchungskreisId is always resolved through the Mandanten service, without the null check
        // the Etiketten listings make, and the resolved Buchungskreis scopes the list.
        Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
        return serviceProvider.getFreifeldDefService().getAllFreifeldDef(user, buchungskreis, true);
	}

    @PostMapping(value = "/saveFreifeldDef")
	public FreifeldDef saveFreifeldDef(@AuthenticationPrincipal final User user, @RequestBody FreifeldDef freifeldDef) throws ServiceException {
        // The definition is bound from the JSON body and saved with the flag fixed to true.
        return serviceProvider.getFreifeldDefService().saveFreifeldDef(user, freifeldDef, true);
	}

    @DeleteMapping(value = "/deleteFreifeldDef")
	public void deleteFreifeldDef(@AuthenticationPrincipal final User user, Long freifeldDefId, Boolean systemVersuch) {
        // The definition is loaded by id first. Deletion passes a fixed true flag and the Boolean
        // systemVersuch as given, which may be null.
        FreifeldDef freifeldDef = serviceProvider.getFreifeldDefService().getFreifeldDefById(user, freifeldDefId);
        serviceProvider.getFreifeldDefService().deleteFreifeldDef(user, freifeldDef, true, systemVersuch);
	}

}
