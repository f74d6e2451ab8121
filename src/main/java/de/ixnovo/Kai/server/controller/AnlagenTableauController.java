/*
 * Manages tableau definitions (AnlTab), their field definitions and formats by handing each
 * request to the anlagen tableau service. The field-definition and format reads accept either the
 * id of a stored tableau or, when there is none, build a temporary AnlTab from the resolved
 * Buchungskreis plus applId and mode. This lets callers query definitions without a saved tableau.
 * Both delete endpoints fetch the entity by id first and pass that object to the matching delete
 * call. Save endpoints take the entity as a JSON request body and return what the service gives
 * back.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.AnlTabFormat;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ApplMode;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${api.base.path}/anlagentableaus")
public class AnlagenTableauController extends AbstractKaiControllerImpl {

	@Autowired
	private ServiceProvider serviceProvider;

	@GetMapping("/getAllAnlTabs")
	public List<AnlTab> getAllAnlTabs(
		@AuthenticationPrincipal User user,
		Long buchungskreisId) {
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
		// The constant true is always passed as the third argument; callers cannot change it.
		return serviceProvider.getAnlagenTableauService().getAllAnlTabs(user, buchungskreis, true);
	}

	@GetMapping("/getAnlTabFeldDefs")
	public List<AnlTabFeldDef> getAnlTabFeldDefs(
		@AuthenticationPrincipal User user,
		Long buchungskreisId,
		@RequestParam(required = false) Long anlTabId,
		@RequestParam(required = false) String applId,
		@RequestParam(required = false) ApplMode mode,
		@RequestParam(required = false) String filter,
		@RequestParam(required = false) Boolean includeDefaults) {
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
		// A tableau is built by hand whenever anlTabId is missing or the lookup returns null, so
		// an unknown id quietly falls back to the request's applId and mode.
		AnlTab anlTab = null;
		if(anlTabId != null)
			anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, anlTabId);
		if(anlTab == null) {
			// The temporary tableau takes mandant and buckr from the resolved Buchungskreis; for
			// example, applId "X" with no anlTabId gives an AnlTab for that Buchungskreis with
			// applid "X". It is not saved here.
			anlTab = new AnlTab();
			anlTab.setMandant(buchungskreis.getMandant());
			anlTab.setBuckr(buchungskreis.getBuckr());
			anlTab.setApplid(applId);
			anlTab.setApplmode(mode);
		}
		// includeDefaults is true unless sent as false: null gives true, true gives true, false
		// gives false.
		return serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buchungskreis, anlTab, filter, includeDefaults == null || includeDefaults);
	}

	@GetMapping("/getAnlTabFormatList")
	public List<AnlTabFormat> getAnlTabFormatList(
		@AuthenticationPrincipal User user,
		Long buchungskreisId,
		@RequestParam(required = false) Long anlTabId,
		@RequestParam(required = false) String applId,
		@RequestParam(required = false) ApplMode mode
	) {
		// Uses the same fallback as getAnlTabFeldDefs, so both endpoints see the same tableau for
		// the same parameters.
		Buchungskreis buchungskreis = serviceProvider.getMandantenService().getBuchungskreisById(user, buchungskreisId);
		AnlTab anlTab = null;
		if(anlTabId != null)
			anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, anlTabId);
		if(anlTab == null) {
			anlTab = new AnlTab();
			anlTab.setMandant(buchungskreis.getMandant());
			anlTab.setBuckr(buchungskreis.getBuckr());
			anlTab.setApplid(applId);
			anlTab.setApplmode(mode);
		}
		return serviceProvider.getAnlagenTableauService()
			.getAnlTabFormatList(user, buchungskreis, anlTab);
	}

	@GetMapping("/getApplModes")
	public List<String> getApplModes(
		@AuthenticationPrincipal User user,
		String applId) {
		// Needs only applId; no Buchungskreis is resolved, so buchungskreisId plays no part here.
		return serviceProvider.getAnlagenTableauService().getApplModes(user, applId);
	}

	@GetMapping("/getAnlTabFeldUpdateModes")
	public List<String> getAnlTabFeldUpdateModes(
		@AuthenticationPrincipal User user,
		String applId) {
		return serviceProvider.getAnlagenTableauService().getAnlTabFeldUpdateModes(user, applId);
	}

	@PostMapping("/saveAnlTab")
	public AnlTab saveAnlTab(
		@AuthenticationPrincipal User user,
		@RequestBody AnlTab anlTab) {
		// The tableau comes entirely from the request body; the caller gets back the AnlTab
		// returned by saveAnlTab.
		return serviceProvider.getAnlagenTableauService().saveAnlTab(user, anlTab);
	}

	@DeleteMapping("/deleteAnlTab")
	public Boolean deleteAnlTab(
		@AuthenticationPrincipal User user,
		Long id)
		throws ServiceException {
		// Whatever getAnlTabById returns for the id, including null, is passed straight to
		// deleteAnlTab, whose Boolean becomes the response.
		AnlTab anlTab = serviceProvider.getAnlagenTableauService().getAnlTabById(user, id);
		return serviceProvider.getAnlagenTableauService().deleteAnlTab(user, anlTab);
	}

	@PostMapping("/saveAnlTabFeldDef")
	public AnlTabFeldDef saveAnlTabFeldDef(
		@AuthenticationPrincipal User user,
		@RequestBody AnlTabFeldDef anlTabFeldDef)
		throws ServiceException {
		return serviceProvider.getAnlagenTableauService().saveAnlTabFeldDef(user, anlTabFeldDef);
	}

	@DeleteMapping("/deleteAnlTabFeldDef")
	public Boolean deleteAnlTabFeldDef(
		@AuthenticationPrincipal User user,
		Long id)
		throws ServiceValidationException {
		// Same lookup-then-delete order as deleteAnlTab, here for a single field definition.
		AnlTabFeldDef anlTabFeldDef = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefById(user, id);
		return serviceProvider.getAnlagenTableauService().deleteAnlTabFeldDef(user, anlTabFeldDef);
	}

}
