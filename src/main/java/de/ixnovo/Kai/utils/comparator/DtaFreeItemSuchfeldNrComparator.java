/*
 * Orders DtaFreeItem objects by the compare string of their data.suchfeldnr value, using one
 * shared instance handed out by getInstance; the Object overload casts both arguments and passes
 * them to the typed overload.
 */
package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.data.DtaFreeItem;

import java.util.Comparator;

public class DtaFreeItemSuchfeldNrComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        DtaFreeItem inv1 = (DtaFreeItem)o1;
        DtaFreeItem inv2 = (DtaFreeItem)o2;
        return compare(inv1,inv2);
    }

    private DtaFreeItemSuchfeldNrComparator() {}

    public int compare(DtaFreeItem inv1,DtaFreeItem inv2) {
        return inv1.data.suchfeldnr.toCompareString().compareTo(inv2.data.suchfeldnr.toCompareString());
    }

    private static DtaFreeItemSuchfeldNrComparator instance;
    /**
     * Synchronized so that concurrent first calls cannot create two instances; every later call
     * returns the same object.
     */
    public static synchronized DtaFreeItemSuchfeldNrComparator getInstance() {
        if (instance == null) instance = new DtaFreeItemSuchfeldNrComparator();
        return instance;
    }
}
