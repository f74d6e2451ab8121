/*
 * Base for chained cache filters: filter applies the subclass's filterInternal, then passes that
 * result to the next filter, if any, so each filter sees only what earlier ones kept.
 */
package de.ixnovo.Kai.cache.cacheFilter;

import de.ixnovo.Kai.data.CacheableData;

import java.util.Map;

/**
 *
 * @param <C> Typ der gecachten Daten
 */
public abstract class AbstractCacheFilter<C extends CacheableData>
implements CacheFilter<C> {
	private CacheFilter<C> nextFilter;
	public AbstractCacheFilter(CacheFilter<C> nextFilter) {
		this.nextFilter = nextFilter;
	} 
	
	@Override
	public Map<String, C> filter(Map<String, C> map) {
		Map<String, C> ret;
		ret= filterInternal(map);
		if(nextFilter!=null)
			ret= nextFilter.filter(ret);
		return ret;
	}
	protected abstract Map<String, C> filterInternal(Map<String, C> map);
	
	
	
	
}
