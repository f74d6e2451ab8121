/*
 * Holds one column-to-POJO field mapping in final fields: the database and Java names, JDBC type,
 * length, scale, nullability, key flags, read-only and identity markers, and an optional
 * converter. The constructor normalizes the VARCHAR length and creates the converter reflectively,
 * so a bad converter class fails at construction rather than at use.
 */
package de.ixnovo.spring.server;

import de.ixnovo.Annotations.DBDataConverter;
import de.ixnovo.Basics.B2Protocol;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DBFieldInfo {
	private final int len;
	private final int scale;
	private final int jdbcType;
	private final Class javaType;
	private final boolean nullValues;
	private final String dbFieldName;
	private final String pojoFieldName;
	private final boolean pKey;
	private final boolean sKey;
	private final boolean readOnly;
	private final int keyPos;
	private final boolean identity;
	private final DBDataConverter dbDataConverter;

	public DBFieldInfo(int len, int scale, int jdbcType, Class javaType, boolean nullValues,
                       String dbFieldName, String pojoFieldName, boolean pKey, boolean sKey, boolean readOnly,
                       int keyPos, boolean identity, Class dbDataConverterClass) {
        super();
		// A VARCHAR with length 0 gets 255, while an INTEGER with length 0 keeps 0.
		this.len = ((jdbcType == java.sql.Types.VARCHAR) && (len == 0)) ? 255 : len;
		this.scale = scale;
		this.jdbcType = jdbcType;
		this.javaType = javaType;
		this.nullValues = nullValues;
		this.dbFieldName = dbFieldName;
		this.pojoFieldName = pojoFieldName;
		this.pKey = pKey;
		this.sKey = sKey;
		this.readOnly = readOnly;
		this.keyPos = keyPos;
		this.identity = identity;
		try {
			// A null class or the DBDataConverter type itself means no converter, and getConverter
			// then returns null.
			if(dbDataConverterClass == null || dbDataConverterClass == DBDataConverter.class) {
				this.dbDataConverter = null;
			} else {
				// Requires a no-argument constructor; getDeclaredConstructor also finds a
				// non-public one, but newInstance may then throw IllegalAccessException.
				Constructor<DBDataConverter> c = dbDataConverterClass.getDeclaredConstructor();
				this.dbDataConverter = c.newInstance();
			}
		} catch (InstantiationException
				| IllegalAccessException
				| IllegalArgumentException
				| InvocationTargetException
				| NoSuchMethodException
				| SecurityException e) {
			// Any reflection failure is logged and rethrown unchecked, so construction aborts
			// instead of yielding an object without its requested converter.
			B2Protocol.getInstance().error(e);
			throw new RuntimeException(e);
		}
    }
	
	public int getLen() {
		return len;
	}

	public int getJdbcType() {
		return jdbcType;
	}
	
	public Class getJavaType() {
		return javaType;
	}
	
	public boolean getNullValues() {
		return nullValues;
	}
	
	public String getDbFieldName() {
		return dbFieldName;
	}
	
	public String getPojoFieldName() {
		return pojoFieldName;
	}
	
	public boolean isPKey() {
		return pKey;
	}

	public boolean isSKey() {
		return sKey;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isIdentity() {
		return identity;
	}

	public DBDataConverter getConverter() {
		return dbDataConverter;
	}
}
