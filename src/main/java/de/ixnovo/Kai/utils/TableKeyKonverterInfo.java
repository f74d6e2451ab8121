package de.ixnovo.Kai.utils;

import java.util.Map;

/**
 * Verwaltet eine Tabelle, in der mehrere Keys (Tabellenschlüssel) zusammen gefasst sind. Die Beschreibung enthält
 * den Namen der Weiterverarbeitungs-Tabelle, eine Destination-Class, ein Regelwerk für die Konvertierung der Keys
 * und die Position des Keys.
 */
public class TableKeyKonverterInfo {
  private String sqlTableName;
  private Class destinationClass;
  private Map converterRules;
  private boolean mitVaeter;
  private int keyPos;
  private String beforeKey;
  private String tableKey;

  public TableKeyKonverterInfo(String sqlTableName, String tableKey, int keyPos, String beforeKey, Class destinationClass, Map converterRules, boolean mitVaeter) {

    this.sqlTableName = sqlTableName;
    this.destinationClass = destinationClass;
    this.converterRules = converterRules;
    this.mitVaeter = mitVaeter;
    this.keyPos = keyPos;
    this.beforeKey = beforeKey;
    this.tableKey = tableKey;
  }

  /**
   * This is the position passed to the constructor, returned unchanged.
   */
  public int getKeyPos() {
    return keyPos;
  }

  public String getDefaultValueTable() {
    // The default-value table name is the table key plus "-X". For example, key "KST" gives
    // "KST-X".
    return tableKey+"-X";
  }
}
