/*
 * Filter options read by CacheFilterFactory; asString joins the names of EXTENDEDVIEW and FLAT
 * without a separator, so both give "EXTENDEDVIEWFLAT" and a null list gives "".
 */
package de.ixnovo.Kai.cache.cacheFilter;

import java.util.List;

public enum CacheFilterModes {
    EXTENDEDVIEW, EXTINHERIT, FLAT;

    public static String asString(List<CacheFilterModes> l) {
        StringBuffer s = new StringBuffer();
        if (l != null) {
            if (l.contains(CacheFilterModes.EXTENDEDVIEW)) {
                s.append("EXTENDEDVIEW");
            }
            if (l.contains(CacheFilterModes.FLAT)) {
                s.append("FLAT");
            }
        }
        return s.toString();
    }
}
