package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.ParseException;

/**
 * Eingebettete Derby-Datenbank in einem Verzeichnis (Import älterer Wartungspakete).
 */
public class Derby extends ApplicationManagedDB {

	protected Derby(String directory) throws SQLException, ParseException {
		super("jdbc:derby:" + directory + ";create=true", null, null, null);
	}

	public static AbstractSql getInstance(String dbName, String schema, String user, String password) throws SQLException, ParseException {
		return getInstance(dbName, () -> new Derby(dbName));
	}

	/**
	 * Schließt die Verbindungen und fährt die Datenbank im Verzeichnis herunter.
	 */
	public static void shutdown(String dbName) {
		AbstractSql sql;
		synchronized (instanceTable) {
			sql = (AbstractSql) instanceTable.get(dbName);
		}
		if (sql != null)
			sql.shutdown(true);
		try {
			DriverManager.getConnection("jdbc:derby:" + dbName + ";shutdown=true");
		} catch (SQLException e) {
			// Derby meldet das Herunterfahren immer als SQLException (SQLState 08006)
			B2Protocol.getInstance().info("Derby " + dbName + ": " + e.getMessage());
		}
	}
}
