package org.ixdarex.deep;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SetCloner extends DeepCloner {

	@Override
	@SuppressWarnings("unchecked")
	public Object doclone(Object object, Class type, Map clones) throws IllegalAccessException, InstantiationException {
		if (!(object instanceof Set)) {
			throw new IllegalArgumentException("Object is not a Set.");
		}
		Set set = (Set) object;
		// Every set becomes a HashSet, so any sorting or insertion order is lost.
		Set newInstance = new HashSet();
        for (Object o : set){
            newInstance.add(beanCloner.doclone(o, null, clones));
        }
		return newInstance;
	}

}
