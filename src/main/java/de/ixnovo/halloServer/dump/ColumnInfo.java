/*
 * Immutable record of one table column's metadata. The constructor fills it once and getters read
 * it; there are no setters.
 */
package de.ixnovo.halloServer.dump;

/**
 * Beschreibung einer Tabellenspalte aus den Metadaten der Datenbank.
 */
public class ColumnInfo {
    private final String tableName;
    private final String columnName;
    private final int type;
    private final int size;
    private final boolean nullable;
    private final boolean autoIncrement;
    private final int digits;

    /**
     * Stores the arguments unchanged and checks none of them, so size and digits are exactly what
     * the caller passed.
     */
    public ColumnInfo(String tableName, String columnName, int type, int size, boolean nullable, boolean autoIncrement, int digits) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.type = type;
        this.size = size;
        this.nullable = nullable;
        this.autoIncrement = autoIncrement;
        this.digits = digits;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public int getDigits() {
        return digits;
    }
}
