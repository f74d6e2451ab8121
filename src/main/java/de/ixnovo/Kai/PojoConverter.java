/*
 * Copies values between Java objects carrying DB annotations and data group items, in both
 * directions, using reflection. Each item's name is lowercased and translated to a Java field name
 * through the annotations of the object's class. Then the matching getter or setter is found, and
 * setGrpValue or setPojoValue converts the value by its type. Nested groups are handled by
 * recursion: into a fresh nested group when building a group, and into the same object when
 * filling an object. The name and type tables are built once per class and kept in static
 * concurrent maps shared by all callers.
 */
package de.ixnovo.Kai;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementBooleanItem;
import de.ixnovo.DataItems.B2DataElementDateItem;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementFormatItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.pojo.converter.TimestampConverter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Konverter um Pojo-Objekte in entsprechende Datengruppen umwandeln zu können.
 * Die Zuordnung der Datenfelder zwischen Pojo und Gruppe erfolgt über Properties im
 * {@link DB} Annotation.
 */
public abstract class PojoConverter {

	/**
	 * Keyed by group class name and object class name joined with a bar. Each value maps a
	 * lowercased annotation name to the Java field name, and its content depends only on the
	 * object class's declared fields.
	 */
	private static Map<String, Map<String,String>> translatorMap = new ConcurrentHashMap<>();
	/**
	 * Keyed by object class name. Maps the lowercased annotation name (name only, never b2name) to
	 * the declared field type, which convertToPojo uses as the setter's parameter type.
	 */
	private static Map<String, Map<String, Class>> fieldTypeMap = new ConcurrentHashMap<>();
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	static {
		// SimpleDateFormat is not thread-safe, so setGrpValue locks on it for each use. It formats
		// to eight digits (year, month, day) using a calendar in the default time zone.
		sdf.setCalendar(new GregorianCalendar(TimeZone.getDefault()));
	}

	/**
	 * Erstellt eine Map für die Übersetzung von Feldbezeichnern zwischen Datengruppe
	 * un Pojo. Diese wird pro Paar benötigt und deshalb zwischengepuffert.
	 * @param group die Datengruppe
	 * @param pojo das Pojo
	 *
	 * @return Map
	 */
	private static Map<String, String> getFieldTranslator(Class group, Class pojo) {
		// Fast lookup without locking; on a miss the table is built under the lock and stored for
		// later calls.
		Map<String, String> result = translatorMap.get(group.getName() + "|" + pojo.getName());
		if (result == null) {
			synchronized (translatorMap) {
				result = new TreeMap<>();
				// Only fields declared directly on the class are read, so annotated superclass
				// fields are never translated. When both are set, b2name wins over name, and
				// fields with both blank are left out.
				for (Field field : pojo.getDeclaredFields()) {
					var dbProp = field.getAnnotation(DB.class);
					if (dbProp != null) {
						if (!dbProp.b2name().isBlank()) {
							result.put(dbProp.b2name().toLowerCase(), field.getName());
						} else if (!dbProp.name().isBlank()) {
							result.put(dbProp.name().toLowerCase(), field.getName());
						}
					}
				}
				translatorMap.put(group.getName() + "|" + pojo.getName(), result);
			}
		}
		return result;
	}

	/**
	 * Same lazy caching as getFieldTranslator, but per object class. A field annotated only with
	 * b2name gets no entry here, so convertToPojo falls back to reflecting the declared field.
	 */
	private static Map<String, Class> getFieldTypes(Class pojo) {
		Map<String, Class> result = fieldTypeMap.get(pojo.getName());
		if (result == null) {
			synchronized (fieldTypeMap) {
				result = new TreeMap<>();
				for (Field field : pojo.getDeclaredFields()) {
					var dbProp = field.getAnnotation(DB.class);
					if (dbProp != null 
							&& !dbProp.name().isBlank()) {
						result.put(dbProp.name().toLowerCase(), field.getType());
					}
				}
				fieldTypeMap.put(pojo.getName(), result);
			}
		}
		return result;
	}	

	/**
	 * Prefers the element's database field name and falls back to the generic field name. The
	 * result is lowercased so it matches the translator keys.
	 */
	private static String getFieldname(B2DataItem item) {
		String fieldname = null;
		if (item instanceof B2DataElementItem) {
			fieldname = ((B2DataElementItem)item).getDbFieldName();
		}
		if (fieldname == null) {
			fieldname = item.getFieldName();
		}
		return fieldname
				.toLowerCase();
	}

