/*
 * Implements the connection service on top of the generic pojo helpers of AbstractKaiServiceImpl,
 * with reads cached in the "CONNECTION" cache. Save and delete run as transactions and evict every
 * entry of that cache, so cached lookups and lists are dropped after any change. Both write paths
 * check the connection in validateConnection before touching the database. Both also write a
 * journal entry under "CONPUT", using "IWRT", "IUPD" or "IDEL", but only when a row was actually
 * inserted, updated or deleted. Validation and not-found problems are raised as
 * ServiceValidationException, with the name of the offending field.
 */
package de.ixnovo.Kai.server.services.connectionService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.OldCacheEvict;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig(cacheNames = "CONNECTION")
public class ConnectionServiceImpl extends AbstractKaiServiceImpl implements ConnectionService {

    @Override
    @Cacheable
    public Connection getConnectionById(User user, Long id) {
        return getPojoById(id, Connection.class);
    }

    @Cacheable
    @Override
    public Connection getConnection(User user, Buchungskreis buckr, String connectionName) {
        // Only mandant, buckr and name are filled in. These make up the search key
        // "SKEY_MANDANT_BUCKR_CONNECTION" used for the lookup.
        Connection connection = new Connection();
        connection.setMandant(buckr.getMandant());
        connection.setBuckr(buckr.getBuckr());
        connection.setName(connectionName);
        return getPojoByName(connection, "SKEY_MANDANT_BUCKR_CONNECTION");
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public List<Connection> getAllConnections(User user, @WebCacheParam Buchungskreis buckr, boolean all) {
        // The all flag is passed through unchanged to getAllPojos. WebCacheParam marks buckr for
        // the web cache, together with the Cacheable cache.
        return getAllPojos(buckr, Connection.class, all);
    }

    @Override
    @Transactional
    @OldCacheEvict
    @CacheEvict(allEntries = true)
    public Connection saveConnection(User user, Connection _connection)
        throws DatabaseException, ServiceValidationException {

        // All later changes go to the clone, so the caller's object keeps its blank type. The
        // clone, not the argument, is what gets inserted, logged and returned.
        Connection connection = (Connection) PojoHelper.createPojoClone(_connection);

        // A missing or blank type is set to "Client" before validation, so the type-required check
        // in validateConnection does not reject it.
        if (connection.getType() == null || connection.getType().isBlank())
            connection.setType("Client");

        validateConnection(connection, ValidateMode.SAVE);

        // A null id means a new connection, so it is inserted. Any other id is treated as an
        // update of an existing row.
        if (connection.getId() == null) {
            try {
                SQLHelper.insert(getSql(), connection);
            } catch (SQLRuntimeException e) {
                // A duplicate-key error means a connection with this search key already exists. It
                // is reported against the "name" field. Any other SQL error is rethrown unchanged.
                if (getSql().isDuplicateKey(e)) {
                    throw new ServiceValidationException("Verbindung \"" + connection.getName() +
                        "\" bereits vorhanden.", "name");
                }

                throw e;
            }

            serviceProvider.getJournalService().log("CONPUT", "IWRT",
                user, null, connection, 0, "Verbindung \"" + connection.getName() +
                    "\" hinzugefügt.");

            return connection;
        }

        // The stored version is read before the update so the journal can record both the old and
        // the new values. The call goes through serviceProvider rather than this, so it reaches
        // the service as the provider hands it out.
        Connection oldConnection =
            serviceProvider.getConnectionService().getConnectionById(user, connection.getId());
        
        // The || short-circuits: when no stored connection exists, the update is not attempted at
        // all. An update that touches zero rows is reported as "not found", just like a missing
        // old record.
        if (oldConnection == null ||
            SQLHelper.updateSearchKey(getSql(), connection, "SKEY_MANDANT_BUCKR_CONNECTION") == 0) {
            throw new ServiceValidationException("Verbindung \"" + connection.getName() + "\" nicht gefunden.", "name");
        }

        serviceProvider.getJournalService().log("CONPUT", "IUPD",
            user, oldConnection, connection, 0, "Verbindung \"" + connection.getName() + "\" geändert.");

        return connection;
    }

    @Override
    @Transactional
    @OldCacheEvict
    @CacheEvict(allEntries = true)
    public Boolean deleteConnection(User user, Connection connection)
            throws ServiceException {

        // DELETE mode checks only mandant, buckr and name, so an incomplete object can still be
        // deleted.
        validateConnection(connection, ValidateMode.DELETE);
        
        try {
            // The count filters on mandant and conname only, not on buckr. A connection is
            // therefore refused while any Buchungskreis of the same mandant still references its
            // name.
            ResultSet resultSet = getSql().executeQuery(
                "select count(*) from buchungskreise where mandant=? and conname=?",
                new Object[] {connection.getMandant(), connection.getName()});
            try {
                if (resultSet.next()) {
                    if (resultSet.getInt(1) > 0) {
                        throw new ServiceException("Verbindung " + connection.getName() + " wird noch in " +
                            "mindestens einem Buchungskreis verwendet.");
                    }
                }
            } finally {
                // The result set is closed in finally, so it is released even when the "still in
                // use" ServiceException is thrown.
                getSql().close(resultSet);
            }

        } catch (SQLException | ParseException e) {
            throw new DatabaseException(e);
        }


        // FALSE is returned, with no journal entry, when no row matched the primary key.
        if (SQLHelper.deletePrimaryKey(getSql(), connection) > 0) {
            serviceProvider.getJournalService().log("CONPUT", "IDEL",
                user, null, connection, 0, "Verbindung \"" +
                    connection.getName() + "\" gelöscht.");

            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * The checks run in order and stop at the first failure. The exception names the field, for
     * example "name" or "applid". applid must be a key of Const.anlBuNames, and type must occur in
     * Const.anlBuConTypes.
     */
    private void validateConnection(Connection connection, ValidateMode mode)
            throws ServiceValidationException {

        if (connection.getMandant() == null || connection.getMandant().isBlank())
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");

        if (connection.getBuckr() == null || connection.getBuckr().isBlank())
            throw new ServiceValidationException("Buchrungskreis erforderlich.", "bukr");

        if (connection.getName() == null || connection.getName().isBlank())
            throw new ServiceValidationException("Verbindungsname erforderlich.", "name");

        // Deletion needs only the three key fields. Every check below this point applies to saves
        // only.
        if (mode == ValidateMode.DELETE)
            return;

        if (connection.getBezeichnung() == null || connection.getBezeichnung().isBlank())
            throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");

        if (connection.getApplid() == null || connection.getApplid().isBlank())
            throw new ServiceValidationException("Application-ID erforderlich.", "applid");

        if (!Const.anlBuNames.containsKey(connection.getApplid())) {
            throw new ServiceValidationException("Application-ID \"" + connection.getApplid() +
                "\" ist ungültig.",  "applid");
        }
        
        if (connection.getType() == null || connection.getType().isBlank())
            throw new ServiceValidationException("Verbindungstyp erforderlich.", "type");

        if (Const.anlBuConTypes.indexOf(connection.getType()) == -1) {
            throw new ServiceValidationException("Verbindungstyp \"" + connection.getType() +
                "\" ist ungültig.",  "type");
        }
    }

    @Override
    @WebCacheMethod
    @Cacheable
    public Integer getConnectionCount(User user, @WebCacheParam Buchungskreis buckr) {
        // The count is cached per Buchungskreis like the list, and it is dropped by the same
        // allEntries eviction on save and delete.
        return countPojos(buckr, Connection.class);
    }
}
