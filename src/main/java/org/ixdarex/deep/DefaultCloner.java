/*
 * Picks how to copy a value from its type: arrays and collections go to their dedicated cloners,
 * while other application classes are rebuilt field by field through reflection. The clones map
 * ties the calls together, mapping each source object to its copy. A value seen before therefore
 * returns the same copy, and cloneBean records the new instance before copying fields. Enums,
 * primitives and classes in the java., javax., sun. and com.sun. packages are returned unchanged.
 */
package org.ixdarex.deep;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class DefaultCloner extends DeepCloner {

	@Override
	@SuppressWarnings("unchecked")
	public Object doclone(Object object, Class type, Map clones) throws IllegalAccessException, InstantiationException {
		if (object == null) {
			return null;
		}
		if (type == null) {
			type = object.getClass();
		}

        // Lookup uses the key equality of whatever Map the caller passes in, so that map decides
        // whether equal but distinct objects share one copy.
        if (clones.containsKey(object)) {
            return clones.get(object);
        }

		// Container copies are recorded only after their delegate returns, once all their elements
		// have been copied.
		if (type.isArray()) {
			Object newInstance = arrayCloner.doclone(object, type, clones);
			clones.put(object, newInstance);
			return newInstance;
		} else if (type.isEnum()) {
			// Enum constants are single instances, so the original is returned.
			return object;
        } else if (List.class.isAssignableFrom(type)) {
            Object newInstance = listCloner.doclone(object, type, clones);
            clones.put(object, newInstance);
            return newInstance;
        } else if (Set.class.isAssignableFrom(type)) {
            Object newInstance = setCloner.doclone(object, type, clones);
            clones.put(object, newInstance);
            return newInstance;
        } else if (Map.class.isAssignableFrom(type)) {
            Object newInstance = mapCloner.doclone(object, type, clones);
            clones.put(object, newInstance);
            return newInstance;
        } else if (Queue.class.isAssignableFrom(type)) {
            Object newInstance = queueCloner.doclone(object, type, clones);
            clones.put(object, newInstance);
            return newInstance;
        } else if (Collection.class.isAssignableFrom(type)) {
            // A type naming only Collection says nothing of the kind; the object itself decides.
            Object newInstance = (object instanceof Set ? setCloner : object instanceof Queue ? queueCloner : listCloner).doclone(object, type, clones);
            clones.put(object, newInstance);
            return newInstance;
		} else if (type.getName().startsWith("java.") || type.getName().startsWith("javax.")
				|| type.getName().startsWith("sun.") || type.getName().startsWith("com.sun.")) {
			// Platform classes such as String or Integer are shared rather than copied.
			return object;
		} else if (type.isPrimitive()) {
			return object;
		}
		return cloneBean(object, type, clones);
	}

	/**
	 * Needs a no-argument constructor that newInstance can call. It registers the copy before
	 * touching fields, so a field leading back to this object receives the new instance. It then
	 * copies declared fields from type up through each superclass, stopping at Object.
	 */
	protected Object cloneBean(Object object, Class type, Map clones) throws IllegalAccessException, InstantiationException {
		Object newInstance = type.newInstance();
		clones.put(object, newInstance);
		while (type != null && !type.isInterface() && type != Object.class) {
			cloneFields(object, newInstance, type, clones);
			type = type.getSuperclass();
		}
		return newInstance;
	}

	protected void cloneFields(Object object, Object newInstance, Class type, Map clones) throws IllegalAccessException,
			InstantiationException {
		Field[] fields = type.getDeclaredFields();
		for (Field field : fields) {
			// Static fields belong to the class, not to the instance being copied.
			if ((field.getModifiers() & Modifier.STATIC) == Modifier.STATIC) {
				continue;
			}
			// Private fields cannot be read or written without this.
			field.setAccessible(true);
			Object value = field.get(object);
			if (value == null) {
				field.set(newInstance, value);
			} else {
				// The value's runtime class decides which cloner handles it.
				field.set(newInstance, doclone(value, value.getClass(), clones));
			}
		}
	}
	
}
