/*
 * Pairs a Gang key with its data group and forwards each CacheableData call to pKey, which gives a
 * key array of [abinummer, gangnr]. It does not override toString, and it calls registerItems
 * without an argument.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaGang extends B3DataGroupItem implements CacheableData {
    
    public DtaGangPKey pKey = new DtaGangPKey();
    public DtaGangData data = new DtaGangData();
    
    {
        registerItems();
    }
    
    // CacheableData =========================================================
    public String getBucKr() { return pKey.getBucKr(); }
    public String getMandant() { return pKey.getMandant(); }
    public String[] getKey() { return pKey.getKey(); }
    public void setBucKr(String s) { pKey.setBucKr(s); }
    public void setKey(String... args) { pKey.setKey(args); }
    public void setMandant(String s) { pKey.setMandant(s); }    
}
