package de.ixnovo.Kai.cache.cacheFilter;

import de.ixnovo.Kai.data.CacheableData;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Es geht darum, dass die Keys des Cache als Liste mit den parents angegeben werden.
 * Das heißt der 'parent' Datensatz wird hier nicht selbst erfasst.
 * 
 * Somit nehme ich an, dass alle Cacheeinträge einer bestimmten Gruppe Untereinträge
 * des parents sind, wenn deren Key beim kompletten Parent anfängt.
 */
public class ParentCacheFilter<C extends CacheableData> extends AbstractCacheFilter<C> {
    private String[] key; // Schlüssel der übergeordneten Daten
    private String mandant;

    public ParentCacheFilter(CacheableData parent, CacheFilter<C> nextFilter) {
        super(nextFilter);
        mandant = parent.getMandant();
        key = parent.getKey();
    }

    /**
     * Keeps entries of the same mandant whose key starts with the whole parent key and is strictly
     * longer. Parent [M,H] matches [M,H,X] but not [M,H].
     */
    @Override
    protected Map<String, C> filterInternal(Map<String, C> map) {
        Map<String, C> ret = new TreeMap<>();
        for (Map.Entry<String, C> entry : map.entrySet()) {
            C v = entry.getValue();

            // Hat der Eintrag den gleichen Manadnten?
            if(mandant.equals(v.getMandant())) {
                String[] k = v.getKey();
                // Liegt der Eintrag unterhalb des parents?
                if (k.length > key.length) {
                    // Only the first key.length parts are compared, so entries at any deeper level
                    // pass.
                    String[] a = new String[key.length];
                    System.arraycopy(k, 0, a, 0, key.length);
                    if (Arrays.equals(key, a)) {
                        ret.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return ret;
    }
}
