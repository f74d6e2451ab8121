package de.ixnovo.halloServer;

import java.sql.SQLException;
import java.text.ParseException;

/**
 * SQLite-Datei (Inventur-Export für den Laptop); dbName ist der Dateipfad.
 */
public class SQLite extends ApplicationManagedDB {

	protected SQLite(String file) throws SQLException, ParseException {
		super("jdbc:sqlite:" + file, null, null, null);
	}

	public static AbstractSql getInstance(String dbName, String schema, String user, String password) throws SQLException, ParseException {
		return getInstance(dbName, () -> new SQLite(dbName));
	}
}
