package de.ixnovo.halloServer;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;

/**
 * SQLite-Datei (Inventur-Export für den Laptop); dbName ist der Dateipfad. Alle Zugriffe teilen
 * eine Verbindung: eine zweite fände die Datei gesperrt, solange die erste noch liest (der Abgleich
 * schreibt, während er eine Liste durchgeht).
 */
public class SQLite extends ApplicationManagedDB {

	private Connection verbindung;

	protected SQLite(String file) throws SQLException, ParseException {
		super("jdbc:sqlite:" + file, null, null, null);
	}

	public static AbstractSql getInstance(String dbName, String schema, String user, String password) throws SQLException, ParseException {
		return getInstance(dbName, () -> new SQLite(dbName));
	}

	@Override
	public synchronized Connection getConnection() {
		try {
			if (verbindung == null || verbindung.isClosed())
				verbindung = super.getConnection();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return verbindung;
	}

	@Override
	public void releaseConnection(Connection con) {
	}

	@Override
	public void shutdown(boolean tb) {
		if (verbindung != null)
			removeConnection(verbindung);
		verbindung = null;
		super.shutdown(tb);
	}
}
