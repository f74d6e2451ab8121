/*
 * Static entry point that passes an object and its type straight to DeepCloner.deepClone.
 */
package org.ixdarex;

import org.ixdarex.deep.DeepCloner;

/**
 * Helper class for clones
 * 
 */
public abstract class Cloner {

	public static Object deepClone(Object object, Class type) {
		return DeepCloner.deepClone(object, type);
	}
	
}
