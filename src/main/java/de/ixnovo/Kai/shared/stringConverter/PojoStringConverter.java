/*
 * Generic key converter for an annotated pojo class. The constructor reads the class's DB field
 * annotations and resolves a getter for each primary or secondary key field. getKey calls those
 * getters in that order and joins their values with "-". A field without a getter fails
 * construction, so the registry in DefaultStringConverter cannot start.
 */
package de.ixnovo.Kai.shared.stringConverter;

import de.ixnovo.spring.AnnotationHelper;
import de.ixnovo.spring.server.DBFieldInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PojoStringConverter implements IStringConverter {
	private List techKeymethodsList = new ArrayList();
	private Class clazz;
	
	public PojoStringConverter(Class clazz) {
		this.clazz = clazz;
		List<DBFieldInfo> dbAnnotations = Arrays.asList(AnnotationHelper.getDBAnnotations(clazz));
		for(DBFieldInfo dbFieldInfo : dbAnnotations) {
			// Fields that are neither primary nor secondary keys do not contribute to the key.
			if(!dbFieldInfo.isPKey() && !dbFieldInfo.isSKey())
				continue;
			String pojoFieldName = dbFieldInfo.getPojoFieldName();
			// Builds the bean getter name: field "abc" becomes "getAbc", and on
			// NoSuchMethodException it tries "isAbc"; if both are missing, the constructor throws
			// a RuntimeException.
			String methodName = "get"+pojoFieldName.substring(0,1).toUpperCase()+pojoFieldName.substring(1);
			Method method;
			try {
				try {
					method = clazz.getMethod(methodName, null);
				} catch (NoSuchMethodException e) {
					methodName = "is"+pojoFieldName.substring(0,1).toUpperCase()+pojoFieldName.substring(1);
					method = clazz.getMethod(methodName, null);
				}
			} catch(Exception e) {
				throw new RuntimeException("PojoStringConverter(): "+e.getMessage(), e);
			}
			techKeymethodsList.add(method); 
		}
	}
	
	@Override
	public Class getClassFor() {
		return clazz;
	}

	@Override
	public String getKey(Object o) {
		StringBuffer buf = new StringBuffer();

		for(Iterator iter = techKeymethodsList.iterator(); iter.hasNext();) {
			Method method = (Method)iter.next();
			Object tmp;
			try {
				tmp = method.invoke(o, null);
			} catch(Exception e) {
				throw new RuntimeException("PojoStringConverter.getTechKey()", e);
			}
			// A null value is written as "<null>", and every value is followed by "-".
			buf.append(tmp != null ? tmp.toString() : "<null>");
			buf.append("-");
		}
		
		String res = "";
		if(buf.length() > 0) {
			// Replaces the final "-" with a space instead of removing it, so values 7 and X give
			// "7-X " with a trailing space; a class with no key fields yields "".
			buf.setCharAt(buf.length()-1, ' ');
			res = buf.toString();
		}
		return res;
	}
}
