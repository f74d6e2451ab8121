/*
 * Holds database connection settings and lazily turns them into one shared AbstractSql instance,
 * created by reflection from a class name in de.ixnovo.halloServer. Every setter except
 * setDbScriptDir shuts the cached instance down, so the next get() reconnects with the new values.
 * When the script resource, system table and version column are all set, get() then runs the
 * instance's feature check and, framed by the overridable beforeSqlInit and afterSqlInit hooks,
 * the version check; any failure there discards the instance and rethrows. checkDBFeatures
 * separately probes the database with a fixed sequence of DDL, DML and transaction steps on a
 * temporary checkdb table, logging each step.
 */
package de.ixnovo.spring.server;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.halloServer.AbstractSql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SQLBean {

	/**
	 * Cached instance built by get(); null until the first get() and again after invalidate(), so
	 * the next get() rebuilds it from the current parameters.
	 */
	private AbstractSql sql = null;

	/**
	 * Resource path handed to the version check; while null, get() skips both startup checks and
	 * checkDBVersion returns an empty map.
	 */
	private String dbScriptRes;

	/**
	 * Table and column names passed to the version check; setting either to null also disables the
	 * startup checks in get().
	 */
	private String dbSystemTable = "btfsystem";
	private String dbVersionColumn ="dbversion";

	public SQLBean() {
		super();
		dbScriptRes = null;
	}

	/**
	 * Reads the six connection keys from an untyped map; a missing key leaves its field null, and
	 * a non-String value fails with ClassCastException. The system table and version column keep
	 * their defaults.
	 */
	public SQLBean(Map map) {
		this();
		dbClass = (String) map.get("dbClass");
		dbName = (String) map.get("dbName");
		dbSchema = (String) map.get("dbSchema");
		dbUser = (String) map.get("dbUser");
		dbPassword = (String) map.get("dbPassword");
		dbScriptRes = (String) map.get("dbScriptRes");
	}

	/**
	 * Verbindungsparameter zur Datenbank
	 */
	private String dbClass, dbName, dbSchema, dbUser, dbPassword;

	public Map<String, String> getDbConfig() {
		Map<String, String> dbConfig = new HashMap<String, String>();
		dbConfig.put("dbClass", getDbClass());
		dbConfig.put("dbName", getDbName());
		dbConfig.put("dbSchema", getDbSchema());
		dbConfig.put("dbUser", getDbUser());
		dbConfig.put("dbPassword", getDbPassword());
		dbConfig.put("dbScriptRes", getDbScriptRes());
		return dbConfig;
	}

	/**
	 * Replaces all six settings at once and returns a snapshot of the previous ones; a key absent
	 * from newConfig sets its field to null, and each setter shuts down the cached instance.
	 */
	public Map<String, String> setDbConfig(Map<String, String> newConfig) {
		final Map<String, String> oldConfig = getDbConfig();
		setDbClass(newConfig.get("dbClass"));
		setDbName(newConfig.get("dbName"));
		setDbSchema(newConfig.get("dbSchema"));
		setDbUser(newConfig.get("dbUser"));
		setDbPassword(newConfig.get("dbPassword"));
		setDbScriptRes(newConfig.get("dbScriptRes"));
		return oldConfig;
	}

	public void setDbClass(String dbClass) {
		this.dbClass = dbClass;
		invalidate();
	}

	public String getDbClass() {
		return this.dbClass;
	}

	public String getDbName() {
		return this.dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
		invalidate();
	}

	public String getDbUser() {
		return this.dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
		invalidate();
	}

	public String getDbPassword() {
		return this.dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
		invalidate();
	}

	public String getDbSchema() {
		return dbSchema;
	}

	public void setDbSchema(String dbSchema) {
		this.dbSchema = dbSchema;
		invalidate();
	}

	public String getSystemTable() {
		return dbSystemTable;
	}

	public void setDbSystemTable(String dbSystemTable) {
		this.dbSystemTable = dbSystemTable;
		invalidate();
	}

	public String getDbVersionColumn() {
		return dbVersionColumn;
	}

	public void setDbVersionColumn(String dbVersionColumn) {
		this.dbVersionColumn = dbVersionColumn;
		invalidate();
	}

	/**
	 * Builds the script path by appending /create.sql, e.g. "db" gives "db/create.sql"; unlike
	 * setDbScriptRes it leaves the cached instance running.
	 */
	@Deprecated
	public void setDbScriptDir(String dbCreateScriptDir) {
		this.dbScriptRes = dbCreateScriptDir +"/create.sql";
	}

	public String getDbScriptRes() {
		return this.dbScriptRes;
	}

	public void setDbScriptRes(String dbScriptRes) {
		this.dbScriptRes = dbScriptRes;
		invalidate();
	}

	/**
	 * Shuts down and drops the cached instance so the next get() reconnects; with no instance it
	 * does nothing.
	 */
	public void invalidate() {
		if (sql != null) {
			sql.shutdown(true);
			sql = null;
		}
	}

	/**
	 * Synchronized so concurrent callers share one lazily created instance instead of each
	 * building one.
	 */
	public synchronized AbstractSql get() {

		if (sql==null) {

			try {
				// dbClass is a simple class name inside de.ixnovo.halloServer, which must offer
				// a static getInstance(String, String, String, String), called with name, schema,
				// user and password.
				Class<?> dbClass = Class.forName("de.ixnovo.halloServer." + this.dbClass);
				Method getInstance = dbClass.getMethod("getInstance", String.class, String.class, String.class,
						String.class);
				sql = (AbstractSql) getInstance.invoke(null, this.dbName, getDbSchema(), getDbUser(), getDbPassword());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Datenbank-Klasse "+this.dbClass + " nicht gefunden.", e);
			} catch (InvocationTargetException e) {
				// Reports the innermost cause: the loop follows getCause() until it is null or
				// points to itself, so a wrapper around a driver error yields the driver's message
				// on a new line, and that root cause is chained.
				StringBuffer sb = new StringBuffer();
				sb.append("Datenbank-Klasse "+this.dbClass + " kann nicht geladen werden.");
				Throwable t = e.getTargetException();
				if (t == null)
					throw new RuntimeException(sb.toString(), e);
				while (t.getCause() != null && t != t.getCause()) {
					t = t.getCause();
				}
				sb.append(" \n").append(t.getMessage());
				throw new RuntimeException(sb.toString(), t);
			} catch (Exception e) {
				throw new RuntimeException("Datenbank-Konfiguration fehlerhaft:\n" + e.toString(), e);
			}

			// nach dem Connect DB-Features und DB-Version pruefen
			if (sql != null && this.dbScriptRes != null && dbSystemTable != null && dbVersionColumn != null) {
				try {
					sql.checkDBFeatures();
					// Collects errors from the hooks and the version check in insertion order;
					// afterSqlInit turns a non-empty map into one exception.
					Map<Object, Throwable> checkErrorMap = new LinkedHashMap<>();
					// sql is already assigned here; an exception from the checks shuts the
					// connection down, so a later get() connects and repeats them.
					if (beforeSqlInit(sql, checkErrorMap)) {
						// Runs only when beforeSqlInit returned true; with false, the version
						// check and afterSqlInit are skipped and the instance is kept.
						checkErrorMap.putAll(checkDBVersion());
						afterSqlInit(sql, checkErrorMap);
					}
				} catch (RuntimeException e) {
					invalidate();
					throw e;
				}
			}
		}
		return sql;
	}

	/**
	 * Returns errors keyed by origin; a DatabaseException from the whole check is stored under the
	 * key "checkDBVersion". Reads the field directly, so before get() has connected, or while any
	 * of the three settings is null, the map is empty.
	 */
	public Map<Object, Throwable> checkDBVersion() {
		Map<Object, Throwable> map = new LinkedHashMap<>();
		if (this.sql != null && this.dbScriptRes != null && dbSystemTable != null && dbVersionColumn != null) {
			try {
				map.putAll(sql.checkDBVersion(this.dbScriptRes, dbSystemTable, dbVersionColumn, null));
			} catch (DatabaseException ex) {
				map.put("checkDBVersion", ex);
			}
		}
		return map;
	}

	/**
	 * prüft general DB features
	 */
	public void checkDBFeatures() {

		AbstractSql sql = null;
		try {
			// Connects through get(), so a failing connection or startup check aborts before any
			// step runs.
			sql = get();
			// Each step logs its start and outcome and rethrows on failure, so the first failing
			// step ends the check.
			B2Protocol.getInstance().severe("\u00dcberpr\u00fcfen der Datenbank");
			B2Protocol.getInstance().severe("Step 1: Create Table");
			try {
				sql.executeUpdate("CREATE TABLE checkdb (key1 char(3) not null, key2 char(4) not null, skey1 char(5) not null, daten char(5), PRIMARY KEY  (key1, key2))", null);
				B2Protocol.getInstance().severe("Step 1: Create Table -> OK");
			} catch (Exception e) {
				B2Protocol.getInstance().severe("Step 1: Create Table -> fehlgeschlagen. Grund:" + e.getMessage());
				throw e;
			}

			// Set only after step 8 succeeds; while false, the finally block drops checkdb so a
			// failed step does not leave the table behind, and when true step 9 drops it and
			// reports a failure there.
			boolean removeCheckTable = false;
			try {
				B2Protocol.getInstance().severe("Step 2: Alter Table");
				try {
					sql.executeUpdate("ALTER TABLE checkdb ADD daten2 char(5)", null);
					B2Protocol.getInstance().severe("Step 2: Alter Table -> OK");
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 2: Alter Table -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().severe("Step 3: Create Index");
				try {
					sql.executeUpdate("CREATE INDEX checkdb_idx ON checkdb (key1, key2, skey1)", null);
					B2Protocol.getInstance().severe("Step 3: Create Index -> OK");
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 3: Create Index -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().severe("Step 4: Drop Index");
				try {
					// The DROP INDEX form depends on the reported database type: the six listed
					// names use the bare index name, "MSSql" qualifies it with the table, and any
					// other type gets the ON checkdb form.
					if (sql.getDataBaseType().equals("Oracle") || sql.getDataBaseType().equals("Derby") || sql.getDataBaseType().equals("HSQLDBSql")
							|| sql.getDataBaseType().equals("PostgreSQL") || sql.getDataBaseType().equals("DB2") || sql.getDataBaseType().equals("Informix")) {
						sql.executeUpdate("DROP INDEX checkdb_idx", null);
					} else if (sql.getDataBaseType().equals("MSSql")) {
						sql.executeUpdate("DROP INDEX checkdb.checkdb_idx", null);
					} else {
						sql.executeUpdate("DROP INDEX checkdb_idx ON checkdb", null);
					}
					B2Protocol.getInstance().severe("Step 4: Drop Index -> OK");
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 4: Drop Index -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().severe("Step 5: Insert");
				try {
					// The key values fill their char(3) and char(4) columns exactly, and the same
					// key pair is used by the later select and delete.
					sql.executeUpdate("INSERT INTO checkdb (key1, key2, skey1, daten, daten2) VALUES ('KE1', 'KEY2',  'SKEY1', 'DATEN', 'DATEN')", null);
					B2Protocol.getInstance().severe("Step 5: Insert -> OK");
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 5: Insert -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().severe("Step 6: Select");
				try {
					// Reads all five columns of each matching row to check that they come back;
					// the result set is closed even if reading fails.
					ResultSet rs = sql.executeQuery("SELECT key1, key2, skey1, daten, daten2 FROM checkdb WHERE key1=? and key2=?", new Object[] { "KE1", "KEY2" });
					try {
						while (rs.next()) {
							int k = 1;
							rs.getString(k++);
							rs.getString(k++);
							rs.getString(k++);
							rs.getString(k++);
							rs.getString(k++);
						}
					} finally {
						sql.close(rs);
					}
					B2Protocol.getInstance().severe("Step 6: Select -> OK");
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 6: Select -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().severe("Step 7: Delete");
				try {
					sql.executeUpdate("DELETE FROM checkdb WHERE key1=? and key2=?", new Object[] { "KE1", "KEY2" });
					B2Protocol.getInstance().severe("Step 7: Delete -> OK");
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 7: Delete -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().severe("Step 8: Transactions");
				try {
					// Inserts inside a transaction and expects to see the row there; the rollback
					// runs in a finally block even if the count check throws.
					sql.beginTransaction();
					sql.executeUpdate("INSERT INTO checkdb (key1, key2, skey1, daten, daten2) VALUES ('KE1', 'KEY2',  'SKEY1', 'DATEN', 'DATEN')", null);
					B2Protocol.getInstance().severe("Step 6: Select");
					try {
						ResultSet rs = sql.executeQuery("SELECT key1, key2, skey1, daten, daten2 FROM checkdb WHERE key1=? and key2=?", new Object[] { "KE1", "KEY2" });
						try {
							int cnt = 0;
							while (rs.next()) {
								cnt++;
							}
							if (cnt == 0)
								throw new Exception("Ver\u00e4nderte Werte wurden innerhalb einer Transaktion nicht gefunden.");
						} finally {
							sql.close(rs);
						}
					} finally {
						sql.rollback();
					}

					// After the rollback the row must be gone; any remaining row fails the step.
					ResultSet rs = sql.executeQuery("SELECT key1, key2, skey1, daten, daten2 FROM checkdb WHERE key1=? and key2=?", new Object[] { "KE1", "KEY2" });
					try {
						int cnt = 0;
						while (rs.next()) {
							cnt++;
						}
						if (cnt > 0) {
							throw new Exception("Rollback funktioniert nicht.");
						}
					} finally {
						sql.close(rs);
					}

					B2Protocol.getInstance().severe("Step 8: Transactions -> OK");
					removeCheckTable = true;
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 8: Transactions -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
			} finally {
				if (!removeCheckTable) {
					try {
						// A failure to drop is only logged, so the exception of the failed step
						// still propagates.
						sql.executeUpdate("DROP TABLE checkdb", null);
					} catch (Exception e) {
						B2Protocol.getInstance().severe("Achtung: Check Tabelle konnte nicht gel\u00f6scht werden.");
					}
				}

			}
			B2Protocol.getInstance().severe("Step 9: Drop Table");
			try {
				sql.executeUpdate("DROP TABLE checkdb", null);
				B2Protocol.getInstance().severe("Step 9: Drop Table -> OK");
			} catch (Exception e) {
				B2Protocol.getInstance().severe("Step 9: Drop Table -> fehlgeschlagen. Grund:" + e.getMessage());
				throw e;
			}

		} catch (RuntimeException re) {
			// Runtime exceptions pass through unchanged; checked ones from the steps are wrapped,
			// keeping their message.
			throw re;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

	}

	/**
	 * Runs before the version check; subclasses may add entries to the error map or return false
	 * to skip the version check and afterSqlInit.
	 */
	protected boolean beforeSqlInit(AbstractSql sql, Map<Object, Throwable> checkCreateErrors) {
		return true;
	}

	/**
	 * Calls the one-argument hook first, then joins all collected error messages, one per line,
	 * into a single RuntimeException, which get() answers by discarding the instance; a null or
	 * empty map lets initialization finish.
	 */
	protected void afterSqlInit(AbstractSql sql, Map<Object, Throwable> checkCreateErrors) {

		afterSqlInit(sql);
		if (checkCreateErrors != null && !checkCreateErrors.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Throwable ex : checkCreateErrors.values()) {
				sb.append(ex.getMessage());
				sb.append("\n");
			}
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Empty by default; the two-argument afterSqlInit calls it before checking the error map.
	 */
	@Deprecated
	protected void afterSqlInit(AbstractSql sql) {
	}

}
