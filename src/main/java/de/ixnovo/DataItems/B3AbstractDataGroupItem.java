package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2Protocol;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.SneakyThrows;

/**
 * Abstrakte Superklasse für alle DataGroupItems. Kann / muß nicht verwendet werden.
 * Enthält Methoden für den intensiven Einsatz von B3DataGroupItems.
 */
public abstract class B3AbstractDataGroupItem extends B2DataItem {

	// Cache der DataItem-Felder je Klasse
	protected final static transient Map<Class<?>, Field[]> declaredFields = new HashMap<Class<?>, Field[]>();

	/**
	 * The LinkedHashMap keeps registration order. That order fixes the column order of the SQL
	 * strings, the parameter order and the ResultSet read order.
	 */
	protected Map<String, B2DataItem> fieldList = new LinkedHashMap<String, B2DataItem>();
	/**
	 * Both switches are read once from system properties when the class is loaded.
	 */
	protected static boolean checkConsistency = false;
	protected static boolean strictCopyFrom = false;
	
	protected boolean isInitialized = false;

	static {
		try {
			checkConsistency = (System.getProperty(
					"B3AbstractDataGroup.checkConsistency", "false"))
					.equalsIgnoreCase("true");
		} catch (Exception e) {
			// If a property cannot be read, only the failure is logged and the switch stays false.
			B2Protocol.protocol(200, e.toString());
		}
		try {
			strictCopyFrom = (System.getProperty(
			"B3AbstractDataGroup.strictCopyFrom", "false"))
			.equalsIgnoreCase("true");
		} catch (Exception e) {
			B2Protocol.protocol(200, e.toString());
		}		
	}

	/**
	 * Liefert ein nach ID sortiertes Array mit DataItem-Feldern.
	 * 
	 * @return Ein Array der erklärten Felder.
	 */
	protected Field[] getDeclaredFields() {
		// The cache is keyed by class and built from the first instance that asks for it. Its
		// array is shared by all instances of that class.
		Field[] fields = (Field[]) declaredFields.get(this.getClass());
		if (fields == null) {
			// Nach ID sortierte Liste von Feldern erstellen
			Map sortedFields = new TreeMap();
			Field[] classFields = this.getClass().getDeclaredFields();
			for (int i = 0; i < classFields.length; i++) {
				// Felder, die nicht vom Typ DataItem sind, werden ausgelassen
				Field field = classFields[i];
				try {
					// Only public, non-array fields of a B2DataItem type are kept.
					if (!(field.getType().isArray() == false
							&& B2DataItem.class.isAssignableFrom(field.getType()) && Modifier
							.isPublic(field.getModifiers()))) {
						continue;
					}
					B2DataItem classField = (B2DataItem) field.get(this);
					if (classField != null) {
						// The TreeMap orders the fields by item ID. A second field with the same
						// ID replaces the first.
						sortedFields.put(classField.getID(), field);
					} else if (checkConsistency) {
						throw new IllegalAccessException(
								"Keine Instanz vorhanden.");
					}
				} catch (IllegalAccessException e) {
					B2Protocol.protocol(0, this.getClass()
							.getName()
							+ ".getDeclaredFields() - "
							+ field.getName()
							+ ": " + e.getMessage());
					throw new RuntimeException(e);
				}
			}
			declaredFields.put(this.getClass(), fields = (Field[]) sortedFields
					.values().toArray(new Field[0]));
		}
		return fields;
	}

	/**
	 * Registriert die Felder der abgeleiteten Klasse.
	 */
	public abstract void registerItems(boolean b);

	/**
	 * Wrapper
	 */
	public void registerItems() {
		this.registerItems(false);
	}

	/**
	 * Setzt den Feldnamen und registriert das Item.
	 * @param fieldName der gewünschte Feldname
	 * @param item das Element oder DataItemGroup
	 */
	public void registerItem(String fieldName, B2DataItem item) {
		item.setFieldName(fieldName);
		registerItem(item);
	}
	
	/**
	 * Registriere "item" in der internen Liste.
	 * @param item das neue <code>B2DataItem</code>
	 */
	public void registerItem(B2DataItem item) {
		// The subclass's items are registered the first time any item is added.
		if (!isInitialized) {
			registerItems();
			isInitialized=true;
		}
		// Haben wir bereits diesen Eintrag?
		B2DataItem i = (B2DataItem) this.fieldList.get(item.getFieldName());
		if (i == null) {
			this.fieldList.put(item.getFieldName(), item);
			return;
		}
		// wir haben einen neuen Eintrag für einen alten. Das darf nicht sein.

		if (i!=item)
			throw new RuntimeException(
				"B3AbstractDataGroup.registerItem(B2DataItem): "
				+ item.getFieldName() + " ist bereits registriert.");
	}

	/**
	 * B2DataElementItem bei der Superklasse anmelden.
	 * 
	 * @param item
	 *            Das B2DataElementItem.
	 * @param withAttributes
	 *            True->File dieses Items wird in XML-Collection mit Attributen
	 *            ausgelesen.
	 */
	public void registerItem(B2DataElementItem item, boolean withAttributes) {
		this.registerItem(item);
		item.setWithAttributes(withAttributes);
	}

