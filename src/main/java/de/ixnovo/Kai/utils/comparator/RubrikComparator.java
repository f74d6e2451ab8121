/*
 * Orders DtaRubrik objects by the sort key Methods.getRubrikSortKey builds for the sort type given
 * at construction, comparing the keys with surrounding whitespace removed.
 */
package de.ixnovo.Kai.utils.comparator;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.DtaRubrik;

import java.util.Comparator;

public class RubrikComparator implements Comparator  {

    public int compare(Object o1, Object o2) {
        DtaRubrik rubrik1 = (DtaRubrik)o1;
        DtaRubrik rubrik2 = (DtaRubrik)o2;
        return compare(rubrik1,rubrik2);
    }

    private String sortType = null;

    public RubrikComparator(String sortType) {
        this.sortType = sortType;
    }

    public int compare(DtaRubrik r1,DtaRubrik r2) {
        // sortType is trimmed on every call and must not be null, or trim throws a
        // NullPointerException.
        String s1 = Methods.getRubrikSortKey(r1,sortType.trim());
        String s2 = Methods.getRubrikSortKey(r2,sortType.trim());
        return s1.trim().compareTo(s2.trim());
    }

}
