/*
 * Holds a free item's key and data groups, and the CacheableData accessors simply forward to pKey,
 * so the reported key is [haupttyp, untertyp, name]. toString shows the data group's bezeichnung
 * with the surrounding whitespace trimmed.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaFreeItem extends B3DataGroupItem implements CacheableData {
    
    public DtaFreeItemPKey pKey = new DtaFreeItemPKey();
    public DtaFreeItemData data = new DtaFreeItemData();
    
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
    public void setBucKr(String s) { pKey.setBucKr(s); }
    public void setKey(String... args) { pKey.setKey(args); }
    public void setMandant(String s) { pKey.setMandant(s); }
}