	/**
	 * Erweiterte Registry
	 * 
	 * @param item
	 *            Das B2DataElementItem.
	 * @param withAttributes
	 *            True->Feld in XMLCollection ist in den Attributen enthalten.
	 * @param dbFieldName
	 *            Der Name des korrespondierenden DB-Feldes.
	 */
	public void registerItem(B2DataElementItem item, boolean withAttributes,
			String dbFieldName) {
		this.registerItem(item, withAttributes);
		item.setDbFieldName(dbFieldName);
	}

	/**
	 * Erweiterte Registry
	 * 
	 * @param item
	 *            das B2DataElementItem.
	 * @param withAttributes
	 *            True->Feld in XMLCollection ist in den Attributen enthalten.
	 * @param dbFieldName
	 *            der Name des korrespondierenden DB-Feldes.
	 * @param dbNativeType
	 *            der native Datentyp des Feldes im SQL-DB.
	 */
	public void registerItem(B2DataElementItem item, boolean withAttributes,
			String dbFieldName, int dbNativeType) {
		this.registerItem(item, withAttributes, dbFieldName);
		item.setDbNativeType(dbNativeType);
	}

	/**
	 * Erweiterte Registry
	 * 
	 * @param item
	 *            das B2DataElementItem.
	 * @param withAttributes
	 *            True->Feld in XMLCollection ist in den Attributen enthalten.
	 * @param dbFieldName
	 *            der Name des korrespondierenden DB-Feldes.
	 * @param dbNativeType
	 *            der native Datentyp des Feldes im SQL-DB.
	 * @param dbNullIfEmpty
	 *            Wird leer gefüllt, wird NULL geschrieben.
	 */
	public void registerItem(B2DataElementItem item, boolean withAttributes,
			String dbFieldName, int dbNativeType, boolean dbNullIfEmpty) {
		this.registerItem(item, withAttributes, dbFieldName, dbNativeType);
		item.setDBNullIfEmpty(dbNullIfEmpty);
	}

	/**
	 * Erweiterte Registry
	 * 
	 * @param item
	 *            das B2DataElementItem.
	 * @param withAttributes
	 *            True->Feld in XMLCollection ist in den Attributen enthalten.
	 * @param dbFieldName
	 *            der Name des korrespondierenden DB-Feldes.
	 * @param dbNativeType
	 *            der native Datentyp des Feldes im SQL-DB.
	 * @param dbNullIfEmpty
	 *            Wird leer gefüllt, wird NULL geschrieben.
	 * @param dbExternalFormat
	 *            Externes Format des DB-Feldes.
	 */
	public void registerItem(B2DataElementItem item, boolean withAttributes,
			String dbFieldName, int dbNativeType, boolean dbNullIfEmpty, 
			String dbExternalFormat) {
		this.registerItem(item, withAttributes, dbFieldName, dbNativeType, dbNullIfEmpty);
		item.setDBExternalFormat(dbExternalFormat);
	}	
	
	/**
	 * Erweiterte Registry
	 * 
	 * @param item
	 *            das B2DataElementItem.
	 * @param withAttributes
	 *            True->Feld in XMLCollection ist in den Attributen enthalten.
	 * @param dbFieldName
	 *            der Name des korrespondierenden DB-Feldes.
	 * @param dbNativeType
	 *            der native Datentyp des Feldes im SQL-DB.
	 * @param dbNullIfEmpty
	 *            Wird leer gefüllt, wird NULL geschrieben.
	 * @param dbExternalFormat
	 *            Externes Format des DB-Feldes.
	 * @param dbTrimStrings
	 *            Strings trimmen.
	 */
	public void registerItem(B2DataElementItem item, boolean withAttributes,
			String dbFieldName, int dbNativeType, boolean dbNullIfEmpty, 
			String dbExternalFormat, boolean dbTrimStrings) {
		this.registerItem(item, withAttributes, dbFieldName, dbNativeType, dbNullIfEmpty, dbExternalFormat);
		item.setDBTrimStrings(dbTrimStrings);
	}
	
	/**
	 * Erweiterte Registry
	 * 
	 * @param item
	 *            das B2DataElementItem.
	 * @param withAttributes
	 *            True->Feld in XMLCollection ist in den Attributen enthalten.
	 * @param dbFieldName
	 *            der Name des korrespondierenden DB-Feldes.
	 * @param dbNativeType
	 *            der native Datentyp des Feldes im SQL-DB.
	 * @param dbNullIfEmpty
	 *            Wird leer gefüllt, wird NULL geschrieben.
	 * @param dbExternalFormat
	 *            Externes Format des DB-Feldes.
	 * @param dbInParm
	 *            Eingabe-Parameter.
	 * @param dbOutParm
	 *            Ausgabe-Parameter.
	 */
	public void registerItem(B2DataElementItem item, boolean withAttributes,
			String dbFieldName, int dbNativeType, boolean dbNullIfEmpty, String dbExternalFormat, 
			boolean dbInParm, boolean dbOutParm) {
		this.registerItem(item, withAttributes, dbFieldName, dbNativeType, dbNullIfEmpty, dbExternalFormat);
		item.setDBInParm(dbInParm);
		item.setDBOutParm(dbOutParm);
	}		

