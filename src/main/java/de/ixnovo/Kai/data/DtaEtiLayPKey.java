/*
 * Keys a label layout under a label type: the nested DtaEtiTypPKey supplies mandant, Haushalt and
 * etityp, and a 20-wide string item adds etilay. getKey flattens this into [etityp, etilay]
 * without mandant or BucKr, which are reached through the nested manHH.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaEtiLayPKey extends B3DataGroupItem implements CacheableData {
    
    public DtaEtiTypPKey etiTypPKey = new DtaEtiTypPKey();
    public B2DataElementStringItem etilay = new B2DataElementStringItem(20);
    
    {
        registerItems(true);
    }
    
    // CacheableData =========================================================
    public String getMandant() { return etiTypPKey.manHH.mandant.toInternalString(); }
    public String getBucKr() { return etiTypPKey.manHH.haushalt.toInternalString(); }
    public String[] getKey() {
        String[] key = new String[] {
            etiTypPKey.etityp.toInternalString(),
            etilay.toInternalString()
        };
        return key;
    }
    public void setMandant( String s ) { etiTypPKey.manHH.setMandant(s); };
    public void setBucKr( String s ) { etiTypPKey.manHH.setBucKr(s); }
    /**
     * args[0] is written into the nested etityp and args[1] into etilay, mirroring getKey's order.
     * With a one-entry array, etityp is already set when args[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setKey( String ...args ) {
        etiTypPKey.etityp.fromInternalString(args[0]);
        etilay.fromInternalString(args[1]);
    }
}
