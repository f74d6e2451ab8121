/*
 * Collects, per table and column, a list of values that mark rows to be filtered; add appends
 * values and checkValueMustFiltered tests a value against the list for the exact table and column
 * names given.
 */
package de.ixnovo.halloServer.dump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ColumnFilterValues {
    private Map tableMap = new HashMap();

    public ColumnFilterValues() {
    }

    public void add(String tabelle, String spalte, String wert) {
        // Null values are rejected with a RuntimeException, so every stored list holds only
        // non-null strings.
        if (wert == null) {
            throw new RuntimeException("Filter (hier Spalte '" + spalte + "') mit null werden nicht unterstüzt!");
        }
        Map columnMap = (Map) tableMap.get(tabelle);
        if (columnMap == null) {
            columnMap = new LinkedHashMap();
            tableMap.put(tabelle, columnMap);
        }
        List valueList = (List) columnMap.get(spalte);
        if (valueList == null) {
            valueList = new ArrayList();
            columnMap.put(spalte, valueList);
        }
        valueList.add(wert);
    }

    private List getValueList(String tableName, String columnName) {
        Map columnMap = (Map) tableMap.get(tableName);
        return columnMap != null ? (List) columnMap.get(columnName) : null;
    }

    public Map getColumnMap(String tableName) {
        Map columnMap = (Map) tableMap.get(tableName);
        // Returns the stored inner map itself, so changes made by the caller reach this object; an
        // unknown table yields a new empty map.
        return columnMap != null ? columnMap : new HashMap();
    }

    public boolean checkValueMustFiltered(String tableName, String columnName, String value) {
        List valueList = getValueList(tableName, columnName);
        if (valueList != null) {
            // Matching uses equals, so case matters; a table or column with no values gives false.
            return valueList.contains(value);
        }
        return false;
    }

}
