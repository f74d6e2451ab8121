/*
 * Holds at most one old-to-new value replacement per table and column, keyed first by table name
 * and then by column name; add stores or overwrites an entry and getNewColumnValue looks it up and
 * decides whether the replacement applies.
 */
package de.ixnovo.halloServer.dump;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ColumnChangeValues {
    private Map tableMap = new HashMap();

    public ColumnChangeValues() {
    }

    public void add(String tabelle, String spalte, String alt, String neu) {
        Map columnMap = (Map) this.tableMap.get(tabelle);
        if (columnMap == null) {
            columnMap = new LinkedHashMap();
            this.tableMap.put(tabelle, columnMap);
        }

        columnMap.put(spalte, new ColumnChangeValue(alt, neu));
    }

    public String getNewColumnValue(String tableName, String columnName, String checkValue) {
        ColumnChangeValue columnChangeValue = this.getColumnValue(tableName, columnName);
        // Returns the new value only if the stored old value equals checkValue and the new value
        // differs from it; e.g. after add("t","status","A","B"), checking "A" gives "B", while
        // checking "B" or an unknown column gives null.
        return columnChangeValue != null && columnChangeValue.oldValue.equals(checkValue) && !columnChangeValue.newValue.equals(checkValue) ? columnChangeValue.newValue : null;
    }

    private ColumnChangeValue getColumnValue(String tableName, String columnName) {
        Map columnMap = (Map) this.tableMap.get(tableName);
        return columnMap != null ? (ColumnChangeValue) columnMap.get(columnName.toLowerCase()) : null;
    }

    private class ColumnChangeValue {
        private final String oldValue;
        private final String newValue;

        private ColumnChangeValue(String alt, String neu) {
            this.oldValue = alt;
            this.newValue = neu;
        }
    }
}
