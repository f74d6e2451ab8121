/*
 * Translates the content flags of a maintenance package into a DBDump SelectorList of table names.
 * Each flag that is set adds a fixed group of tables, in the order of the checks below. Every
 * entry shares the database's catalog and schema and receives the same column filter and column
 * change values. If no flag is set, the list is empty. The import tasklet calls this twice: first
 * without change values to collect table names, then with the mandant renaming for the actual
 * import.
 */
package de.ixnovo.Kai.server.batch.wartungspaket;

import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.dump.ColumnChangeValues;
import de.ixnovo.halloServer.dump.ColumnFilterValues;
import de.ixnovo.halloServer.dump.SelectorList;

import java.sql.SQLException;

public class WartungspaketSelector {

    /**
     * Only the catalog and schema of sql are read; sql is not queried for table existence. Both
     * cfv and ccv may be null and are passed unchanged to every entry.
     */
    public static SelectorList createSelectorList(AbstractSql sql, Wartungspaket wp, ColumnFilterValues cfv, ColumnChangeValues ccv) throws SQLException {
        String catalog = sql.getCatalog();
        String schema = sql.getSchema();

        final SelectorList selectorList = new SelectorList();
        // Master data includes the mandanten and buchungskreise tables. The tasklet clears
        // connection columns in buchungskreise after import when the package requests it.
        if(wp.isFlagStammdaten()) {
            selectorList.add(catalog, schema, "anltab", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "anltabfields", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "bereich", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "connections", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "documenttemplate", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "documenttemplatedata", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "etagen", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "etilay", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "etipos", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "etityp", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "freeitemsdef", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "gebaeude", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "haupttypen", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "layoutdef", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "mandanten", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "buchungskreise", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "mengeneinheit", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "orgeinheit", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "raeume", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "rubrik", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "tabellen", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "untertypen", null, cfv, ccv, -1);
        }
        if(wp.isFlagInventare()) {
            selectorList.add(catalog, schema, "bewcolvalue", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "bewegungen", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "inventar", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "inventarfremd", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "stapel", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "suchfelder", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "suchkriterien", null, cfv, ccv, -1);
        }
        // When this flag is off, the tasklet removes the target mandant's photos after import
        // instead of importing them.
        if(wp.isFlagFotos()) {
            selectorList.add(catalog, schema, "inventarfoto", null, cfv, ccv, -1);
        }
        if(wp.isFlagHistorie()) {
            selectorList.add(catalog, schema, "hisdetail", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "historie", null, cfv, ccv, -1);
        }
        // When this flag is off, the tasklet removes the target mandant's inventories after import
        // instead of importing them.
        if(wp.isFlagInventuren()) {
            selectorList.add(catalog, schema, "abibereich", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "abistamm", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "ergebnisliste", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "gangliste", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "inventartmp", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "inventarfototmp", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "raumliste", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "zaehlliste", null, cfv, ccv, -1);
        }
        if(wp.isFlagEreignisprotokoll()) {
            selectorList.add(catalog, schema, "journal", null, cfv, ccv, -1);
            selectorList.add(catalog, schema, "journaldetail", null, cfv, ccv, -1);
        }
        if(wp.isFlagBenutzer()) {
            selectorList.add(catalog, schema, "benutzer", null, cfv, ccv, -1);
        }
        if(wp.isFlagBerechtigungen()) {
            selectorList.add(catalog, schema, "permissions", null, cfv, ccv, -1);
        }

        return selectorList;
    }

}
