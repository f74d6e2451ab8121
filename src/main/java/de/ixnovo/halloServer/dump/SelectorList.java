/*
 * Registers selectors under a case-insensitive catalog.schema.table key, refuses duplicates and
 * returns the selectors in insertion order through getAll.
 */
package de.ixnovo.halloServer.dump;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelectorList {
    private Map<String, Selector> selectors = new LinkedHashMap<>();

    public SelectorList() {
    }

    /**
     * Null parts become empty and the whole key is lowercased, so (null, "HR", "Emp") gives
     * ".hr.emp" and keys that differ only in case collide.
     */
    private String createKey(String catalog, String schemaPattern, String tableName) {
        StringBuilder sb = new StringBuilder();
        if (catalog != null) {
            sb.append(catalog);
        }
        sb.append(".");
        if (schemaPattern != null) {
            sb.append(schemaPattern);
        }
        sb.append(".");
        if (tableName != null) {
            sb.append(tableName);
        }
        return sb.toString().toLowerCase();
    }

    public Selector get(String catalog, String schemaPattern, String tableName) {
        return (Selector) this.selectors.get(this.createKey(catalog, schemaPattern, tableName));
    }

    public Collection<Selector> getAll() {
        // Returns the live values view of the map, so later adds show up in it.
        return this.selectors.values();
    }

    public Selector add(String catalog, String schemaPattern, String tableName, String[] tableTypes, ColumnFilterValues columnFilterValues, ColumnChangeValues columnChangeValues, int recordCount) {
        String key = this.createKey(catalog, schemaPattern, tableName);
        // A second add for the same key, in any letter case, throws instead of replacing the first
        // selector.
        if (this.selectors.containsKey(key)) {
            throw new RuntimeException("Selector für  " + key + " bereits vorhanden.");
        } else {
            Selector selector = new Selector(catalog, schemaPattern, tableName, tableTypes, columnFilterValues, columnChangeValues, recordCount);
            this.selectors.put(key, selector);
            return selector;
        }
    }
}
