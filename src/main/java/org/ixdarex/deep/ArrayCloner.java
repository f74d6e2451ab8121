/*
 * Builds a new array of the same component type and length, then fills each slot with the copy
 * beanCloner returns for the matching element, passing the shared clones map along.
 */
package org.ixdarex.deep;

import java.lang.reflect.Array;
import java.util.Map;

public class ArrayCloner extends DeepCloner {
	
	@Override
	@SuppressWarnings("unchecked")
	public Object doclone(Object object, Class type, Map clones) throws IllegalAccessException, InstantiationException {
		if (!type.isArray()) {
			throw new IllegalArgumentException("The argument is not an array.");
		}
		int length = Array.getLength(object);
		Class componentType = type.getComponentType();
		Object newInstance = Array.newInstance(componentType, length);

		for (int i = 0; i < length; i++){
            Object value = Array.get(object, i);
            // Null elements and primitive components keep the component type; any other element
            // uses its runtime class, so a subclass stored in an Object[] is handled as itself.
            Class valueType = (value == null || componentType.isPrimitive()) ? componentType : value.getClass();
            Array.set(newInstance, i, beanCloner.doclone(value, valueType, clones));
        }
		return newInstance;
	}

}
