/*
 * Receives progress counts for the current table and its records.
 */
package de.ixnovo.halloServer.dump;

public interface DBDumpListener {

    void onProgress(String tableName, int tableNumber, int tableCount, int recordNumber, int recordCount);
}
