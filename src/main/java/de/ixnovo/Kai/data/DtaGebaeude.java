/*
 * Holds a building's key and data groups. Mandant, BucKr and the one-element key [gebaeude] are
 * all read and written through pKey, and toString returns the data group's bezeichnung trimmed.
 * The same key class is nested inside DtaEtagePKey.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaGebaeude extends B3DataGroupItem implements CacheableData {
    
    public DtaGebaeudePKey pKey = new DtaGebaeudePKey();
    public DtaGebaeudeData data = new DtaGebaeudeData();
    
    {
        registerItems();
    }
    
    @Override
    public String toString() {
        return data.bezeichnung.toString().trim();
    }
    
    // CacheableData =========================================================
    public String getBucKr() { return pKey.getBucKr(); }
    public String getMandant() { return pKey.getMandant(); }
    public String[] getKey() { return pKey.getKey(); }
    public void setBucKr(String value) { pKey.setBucKr(value); }
    public void setKey(String... value) { pKey.setKey(value); }
    public void setMandant(String value) { pKey.setMandant(value); }
}
