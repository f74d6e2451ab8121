/*
 * Wraps JDBC access for several database products behind one class. Subclasses supply the
 * connection pool through four abstract methods. The shared code detects the product, runs queries
 * and updates that retry on a lost connection, binds data items as statement parameters, builds
 * WHERE fragments and applies versioned schema scripts. A query keeps its statement and connection
 * open until close(ResultSet) is called on the same thread, because the statement is kept in a
 * per-thread map keyed by the result set. Transactions are per thread as well: beginTransaction
 * stores a connection and a nesting counter in thread locals, and commit or rollback clears them.
 * Most dialect branches read the class name stored by setDataBaseType, so that method is expected
 * to run first.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Exceptions.DatabaseException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public abstract class AbstractSql {
	/**
	 * Zuordnung Produktname der Datenbank -> Name der Datenbankklasse.
	 */
	protected static final Map dataBaseProductNames = new TreeMap();
	protected static final Map instanceTable = new TreeMap();

	/**
	 * Read once at class load; only the exact text "true", in any letter case, turns it on. When
	 * on and the database class is Oracle, setInParm sends a single space in place of a string
	 * that trims to empty.
	 */
	private static boolean trimStrings = B2Parameter.getInstance().get("TRIM_STRINGS", "false").equalsIgnoreCase("true");

	/**
	 * Namen der Datenbankklassen.
	 */
	public static String[] sqlClasses = new String[] { "HSQLDBSql", "MySql", "MariaDB", "Access", "Odbc", "Oracle", "DB2", "MSSql",
			"MSSqlExpress", "Informix", "OpenLink", "PostgreSQL", "Derby", "UCanAccess" };

	/**
	 * Raw product name from the driver metadata, or "Odbc" when the driver reports none. The
	 * ACCESS/Odbc LOWER rewrite in executeQuery and executeUpdate tests this value, not the class
	 * name.
	 */
	protected String dataBaseProductName; // Produktname lt. Connection
	/**
	 * Dialect key taken from dataBaseProductNames, for example "MySql" or "DB2". Stays null until
	 * setDataBaseType succeeds, and nearly every dialect branch compares against it.
	 */
	protected String dataBaseClassName;

	protected String connectionParam;

	/**
	 * Connection holding the open transaction of the current thread, or null when that thread has
	 * none.
	 */
	protected ThreadLocal transactionalConnection = new ThreadLocal();
	/**
	 * Nesting depth of the current thread's transaction: null when there is none, 1 after the
	 * outermost beginTransaction. Each nested begin adds one and each commit removes one.
	 */
	protected ThreadLocal transactionCounter = new ThreadLocal();
	/**
	 * Per-thread map from an open ResultSet to the Statement that produced it. executeQuery fills
	 * it and close(ResultSet) drains it, so both calls must happen on the same thread or the
	 * lookup finds nothing.
	 */
	private ThreadLocal statementMapThreadLocal = new ThreadLocal();

	static {
		// Several product names can map to one class; the four DB2 spellings all yield "DB2".
		// "ACCESS" maps to "Odbc", not to "Access".
		dataBaseProductNames.put("MySQL", "MySql");
		dataBaseProductNames.put("MariaDB", "MariaDB");
		dataBaseProductNames.put("HSQL Database Engine", "HSQLDBSql");
		dataBaseProductNames.put("Microsoft SQL Server", "MSSql");
		dataBaseProductNames.put("ACCESS", "Odbc");
		dataBaseProductNames.put("DB2/NT", "DB2");
		dataBaseProductNames.put("DB2/NT64", "DB2");
		dataBaseProductNames.put("DB2", "DB2");
		dataBaseProductNames.put("DB2/LINUXX8664", "DB2");
		dataBaseProductNames.put("Oracle", "Oracle");
		dataBaseProductNames.put("Microsoft Business Solutions-Navision", "Navision");
		dataBaseProductNames.put("Informix Dynamic Server", "Informix");
		dataBaseProductNames.put("INFORMIX-OnLine", "Informix");
		dataBaseProductNames.put("PostgreSQL", "PostgreSQL");
		dataBaseProductNames.put("Apache Derby", "Derby");
		dataBaseProductNames.put("SQLite for Android", "SQLiteForAndroid");
		dataBaseProductNames.put("SQLite", "SQLite");
		dataBaseProductNames.put("UCanAccess driver for Microsoft Access databases using HSQLDB", "UCanAccess");
		dataBaseProductNames.put("Odbc", "Odbc");
	}

	protected String dbSchema = null;

	/**
	 * Liefert den Namen der jeweiligen Datenbankklasse (MySql etc.).
	 * 
	 * @return Name
	 */
	public String getDataBaseType() {
		return dataBaseClassName;
	}

	/**
	 * Ermittelt die Art des Produktes.
	 * 
	 * @throws SQLException
	 */
	protected void setDataBaseType() throws SQLException, ParseException {
		// Loops until the metadata can be read. A connection that lostConnection judges dead is
		// removed from the pool and a new one is tried. Any other failure, including the
		// unknown-product RuntimeException, releases the connection and is rethrown.
		for (;;) {
			Connection connection = getConnection();
			try {
				/*
				 * Datenbanktyp ermitteln. Dazu gibt es einen Eintrag in der Map dataBaseProductNames
				 * Bekommt diese Methode den Productname, der nicht in der Map enthalten ist, so
				 * genügt die Exception und vor allem Eintragung des Schlüssels und Wertes in die
				 * Map. Es darf natürlich nicht vergessen werden, auch den Treiber in den Klassenpfad
				 * zu übernehmen!
				 */
				DatabaseMetaData dm = connection.getMetaData();
				dataBaseProductName = dm.getDatabaseProductName();
				// A null or blank product name falls back to "Odbc" rather than failing the
				// lookup.
				if ((dataBaseProductName == null || dataBaseProductName.trim().length() == 0)) {
					B2Protocol.getInstance().severe("DB provides no Product Name. Assuming Odbc!");
					dataBaseProductName = "Odbc";
				}
				// Without a mapping no dialect can be chosen, so startup stops here. To support
				// another product, a new key/value pair is added to dataBaseProductNames.
				dataBaseClassName = (String) dataBaseProductNames.get(dataBaseProductName);
				if (dataBaseClassName == null)
					throw new RuntimeException("Unbekannter Datenbanktyp: " + dataBaseProductName);
				B2Protocol.getInstance().config("Database-Productname: " + dataBaseProductName);
				B2Protocol.getInstance().config("Database-ClassName: " + dataBaseClassName);
				B2Protocol.getInstance().config("Driver Name: " + dm.getDriverName());
				B2Protocol.getInstance().config("Driver Version: " + dm.getDriverVersion());
				// Released before the break; the catch path releases or removes the connection
				// itself, so each connection is returned exactly once.
				releaseConnection(connection);
				break;
			} catch (Exception e) {
				if (lostConnection(connection, e)) {
					removeConnection(connection);
					continue;
				} else {
					releaseConnection(connection);
					throw e;
				}
			}
		}

		// HSQL Datenbank
		if (dataBaseClassName != null && dataBaseClassName.equals("HSQLDBSql")) {
			// Runs only after the loop, when dataBaseClassName is set, and goes through
			// executeUpdate on a pooled connection.
			executeUpdate("SET IGNORECASE TRUE", null);
		}
	}

	/**
	 * Returns text to place right after SELECT. Only MSSql with topCount > 0 gets a row limit:
	 * getSelectPrefix(5) gives " top 5 ". Every other known type gets a single space, and an
	 * undetected type gets "".
	 */
	public String getSelectPrefix(int topCount) {
		if (dataBaseClassName != null) {
			StringBuffer result = new StringBuffer();

			if (dataBaseClassName.equals("MSSql") && topCount > 0) {
				result.append(" top ");
				result.append(topCount);
			}

			result.append(" ");
			return result.toString();
		} else
			return "";
	}

	/**
	 * Returns text for the end of a SELECT: an optional order by, then a row limit for
	 * MySql/MariaDB ("limit n") or DB2/Oracle ("fetch first n rows only"). For example, ("name",
	 * 10) gives " order by name limit 10 " on MySql and " order by name fetch first 10 rows only "
	 * on DB2. Other types get only the order clause, and limit <= 0 adds nothing.
	 */
	public String getSelectSuffix(String order, int limit) {
		if (dataBaseClassName != null) {
			StringBuffer result = new StringBuffer();

			if (order != null) {
				result.append(" order by ");
				result.append(order);
			}

			if (dataBaseClassName.equals("MySql") || dataBaseClassName.equals("MariaDB")) {
				if (limit > 0) {
					result.append(" limit ");
					result.append(limit);
				}
			} else if (dataBaseClassName.equals("DB2") || dataBaseClassName.equals("Oracle")) {
				if (limit > 0) {
					result.append(" fetch first ");
					result.append(limit);
					result.append(" rows only");
				}
			}

			result.append(" ");
			return result.toString();
		} else
			return "";
	}

	/**
	 * Beginnt eine Kette von Satments, die in sich abgeschlossen werden müssen.
	 */
	public synchronized void beginTransaction() {
		// -1 leaves the connection's isolation level unchanged.
		beginTransaction(-1);
	}

	/**
	 * Beginnt eine Kette von Satments, die in sich abgeschlossen werden müssen.
	 * 
	 * @param transactionIsolationLevel
	 * @return Transaction Isolation Level
	 */
	public synchronized int beginTransaction(int transactionIsolationLevel) {
		Connection connection;

		// With no counter the thread is not yet in a transaction. With a counter only the depth
		// grows, and the existing connection is reused without touching auto-commit or isolation.
		Integer counter = (Integer) transactionCounter.get();
		if (counter == null) {
			connection = (Connection) transactionalConnection.get();
			if (connection == null) {
				// Two attempts. A connection that fails while switching off auto-commit or setting
				// isolation is removed from the pool, and the second failure is thrown as a
				// RuntimeException. A null from getConnection uses up an attempt without an
				// exception, so two nulls leave the thread without a transaction.
				for (int i = 0; i < 2; i++) {
					connection = getConnection();
					if (connection != null)
						try {
							connection.setAutoCommit(false);
							if (transactionIsolationLevel > -1)
								connection.setTransactionIsolation(transactionIsolationLevel);
							B2Protocol.getInstance().info("AutoCommit                 : " + connection.getAutoCommit());
							B2Protocol.getInstance().info("Transaction Isolation Level: " + connection.getTransactionIsolation());
							transactionalConnection.set(connection);
							// Stored only after the connection is fully configured, so a failed
							// attempt never leaves half-set thread state.
							transactionCounter.set(1);
							break;
						} catch (Exception ex) {
							// Weil die Connection nun nicht mehr funktioniert,
							// wird sie aus dem Pool entfernt
							removeConnection(connection);
							if (i == 1)
								throw new RuntimeException(ex);
						}
				}
			}
		} else {
			// Nested begin: for example, depth 1 becomes 2, and the next commit only lowers it
			// back to 1.
			counter += 1;
			transactionCounter.set(counter);
		}

		// Returns the isolation level actually in force, or -1 if there is no connection or it
		// cannot be read.
		connection = (Connection) transactionalConnection.get();
		if (connection != null)
			try {
				return connection.getTransactionIsolation();
			} catch (SQLException ex) {
				B2Protocol.getInstance().error(ex);
			}

		return -1;
	}

	/**
	 * Führt einen Commit für eine Kette von Statements aus.
	 */
	public synchronized void commit() {
		// With no counter the call is a no-op, so a commit without a begin does nothing.
		Integer c = (Integer) transactionCounter.get();
		if (c != null) {
			// Only the outermost commit reaches the database. With depth 3, two commits just count
			// down, and the third one commits.
			if (c > 1) {
				c = c - 1;
				transactionCounter.set(c);
			} else {
				// Auto-commit is switched back on and the thread state is cleared before the
				// connection returns to the pool. A failed commit clears the state as well, drops
				// the connection and throws.
				Connection con = (Connection) transactionalConnection.get();
				if (con != null) {
					try {
						con.commit();
						con.setAutoCommit(true);
						transactionalConnection.set(null);
						transactionCounter.set(null);
						releaseConnection(con);
					} catch (SQLException ex) {
						transactionalConnection.set(null);
						transactionCounter.set(null);
						removeConnection(con);
						throw new RuntimeException(ex);
					}
				}
			}
		}
	}

	/**
	 * Führt einen Rollback in einer Transaktion durch
	 */
	public synchronized void rollback() {
		// Rolls back at once whatever the nesting depth. Thread state is cleared, so later commits
		// from outer levels find no counter and do nothing. A rollback failure is only logged, and
		// the connection is removed from the pool.
		Connection con = (Connection) transactionalConnection.get();
		if (con != null) {
			try {
				con.rollback();
				con.setAutoCommit(true);
				transactionalConnection.set(null);
				transactionCounter.set(null);
				releaseConnection(con);
			} catch (SQLException ex) {
				transactionalConnection.set(null);
				transactionCounter.set(null);
				removeConnection(con);
				B2Protocol.getInstance().error(ex);
			}
		}
	}

	public ResultSet executeQuery(String stmt, Object... inParmArray) throws SQLException, ParseException {
		// The plain overload keeps the connection's isolation level. A null array runs the text as
		// a plain Statement, and a non-null array, even an empty one, uses a PreparedStatement.
		return executeQuery(stmt, -1, inParmArray);
	}

	public ResultSet executeQuery(String stmt, int isolationLevel, Object[] inParmArray) throws SQLException, ParseException {
		// For products reported as "ACCESS" or "Odbc", occurrences of LOWER( preceded by
		// whitespace are rewritten to LCASE( before execution.
		if (dataBaseProductName != null && (dataBaseProductName.equals("ACCESS") || dataBaseProductName.equals("Odbc"))) {
			int idx = stmt.indexOf("LOWER(");
			if (idx > -1)
				stmt = stmt.replaceAll("\\sLOWER\\(*", " LCASE(");
		}

		// The calling thread runs at minimum priority while the statement executes. The outer
		// finally restores the saved priority on every path.
		int tPriority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		try {
			B2Protocol.getInstance().info("Stmt: >" + stmt + "<");
			// Each pass takes a fresh connection. The loop only repeats when the previous
			// connection was judged lost and was not the thread's transactional connection.
			for (;;) {
				Connection connection = getConnection();

				// Wenn der Isolation Level gesetzt werden soll
				int oldIsolationLevel = -1;
				try {
					// The old level is remembered only when a specific level is requested, so the
					// finally block knows whether to restore it.
					if (isolationLevel != -1) {
						oldIsolationLevel = connection.getTransactionIsolation();
						if (isolationLevel != oldIsolationLevel) {
							connection.setTransactionIsolation(isolationLevel);
						}
					}

					// On Oracle every query first sets the session to binary sort order on the
					// same connection, then closes that helper statement.
					if (dataBaseProductName != null && dataBaseProductName.equals("Oracle")) {
						PreparedStatement ps = connection.prepareStatement("alter session set NLS_SORT='BINARY'");
						try {
							ps.execute();
						} finally {
							ps.close();
						}
					}

					// Created lazily per thread; close(ResultSet) relies on the entry added below.
					Map statementMap = (Map) statementMapThreadLocal.get();
					if (statementMap == null) {
						statementMap = new LinkedHashMap();
						statementMapThreadLocal.set(statementMap);
					}
					ResultSet resultSet;
					// If binding or execution fails, the statement is closed before rethrowing, so
					// no entry is added to the map. On success the statement and the connection
					// stay open and are closed later by close(ResultSet).
					if (inParmArray != null) { // PreparedStatement
						PreparedStatement ps = connection.prepareStatement(stmt);
						try {
							setInParm(ps, inParmArray);
							resultSet = ps.executeQuery();
						} catch (Exception e) {
							ps.close();
							throw e;
						}
						// Das Statement bleibt offen, bis close(ResultSet) aufgerufen wird
						statementMap.put(resultSet, ps);
					} else { // normales Statement
						Statement statement = connection.createStatement();
						try {
							resultSet = statement.executeQuery(stmt);
						} catch (Exception e) {
							statement.close();
							throw e;
						}
						// Das Statement bleibt offen, bis close(ResultSet) aufgerufen wird
						statementMap.put(resultSet, statement);
					}
					// The connection is deliberately not released here; the caller must pass the
					// ResultSet to close(ResultSet) on this thread, which closes the statement and
					// releases the connection.
					return resultSet;
				} catch (Exception e) {
					// Errors that are not a lost connection release the connection and propagate.
					// A lost connection is removed from the pool and the loop retries, unless it
					// was the transactional connection, whose open work cannot move to a new
					// connection, so the error is thrown.
					if (!lostConnection(connection, e)) {
						releaseConnection(connection);
						throw e;
					}
					// Lost Connection -> remove Connection
					removeConnection(connection);
					if (connection == transactionalConnection.get())
						throw e;
				} finally {
					// Wenn das Isolation Level gesetzt wurde, wird es zurückgesetzt
					if (oldIsolationLevel != isolationLevel && oldIsolationLevel != -1) {
						// Nur wenn die Connection noch offen ist
						if (!connection.isClosed()) {
							// This finally runs on success too, so the original level is restored
							// right after the query executes and before the caller reads the rows.
							// A failed reset is logged and does not replace the original outcome.
							try {
								connection.setTransactionIsolation(oldIsolationLevel);
							} catch (Exception e) {
								B2Protocol.getInstance().severe("Reset TransactionIsolation-Level:");
								B2Protocol.getInstance().error(e);
							}
						}
					}
				}
			}
		} finally {
			Thread.currentThread().setPriority(tPriority);
		}
	}

	public int executeUpdate(String stmt, Object[] inParmArray) throws SQLException, ParseException {
		// Convenience overload with no generated-key columns, no key target and no identity table.
		return executeUpdate(stmt, inParmArray, null, null);
	}

	public int executeUpdate(String stmt, Object[] inParmArray, String[] colNames, Object o) throws SQLException, ParseException {
		// Forwards with no identity table, so IDENTITY_INSERT is never switched.
		return executeUpdate(stmt, inParmArray, colNames, o, null);
	}

	public int executeUpdate(String stmt, Object[] inParmArray, String[] colNames, Object o, String identityTable) throws SQLException, ParseException {
		// Same ACCESS/Odbc LOWER( to LCASE( rewrite as in executeQuery.
		if (dataBaseProductName != null && (dataBaseProductName.equals("ACCESS") || dataBaseProductName.equals("Odbc"))) {
			int idx = stmt.indexOf("LOWER(");
			if (idx > -1)
				stmt = stmt.replaceAll("\\sLOWER\\(*", " LCASE(");
		}

		B2Protocol.getInstance().info("Stmt: >" + stmt + "<");

		// Unlike executeQuery, the connection is released before returning, so no close call is
		// needed. A lost connection is retried on a new one unless it belongs to the current
		// transaction.
		for (;;) {
			Connection connection = getConnection();
			try {
				// On MSSql, explicit values can be inserted into the identity column of
				// identityTable. The switch is turned on here and back off in the finally below,
				// even when the update fails.
				if (identityTable != null) {
					if (getDataBaseType().equals("MSSql")) {
						Statement statement = connection.createStatement();
						try {
							statement.execute("SET IDENTITY_INSERT " + identityTable + " ON");
						} finally {
							statement.close();
						}
					}
				}

				int count = 0;
				try {
					// colNames, when given, names the columns whose generated values the driver
					// returns. When o is non-null, those values are copied into o after the
					// update.
					if (inParmArray != null) { // PreparedStatement
						PreparedStatement ps;
						if (colNames == null)
							ps = connection.prepareStatement(stmt);
						else
							ps = connection.prepareStatement(stmt, colNames);
						try {
							setInParm(ps, inParmArray);
							count = ps.executeUpdate();
							// With colNames null but o set, getGeneratedKeys depends on the driver
							// returning keys without an explicit request.
							if (o != null)
								getGeneratedKey(ps, o);
						} finally {
							ps.close();
						}

						// DB2
						int tnScIn = stmt.indexOf("ALTER TABLE ");
						if (tnScIn != -1) {
							tnScIn += 12;
							String table = stmt.substring(tnScIn, stmt.indexOf(' ', tnScIn));
							db2CheckReorgPending(table);
						}
					} else { // normales Statement
						// Without parameters, generated keys are requested only when a target
						// object o is given.
						Statement statement = connection.createStatement();
						try {
							if (o == null)
								count = statement.executeUpdate(stmt);
							else
								count = statement.executeUpdate(stmt, Statement.RETURN_GENERATED_KEYS);
							if (o != null)
								getGeneratedKey(statement, o);
						} finally {
							statement.close();
						}

						// DB2
						int tnScIn = stmt.indexOf("ALTER TABLE ");
						if (tnScIn != -1) {
							tnScIn += 12;
							String table = stmt.substring(tnScIn, stmt.indexOf(' ', tnScIn));
							db2CheckReorgPending(table);
						}
					}

				} finally {
					// Runs whether or not the update succeeded, so IDENTITY_INSERT never stays on
					// for this connection.
					if (identityTable != null) {
						if (getDataBaseType().equals("MSSql")) {
							Statement statement = connection.createStatement();
							try {
								statement.execute("SET IDENTITY_INSERT " + identityTable + " OFF");
							} finally {
								statement.close();
							}
						}
					}
				}
				// Reached only when the update and the identity cleanup both succeeded; failures
				// go to the catch below, which releases or removes the connection itself.
				releaseConnection(connection);
				return count;
			} catch (Exception e) {
				// Same policy as executeQuery: other errors release and propagate, and lost
				// connections are removed and retried outside a transaction.
				if (!lostConnection(connection, e)) {
					releaseConnection(connection);
					throw e;
				}
				// Lost Connection -> remove Connection
				removeConnection(connection);
				// A lost transactional connection is not replaced; the error goes to the caller,
				// who is expected to roll back.
				if (connection == transactionalConnection.get())
					throw e;
			}
		}
	}

	@SneakyThrows
	private void getGeneratedKey(Statement stmt, Object o) {
		ResultSet rsGenKey = null;
		try {
			rsGenKey = stmt.getGeneratedKeys();
			if (rsGenKey.next())
				if (o instanceof B3AbstractDataGroupItem)
					((B3AbstractDataGroupItem) o).setContent(rsGenKey);
				else if (o instanceof Object[]) {
					Object[] pattern = (Object[]) o;
					ResultSetMetaData rmd = rsGenKey.getMetaData();
					// Fills min(column count, array length) slots. For example, a one-element
					// array with two generated columns receives only the first.
					for (int i = 1; i <= rmd.getColumnCount() && i < pattern.length + 1; i++)
						pattern[i - 1] = rsGenKey.getObject(i);
				} else
					throw new RuntimeException("getGeneratedKey: Datentyp " + o.getClass().getName() + " nicht unterstützt.");
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (rsGenKey != null)
				rsGenKey.close();
		}

	}

	/**
	 * Ends a query started by executeQuery: removes the result set's statement from this thread's
	 * map, closes the result set and the statement, and returns the statement's connection to the
	 * pool. A null result set is ignored. A result set unknown on this thread raises a
	 * RuntimeException before anything is closed.
	 */
	@SneakyThrows
	public void close(ResultSet resultSet) {
		if (resultSet != null) {
			Map statementMap = (Map) statementMapThreadLocal.get();
			if (statementMap == null) {
				statementMap = new LinkedHashMap();
				statementMapThreadLocal.set(statementMap);
			}

			// The connection is taken from the statement before closing it, because a closed
			// statement may no longer report its connection.
			Statement statement = (Statement) statementMap.remove(resultSet);
			if (statement == null)
				throw new RuntimeException("AbstractSql.close(ResultSet): kein Statement-Object vorhanden.");
			Connection connection = statement.getConnection();
			resultSet.close();
			statement.close();
			releaseConnection(connection);
		}
	}

	/**
	 * Erkennt, ob die Verbindung verloren ging. Zuerst wird connection.isValid() geprüft;
	 * schlägt diese Prüfung selbst fehl, werden die datenbankspezifischen Fehlercodes ausgewertet.
	 */
	private boolean lostConnection(Connection connection, Exception e) {
		// Only SQLExceptions can signal a lost connection; every other exception returns false.
		// The primary test is isValid with a 5-second timeout. Vendor-specific SQLState and
		// error-code lists are checked only when isValid itself throws.
		if (e instanceof SQLException) {
			SQLException sqlex = (SQLException) e;
			B2Protocol.getInstance().info("Lost Connection?");
			B2Protocol.getInstance().info("DBClass: " + dataBaseClassName);
			B2Protocol.getInstance().info("ErrorCode: " + sqlex.getErrorCode());
			B2Protocol.getInstance().info("SQLState: " + sqlex.getSQLState());
			B2Protocol.getInstance().info("Message: " + sqlex.getMessage());
			try {
				boolean isValid = connection.isValid(5);
				if (!isValid)
					B2Protocol.getInstance().severe("Lost Connection!");
				return !isValid;
			} catch (Exception ex) {
				// Fallback lists exist for MySql/MariaDB, Oracle, DB2 and MSSql; any other class
				// name returns false here.
				if (dataBaseClassName.equals("MySql") || dataBaseClassName.equals("MariaDB")) {
					String sqlState = sqlex.getSQLState();
					int eCode = sqlex.getErrorCode();
					return (sqlState != null && (sqlState.equals("08S01") || sqlState.equals("41000") || sqlState.equals("HY") || sqlState.equals("08") || (sqlState.equals("HY000") && eCode == 4031)
							|| (sqlState.equals("08000") && eCode == 1220)));
				} else if (dataBaseClassName.equals("Oracle")) {
					return sqlex.getErrorCode() == 17410 || sqlex.getErrorCode() == 17008;
				} else if (dataBaseClassName.equals("DB2")) {
					String sqlstate = sqlex.getSQLState();
					return (sqlstate != null && sqlstate.equals("08003") && sqlex.getErrorCode() == -999999) || sqlex.getErrorCode() == -4499;
				} else if (dataBaseClassName.equals("MSSql")) {
					String sqlstate = sqlex.getSQLState();
					return (sqlstate != null && (sqlstate.equals("08S01") || (sqlstate.equals("S0001") && sqlex.getErrorCode() == 6005)));
				}
			}
		}
		return false;
	}

	/**
	 * Reports a unique-key violation for several vendors. A non-SQLException is unwrapped by one
	 * level of cause only. The test then matches a fixed set of error codes, the SQLStates S1000
	 * and 23000 with any code, and 23505 combined with codes 20000 or 30000.
	 */
	public boolean isDuplicateKey(Throwable e) {
		// Hat er es direkt geschluckt?
		if (!(e instanceof SQLException))
			e = e.getCause(); // Oder ist es noch in einer Exception eingepackt?

		if (e instanceof SQLException) {
			SQLException sqlex = (SQLException) e;
			if (sqlex.getErrorCode() == 1062 || sqlex.getErrorCode() == -803 || sqlex.getErrorCode() == 2601 || sqlex.getErrorCode() == 19)
				return true;
			if (sqlex.getSQLState() != null && (sqlex.getSQLState().equals("S1000") || sqlex.getSQLState().equals("23000")))
				return true;
			if (sqlex.getSQLState() != null && (sqlex.getSQLState().equals("23505") && (sqlex.getErrorCode() == 20000 || sqlex.getErrorCode() == 30000)))
				return true;
		}
		return false;
	}

	/**
	 * Binds the values in order starting at index 1. Each element may expand to several
	 * placeholders or to none, so the running index returned by the private overload is fed into
	 * the next element.
	 */
	public void setInParm(PreparedStatement preparedStatement, Object[] inParms) throws SQLException, ParseException {
		if (inParms != null) {
			int count = 1;
			for (int i = 0; i < inParms.length; i++)
				count = setInParm(count, preparedStatement, inParms[i]);
		}
	}

	/**
	 * Binds one value at position count and returns the next free position. Data groups and
	 * Object[] recurse over their members in order. Elements without a database field name or not
	 * marked as in-parameters return count unchanged and use no placeholder. For example, a group
	 * with a bound string, an unbound field and a bound integer binds positions 1 and 2 and
	 * returns 3.
	 */
	private int setInParm(int count, PreparedStatement preparedStatement, Object inParm) throws SQLException, ParseException {
		int nativeType = -1;

		if (inParm instanceof B3AbstractDataGroupItem) {
			B3AbstractDataGroupItem abstractDataGroupItem = (B3AbstractDataGroupItem) inParm;

			for (String fieldname : abstractDataGroupItem.fieldNames()) {
				Object fieldO = abstractDataGroupItem.getItemByFieldName(fieldname);
				count = setInParm(count, preparedStatement, fieldO);
			}
		} else if (inParm instanceof B2DataElementItem) {
			B2DataElementItem dataElementItem = (B2DataElementItem) inParm;

			/*
			 * Wenn das Element nicht an die Datenbank gekoppelt ist und das Element nicht für
			 * Parameter-Benutzung vorgesehen ist, muss es ignoriert werden.
			 */
			if (dataElementItem.getDbFieldName() == null || !dataElementItem.isDBInParm())
				return count;

			// Only builds the log text when INFO is enabled. It shows the value after the same
			// trim and empty-to-null rules used for binding.
			if (B2Protocol.getInstance().showLevel(Level.INFO)) {
				String out = inParm.toString();
				if (dataElementItem.isDBTrimStrings())
					out = out.trim();
				if (dataElementItem.isDBNullIfEmpty()) {
					if (out.trim().length() == 0)
						out = null;
				}

				B2Protocol.getInstance().info("SetInParm (" + inParm.getClass().getName() + ") \t\t" + dataElementItem.getDbFieldName() + ": >" + out + "<");
			}
			// -1 means no native type is configured; the branches below then fall back to a
			// default SQL type or to string binding.
			nativeType = dataElementItem.getDbNativeType();

			/*
			 * Leere Inhalte werden bei gesetztem Flag als Null-Werte in die Datenbank geschrieben.
			 */
			if (dataElementItem instanceof B2DataElementStringItem) {
				B2DataElementStringItem dataElementStringItem = (B2DataElementStringItem) dataElementItem;
				// The null check comes first, so an empty string item marked null-if-empty becomes
				// SQL NULL even when its external format is TIMESTAMP or TIME.
				if (dataElementStringItem.isDBNullIfEmpty() && dataElementStringItem.isContentEmpty()) {
					preparedStatement.setNull(count++, nativeType != -1 ? nativeType : Types.VARCHAR);
					return count;
				}

				// With TIMESTAMP format the content must be an epoch-millisecond number, and an
				// empty item binds the current time. A non-numeric value throws
				// NumberFormatException.
				if (dataElementStringItem.getDBExternalFormat().equals("TIMESTAMP")) {
					if (dataElementStringItem.isContentEmpty())
						preparedStatement.setTimestamp(count++, new Timestamp((new Date()).getTime()));
					else
						preparedStatement.setTimestamp(count++, new Timestamp(Long.parseLong(dataElementStringItem.toExternalString().trim())));
					return count;
				}
				// With TIME format the content must suit java.sql.Time.valueOf (hh:mm:ss), and an
				// empty item binds the current time.
				if (dataElementStringItem.getDBExternalFormat().equals("TIME")) {
					if (dataElementStringItem.isContentEmpty())
						preparedStatement.setTime(count++, new java.sql.Time((new Date()).getTime()));
					else
						preparedStatement.setTime(count++, new java.sql.Time(java.sql.Time.valueOf(dataElementStringItem.toExternalString().trim()).getTime()));
					return count;
				}

				// Trimmed strings can become empty. With TRIM_STRINGS on and Oracle as the
				// database, an empty result is replaced by a single space before binding.
				if (dataElementStringItem.isDBTrimStrings()) {
					String content = dataElementStringItem.getContent().trim();
					if (trimStrings && "Oracle".equals(getDataBaseType()) && content.isEmpty())
						content = " ";
					preparedStatement.setString(count++, content);
				} else
					preparedStatement.setString(count++, dataElementStringItem.getContent());
			} else if (dataElementItem instanceof B2DataElementFormatItem) {
				B2DataElementFormatItem dataElementFormatItem = (B2DataElementFormatItem) dataElementItem;
				if (dataElementFormatItem.isDBNullIfEmpty() && dataElementFormatItem.isContentEmpty()) {
					preparedStatement.setNull(count++, nativeType != -1 ? nativeType : Types.VARCHAR);
					return count;
				}
				if (dataElementFormatItem.isDBTrimStrings()) {
					String content = dataElementFormatItem.getContent().trim();
					if (trimStrings && "Oracle".equals(getDataBaseType()) && content.isEmpty())
						content = " ";
					preparedStatement.setString(count++, content);
				} else
					preparedStatement.setString(count++, dataElementFormatItem.getContent());
			} else if (dataElementItem instanceof B2DataElementBooleanItem) {
				// A boolean goes as its external string to CHAR, VARCHAR or unset columns, as 1/0
				// to INTEGER columns, and as a JDBC boolean otherwise.
				if (nativeType == Types.CHAR || nativeType == Types.VARCHAR || nativeType == -1)
					preparedStatement.setString(count++, ((B2DataElementBooleanItem) dataElementItem).toExternalString());
				else if (nativeType == Types.INTEGER) {
					preparedStatement.setInt(count++, ((B2DataElementBooleanItem) dataElementItem).isTrue() ? 1 : 0);
				} else
					preparedStatement.setBoolean(count++, ((B2DataElementBooleanItem) dataElementItem).isTrue());
			} else if (dataElementItem instanceof B2DataElementKeyItem) {
				B2DataElementKeyItem dataElementKeyItem = (B2DataElementKeyItem) dataElementItem;
				if (dataElementKeyItem.isDBNullIfEmpty() && dataElementKeyItem.isContentEmpty()) {
					preparedStatement.setNull(count++, nativeType != -1 ? nativeType : Types.VARCHAR);
					return count;
				}
				// DOUBLE and INTEGER formats parse the trimmed external string, so a non-numeric
				// key throws NumberFormatException. The trim rules apply only to the string
				// fallback.
				if (dataElementKeyItem.getDBExternalFormat().equals("DOUBLE"))
					preparedStatement.setBigDecimal(count++, new BigDecimal(dataElementKeyItem.toExternalString().trim()));
				else if (dataElementKeyItem.getDBExternalFormat().equals("INTEGER"))
					preparedStatement.setInt(count++, Integer.valueOf(dataElementKeyItem.toExternalString().trim()));
				else if (dataElementKeyItem.isDBTrimStrings()) {
					String content = dataElementKeyItem.getContent().trim();
					if (trimStrings && "Oracle".equals(getDataBaseType()) && content.isEmpty())
						content = " ";
					preparedStatement.setString(count++, content);
				} else
					preparedStatement.setString(count++, dataElementKeyItem.getContent());
			} else if (dataElementItem instanceof B2DataElementDecimalItem) {
				B2DataElementDecimalItem dataElementDecimalItem = (B2DataElementDecimalItem) dataElementItem;
				// For numbers, null-if-empty means null-if-zero: a zero decimal becomes SQL NULL,
				// typed DOUBLE unless a native type is set.
				if (dataElementDecimalItem.isDBNullIfEmpty() && dataElementDecimalItem.isContentZero())
					preparedStatement.setNull(count++, nativeType == -1 ? Types.DOUBLE : nativeType);
				else {
					if (dataElementDecimalItem.getDBExternalFormat().equals("STRING"))
						preparedStatement.setString(count++, dataElementDecimalItem.toExternalString());
					else if (dataBaseClassName.equals("SQLiteForAndroid")) {
						preparedStatement.setString(count++, dataElementDecimalItem.toExternalString());
					} else
						preparedStatement.setBigDecimal(count++, dataElementDecimalItem.getContent());
				}
			} else if (dataElementItem instanceof B2DataElementIntegerItem) {
				B2DataElementIntegerItem dataElementIntegerItem = (B2DataElementIntegerItem) dataElementItem;
				// Same zero-to-NULL rule for integers, typed INTEGER unless a native type is set.
				if (dataElementIntegerItem.isDBNullIfEmpty() && dataElementIntegerItem.isContentZero())
					preparedStatement.setNull(count++, nativeType == -1 ? Types.INTEGER : nativeType);
				else
					preparedStatement.setInt(count++, dataElementIntegerItem.getContent());
			} else if (dataElementItem instanceof B2DataElementDateItem) {
				B2DataElementDateItem dataElementDateItem = (B2DataElementDateItem) dataElementItem;
				if (dataElementDateItem.isDBNullIfEmpty() && dataElementDateItem.isContentEmpty()) {
					preparedStatement.setNull(count++, nativeType != -1 ? nativeType : Types.VARCHAR);
					return count;
				}

				// Columns that are neither TIMESTAMP nor DATE receive the date as text. A yyyyMMdd
				// external format passes the content as is. Any other pattern parses the internal
				// yyyyMMdd string and reformats it with the external pattern, so "dd.MM.yyyy"
				// yields day, month and year separated by dots. An empty item passes its content
				// unchanged.
				if (nativeType != Types.TIMESTAMP && nativeType != Types.DATE) { // Übergabe als String
					if (dataElementDateItem.getDBExternalFormat().equals("yyyyMMdd"))
						preparedStatement.setString(count++, dataElementDateItem.getContent());
					else if (!dataElementDateItem.isContentEmpty()) {
						Date date = new SimpleDateFormat("yyyyMMdd").parse(dataElementDateItem.toInternalString());
						String inPar = (new SimpleDateFormat(dataElementDateItem.getDBExternalFormat())).format(date);
						preparedStatement.setString(count++, inPar);
					} else
						preparedStatement.setString(count++, dataElementDateItem.getContent());
				} else if (nativeType == Types.TIMESTAMP) {
					// For TIMESTAMP and DATE columns the internal yyyyMMdd value becomes midnight
					// of that day in the JVM default time zone; an empty item binds a typed NULL.
					if (!dataElementDateItem.isContentEmpty()) {
						Date date = new SimpleDateFormat("yyyyMMdd").parse(dataElementDateItem.toInternalString());
						preparedStatement.setTimestamp(count++, new Timestamp(date.getTime()));
					} else
						preparedStatement.setNull(count++, Types.TIMESTAMP);
				} else if (nativeType == Types.DATE) {
					if (!dataElementDateItem.isContentEmpty()) {
						Date date = new SimpleDateFormat("yyyyMMdd").parse(dataElementDateItem.toInternalString());
						preparedStatement.setDate(count++, new java.sql.Date(date.getTime()));
					} else
						preparedStatement.setNull(count++, Types.DATE);
				}
			} else
				preparedStatement.setString(count++, inParm.toString());
		} else if (inParm instanceof Object[]) {
			// Plain arrays are flattened recursively, so nested arrays and groups inside them each
			// take their own positions.
			for (int i = 0; i < ((Object[]) inParm).length; i++)
				count = setInParm(count, preparedStatement, ((Object[]) inParm)[i]);
		} else if (inParm != null) {
			B2Protocol.getInstance().info("SetInParm (" + inParm.getClass().getName() + "): >" + inParm.toString() + "<");
			if (inParm instanceof String) {
				// Raw Strings follow the Oracle TRIM_STRINGS rule without checking the flag of a
				// data element. When the rule applies, the value is trimmed and an empty result
				// becomes a single space.
				if (trimStrings && "Oracle".equals(getDataBaseType())) {
					String content = inParm.toString().trim();
					if (content.isEmpty())
						content = " ";
					preparedStatement.setString(count++, content);
				} else
					preparedStatement.setString(count++, inParm.toString());
			} else if (inParm instanceof Integer)
				preparedStatement.setInt(count++, (Integer) inParm);
			else if (inParm instanceof Long)
				preparedStatement.setLong(count++, (Long) inParm);
			else if (inParm instanceof Double)
				preparedStatement.setDouble(count++, (Double) inParm);
			else if (inParm instanceof BigDecimal)
				preparedStatement.setBigDecimal(count++, (BigDecimal) inParm);
			else if (inParm instanceof byte[])
				preparedStatement.setBytes(count++, (byte[]) inParm);
			else if (inParm instanceof Boolean)
				preparedStatement.setBoolean(count++, (Boolean) inParm);
			else if (inParm instanceof Date) {
				preparedStatement.setTimestamp(count++, new Timestamp(((Date) inParm).getTime()));
			} else if (inParm instanceof Enum) {
				preparedStatement.setString(count++, ((Enum<?>) inParm).name());
			} else
				preparedStatement.setObject(count++, inParm);
		} else {
			B2Protocol.getInstance().info("SetInParm: >NULL<");
			// Null binding depends on the driver: MSSql gets Types.OTHER, and other non-Derby
			// types get setObject(null).
			if (getDataBaseType().equals("MSSql"))
				preparedStatement.setNull(count++, Types.OTHER);
			else if (getDataBaseType().equals("Derby")) {
				// Derby first tries VARCHAR. If the driver rejects that with SQLState 22005, it
				// retries as BLOB at the same position, and only then advances count.
				try {
					preparedStatement.setNull(count, Types.VARCHAR);
				} catch (java.sql.SQLException e) {
					if ("22005".equals(e.getSQLState())) {
						preparedStatement.setNull(count, Types.BLOB);
					} else {
						throw e;
					}
				}
				count++;
			} else
				preparedStatement.setObject(count++, null);
		}

		return count;
	}

	/*
	 * Fügt eine Selection für ein Element zu einer Where-Abfrage hinzu
	 */
	public static void appendToWhere(StringBuffer whereBuffer, B2DataElementItem dei, String keyOperator, boolean numeric, int fillLevel, boolean ignoreZeroInNumericItem, String tableName) {
		// Shortest form: joins with "and", compares without case sensitivity and does not trim the
		// compare value.
		appendToWhere(whereBuffer, dei, keyOperator, "and", numeric, fillLevel, ignoreZeroInNumericItem, false, tableName);
	}

	public static void appendToWhere(StringBuffer whereBuffer, B2DataElementItem dei, String keyOperator, boolean numeric, int fillLevel, boolean ignoreZeroInNumericItem, boolean trimCompareValue,
			String tableName) {
		// Joins with "and" and keeps case-insensitive comparison; only the trim flag is passed on.
		appendToWhere(whereBuffer, dei, keyOperator, "and", numeric, fillLevel, ignoreZeroInNumericItem, false, trimCompareValue, tableName);
	}

	/*
	 * Fügt eine Selection für ein Element zu einer Where-Abfrage hinzu
	 */
	public static void appendToWhere(StringBuffer whereBuffer, B2DataElementItem dei, String keyOperator, String keyConcat, boolean numeric, int fillLevel, boolean ignoreZeroInNumericItem, String tableName) {
		// Caller picks the join word; case-insensitive, no trimming.
		appendToWhere(whereBuffer, dei, keyOperator, keyConcat, numeric, fillLevel, ignoreZeroInNumericItem, false, tableName);

	}

	/*
	 * Fügt eine Selection für ein Element zu einer Where-Abfrage hinzu
	 */
	public static void appendToWhere(StringBuffer whereBuffer, B2DataElementItem dei, String keyOperator, String keyConcat, boolean numeric, int fillLevel, boolean ignoreZeroInNumericItem,
			boolean caseSensitive, String tableName) {
		// Adds the case flag; trimming stays off.
		appendToWhere(whereBuffer, dei, keyOperator, keyConcat, numeric, fillLevel, ignoreZeroInNumericItem, caseSensitive, false, tableName);
	}

	/*
	 * Fügt eine Selection für ein Element zu einer Where-Abfrage hinzu
	 * 
	 * @param caseSensitive Vergleich ohne LOWER() auf der Spalte
	 * 
	 * @param trimCompareValue Vergleichswert vorher trimmen
	 */
	public static void appendToWhere(StringBuffer whereBuffer, B2DataElementItem dei, String keyOperator, String keyConcat, boolean numeric, int fillLevel, boolean ignoreZeroInNumericItem,
			boolean caseSensitive, boolean trimCompareValue, String tableName) {
		// tableName must not be null; an empty string leaves the column unqualified, otherwise it
		// becomes table.column. Nothing is appended when the element produces no clause: a numeric
		// zero with ignoreZeroInNumericItem, or a non-boolean element whose compare string is
		// blank.
		StringBuffer newClause = new StringBuffer();
		String columnName;

		if (tableName.length() == 0)
			columnName = dei.getDbFieldName();
		else
			columnName = tableName + "." + dei.getDbFieldName();

		// With numeric true the compare string is quoted and filled to fillLevel. With numeric
		// false the display string loses '.' and turns ',' into '.', for example "1.234,50"
		// becomes "1234.50", and is appended unquoted.
		if (dei instanceof B2DataElementNumericItem) {
			if ((!((B2DataElementNumericItem) dei).isContentZero()) || (!ignoreZeroInNumericItem)) {
				if (numeric) {
					newClause.append(columnName);
					newClause.append(keyOperator.trim());
					newClause.append("'");
					newClause.append(B2Convert.fill(dei.toCompareString(), fillLevel));
					newClause.append("'");
				} else {
					newClause.append(columnName);
					newClause.append(keyOperator.trim());
					newClause.append(B2Convert.fill((dei.toString().replaceAll("\\.", "")).replaceAll(",", "."), fillLevel));
				}
			}
		} else if (dei instanceof B2DataElementBooleanItem || dei.toCompareString().trim().length() > 0) {
			// Zum SQL-Paket: Sonderzeichen wie ' auffangen
			String so = dei.toCompareString().replaceAll("\'", "\'\'");
			if (trimCompareValue)
				so = so.trim();
				
			// For a String element with "=", a value without '%' becomes a contains match, for
			// example LOWER(k.name) like '%mei%' for "Mei". A value with '%' is used as the whole
			// like pattern. Case-insensitive mode lowers both the column and the value, and single
			// quotes were already doubled above, so O'Brien becomes O''Brien.
			if (keyOperator.trim().equals("=") && dei instanceof B2DataElementStringItem) {
				if (so.indexOf('%') == -1) { // Enthält
					if (caseSensitive) {
						newClause.append(columnName);
						newClause.append(" like '%");
						newClause.append(so.trim());
						newClause.append("%'");
					} else {
						newClause.append("LOWER(");
						newClause.append(columnName);
						newClause.append(") like '%");
						newClause.append(so.trim().toLowerCase());
						newClause.append("%'");
					}
				} else {
					if (caseSensitive) {
						newClause.append(columnName);
						newClause.append(" like '");
						newClause.append(so.trim());
						newClause.append("'");
					} else {
						newClause.append("LOWER(");
						newClause.append(columnName);
						newClause.append(") like '");
						newClause.append(so.trim().toLowerCase());
						newClause.append("'");
					}
				}
			} else if (keyOperator.trim().equals("=") && dei instanceof B2DataElementBooleanItem && dei.getDbNativeType() == Types.INTEGER) {
				newClause.append(columnName);
				newClause.append(" = ");
				newClause.append(((B2DataElementBooleanItem) dei).getContent() ? "1" : "0");
			} else {
				// An explicit like on String or Key elements uses the value as the pattern
				// unchanged apart from trimming and optional lowering; no '%' is added.
				if (keyOperator.trim().equals("like") && (dei instanceof B2DataElementStringItem || dei instanceof B2DataElementKeyItem)) {
					if (caseSensitive) {
						newClause.append(columnName);
						newClause.append(" like '");
						newClause.append(so.trim());
						newClause.append("'");
					} else {
						newClause.append("LOWER(");
						newClause.append(columnName);
						newClause.append(") like '");
						newClause.append(so.trim().toLowerCase());
						newClause.append("'");
					}
				} else {
					// Every other case compares the quoted, filled value with the trimmed
					// operator, and no spaces are added around the operator.
					newClause.append(columnName);
					newClause.append(keyOperator.trim());
					newClause.append("'");
					newClause.append(B2Convert.fill(so, fillLevel));
					newClause.append("'");
				}
			}
		}

		if (newClause.length() > 0) {
			// The first clause starts the buffer with "where "; later ones are prefixed with
			// keyConcat. Each clause ends with a space so the next one can be appended directly.
			if (whereBuffer.length() == 0) {
				whereBuffer.append("where ");
				whereBuffer.append(newClause);
				whereBuffer.append(" ");
			} else {
				whereBuffer.append(keyConcat);
				whereBuffer.append(" ");
				whereBuffer.append(newClause);
				whereBuffer.append(" ");
			}
		}
	}

	/**
	 * Führt SQL Statements einer Resource aus
	 * 
	 * @param inputStream
	 *            Zeiger auf die Resource
	 * @param dbVersion
	 *            Aktuelle Version der Datenbank
	 * @param versionTable
	 *            Name der Versionstabelle
	 * @param versionFieldName
	 *            Name des Versions-Feldes
	 * @param param
	 *            Ein optionaler Parameter, der an die per RUN aufgerufenen Klassen weitergereicht wird
	 * @throws DatabaseException
	 * @throws IOException
	 */
	@SuppressWarnings({ "unchecked", "resource" })
	private Map execSqlRes(InputStream inputStream, int dbVersion, String versionTable, String versionFieldName, Object param) throws DatabaseException, IOException, SQLException {
		// Applies a schema script line by line on one held connection. Lines are "version:body"
		// and may omit the version. The body is RUN className, SETVERSION=n, RESETDEFAULT or
		// TYPE=SQL, where TYPE is DEFAULT or a database class name. Returns the merged maps from
		// RUN classes. The database version row is updated after each applied line.
		boolean useDefault;
		int version = 0;
		int newDbVersion = 0;
		String thisLine = null;
		useDefault = true;
		Map returnMap = new LinkedHashMap();

		// This connection is used for all plain script statements and version writes. RUN classes,
		// db2CheckReorgPending and executeUpdate take their own pooled connections.
		Connection connection = getConnection();
		BufferedReader lineNumberReader;
		try {
			lineNumberReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(inputStream)));
			try {
				thisLine = lineNumberReader.readLine();
				while (thisLine != null) {
					// Blank lines and lines starting with '#' are skipped without changing
					// version.
					if (thisLine.trim().length() > 0 && !thisLine.startsWith("#")) {
						try {
							// A line without ':' keeps the version of the previous versioned line,
							// and its whole text is the body because substring(pos + 1) becomes
							// substring(0).
							int pos = thisLine.indexOf(":");
							if (pos != -1)
								version = Integer.valueOf(thisLine.substring(0, pos));
							if ((dbVersion) == 0 || dbVersion < version || pos == -1 ) {
								newDbVersion = Math.max(newDbVersion, version);
								String statement = thisLine.substring(pos + 1);

								// RUN loads the class reflectively and calls its static
								// execute(AbstractSql, Object), or execute(AbstractSql) if the
								// two-argument form is missing. A Map result is merged into the
								// returned map. Failures become DatabaseExceptions that name the
								// class.
								if (statement.startsWith("RUN ")) {
									String className = statement.substring(4).trim();
									try {
										B2Protocol.getInstance().warning("RUN: " + className);
										Class<?> newclass = Class.forName(className);
										Object r = newclass;
										try {
											r = newclass.getMethod("execute", new Class[] { AbstractSql.class, Object.class }).invoke(null, this, param);
										} catch (NoSuchMethodException e) {
											r = newclass.getMethod("execute", new Class[] { AbstractSql.class }).invoke(null, this);
										}
										// invoke(null, ...) only works for static methods; an
										// instance execute would fail with an exception turned
										// into a DatabaseException.
										if (r instanceof Map)
											returnMap.putAll((Map) r);
									} catch (InvocationTargetException e) {
										throw new DatabaseException("Fehler bei der Datenbank-Konvertierung [" + className + "]: " + e.getTargetException().getMessage(), e.getTargetException());
									} catch (Exception e) {
										throw new DatabaseException("Fehler bei der Datenbank-Konvertierung [" + className + "]: " + e.getMessage(), e);
									}
								} else if (statement.startsWith("SETVERSION")) {
									// SETVERSION=n writes n straight to the version table. If the
									// update changes no row, a row is inserted, so an empty
									// version table is filled. dbVersion is also replaced by n,
									// which affects the final comparison and the log texts.
									int pIdx = statement.indexOf("=");
									if (pIdx != -1) {
										String newDbString = statement.trim();
										dbVersion = Integer.valueOf(newDbString.substring(pIdx + 1, newDbString.length()));

										Statement statement2 = connection.createStatement();
										try {
											if (statement2.executeUpdate("update " + versionTable + " set " + versionFieldName + "=" + dbVersion) == 0) {
												String statement3 = "INSERT INTO " + versionTable + " (" + versionFieldName + ") VALUES(" + dbVersion + ")";
												statement2.execute(statement3);
											}
										} finally {
											statement2.close();
										}
									}
								} else if (statement.startsWith("RESETDEFAULT")) {
									// Re-enables DEFAULT lines after a type-specific line disabled
									// them.
									useDefault = true;
								} else {
									/* Aktionsphrase abfangen */
									int qIdx = statement.indexOf("=CREATE");
									// The body is split at the first "=" followed by a known verb,
									// tried in the order shown; the text before it is the target
									// type.
									if (qIdx == -1)
										qIdx = statement.indexOf("=ALTER");
									if (qIdx == -1)
										qIdx = statement.indexOf("=RENAME");
									if (qIdx == -1)
										qIdx = statement.indexOf("=EXEC");
									if (qIdx == -1)
										qIdx = statement.indexOf("=DROP");
									if (qIdx == -1)
										qIdx = statement.indexOf("=CALL");
									if (qIdx == -1)
										qIdx = statement.indexOf("=SET");
									if (qIdx == -1)
										qIdx = statement.indexOf("=NOOPERATION");
									if (qIdx == -1)
										qIdx = statement.indexOf("=INSERT");
									if (qIdx == -1)
										qIdx = statement.indexOf("=UPDATE");
									if (qIdx == -1)
										qIdx = statement.indexOf("=SELECT");
									if (qIdx == -1)
										qIdx = statement.indexOf("=IF");

									if (qIdx != -1) {
										String typeString = statement.substring(0, qIdx);
										// DEFAULT lines run only while useDefault is true. A line
										// for the current type always runs and then sets
										// useDefault false, so later DEFAULT lines are skipped
										// until RESETDEFAULT. For example, on Oracle,
										// "5:Oracle=ALTER ..." followed by "5:DEFAULT=ALTER ..."
										// runs only the first. Lines for other types are ignored.
										if ((typeString.equalsIgnoreCase("DEFAULT") && useDefault) || getDataBaseType().equalsIgnoreCase(typeString)) {
											if (getDataBaseType().equalsIgnoreCase(typeString)) {
												useDefault = false;
											}
											// Skips the '=' so the SQL begins with the verb.
											qIdx += 1;
											statement = statement.substring(qIdx, statement.length());

											// A body of NOOPERATION or only blanks counts as
											// applied and moves the version forward without
											// running SQL.
											if (statement.trim().length() != 0 && !statement.trim().equals("NOOPERATION")) {
												Statement statement2 = connection.createStatement();
												B2Protocol.getInstance().warning("SQL: " + statement);

												String sql;
												try {
													sql = convertSqlType(getDataBaseType(), statement);
													// Statements containing both CREATE and BUSINESS KEY
													// become two statements: a table with an added id
													// primary key, then a unique index on the
													// business-key columns.
													if (sql.contains("CREATE") && sql.contains("BUSINESS KEY")) {
														statement2.execute(createCreateTableCmd(getDataBaseType(), sql));
														statement2.execute(createCreateUniqueKeyCmd(sql));
													} else
														statement2.execute(sql);
												} finally {
													statement2.close();
												}

												// DB2
												int tnScIn = sql.indexOf("ALTER TABLE ");
												// Same DB2 reorg check as executeUpdate, using the
												// converted SQL.
												if (tnScIn != -1) {
													tnScIn += 12;
													String table = sql.substring(tnScIn, sql.indexOf(' ', tnScIn));
													db2CheckReorgPending(table);
												}
											}
										}
									} else {
										Statement statement2 = connection.createStatement();
										// With no recognised verb qIdx is -1, so adding one gives
										// 0 and the whole body runs as SQL for every database
										// type, without the DEFAULT/type selection.
										qIdx += 1;
										statement = statement.substring(qIdx, statement.length());
										B2Protocol.getInstance().warning("SQL: " + statement);

										String sql;
										try {
											sql = convertSqlType(getDataBaseType(), statement);
											if (sql.contains("CREATE") && sql.contains("BUSINESS KEY")) {
												statement2.execute(createCreateTableCmd(getDataBaseType(), sql));
												statement2.execute(createCreateUniqueKeyCmd(sql));
											} else
												statement2.execute(sql);
										} finally {
											statement2.close();
										}

										// DB2
										int tnScIn = sql.indexOf("ALTER TABLE ");
										if (tnScIn != -1) {
											tnScIn += 12;
											String table = sql.substring(tnScIn, sql.indexOf(' ', tnScIn));
											db2CheckReorgPending(table);
										}
									}
								}

								// Erreichten Versionsstand in der Versionstabelle festhalten
								if (newDbVersion > 0) {
									// Writes the highest version reached so far after each applied
									// line, so a later failure leaves progress recorded. A missing
									// version table is only logged.
									Statement statement2 = connection.createStatement();
									try {
										statement2.execute("update " + versionTable + " set " + versionFieldName + "=" + newDbVersion);
									} catch (SQLException e2) {
										if (!isTableNotExistingException(e2, versionTable))
											throw e2;
										B2Protocol.getInstance().severe("Tabelle " + versionTable + " nicht vorhanden.");
									} finally {
										statement2.close();
									}
								}
							}
						} catch (Throwable e) {
							// For a reflective failure the target exception is unwrapped and
							// passed to B2Utils.getCause before logging.
							if (e instanceof InvocationTargetException) {
								e = ((InvocationTargetException) e).getTargetException();
								if (e != null)
									e = B2Utils.getCause(e);
							}
							B2Protocol.getInstance().severe("----------------------------------------------------------------------------------");
							B2Protocol.getInstance().severe("Datenbank-Konvertierung von Version " + dbVersion + " nach Version " + newDbVersion + " fehlgeschlagen.");
							B2Protocol.getInstance().severe("----------------------------------------------------------------------------------");
							B2Protocol.getInstance().severe(thisLine);
							B2Protocol.getInstance().severe(e.getMessage());
							B2Protocol.getInstance().error(e);

							// Versionseintrag auf den letzten erfolgreichen Stand setzen
							if (newDbVersion > 0) {
								Statement statement2 = null;
								statement2 = connection.createStatement();
								try {
									int dbVersion2 = newDbVersion;
									dbVersion2 = dbVersion2 - 1;
									try {
										statement2.execute("update " + versionTable + " set " + versionFieldName + "=" + dbVersion2);
									} catch (SQLException e2) {
										B2Protocol.getInstance().error(e2);
									}
								} finally {
									statement2.close();
								}
							}
							// Any failure ends the script; no later lines run.
							throw new DatabaseException("Datenbank-Konvertierung von Version " + dbVersion + " nach Version " + newDbVersion + " fehlgeschlagen.\n\n" + e.getMessage(), e);
						}
					}
					thisLine = lineNumberReader.readLine();
				}

				// Logged at severe level so that a completed migration appears in the log.
				if (dbVersion < newDbVersion) {
					B2Protocol.getInstance().severe("--------------------------------------------------------------------------------");
					B2Protocol.getInstance().severe("Datenbank-Konvertierung von Version " + dbVersion + " nach Version " + newDbVersion + " durchgeführt.");
					B2Protocol.getInstance().severe("--------------------------------------------------------------------------------");
				}
			} finally {
				lineNumberReader.close();
			}
		} finally {
			// Released in a finally so the connection returns to the pool even when the reader or
			// a statement fails.
			releaseConnection(connection);
		}
		// version holds the last version read from the script. A database newer than the script,
		// for example 9 against a script ending at 8, is rejected after the script has run.
		if (dbVersion > version)
			throw new DatabaseException("Unterschiedliche Versionen von Datenbank (" + dbVersion + ") und Applikation (" + version + ")");

		return returnMap;
	}

	/**
	 * Erzeugt aus einem CREATE TABLE mit Business-Key ein datenbankspezifisches CREATE TABLE inklusive der ID-Spalte
	 * 
	 * @param dbClassName
	 * @param cmd Syntax: CREATE TABLE xxx (... BUSINESS KEY (a,b,c,d)) -> wird erzeugt als CREATE TABLE xxx (id ..., ... PRIMARY KEY(id))
	 * 
	 * @return cmd unverändert, falls die Datenbank nicht unterstützt wird; sonst: passend
	 *         für die spezifische Datenbank umgesetzte CREATE TABLE Anweisung
	 * 
	 * @throws RuntimeException, falls die Syntax nicht stimmt
	 */
	
	public static String createCreateTableCmd(String dbClassName, String cmd) {
		// Picks an identity column definition per type. For types without an entry, the command is
		// returned unchanged, BUSINESS KEY included. For example, on MySql, "CREATE TABLE t (a
		// char(3), b int, BUSINESS KEY (a,b))" becomes "CREATE TABLE t (id bigint auto_increment,
		// a char(3), b int, PRIMARY KEY(id))".
		String idFieldDefinition;
		if (dbClassName.equals("Oracle")) {
			idFieldDefinition = "id number generated by default on null as identity";		
		}
		else if (dbClassName.equals("MSSql")) {
			idFieldDefinition = "id bigint identity(1,1)";                    					
		}
		else if (dbClassName.equals("Derby")) {
			idFieldDefinition = "id bigint generated by default as identity";
		}
		else if (dbClassName.equals("MySql") || dbClassName.equals("MariaDB")) {
			idFieldDefinition = "id bigint auto_increment";
		}
		else if (dbClassName.equals("SQLite")) {
			idFieldDefinition = "id integer";			
		}
		else {                                             
			return cmd;
		}
		
		// The id column is inserted right after the opening parenthesis that group 1 ends with.
		Matcher tableMatcher = pTable.matcher(cmd);
		if (tableMatcher.find()) {
			cmd = cmd.substring(0, tableMatcher.end(1)) + idFieldDefinition + ", " + cmd.substring(tableMatcher.end(1)  );
			
			Matcher keyMatcher = pKey.matcher(cmd);
			if (keyMatcher.find()) {
				// Everything from the whitespace before BUSINESS KEY to the end is replaced, so
				// text after the key list is dropped.
				cmd = cmd.substring(0, keyMatcher.start()) + " PRIMARY KEY(id))";
			}
			B2Protocol.getInstance().info(cmd);
			return cmd;
		} else {
			String message = "Syntax-Fehler bei Create Table mit Business-Key: " + cmd;
			throw new RuntimeException(message);
		}
	}
	
	/**
	 * Group 1 is "create table name (" with its surrounding whitespace, group 3 is the table name
	 * (word characters only), and group 4 is the rest; the match is case-insensitive.
	 */
	private static Pattern pTable = Pattern.compile("(?i)((\\s*create\\s+table\\s+)([\\w]+)\\s*\\()(.*)");
	/**
	 * Group 2 captures the comma-separated key columns inside BUSINESS KEY( ... ); only word
	 * characters, whitespace and commas are allowed there.
	 */
	private static Pattern pKey = Pattern.compile("(?i)\\s*(business\\s+key\\s*)\\(([\\w\\s,]+)\\)(.*)");
	
	/**
	 * Hilfsmethode, die die Felder des Business-Keys für ein "CREATE UNIQUE INDEX ..."-SQL liefert
	 * 
	 * @param cmd
	 * @return
	 */
	private static String getBusinessKeyFields(String cmd) {
		// Returns "" when no business key is present, which would produce an empty column list in
		// the index statement.
		Matcher keyMatcher = pKey.matcher(cmd);
		if (keyMatcher.find()) {
			return keyMatcher.group(2);
		}
		return "";
	}

	/**
	 * Erzeugt ein CREATE UNIQUE INDEX aus einem CREATE TABLE mit Business-Key
	 * 
	 * @param cmd
	 */
	public static String createCreateUniqueKeyCmd(String cmd) {
		
		Matcher m = pTable.matcher(cmd);
		if (m.find()) {
			// The index is named after the table with an _uidx suffix, for example "CREATE UNIQUE
			// INDEX t_uidx ON t(a,b)".
			cmd = "CREATE UNIQUE INDEX " + m.group(3) + "_uidx ON " + m.group(3) + "(" + getBusinessKeyFields(cmd) + ")";
			B2Protocol.getInstance().info( cmd );
			return cmd;
		} else {
			String message = "Syntax-Fehler bei Create Unique Index mit Business-Key: " + cmd;
			throw new RuntimeException(message);
		}
	}
	
	/**
	 * Prüft, ob die Datenbankversion vorliegt und führt ggf. ein SQL Statement aus
	 * 
	 * @param resource
	 *            Zeiger auf die Resource
	 * @param versionTable
	 *            Name der Versionstabelle
	 * @param versionFieldName
	 *            Name des Versions-Feldes
	 * @param param
	 *            Beliebiger Parameter zur Verwendung innerhalb der per RUN aufgerufenen Klassen
	 * @throws DatabaseException
	 * @return Die Returns der execute-Methoden der per RUN aufgerufenen Klassen
	 */
	public Map checkDBVersion(String resource, String versionTable, String versionFieldName, Object param) throws DatabaseException {
		InputStream inputStream;
		try {
			// The path is tried as a classpath resource relative to the runtime class first, then
			// as a file path. A missing file gives an IOException, which is wrapped in a
			// RuntimeException.
			inputStream = getClass().getResourceAsStream(resource);

			if (inputStream == null)
				inputStream = new FileInputStream(resource);

			try {
				return checkDBVersion(inputStream, versionTable, versionFieldName, param);
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prüft, ob die Datenbankversion vorliegt und führt ggf. ein SQL Statement aus
	 * 
	 * @param inputStream
	 *            Zeiger auf die Resource
	 * @param versionTable
	 *            Name der Versionstabelle
	 * @param versionFieldName
	 *            Name des Versions-Feldes
	 * @param param
	 *            Beliebiger Parameter zur Verwendung innerhalb der per RUN aufgerufenen Klassen
	 * @throws DatabaseException
	 * @return Die Returns der execute-Methoden der per RUN aufgerufenen Klassen
	 */
	@SuppressWarnings({ "rawtypes" })
	public Map checkDBVersion(InputStream inputStream, String versionTable, String versionFieldName, Object param) throws DatabaseException {
		// Locks on the runtime subclass object, so concurrent version checks on instances of the
		// same subclass run one after another.
		synchronized (this.getClass()) {
			ResultSet rs = null;
			try {
				int dbVersion = 0;
				try {
					/*
					 * Datenbankversion ermitteln
					 */
					rs = executeQuery("select " + versionFieldName + " from " + versionTable, null);
					if (rs.next()) {
						dbVersion = rs.getInt(versionFieldName);
					}
				} catch (SQLException e) {
					// A missing version table gives -1, so every versioned line runs. Other SQL
					// errors are rethrown and then wrapped in a DatabaseException by the outer
					// catch.
					if (isTableNotExistingException(e, versionTable)) {
						/* Tabelle existiert nicht */
						dbVersion = -1;
					} else
						throw e;
				} finally {
					if (rs != null)
						close(rs);
				}

				// The version query's result set is closed before the script runs, so its
				// connection is back in the pool first.
				return execSqlRes(inputStream, dbVersion, versionTable, versionFieldName, param);

			} catch (DatabaseException e1) {
				throw e1;
			} catch (Throwable thr) {
				throw new DatabaseException(thr.getMessage(), thr);
			}
		}
	}

	/**
	 * Matches a fixed list of error codes and SQLStates from several vendors, or the Android
	 * SQLite message naming versionTable. Error code 1 alone also counts, whatever the product.
	 */
	public boolean isTableNotExistingException(SQLException e, String versionTable) {
		// Datenbankspezifische Fehlercodes und SQL-States für eine nicht vorhandene Tabelle
		return (e.getErrorCode() == -204 ||
				e.getErrorCode() == -206 ||
				e.getErrorCode() == 942 ||
				(e.getErrorCode() == 30000) ||
				(e.getErrorCode() == -5501) ||
				(e.getErrorCode() == 1) ||
				(e.getSQLState() != null && (e.getSQLState().equals("S0002")      ||
				e.getSQLState().equals ("42S02") ||
				e.getSQLState().equals ("42P01") ||
				e.getSQLState().equals ("42X05"))) ||
			    (e.getMessage().contains("android.database.sqlite.SQLiteException: no such table: " + versionTable + " (code 1)")) );
	}

	/*
	 * Prüft die benötigten SQL-Features der Datenbank anhand einer Testtabelle.
	 */
	public void checkDBFeatures() {
		// Runs nine steps against a temporary table checkdb: create, alter, index create and drop,
		// insert, parameterised select, delete, a rolled-back transaction, and drop. A failed step
		// logs its reason and is rethrown; checked exceptions leave as RuntimeExceptions.
		try {
			ResultSet rs;
			String statement;
			boolean ok = false;

			B2Protocol.getInstance().severe("Überprüfung der Datenbank");
			B2Protocol.getInstance().info("Step 1: Create Table");
			// A failure here is thrown before the cleanup block, since the table may not exist.
			statement = "CREATE TABLE checkdb (key1 char(3) not null, key2 char(4) not null, skey1 char(5) not null, daten char(5), PRIMARY KEY  (key1, key2))";
			try {
				executeUpdate(statement, null);
			} catch (Exception e) {
				B2Protocol.getInstance().severe("Step 1: Create Table -> fehlgeschlagen. Grund:" + e.getMessage());
				throw e;
			}
			B2Protocol.getInstance().info("Step 1: Create Table -> OK");
			try {
				// Jetzt wird die Table verändert
				B2Protocol.getInstance().info("Step 2: Alter Table");
				statement = "ALTER TABLE checkdb ADD daten2 char(5)";
				try {
					executeUpdate(statement, null);
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 2: Alter Table -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().info("Step 2: Alter Table -> OK");

				B2Protocol.getInstance().info("Step 3: Create Index");
				statement = "CREATE INDEX checkdb_idx ON checkdb (key1, key2, skey1)";
				try {
					executeUpdate(statement, null);
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 3: Create Index -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}

				B2Protocol.getInstance().info("Step 3: Create Index -> OK");

				B2Protocol.getInstance().info("Step 4: Drop Index");
				try {
					// The DROP INDEX form depends on the dialect: bare name, table.index on MSSql,
					// or "ON table" for the rest.
					if (getDataBaseType().equals("Oracle")
							|| getDataBaseType().equals("Derby")
									|| getDataBaseType().equals("HSQLDBSql")
									|| getDataBaseType().equals("PostgreSQL")
									|| getDataBaseType().equals("DB2")
									|| getDataBaseType().equals("Informix")
									|| getDataBaseType().equals("SQLite")
									|| getDataBaseType().equals("SQLiteForAndroid")
									)
						statement = "DROP INDEX checkdb_idx";
					else if (getDataBaseType().equals("MSSql"))
						statement = "DROP INDEX checkdb.checkdb_idx";
					else
						statement = "DROP INDEX checkdb_idx ON checkdb";
					executeUpdate(statement, null);
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 4: Drop Index -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().info("Step 4: Drop Index -> OK");

				B2Protocol.getInstance().info("Step 5: Insert");
				statement = "INSERT INTO checkdb (key1, key2, skey1, daten, daten2) VALUES ('KE1', 'KEY2',  'SKEY1', 'DATEN', 'DATEN')";
				try {
					executeUpdate(statement, null);
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 5: Insert -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().info("Step 5: Insert -> OK");

				B2Protocol.getInstance().info("Step 6: Select");
				statement = "SELECT key1, key2, skey1, daten, daten2 FROM checkdb WHERE key1=? and key2=?";
				try {
					rs = executeQuery(statement, new Object[] { "KE1", "KEY2" });
					try {
						while (rs.next()) {
							rs.getString(1);
							rs.getString(2);
							rs.getString(3);
							rs.getString(4);
							rs.getString(5);
						}
					} finally {
						close(rs);
					}
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 6: Select -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().info("Step 6: Select -> OK");

				B2Protocol.getInstance().info("Step 7: Delete");
				statement = "DELETE FROM checkdb WHERE key1=? and key2=?";
				try {
					executeUpdate(statement, new Object[] { "KE1", "KEY2" });
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 7: Delete -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().info("Step 7: Delete -> OK");

				B2Protocol.getInstance().info("Step 8: Transactions");
				try {
					// The insert must be visible inside the transaction, and after the rollback
					// the same select must find no row. Otherwise the step fails.
					beginTransaction();
					try {
						statement = "INSERT INTO checkdb (key1, key2, skey1, daten, daten2) VALUES ('KE1', 'KEY2',  'SKEY1', 'DATEN', 'DATEN')";
						executeUpdate(statement, null);
						statement = "SELECT key1, key2, skey1, daten, daten2 FROM checkdb WHERE key1=? and key2=?";
						rs = executeQuery(statement, new Object[] { "KE1", "KEY2" });
						int count = 0;
						try {
							while (rs.next()) {
								count++;
							}
							if (count == 0)
								throw new Exception("Veränderte Werte wurden innerhalb einer Transaktion nicht gefunden.");
						} finally {
							close(rs);
						}
					} finally {
						rollback();
					}
					// This select runs after rollback cleared the thread's transaction state.
					statement = "SELECT key1, key2, skey1, daten, daten2 FROM checkdb WHERE key1=? and key2=?";
					rs = executeQuery(statement, new Object[] { "KE1", "KEY2" });
					int count = 0;
					try {
						while (rs.next()) {
							count++;
						}
						if (count > 0)
							throw new Exception("Rollback funktioniert nicht.");
					} finally {
						close(rs);
					}
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 8: Transactions -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().info("Step 8: Transactions -> OK");
				// Set before the final drop, so a failure in step 9 does not start a second drop
				// in the catch.
				ok = true;

				B2Protocol.getInstance().info("Step 9: Drop Table");
				statement = "DROP TABLE checkdb";
				try {
					executeUpdate(statement, null);
				} catch (Exception e) {
					B2Protocol.getInstance().severe("Step 9: Drop Table -> fehlgeschlagen. Grund:" + e.getMessage());
					throw e;
				}
				B2Protocol.getInstance().info("Step 9: Drop Table -> OK");
			} catch (Throwable e) {
				// Testtabelle nach einem Fehler wieder entfernen
				if (!ok) {
					// Cleanup after a failure in steps 2 to 8; a failed drop is only logged, and
					// the original error is still rethrown.
					try {
						executeUpdate("DROP TABLE checkdb", null);
					} catch (Exception e1) {
						B2Protocol.getInstance().severe("Achtung: Check Tabelle konnte nicht gelöscht werden.");
					}
				}
				throw e;
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Checked exceptions are wrapped and keep their message; RuntimeExceptions pass
			// through unchanged.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Returns a pooled connection. Every call here is paired with either releaseConnection or
	 * removeConnection.
	 */
	public abstract Connection getConnection();

	/**
	 * Returns a working connection to the pool.
	 */
	public abstract void releaseConnection(Connection con);

	public abstract void shutdown(boolean tb);

	/**
	 * Drops a connection judged broken, instead of returning it to the pool.
	 */
	protected abstract void removeConnection(Connection connection);

	public String getCatalog() throws SQLException {
		// Returns the connection's catalog when the driver calls catalogs "database" or "catalog".
		// A blank term returns null, and any other term is logged and returns null. The connection
		// borrowed by getDatabaseMetaData is released in the finally.
		DatabaseMetaData databaseMetaData = getDatabaseMetaData();
		try {
			String catalog = databaseMetaData.getCatalogTerm();
			if (catalog == null || catalog.isEmpty())
				return null;
			else if (catalog.equalsIgnoreCase("database") || catalog.equalsIgnoreCase("catalog"))
				return databaseMetaData.getConnection().getCatalog();
			B2Protocol.getInstance().severe("Unkown Catalog Term: " + catalog);
		} finally {
			releaseConnection(databaseMetaData.getConnection());
		}
		return null;
	}

	public String getSchema() throws SQLException {
		// Maps the schema term to a value: "schema" gives the connection's schema and "owner"
		// gives the user name. Anything else returns null, and the borrowed connection is released
		// in every case.
		DatabaseMetaData databaseMetaData = getDatabaseMetaData();
		try {
			String schema = databaseMetaData.getSchemaTerm();
			if (schema == null || schema.isEmpty())
				return null;
			else if (schema.equalsIgnoreCase("schema"))
				return databaseMetaData.getConnection().getSchema();
			else if (schema.equalsIgnoreCase("owner"))
				return databaseMetaData.getUserName();
			B2Protocol.getInstance().severe("Unkown Schema Term: " + schema);
		} finally {
			releaseConnection(databaseMetaData.getConnection());
		}
		return null;
	}

	@SneakyThrows
	public String getUrl() {
		// Reads the JDBC URL and releases the borrowed connection.
		DatabaseMetaData databaseMetaData = getDatabaseMetaData();
		try {
			return databaseMetaData.getURL();
		} finally {
			releaseConnection(databaseMetaData.getConnection());
		}
	}

	public DatabaseMetaData getDatabaseMetaData() throws SQLException {
		// Borrows a connection that is not released here; callers release it through
		// getConnection() of the returned metadata, as the three methods above do.
		return getConnection().getMetaData();
	}

	private void db2CheckReorgPending(String table) {
		try {
			// DB2 only. It queries SYSPROC.ADMIN_GET_TAB_INFO for the current schema and the
			// upper-cased table name, and runs REORG TABLE when the table is flagged
			// reorg-pending. Errors are logged and swallowed, so a failed check never fails the
			// calling update.
			if (getDataBaseType().equals("DB2")) {
				String sql = new StringBuffer().append("select count(*) from table(SYSPROC.ADMIN_GET_TAB_INFO('")
						.append(getSchema()).append("','')) where tabname='")
						.append(table.toUpperCase()).append("' and reorg_pending='Y'").toString();

				// Goes through executeQuery and close, so it uses its own pooled connection and
				// not the caller's.
				ResultSet rs = executeQuery(sql, null);
				try {
					if (rs.next()) {
						if (rs.getInt(1) > 0) {
							sql = "CALL SYSPROC.ADMIN_CMD ('REORG TABLE " + table.toUpperCase() + "')";
							executeUpdate(sql, null);
						}
					}
				} finally {
					close(rs);
				}
			}
		} catch (Exception e) {
			B2Protocol.getInstance().severe("db2CheckReorgPending: " + e.getMessage());
			B2Protocol.getInstance().error(e);
		}
	}
	
	public String getDbSchema() {
		return dbSchema;
	}

	private static String convertSqlType(String dbClassName, String statement) {
		// Rewrites generic column types for one dialect, with Derby and unknown types unchanged.
		// Only the first Oracle rule ignores case, so it also matches VARCHAR: char(10) becomes
		// char(10 CHAR), and VARCHAR(20) becomes VARCHAR(20 CHAR). The others match lowercase
		// only: blob(n) or clob(n) lose their size, timestamp becomes date, and bigint becomes
		// number(19).
		if ("Oracle".equals(dbClassName))	
		{
			return (statement.replaceAll("(?i)((char\\()(\\d+)(\\)))", "$2$3 CHAR)" )
					   .replaceAll("\\bblob\\(\\d+\\)", "blob"                        )  // ohne Größenangabe
					   .replaceAll("\\bclob\\(\\d+\\)", "clob"                        )
					   .replaceAll("\\btimestamp\\b"  , "date"                        )
					   .replaceAll("\\bbigint\\b"     , "number(19)"                  )
					   );
		}
		else if ("Derby".equals(dbClassName))
		{
			return (statement);
		}
		else if ("MySql".equals(dbClassName) || "MariaDB".equals(dbClassName))				
		{
			// MySql and MariaDB: lowercase clob becomes text and timestamp becomes datetime.
			return (statement.replaceAll("\\bclob\\b", "text"             )
					         .replaceAll("\\btimestamp\\b", "datetime"    )
					        ); 
		}
		else if ("MSSql".equals(dbClassName)) {
			// MSSql: sized blob and clob become varbinary(max) and varchar(max), timestamp becomes
			// datetime, and MODIFY becomes ALTER COLUMN.
			return (statement.replaceAll("\\bblob\\(\\d+\\)"     , "varbinary(max)")
					         .replaceAll("\\bclob\\(\\d+\\)"     , "varchar(max)"  )
					         .replaceAll("\\btimestamp\\b"       , "datetime"      )
					         .replaceAll("\\bMODIFY\\b", "ALTER COLUMN"            )
					       ); 
		}
		else if ("SQLite".equals(dbClassName)) {
			// SQLite: every char(n), in any letter case, gets COLLATE RTRIM, for example char(5)
			// becomes char(5) COLLATE RTRIM; timestamp becomes datetime.
			return (statement.replaceAll("(?i)(char\\(\\d+)\\)"     , "$1) COLLATE RTRIM") 
			                 .replaceAll("\\btimestamp\\b"          , "datetime"   ) 
					       ); 
		}
		return statement;
	}

}
