/*
 * Keys a position on a label layout: the nested DtaEtiLayPKey contributes mandant, Haushalt,
 * etityp and etilay, and two 4-wide integer items add xpos and ypos. Mandant and BucKr reach two
 * levels down to etiTypPKey.manHH, and getKey and setKey share one fixed order of four strings.
 */
package de.ixnovo.Kai.data;

import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B3DataGroupItem;

public class DtaEtiPosPKey extends B3DataGroupItem implements CacheableData {
    
    public DtaEtiLayPKey etiLayPKey = new DtaEtiLayPKey();
    public B2DataElementIntegerItem xpos = new B2DataElementIntegerItem(4);
    public B2DataElementIntegerItem ypos = new B2DataElementIntegerItem(4);
    
    {
        registerItems(true);
    }
    
    // CacheableData =========================================================
    public String getMandant() { return etiLayPKey.etiTypPKey.manHH.mandant.toInternalString(); }
    public String getBucKr() { return etiLayPKey.etiTypPKey.manHH.haushalt.toInternalString(); }
    public String[] getKey() {
        String[] key = new String[] {
            etiLayPKey.etiTypPKey.etityp.toInternalString(),
            etiLayPKey.etilay.toInternalString(),
            xpos.toInternalString(),
            ypos.toInternalString()
        };
        return key;
    }
    public void setMandant( String s ) { etiLayPKey.etiTypPKey.manHH.setMandant(s); };
    public void setBucKr( String s ) { etiLayPKey.etiTypPKey.manHH.setBucKr(s); }
    /**
     * Reads exactly indices 0 to 3 in getKey's order, so passing y before x would set the wrong
     * coordinates. An array of fewer than four entries throws ArrayIndexOutOfBoundsException only
     * after the earlier fields have already been written.
     */
    public void setKey( String ...args ) {
        etiLayPKey.etiTypPKey.etityp.fromInternalString(args[0]);
        etiLayPKey.etilay.fromInternalString(args[1]);
        xpos.fromInternalString(args[2]);
        ypos.fromInternalString(args[3]);
    }
}
