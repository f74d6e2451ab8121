package org.ixdarex.deep;

import java.util.IdentityHashMap;
import java.util.Map;

import org.ixdarex.CloneException;

/**
 * Base of the deep cloners; beans go to the bean cloner, which hands arrays and collections to the
 * cloners below. The clones map is keyed by identity, so equal but distinct objects stay distinct.
 */
public abstract class DeepCloner {

	protected static final DeepCloner beanCloner = new HibernateBeanCloner();
	protected static final DeepCloner arrayCloner = new ArrayCloner();
	protected static final DeepCloner listCloner = new ListCloner();
	protected static final DeepCloner setCloner = new SetCloner();
	protected static final DeepCloner mapCloner = new MapCloner();
	protected static final DeepCloner queueCloner = new QueueCloner();

	protected abstract Object doclone(Object object, Class type, Map clones) throws IllegalAccessException, InstantiationException;

	public static Object deepClone(Object object, Class type) {
		try {
			return beanCloner.doclone(object, type, new IdentityHashMap());
		} catch (IllegalAccessException | InstantiationException e) {
			throw new CloneException("deepClone " + type, e);
		}
	}
}
