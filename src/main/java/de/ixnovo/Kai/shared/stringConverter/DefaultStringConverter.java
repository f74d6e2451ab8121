/*
 * Produces a string key for a supported object by handing it to a per-class IStringConverter. One
 * lazily created instance holds a class-to-converter map that is filled once in the constructor:
 * first the hand-written converters, then a reflection-based PojoStringConverter for each
 * Table-annotated pojo class not yet covered.
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.Annotations.Table;
import de.ixnovo.spring.AnnotationHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultStringConverter {
	private static DefaultStringConverter instance;
	
	/**
	 * Keyed by exact Class; putting a converter for a class that is already registered replaces
	 * the earlier one.
	 */
	private Map converters = new HashMap();
	
	private void add(IStringConverter converter) {
		converters.put(converter.getClassFor(), converter);
	}
	
	private IStringConverter getConverter(Object object) {
		Class clazz = object.getClass();
		IStringConverter converter = null;
		// Walks up the superclass chain, so with B extending A and only A registered, B misses and
		// A's converter is used; if nothing matches up to Object, it throws.
		while(clazz != null) {
			converter = (IStringConverter) converters.get(clazz);
			if(converter == null)
				clazz = clazz.getSuperclass();
			else
				break;
		}
		if(converter == null)
			throw new RuntimeException(object.getClass().getSimpleName()+" wird nicht unterstützt");
		return converter;
	}
	
	private DefaultStringConverter() {
		add(new FreifeldDefStringConverter());
		add(new LizenzVersionStringConverter());
		add(new LizenzFeatureStringConverter());
		add(new LizenzMandantStringConverter());
		add(new PermissionStringConverter());
		add(new RubrikStringConverter());
		add(new Standort1StringConverter());
		add(new Standort2StringConverter());
		add(new Standort3StringConverter());
		add(new HauptTypStringConverter());
		add(new UnterTypStringConverter());
		add(new OrgEinheitStringConverter());
		add(new BereichStringConverter());
		add(new UserStringConverter());
		
		try {
			List<Class> pojoClasses = AnnotationHelper.getClassesWithAnnotation("de.ixnovo.Kai.pojo", Table.class);
			// The hand-written converters are added first so that this check keeps their entries
			// and the generic converter fills only the gaps.
			for(Class clazz : pojoClasses) {
				if(converters.containsKey(clazz))
					continue;
				add(new PojoStringConverter(clazz));
			}
		} catch(Exception e) {
			throw new RuntimeException("Fehler im DefaultStringConverter:"+e.getMessage(), e);
		}
	}
	
	public String getKey(Object object) {
		return getConverter(object).getKey(object);
	}

	/**
	 * Synchronized lazy creation, so concurrent first calls share one instance and scan the
	 * classpath only once.
	 */
	public static synchronized DefaultStringConverter getInstance() {
		if(instance == null)
			instance = new DefaultStringConverter();
		return instance;
	}
}
