/*
 * Describes one spreadsheet column, in one of two ways: read by reflection from a field carrying
 * the Excel annotation, or built directly from given values for a column with no backing field. A
 * field column holds its caption, setter and getter, format strings, optional map lookup fields
 * and optional converter. createExcelAnnotationValues collects these for whole classes and orders
 * them, and ExcelPojoImport matches sheet header captions against getCaption. Every setting except
 * nullIfEmpty is fixed at construction.
 */
package de.ixnovo.Office.excel;

import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.ExcelDataConverter;
import de.ixnovo.Basics.B2Protocol;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class ExcelAnnotationValue {
	private final Class clazz;
	private final String caption;
	private final Class type;
	private final String fieldName;
	private final Method setterMethod;
	private final Method getterMethod;
	private final String inputFormatString;
	private final String outputFormatString;
	private final Class mapClass;
	private final Field mapKeyField;
	private final Field mapValueField;
	private final Method mapKeyFieldGetterMethod;
	private final Method mapValueFieldGetterMethod;
	private final int mapArrayPosition;
	private final String mapCaption;
	private final String mapOutputFormatString;
	private final String order;
	/**
	 * Not final, unlike the other fields, because setNullIfEmpty can change it after construction.
	 */
	private boolean nullIfEmpty;
	private final boolean upperCase;

	private final ExcelDataConverter converter;
	
	/**
	 * A missing setter, getter or map field, or a converter that cannot be constructed, is logged
	 * and rethrown as a RuntimeException, so no half-built column is ever returned.
	 */
	public ExcelAnnotationValue(Field field, String order) {
		Excel e = field.getAnnotation(Excel.class);
		clazz = field.getDeclaringClass();
		fieldName = field.getName();
		// An empty caption falls back to the field name with its first letter upper-cased; for
		// example, field "amount" gives the caption "Amount".
		caption = e.caption().isEmpty()?fieldName.substring(0, 1).toUpperCase()+fieldName.substring(1):e.caption();
		inputFormatString = e.inputFormatString();
		outputFormatString = e.outputFormatString();
		mapClass = e.mapClass() == Void.class?null:e.mapClass();
		this.order = order;
		nullIfEmpty = e.nullIfEmpty();
		upperCase = e.upperCase();

        mapArrayPosition = e.mapArrayPosition();
        mapCaption =  e.mapCaption();
		mapOutputFormatString = e.mapOutputFormatString();

		try {
			// getDeclaredMethod sees only methods declared on clazz itself, and the setter's
			// parameter must be exactly the field's type.
			setterMethod = clazz.getDeclaredMethod("set"+fieldName.substring(0, 1).toUpperCase()+fieldName.substring(1), field.getType());
			Method m = null;
			try {
				m = clazz.getDeclaredMethod("get"+fieldName.substring(0, 1).toUpperCase()+fieldName.substring(1), null);
			} catch (NoSuchMethodException eee) {
				// A getter named is... is tried only when no get... method exists.
				m = clazz.getDeclaredMethod("is"+fieldName.substring(0, 1).toUpperCase()+fieldName.substring(1), null);
			}
			getterMethod = m;

			if (mapClass == null) {
				mapKeyField = null;
				mapValueField = null;
				mapKeyFieldGetterMethod = null;
				mapValueFieldGetterMethod = null;
			} else {
				// The key field is looked up on the annotated class and the value field on
				// mapClass; each is optional, and its getter must be named get plus the
				// capitalised field name.
				Field fMapKeyField = e.mapKeyField().isEmpty()?null:clazz.getDeclaredField(e.mapKeyField());
				Field fMapValueField = e.mapValueField().isEmpty()?null:mapClass.getDeclaredField(e.mapValueField());
				
				mapKeyField = fMapKeyField;
				mapValueField = fMapValueField;
				if (fMapKeyField != null) {
					mapKeyFieldGetterMethod = clazz.getDeclaredMethod("get"+fMapKeyField.getName().substring(0, 1).toUpperCase()+fMapKeyField.getName().substring(1), null);
				} else 
					mapKeyFieldGetterMethod = null;
				if (fMapValueField != null) {
					mapValueFieldGetterMethod = mapClass.getDeclaredMethod("get"+fMapValueField.getName().substring(0, 1).toUpperCase()+fMapValueField.getName().substring(1), null);
				} else 
					mapValueFieldGetterMethod = null;
			}
			
			// ExcelDataConverter.class itself stands for "no converter"; otherwise a converter is
			// created through its no-argument constructor, and type becomes the class the
			// converter reports rather than the field's own type.
			if (e.converter() == null || e.converter() == ExcelDataConverter.class) {
			    converter = null;
				type = field.getType();
			} else {
				ExcelDataConverter conv = (ExcelDataConverter) e.converter().getDeclaredConstructor().newInstance();
			    converter = conv;
			    type = conv.getExcelClass();
			}
			
		} catch (SecurityException | NoSuchFieldException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException eee) {
		    B2Protocol.getInstance().error(eee);
		    throw new RuntimeException(eee);
		}
	}
	
	/**
	 * Builds a column with no backing field: no class, setter, getter, input format or map
	 * settings, mapArrayPosition -1, and nullIfEmpty and upperCase false.
	 */
	public ExcelAnnotationValue(Class type, String fieldName, String caption, String outputFormatString, String order) {
		clazz = null;
		this.caption = caption;
		this.type = type;
		this.fieldName = fieldName;
		setterMethod = null;
		getterMethod = null;
		inputFormatString = null;
		this.outputFormatString = outputFormatString;
		mapClass = null;
		mapKeyField = null;
		mapValueField = null;
		mapKeyFieldGetterMethod = null;
		mapValueFieldGetterMethod = null;
		mapArrayPosition = -1;
		mapCaption = null;
		mapOutputFormatString = null;
		this.order = order;
		nullIfEmpty = false;
		upperCase = false;

		converter = null;
	}
	
	/**
	 * @return the clazz
	 */
	public Class getClazz() {
		return clazz;
	}
	/**
	 * @return the caption
	 */
	public String getCaption() {
		return caption;
	}
	/**
	 * @return the type
	 */
	public Class getType() {
		return type;
	}
	/**
	 * @return the fieldName
	 */
	public String getFieldName() {
		return fieldName;
	}
	/**
	 * @return the setterMethod
	 */
	public Method getSetterMethod() {
		return setterMethod;
	}
	/**
	 * @return the getterMethod
	 */
	public Method getGetterMethod() {
		return getterMethod;
	}
	/**
	 * @return the outputFormatString
	 */
	public String getOutputFormatString() {
		return outputFormatString;
	}

	/**
	 * @return the mapClass
	 */
	public Class getMapClass() {
		return mapClass;
	}

	/**
	 * @return the mapKeyField
	 */
	public Field getMapKeyField() {
		return mapKeyField;
	}

	/**
	 * @return the mapValueField
	 */
	public Field getMapValueField() {
		return mapValueField;
	}

    /**
     * @return the mapArrayPosition
     */
    public int getMapArrayPosition() {
        return mapArrayPosition;
    }

    public String getMapCaption() {
        return mapCaption;
    }

	public String getOrder() {
		return order;
	}

	/**
	 * @return the nullIfEmpty
	 */
	public boolean isNullIfEmpty() {
		return nullIfEmpty;
	}

	/**
	 * @param nullIfEmpty the nullIfEmpty to set
	 */
	public void setNullIfEmpty(boolean nullIfEmpty) {
		this.nullIfEmpty = nullIfEmpty;
	}

	/**
	 * @return the upperCase
	 */
	public boolean isUpperCase() {
		return upperCase;
	}

	/**
	 * @return the converter
	 */
	public ExcelDataConverter getConverter() {
		return converter;
	}

	/**
	 * Builds one value per annotated field and keys it by the sort attribute prefixed to the field
	 * name; for example, sort "02" on field "name" gives the key "02name". With no sort attribute
	 * anywhere, the LinkedHashMap keeps classes in argument order and fields in getDeclaredFields
	 * order. Once any field has one, a TreeMap orders all keys as strings, so unprefixed names
	 * sort among the prefixed ones. When keys are equal across classes, only the later value is
	 * kept.
	 */
	public static Collection createExcelAnnotationValues(Class... clazz) {
		Map m = new LinkedHashMap();
		boolean useSorted = false;
		for (Class cl: clazz) {
			for (Field f: cl.getDeclaredFields()) {
				if (f.isAnnotationPresent(Excel.class)) {
					Excel e = f.getAnnotation(Excel.class);
					String id = f.getName();
					if (!e.sort().isEmpty()) {
						id = e.sort()+id;
						useSorted = true;
					}
					m.put(id, new ExcelAnnotationValue(f, id));
				}
			}
		}
		if (useSorted) {
			Map m1 = new TreeMap();
			m1.putAll(m);
			return m1.values();
		} else
			return m.values();
	}
}
