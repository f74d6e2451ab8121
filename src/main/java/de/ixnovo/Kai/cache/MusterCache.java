package de.ixnovo.Kai.cache;

/**
 * Name des Muster-Caches: Der Server führt dessen Version unter "MusterCache", und der
 * CacheManager legt die Muster unter dieser Klasse ab (CacheManager.getCache(MusterCache.class, 0)).
 */
public final class MusterCache {
	private MusterCache() {
	}
}
