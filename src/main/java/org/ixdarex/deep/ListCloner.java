package org.ixdarex.deep;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListCloner extends DeepCloner {

	@Override
	@SuppressWarnings("unchecked")
	public Object doclone(Object object, Class type, Map clones) throws IllegalAccessException, InstantiationException {
		if (!(object instanceof List)) {
			throw new IllegalArgumentException("Object is not a list.");
		}
		List list = (List) object;

		// A list becomes an ArrayList unless the type needs its own list class (if that class can be
		// instantiated); element order is kept.
		List newInstance;
		try {
			newInstance = (type == null || type.isAssignableFrom(ArrayList.class)) ? new ArrayList() : (List) object.getClass().newInstance();
		} catch (Exception e) {
			newInstance = new ArrayList();
		}

		for (Object o : list){
            // A null type makes each element dispatch on its runtime class.
            newInstance.add(beanCloner.doclone(o, null, clones));
        }
		return newInstance;
	}

}
