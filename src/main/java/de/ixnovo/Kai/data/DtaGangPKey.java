/*
 * Builds on the key of a DtaAbiStamm record by adding a 3-wide gangnr key item, constructed with
 * extra formatting arguments. Mandant and BucKr go through manHH's own getMandant and getBucKr
 * rather than its fields.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaGangPKey extends B3DataGroupItem implements CacheableData {

    public DtaAbiStammPKey abikey = new DtaAbiStammPKey();
    public B2DataElementKeyItem gangnr = new B2DataElementKeyItem(3, '9', '0', 0, false);
    
    {
        registerItems(true);
    }
    
    // CacheableData =========================================================
    public String getBucKr() { return abikey.manHH.getBucKr(); }
    public String getMandant() { return abikey.manHH.getMandant(); }
    public String[] getKey() { 
        String[] key = new String[] {
            abikey.abinummer.toInternalString(),
            gangnr.toInternalString()
        };
        return key;
    }
    public void setBucKr(String s) { abikey.manHH.setBucKr(s); }
    /**
     * args[0] sets abinummer in the nested abikey and args[1] sets gangnr, matching getKey. A
     * one-entry array writes abinummer and then throws ArrayIndexOutOfBoundsException.
     */
    public void setKey(String... args) {
        abikey.abinummer.fromInternalString(args[0]);
        gangnr.fromInternalString(args[1]);
    }
    public void setMandant(String s) { abikey.manHH.setMandant(s); }
}