	/**
	 * Konvertiert ein Pojo nach DataGroup
	 * @param pojo
	 * @param group Klasse der B2DataGroup
	 *
	 * @return die konvertierte Gruppe
	 */
	public static <T extends B3DataGroupItem> T convertToDataGroup(Object pojo, Class<T> group) {
		try {
			Map<String, String> fieldTranslator = getFieldTranslator(group, pojo.getClass());
			// The group class needs an accessible no-argument constructor; reflection failures
			// here are wrapped in RuntimeException.
			var result = group.getDeclaredConstructor().newInstance();
			// nach Datengruppe iterieren
			for (B2DataItem field : result.getFields()) {
				if (field instanceof B3DataGroupItem) {
					// A nested group is built by recursing with the same object and the nested
					// item's class, then copied into the existing item, so all nested items read
					// from one flat object.
					field.copyFrom(convertToDataGroup(pojo, ((B3DataGroupItem) field).getClass()));
				} else {					
					try {
						var targetName = getFieldname(field);
						// Example: an item named KUNDE_NR looks up kunde_nr. If an annotation maps
						// it to field kundeNr, the getter searched is get plus the capitalized
						// kundeNr; with no entry, kunde_nr itself is used.
						targetName = fieldTranslator.getOrDefault(targetName, targetName);
						// Getter-Methode holen
						var getter = pojo.getClass().getMethod("get" + B2Convert.capitalize(targetName));
						// Wert aus Pojo in Feld übertragen
						setGrpValue(pojo, (B2DataElementItem) field, getter);
					} catch(NoSuchMethodException e) {
						// A missing getter is only logged at fine level and the item keeps its
						// default, so unmatched items don't stop the conversion.
						B2Protocol.getInstance().fine("convertToDataGroup: " + e.toString());
					}
				}
			}
			return result;
		} catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Fills the passed object in place and returns it. Nested groups are flattened into that same
	 * object, so equal names in several groups overwrite each other in iteration order.
	 */
	public static <T> T convertToPojo(B3DataGroupItem group, T pojo) {
		try {
			Map<String, String> fieldTranslator = getFieldTranslator(group.getClass(), pojo.getClass());
			Map<String, Class> fieldTypes = getFieldTypes(pojo.getClass());
			// nach Datengruppe iterieren
			for (B2DataItem field : group.getFields()) {
				if (field instanceof B3DataGroupItem) {
					pojo = convertToPojo((B3DataGroupItem) field, pojo);
				} else {
					try {
						var targetName = getFieldname(field);
						targetName = fieldTranslator.getOrDefault(targetName, targetName);
						// Nutze Feldtype aus den zwischengepufferten Informationen
						var fieldType = fieldTypes.get(targetName);
						// Wenn nicht verfügbar, lese direkt aus dem Pojo
						if (fieldType == null) {
							// Fallback when the type table has no entry, for example b2name-only
							// annotations. A missing field throws NoSuchFieldException, which is
							// logged and the item skipped.
							fieldType = pojo.getClass().getDeclaredField(targetName).getType();
						}
						// Setter-Methode holen
						var setter = pojo.getClass().getMethod("set" + B2Convert.capitalize(targetName), fieldType);
						// Wert aus Feld in Pojo übertragen
						setPojoValue((B2DataElementItem) field, pojo, setter);
					} catch(NoSuchMethodException | NoSuchFieldException e) {
						// Missing setters or fields are logged and skipped, whereas conversion
						// errors from setPojoValue are rethrown wrapped in RuntimeException.
						B2Protocol.getInstance().severe("convertToPojo: " + e.toString());
					}
				}
			}
		} catch (IllegalAccessException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		return pojo;
	}
	
	/**
	 * Chooses the value by the setter's single parameter type. Only String, BigDecimal, Integer,
	 * Boolean and Timestamp are accepted; anything else, including primitives such as int, throws
	 * IllegalArgumentException.
	 */
	private static Object setPojoValue(B2DataElementItem field, Object pojo, Method method) throws IllegalAccessException, InvocationTargetException {
		Object result = null;
		var ptypes = method.getParameterTypes();
		if (ptypes.length != 1) {
			throw new IllegalArgumentException("Falsche Parameteranzahl für Methode " + method.getName() + " (" + ptypes.length +" Parameter)");
		}
		if (ptypes[0] == String.class) {
			// Strings take the item's external form with surrounding blanks trimmed.
			result = field
					.toExternalString()
					.trim();
		} else if (ptypes[0] == BigDecimal.class) {
			if (field instanceof B2DataElementDecimalItem) {
				result = ((B2DataElementDecimalItem)field).getContent();
			} else {
				throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp (" + 
						field.getClass().getSimpleName() + " => " +
						ptypes[0].getSimpleName() + ")");
			}
		} else if (ptypes[0] == Integer.class) {
			if (field instanceof B2DataElementIntegerItem) {
				result = ((B2DataElementIntegerItem)field).getContent();
			} else if (field instanceof B2DataElementKeyItem) {
				// An empty key item leaves result null, so the setter receives null. Otherwise the
				// trimmed text is parsed, and non-numeric text throws NumberFormatException.
				if (!field.isContentEmpty()) {
					result = Integer.valueOf(field.toString().trim());
				}
			} else {
				throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp (" + 
						field.getClass().getSimpleName() + " => " +
						ptypes[0].getSimpleName() + ")");
			}					
		} else if (ptypes[0] == Boolean.class) {
			if (field instanceof B2DataElementIntegerItem) {
				// Only exactly 1 counts as true: 1 gives true, while 0 or 2 give false.
				result = ((B2DataElementIntegerItem)field).getContent() == 1;
			} else if (field instanceof B2DataElementBooleanItem) {
				result = ((B2DataElementBooleanItem)field).getContent();
			} else {
				throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp (" + 
						field.getClass().getSimpleName() + " => " +
						ptypes[0].getSimpleName() + ")");					
			}					
		} else if (ptypes[0] == Timestamp.class) {
			if (field instanceof B2DataElementDateItem) {
				result = new TimestampConverter().convert2Java(field.toInternalString());
			} else {
				throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp (" + 
						field.getClass().getSimpleName() + " => " +
						ptypes[0].getSimpleName() + ")");					
			}
		}
		else {
			throw new IllegalArgumentException("Ungültiger Parametertyp für Methode " + method.getName() + " (" + ptypes[0].getSimpleName() + ")");
		}
		// result can still be null here, namely for an empty key item.
		method.invoke(pojo, result);
		return result;
	}

	/**
	 * Reads the getter result and writes it into the item by its runtime type; a null result
	 * leaves the item unchanged. Every exception, including the IllegalArgumentException thrown
	 * below for unsupported pairs, is caught and logged at info level, so one bad field never
	 * aborts convertToDataGroup.
	 */
	private static Object setGrpValue(Object pojo, B2DataElementItem field, Method method) {
		Object resval = null;
		try {
			resval = method.invoke(pojo);
			if (resval instanceof String) {
				// Date and format items receive the string in internal form, all others in
				// external form.
				if (field instanceof B2DataElementDateItem) {
					field.fromInternalString((String)resval);
				} else if (field instanceof B2DataElementFormatItem) {
					field.fromInternalString((String)resval);
				} else {
					field.fromExternalString((String)resval);
				}
			} else if (resval instanceof BigDecimal) {
				if (field instanceof B2DataElementDecimalItem) {
					((B2DataElementDecimalItem)field).setContent((BigDecimal)resval);
				} else {
					throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp (" + 
							resval.getClass().getSimpleName() + " => " +
							field.getClass().getSimpleName() + ")");
				}
			} else if (resval instanceof Integer) {
				// Integers are written through their decimal text, e.g. 42 becomes "42".
				if (field instanceof B2DataElementKeyItem) {
					((B2DataElementKeyItem) field).fromExternalString(resval.toString());
				} else if (field instanceof B2DataElementIntegerItem) {
					((B2DataElementIntegerItem)field).fromExternalString(resval.toString());
				} else {
					throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp (" + 
							resval.getClass().getSimpleName() + " => " +
							field.getClass().getSimpleName() + ")");
				}
			} else if (resval instanceof Boolean) {
				// true becomes 1 and false becomes 0, which round-trips with the reading rule in
				// setPojoValue.
				if (field instanceof B2DataElementIntegerItem) {
					((B2DataElementIntegerItem)field).setContent((Boolean)resval ? 1 : 0);
				} else if (field instanceof B2DataElementBooleanItem) {
					((B2DataElementBooleanItem)field).setContent((Boolean)resval);
				} else {
					throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp (" + 
							resval.getClass().getSimpleName() + " => " +
							field.getClass().getSimpleName() + ")");
				}					
			} else if (resval instanceof Timestamp) {
				if (field instanceof B2DataElementDateItem) {
					// The timestamp is turned into an eight-digit yyyyMMdd string before it is
					// stored. The lock serializes access to the shared formatter.
					synchronized (sdf) {
						((B2DataElementDateItem)field).setContent(sdf.format(resval));
					}
				} else {
					throw new IllegalArgumentException("Ungültiger Quell-Feldtyp für Ziel-Parametertyp (" + 
							resval.getClass().getSimpleName() + " => " +
							field.getClass().getSimpleName() + ")");
				}
			} else if (resval != null) {
				// Any other non-null type, such as Long, is logged and the item left unchanged.
				B2Protocol.getInstance().severe("Ziel-Parametertyp (" + 
						resval.getClass().getSimpleName() + " wird nicht konvertiert.");
			}
		} catch(Exception e) {
			B2Protocol.getInstance().info("Field: " + 
					field.getFieldName() + " => " +
					e.getMessage());
		}
		return resval;
	}
}
