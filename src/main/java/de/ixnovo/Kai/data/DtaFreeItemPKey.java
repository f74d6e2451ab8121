/*
 * Keys a free item under a type hierarchy: DtaUTypePKey nests a main-type key holding manHH and
 * haupttyp and adds untertyp, and this class adds an 8-wide name. Mandant and BucKr are therefore
 * reached through typeKey.hauptTypeKey.manHH.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaFreeItemPKey extends B3DataGroupItem implements CacheableData {
    
    public DtaUTypePKey typeKey = new DtaUTypePKey();
    public B2DataElementKeyItem name = new B2DataElementKeyItem(8);
    
    {
        registerItems(true);
    }
    
    // CacheableData =========================================================
    public String getBucKr() { return typeKey.hauptTypeKey.manHH.haushalt.toInternalString(); }
    public String getMandant() { return typeKey.hauptTypeKey.manHH.mandant.toInternalString(); }
    public String[] getKey() {
        String[] key = new String[] {
            typeKey.hauptTypeKey.haupttyp.toInternalString(),
            typeKey.untertyp.toInternalString(),
            name.toInternalString()
        };
        return key;
    }
    public void setBucKr(String s) { typeKey.hauptTypeKey.manHH.setBucKr(s); }
    public void setMandant(String s) { typeKey.hauptTypeKey.manHH.setMandant(s); }
    /**
     * Takes [haupttyp, untertyp, name] in the order getKey returns them. With only two entries,
     * both type parts are written before args[2] throws ArrayIndexOutOfBoundsException.
     */
    public void setKey(String... args) {
        typeKey.hauptTypeKey.haupttyp.fromInternalString(args[0]);
        typeKey.untertyp.fromInternalString(args[1]);
        name.fromInternalString(args[2]);
    }
}
