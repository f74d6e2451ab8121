/*
 * Holds the parameters for selecting one table: where to look for it, which table types to accept,
 * the filter and change rules for its columns and a record limit. SelectorList.add constructs it,
 * and TableInfo reads it when it resolves the concrete table.
 */
package de.ixnovo.halloServer.dump;

public class Selector {
    private final int recordCount;
    /**
     * The catalog has no getter and is used only in toString.
     */
    private final String catalog;
    private final String schemaPattern;
    private final String tableName;
    private final String[] types;
    private final ColumnFilterValues columnValues;
    private final ColumnChangeValues columnChangeValues;

    public Selector(String catalog, String schemaPattern, String tableName,
                    String[] types, ColumnFilterValues columnValues, ColumnChangeValues columnChangeValues, int recordCount) {
        this.recordCount = recordCount;
        this.catalog = catalog;
        this.schemaPattern = schemaPattern;
        this.tableName = tableName;
        this.types = types;
        this.columnValues = columnValues;
        this.columnChangeValues = columnChangeValues;
    }

    public String getSchemaPattern() {
        return this.schemaPattern;
    }

    public String getTableName() {
        return this.tableName;
    }

    public String[] getTypes() {
        return this.types;
    }

    public int getMaxRecordCount() {
        return this.recordCount;
    }

    public ColumnFilterValues getColumnFilterValues() {
        return this.columnValues;
    }

    public ColumnChangeValues getColumnChangeValues() {
        return this.columnChangeValues;
    }

    public String toString() {
        // For types {"TABLE"}, a null catalog, schema "hr" and table "emp" this prints "[TABLE]:
        // null.hr.emp".
        return java.util.Arrays.toString(this.types) + ": " + this.catalog + "." + this.schemaPattern + "." + this.tableName;
    }
}
