/*
 * Copies database tables to a directory of XML files and loads such a directory back into a
 * database. Export can copy a create.sql script, then writes .metadata.xml, which lists each
 * selected table's columns, primary key and indexes. It then writes one XML file per table, with a
 * record element per row whose non-null values are attributes, plus one .dat file per binary cell.
 * Import streams .metadata.xml, collects each table's ColumnDescriptor entries, and at each
 * closing table element inserts the rows of the matching table file through one prepared insert.
 * Both directions take an optional SelectorList that picks tables, limits record counts and
 * filters or replaces values, and both report to an optional DBDumpListener.
 */
package de.ixnovo.halloServer.dump;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public abstract class DBDump {
    /**
     * Read once when the class loads, case-insensitively from the TRIM_STRINGS parameter,
     * defaulting to false. Import uses it only on Oracle with padding off: an empty string is then
     * bound as a single space instead of "".
     */
    private static boolean trimStrings = B2Parameter.getInstance().get("TRIM_STRINGS", "false").equalsIgnoreCase("true");
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Imports a directory produced by executeExport; path must contain .metadata.xml. Auto-commit
     * is switched off for the whole run and restored afterwards. A null selectorList imports every
     * table named in the metadata. Any failure is logged, its cause's message is sent to the
     * listener, and the exception is rethrown. Rows already committed by importTable stay in the
     * database.
     */
    public static void executeImport(AbstractSql sql, String path, SelectorList selectorList, boolean ignoreErrors,
            boolean paddingInStrings, boolean identity, Level level ,DBDumpListener dbDumpListener)
            throws Exception {
        if (dbDumpListener != null) dbDumpListener.onProgress("Start Import", 0, 0, 0, 0);

        B2Protocol.getInstance().severe("Verbindung zur Datenbank: "+sql.getUrl());

        // The original auto-commit mode is kept so the outer finally can restore it before the
        // connection goes back to sql.
        Connection connection = sql.getConnection();
        boolean autoCommit = connection.getAutoCommit();
        try {
            // Datenbank auf manuelles Commit setzen
            connection.setAutoCommit(false);

            String catalog = sql.getCatalog();
            String schema = sql.getSchema();

            //-----------------------------------------------------------------------
            // Anzahl Tabellen-Dateien zum Import ermitteln
            //-----------------------------------------------------------------------
            int countTables;
            // Only visible .xml files count, so .metadata.xml is excluded. For example, a
            // directory holding .metadata.xml, a.xml, b.xml and create.sql gives 2. The count is
            // only the progress total and does not decide which tables are imported.
            try (Stream<Path> tableFiles = Files.list(Paths.get(path))) {
                countTables = (int) tableFiles
                        .filter(path1 -> !path1.getFileName().toString().startsWith(".") && path1.getFileName().toString().endsWith(".xml"))
                        .count();
            }

            // Catalogue of the live target database, keyed by lowercased "table|column". For
            // example, table Kunde and column ID give "kunde|id". It is consulted only when
            // ignoreErrors is set, to replace the column descriptions from the file with the
            // target's real ones.
            Map<String, ColumnInfo> allColumns = new TreeMap<>();
            DatabaseMetaData metadata = connection.getMetaData();
            try (ResultSet rs = metadata.getTables(catalog, schema, null, new String[]{"TABLE"})) {
                while (rs.next()) {
                    // By the JDBC contract, result columns 1 to 3 of getTables are TABLE_CAT,
                    // TABLE_SCHEM and TABLE_NAME, so each table's own columns are listed.
                    try (ResultSet rsColumn = metadata.getColumns(rs.getString(1), rs.getString(2), rs.getString(3), null)) {
                        while (rsColumn.next()) {
                            String tablename = rsColumn.getString("TABLE_NAME");
                            String column    = rsColumn.getString("COLUMN_NAME");
                            String digits    = rsColumn.getString("DECIMAL_DIGITS");
                            // DECIMAL_DIGITS is null for non-numeric types; defaulting it to "0"
                            // keeps Integer.valueOf below from failing.
                            if (digits==null) digits = "0";
                            String key = (tablename+"|"+column).toLowerCase();
                            ColumnInfo c = new ColumnInfo(
                                    rsColumn.getString("TABLE_NAME"),
                                    rsColumn.getString("COLUMN_NAME"),
                                    rsColumn.getInt("DATA_TYPE"),
                                    rsColumn.getInt("COLUMN_SIZE"),
                                    rsColumn.getString("IS_NULLABLE").equals("YES"),
                                    isAutoIncrement(sql.getDataBaseType(), rsColumn),
                                    Integer.valueOf(digits));
                            // Two columns that lowercase to the same key abort the import before
                            // any data is read. This happens, for example, with the same table
                            // name in two schemas visible through the catalog and schema filter,
                            // or with names differing only in case.
                            ColumnInfo prev = allColumns.put(key, c);
                            if (prev!=null) {
                                throw new Exception("Doppelte Spaltenreferenz: "+tablename+"|"+column);
                            }
                        }
                    }
                }
            }

            // Declared outside the try so the outer finally can close the metadata stream even if
            // building the reader fails.
            InputStream in = null;
            try {
                // Metadaten einlesen und auswerten;
                in = new BufferedInputStream(new FileInputStream(path + "/.metadata.xml"));
                // Column descriptions of the table currently being read, keyed by the column name
                // as written in the metadata. Its iteration order fixes the column order of the
                // insert in importTable.
                Hashtable<String, ColumnInfo> metaColumnList = new Hashtable<>();

                // tableName, f and missingTableFile carry state from a table's start element
                // through its ColumnDescriptors to its end element.
                String tableName = null;
                XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                // Keine DTDs und externen Entitäten auflösen
                inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                XMLEventReader reader = inputFactory.createXMLEventReader(in,
                        StandardCharsets.UTF_8.name());

                File f = null;
                boolean missingTableFile = false;
                // Counts only tables that were imported successfully; it is passed to the listener
                // as progress.
                int countProcessedTables = 0;
                try {
                    while (reader.hasNext()) {
                        XMLEvent event = reader.nextEvent();
                        switch (event.getEventType()) {
                        case XMLEvent.START_ELEMENT:
                            StartElement element = event.asStartElement();
                            if (element.getName().getLocalPart().equals("table")) {
                                Attribute att = element.getAttributeByName(new QName("TABLE_CAT"));
                                String metaCatalog = att == null ? null : att.getValue();

                                att = element.getAttributeByName(new QName("TABLE_SCHEM"));
                                String metaSchema = att == null ? null : att.getValue();

                                att = element.getAttributeByName(new QName("TABLE_NAME"));
                                tableName = att == null ? null : att.getValue();

                                // Dateinamen der Tabellendaten zusammensetzen
                                metaColumnList.clear();
                                // Builds path/[catalog.][schema.]table.xml and drops empty parts.
                                // For example, path /dump, no catalog, schema public and table
                                // kunde give /dump/public.kunde.xml.
                                StringBuilder builder = new StringBuilder();
                                builder.append(path);
                                builder.append(File.separator);
                                if (metaCatalog != null && !metaCatalog.isEmpty()) {
                                    builder.append(metaCatalog);
                                    builder.append(".");
                                }
                                if (metaSchema != null && !metaSchema.isEmpty()) {
                                    builder.append(metaSchema);
                                    builder.append(".");
                                }
                                if (tableName != null && !tableName.isEmpty()) {
                                    builder.append(tableName);
                                }
                                builder.append(".xml");

                                f = new File(builder.toString());
                                String errMsg = null;
                                // The table file must exist, be a regular file and be non-empty;
                                // otherwise errMsg is set.
                                if (f.exists() && f.isFile()) {
                                    if (f.length() == 0) {
                                        errMsg = "Datei " + f.getName() + " ist leer.";
                                    }
                                } else {
                                    errMsg = "Datei " + f.getName() + " nicht vorhanden.";
                                }
                                // Without ignoreErrors the first missing or empty file aborts the
                                // import. With it, the problem is logged and missingTableFile
                                // makes the table's ColumnDescriptors and its end element be
                                // skipped.
                                if (errMsg != null) {
                                    if (!ignoreErrors) {
                                        throw new Exception(errMsg);
                                    } else {
                                        B2Protocol.getInstance().severe(errMsg);
                                        missingTableFile = true;
                                    }
                                } else {
                                    // The flag is reset for every table, so one missing file does
                                    // not suppress the tables that follow.
                                    missingTableFile = false;
                                }

                            } else if (element.getName().getLocalPart().equals("ColumnDescriptor") && !missingTableFile) {
                                Attribute attName = element.getAttributeByName(new QName("name"));
                                // The name attribute is required; a ColumnDescriptor without it
                                // fails here.
                                String name = attName.getValue();
                                Attribute attSize = element.getAttributeByName(new QName("columnSize"));
                                // Export writes columnSize only for CHAR, VARCHAR and LONGVARCHAR,
                                // so every other column gets size 0 here.
                                int size = attSize == null ? 0 : Integer.valueOf(attSize.getValue());
                                // Tolerant mode: the target's ColumnInfo is used, so type, size
                                // and nullability come from the database and not from the file.
                                // Columns missing in the target are dropped with a warning. A
                                // shorter target string column is only warned about here;
                                // truncation happens in importTable and only when padding is
                                // enabled.
                                if (ignoreErrors) {
                                    String colKey = (tableName+"|"+name).toLowerCase();
                                    ColumnInfo ci = allColumns.get(colKey);
                                    if (ci!=null) {
                                        metaColumnList.put(name,ci);
                                        if (ci.getSize() < size && ( ci.getType() == Types.CHAR || ci.getType() == Types.VARCHAR || ci.getType() == Types.LONGVARCHAR ) ) {
                                            B2Protocol.getInstance().warning("Spalte "+name+" in Tabelle "+tableName+" wird von "+size+" auf "+ci.getSize()+" gekürzt.");
                                        }
                                    } else {
                                        B2Protocol.getInstance().warning("Spalte "+name+" nicht in Tabelle "+tableName+" vorhanden.");
                                    }
                                } else {
                                    // Strict mode: the description comes entirely from the file,
                                    // so columnType, decimalDigits and isNullable must be present.
                                    // isAutoIncrement is optional because export writes it only
                                    // for "YES".
                                    Attribute attType = element.getAttributeByName(new QName("columnType"));
                                    Attribute attDigits = element.getAttributeByName(new QName("decimalDigits"));
                                    Attribute attNullable = element.getAttributeByName(new QName("isNullable"));
                                    Attribute attIdentity = element.getAttributeByName(new QName("isAutoIncrement"));

                                    int type = Integer.valueOf(attType.getValue());
                                    boolean nullable = attNullable.getValue().equals("YES")?true:false;
                                    boolean autoIncrement = attIdentity==null?false:attIdentity.getValue().equals("YES")?true:false;
                                    int digits = Integer.valueOf(attDigits.getValue());

                                    ColumnInfo metaColumn = new ColumnInfo(tableName, name, type, size, nullable,autoIncrement,digits);
                                    metaColumnList.put(name, metaColumn);
                                }
                            }
                            break;
                        case XMLEvent.END_ELEMENT:
                            // The end of a table element, when its file was found, triggers the
                            // actual data import for that table.
                            if (event.asEndElement().getName().getLocalPart().equals("table") && !missingTableFile) {
                                // Datei mit Daten der Tabelle einlesen
                                TableInfo tableInfo = new TableInfo(connection, new Selector(catalog, schema, tableName, null, null, null, 0));
                                Selector selX;
                                // Without a selector list every table is imported and -1 means no
                                // record limit. With a list, tables it does not contain yield null
                                // and are skipped.
                                if (selectorList==null) {
                                    selX = new Selector(tableInfo.getCatalog(), tableInfo.getSchema(), tableInfo.getTable(), null, null, null, -1);
                                } else {
                                    selX = selectorList.get(tableInfo.getCatalog(), tableInfo.getSchema(), tableInfo.getTable());
                                }
                                if (selX != null) {
                                    B2Protocol.getInstance().severe("Importiere "+f.getAbsolutePath());
                                    // An empty column list can occur when ignoreErrors dropped
                                    // every column. The table is then skipped rather than building
                                    // an insert with no columns.
                                    if (metaColumnList.isEmpty()) {
                                        B2Protocol.getInstance().severe("Für die Tabelle " + tableInfo.toString()
                                                + " sind keine Spalten vorhanden! Tabelle wird deshalb ignoriert!");
                                    } else {
                                        try {
                                            importTable(connection, sql.getDataBaseType(), f, selX, metaColumnList, ignoreErrors,
                                                    paddingInStrings, identity, level,dbDumpListener, countProcessedTables,countTables);
                                            // Incremented only after importTable returns normally,
                                            // so the progress count reflects completed tables.
                                            countProcessedTables++;
                                        } catch (Exception e) {
                                            // Wraps the failure with the file's absolute path and
                                            // keeps the original exception as the cause.
                                            throw new Exception("Fehler bei der Verarbeitung der Datei "+f.getAbsolutePath(),e);
                                        }
                                    }
                                }
                            }
                            break;
                        // Closing here ends the loop because hasNext then returns false; the
                        // finally below closes the reader again.
                        case XMLEvent.END_DOCUMENT:
                            reader.close();
                            break;
                        }
                        // The interrupt flag is checked after each event and is not cleared.
                        // Tables finished earlier stay committed, because importTable commits in
                        // its own finally.
                        if (Thread.currentThread().isInterrupted()) break;
                    }
                } finally {
                    reader.close();
                }
            } finally {
                if (in!=null) in.close();
            }
            if (dbDumpListener != null) dbDumpListener.onProgress("Import abgeschlossen", 0, 0, 0, 0);
        } catch (Exception e) {
            B2Protocol.getInstance().printError(e);
            // The listener receives the message of the cause returned by B2Utils.getCause, not the
            // message of the outer wrapper.
            if (dbDumpListener != null) dbDumpListener.onProgress(B2Utils.getCause(e).getMessage(), 0, 0, 0, 0);
            throw e;
        } finally {
            // Per JDBC, changing the auto-commit mode during a transaction commits it, so
            // restoring true here also commits anything still pending.
            connection.setAutoCommit(autoCommit);
            sql.releaseConnection(connection);
        }
    }

    /**
     * Inserts every record element of one table file with a single insert built from
     * metaColumnList. Auto-increment columns are left out unless identity is set. The method
     * commits every 10000 records and again in its finally, so rows inserted before an error, a
     * record limit or a filter stay committed. Each record gets its own PreparedStatement.
     */
    private static void importTable(Connection connection, String databaseType, File file, Selector selector, Map<String, ColumnInfo> metaColumnList,
                                   boolean ignoreErrors, boolean paddingInStrings, boolean identity, Level level, DBDumpListener dbDumpListener, int countProcessedTables,
                                   int countTables) throws Exception {
        if (dbDumpListener != null) dbDumpListener.onProgress("Import Tabelle " + selector.getTableName(), countProcessedTables, countTables, 0, -1);

        StringBuilder sql = new StringBuilder();
        StringBuilder sql2 = new StringBuilder();
        // True only for "PostgreSQL". On that database a failed statement aborts the whole
        // transaction, so each record gets a savepoint that can be rolled back alone.
        boolean isSavepointOrOracle = databaseType.equals("PostgreSQL");
        boolean containsIdentityColumn = false;
        // SQLString erstellen
        for (Map.Entry<String, ColumnInfo> entry : metaColumnList.entrySet()) {
            if (entry.getValue().isAutoIncrement()) {
                if (!identity) {
                    continue;
                } else {
                    containsIdentityColumn = true;
                }
            }
            // The first included column opens the statement. The table name comes from the
            // ColumnInfo: the database's own name in tolerant mode, the metadata's name in strict
            // mode.
            if (sql.length() == 0) {
                // Info der Tabelle und der Spalte gehört zusammen!
                sql.append("insert into ");
                sql.append(entry.getValue().getTableName());
                sql.append("(");
                sql2.append("values (");
            }
            sql.append(entry.getValue().getColumnName());
            sql2.append("?");
            sql.append(",");
            sql2.append(",");
        }
        // Letztes Komma löschen
        sql.setLength(sql.length() - 1);
        sql2.setLength(sql2.length() - 1);
        sql.append(") ");
        sql.append(sql2.append(")").toString());

        // Collects the decoded values of the current record as quoted text; it is used only in
        // error and log messages.
        String valueInSendungsForm = "";
        try {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                // Keine DTDs und externen Entitäten auflösen
                inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                XMLEventReader reader = inputFactory.createXMLEventReader(in, StandardCharsets.UTF_8.name());
                try {
                    Map.Entry<String, ColumnInfo> entry;
                    String value;
                    Savepoint savePoint = null;
                    PreparedStatement ps;
                    int countRecordsProcessed = 0;
                    int size;
                    while (reader.hasNext()) {
                        XMLEvent event = reader.nextEvent();
                        switch (event.getEventType()) {
                        case XMLEvent.START_ELEMENT:
                            StartElement element = event.asStartElement();
                            if (element.getName().getLocalPart().equals("record")) {
                                // The counter is raised before the limit check. With a limit of 5,
                                // records 1 to 5 are inserted and the 6th returns. A limit of 0
                                // inserts nothing. A negative limit means unlimited, and the
                                // return still triggers the final commit.
                                countRecordsProcessed++;
                                // Maximale Satzanzahl erreicht: Import der Tabelle beenden
                                if (selector.getMaxRecordCount() >= 0 && selector.getMaxRecordCount() < countRecordsProcessed) return;
                                if (dbDumpListener != null && countRecordsProcessed % 1000 == 0)
                                    dbDumpListener.onProgress("Import Tabelle " + selector.getTableName() + " (" + countRecordsProcessed + ")", countProcessedTables, countTables, countRecordsProcessed, -1);

                                // Committing every 10000 records keeps the transaction bounded.
                                // The savepoint for the record is set after this commit, so it
                                // never spans one.
                                if (countRecordsProcessed % 10000 == 0) {
                                    B2Protocol.getInstance().log(level, "Satz " + countRecordsProcessed);
                                    connection.commit();
                                }
                                if (isSavepointOrOracle) {
                                    // The savepoint is created before the statement is prepared,
                                    // so a failing insert can be undone without losing earlier
                                    // records of the same transaction.
                                    savePoint = connection.setSavepoint("savePoint " + sql.hashCode());
                                }

                                ps = connection.prepareStatement(sql.toString());
                                try {
                                    // size is the next placeholder index, starting at 1. It
                                    // advances in the same map order and with the same
                                    // auto-increment skip rule as the loop that built the SQL,
                                    // which keeps values aligned with placeholders.
                                    size = 1;
                                    valueInSendungsForm = "";
                                    boolean filtered = false;
                                    for (Iterator<Map.Entry<String, ColumnInfo>> iterator = metaColumnList.entrySet().iterator(); iterator.hasNext(); ) {
                                        entry = iterator.next();
                                        String column = entry.getKey();
                                        ColumnInfo ci = entry.getValue();
                                        if (ci.isAutoIncrement() && !identity) continue;

                                        // Export omits attributes for null values, so a missing
                                        // attribute is bound as SQL NULL of the column's type.
                                        Attribute attribute = element.getAttributeByName(new QName(column));
                                        if (attribute == null) {
                                            ps.setNull(size++, ci.getType());
                                            continue;
                                        }

                                        value = attribute.getValue();
                                        // decode turns the text into the Java object for the
                                        // column's JDBC type; binary types are loaded from their
                                        // .dat file.
                                        Object value1 = decode(file, ci.getType(), value);
                                        valueInSendungsForm += "'" + value1 + "' ";

                                        if (value1 instanceof String) {
                                            // With padding, tolerant mode cuts strings longer than
                                            // the column size and fills empty values of
                                            // non-nullable columns. Afterwards any string shorter
                                            // than the size is filled up to it. For example, with
                                            // size 5 "abcdefg" becomes "abcde" and "ab" becomes a
                                            // five-character value. In strict mode non-character
                                            // columns have size 0 and are never filled.
                                            if (paddingInStrings) {
                                                String v2;
                                                if (ignoreErrors) {
                                                    if (((String) value1).length() > ci.getSize()) {
                                                        String v1 = ((String) value1).substring(0, ci.getSize());
                                                        v2 = v1;
                                                        B2Protocol.getInstance().log(level, "Text für Spalte '" + column + "' wurde von '" + (String) value1 + "' auf '" + v1 + "' gekürzt!");
                                                    } else v2 = (String) value1;
                                                    if (!ci.isNullable() && ((String) v2).length() == 0) {
                                                        String v3 = v2;
                                                        v2 = B2Convert.fill(v2, ci.getSize());
                                                        B2Protocol.getInstance().log(level, "Text für Spalte '" + column + "' wurde von '" + v3 + "' auf '" + v2 + "' verlängert!");
                                                    }
                                                } else v2 = (String) value1;

                                                if (((String) v2).length() < ci.getSize()) {
                                                    String v3 = v2;
                                                    v2 = B2Convert.fill(v2, ci.getSize());
                                                    B2Protocol.getInstance().log(level, "Text für Spalte '" + column + "' wurde von '" + v3 + "' auf '" + v2 + "' verlängert!");
                                                }
                                                value1 = v2;
                                            } else {
                                                // in Oracle sind leere Strings äquivalent mit Null UND werden abgewiesen,
                                                // deshalb Ausnahmeregelung für Oracle über TRIM_STRINGS
                                                if (((String) value1).isEmpty()) {
                                                    if (trimStrings && "Oracle".equals(databaseType)) {
                                                        value1 = " ";
                                                    } else {
                                                        value1 = "";
                                                    }
                                                }
                                            }
                                            // value is replaced by the processed string, so filter
                                            // and change rules see the trimmed or filled text. For
                                            // non-string types value keeps the raw attribute text.
                                            value = (String) value1;
                                        }

                                        // If a filter matches any column, the whole record is
                                        // skipped: the statement is cancelled, the loop stops, and
                                        // the record is not executed.
                                        ColumnFilterValues columnFilterValues = selector.getColumnFilterValues();
                                        if (columnFilterValues != null && columnFilterValues.checkValueMustFiltered(selector.getTableName(), column, value)) {
                                            ps.cancel();
                                            filtered = true;
                                            break;
                                        }

                                        // A replacement value is decoded again and bound instead.
                                        // It bypasses the padding above and is matched against the
                                        // already processed value.
                                        ColumnChangeValues columnChangeValues = selector.getColumnChangeValues();
                                        if (columnChangeValues != null) {
                                            String newValue = columnChangeValues.getNewColumnValue(selector.getTableName(), column, value);
                                            if (newValue != null) {
                                                value1 = decode(file, ci.getType(), newValue);
                                            }
                                        }

                                        // decode returns null for a missing blob file whose id
                                        // starts with "["; such cells are inserted as NULL.
                                        if (value1 == null) {
                                            ps.setNull(size++, ci.getType());
                                        } else {
                                            ps.setObject(size++, value1);
                                        }
                                    }
                                    // Skips to the next XML event; the outer finally still closes
                                    // ps.
                                    if (filtered) continue;
                                    try {
                                        // On MSSql, IDENTITY_INSERT is switched on per record only
                                        // when identity values are imported and the table has an
                                        // auto-increment column. The finally below switches it off
                                        // again even if the insert fails.
                                        if (identity && containsIdentityColumn) {
                                            if (databaseType.equals("MSSql")) {
                                                try (Statement st = connection.createStatement()) {
                                                    st.execute("SET IDENTITY_INSERT " + selector.getTableName() + " ON");
                                                }
                                            }
                                        }
                                        ps.executeUpdate();
                                        // A successful insert frees its savepoint so savepoints do
                                        // not pile up within the transaction.
                                        if (savePoint != null) {
                                            connection.releaseSavepoint(savePoint);
                                        }
                                    } catch (Exception e) {
                                        // Rolling back to the savepoint undoes only this record.
                                        // With ignoreErrors the record is skipped; otherwise the
                                        // error message carries the SQL and the record's values.
                                        if (savePoint != null) {
                                            connection.rollback(savePoint);
                                        }
                                        if (ignoreErrors) {
                                            continue;
                                        } else {
                                            throw new Exception(e.getMessage()+", SQL: "+sql+"->"+valueInSendungsForm, e);
                                        }
                                    } finally {
                                        if (identity && containsIdentityColumn) {
                                            if (databaseType.equals("MSSql")) {
                                                try (Statement st = connection.createStatement()) {
                                                    st.execute("SET IDENTITY_INSERT " + selector.getTableName() + " OFF");
                                                }
                                            }
                                        }
                                    }
                                } finally {
                                    ps.close();
                                }
                            }
                            break;
                        case XMLEvent.END_DOCUMENT:
                            reader.close();
                            break;
                        }
                    }
                } catch (XMLStreamException e) {
                    // XML errors are logged with the insert SQL and the values of the last record
                    // read, then rethrown.
                    B2Protocol.getInstance().severe("XML-Fehler (" + e.getMessage() + ") nach " + sql.toString() + "->" + valueInSendungsForm);
                    throw e;
                } finally {
                    reader.close();
                }
            }
        } finally {
            // Committing in finally keeps rows inserted before an error, an early return or a
            // skipped record.
            connection.commit();
        }
    }

    /**
     * Reads the JDBC IS_AUTOINCREMENT column. On Oracle a column whose default ends in ".nextval"
     * also counts as auto-increment. If the driver raises SQLException, for example because it
     * lacks that column, the error is logged (a stack trace at FINER, otherwise just the message)
     * and false is returned.
     */
    private static boolean isAutoIncrement(String databaseType, ResultSet rsColumn) {
        boolean autoIncrement = false;
        try {
            autoIncrement = rsColumn.getString("IS_AUTOINCREMENT").equals("YES");
            if (!autoIncrement && databaseType.equals("Oracle")) {
                // Oracle: Sequenz im Default-Wert der Spalte
                String value = rsColumn.getString("COLUMN_DEF");
                if (value!=null && value.endsWith(".nextval")) return true;
            }
        } catch (SQLException e) {
            // Erst mal zur Info schreiben
            if (B2Protocol.getInstance().getLevel().equals(Level.FINER)) {
                B2Protocol.getInstance().error(e);
            } else {
                B2Protocol.getInstance().fine(e.getMessage());
            }
        }
        return autoIncrement;
    }

    /**
     * Maps the attribute text to the Java object bound for each JDBC type. TINYINT, BIGINT,
     * DECIMAL, NUMERIC and REAL become BigDecimal; SMALLINT and INTEGER become Integer; the
     * character types stay strings. For example, "12.50" in a DECIMAL column gives BigDecimal
     * 12.50. Unparsable numbers raise NumberFormatException. Types not listed, such as DATE or
     * TIME, raise the RuntimeException naming the type number.
     */
    private static Object decode(File sourceFile, int columnType, String columnValue) throws ParseException {
        Object result;
        switch (columnType) {
        case Types.BIT:
        case Types.BOOLEAN:
            result = Boolean.valueOf(columnValue);
            break;
        case Types.TINYINT:
        case Types.BIGINT:
            result = new java.math.BigDecimal(columnValue);
            break;
        case Types.VARCHAR:
            result = columnValue;
            break;
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.REAL:
            result = new java.math.BigDecimal(columnValue);
            break;
        case Types.SMALLINT:
        case Types.INTEGER:
            result = Integer.valueOf(columnValue);
            break;
        case Types.CHAR:
            result = columnValue;
            break;
        case Types.FLOAT:
            result = Float.valueOf(columnValue);
            break;
        case Types.DOUBLE:
            result = Double.valueOf(columnValue);
            break;
        case Types.VARBINARY:
            result = getBlobData(sourceFile, columnValue);
            break;
        case Types.TIMESTAMP:
            // Expects the form written by Timestamp.toString, "yyyy-MM-dd HH:mm:ss[.f...]".
            Timestamp ts = Timestamp.valueOf(columnValue);
            result = ts;
            break;
        case Types.CLOB:
            result = columnValue;
            break;
        case Types.LONGVARCHAR:
            result = columnValue;
            break;
        case Types.LONGVARBINARY:
        case Types.BINARY:
            result = getBlobData(sourceFile, columnValue);
            break;
        case Types.BLOB:
            result = getBlobData(sourceFile, columnValue);
            break;
        default:
            throw new RuntimeException("Type '" + columnType + "' wird beim Einlesen nicht unterstützt!");
        }
        return result;
    }

    @SneakyThrows
    private static byte[] getBlobData(File sourceFile, String id) {
        // Blob-Datei liegt im Verzeichnis der Tabellendatei
        File f1 = new File(sourceFile.getParent() + "/" + org.apache.commons.lang3.StringUtils.stripAccents(id));
        // Canonical paths resolve ".." and links, so an id such as "../x.dat" that leaves the
        // table file's directory is rejected.
        if (!isInsideDirectory(sourceFile.getAbsoluteFile().getParentFile(), f1)) {
            throw new RuntimeException("Ungültiger Name für Blob-Datei: " + id);
        }
        byte[] data = null;
        if (f1.exists() && f1.isFile()) {
            try (FileInputStream in = new FileInputStream(f1)){
                // Reads the whole file into an array sized by its length and repeats read until
                // the array is full.
                data = new byte[(int) f1.length()];
                int off = in.read(data, 0, data.length);
                while (off < data.length) {
                    off += in.read(data, off, data.length - off);
                }
            }
        } else {
            if (! id.startsWith("[")) {
                throw new RuntimeException("Blob-Datei " + f1.getAbsolutePath() + " nicht gefunden.");
            } else {
                B2Protocol.getInstance().severe("Ungültiger Name für Blob-Datei: "+id);
            }
            // ansonsten null
        }
        // createBlobFile always writes a fixed header before the data, and it is removed here when
        // present. Files without it are returned unchanged. A file holding only the header,
        // written for a NULL value on export, yields an empty array, not null.
        if (data!=null && data.length >= 5) {
            byte[] dd = "ixnovo!".getBytes(StandardCharsets.UTF_8);
            byte[] pref= Arrays.copyOf(data,dd.length);
            if (Arrays.equals(pref,dd)) {
                return Arrays.copyOfRange(data, dd.length, data.length);
            }
        }
        return data;
    }

    /**
     * Path.startsWith compares whole name elements, so /dump2/x is not inside /dump. A null
     * directory counts as not containing the file.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        if (directory == null) return false;
        return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
    }

    @SneakyThrows
    public static void executeExport(AbstractSql sql, String path, SelectorList selectorList, String createSQLStatements, boolean doData, boolean doMetadata, Level level, DBDumpListener listener) {
        if (listener!=null) listener.onProgress("Start Export",0,0,0,0);

        //----------------------------------------------------------------------------------
        // create.sql
        //----------------------------------------------------------------------------------
        if (createSQLStatements != null) {
            B2Protocol.getInstance().log(level, "SQL-Script: >" + createSQLStatements + "<");
            // The script is looked up first as a classpath resource relative to sql's class and
            // then as a file path. If neither exists, nothing is copied and no error is raised.
            InputStream input = sql.getClass().getResourceAsStream(createSQLStatements);
            if (input==null) {
                File fX = new File(createSQLStatements);
                if (fX.exists()) {
                    input = new FileInputStream(createSQLStatements);
                }
            }
            if (input != null) {
                try {
                    // Copy failures are logged and replaced by an exception that names only the
                    // script.
                    OutputStream output = new FileOutputStream(path + File.separator + "create.sql");
                    B2Utils.copyStream(input, output);
                } catch (Exception e1) {
                    B2Protocol.getInstance().error(e1);
                    throw new Exception("SQL-Script " + createSQLStatements + " konnte nicht kopiert werden.");
                }
            }
        }

        //----------------------------------------------------------------------------------
        // Dumping
        //----------------------------------------------------------------------------------

        B2Protocol.getInstance().log(level, "Establishing connection to database...");
        Connection connection = sql.getConnection();
        int countTables = 0;
        try {
            boolean autoCommit = connection.getAutoCommit();
            // The PostgreSQL driver streams rows with a fetch size only when auto-commit is off,
            // so it is switched off for the export and restored in the finally below.
            if (autoCommit && sql.getDataBaseType().equals("PostgreSQL")) {
                connection.setAutoCommit(false);
            }

            try {
                List<TableInfo> selectorList1 = new ArrayList<>();
                B2Protocol.getInstance().log(level, "Obtaining list of tables...");

                SelectorList selList = selectorList;
                if (selList==null) {
                    List<String> tableNameList = null;
                    // With no selection, all tables of the connection's catalog and schema are
                    // exported, without filters or value changes.
                    selList = createSelectorList(sql,null, null, tableNameList);
                }
                for (Selector selector : selList.getAll()) {
                    selectorList1.add(new TableInfo(connection, selector));
                }
                countTables = selectorList1.size();

                //-----------------------------------------------------------------------------------------------------
                // Tabellenmetadaten rausschreiben
                //-----------------------------------------------------------------------------------------------------
                if (doMetadata) {
                    if (listener!=null)
                        listener.onProgress("Export Metadaten",0, countTables, 0, 0);
                    executeExportMetaData(connection, sql.getDataBaseType(), path, selectorList1);
                }

                // Tabellendaten nur, wenn angefordert
                if (!doData) return;

                int startCountTable = 0;
                XMLOutputFactory factory = XMLOutputFactory.newInstance();
                for (TableInfo table : selectorList1) {
                    int countRecords = 0;
                    // Counting costs an extra query per table, so it runs only when a listener
                    // wants progress; without one, countRecords stays 0.
                    if (listener!=null) {
                        countRecords = countRecords(connection,table,level);
                        B2Protocol.getInstance().log(level,"Tabelle: "+table.toString()+", "+countRecords+" Datensätze.");
                        listener.onProgress("Export Tabelle " + table.getTable(), startCountTable, countTables, 0, countRecords);
                        startCountTable++;
                    }
                    try (PreparedStatement ps = createSelectStatement(connection,table, level)) {
                        try {
                            // For MySQL and MariaDB, a fetch size of Integer.MIN_VALUE on a
                            // forward-only, read-only statement makes the driver stream rows
                            // instead of loading the whole table. Other drivers except Oracle get
                            // 100. A driver that refuses is only logged.
                            if (sql.getDataBaseType().equals("MySql") || sql.getDataBaseType().equals("MariaDB")) {
                                // Bei mySQL darf NUR auf TYPE_FORWARD_ONLY gesetzt werden.
                                ps.setFetchSize(Integer.MIN_VALUE);
                            } else if (sql.getDataBaseType().equals("Oracle")) {
                                // Oracle: Fetchsize des Treibers beibehalten
                            } else {
                                ps.setFetchSize(100);
                            }
                        } catch (Exception e) {
                            B2Protocol.getInstance().log(level, "setFetchSize not supported! Grund " + e.getMessage());
                        }
                        // The file name is table.toString() plus ".xml" in the export directory.
                        try (FileOutputStream out = new FileOutputStream(path + "/" + table.toString() + ".xml")) {
                            try (ResultSet rs = ps.executeQuery()) {
                                // The primary key columns are used only to make blob file names
                                // unique per row.
                                List<String> primaryKeyFields = table.getPrimaryKeys();
                                ResultSetMetaData metaData = rs.getMetaData();

                                // Column names and types are read once per table instead of per
                                // row.
                                List<String> columnNames = new ArrayList<>();
                                List<Integer> columnTypes = new ArrayList<>();
                                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                                    columnNames.add(metaData.getColumnName(i));
                                    columnTypes.add(metaData.getColumnType(i));
                                }

                                XMLStreamWriter writer = factory.createXMLStreamWriter(out, StandardCharsets.UTF_8.name());
                                try {
                                    writer.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
                                    writer.writeStartElement("tableData");
                                    // The table attributes on the root element describe the file;
                                    // import reads only its record elements.
                                    if (table.getCatalog() != null) writer.writeAttribute("TABLE_CAT", table.getCatalog());
                                    if (table.getSchema() != null) writer.writeAttribute("TABLE_SCHEM", table.getSchema());
                                    writer.writeAttribute("TABLE_NAME", table.getTable());
                                    int countTableRecords = 0;
                                    // rs.next() is evaluated first, so with a limit of 3 a fourth
                                    // row is fetched before the limit ends the loop. A limit of 0
                                    // writes no records, and a negative limit means no limit.
                                    while (rs.next() && (countTableRecords < table.getSelector().getMaxRecordCount() || table.getSelector().getMaxRecordCount() < 0)) {
                                        writer.writeStartElement("record");
                                        try {
                                            // BLOB-Felder schreibe ich nicht als "Attribut" in das XML sondern in Dateien.
                                            List<String> blobInFile = new ArrayList<>();
                                            // The prefix is the table name followed by each
                                            // primary key value and "_", in result-set column
                                            // order rather than key sequence.
                                            StringBuilder blobFilePrefix = new StringBuilder();
                                            blobFilePrefix.append(table.getTable()).append("_");

                                            for (int i = 0; i < columnNames.size(); i++) {
                                                String column = columnNames.get(i);
                                                int type = columnTypes.get(i);
                                                // Binary columns are written to their own files, and
                                                // the record gets the file name instead of the data.
                                                if (type == Types.BLOB
                                                        || type == Types.LONGVARBINARY
                                                        || type == Types.VARBINARY
                                                        || type == Types.BINARY) {
                                                    blobInFile.add(column);
                                                } else {
                                                    Object value;
                                                    if (type == Types.CLOB) {
                                                        value = rs.getString(column);
                                                    } else if (type == Types.TIMESTAMP) {
                                                        value = rs.getTimestamp(column);
                                                    } else {
                                                        value = rs.getObject(column);
                                                    }
                                                    // Änderung eines Spaltenwertes vor der Speicherung auf die Original-Daten
                                                    ColumnChangeValues ccv = table.getSelector().getColumnChangeValues();
                                                    // Change rules apply only to String values and can
                                                    // return a replacement of any type.
                                                    if (value instanceof String && ccv != null) {
                                                        Object val2 = ccv.getNewColumnValue(table.getTable(), column,(String) value);
                                                        if (val2 != null) value = val2;
                                                    }
                                                    // Null values are left out; on import a missing
                                                    // attribute is bound as NULL.
                                                    if (value == null) {
                                                        // skip
                                                    } else {
                                                        // The key value put into the prefix has control
                                                        // characters removed, exactly as written to the
                                                        // attribute.
                                                        String s = encode(value);
                                                        if (primaryKeyFields.contains(column)) {
                                                            blobFilePrefix.append(s);
                                                            blobFilePrefix.append("_");
                                                        }
                                                        writer.writeAttribute(column, s);
                                                    }
                                                }
                                            }
                                            // Without a primary key, the 0-based row number keeps
                                            // blob file names unique within the table.
                                            if (primaryKeyFields.isEmpty()) {
                                                blobFilePrefix.append(countTableRecords).append("_");
                                            }
                                            // Ref. BLOB
                                            for (String column : blobInFile) {
                                                // Blob file name is table, primary key values (or the
                                                // row number if the table has no primary key) and
                                                // column, joined by "_" and ending in ".dat". For
                                                // table "kunde" with key id=42 and blob column
                                                // "bild" this gives "kunde_42_bild.dat".
                                                StringBuilder blobFileName = new StringBuilder();
                                                blobFileName.append(blobFilePrefix);
                                                blobFileName.append(column).append(".dat");
                                                writer.writeAttribute(column, blobFileName.toString());
                                                // Accents are stripped only in the file system name,
                                                // while the attribute keeps the original. Import
                                                // strips them again in getBlobData, so both sides
                                                // point at the same file.
                                                File f = new File(path+"/"+StringUtils.stripAccents(blobFileName.toString()));
                                                // A NULL blob still produces a file, containing only
                                                // the header.
                                                createBlobFile(f,rs.getBytes(column));
                                            }
                                        } finally {
                                            // Ending the record in finally keeps the XML balanced
                                            // even when a column fails.
                                            writer.writeEndElement();
                                        }
                                        countTableRecords++;
                                        if (listener != null) {
                                            // With a listener, the last record reports 100% and
                                            // every 1000th record reports a percentage. For
                                            // example, record 2000 of 10000 reports 20%.
                                            if (countTableRecords == countRecords) {
                                                listener.onProgress("Export Tabelle " + table.getTable() + " (100%)",
                                                        startCountTable, countTables,countTableRecords,countRecords);
                                            } else if (countTableRecords % 1000 == 0) {
                                                listener.onProgress("Export Tabelle " + table.getTable() + " (" + (int) (((float) countTableRecords / (float) countRecords) * 100.0f) + "%)",
                                                        startCountTable, countTables,countTableRecords,countRecords);
                                            }
                                        }
                                        if (countTableRecords % 10000 == 0) {
                                            B2Protocol.getInstance().log(level, "Satz "+countTableRecords);
                                        }
                                        // An interrupt ends the current table after the record in
                                        // progress. The file is still closed properly, and the
                                        // next table is started.
                                        if (Thread.currentThread().isInterrupted()) break;
                                    }
                                } finally {
                                    // The root element and the document are closed even after an
                                    // error, so the file stays well-formed up to the last complete
                                    // record.
                                    writer.writeEndElement();
                                    writer.writeEndDocument();
                                    writer.close();
                                }
                            }
                        }
                    }
                }
            } finally {
                // Only when auto-commit was on and has been switched off (PostgreSQL) is the read
                // transaction committed and auto-commit turned back on.
                if (autoCommit && !connection.getAutoCommit()) {
                    connection.commit();
                    connection.setAutoCommit(true);
                }
            }
        } finally {
            sql.releaseConnection(connection);
            if (listener!=null) listener.onProgress("Export abgeschlossen." , 0, countTables, 0, 0);
        }
    }

    private static String encode(Object value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            // Solche Zeichen NIE wegwerfen:
            // tab 09
            // lf 10
            // cr 13
            if (c> 31 || c==9 || c==10 || c==13) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Builds a forward-only, read-only select of all columns of the quoted table, restricted by
     * the selector's filter map for the lowercased table name. Values of one column are ORed and
     * different columns are ANDed. For example, {status:[A,B], land:[DE]} gives "select * from T
     * where (status='A' or status='B') and (land='DE')". Single quotes are doubled, so O'Brien
     * becomes 'O''Brien'.
     */
    private static PreparedStatement createSelectStatement(Connection connection, TableInfo table, Level level) throws SQLException {
        String q = connection.getMetaData().getIdentifierQuoteString().trim();
        String query = "select * from " + table.getName(q);
        StringBuilder sql = new StringBuilder(query);
        List<Object> params = new ArrayList<>();
        boolean didWhere = false;
        if (table.getSelector() != null && table.getSelector().getColumnFilterValues() != null) {
            Map<String, List<String>> map = table.getSelector().getColumnFilterValues().getColumnMap(table.getTable().toLowerCase());
            if (map != null && !map.isEmpty()) {
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    if (!entry.getValue().isEmpty()) {
                        if (!didWhere) {
                            sql.append(" where ");
                            didWhere = true;
                        }
                        sql.append("(");
                        for (String value : entry.getValue()) {
                            sql.append(entry.getKey());
                            sql.append("='");
                            // Hochkommas im Wert verdoppeln
                            sql.append(StringUtils.replace(value, "'", "''"));
                            sql.append("'");
                            sql.append(" or ");
                        }
                        // Removing 4 characters drops the trailing " or "; the trim by 5 below
                        // drops the final " and ".
                        sql.setLength(sql.length() - 4);
                        sql.append(")");
                        sql.append(" and ");
                    }
                }
                if (didWhere) sql.setLength(sql.length() - 5);
            }
        }
        PreparedStatement ps = connection.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        int i = 1;
        for (Object o : params) {
            ps.setObject(i++, o);
        }
        return ps;
    }

    /**
     * Counts rows with the same WHERE clause as createSelectStatement, so the total matches the
     * rows the export reads before any record limit. A query that returns no row gives 0.
     */
    private static int countRecords(Connection connection, TableInfo table, Level level) throws SQLException {
        String q = connection.getMetaData().getIdentifierQuoteString().trim();
        String query = "select count(*) from " + table.getName(q);
        StringBuilder sql = new StringBuilder(query);
        List<Object> params = new ArrayList<>();
        boolean didWhere = false;
        if (table.getSelector() != null && table.getSelector().getColumnFilterValues() != null) {
            Map<String, List<String>> map = table.getSelector().getColumnFilterValues().getColumnMap(table.getTable().toLowerCase());
            if (map != null && !map.isEmpty()) {
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    if (!entry.getValue().isEmpty()) {
                        if (!didWhere) {
                            sql.append(" where ");
                            didWhere = true;
                        }
                        sql.append("(");
                        for (String value : entry.getValue()) {
                            sql.append(entry.getKey());
                            sql.append("='");
                            // Hochkommas im Wert verdoppeln
                            sql.append(StringUtils.replace(value, "'", "''"));
                            sql.append("'");
                            sql.append(" or ");
                        }
                        sql.setLength(sql.length() - 4);
                        sql.append(")");
                        sql.append(" and ");
                    }
                }
                if (didWhere) sql.setLength(sql.length() - 5);
            }
        }
        try (PreparedStatement ps = connection.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            int i = 1;
            for (Object o : params) {
                ps.setObject(i++, o);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
                else return 0;
            }
        }
    }

    /**
     * Writes the fixed header followed by the data, so getBlobData can recognise and strip it.
     * Null data gives a header-only file. An existing file is overwritten.
     */
    private static void createBlobFile(File f, byte[] data) throws IOException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(f))) {
            // Wegen Wiedererkennung schreibe ich hier immer den Header mit
            os.write("ixnovo!".getBytes(StandardCharsets.UTF_8));
            if (data != null) os.write(data);
            os.flush();
        }
    }

    /**
     * Writes .metadata.xml: a metadata root with database and driver attributes, then one table
     * element per TableInfo with its names, type, ColumnDescriptorList, PrimaryKey and IndexList.
     * Import reads TABLE_CAT, TABLE_SCHEM and TABLE_NAME plus the ColumnDescriptors;
     * createTablenameListFromMetadata reads TABLE_TYPE.
     */
    private static void executeExportMetaData(Connection connection ,String databaseType, String path,
            List<TableInfo> tableInfos) throws IOException, SQLException, XMLStreamException {
        try (OutputStream out = new FileOutputStream(path + File.separator + ".metadata.xml")) {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(out, StandardCharsets.UTF_8.name());
            try {
                DatabaseMetaData metaData = connection.getMetaData();

                writer.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
                writer.writeStartElement("metadata");
                // Appending "" turns a null result into the text "null", because writeAttribute
                // needs a value.
                writer.writeAttribute("databaseProductName", metaData.getDatabaseProductName()+"");
                writer.writeAttribute("databaseProductVersion", metaData.getDatabaseProductVersion()+"");
                writer.writeAttribute("driverName", metaData.getDriverName()+"");
                writer.writeAttribute("driverVersion", metaData.getDriverVersion()+"");
                writer.writeAttribute("URL", metaData.getURL()+"");

                // Tabellenweise Metadaten rausschreiben
                for (TableInfo tableInfo : tableInfos) {
                    B2Protocol.getInstance().info("Metadaten für Tabelle: "+tableInfo.getTable());
                    writer.writeStartElement("table");
                    try {
                        if (tableInfo.getCatalog() != null) writer.writeAttribute("TABLE_CAT", tableInfo.getCatalog());
                        if (tableInfo.getSchema() != null) writer.writeAttribute("TABLE_SCHEM", tableInfo.getSchema());
                        writer.writeAttribute("TABLE_NAME", tableInfo.getTable());
                        writer.writeAttribute("TABLE_TYPE", tableInfo.getType());
                        executeExportMetaDataColumnDescriptorList(connection, databaseType, writer,tableInfo);
                        executeExportMetaDataPrimaryKey(connection, writer,tableInfo);
                        executeExportMetaDataIndexInfo(connection, writer,tableInfo);
                    } finally {
                        // Closing the table element in finally keeps later tables nested correctly
                        // after a failure in one of the three lists.
                        writer.writeEndElement();
                    }
                }
            } finally {
                writer.writeEndElement();
                writer.writeEndDocument();
                writer.close();
            }
        }
    }

    /**
     * Writes one ColumnDescriptor per column: name, numeric JDBC type and type name, columnSize
     * (for character types only), decimalDigits (0 when absent), isNullable, and isAutoIncrement
     * (only when true). These are the attributes strict import reads. An isNullable other than
     * "YES" is treated as not nullable on import.
     */
    private static void executeExportMetaDataColumnDescriptorList(Connection connection,String databaseType, XMLStreamWriter writer,
            TableInfo tableInfo) throws SQLException, XMLStreamException {
        DatabaseMetaData dbmd = connection.getMetaData();
        writer.writeStartElement("ColumnDescriptorList");
        try {
            try (ResultSet columns = dbmd.getColumns(tableInfo.getCatalog(), tableInfo.getSchema(), tableInfo.getTable(), null)) {
                while (columns.next()) {
                    writer.writeStartElement("ColumnDescriptor");
                    try {
                        writer.writeAttribute("name", columns.getString("COLUMN_NAME"));
                        int dataType = columns.getInt("DATA_TYPE");
                        writer.writeAttribute("columnType", dataType + "");
                        writer.writeAttribute("columnTypeName", columns.getString("TYPE_NAME"));
                        if (dataType == Types.CHAR
                                || dataType == Types.VARCHAR
                                || dataType == Types.LONGVARCHAR) {
                            writer.writeAttribute("columnSize", columns.getString("COLUMN_SIZE"));
                        }
                        String v = columns.getString("DECIMAL_DIGITS");
                        if (v != null) writer.writeAttribute("decimalDigits", v);
                        else
                            writer.writeAttribute("decimalDigits", "0");
                        writer.writeAttribute("isNullable", columns.getString("IS_NULLABLE"));
                        if (isAutoIncrement(databaseType, columns)) {
                            // Nur, wenn "YES"
                            writer.writeAttribute("isAutoIncrement", "YES");
                        }
                    } finally {
                        writer.writeEndElement();
                    }
                }
            }
        } finally {
            writer.writeEndElement();
        }
    }

    /**
     * Writes the key name taken from the first result row and one key element per column with its
     * KEY_SEQ. A table without a primary key gets an empty PrimaryKey element with no name.
     * Objects.toString writes "null" when PK_NAME is absent.
     */
    private static void executeExportMetaDataPrimaryKey(Connection connection,XMLStreamWriter writer,
            TableInfo tableInfo) throws SQLException, XMLStreamException {
        writer.writeStartElement("PrimaryKey");
        try {
            try (ResultSet primaryKeys = connection.getMetaData().getPrimaryKeys(tableInfo.getCatalog(), tableInfo.getSchema(),
                    tableInfo.getTable());) {

                boolean hasNext = true;
                while (primaryKeys.next()) {
                    // The name attribute must be written before the first key child element,
                    // because attributes cannot follow child content in a stream writer.
                    if (hasNext) {
                        writer.writeAttribute("name", Objects.toString(primaryKeys.getString("PK_NAME")));
                        hasNext = false;
                    }
                    writer.writeStartElement("key");
                    try {
                        writer.writeAttribute("columnName", primaryKeys.getString("COLUMN_NAME"));
                        writer.writeAttribute("sequence", primaryKeys.getString("KEY_SEQ"));
                    } finally {
                        writer.writeEndElement();
                    }
                }
            }
        } finally {
            writer.writeEndElement();
        }
    }

    /**
     * Lists all indexes (unique=false) with approximate statistics allowed. Each result row
     * becomes an element whose attributes are the non-null values, named after the driver's result
     * columns.
     */
    private static void executeExportMetaDataIndexInfo(Connection connection,XMLStreamWriter writer,
            TableInfo tableInfo) throws SQLException, XMLStreamException {
        writer.writeStartElement("IndexList");
        try {
            try (ResultSet rs = connection.getMetaData().getIndexInfo(tableInfo.getCatalog(),
                    tableInfo.getSchema(), tableInfo.getTable(), false, true)) {
                List<String> columnNames = new ArrayList<>();
                ResultSetMetaData metaData= rs.getMetaData();
                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    columnNames.add(metaData.getColumnName(i+1));
                }
                while (rs.next()) {
                    writer.writeStartElement("element");
                    try {
                        for (int i = 0; i < columnNames.size(); i++) {
                            String column = columnNames.get(i);
                            String value = rs.getString(column);
                            if (value!=null) {
                                writer.writeAttribute(column,value);
                            }
                        }
                    } finally {
                        writer.writeEndElement();
                    }
                }
            }
        } finally {
            writer.writeEndElement();
        }
    }



    /**
     * Builds one unlimited (-1) selector per table name with the given filter and change rules. An
     * empty schema counts as no schema. With a null nameList the tables are read from the
     * database, and the sorted set of table types found there is handed to every selector. With a
     * given nameList that type array stays null.
     */
    public static SelectorList createSelectorList(AbstractSql sql,ColumnFilterValues columnFilterValues, ColumnChangeValues columnChangeValues,List<String> nameList) throws SQLException {
        String catalog = sql.getCatalog();
        String schema = sql.getSchema();
        if ("".equals(schema)) schema = null;
        String[] tableNames = null;
        if (nameList==null) {
            Set<String> set = new TreeSet<>();
            nameList = new ArrayList<>();
            Connection connection = sql.getConnection();
            try {
                try (ResultSet rs = connection.getMetaData().getTables(catalog, schema, null, null)) {
                    while (rs.next()) {
                        String type = rs.getString("TABLE_TYPE");
                        String s = rs.getString("TABLE_SCHEM");
                        String tableName = rs.getString("TABLE_NAME");


                        // The schema argument of getTables is a LIKE pattern, so rows from other
                        // schemas that match the pattern are dropped by this exact comparison.
                        if (schema!=null && !schema.equals(s)) continue;
                        // Synonyme, Aliase, Systemtabellen, Views und Indizes ausblenden
                        if (type==null ||
                                type.equals("SYNONYM") ||
                                type.equals("ALIAS") ||
                                type.equals("SYSTEM TABLE") ||
                                type.equals("VIEW") ||
                                type.equals("INDEX")
                        ) {
                            continue;
                        }
                        set.add(type);
                        nameList.add(tableName);
                    }
                }
            } finally {
                // The connection is released even when reading the table list fails.
                sql.releaseConnection(connection);
            }
            tableNames = set.toArray(new String[0]);
        }
        SelectorList list = new SelectorList();
        for (String tableName : nameList) {
            list.add(catalog, schema, tableName, tableNames, columnFilterValues, columnChangeValues, -1);
        }
        return list;
    }

    @SneakyThrows
    public static List<String> createTablenameListFromMetadata(String fileName) {
        List<String> nameList = new ArrayList<>();
        SAXBuilder sax = new SAXBuilder();
        // Keine externen Entitäten auflösen
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        org.jdom2.Document d = sax.build(fileName);
        Element root = d.getRootElement();
        List<Element> tables = root.getChildren("table");
        for (Object o : tables) {
            // getChildren already returns elements; the check just guards the cast.
            if (! (o instanceof Element)) continue;
            Element table = (Element) o;
            org.jdom2.Attribute type = table.getAttribute("TABLE_TYPE");
            if (type != null) {
                if (type.getValue().equals("TABLE")) {
                    org.jdom2.Attribute attribute = table.getAttribute("TABLE_NAME");
                    if (attribute != null) {
                        nameList.add(attribute.getValue());
                    }
                }
            }
        }
        return nameList;
    }
}
