/*
 * Copies entity beans, first unwrapping Hibernate proxies. An uninitialized lazy proxy is loaded,
 * the object from writeReplace replaces it, and fields are walked from the persistent class
 * upward. Every failure, checked or not, leaves through rethrow unchanged instead of being
 * wrapped.
 */
package org.ixdarex.deep;

import java.util.Map;

import org.hibernate.proxy.HibernateProxy;

public class HibernateBeanCloner extends DefaultCloner {

	@Override
	@SuppressWarnings("unchecked")
	protected Object cloneBean(Object object, Class type, Map clones) {
		try {
			Object newInstance = type.newInstance();
			if (object instanceof HibernateProxy) {
				HibernateProxy proxy = (HibernateProxy) object;
				if (proxy.getHibernateLazyInitializer().isUninitialized()) {
					// load the lazy proxy so its state can be copied
					proxy.getHibernateLazyInitializer().initialize();
				}
				object = proxy.writeReplace();
				type = proxy.getHibernateLazyInitializer().getPersistentClass();
			}
			clones.put(object, newInstance);
			while (type != null && !type.isInterface() && type != Object.class) {
				cloneFields(object, newInstance, type, clones);
				type = type.getSuperclass();
			}
			return newInstance;
		} catch (Throwable e) {
			rethrow(e);
		}
		// Never reached at run time, because rethrow always throws.
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
	
}
