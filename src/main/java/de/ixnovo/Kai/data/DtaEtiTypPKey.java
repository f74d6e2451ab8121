/*
 * Forms the root key for label types: a mandant/Haushalt key plus a 20-wide string item, etityp.
 * The layout and position keys nest this object, so their mandant and BucKr accessors end up
 * reading and writing this manHH. getKey returns a one-element array.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaEtiTypPKey extends B3DataGroupItem implements CacheableData {
    
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementStringItem etityp = new B2DataElementStringItem(20);
    
    {
        registerItems(true);
    }
    
    // CacheableData =========================================================
    public String getMandant() { return manHH.mandant.toInternalString(); }
    public String getBucKr() { return manHH.haushalt.toInternalString(); }
    public String[] getKey() {
        String[] key = new String[] { etityp.toInternalString() };
        return key;
    }
    public void setMandant( String s ) { manHH.setMandant(s); };
    public void setBucKr( String s ) { manHH.setBucKr(s); }
    /**
     * Only args[0] is used, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    public void setKey( String ...args ) { etityp.fromInternalString(args[0]); }
}