	/**
	 * Feld aus Liste entfernen.
	 * 
	 * @param fieldName
	 *            Der Feldname.
	 */
	public void deRegister(String fieldName) {
		// Removing a name that is not registered has no effect.
		this.fieldList.remove(fieldName);
	}

	/**
	 * Alle Felder aus Liste entfernen.
	 */
	public void deRegisterAllItems() {
		this.fieldList.clear();
	}

	/**
	 * Kopiert die Inhalte der Elementen aus sourceItem in diejenigen mit
	 * Gleichem Namen im aufrufenden Item.
	 * 
	 * @param sourceItem
	 *            Self explaining.
	 */
	public void copyFrom(B2DataItem sourceItem) {
		checkConsistency();
		if (sourceItem instanceof B3AbstractDataGroupItem) {
			final B3AbstractDataGroupItem advanceItem = (B3AbstractDataGroupItem) sourceItem;
			Iterator<String> elementNames = advanceItem.fieldNames().iterator();
			while (elementNames.hasNext()) {
				String fieldName = elementNames.next();
				B2DataItem item = advanceItem.getItemByFieldName(fieldName);
				B2DataItem destItem = getItemByFieldName(fieldName);
				if (destItem != null) {
					// Element fields must have exactly the same class. Two groups may differ in
					// class and are copied recursively.
					if (item.getClass() != destItem.getClass()
							&& !(item instanceof B3AbstractDataGroupItem && destItem instanceof B3AbstractDataGroupItem)) {
						throw new RuntimeException(
								"B3AbstractDataGroupItem.copyFrom(): Feld \""
										+ fieldName
										+ "\" in "
										+ advanceItem.getClass().getName()
										+ " kann nicht nach "
										+ this.getClass().getName()
										+ " kopiert werden !");
					}
					destItem.copyFrom(item);
				} else {
					/*
					 * fieldName nicht in der Zielgruppe gefunden: nur bei
					 * strictCopyFrom ein Fehler, sonst wird das Feld bei
					 * B3DataGroupItems nachträglich registriert.
					 */
					if (strictCopyFrom) {
						throw new RuntimeException(
								"B3AbstractDataGroupItem.copyFrom(): Feld \""
										+ fieldName + "\" nicht in "
										+ this.getClass().getName()
										+ " vorhanden !");
					} else if (this instanceof B3DataGroupItem) {
						this.registerItem((B2DataItem) item.clone());
					}
				}
			}
		} else {
			// A plain element as the source is ignored unless strictCopyFrom is set.
			if (strictCopyFrom) {
				throw new RuntimeException(
						"B3AbstractDataGroupItem.copyFrom(): B2DataElementItem \""
								+ sourceItem.getFieldName()
								+ "\" kann nicht nach " + this.getClass().getName()
								+ " kopiert werden.");
			}
		}
	}

