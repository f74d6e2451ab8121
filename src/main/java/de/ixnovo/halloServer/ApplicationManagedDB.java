/*
 * Hands out JDBC connections for one database in this order: the thread's transactional
 * connection, then a valid pooled one, then a new DriverManager connection. releaseConnection puts
 * connections back in the pool. shutdown closes all pooled connections and removes the instance
 * from the table it shares by name.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Datenbank, deren Verbindungen die Anwendung selbst hält: JDBC-URL, Benutzer und Passwort, ein
 * kleiner Pool freier Verbindungen. Der Datenbanktyp folgt aus dem Produktnamen der Verbindung.
 */
public class ApplicationManagedDB extends AbstractSql {

	private final String user;
	private final String password;
	private final Deque<Connection> pool = new ArrayDeque<>();

	protected ApplicationManagedDB(String url, String schema, String user, String password) throws SQLException, ParseException {
		this.connectionParam = url;
		this.dbSchema = schema;
		this.user = user;
		this.password = password;
		setDataBaseType();
	}

	/**
	 * Aufruf aus SQLBean: dbName ist die JDBC-URL.
	 */
	public static AbstractSql getInstance(String dbName, String schema, String user, String password) throws SQLException, ParseException {
		// The lambda delays construction, so the constructor runs only when no instance exists yet
		// for this URL.
		return getInstance(dbName, () -> new ApplicationManagedDB(dbName, schema, user, password));
	}

	protected interface Factory {
		ApplicationManagedDB create() throws SQLException, ParseException;
	}

	/**
	 * Eine Instanz je dbName; shutdown nimmt sie wieder heraus.
	 */
	protected static AbstractSql getInstance(String dbName, Factory factory) throws SQLException, ParseException {
		// Lookup and creation share one lock, so two threads asking for the same name get the same
		// instance. If the factory throws, the table stays unchanged.
		synchronized (instanceTable) {
			AbstractSql sql = (AbstractSql) instanceTable.get(dbName);
			if (sql == null) {
				sql = factory.create();
				instanceTable.put(dbName, sql);
			}
			return sql;
		}
	}

	@Override
	public Connection getConnection() {
		Connection connection = (Connection) transactionalConnection.get();
		if (connection != null)
			return connection;
		synchronized (pool) {
			while ((connection = pool.poll()) != null) {
				try {
					// Each pooled connection is checked with a five-second timeout. One that fails
					// the check is closed and the next one is tried, so a dead connection is never
					// returned.
					if (connection.isValid(5))
						return connection;
				} catch (SQLException e) {
					B2Protocol.getInstance().warning("Verbindung verworfen: " + e.getMessage());
				}
				removeConnection(connection);
			}
		}
		try {
			connection = DriverManager.getConnection(connectionParam, user, password);
			if (dbSchema != null && !dbSchema.isEmpty())
				connection.setSchema(dbSchema);
			return connection;
		} catch (SQLException e) {
			// After the loop, connection is non-null here only when setSchema failed, so that new
			// connection is closed before the exception is wrapped.
			if (connection != null)
				removeConnection(connection);
			throw new RuntimeException("Keine Verbindung zu " + connectionParam + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void releaseConnection(Connection con) {
		// The transactional connection belongs to its thread and is never pooled. push puts a
		// released connection at the head, so the connection released last is reused first.
		if (con == null || con == transactionalConnection.get())
			return;
		synchronized (pool) {
			pool.push(con);
		}
	}

	@Override
	protected void removeConnection(Connection connection) {
		try {
			connection.close();
		} catch (SQLException e) {
			B2Protocol.getInstance().warning("Verbindung nicht geschlossen: " + e.getMessage());
		}
	}

	@Override
	public void shutdown(boolean tb) {
		synchronized (pool) {
			Connection connection;
			while ((connection = pool.poll()) != null)
				removeConnection(connection);
		}
		synchronized (instanceTable) {
			// Removes this instance under every name it is stored with, so the next getInstance
			// for that name builds a new instance.
			instanceTable.values().remove(this);
		}
	}
}
