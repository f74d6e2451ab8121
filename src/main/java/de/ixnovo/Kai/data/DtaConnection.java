/*
 * Pairs a connection's key group (pKey) with its data group and answers every CacheableData call
 * by forwarding to pKey, so mandant, BucKr and key all live in the key object.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaConnection extends B3DataGroupItem implements CacheableData {
    
    public DtaConnectionPKey pKey = new DtaConnectionPKey();
    public DtaConnectionData data = new DtaConnectionData();
    
    {
        // Runs after the field initializers above, so pKey and data are already built when
        // registerItems is called.
        registerItems();
    }

    @Override
    public String toString() {
        return data.bezeichnung.toString().trim();
    }    
    
    // CacheableData =========================================================
    public String getMandant() { return pKey.getMandant(); }
    public String getBucKr() { return pKey.getBucKr(); }
    public String[] getKey() { return pKey.getKey();
    }
    public void setMandant( String s ) { pKey.setMandant(s); };
    public void setBucKr( String s ) { pKey.setBucKr(s); }
    public void setKey( String ...args ) { pKey.setKey(args); }
}
