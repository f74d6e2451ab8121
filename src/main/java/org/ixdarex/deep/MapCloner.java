package org.ixdarex.deep;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapCloner extends DeepCloner {

	@Override
	@SuppressWarnings("unchecked")
	protected Object doclone(Object object, Class type, Map clones) throws IllegalAccessException, InstantiationException {
		if (!(object instanceof Map)) {
			throw new IllegalArgumentException("Object is not a Map");
		}
		Map map = (Map) object;
		// The result is always a HashMap, so the source map's class and ordering are lost.
		Map newInstance = new HashMap();

		Set<Map.Entry<Object, Object>> entrySet = map.entrySet();
        for (Map.Entry<Object, Object> entry : entrySet){
            // Keys and values are cloned separately, each by its runtime class.
            newInstance.put(beanCloner.doclone(entry.getKey(), null, clones), beanCloner.doclone(entry.getValue(), null, clones));
        }
		return newInstance;
	}

}
