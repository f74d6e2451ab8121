/*
 * Holds a floor's key and data groups and passes every CacheableData call straight to pKey, so its
 * key array is [gebaeude, etage]. toString gives the data group's bezeichnung with the surrounding
 * whitespace removed.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaEtage extends B3DataGroupItem implements CacheableData {
    
    public DtaEtagePKey pKey = new DtaEtagePKey();
    public DtaEtageData data = new DtaEtageData();
    
    {
        registerItems();
    }
    
    @Override
    public String toString() {
        return data.bezeichnung.toString().trim();
    }    
    
    // CacheableData =========================================================
    public String getMandant() { return pKey.getMandant(); }
    public String getBucKr() { return pKey.getBucKr(); }
    public String[] getKey() { return pKey.getKey(); }
    public void setMandant( String s ) { pKey.setMandant(s); };
    public void setBucKr( String s ) { pKey.setBucKr(s); }
    public void setKey( String ...args ) { pKey.setKey(args); }
}
