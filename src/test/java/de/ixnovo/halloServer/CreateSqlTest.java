/*
 * Runs once each for MariaDB, SQLite and Derby. The test reads /db/create.sql, works out from it
 * the tables, views and final version to expect, and has the matching AbstractSql implementation
 * build the schema twice. After each pass it checks the stored dbversion, queries every expected
 * table or view, and looks up the first global administrator. Each database starts empty: MariaDB
 * gets a freshly recreated schema, and SQLite and Derby get files in the JUnit temporary
 * directory. All of them are shut down or dropped in the finally block.
 */
package de.ixnovo.halloServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixnovo.Basics.B2Utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Legt mit /db/create.sql eine neue Datenbank an, wie SQLBean.get() beim Serverstart (MariaDB), der
 * Inventur-Export (SQLite) und der Wartungspaket-Import (Derby). Ein zweiter Lauf darf nichts tun.
 * MariaDB: -Dkai.test.mariadb=jdbc:mariadb://host:port/ (Vorgabe 127.0.0.1:3306, root ohne Passwort).
 */
class CreateSqlTest {

	private static final String SERVER = System.getProperty("kai.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/");
	private static final String DB = "kai_test_schema";

	/**
	 * JUnit creates this directory anew for each invocation, so SQLite and Derby never find a
	 * database file from an earlier run.
	 */
	@TempDir
	Path tmp;

	@ParameterizedTest
	@ValueSource(strings = { "MariaDB", "SQLite", "Derby" })
	void createSqlLegtSchemaAnUndIstWiederholbar(String dbClass) throws Exception {
		String script;
		try (InputStream in = getClass().getResourceAsStream("/db/create.sql")) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Tabellen und Sichten des Skripts; Zeilen "Typ=..." nur für ihre Datenbank
		List<String> names = new ArrayList<>();
		// Matches lines made of a number and a colon, an optional database type with an equals
		// sign, then CREATE TABLE or CREATE VIEW and a name. For example, '12:SQLite=CREATE TABLE
		// foo' gives group 2 'SQLite' and group 3 'foo', so foo is expected only in the SQLite
		// run; without the type prefix a name counts for every database.
		Matcher m = Pattern.compile("(?m)^(\\d+):(?:(\\w+)=)?CREATE (?:TABLE|VIEW) (\\w+)").matcher(script);
		int lastVersion = 0;
		while (m.find()) {
			if (m.group(2) == null || m.group(2).equals(dbClass))
				names.add(m.group(3));
		}
		// The final version is the number on the last line that has a numeric prefix, whatever its
		// statement is; it stays 0 if no line has one.
		Matcher v = Pattern.compile("(?m)^(\\d+):").matcher(script);
		while (v.find())
			lastVersion = Integer.parseInt(v.group(1));

		AbstractSql sql;
		if (dbClass.equals("MariaDB")) {
			// The connection has no database selected, so it can drop a leftover schema and create
			// an empty one, and the first pass really builds everything.
			try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
				c.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
				c.createStatement().execute("CREATE DATABASE " + DB);
			}
			sql = ApplicationManagedDB.getInstance(SERVER + DB, null, "root", "");
		} else if (dbClass.equals("SQLite"))
			sql = SQLite.getInstance(tmp.resolve("database.db").toString(), null, null, null);
		else
			sql = Derby.getInstance(tmp.resolve("Kai").toString(), null, null, null);
		try {
			assertEquals(dbClass, sql.getDataBaseType());
			// The first pass must create the schema. The second must find it already at
			// lastVersion and change nothing, and the same assertions prove that.
			for (int lauf = 0; lauf < 2; lauf++) {
				sql.checkDBFeatures();
				sql.checkDBVersion("/db/create.sql", "btfsystem", "dbversion", null);

				assertEquals(List.of(lastVersion), ints(sql, "select dbversion from btfsystem"));
				// Only that each query runs without an exception matters; the count is thrown
				// away, so an empty table passes.
				for (String name : names)
					ints(sql, "select count(*) from " + name);
				// der erste globale Administrator, Passwort wie in create.sql beschrieben
				String passwd = B2Utils.cryptWithSha256(B2Utils.decryptAES(B2Utils.encryptAES("kaiadmin")), 20);
				assertEquals(List.of(2), ints(sql, "select p.p_admin from benutzer b, permissions p where b.mandant='' and b.userid='ADMIN' and b.passwd='"
						+ passwd + "' and p.mandant='' and p.buckr='' and p.userid=b.userid"));
			}
		} finally {
			// This runs even after a failed assertion. Derby also needs its shutdown by path, and
			// MariaDB needs its schema dropped.
			sql.shutdown(true);
			if (dbClass.equals("Derby"))
				Derby.shutdown(tmp.resolve("Kai").toString());
			if (dbClass.equals("MariaDB"))
				try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
					c.createStatement().execute("DROP DATABASE " + DB);
				}
		}
	}

	/**
	 * Collects column 1 of every row as an int, and hands the ResultSet to sql.close in the
	 * finally block even when reading fails.
	 */
	private static List<Integer> ints(AbstractSql sql, String stmt) throws Exception {
		List<Integer> result = new ArrayList<>();
		ResultSet rs = sql.executeQuery(stmt, null);
		try {
			while (rs.next())
				result.add(rs.getInt(1));
		} finally {
			sql.close(rs);
		}
		return result;
	}
}
