/*
 * Exposes instance information, a server-sent event stream, cache clearing, an info text, the
 * logging level and the instance settings. The stream endpoint hands off to KaiSSEPublisher, and
 * every other endpoint forwards to the ServerInfoService.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.pojo.KaiSSE;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSSEPublisher;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

@RestController
@RequestMapping(value = {"${api.base.path}/serverinfo"})
public class ServerInfoController extends AbstractKaiControllerImpl {
    @Autowired
    private KaiSSEPublisher kaiSSEPublisher;

    @Autowired
    private ServiceProvider serviceProvider;

    @GetMapping(value = "/sse")
    public Flux<ServerSentEvent<KaiSSE>> streamEvents(String id) {
        // A missing or blank id is replaced by a random UUID, so each stream gets a non-empty id;
        // a supplied id is used as it is.
        return kaiSSEPublisher.generate(id == null || id.isBlank() ? UUID.randomUUID().toString() : id);
    }

    @GetMapping(value = "/getAnonymous")
    public InstanceInfo get() {
        // This anonymous variant passes null as the user, while the get method with a principal
        // passes that user. The second argument is null in both.
        return serviceProvider.getServerInfoService().getServerInfo3(null, null);
    }

    @GetMapping(value = "/get")
    public InstanceInfo get(@AuthenticationPrincipal User user) {
        return serviceProvider.getServerInfoService().getServerInfo3(user, null);
    }

    @GetMapping(value = "/clearCache")
    public void clearCache(@AuthenticationPrincipal User user) {
        // The principal is bound here but is not passed to the service.
        serviceProvider.getServerInfoService().clearAllCaches();
    }

    @GetMapping(value = "/getInfoText")
    public String getInfoText() {
        return serviceProvider.getServerInfoService().getInfoText();
    }

    @PostMapping(value = "/setInfoText", consumes = MediaType.TEXT_PLAIN_VALUE)
    public void setInfoText(@AuthenticationPrincipal User user, @RequestBody(required = false) String infoText) {
        // The body is optional plain text; when it is absent, null is passed to setInfotext.
        serviceProvider.getServerInfoService().setInfotext(user, infoText);
    }

    @GetMapping(value = "/getLogLevel")
    public Integer getLogLevel() {
        return serviceProvider.getServerInfoService().getProtokollierungsstufe();
    }

    @PostMapping(value = "/setLogLevel", consumes = MediaType.TEXT_PLAIN_VALUE)
    public void setLogLevel(@AuthenticationPrincipal User user, @RequestBody(required = false) String infoText) {
        // The level arrives as plain text in a parameter named infoText. A missing or blank body
        // becomes level 0, for example "" gives 0, and non-numeric text makes Integer.valueOf
        // throw NumberFormatException.
        if (infoText == null || infoText.isBlank())
            infoText = "0";
        serviceProvider.getServerInfoService().setProtokollierungsstufe(Integer.valueOf(infoText));
    }

    @PostMapping(value = "/saveSettings")
    public void saveSettings(@AuthenticationPrincipal User user, @RequestBody InstanceInfo instanceInfo) {
        serviceProvider.getServerInfoService().saveSettings(user, instanceInfo);
    }
}
