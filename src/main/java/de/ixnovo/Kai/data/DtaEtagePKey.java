/*
 * Identifies a floor by nesting a building key, which carries mandant, Haushalt and gebaeude, and
 * adding a 4-wide etage item. Mandant and BucKr are read from and written to the nested building
 * key's manHH, while the key array holds the building first, then the floor.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaEtagePKey extends B3DataGroupItem implements CacheableData {
    
    public DtaGebaeudePKey gebaeudeKey = new DtaGebaeudePKey();
    public B2DataElementKeyItem etage = new B2DataElementKeyItem(4);
    
    {
        registerItems(true);
    }
    
    // CacheableData =========================================================
    public String getMandant() { return gebaeudeKey.manHH.mandant.toInternalString(); }
    public String getBucKr() { return gebaeudeKey.manHH.haushalt.toInternalString(); }
    public String[] getKey() {
        String[] key = new String[] { gebaeudeKey.gebaeude.toInternalString(), etage.toInternalString() };
        return key;
    }
    public void setMandant( String s ) { gebaeudeKey.manHH.setMandant(s); };
    public void setBucKr( String s ) { gebaeudeKey.manHH.setBucKr(s); }
    /**
     * Takes args in getKey's order: args[0] goes to the nested gebaeude and args[1] to etage.
     * Fewer than two entries throw ArrayIndexOutOfBoundsException.
     */
    public void setKey( String ...args ) {
    	gebaeudeKey.gebaeude.fromInternalString(args[0]);
    	etage.fromInternalString(args[1]);
    }
}
