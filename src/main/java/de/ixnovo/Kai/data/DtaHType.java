/*
 * Holds a main type's key and data groups, and all CacheableData calls go through pKey, whose key
 * array is the single haupttyp string. toString yields the data group's bezeichnung without the
 * surrounding whitespace.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaHType extends B3DataGroupItem implements CacheableData {
    
    public DtaHTypePKey pKey = new DtaHTypePKey();
    public DtaHTypeData data = new DtaHTypeData();
    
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
