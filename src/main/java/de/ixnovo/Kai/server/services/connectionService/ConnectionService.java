/*
 * Declares the operations on stored connections of a Buchungskreis: lookup by name or by id,
 * counting, listing, saving and deleting. Each operation takes the acting User. Only saving and
 * deleting declare checked exceptions, so the lookups report a missing connection through their
 * return value rather than by throwing.
 */
package de.ixnovo.Kai.server.services.connectionService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;

import java.util.List;

public interface ConnectionService {

    Connection getConnection(User user, Buchungskreis buckr, String connectionName);

    Connection getConnectionById(User user, Long id);

    Integer getConnectionCount(User user, Buchungskreis buckr);

    List<Connection> getAllConnections(User user, Buchungskreis buckr, boolean all);

    Connection saveConnection(User user, Connection connection) throws DatabaseException,
        ServiceValidationException;

    Boolean deleteConnection(User user, Connection connection) throws ServiceException;

}
