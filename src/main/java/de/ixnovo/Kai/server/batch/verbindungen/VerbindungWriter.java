/*
 * Applies one imported connection to the connection service according to the import mode. INSERT
 * saves the row as read. The other handled modes first look up an existing connection by user,
 * Buchungskreis and name and copy its id onto the row. INSUPD and UPDATE then save and DELETE
 * deletes, while UPDATE and DELETE fail when no match exists.
 */
package de.ixnovo.Kai.server.batch.verbindungen;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.PojoWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ImportMode;

import lombok.SneakyThrows;

public class VerbindungWriter extends PojoWriter<Connection> {


    public VerbindungWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr, ImportMode mode) {
        super(name, serviceProvider, user, buckr, mode);
    }

    @Override
    @SneakyThrows
    public void writeItem(Connection connection) {
        if (mode == ImportMode.INSERT) {
            serviceProvider.getConnectionService().saveConnection(user, connection);
            return;
        }

        // The lookup overwrites any id read from the file, with null when no connection of that
        // name exists, so the stored record decides what is changed.
        Connection existingConnection = serviceProvider.getConnectionService().getConnection(user, buckr, connection.getName());
        connection.setId(existingConnection != null ? existingConnection.getId() : null);

        if (mode == ImportMode.INSUPD) {
            serviceProvider.getConnectionService().saveConnection(user, connection);
        } else {
            // @SneakyThrows lets this ServiceException leave writeItem without a throws clause;
            // the import step's skip policy then decides what happens to the row.
            if (connection.getId() == null)
                throw new ServiceException("Verbindung " + connection.getName() + " nicht vorhanden.");
            if (mode == ImportMode.UPDATE) {
                serviceProvider.getConnectionService().saveConnection(user, connection);
            } else if (mode == ImportMode.DELETE) {
                serviceProvider.getConnectionService().deleteConnection(user, connection);
            }
        }
    }
}
