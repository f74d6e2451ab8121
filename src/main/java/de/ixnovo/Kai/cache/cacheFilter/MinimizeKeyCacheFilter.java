package de.ixnovo.Kai.cache.cacheFilter;

import de.ixnovo.Kai.data.CacheableData;

import java.util.Map;
import java.util.TreeMap;

/**
 * Verkürzt die Schlüssel der Einträge auf die Teile unterhalb des Parents.
 * 
 * Ergeben mehrere Einträge denselben verkürzten Schlüssel und unterscheidet sich
 * ihr Returnwert von toString(), so wird für diesen Schlüssel null gespeichert.
 * 
 * @param <C>
 */
public class MinimizeKeyCacheFilter<C extends CacheableData>
extends AbstractCacheFilter<C> {
	
	private CacheableData parent;
	
	public MinimizeKeyCacheFilter(CacheableData parent) {
		super(null);
		this.parent = parent;
	}         
	
	@Override
	protected Map<String, C> filterInternal(Map<String, C> map) {
		Map<String, C> ret = new TreeMap<>();
		
		for (Map.Entry<String, C> entry : map.entrySet()) {
			C value = entry.getValue();
			
			// Schlüsselteile unterhalb des Parents zusammensetzen
			String[] key = value.getKey();
			StringBuffer s = new StringBuffer();
			// Key parts up to the parent's key length are dropped. For example, a parent key of
			// length 2 and [a,b,c,d] give "cd".
			for (int i = parent.getKey().length; i < key.length; i++) {
				s.append(key[i]);
			}
			
			C oldValue = ret.get(s.toString());
			// If the shortened key is already taken with a different toString, the slot is set to
			// null. A later entry sees null and leaves it null.
			if (ret.containsKey(s.toString()) && (oldValue == null || !oldValue.toString().equals(value.toString()))) {
				ret.put(s.toString(), null);
			} else {
				ret.put(s.toString(), value);
			}
		}
		
		return ret;
	}
	
}
