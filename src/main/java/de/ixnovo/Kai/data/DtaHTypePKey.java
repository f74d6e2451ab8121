/*
 * Keys a main type by a mandant/Haushalt key plus a 3-wide haupttyp key item. getBucKr maps to the
 * haushalt part and getKey returns just [haupttyp]. setKey reads args[0] only and throws
 * ArrayIndexOutOfBoundsException when called with no arguments.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaHTypePKey extends B3DataGroupItem implements CacheableData {
    
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem haupttyp = new B2DataElementKeyItem(3);
    
   {
        registerItems(true);
    }
    
    // CacheableData =========================================================
    public String getMandant() { return manHH.mandant.toInternalString(); }
    public String getBucKr() { return manHH.haushalt.toInternalString(); }
    public String[] getKey() {
        String[] key = new String[] { haupttyp.toInternalString() };
        return key;
    }
    public void setMandant( String s ) { manHH.setMandant(s); };
    public void setBucKr( String s ) { manHH.setBucKr(s); }
    public void setKey( String ...args ) { haupttyp.fromInternalString(args[0]); }    
}
