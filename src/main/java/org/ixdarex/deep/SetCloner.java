package org.ixdarex.deep;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SetCloner extends DeepCloner {

	@Override
	@SuppressWarnings("unchecked")
	public Object doclone(Object object, Class type, Map clones) throws IllegalAccessException, InstantiationException {
		if (!(object instanceof Set)) {
			throw new IllegalArgumentException("Object is not a Set.");
		}
		Set set = (Set) object;
		// A sorted set becomes a TreeSet with the same comparator; every other set becomes a HashSet, so any insertion order is lost.
		Set newInstance = (set instanceof SortedSet) ? new TreeSet(((SortedSet) set).comparator()) : new HashSet();
        for (Object o : set){
            newInstance.add(beanCloner.doclone(o, null, clones));
        }
		return newInstance;
	}

}
