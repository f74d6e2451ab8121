/*
 * Keys a building by a mandant/Haushalt key and a 10-wide gebaeude item. getMandant and getBucKr
 * read manHH's mandant and haushalt items directly, and setKey consumes only value[0], so a call
 * with no arguments throws ArrayIndexOutOfBoundsException.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaGebaeudePKey extends B3DataGroupItem implements CacheableData {
    
    public DtaMandantPKey manHH = new DtaMandantPKey();
    public B2DataElementKeyItem gebaeude = new B2DataElementKeyItem(10);
    
    {
        registerItems(true);
    }
    
    // CacheableData =========================================================
    public String getMandant() { return manHH.mandant.toInternalString(); }
    public String getBucKr() { return manHH.haushalt.toInternalString(); }
    public String[] getKey() {
        String[] key = new String[] { gebaeude.toInternalString() };
        return key;
    }
    public void setMandant( String value ) { manHH.setMandant(value); };
    public void setBucKr( String value ) { manHH.setBucKr(value); }
    public void setKey( String ...value ) { gebaeude.fromInternalString(value[0]); }
}
