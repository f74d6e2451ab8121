/*
 * Serves REST endpoints that list, save and delete the connections of a Buchungskreis, delegating
 * each to the connection service. Passwords cross this boundary in two forms.
 * Methods.convertWeb2KaiPassword is applied to what the client sends before saving, and
 * convertKai2WebPassword to every connection sent back.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.spring.PojoHelper;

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
@RequestMapping("${api.base.path}/connections")
public class ConnectionController extends AbstractKaiControllerImpl {

    @Autowired
    private ServiceProvider serviceProvider;

    @GetMapping("/getAllConnections")
    public List<Connection> getAllConnections(@AuthenticationPrincipal User user, Long bid) {
        Buchungskreis buckr = serviceProvider.getMandantenService().getBuchungskreisById(user, bid);
        // Each connection is cloned through PojoHelper before its password is converted, so the
        // conversion is applied to the clone and not to the instance c from the service.
        return serviceProvider.getConnectionService().getAllConnections(user, buckr, true).stream().map(c -> {
            Connection conn = (Connection)PojoHelper.createPojoClone(c);
            conn.setPasswd(Methods.convertKai2WebPassword(conn.getPasswd()));
            return conn;
        }).toList();
    }

    @PostMapping("/saveConnection")
    public Connection saveConnection(@AuthenticationPrincipal User user, @RequestBody Connection connection) throws DatabaseException, ServiceValidationException {
        // Order matters: the password is converted to the Kai form before saveConnection, and the
        // saved object's password back to the web form afterwards.
        connection.setPasswd(Methods.convertWeb2KaiPassword(connection.getPasswd()));
        Connection save = serviceProvider.getConnectionService().saveConnection(user, connection);
        save.setPasswd(Methods.convertKai2WebPassword(save.getPasswd()));
        return save;
    }

    @DeleteMapping("/deleteConnection")
    public void deleteConnection(@AuthenticationPrincipal User user, Long connid) throws ServiceException {
        // Loads the connection by id first, so deleteConnection receives the object from the
        // service rather than one built from the request.
        Connection connection = serviceProvider.getConnectionService().getConnectionById(user, connid);
        serviceProvider.getConnectionService().deleteConnection(user, connection);
    }
}
