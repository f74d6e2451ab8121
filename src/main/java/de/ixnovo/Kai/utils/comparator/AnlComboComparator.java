/*
 * Orders keys by the strings the constructor's map holds for them, not by the keys themselves; the
 * Object overload casts both arguments to String and passes them to the typed overload.
 */
package de.ixnovo.Kai.utils.comparator;

import java.util.Comparator;
import java.util.Map;

public class AnlComboComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        String s1 = (String)o1;
        String s2 = (String)o2;
        return compare(s1,s2);
    }

    private Map origMap = null;

    public AnlComboComparator(Map origMap) {
        this.origMap = origMap;
    }

    public int compare(String o1,String o2) {
        String s1 = (String)origMap.get(o1);
        String s2 = (String)origMap.get(o2);
        if (s1 != null && s2 != null) return s1.compareTo(s2);
        return -1;
    }

}
