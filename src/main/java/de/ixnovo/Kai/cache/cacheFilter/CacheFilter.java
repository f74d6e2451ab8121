package de.ixnovo.Kai.cache.cacheFilter;

import de.ixnovo.Kai.data.CacheableData;

import java.util.Map;

/**
 * Filtert die Einträge eines Caches; Filter werden über AbstractCacheFilter verkettet.
 *
 * @param <C> Typ der gecachten Daten
 */
public interface CacheFilter<C extends CacheableData> {
	Map<String, C> filter(Map<String, C> map);
}
