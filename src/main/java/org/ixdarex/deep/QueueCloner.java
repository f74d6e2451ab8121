/*
 * Copies any Queue into a new LinkedList in the source's iteration order, passing each element to
 * beanCloner. The source's own queue class and ordering rules, such as a PriorityQueue comparator,
 * are not carried over.
 */
package org.ixdarex.deep;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class QueueCloner extends DeepCloner {

	@Override
	@SuppressWarnings("unchecked")
	protected Object doclone(Object object, Class type, Map clones) throws IllegalAccessException, InstantiationException {
		if (!(object instanceof Queue)) {
			throw new IllegalArgumentException("Object is not a queue.");
		}
		Collection queue = (Queue) object;
		Queue newInstance = new LinkedList();
		for (Object o : queue){
            newInstance.add(beanCloner.doclone(o, null, clones));
        }
		return newInstance;
	}

}
