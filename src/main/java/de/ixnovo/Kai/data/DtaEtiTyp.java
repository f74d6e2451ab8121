/*
 * Combines a label-type key with its data group, and every CacheableData method delegates to pKey,
 * whose key array holds the single etityp string. toString returns data.bezeichnung.getContent()
 * with leading and trailing whitespace removed by String.trim.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaEtiTyp extends B3DataGroupItem implements CacheableData {
    
    public DtaEtiTypPKey pKey = new DtaEtiTypPKey();
    public DtaEtiTypData data = new DtaEtiTypData();
    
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
