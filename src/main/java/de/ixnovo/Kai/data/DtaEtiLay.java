/*
 * Combines a label-layout key with its data group, and every CacheableData call goes to pKey,
 * whose key array is [etityp, etilay]. It registers with registerItems(true), and toString trims
 * bezeichnung's getContent() rather than its toString().
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaEtiLay extends B3DataGroupItem implements CacheableData {
    
    public DtaEtiLayPKey pKey = new DtaEtiLayPKey();
    public DtaEtiLayData data = new DtaEtiLayData();
    
    {
        registerItems(true);
    }

    @Override
    public String toString() {
        return data.bezeichnung.getContent().trim();
    }
    
    // CacheableData =========================================================
    public String getMandant() { return pKey.getMandant(); }
    public String getBucKr() { return pKey.getBucKr(); }
    public String[] getKey() { return pKey.getKey(); }
    public void setMandant( String s ) { pKey.setMandant(s); };
    public void setBucKr( String s ) { pKey.setBucKr(s); }
    public void setKey( String ...args ) { pKey.setKey(args); }
}
