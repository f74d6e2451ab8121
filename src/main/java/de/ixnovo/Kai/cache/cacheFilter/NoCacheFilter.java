package de.ixnovo.Kai.cache.cacheFilter;

import de.ixnovo.Kai.data.CacheableData;

import java.util.Map;

/**
 * There is no filter used, just this class to pass data through.
 *
 * @param <C>
 */
public class NoCacheFilter<C extends CacheableData> extends AbstractCacheFilter<C> {
    public NoCacheFilter(CacheFilter<C> nextFilter) {
        super(nextFilter);
    }

    /**
     * Returns the same map instance, so the next filter gets the caller's map itself.
     */
    @Override
    protected Map<String, C> filterInternal(Map<String, C> map) { return map; }
}
