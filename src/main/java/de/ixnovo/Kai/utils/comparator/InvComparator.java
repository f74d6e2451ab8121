/*
 * Orders DtaInv objects by the compare string of pKey.nummer; because it is Serializable, it can
 * be serialized along with a sorted collection that uses it.
 */
package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaInv;

import java.io.Serializable;
import java.util.Comparator;

public class InvComparator implements Comparator, Serializable {

    public int compare(Object o1, Object o2) {
        DtaInv inv1 = (DtaInv)o1;
        DtaInv inv2 = (DtaInv)o2;
        return compare(inv1,inv2);
    }

    public int compare(DtaInv inv1,DtaInv inv2) {
        return inv1.pKey.nummer.toCompareString().compareTo(inv2.pKey.nummer.toCompareString());
    }

}