	/**
	 * Wurde das DataItem bereits mit Inhalt gefüllt?
	 * 
	 * @return Alle Elemente NULL -> true
	 */
	public boolean isNull() {
		checkConsistency();
		// An empty group counts as null.
		for (Iterator it = fieldList.values().iterator(); it.hasNext();) {
			B2DataItem o = (B2DataItem) it.next();
			if (!o.isNull()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Wurde das DataItem mit gültigem Inhalt gefüllt?
	 * 
	 * @return Alle Elemente leer -> true
	 */
	public boolean isContentEmpty() {
		checkConsistency();
		// An empty group counts as content-empty.
		for (Iterator it = fieldList.values().iterator(); it.hasNext();) {
			B2DataItem o = (B2DataItem) it.next();
			if (!o.isContentEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Besitzt das DataItem den gleichen Inhalt wie "item"?
	 * 
	 * @param item
	 *            B2DataItem
	 * @return true/false
	 */
	public boolean isContentEqual(B2DataItem item) {
		checkConsistency();
		if (!super.isContentEqual(item))
			return false;

		int dataListSize = this.fieldList.size();
		B3AbstractDataGroupItem tmpLXDataItem = (B3AbstractDataGroupItem) item;
		int tmpLXDataItemSize = tmpLXDataItem.fieldList.size();
		// Groups are equal when they have the same number of fields, every field name is present
		// in both, and the contents are equal. The order of registration is not compared.
		if (dataListSize != tmpLXDataItemSize)
			return false;

		Iterator<String> it = this.fieldList.keySet().iterator();
		while (it.hasNext()) {
			String itemName = it.next();
			B2DataItem dataField = (B2DataItem) this.fieldList.get(itemName);
			B2DataItem tmpLXDataField = (B2DataItem) tmpLXDataItem.fieldList
					.get(itemName);
			if (tmpLXDataField == null)
				return false;
			if (!dataField.isContentEqual(tmpLXDataField))
				return false;
		}
		return true;
	}

	/**
	 * Füllt die Elemente mit Werten aus der ResultSet. Beginnt bei Spalte 1.
	 * 
	 * @param rs
	 *            Die übergebene ResultSet
	 * @see #setContent(ResultSet, boolean)
	 */
	public void setContent(ResultSet rs) {
		setContent(rs, false);
	}

	/**
	 * Füllt die Elemente mit Werten aus der ResultSet. Beginnt bei Spalte 1.
	 * 
	 * @param rs
	 *            Die übergebene ResultSet
	 * @param ensureName
	 *            Das Feldnamen muss entsprechen
	 * @see #setContent(int, ResultSet, ResultSetMetaData, boolean)
	 */
	@SneakyThrows
	public void setContent(ResultSet rs, boolean ensureName) {
		// Reading starts at column 1, and the metadata is fetched once for all nested groups.
		setContent(1, rs, rs.getMetaData(), ensureName);
	}

	/**
	 * Füllt die Elemente mit Werten aus ResultSet, die bei Pos index beginnt.
	 * 
	 * @param index
	 *            Ab jetzt wird an dieser Position gelesen. Jeder
	 *            Aufruf von getXXX ( int ) inkrementiert index.
	 * @param rs
	 *            Die ResultSet, die übergeben wird.
	 * @param rsmd
	 *            ResultSetMetaData zur <b>rs </b>. Weil sie immer benötigt wird,
	 *            sollte das Objekt <b>rsmd </b> zuerst mit rs.getMetaData()
	 *            beschafft werden und dann bei den rekursiven Aufrufen von
	 *            setContent übergeben werden.
	 * @param ensureName
	 *            Das Feldnamen muss entsprechen
	 * @return Innerhalb dieser Methode wird der Index geerbt und aktualisiert
	 *         und am Ende zurückgegeben. Damit wird sichergestellt, daß am Ende
	 *         einer rekursiven Aufrufhierachie das Statement weitergemacht
	 *         werden kann.
	 * @throws ParseException wenn ein Datum nicht gelesen werden kann
	 */
	@SneakyThrows
	public int setContent(int index, ResultSet rs, ResultSetMetaData rsmd,
			boolean ensureName) throws SQLException, ParseException {
		checkConsistency();
		int colType, i = index;
		SimpleDateFormat fd = null;
		Object o = null;

		// Columns are read in fieldList order, and nested groups are read inline. This matches the
		// order getSelectString writes the column names, so a select built from this group lines
		// up column for column.
		for (Iterator it = fieldList.values().iterator(); it.hasNext();) {
			B2DataItem item = (B2DataItem) it.next();
			if (item instanceof B3AbstractDataGroupItem) {
				B3AbstractDataGroupItem advanceItem = (B3AbstractDataGroupItem) item;
				i = advanceItem.setContent(i, rs, rsmd, ensureName);
			} else {
				B2DataElementItem i2 = (B2DataElementItem) item;
				// Besitzt "i2" ein DB-Feld ?
				if (i2.getDbFieldName() != null) {
					// Wir wollen die Übereinstimmung von DB-Feldname und
					// ResultSet Spaltenname. Das ist bei SELECT * FROM ...
					// nicht immer gegeben.
					if (ensureName && !rsmd.getColumnName(i).equalsIgnoreCase(i2.getDbFieldName())) {
			            continue;
					}
					
					colType = rsmd.getColumnType(i);
					if (B2Protocol.getLogLevel() >= 1000) {
						B2Protocol.protocol(1000, "dbFieldName = >"
								+ i2.getDbFieldName() + "< / IDX=>" + i + "< / Column-Name=>" +
								rsmd.getColumnName(i) + "< / Column-Type=>" + colType + "<");
					}
					try {
						switch (colType) {
						case Types.CHAR:
						case Types.VARCHAR:
						case Types.LONGVARCHAR:
						case Types.NVARCHAR:
						case Types.NULL:
							try {
								o = rs.getObject(i);
								if (o != null) {
									if (i2 instanceof B2DataElementDateItem) {
										if (o.toString().trim().length() == 0)
											((B2DataElementDateItem)i2).setContent("");
										else if (i2.getDBExternalFormat().equals(
												"yyyyMMdd")) {
											((B2DataElementDateItem)i2).setContent(o
													.toString());
										} else {
											// The one SimpleDateFormat is shared by every item in
											// this call and its pattern is changed with
											// applyPattern, so each branch must set its own
											// pattern before it formats or parses.
											if (fd == null)
												fd = new SimpleDateFormat(
														i2
																.getDBExternalFormat());
											else
												fd.applyPattern(i2
														.getDBExternalFormat());
											Date d = fd.parse(o.toString());
											fd.applyPattern("yyyyMMdd");
											((B2DataElementDateItem)i2).setContent(fd
													.format(d));
										}
									} else if (i2 instanceof B2DataElementFormatItem) {
										((B2DataElementFormatItem) i2)
												.fromInternalString(o.toString());
									} else {
										(i2).fromExternalString(o.toString());
									}
								} else {
									(i2).fromExternalString("");
								}
							} catch (SQLException e) {
								// SQLExceptions with error code 0 are only logged, and the item
								// keeps its previous content. Any other code is passed on.
								if (e.getErrorCode() != 0)
									throw e;
								else
									B2Protocol.protocol(0, e
											.getMessage()
											+ ": "
											+ colType
											+ " = "
											+ i2.getDbFieldName()
											+ " -> "
											+ i2.getClass().getName());
							}
							i++;
							break;
						case Types.CLOB: 
							try {
								String s = rs.getString(i);
								// A NULL CLOB leaves the item unchanged, unlike the CHAR branch,
								// which sets it to "".
								if (s != null) {
									(i2).fromExternalString(s);
								}
							} catch (SQLException e) {
								if (e.getErrorCode() != 0)
									throw e;
								else
									B2Protocol.protocol(0, e
											.getMessage()
											+ ": "
											+ colType
											+ " = "
											+ i2.getDbFieldName()
											+ " -> "
											+ i2.getClass().getName());
							}
							i++;
							break;
						case Types.TINYINT:
						case Types.INTEGER:
						case Types.SMALLINT:
						case Types.DOUBLE:
						case Types.FLOAT:
						case Types.DECIMAL:
						case Types.NUMERIC:
						case Types.BIGINT:
							try {
								BigDecimal bp = null;
								try {
										bp = rs
												.getBigDecimal(i);
		
										// Ohne Statement den Wert ersatzweise als String lesen
										if (bp == null
												&& rs.getStatement() == null) {
											String str = rs.getString(i);
											if (str != null) {
												bp = new BigDecimal(str);
											}
										}
								} catch (Exception e) {
										B2Protocol.getInstance().error(e);
										throw e;
								} finally {
									// The column index is advanced in finally, so it also moves on
									// when the read fails and the exception is passed on.
									i++;
								}
								if (bp != null) {
									if (i2 instanceof B2DataElementDecimalItem) {
										((B2DataElementDecimalItem)i2).setContent(bp);
									} else if (i2 instanceof B2DataElementIntegerItem) {
										((B2DataElementIntegerItem)i2).setContent(bp
												.intValue());
									} else if (i2 instanceof B2DataElementBooleanItem) {
										((B2DataElementBooleanItem)i2).setContent(bp
												.intValue() != 0);
									} else if (i2 instanceof B2DataElementKeyItem) {
										((B2DataElementKeyItem)i2)
												.fromExternalString(""
														+ bp.longValue());
									} else {
										(i2).fromExternalString(bp
												.toString());
									}
								} else {
									(i2).fromExternalString("");
								}
							} catch (SQLException e) {
								if (e.getErrorCode() != 0)
									throw e;
								else
									B2Protocol.protocol(0, e
											.getMessage()
											+ ": "
											+ colType
											+ " = "
											+ i2.getDbFieldName()
											+ " -> "
											+ i2.getClass().getName());
							}
							break;
						case Types.TIMESTAMP:
							// The index is advanced before the read, so the column is read at i -
							// 1 and stays counted even if the read throws.
							i++;
							try {
								Timestamp ts = rs.getTimestamp(i - 1);
								if (ts != null) {
									if (i2 instanceof B2DataElementDateItem) {
										if (fd == null)
											fd = new SimpleDateFormat("ddMMyyyy");
										else
											fd.applyPattern("ddMMyyyy");
										(i2).fromExternalString(fd
												.format(new Date(ts.getTime())));
									} else {
										((B2DataElementStringItem)i2)
												.fromExternalString(""
														+ ts.getTime());
									}
								} else {
									(i2).fromExternalString("");
								}
							} catch (SQLException e) {
								if (e.getErrorCode() != 0)
									throw e;
								else
									B2Protocol.protocol(0, e
											.getMessage()
											+ ": "
											+ colType
											+ " = "
											+ i2.getDbFieldName()
											+ " -> "
											+ i2.getClass().getName());
							}
							break;
						case Types.DATE:
							i++;
							try {
								Timestamp ts = rs.getTimestamp(i - 1);
								if (ts != null) {
									if (fd == null)
										fd = new SimpleDateFormat("ddMMyyyy");
									else
										fd.applyPattern("ddMMyyyy");
									(i2).fromExternalString(fd.format(ts));
								} else {
									(i2).fromExternalString("");
								}
							} catch (SQLException e) {
								if (e.getErrorCode() != 0)
									throw e;
								else
									B2Protocol.protocol(0, e
											.getMessage()
											+ ": "
											+ colType
											+ " = "
											+ i2.getDbFieldName()
											+ " -> "
											+ i2.getClass().getName());
							}
							break;
						case Types.TIME:
							i++;
							try {
								Timestamp ts = rs.getTimestamp(i - 1);
								if (ts != null) {
									if (fd == null)
										fd = new SimpleDateFormat("HH:mm:ss");
									else
										fd.applyPattern("HH:mm:ss");
									((B2DataElementStringItem)i2).fromExternalString(fd.format(ts));
								} else {
									((B2DataElementStringItem)i2).fromExternalString("");
								}
							} catch (SQLException e) {
								if (e.getErrorCode() != 0)
									throw e;
								else
									B2Protocol.protocol(0, e
											.getMessage()
											+ ": "
											+ colType
											+ " = "
											+ i2.getDbFieldName()
											+ " -> "
											+ i2.getClass().getName());
							}
							break;
						case Types.BOOLEAN:
						case Types.BIT:
							i++;
							try {
								if (i2 instanceof B2DataElementBooleanItem) {
									((B2DataElementBooleanItem)i2).setContent(rs.getBoolean(i-1));
								}
								else if (i2 instanceof B2DataElementIntegerItem) {
									((B2DataElementIntegerItem)i2).setContent(rs.getInt(i-1));
								}
								else if (i2 instanceof B2DataElementDecimalItem) {
									((B2DataElementDecimalItem)i2).setContent(rs.getInt(i-1));
								}
								else {
									o = rs.getObject(i - 1);
									if (o != null) {
										(i2).fromExternalString(o.toString());
									}
									else {
										(i2).fromExternalString("");
									}
								}
							}
							catch (SQLException e) {
								if (e.getErrorCode() != 0)
									throw e;
								else
									B2Protocol.protocol(0, e
											.getMessage()
											+ ": "
											+ colType
											+ " = "
											+ i2.getDbFieldName()
											+ " -> "
											+ i2.getClass().getName());
							}
							break;

						default:
							// Unsupported column types stop the whole read. The outer catch logs
							// the type and DB field name and passes the exception on.
							throw new Exception("Ungültiger DB-Feldtyp");							
						}
					} catch (Exception e) {
						B2Protocol.protocol(0, e
								.getMessage()
								+ ": "
								+ colType
								+ " = "
								+ i2.getDbFieldName()
								+ " -> "
								+ i2.getClass().getName());
						// The exception is logged here a second time with its column context and
						// then passed on to the caller.
						throw e;
					}
				}
			}
		}
		// This is the next unread column. A parent group goes on reading its following items from
		// here.
		return i;
	}

	/**
	 * Erweiterte Abarbeitung aller Elemente des DataGroupItem -> entweder
	 * rekursiver Aufruf bei Gruppendaten oder Erstellung eines korrespondieren
	 * <fieldDbFieldName><sqlOp><sqlSeperator>-Strings.
	 * 
	 * @param tableAlias
	 *            Der Tabellen-Alias, der ggf. verwendet wird
	 * @param sqlOp
	 *            SQL-Operator
	 * @param sqlSeperator
	 *            SQL-Seperator
	 * @return Alle erzeugten SQL.Strings
	 */
	protected StringBuffer appendSQLString(String tableAlias, String sqlOp,
			String sqlSeperator) {
		StringBuffer sBuf = new StringBuffer(), sBuf2 = null;
		for (Iterator it = fieldList.values().iterator(); it.hasNext();) {
			B2DataItem item = (B2DataItem) it.next();
			if (item instanceof B3AbstractDataGroupItem) {
				B3AbstractDataGroupItem advanceItem = (B3AbstractDataGroupItem) item;
				sBuf2 = advanceItem.appendSQLString(tableAlias, sqlOp,
						sqlSeperator);
				sBuf.append(sBuf2.toString());
			} else {
				B2DataElementItem i2 = (B2DataElementItem) item;
				if (i2.getDbFieldName() != null) {
					// Items without a DB field name are skipped. Nested groups add their fragments
					// inline, each ending with the separator.
					if (tableAlias != null) {
						sBuf.append(tableAlias).append(".");
					}
					sBuf.append(i2.getDbFieldName());
					sBuf.append(sqlOp);
					sBuf.append(sqlSeperator);
				}
			}
		}
		return sBuf;
	}

	/**
	 * Erzeugt einen String mit den entsprechenden DB-Feldnamen
	 * 
	 * @param tableAlias
	 *            dbFields mit dem entsprechenden Table-Alias
	 * @see #appendSQLString(String, String, String)
	 * @param sqlOp
	 *            SQL-Operator
	 * @param sqlSeperator
	 *            SQL-Seperator
	 * @return Der erzeugte SQL.String
	 */
	private StringBuffer createSQLString(String tableAlias, String sqlOp,
			String sqlSeperator) {
		StringBuffer sBuf = appendSQLString(tableAlias, sqlOp, sqlSeperator);
		// Each fragment ends with the separator, so only the last one is cut off. For example,
		// "a=?,b=?," becomes "a=?,b=? ". With " and " five characters are removed. If there are no
		// DB fields, the result is just " ".
		if (sBuf.length() > 0)
			sBuf.delete(sBuf.length() - sqlSeperator.length(), sBuf.length());
		sBuf.append(" "); // wichtig für den restlichen SQL-String
		return sBuf;
	}

	/**
	 * Erzeugt einen gültigen SQL-UPDATE-String (wegen "..."="?" insoweit
	 * PREPARED_STATEMENT) unter Einbeziehung aller registrierten
	 * DataElementItems.
	 * 
	 * @param tableAlias
	 *            dbFields mit dem entsprechenden Table-Alias
	 * @return Der UPDATE-String "field1=?,field2=?", pro Feld separiert durch ","
	 */
	public StringBuffer getUpdateString(String tableAlias) {
		return createSQLString(tableAlias, "=?", ",");
	}

	/**
	 * 
	 * @return Ein unqualifizierte UPDATE-String
	 */
	public StringBuffer getUpdateString() {
		return createSQLString(null, "=?", ",");
	}

	/**
	 * Erzeugt einen gültigen SQL-SELECT-String unter Einbeziehung aller
	 * registrierten DataElementItems.
	 * 
	 * @param tableAlias
	 *            dbFields mit dem entsprechenden Table-Alias
	 * @return Der SELECT-String "field1,field2", pro Feld separiert durch ","
	 */
	public StringBuffer getSelectString(String tableAlias) {
		return createSQLString(tableAlias, "", ",");
	}

	/**
	 * 
	 * @return Ein uqualifizierter SELECT-String
	 */
	public StringBuffer getSelectString() {
		return createSQLString(null, "", ",");
	}

	/**
	 * Erzeugt einen gültigen SQL-WHERE-String unter Einbeziehung aller
	 * registrierten DataElementItems.
	 * 
	 * @return Der WHERE-String "field1=? and field2=?", pro Feld separiert durch
	 *         "and"
	 */
	public StringBuffer getWhereString() {
		return createSQLString(null, "=?", " and ");
	}

	public StringBuffer getWhereString(String tableAlias) {
		return createSQLString(tableAlias, "=?", " and ");
	}

	/**
	 * internal helper
	 * @see #getSQLParams
	 */
	protected StringBuffer getInternalSQLParams() {
		StringBuffer params = new StringBuffer();
		for (Iterator it = fieldList.values().iterator(); it.hasNext();) {
			B2DataItem item = (B2DataItem) it.next();
			if (item instanceof B3AbstractDataGroupItem) {
				B3AbstractDataGroupItem advanceItem = (B3AbstractDataGroupItem) item;
				StringBuffer sBuf2 = advanceItem.getInternalSQLParams();
				params.append(sBuf2.toString());
			} else {
				B2DataElementItem i2 = (B2DataElementItem) item;
				if (i2.getDbFieldName() != null) {
					// One "?," is added per DB field, in the same order as the column names, so
					// the parameters line up with getSelectString.
					params.append("?").append(",");
				}
			}
		}
		return params;
	}

	/**
	 *
	 * @return SQL-Params separated by comma
	 */
	public StringBuffer getSQLParams() {
		StringBuffer params = this.getInternalSQLParams();
		// "?,?," becomes "?,?". An empty buffer is returned as it is.
		if (params.length() > 0 && params.toString().lastIndexOf(",") == params.length() - 1)
			return new StringBuffer(
					params.substring(0, params.length() - 1));
		else
			return params;
	}

	/**
	 * Erzeugt den Spalten- und VALUES-Teil eines INSERT-Statements.
	 * 
	 * @return "(field1,field2) values(?,?)" oder ein leerer Puffer
	 */
	public StringBuffer getInsertString() {
		String columns = this.getSelectString().toString();
		String params = this.getSQLParams().toString();
		// The column list comes from getSelectString and keeps its trailing space. For example,
		// "(a,b ) values(?,?)". If there are no DB fields, an empty buffer is returned.
		if (columns.trim().length() == 0 || params.trim().length() == 0)
			return new StringBuffer("");
		else
			return new StringBuffer().append("(").append(columns).append(
					") values(").append(params).append(")");
	}

	public void addChangeListener(B2DataItemChangeListener listener) {
		// Each direct child also gets the listener, and nested groups pass it on through their own
		// override.
		super.addChangeListener(listener);
		for (Iterator it = fieldList.values().iterator(); it.hasNext();) {
			B2DataItem item = (B2DataItem) it.next();
			item.addChangeListener(listener);
		}
	}

	public void removeChangeListener(B2DataItemChangeListener listener) {
		super.removeChangeListener(listener);
		for (Iterator it = fieldList.values().iterator(); it.hasNext();) {
			B2DataItem item = (B2DataItem) it.next();
			item.removeChangeListener(listener);
		}
	}

	public void removeAllChangeListeners() {
		super.removeAllChangeListeners();
		for (Iterator it = fieldList.values().iterator(); it.hasNext();) {
			B2DataItem item = (B2DataItem) it.next();
			item.removeAllChangeListeners();
		}
	}

	/**
	 * Liefert Iterator über alle registrierten Feldnamen
	 * 
	 * @return Iterator
	 */
	public Iterator<String> fieldNameIterator() {
		checkConsistency();
		return fieldList.keySet().iterator();
	}

	/**
	 * Liefert Fieldnames als Set-View
	 * 
	 * @return Set
	 */
	public Set<String> fieldNames() {
		checkConsistency();
		// This is a live view, so removing a name from it also removes the field from this group.
		return fieldList.keySet();
	}

	/**
	 * Liefert alle direkt registrierten Felder
	 * 
	 * @return Die registrierten Felder (in der richtigen Reihenfolge)
	 */
	public Collection<B2DataItem> getFields() {
		checkConsistency();
		return fieldList.values();
	}

	/**
	 * Liefert die Namen aller registrierten Elemente (auch aus verschachtelten
	 * DataItemGroups, durch "." qualifiziert)
	 * 
	 * @return Der Feldnamen für jedes registrierte Feld (in der richtigen
	 *         Reihenfolge)
	 */
	public List<String> deepFieldElementNameList() {
		return deepFieldElementNameList(null);
	}

	private List deepFieldElementNameList(String prefix) {
		List<String> fieldNames = new ArrayList<String>();

		for (Iterator it = fieldList.values().iterator(); it.hasNext();) {
			B2DataItem item = (B2DataItem) it.next();
			// Only element names are listed. Groups add their children under the group's name, for
			// example "adr.plz".
			String fieldName = prefix == null ? "" : prefix + ".";
			fieldName += item.getFieldName();
			if (item instanceof B3AbstractDataGroupItem) {
				B3AbstractDataGroupItem advanceItem = (B3AbstractDataGroupItem) item;
				List subFieldNames = advanceItem
						.deepFieldElementNameList(fieldName);
				fieldNames.addAll(subFieldNames);
			} else {
				fieldNames.add(fieldName);
			}
		}
		return fieldNames;
	}

	/**
	 * Liefert Anzahl der direkt registrierten Felder
	 * 
	 * @return int
	 */
	public int size() {
		checkConsistency();
		return fieldList.size();
	}

	/**
	 * Das zugehörige Feld über Name.
	 * 
	 * @param fieldName
	 *            Der Feldname
	 * @return Das entsprechende Feld
	 */
	public B2DataItem getItemByFieldName(String fieldName) {
		if (fieldName == null)
			return null;
		checkConsistency();
		int idx = fieldName.toString().indexOf('.');
		// idx > 0, so a name starting with "." is not split. If the part before the dot is not a
		// group, the full name is looked up directly. For example, "adr.plz" looks up "plz" inside
		// the group "adr".
		if (idx > 0) // "gruppe.feld" wird in der Untergruppe gesucht
		{
			B2DataItem d = (B2DataItem) fieldList.get(fieldName.toString()
					.substring(0, idx));
			if (d instanceof B3AbstractDataGroupItem)
				return ((B3AbstractDataGroupItem) d)
						.getItemByFieldName(fieldName.toString().substring(
								idx + 1));
		}
		return (B2DataItem) fieldList.get(fieldName);
	}

	/**
	 * Liefert das B2DataElementItem zu fieldname
	 * 
	 * @param fieldname
	 *            der Feldname des gesuchten Items
	 * @return das B2DataElementItem oder null
	 * @see #deepSearchItemByName(String, boolean)
	 */
	public B2DataElementItem deepSearchItemByName(String fieldname) {
		return deepSearchItemByName(fieldname, false);
	}

	/**
	 * Liefert das B2DataElementItem zu fieldname
	 * 
	 * @param fieldname
	 *            der Feldname des gesuchten Items
	 * @param ignoreCase
	 *            Case sensitiv oder nicht?
	 * @return das B2DataElementItem oder null
	 */
	public B2DataElementItem deepSearchItemByName(String fieldname, boolean ignoreCase) {
		checkConsistency();
		B2DataElementItem result = null;
		for (Iterator it = fieldList.values().iterator(); it.hasNext();) {
			B2DataItem item = (B2DataItem) it.next();
			if (item instanceof B3AbstractDataGroupItem) {
				// The result of a group overwrites result, and the loop stops at the first
				// non-null one. So the first match in registration order wins, searching depth
				// first.
				result = ((B3AbstractDataGroupItem) item).deepSearchItemByName(fieldname, ignoreCase);
			} else if (item instanceof B2DataElementItem) {
				if (ignoreCase) {
					if (((B2DataElementItem) item).getFieldName()
							.equalsIgnoreCase(fieldname))
						result = (B2DataElementItem) item;
				} else {
					if (((B2DataElementItem) item).getFieldName()
							.equals(fieldname))
						result = (B2DataElementItem) item;
				}
			}
			if (result != null)
				break;
		}
		return result;
	}

	/**
	 * Konsistenz der DataItemGroup prüfen: jedes öffentliche DataItem-Feld der
	 * Klasse muss unter seinem Feldnamen registriert sein.
	 */
	protected void checkConsistency() {
		// This does nothing unless the property is set. When it is set, every accessor that calls
		// it scans the class's fields by reflection.
		if (checkConsistency) {
			Field[] classFields = this.getClass().getDeclaredFields();
			for (int i = 0; i < classFields.length; i++) {
				// Felder, die nicht vom Typ DataItem sind, werden ausgelassen
				final Field field = classFields[i];
				try {
					if (field.getType().isArray() == false
							&& B2DataItem.class.isAssignableFrom(field.getType())
							&& Modifier.isPublic(field.getModifiers())) {
						B2DataItem classField = (B2DataItem) field.get(this);
						if (classField == null)
							throw new IllegalAccessException(
									"Keine Instanz vorhanden.");
						else if (classField != (B2DataItem) fieldList.get(classField.getFieldName()))
							throw new RuntimeException(this.getClass().getName()
									+ ": Feld " + classField.getFieldName()
									+ " ist inkonsistent!!!");
					}
				} catch (IllegalAccessException e) {
					B2Protocol.protocol(0, this.getClass()
							.getName()
							+ ".CheckConsistency(): " + field.getName() + " kann nicht geprüft werden: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Transformiert die Feldstruktur in eine B2DataGroupItem
	 * Hinweis: Alle Feldnamen müssen eindeutig sein.
	 * @return B2DataGroupItem
	 */
	public B2DataGroupItem cloneAsPureB2DataGroupItem() {
		B2DataGroupItem tmp = new B2DataGroupItem();
		// The field name is copied only if it differs from the ID.
		if (!this.getFieldName().equals(this.getID()))
			tmp.setFieldName(this.getFieldName());
		
		for (String fieldName : fieldNames()) {
			
			B2DataItem item = this.getItemByFieldName(fieldName);
			if (item instanceof B3AbstractDataGroupItem) {
				// Nested groups are converted recursively, and elements are cloned, so the result
				// shares no items with this group.
				B2DataGroupItem grp = ((B3AbstractDataGroupItem)item).cloneAsPureB2DataGroupItem();
				tmp.registerItem(grp);
			} else {
				tmp.registerItem((B2DataItem)item.clone());
			}
		}
		
		return tmp;
	}
}
