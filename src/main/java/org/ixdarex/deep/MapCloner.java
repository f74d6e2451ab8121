/*
 * Copies a map into a new map, passing every key and every value to beanCloner with a null type
 * and the shared clones map. Keys are copied too, so the result's lookups depend on the copied
 * keys' equality and hashing.
 */
package org.ixdarex.deep;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class MapCloner extends DeepCloner {

	@Override
	@SuppressWarnings("unchecked")
	protected Object doclone(Object object, Class type, Map clones) throws IllegalAccessException, InstantiationException {
		if (!(object instanceof Map)) {
			throw new IllegalArgumentException("Object is not a Map");
		}
		Map map = (Map) object;
		// The result has the source map's class where it can be instantiated, otherwise a TreeMap or HashMap.
		Map newInstance = newMap(map);

		Set<Map.Entry<Object, Object>> entrySet = map.entrySet();
        for (Map.Entry<Object, Object> entry : entrySet){
            newInstance.put(beanCloner.doclone(entry.getKey(), null, clones), beanCloner.doclone(entry.getValue(), null, clones));
        }
		return newInstance;
	}

	@SuppressWarnings("unchecked")
	private static Map newMap(Map map) {
		// An exact TreeMap is built directly so its comparator carries over. For example, a
		// reverse-order map stays reverse-ordered, which a no-argument constructor would lose.
		if (map.getClass() == TreeMap.class) {
			return new TreeMap(((SortedMap) map).comparator());
		}
		try {
			return map.getClass().newInstance();
		} catch (Exception e) {
			// The source class could not be instantiated. A sorted map still keeps its comparator
			// in a TreeMap, and any other map becomes a HashMap.
			if (map instanceof SortedMap) {
				return new TreeMap(((SortedMap) map).comparator());
			}
			return new HashMap();
		}
	}

}
