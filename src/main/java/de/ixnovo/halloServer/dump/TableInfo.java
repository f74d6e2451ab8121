/*
 * Resolves a Selector to one concrete table through JDBC metadata and records that table's
 * catalog, schema, name, type and primary key columns. The constructor starts from the
 * connection's current catalog and schema, searches the tables, keeps the single match and then
 * queries the primary keys of that match. getName and toString build a qualified name from
 * whichever parts are non-empty.
 */
package de.ixnovo.halloServer.dump;

import de.ixnovo.Basics.B2Protocol;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableInfo {
    private final Selector selector;
    private String catalog;
    private String schema;
    private String table;
    private String type;
    private List primaryKeyList;

    public TableInfo(Connection connection, Selector selector) throws Exception {
        this.selector = selector;
        this.catalog = connection.getCatalog();
        this.schema = connection.getSchema();
        // An empty schema is turned into null, which JDBC metadata treats as not narrowing the
        // search by schema.
        if ("".equals(this.schema)) {
            this.schema = null;
        }

        this.table = null;
        DatabaseMetaData metaData = connection.getMetaData();
        // The name is converted to the case in which the database stores identifiers; for
        // mixed-case storage it stays null, which matches every table name, and the loop below
        // then compares names ignoring case.
        String searchTableName = null;
        if (metaData.storesLowerCaseIdentifiers()) {
            searchTableName = selector.getTableName().toLowerCase();
        } else if (metaData.storesUpperCaseIdentifiers()) {
            searchTableName = selector.getTableName().toUpperCase();
        }

        ResultSet rs = metaData.getTables(this.catalog, this.schema, searchTableName, selector.getTypes());

        try {
            while (rs.next()) {
                String type = rs.getString("TABLE_TYPE");
                String catalog = rs.getString("TABLE_CAT");
                String schema = rs.getString("TABLE_SCHEM");
                String table = rs.getString("TABLE_NAME");
                // A row counts as a match only if its type is neither SYNONYM nor INDEX, its
                // schema equals the selector's schema when one is given, and its name equals the
                // selector's table name, all compared ignoring case.
                if (type != null && !type.equals("SYNONYM") && !type.equals("INDEX")) {
                    if (selector.getSchemaPattern() == null || selector.getSchemaPattern().equalsIgnoreCase(schema)) {
                        if (selector.getTableName().equalsIgnoreCase(table)) {
                            // A second match would make the table ambiguous, so the constructor
                            // fails here instead of keeping the last one.
                            if (this.table != null) {
                                throw new RuntimeException("Tabellen-ID nicht eindeutig: " + selector.toString());
                            }

                            // The match overwrites the connection's catalog and schema, so the
                            // primary key query below uses the table's own values.
                            this.catalog = catalog;
                            this.schema = schema;
                            this.table = table;
                            this.type = type;
                        }
                    }
                }
            }

            B2Protocol.getInstance().warning("Selector: " + selector.toString());
            B2Protocol.getInstance().warning("Result  : " + this.type + ": " + this.catalog + "." + this.schema + "." + this.table);
            // With no match, table is still null and the constructor fails here; the message then
            // shows only the catalog and schema.
            if (this.table == null) {
                throw new Exception("Keine Informationen zu Tabelle " + this.toString() + " verfügbar.");
            }
        } catch (Throwable e) {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }

            throw e;
        }

        rs.close();

        rs = metaData.getPrimaryKeys(this.catalog, this.schema, this.table);

        try {
            this.primaryKeyList = new ArrayList();

            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                this.primaryKeyList.add(columnName);
            }
        } catch (Throwable e) {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }

            throw e;
        }

        rs.close();

    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getTable() {
        return this.table;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Callers get a read-only view of the list built in the constructor.
     */
    public List getPrimaryKeys() {
        return Collections.unmodifiableList(this.primaryKeyList);
    }

    public Selector getSelector() {
        return this.selector;
    }

    /**
     * Wraps each non-empty part in the quote string c and joins the parts with dots; e.g. with c
     * as a double quote, a null catalog, schema hr and table emp it gives "hr"."emp".
     */
    public String getName(String c) {
        StringBuffer sb = new StringBuffer();
        if (this.catalog != null && !this.catalog.isEmpty()) {
            sb.append(c);
            sb.append(this.catalog);
            sb.append(c);
            sb.append(".");
        }

        if (this.schema != null && !this.schema.isEmpty()) {
            sb.append(c);
            sb.append(this.schema);
            sb.append(c);
            sb.append(".");
        }

        if (this.table != null && !this.table.isEmpty()) {
            sb.append(c);
            sb.append(this.table);
            sb.append(c);
        }

        return sb.toString();
    }

    public String toString() {
        return this.getName("");
    }
}
