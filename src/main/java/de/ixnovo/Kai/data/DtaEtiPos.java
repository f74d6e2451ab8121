/*
 * Pairs a label-position key with its data group and forwards each CacheableData call to pKey, so
 * the key array it reports has four parts: etityp, etilay, xpos and ypos.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaEtiPos extends B3DataGroupItem implements CacheableData {
    
    public DtaEtiPosPKey pKey = new DtaEtiPosPKey();
    public DtaEtiPosData data = new DtaEtiPosData();
    
    {
        registerItems(true);
    }
    
    // CacheableData =========================================================
    public String getMandant() { return pKey.getMandant(); }
    public String getBucKr() { return pKey.getBucKr(); }
    public String[] getKey() { return pKey.getKey(); }
    public void setMandant( String s ) { pKey.setMandant(s); };
    public void setBucKr( String s ) { pKey.setBucKr(s); }
    public void setKey( String ...args ) { pKey.setKey(args); }
}
