package de.ixnovo.Kai.cache.cacheFilter;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.data.CacheableData;

import java.util.Map;
import java.util.TreeMap;

/**
 * Lässt nur Cache-Einträge durch, deren Haushalt dem gewählten Haushalt entspricht
 * oder mit ihm in einer Vererbungsbeziehung steht.
 */
public class InheritedFilter<C extends CacheableData>
extends AbstractCacheFilter<C>
{
	
	private String stopBucKr;
	
	public InheritedFilter(CacheableData parent	// Daten des übergeordneten Entity
			, String stopBucKr ,	// Haushalt auf welchem die Auflistung endet
			CacheFilter<C> nextFilter) {
		super(nextFilter);
		this.stopBucKr = stopBucKr;
	}
	
	/**
	 * An entry passes if its BucKr equals stopBucKr or inherits from it in either direction. Both
	 * argument orders of checkHaushaltIsInherit are tried. Keys stay unchanged in a new sorted
	 * map.
	 */
	@Override
	protected Map<String, C> filterInternal(Map<String, C> map) {
		Map<String, C> ret = new TreeMap<>();
		for (Map.Entry<String, C> entry : map.entrySet()) {
			C value = entry.getValue();
			if (value.getBucKr().equals(stopBucKr)
					|| Methods.checkHaushaltIsInherit(value.getBucKr(), stopBucKr)
					|| Methods.checkHaushaltIsInherit(stopBucKr, value.getBucKr())
			) {
				ret.put(entry.getKey(), entry.getValue());
			}
		}
		return ret;
	}
}
