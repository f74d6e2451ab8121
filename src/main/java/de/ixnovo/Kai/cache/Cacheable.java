package de.ixnovo.Kai.cache;

import de.ixnovo.Kai.cache.cacheFilter.CacheFilterModes;
import de.ixnovo.Kai.data.CacheableData;

import java.util.List;
import java.util.Map;

/**
 * Interface für Caches.
 *
 * @param <C> Type of the cachable entity
 * @param <P> the parent key
 * @param <K> Type of cacheable's key
 */
public interface Cacheable<C extends CacheableData, P extends CacheableData, K extends CacheableData> {

	/**
	 * Anzahl der Elemente unterhalb des Elternkeys
	 * 
	 * @param parentKey
	 * @param like
	 * @param filterModes
	 * @return number of elements w.g. the filter contraints
	 */
	public int size(P parentKey, String like, List<CacheFilterModes> filterModes);

	/**
	 * Anzahl der Elemente unterhalb des Elternkeys
	 * 
	 * @param parentKey
	 * @param like
	 * @param filterModes
	 * @return number of elements w.g. the filter contraints
	 */
	public int size(P parentKey, String like, CacheFilterModes... filterModes);

	/**
	 * Anzahl der Elemente unterhalb des Elternkeys
	 * 
	 * @param parentKey
	 * @param filterModes
	 * @return number of elements w.g. the filter contraints
	 */
	public int size(P parentKey, List<CacheFilterModes> filterModes);

	/**
	 * Anzahl der Elemente unterhalb des Elternkeys
	 * 
	 * @param parentKey
	 * @param filterModes
	 * @return number of elements w.g. the filter contraints
	 */
	public int size(P parentKey, CacheFilterModes... filterModes);

	/**
	 * Holt ein Element aus dem Cache.
	 * 
	 * @param key
	 * @return cacheable instance or null
	 */
	C get(K key);

	/**
	 * Liefert alle Elemente unterhalb des Elternkeys zurück.
	 * 
	 * Falls der Cache nicht mit Daten gefüllt ist, dann sollen die Daten vom
	 * Server geholt werden.
	 * 
	 * @param parentKey
	 * @param like        LIKE filter string or null
	 * @param filterModes maybe null or modes that are used for filtering and
	 *                    sorting
	 * @return map with elements w.r.t. all filter and like constraints
	 */
	Map<String, C> getAll(P parentKey, String like, List<CacheFilterModes> filterModes);

	/**
	 * Liefert alle Elemente unterhalb des Elternkeys zurück.
	 * 
	 * @param parentKey
	 * @param like
	 * @param filterModes
	 * @return map with elements w.r.t. all filter and like constraints
	 */
	Map<String, C> getAll(P parentKey, String like, CacheFilterModes... filterModes);

	/**
	 * Liefert alle Elemente unterhalb des Elternkeys zurück.
	 * 
	 * @param parentKey
	 * @param filterModes
	 * @return map with elements w.r.t. all filter and like constraints
	 */
	Map<String, C> getAll(P parentKey, List<CacheFilterModes> filterModes);

	/**
	 * Liefert alle Elemente unterhalb des Elternkeys zurück.
	 * 
	 * @param parentKey
	 * @param filterModes
	 * @return map with elements w.r.t. all filter and like constraints
	 */
	Map<String, C> getAll(P parentKey, CacheFilterModes... filterModes);

	/**
	 * Persists a cacheable to an external resource
	 * 
	 * @param e
	 * @return the resp. persisted entity
	 */
	public C insert(C e);

	/**
	 * Updates a cacheable
	 * 
	 * @param e
	 * @return the resp. persisted entity
	 */
	public C update(C e);

	/**
	 * Deletes a cacheable
	 * 
	 * @param key
	 * @return the deleted entity
	 */
	public C delete(K key);

	/**
	 * Refresht den cache, d.h. löschen und neu laden
	 */
	public void refresh();

	/**
	 * Liefert die Version des Caches
	 * 
	 * @return cacheVersion
	 */
	public int getCacheVersion();

	/**
	 * Setzt die Version des Caches
	 */
	public void setCacheVersion(int i);

	/**
	 * Erlaubt dem CacheManager einen Listener zu installieren.
	 * 
	 * @param listener
	 */
	public void registerCacheUpdateListener(ICacheUpdateListener listener);
}
