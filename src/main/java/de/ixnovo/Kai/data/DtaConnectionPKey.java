/*
 * Keys a connection by a mandant/Haushalt key plus an 8-wide name key item. getBucKr reads the
 * haushalt part, and getKey returns only the name, because mandant and BucKr travel through their
 * own accessors.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaConnectionPKey extends B3DataGroupItem implements CacheableData {
    
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem name = new B2DataElementKeyItem(8);
    
    {
        registerItems(true);
    }
    
    // CacheableData =========================================================
    public String getMandant() { return manHH.mandant.toInternalString(); }
    public String getBucKr() { return manHH.haushalt.toInternalString(); }
    public String[] getKey() {
        String[] key = new String[] { name.toInternalString() };
        return key;
    }
    public void setMandant( String s ) { manHH.setMandant(s); };
    public void setBucKr( String s ) { manHH.setBucKr(s); }
    /**
     * Only args[0] is read: an empty array throws ArrayIndexOutOfBoundsException, and any extra
     * entries are ignored.
     */
    public void setKey( String ...args ) { name.fromInternalString(args[0]); }    
}
