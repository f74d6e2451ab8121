package de.ixnovo.spring;

import de.ixnovo.Annotations.DBDataConverter;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.spring.server.DBFieldInfo;
import lombok.SneakyThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Helferklasse für das Bauen von SQL Statements.
 * Die Helferklasse befähigt DB Objekte, welche mit Annotations versehen sind.
 */
public abstract class SQLHelper {

  // wenn true: gelesene Leerstrings (" ") werden als null statt "" geliefert
  private static final boolean INPUT_NULL_IF_EMPTY = B2Parameter.getInstance().get("INPUT_NULL_IF_EMPTY", "false").equalsIgnoreCase("true");

    /**
     * Baue Feldliste für SELECT.
     * @param clazz Klasse
     * @return String
     */
    public static String createSelectString(Class clazz) {
        return createSelectString(null, clazz);
    }

    /**
     * Baue Feldliste für SELECT.
     * @param table Tabellenalias
     * @param clazz Klasse
     * @return String
     */
    public static String createSelectString(String table, Class clazz) {
        return createSelectString(table, clazz, true);
    }

    /**
     * Baue Feldliste für SELECT.
     * @param table Tabellenalias
     * @param clazz Klasse
     * @param withIdentity wenn true: inklusive Identity
     * @return String
     */
    public static String createSelectString(String table, Class clazz, boolean withIdentity) {
        DBFieldInfo[] annotations;
        StringBuilder stmt;

        annotations = AnnotationHelper.getDBAnnotations(clazz);

        stmt = new StringBuilder();

        // At least one column must be written, because with none the trailing-comma replacement
        // below works on an empty builder and throws. For alias "t" and fields a, b the result is
        // " t.a as a, t.b as b ".
        for (DBFieldInfo dbFieldInfo: annotations) {
            if (dbFieldInfo.isIdentity() && !withIdentity) {
                continue;
            }

            stmt.append(" ");
            if (table != null)
                stmt.append(table).append(".");
            stmt.append(dbFieldInfo.getDbFieldName());
            if (table != null) {
                // Alias ohne Tabellenprefix
                stmt.append(" as ").append(dbFieldInfo.getDbFieldName());
            }
            stmt.append(",");
        }

        //Letztes Komma wird durch ein Blank ersetzt
        stmt.setCharAt(stmt.length() - 1, ' ');

        return stmt.toString();
    }

    /**
     * Baue Feldliste für INSERT (...) values(...).
     * @param clazz Klasse
     * @param withIdentity wenn true: inklusive Identity
     * @return String
     */
    public static String getInsertString(Class clazz, boolean withIdentity) {
        DBFieldInfo[] annotations;
        StringBuilder values;
        StringBuilder stmt;

        annotations = AnnotationHelper.getDBAnnotations(clazz);

        stmt = new StringBuilder();
        values = new StringBuilder();

        stmt.append("(");

        // The columns and the "?" placeholders are built in the same loop, so their counts always
        // match. With fields a and b the result is "(a,b ) values(?,? )".
        for (DBFieldInfo dbFieldInfo: annotations) {
            if (dbFieldInfo.isIdentity() && !withIdentity || dbFieldInfo.isReadOnly()) {
                continue;
            }

            stmt.append(dbFieldInfo.getDbFieldName()).append(",");
            values.append("?,");
        }

        //Letztes Komma wird durch ein Blank ersetzt
        stmt.setCharAt(stmt.length() - 1, ' ');
        values.setCharAt(values.length() - 1, ' ');

        stmt.append(")")
            .append(" values(")
            .append(values)
            .append(")");

        return stmt.toString();
    }

    /**
     * Baue Feldliste für UPDATE tabelle set ...
     * @param clazz Klasse
     * @param multiTableFields Multitablefields (Prefix)
     * @return String
     */
    public static String getUpdateString(Class clazz, String... multiTableFields) {
        DBFieldInfo[] annotations;
        StringBuilder stmt;

        annotations = AnnotationHelper.getDBAnnotations(clazz, multiTableFields);

        stmt = new StringBuilder();

        // Key fields and read-only fields are never updated. At least one other field must exist,
        // or the comma replacement below throws.
        for (DBFieldInfo dbFieldInfo: annotations) {
            if (! dbFieldInfo.isPKey() &&
                ! dbFieldInfo.isSKey() &&
                ! dbFieldInfo.isReadOnly()) {
                stmt.append(" ");
                stmt.append(dbFieldInfo.getDbFieldName()).append("=?");
                stmt.append(",");
            }
        }

        stmt.setCharAt(stmt.length() - 1, ' ');

        return stmt.toString();
    }

    /**
     * Baue WHERE mit Primärkey.
     * Diese Methode nutzt = mit AND verbunden.
     * @param clazz Klasse
     * @return String
     */
    public static String createPrimaryKeyWhereString(Class clazz) {
        return createWhereString(clazz, null, null,"=");
    }

    /**
     * Baue WHERE mit Alternativkey.
     * Diese Methode nutzt = mit AND verbunden.
     * @param clazz Klasse
     * @param key Alternativkey
     * @return String
     */
    public static String createSearchKeyWhereString(Class clazz, String key) {
        return createWhereString(clazz, null, key, "=");
    }

    /**
     * Baue WHERE mit Alternativkey und Operator.
     * Bei "GE" wird auf den Schlüsselfeldern, außer auf dem letzten, ">" verwendet.
     * @param clazz1 Quelle zum ermitteln der Felder
     * @param clazz2 Quelle für die Werte
     * @param key Alternativkey
     * @param operator Opertor
     * @return String
     */
    public static String createSearchKeyWhereString(Class clazz1, Class clazz2, String key, String operator) {
        return createWhereString(clazz1, clazz2, key, operator);
    }

    /**
     * Builds the condition text only. The values come from getParameter with the same key and
     * operator, and both walk the key fields in the same order. For "=" with key fields a, b the
     * result is " a=? and b=?". For ">" with a, b, c it is " a>? or a=? and ( b>? or b=? and (
     * c>?))", which needs the five values a, a, b, b, c. For "[]" with a, b, c it is " a=? and b=?
     * and c between ? and ?", which needs a, b, c from the lower object and c from the upper one.
     * The text starts with a blank so it can follow "where" directly.
     */
    public static String createWhereString(Class clazz1, Class clazz2, String key, String operator) {
        DBFieldInfo[] fields1;
        StringBuilder where;
        DBFieldInfo lastField = null;
        DBFieldInfo prevField = null;
        int countBrackets = 0;

        fields1 = AnnotationHelper.getDBAnnotations2(clazz1, key);

        for (DBFieldInfo dbFieldInfo1: fields1)
            if (key == null && dbFieldInfo1.isPKey() ||
                key != null && dbFieldInfo1.isSKey())
                lastField = dbFieldInfo1;

        where = new StringBuilder();

        for (DBFieldInfo dbFieldInfo1: fields1) {
            if (key == null && dbFieldInfo1.isPKey() ||
                key != null && dbFieldInfo1.isSKey()) {
                if (prevField != null) {
                    // "=" and "[]" only chain equality terms with "and". Any other operator gives
                    // a lexicographic comparison: the earlier field is greater, or it is equal and
                    // the rest of the key compares. That is why the earlier field gets a second
                    // "=?" placeholder here.
                    if (operator.equals("=") || operator.equals("[]")) {
                        where.append(" and");
                    }
                    else {
                        where.append(" or ");
                        where.append(prevField.getDbFieldName());
                        where.append("=");
                        where.append("? and (");
                        // Each "and (" opened here is closed after the loop. The count always
                        // equals the number of key fields minus one.
                        countBrackets++;
                    }
                }

                if (operator.equals("[]")) {
                    if (dbFieldInfo1 == lastField) {
                        where.append(" ");
                        where.append(dbFieldInfo1.getDbFieldName());
                        where.append(" between ");
                        where.append("?");
                        where.append(" and ");
                        where.append("?");
                    }
                    else {
                        where.append(" ");
                        where.append(dbFieldInfo1.getDbFieldName());
                        where.append("=");
                        where.append("?");
                    }
                }
                else {
                    // Only the last key field gets the operator itself, ">=" for "GE". For "GE" the earlier
                    // fields use a strict ">", because their equal case is already covered by the
                    // "or f=? and (" branch.
                    if (dbFieldInfo1 == lastField) {
                        where.append(" ");
                        where.append(dbFieldInfo1.getDbFieldName());
                        where.append(operator.equals("GE") ? ">=" : operator);
                        where.append("?");
                    } else {
                        if (operator.equals("GE")) {
                            where.append(" ");
                            where.append(dbFieldInfo1.getDbFieldName());
                            where.append(">");
                            where.append("?");
                        } else {
                            where.append(" ");
                            where.append(dbFieldInfo1.getDbFieldName());
                            where.append(operator);
                            where.append("?");
                        }
                    }
                }

                prevField = dbFieldInfo1;
            }
        }

        // Only the lexicographic form opens brackets, so "=" and "[]" must not close any.
        if (!operator.equals("=") && !operator.equals("[]")) {
            for (int i = 0; i < countBrackets; i++)
                where.append(")");
        }

        return where.toString();
    }

    /**
     * Baue ORDER BY mit allen PKEY/SKEY Feldern.
     * @param clazz2 Quelle zum ermitteln der Felder
     * @param key Alternativkey
     * @return String
     */
    public static String createOrderByString(Object clazz2, String key) {
        DBFieldInfo[] fields2;
        StringBuilder order;

        // Lists every PKEY and SKEY field without a leading blank, and with a trailing blank in
        // place of the last comma. For fields a and b the result is "a,b ". When there are none,
        // it returns "".
        fields2 = AnnotationHelper.getDBAnnotations2(clazz2.getClass(), key);

        order = new StringBuilder();
        for (DBFieldInfo dbFieldInfo2: fields2)
            if (dbFieldInfo2.isPKey() ||
                dbFieldInfo2.isSKey()) {
                order.append(dbFieldInfo2.getDbFieldName());
                order.append(",");
            }

        //Letztes Komma wird durch ein Blank ersetzt
        if (order.length() > 0)
            order.setCharAt(order.length() - 1, ' ');

        return order.toString();
    }

    /**
     * Ermittelt Parameter für PreparedStatements zum Identifizieren des Objektes.
     * @param instance Objekt
     * @return Parameter
     */
    public static Object[] getPrimaryKeyParameter(Object instance) {
        return getParameter(instance, null, true, null, false, "=", true);
    }

    /**
     * Ermittelt Parameter für PreparedStatements zum Identifizieren des Objektes.
     * @param instance Objekt
     * @param key Alternativkey
     * @return Parameter
     */
    public static Object[] getSearchKeyParameter(Object instance, String key) {
        return getParameter(instance, null, true, key, false, "=", true);
    }

    /**
     * Ermittelt Parameter für PreparedStatements zum Identifizieren des Objektes
     * unter Berücksichtigung des Operators.
     * Inklusive nicht updateable.
     * @param instance1 Objekt
     * @param instance2 Objekt
     * @param key Alternativkey
     * @param operator Operator für den letzten Parameter
     * @return Parameter
     */
    public static Object[] getSearchKeyParameter(Object instance1, Object instance2, String key, String operator) {
        return getParameter(instance1, instance2, true, key, false, operator, true);
    }

    /**
     * Ermittelt alle updatebaren Datenparameter (ohne ReadOnly Felder).
     * @param instance Objekt
     * @param multiTableFields Feldprefix für Multitablefields
     * @return Parameter
     */
    public static Object[] getUpdateDataParameter(Object instance, String... multiTableFields) {
        return getParameter(instance, null, false, null, true, "=", true, false, multiTableFields);
    }

    /**
     * Ermittelt Parameter für Update/Insert/Delete/Select.
     * @param instance1 Ziel Objekt
     * @param instance2 Objekt für die obere Grenze bei Operator "[]"
     * @param addKeys true für PKEY/SKEY
     * @param key Alternativkey
     * @param addData true für Sachdaten (ohne PKey/SKey)
     * @param operator Operator für den letzten Key
     * @param addIdentity true für Ausgabe
     * @param multiTableFields fields für die die Tabelleninfo benötigt wird
     * @return Parameter
     */
    public static Object[] getParameter(Object instance1, Object instance2, boolean addKeys, String key, boolean addData, String operator, boolean addIdentity, String... multiTableFields) {
        return getParameter(instance1, instance2, addKeys, key, addData, operator, addIdentity, true, multiTableFields);
    }

    /**
     * Ermittelt Parameter für Update/Insert/Delete/Select.
     * @param instance1 Ziel Objekt
     * @param instance2 Objekt für die obere Grenze bei Operator "[]"
     * @param addKeys true für PKEY/SKEY
     * @param key Alternativkey
     * @param addData true für Sachdaten (ohne PKey/SKey)
     * @param operator Operator für den letzten Key
     * @param addIdentity true für Ausgabe
     * @param addReadOnly true für alle Daten
     * @param multiTableFields fields für die die Tabelleninfo benötigt wird
     * @return Parameter
     */
    public static Object[] getParameter(Object instance1, Object instance2, boolean addKeys, String key, boolean addData, String operator, boolean addIdentity, boolean addReadOnly, String... multiTableFields) {
        DBFieldInfo[] fields1;
        DBFieldInfo lastField = null;
        List<Object> result;

        fields1 = AnnotationHelper.getDBAnnotations2(instance1.getClass(), key, multiTableFields);

        if (operator.equals("[]")) {
            for (DBFieldInfo dbFieldInfo1: fields1)
                if (dbFieldInfo1.isPKey() || dbFieldInfo1.isSKey())
                    lastField = dbFieldInfo1;
        }

        result = new ArrayList<>();

        // The order of values must match the placeholders from createWhereString, getInsertString
        // or getUpdateString for the same class. Any filter added here must be mirrored there, or
        // values shift onto the wrong columns.
        for (DBFieldInfo dbFieldInfo1: fields1)
        {
            boolean doit;

            doit = false;
            if (addKeys && (dbFieldInfo1.isPKey() || dbFieldInfo1.isSKey())) {
                doit = true;
            }
            else if (addData && (!dbFieldInfo1.isPKey() && !dbFieldInfo1.isSKey())) {
                doit = true;
            }

            if (doit) {
                // nicht ausgeben, wenn Identity
                if (dbFieldInfo1.isIdentity() && !addIdentity)
                    continue;

                // nicht ausgeben wenn Readonly
                if (dbFieldInfo1.isReadOnly() && !addReadOnly)
                    continue;

                result.add(executeGetterMethod(dbFieldInfo1, instance1));

                // With "[]" only the last key field gets a second value, taken from instance2. It
                // binds the upper bound of "between". instance2 must not be null in that case.
                if (operator.equals("[]")) {
                    if (dbFieldInfo1 == lastField)
                        result.add(executeGetterMethod(dbFieldInfo1, instance2));
                }
                else if (!operator.equals("=")) {
                    // Wert doppelt für "c>? or c=?"
                    result.add(executeGetterMethod(dbFieldInfo1, instance1));
                }
            }
        }

        //letzten Parameter entfernen
        if (!operator.equals("=") && !operator.equals("[]")) {
            // Each key value was added twice for "c>? or c=?", but the last field has no "or"
            // part. So its duplicate is dropped. Keys a, b with ">" collect a, a, b, b, which
            // becomes a, a, b.
            if (result.size() > 1)
                result.remove(result.size() - 1);
        }

        return result.toArray(new Object[0]);
    }

    @SneakyThrows
    private static Method getGetterMethod(DBFieldInfo dbFieldInfo, Class clazz) {
        Method method;
        String pojoFieldName;

        try {
            pojoFieldName = B2Convert.capitalize(dbFieldInfo.getPojoFieldName());

            try {
                // Boolean properties often only have an "is" getter, so that name is tried when
                // "get" is missing. If neither exists, the lookup fails with a DatabaseException.
                method = clazz.getMethod("get" + pojoFieldName, null);
            }
            catch (NoSuchMethodException e1) {
                method = clazz.getMethod("is" + pojoFieldName, null);
            }

            return method;
        }
        catch (Exception e) {
            throw new DatabaseException("getGetterMethod: " + e.getMessage(), e);
        }
    }

    @SneakyThrows
    private static Object executeGetterMethod(Method method, DBFieldInfo dbFieldInfo, Object o) {
        Object result;
        DBDataConverter converter;

        try {
            result = method.invoke(o, null);

            // erzwingen String und wenn null, dann DB "not null" erzwingen
            if (dbFieldInfo.getJavaType() == String.class &&
                (result == null || result.toString().trim().isEmpty()) &&
                (dbFieldInfo.isPKey() || dbFieldInfo.isSKey()))
                result = "";

            // The converter runs after empty or null key strings were replaced by "". It therefore
            // sees "" and never null for such key fields. In SQL, "col=?" with a NULL value never
            // matches, which is why keys get "".
            converter = dbFieldInfo.getConverter();
            if (converter != null)
                result = converter.convert2Jdbc(result);

            return result;
        }
        catch (Exception e) {
            throw new DatabaseException("executeGetterMethod: " + e.getMessage(), e);
        }
    }

    /**
     * Führt am Objekt den im DBFieldInfo hinterlegten Getter aus.
     * Diese Methode ist langsam, da sie die Getter Methode sucht und Reflection nutzt.
     * @param dbFieldInfo Information
     * @param o Objekt
     * @return das ausgelesene Feld.
     */
    public static Object executeGetterMethod(DBFieldInfo dbFieldInfo, Object o) {
        Method method;

        // The getter is looked up again on every call. The batch methods cache the Method objects
        // to avoid this per row.
        method = getGetterMethod(dbFieldInfo, o.getClass());
        return executeGetterMethod(method, dbFieldInfo, o);
    }

    /**
     * Fills the object from the current row of resultSet without moving the cursor. Setters are
     * looked up by name and by the exact field type, so a setter with a different parameter type
     * is not found. The first failing field stops the loop and leaves the fields before it already
     * set.
     */
    public static void setContent(ResultSet resultSet, Object o) throws DatabaseException {
        DBFieldInfo[] annotations;
        DBDataConverter converter;
        String name;
        String pojoFieldName;
        Object value;

        annotations = AnnotationHelper.getDBAnnotations(o.getClass());

        if (annotations == null || annotations.length <= 0) {
            return;
        }

        for (DBFieldInfo dbFieldInfo: annotations) {
            pojoFieldName = dbFieldInfo.getPojoFieldName();

            // Name des Setters zum Pojo Feld
            name = "set" + pojoFieldName.substring(0,1).toUpperCase() + pojoFieldName.substring(1);

            try {
                if (dbFieldInfo.getJavaType().equals(Date.class) || dbFieldInfo.getJavaType().equals(java.util.Date.class)) {
                    value = resultSet.getTimestamp(dbFieldInfo.getDbFieldName());
                }
                else if (dbFieldInfo.getJavaType().equals(Time.class)) {
                    value = resultSet.getTime(dbFieldInfo.getDbFieldName());
                }
                else if (dbFieldInfo.getJavaType().equals(java.lang.Integer.class)) {
                    // getInt, getLong, getShort and getBoolean return 0 or false for SQL NULL. The
                    // wasNull check further down turns that back into null only for fields that
                    // allow NULL values. Otherwise a NULL column arrives as 0 or false.
                    value = resultSet.getInt(dbFieldInfo.getDbFieldName());
                }
                else if (dbFieldInfo.getJavaType().equals(Boolean.class) || dbFieldInfo.getJavaType().equals(boolean.class)) {
                    if (dbFieldInfo.getJdbcType() == Types.VARCHAR)
                        value = resultSet.getString(dbFieldInfo.getDbFieldName());
                    else
                        value = resultSet.getBoolean(dbFieldInfo.getDbFieldName());

                    // A single blank is read as "no value" here and in the Timestamp branch. A
                    // value of two or more blanks is passed through unchanged.
                    if (" ".equals(value))
                        value = null;
                }
                else if (dbFieldInfo.getJavaType().equals(java.lang.String.class)) {
                    if (dbFieldInfo.getJdbcType() == Types.BLOB)
                        value = resultSet.getObject(dbFieldInfo.getDbFieldName());
                    else
                    {
                        value = resultSet.getString(dbFieldInfo.getDbFieldName());
                        // INPUT_NULL_IF_EMPTY is read once when the class is loaded, so changing
                        // the parameter later has no effect. Only a value of exactly one blank is
                        // mapped, and BLOB-typed String fields are never mapped.
                        if (" ".equals(value))
                            if (!INPUT_NULL_IF_EMPTY)
                                value = "";
                            else
                                value = null;
                    }
                }
                else if (dbFieldInfo.getJavaType().equals(java.lang.Long.class)) {
                    value = resultSet.getLong(dbFieldInfo.getDbFieldName());
                }
                else if (dbFieldInfo.getJavaType().equals(java.lang.Short.class)) {
                    value = resultSet.getShort(dbFieldInfo.getDbFieldName());
                }
                else if (dbFieldInfo.getJavaType().equals(byte[].class)) {
                    value = resultSet.getBytes(dbFieldInfo.getDbFieldName());
                }
                else if (dbFieldInfo.getJavaType().isEnum()) {
                    String s;

                    s = resultSet.getString(dbFieldInfo.getDbFieldName());
                    // Blank or NULL text gives a null enum. Any other text is passed to valueOf
                    // untrimmed and must match a constant name exactly, including case. Unknown
                    // names throw and end up wrapped in a DatabaseException.
                    if (s == null || s.trim().isEmpty()) {
                        value = null;
                    }
                    else {
                        // Methode valueOf von Enum Class
                        value = dbFieldInfo.getJavaType().getMethod("valueOf", String.class).invoke( null, s );
                    }
                }
                else if (dbFieldInfo.getJavaType().equals(BigDecimal.class)) {
                    value = resultSet.getBigDecimal(dbFieldInfo.getDbFieldName());
                }
                else if (dbFieldInfo.getJavaType().equals(Timestamp.class)) {
                    if (dbFieldInfo.getJdbcType() == Types.VARCHAR) {
                        // Zeitstempel als Text gespeichert
                        value = resultSet.getString(dbFieldInfo.getDbFieldName());
                        if ((" ").equals(value))
                            value = null;
                    }
                    else {
                        value = resultSet.getTimestamp(dbFieldInfo.getDbFieldName());
                    }
                }
                else if (dbFieldInfo.getJdbcType() == Types.CLOB) {
                    // CLOB als String lesen
                    value = resultSet.getString(dbFieldInfo.getDbFieldName());
                }
                else {
                    value = resultSet.getObject(dbFieldInfo.getDbFieldName());
                }

                // NULL aus der DB nur übernehmen, wenn das Feld NULL Werte erlaubt
                if (dbFieldInfo.getNullValues() && resultSet.wasNull())
                    value = null;

                // The converter sees the value after the NULL handling above, so it may receive
                // null.
                converter = dbFieldInfo.getConverter();
                if (converter != null)
                    value = converter.convert2Java(value);

                // Setter per Reflection aufrufen
                o.getClass().getMethod(name, dbFieldInfo.getJavaType()).invoke(o, value);
            }
            catch (Exception e) {
                // Every failure, including a missing setter, is logged and rethrown with the
                // setter name, so the failing field can be identified.
                B2Protocol.getInstance().error(e);

                throw new DatabaseException("setContent mit der Methode \"" + name + "\": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Zähle alle Einträge.
     * @param sql sql
     * @param clazz Klasse
     * @return Anzahl der Einträge in der Tablle
     */
    public static int count(AbstractSql sql, Class clazz) {
        String tableName;
        String stmt;
        ResultSet resultSet = null;

        try {
            tableName = getTableName(clazz);

            stmt = "select count(*)" + " from " + tableName;

            resultSet = sql.executeQuery(stmt, null);
            try {
                // count(*) always returns one row, and the 0 fallback only guards an empty result.
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
                else {
                    return 0;
                }
            }
            finally {
                sql.close(resultSet);
            }
        }
        catch (ParseException | SQLException e) {
            throw new SQLRuntimeException(e);
        }
    }

    /**
     * Zähle alle Einträge inkl. Suchkey.
     * @param sql sql
     * @param clazz Klasse
     * @param searchKey Suchkey
     * @return Anzahl der Einträge in der Tablle
     */
    public static int countSearchKey(AbstractSql sql, Object clazz, String searchKey) {
        return countSearchKey(sql, clazz, searchKey, null);
    }

    /**
     * Zähle alle Einträge inkl. Suchkey.
     * @param sql sql
     * @param clazz Klasse
     * @param searchKey Suchkey
     * @param distinct SQL Distinct
     * @return Anzahl der Einträge in der Tablle
     */
    public static int countSearchKey(AbstractSql sql, Object clazz, String searchKey, String distinct) {
        String tableName;
        ResultSet resultSet = null;

        tableName = getTableName(clazz.getClass());

        try {
            // distinct is inserted into the SQL text as given. The condition always uses "=" on
            // the given search key.
            resultSet = sql.executeQuery(
                    "select count(" + (distinct==null ? "*" : "distinct " + distinct) + ")" +
                    " from " + tableName +
                    " where" + createSearchKeyWhereString(clazz.getClass(), null, searchKey,"="),
                    getSearchKeyParameter(clazz,null, searchKey,"="));
            try {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
                else {
                    return 0;
                }
            }
            finally {
                sql.close(resultSet);
            }
        }
        catch (ParseException | SQLException e) {
            throw new SQLRuntimeException(e);
        }
    }

    /**
     * Insert mit JDBC Batchinterface.
     * @param sql sql
     * @param list Objekte die zu insertieren sind
     * @return fehlerhafte Objekte
     */
    public static List batchInsert(AbstractSql sql, List list) {
        return batchInsert(sql, list, false);
    }

    /**
     * Insert mit JDBC Batchinterface.
     * @param sql sql
     * @param list Objekte die zu inssertieren sind
     * @param withIdentity Identity mitschreiben
     * @return fehlerhafte Objekte
     */
    @SneakyThrows
    public static List batchInsert(AbstractSql sql, List list, boolean withIdentity) {
        Class clazz;
        Connection connection;
        String tableName;
        String fieldName;
        Method method;
        int returnType;
        Object returnValue;
        Method setIdentityMethod;
        Class setIdentityType;
        Map<Method, DBFieldInfo> map;
        String s;

        if (list.isEmpty()) {
            return null;
        }

        // A single transaction covers the whole batch. A length violation, a reflection error or
        // any other failure rolls everything back. A BatchUpdateException instead commits the rows
        // that went through.
        try {
            // Objekttyp ermitteln
            clazz = list.get(0).getClass();

            tableName = getTableName(clazz);

            // Identity sowie VARCHAR und CHAR Felder ermitteln
            fieldName = null;
            setIdentityType = null;
            map = new HashMap<>();
            // The type is taken from the first element only, so every element in the list must be
            // of that class. If several fields are marked as identity, the last one wins.
            for (DBFieldInfo dbFieldInfo: AnnotationHelper.getDBAnnotations(clazz)) {
                if (dbFieldInfo.isIdentity()) {
                    fieldName = dbFieldInfo.getPojoFieldName();
                    setIdentityType = dbFieldInfo.getJavaType();
                }
                if (dbFieldInfo.getJdbcType() == Types.VARCHAR || dbFieldInfo.getJdbcType() == Types.CHAR) {
                    method = getGetterMethod(dbFieldInfo, clazz);
                    map.put(method, dbFieldInfo);
                }

            }

            // generierte Keys nur bei Identity Feld und nicht bei Oracle
            if (fieldName == null | sql.getDataBaseType().equals("Oracle")) {
                // Oracle and classes without an identity field never request generated keys. Derby
                // and MSSql request them but never read them back below.
                returnType = Statement.NO_GENERATED_KEYS;
            }
            else {
                returnType = Statement.RETURN_GENERATED_KEYS;
            }

            sql.beginTransaction();

            connection = sql.getConnection();

            s = "insert into " + tableName + getInsertString(clazz, withIdentity);
            B2Protocol.getInstance().info("Stmt: >" + s + "<");
            PreparedStatement pStmt = connection.prepareStatement(s, returnType);
            try {
                // All objects are checked for length before executeBatch. One overlong string
                // aborts the whole batch before anything is written.
                for (Object clazz2 : list) {
                    // auf Feldlänge am Objekt prüfen
                    for (Map.Entry<Method, DBFieldInfo> getters : map.entrySet()) {
                        if (getters.getValue().getJdbcType() == Types.VARCHAR || getters.getValue().getJdbcType() == Types.CHAR) {
                            returnValue = executeGetterMethod(getters.getKey(), getters.getValue(), clazz2);
                            if (returnValue instanceof Enum) {
                                returnValue = ((Enum) returnValue).name();
                            }
                            if (returnValue != null) {
                                if (returnValue.toString().length() > getters.getValue().getLen()) {
                                    throw new ServiceValidationException("Das Feld \"" + getters.getValue().getPojoFieldName() + "\" ist zu lang (max. " + getters.getValue().getLen() + ").", getters.getValue().getPojoFieldName(), clazz2.getClass().getName());
                                }
                            }
                        }
                    }

                    // aufbauen Parameter
                    sql.setInParm(pStmt, getParameter(clazz2, null, true, null, true, "=", withIdentity, false));

                    // Parameter an den Batch
                    pStmt.addBatch();
                }

                // Wenn identity übergeben wird, dann wird das "identity_insert" auf "on" gestellt.
                if (withIdentity) {
                    // On MSSql an explicit identity value is only accepted while IDENTITY_INSERT
                    // is on. It is switched off in the finally block, so a failing batch does not
                    // leave it on for this connection.
                    if (sql.getDataBaseType().equals("MSSql")) {
                        try (Statement st = connection.createStatement()) {
                            st.execute("SET IDENTITY_INSERT " + tableName + " ON");
                        }
                    }
                }

                try {
                    pStmt.executeBatch();
                } finally {
                    // Wenn identity übergeben wird, dann wird das "identity_insert" auf "off" gestellt.
                    if (withIdentity) {
                        if (sql.getDataBaseType().equals("MSSql")) {
                            try (Statement st = connection.createStatement()) {
                                st.execute("SET IDENTITY_INSERT " + tableName + " OFF");
                            }
                        }
                    }
                }

                // Setzen Identity Feld
                // nachdem der Batch lief
                if (fieldName != null) {
                    // ermitteln Rückgabe Methode
                    setIdentityMethod = clazz.getMethod("set" + B2Convert.capitalize(fieldName), setIdentityType);

                    // nur wenn generierte Keys angefordert wurden, nicht bei Derby und MSSql
                    if (returnType == Statement.RETURN_GENERATED_KEYS && setIdentityMethod != null && !sql.getDataBaseType().equals("Derby") && !sql.getDataBaseType().equals("MSSql")) {
                        // Generated keys are assigned to list elements in order, by counting
                        // numeric keys. A RowId is skipped without advancing the position. The
                        // setter is invoked with a long.
                        ResultSet rs1 = pStmt.getGeneratedKeys();
                        int i = 0;
                        while (rs1.next()) {
                            returnValue = rs1.getObject(1);
                            if (returnValue instanceof Number) {
                                Number n = (Number) returnValue;
                                setIdentityMethod.invoke(list.get(i), n.longValue());
                                i++;
                            } else if (returnValue instanceof RowId) {
                                // RowId wird ignoriert
                            } else
                                throw new DatabaseException("Identity vom Typ " + returnValue.getClass().getName() + " wird nicht unterstützt.");
                        }
                    }
                }

                sql.commit();
            }
            catch (BatchUpdateException e) {
                B2Protocol.getInstance().severe(e.toString());
                // The driver may chain one exception per failed statement, so the whole chain is
                // walked to log every message.
                if (B2Protocol.getInstance().showLevel(Level.INFO)) {
                    SQLException nextException = e.getNextException();
                    SQLException thisException = e;

                    while (nextException != null) {
                        B2Protocol.getInstance().info(nextException.getMessage());
                        thisException = nextException;
                        nextException = thisException.getNextException();
                    }

                    B2Protocol.getInstance().error(e);
                }

                // Failed entries are found by position in the update counts. If a driver stops at
                // the first failure, the array only covers the statements up to it, and later
                // entries are not reported.
                int[] updateCounts = e.getUpdateCounts();
                List<Object> notInsertedList = new ArrayList<>();

                for (int i = 0; i < updateCounts.length; ++i) {
                    if (updateCounts[i] == Statement.EXECUTE_FAILED) {
                        notInsertedList.add(list.get(i));
                    }
                }

                // The statements that succeeded are committed. Only the failed objects are
                // returned to the caller.
                sql.commit();

                return notInsertedList;
            }
            catch (Exception e) {
                // This catch must stay after the BatchUpdateException catch, since that exception
                // is also an Exception.
                sql.rollback();

                B2Protocol.getInstance().error(e);

                throw new SQLRuntimeException(e);
            }
            finally {
                pStmt.close();
            }
        }
        catch (SQLException e) {
            throw new SQLRuntimeException(e);
        }

        return null;
    }

    /**
     * Update mit JDBC Batchinterface.
     * @param sql sql
     * @param list Objekte die zu updaten sind
     * @param multiTableFields Feldprefix für Multitablefields
     * @return fehlerhafte Objekte
     */
    public static List batchUpdate(AbstractSql sql, List list, String... multiTableFields) {
        Class clazz;
        String stmt;
        Connection connection;
        List<Object> notUpdatedList;
        String tableName;
        String whereClause;
        Method method;
        Object returnValue;
        Map<Method, DBFieldInfo> map;

        if (list.isEmpty())
            return null;

        try {
            clazz = list.get(0).getClass();

            tableName = getTableName(clazz);

            map = new HashMap<>();

            for (DBFieldInfo dbFieldInfo: AnnotationHelper.getDBAnnotations(clazz)) {
                if (dbFieldInfo.getJdbcType() == Types.VARCHAR || dbFieldInfo.getJdbcType() == Types.CHAR) {
                    method = getGetterMethod(dbFieldInfo, clazz);
                    map.put(method, dbFieldInfo);
                }
            }

            whereClause = createPrimaryKeyWhereString(list.get(0).getClass());

            //Verarbeitung im JDBC Batch mittels PreparedStatement

            sql.beginTransaction();

            connection = sql.getConnection();

            stmt = "update " + tableName + " set" + getUpdateString(list.get(0).getClass(), multiTableFields) +
                    " where" + whereClause;
            B2Protocol.getInstance().info("Stmt: >" + stmt + "<");
            PreparedStatement pStmt = connection.prepareStatement(stmt);
            try {
                for (Object clazz2 : list) {
                    // auf Feldlänge am Objekt prüfen
                    for (Map.Entry<Method, DBFieldInfo> getters : map.entrySet()) {
                        if (getters.getValue().getJdbcType() == Types.VARCHAR || getters.getValue().getJdbcType() == Types.CHAR) {
                            returnValue = executeGetterMethod(getters.getKey(), getters.getValue(), clazz2);
                            if (returnValue instanceof Enum) {
                                returnValue = ((Enum) returnValue).name();
                            }
                            if (returnValue != null) {
                                if (returnValue.toString().length() > getters.getValue().getLen()) {
                                    throw new ServiceValidationException("Das Feld \"" + getters.getValue().getPojoFieldName() + "\" ist zu lang (max. " + getters.getValue().getLen() + ").", getters.getValue().getPojoFieldName(), clazz2.getClass().getName());
                                }
                            }
                        }
                    }

                    // The update values come first and the key values second, because the SET
                    // placeholders come before the WHERE placeholders. Key and read-only fields
                    // are left out of the update values, just as getUpdateString leaves them out
                    // of the SET list.
                    sql.setInParm(pStmt, new Object[]{getUpdateDataParameter(clazz2, multiTableFields), getPrimaryKeyParameter(clazz2)});

                    pStmt.addBatch();
                }
                pStmt.executeBatch();

                sql.commit();
            } catch (BatchUpdateException e) {
                B2Protocol.getInstance().warning(e.toString());
                if (B2Protocol.getInstance().showLevel(Level.INFO)) {
                    SQLException nextException = e.getNextException();
                    SQLException thisException = e;

                    while (nextException != null) {
                        B2Protocol.getInstance().info(nextException.getMessage());
                        thisException = nextException;
                        nextException = thisException.getNextException();
                    }

                    B2Protocol.getInstance().error(e);
                }

                int[] updateCounts = e.getUpdateCounts();
                notUpdatedList = new ArrayList<>();

                for (int i = 0; i < updateCounts.length; ++i) {
                    if (updateCounts[i] == Statement.EXECUTE_FAILED) {
                        notUpdatedList.add(list.get(i));
                    }
                }

                sql.commit();

                return notUpdatedList;
            } catch (Exception e) {
                sql.rollback();

                B2Protocol.getInstance().error(e);
                throw new SQLRuntimeException(e);
            } finally {
                pStmt.close();
            }
        }
        catch (SQLException e) {
            throw new SQLRuntimeException(e);
        }

        return null;
    }

    /**
     * Delete mit JDBC Batchinterface.
     * @param sql sql
     * @param list Objekte die zu löschen sind
     * @return fehlerhafte Objekte
     */
    public static List batchDelete(AbstractSql sql, List list) {
        Class clazz;
        String stmt;
        Connection connection;
        List<Object> notUpdatedList;
        String tableName;
        String whereClause;

        if (list.isEmpty()) {
            return null;
        }

        try {
            clazz = list.get(0).getClass();

            tableName = getTableName(clazz);

            whereClause = createPrimaryKeyWhereString(list.get(0).getClass());

            //Verarbeitung im JDBC Batch mittels PreparedStatement

            sql.beginTransaction();

            connection = sql.getConnection();

            stmt = "delete from " + tableName +
                    " where" + whereClause;
            B2Protocol.getInstance().info("Stmt: >" + stmt + "<");

            PreparedStatement pStmt = connection.prepareStatement(stmt);
            try {
                for (Object clazz2 : list) {
                    // Only key values are bound, so no length check is made before deleting.
                    sql.setInParm(pStmt, getPrimaryKeyParameter(clazz2));
                    pStmt.addBatch();
                }

                // Ausführen
                pStmt.executeBatch();
                sql.commit();
            } catch (BatchUpdateException e) {
                B2Protocol.getInstance().warning(e.toString());
                if (B2Protocol.getInstance().showLevel(Level.INFO)) {
                    SQLException nextException = e.getNextException();
                    SQLException thisException = e;

                    while (nextException != null) {
                        B2Protocol.getInstance().info(nextException.getMessage());
                        thisException = nextException;
                        nextException = thisException.getNextException();
                    }

                    B2Protocol.getInstance().error(e);
                }

                int[] updateCounts = e.getUpdateCounts();
                notUpdatedList = new ArrayList<>();

                for (int i = 0; i < updateCounts.length; ++i) {
                    if (updateCounts[i] == Statement.EXECUTE_FAILED) {
                        notUpdatedList.add(list.get(i));
                    }
                }

                sql.commit();

                return notUpdatedList;
            } catch (Exception e) {
                sql.rollback();

                B2Protocol.getInstance().error(e);

                throw new SQLRuntimeException(e);
            } finally {
                pStmt.close();
            }
        }
        catch (SQLException e) {
            throw new SQLRuntimeException(e);
        }

        return null;
    }

    /**
     * Inserte Objekt
     * @param obj Objekt
     * @return Anzahl (0, 1)
     * @throws DatabaseException Exception
     * @throws ServiceValidationException Exception
     */
    public static int insert(AbstractSql sql, Object obj) throws DatabaseException, ServiceValidationException {
        int result;
        String tableName;
        String autoIdName;
        String[] autoIdNames;
        Object[] autoIdValues;
        boolean autoId;
        Method method;
        Object o;

        tableName = getUpdateTableName(obj.getClass());

        try {
            checkFields(obj);

            // AutoId
            // ermitteln Namen AutoId
            autoIdName = AnnotationHelper.getTechKeyName(obj.getClass());

            if (autoIdName != null) {
                // ermitteln Getter Methode
                method = obj.getClass().getMethod("get" + B2Convert.capitalize(autoIdName));

                // ermitteln ob Wert gesetzt
                o = method.invoke(obj, null);
                // The technical key counts as preset only when its getter returns a number greater
                // than 0. null, 0 or a negative number mean that the column is left out of the
                // INSERT and its value is expected back from the database.
                autoId = o instanceof Number && ((Number) o).longValue()>0L;

                // Vorbereiten Rückgabe der generierten AutoId
                autoIdNames = new String[] {autoIdName.toUpperCase()};
                autoIdValues = new Object[1];
            }
            else {
                autoIdNames = null;
                autoIdValues = null;
                autoId = false;
            }

            // Read-only fields are left out of the values, and the identity is only included when
            // autoId is set. The upper-cased key name is passed so that the generated value can be
            // returned into autoIdValues.
            result = sql.executeUpdate(
                    "insert into " + tableName + getInsertString(obj.getClass(), autoId),
                    getParameter(obj, null, true, null, true, "=", autoId, false, new String[0]),
                    autoIdNames,
                    autoIdValues,
                    autoId ? tableName : null
            );

            // Setzen AutoId
            if (result == 1 && autoIdValues != null && autoIdValues.length > 0) {
                // The generated value is written back through a setter that takes a Long. Any
                // other numeric type is converted with longValue.
                if (autoIdValues[0] instanceof Number) {
                    Number n = (Number) autoIdValues[0];
                    obj.getClass().getMethod("set" + B2Convert.capitalize(autoIdName), Long.class).invoke(obj, n.longValue());
                } else {
                    throw new DatabaseException("Identity vom Typ " + autoIdValues[0].getClass().getName() + " wird nicht unterstützt.");
                }
            }
        }
        catch (ParseException | SQLException | SecurityException | InvocationTargetException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException e) {
            throw new SQLRuntimeException(e);
        }

        return result;
    }

    /**
     * Lösche des Objekt mit Primärkey.
     * @param obj Objekt
     * @return Anzahl gelöschter Datensätze (0, 1)
     */
    public static int deletePrimaryKey(AbstractSql sql, Object obj) {
        String tableName;
        int result;

        tableName = getUpdateTableName(obj.getClass());

        try {
            result = sql.executeUpdate(
                    "delete from " + tableName +
                    " where" +
                    createPrimaryKeyWhereString(obj.getClass()),
                    getPrimaryKeyParameter(obj));
        }
        catch (ParseException | SQLException e) {
            throw new SQLRuntimeException(e);
        }

        return result;
    }

    /**
     * Lösche des Objekt mit Alternativkey.
     * @param obj Objekt
     * @param key Alternativkey
     * @return Anzahl gelöschter Datensätze (0, 1)
     */
    public static int deleteSearchKey(AbstractSql sql, Object obj, String key) {
        String tableName;
        int result;

        tableName = getUpdateTableName(obj.getClass());

        try {
            result = sql.executeUpdate(
                    "delete from " + tableName +
                            " where" +
                            createSearchKeyWhereString(obj.getClass(), key),
                    getSearchKeyParameter(obj, key));
        }
        catch (ParseException | SQLException e) {
            throw new SQLRuntimeException(e);
        }

        return result;
    }

    /**
     * Update des Objekt mit Primärkey.
     * @param obj Objekt
     * @return Anzahl der aktualisierten Datensätze (0, 1)
     * @throws ServiceValidationException Exception
     */
    public static int updatePrimaryKey(AbstractSql sql, Object obj) throws ServiceValidationException {
        String tableName;
        int result;

        tableName = getUpdateTableName(obj.getClass());

        try {
            checkFields(obj);

            // The two arrays are passed as elements in the order SET values, then key values,
            // matching the placeholder order in the statement.
            result = sql.executeUpdate(
                    "update " + tableName + " set" + getUpdateString(obj.getClass()) +
                    " where" + createPrimaryKeyWhereString(obj.getClass()),
                    new Object[] {getUpdateDataParameter(obj), getPrimaryKeyParameter(obj)});
        }
        catch (ParseException | SQLException e) {
            throw new SQLRuntimeException(e);
        }

        return result;
    }

    /**
     * Update des Objekt mit Alternativkey.
     * @param obj Objekt
     * @param key Alternativkey
     * @return Anzahl der aktualisierten Datensätze (0, 1)
     * @throws ServiceValidationException Exception
     */
    public static int updateSearchKey(AbstractSql sql, Object obj, String key) throws ServiceValidationException {
        String tableName;
        int result;

        tableName = getUpdateTableName(obj.getClass());

        try {
            checkFields(obj);

            result = sql.executeUpdate(
                    "update " + tableName + " set" + getUpdateString(obj.getClass()) +
                    " where" + createSearchKeyWhereString(obj.getClass(), key),
                    new Object[] {getUpdateDataParameter(obj), getSearchKeyParameter(obj, key)});
         }
        catch (ParseException | SQLException e) {
            throw new SQLRuntimeException(e);
        }

        return result;
    }

    /**
     * Alle Objekte einer Klasse.
     * @param sql sql
     * @param clazz Klasse
     * @return gelesene Objekte
     */
    public static <T> List<T> selectAll(AbstractSql sql, Class<T> clazz) {
        List<Object> parameter;

        String tableName = getTableName(clazz);

        // kein ORDER BY
        parameter = new ArrayList<>();

        // createSelectString begins and ends with a blank. For fields a and b, "select" + " a, b "
        // + "from T" gives "select a, b from T".
        return selectAll(sql, "select" + createSelectString(clazz) +
                               "from " + tableName,
                               parameter, clazz);
    }

    /**
     * Alle Objekte einer Entität zum Suchkey.
     * @param sql sql
     * @param pojo Muster
     * @param key Suchkey
     * @return gelesene Objekte
     */
    public static <T> List<T> selectAllSearchKey(AbstractSql sql, Object pojo, String key) {
        return selectAllSearchKey(sql, getTableName(pojo.getClass()), pojo, null,key, "=", -1);
    }

    /**
     * Alle Objekte einer Entität zum Suchkey.
     * @param sql sql
     * @param tableName Tabellenname
     * @param pojo Muster
     * @param pojo2 Muster für Range
     * @param key Suchkey
     * @param operator Operator für letzter Key
     * @param retrieveOption Retrieveoption
     * @return gelesene Objekte
     */
    public static List selectAllSearchKey(AbstractSql sql, String tableName, Object pojo, Object pojo2, String key, String operator, int retrieveOption) {
        List<Object> parameter;
        String stmt;

        parameter = new ArrayList<>();

        stmt = "select" + sql.getSelectPrefix(retrieveOption) + createSelectString(pojo.getClass()) +
                "from " + tableName +
                " where" + SQLHelper.createSearchKeyWhereString(pojo.getClass(), pojo2==null?null:pojo2.getClass(), key, operator) +
                sql.getSelectSuffix(createOrderByString(pojo, key), retrieveOption);

        // Parameterausgabe
        parameter.addAll(Arrays.asList(getSearchKeyParameter(pojo, pojo2, key, operator)));

        return selectAll(sql, stmt, parameter, pojo.getClass());
    }

    public static ResultSet selectAllSearchKeyResultSet(AbstractSql sql, Object pojo, String key) {
        return selectAllSearchKeyResultSet(sql, pojo, key, "=", -1);
    }

    public static ResultSet selectAllSearchKeyResultSet(AbstractSql sql, Object pojo, String key, String operator, int retrieveOption) {
        String tableName;
        List<Object> parameter;
        String select;
        String from;
        String where;
        String order;
        String stmt;

        tableName = getTableName(pojo.getClass());

        parameter = new ArrayList<>();

        select = sql.getSelectPrefix(retrieveOption) + createSelectString(pojo.getClass());
        from = "from " + tableName;
        where = SQLHelper.createSearchKeyWhereString(pojo.getClass(), null, key, operator);
        order = sql.getSelectSuffix(createOrderByString(pojo, key), retrieveOption);
        stmt = "select" + select +
               from +
               " where" + where +
               order;

        // Parameterausgabe
        parameter.addAll(Arrays.asList(getSearchKeyParameter(pojo,null, key, operator)));

        // The ResultSet is returned open and closing it is up to the caller.
        return selectAll(sql, stmt, parameter);
    }

    @SneakyThrows
    public static List selectAll(AbstractSql sql, String stmt, List parameter, Class clazz) {
        ResultSet resultSet = null;
        List<Object> result;

        try {
            result = new ArrayList<>();

            // A null parameter list is passed on as null and not as an empty array.
            resultSet = sql.executeQuery(stmt, parameter!=null?parameter.toArray():null);

            try {
                while (resultSet.next()) {
                    Object object;

                    try {
                        // Each row needs a public or declared no-argument constructor. The
                        // ResultSet is closed in the finally block even when filling an object
                        // fails.
                        object = clazz.getDeclaredConstructor(null).newInstance(null);
                    } catch (InvocationTargetException | InstantiationException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException | SecurityException e) {
                        throw new DatabaseException("selectAll: " + e.getMessage(), e);
                    }

                    setContent(resultSet, object);
                    result.add(object);
                }
            } finally {
                sql.close(resultSet);
            }
        }
        catch (ParseException | SQLException e) {
            throw new SQLRuntimeException(e);
        }

        return result;
    }

    public static ResultSet selectAll(AbstractSql sql, String stmt, List parameter) {
        try {
            return sql.executeQuery(stmt, parameter!=null?parameter.toArray():null);
        }
        catch (ParseException | SQLException e) {
            throw new SQLRuntimeException(e);
        }
    }

    /**
     * Ausgehend vom Primärkey.
     * @param sql sql
     * @param obj Objekt
     * @return gelesene Objekt oder null
     */
    @SneakyThrows
    public static <T> T select(AbstractSql sql, T obj) {
        String tableName;
        T result;
        List<Object> parameter;
        StringBuilder stmt;
        ResultSet resultSet = null;

        tableName = getTableName(obj.getClass());

        parameter = new ArrayList<>();

        stmt = new StringBuilder();
        stmt.append("select");

        stmt.append(createSelectString(obj.getClass()));
        stmt.append("from ");
        stmt.append(tableName);
        stmt.append(" where");
        stmt.append(createPrimaryKeyWhereString(obj.getClass()));

        // Primärkey
        parameter.addAll(Arrays.asList(getPrimaryKeyParameter(obj)));

        try {
            resultSet = sql.executeQuery(stmt.toString(), parameter.toArray());

            try {
                // Only the first row is read. Further rows with the same key are ignored.
                if (resultSet.next()) {
                    try {
                        result = (T) obj.getClass().getDeclaredConstructor(null).newInstance(null);
                    }
                    catch (NoSuchMethodException | IllegalAccessException | InstantiationException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
                        throw new DatabaseException("select: " + e.getMessage(), e);
                    }
                    setContent(resultSet, result);
                }
                else {
                    result = null;
                }
            }
            finally {
                sql.close(resultSet);
            }
        }
        catch (ParseException | SQLException e) {
            throw new SQLRuntimeException(e);
        }

        return result;
    }

    /**
     * Ausgehen von Alternativkey.
     * @param sql sql
     * @param pojo Objekt
     * @param alternativeKey Alternativkey
     * @return gelesene Objekt oder null
     */
    @SneakyThrows
    public static <T> T selectSearchKey(AbstractSql sql, T pojo, String alternativeKey) {
        String tableName;
        T result;
        List<Object> parameter;
        StringBuilder stmt;
        ResultSet resultSet = null;

        tableName = getTableName(pojo.getClass());

        parameter = new ArrayList<>();

        stmt = new StringBuilder();
        stmt.append("select");

        stmt.append(createSelectString(pojo.getClass()));
        stmt.append("from ");
        stmt.append(tableName);
        stmt.append(" where");
        stmt.append(createSearchKeyWhereString(pojo.getClass(), null, alternativeKey, "="));

        // Alternativkey
        parameter.addAll(Arrays.asList(getSearchKeyParameter(pojo, null,alternativeKey,"=")));

        try {
            resultSet = sql.executeQuery(stmt.toString(), parameter.toArray());

            try {
                if (resultSet.next()) {
                    try {
                        result = (T) pojo.getClass().getDeclaredConstructor(null).newInstance(null);
                    }
                    catch (NoSuchMethodException | IllegalAccessException | InstantiationException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
                        throw new DatabaseException("selectSearchKey: " + e.getMessage(), e);
                    }
                    setContent(resultSet, result);
                }
                else {
                    result = null;
                }
            }
            finally {
                sql.close(resultSet);
            }
        }
        catch (ParseException | SQLException e) {
            throw new SQLRuntimeException(e);
        }

        return result;
    }

    /**
     * Führt ein Update eines PreparedStatements aus.
     * @param sql sql
     * @param stmt Statement
     * @param parameter Parameter
     * @return Anzahl der aktualisierten Datensätze
     */
    public static int executeUpdate(AbstractSql sql, String stmt, Object[] parameter) {
        try {
            return sql.executeUpdate(stmt, parameter);
        } catch (ParseException | SQLException e) {
            throw new SQLRuntimeException(e);
        }
    }

    /**
     * Liefere den Tabellennamen aus der Annotation.
     * Vorrang hat value, dann name, sonst der einfache Klassenname.
     * @param clazz Klasse
     * @return Tabellename in der Datenbank
     */
    public static String getTableName(Class clazz) {
        Table table;

        // Classes without a Table annotation give null, which would end up as the text "null" in
        // the statement. value takes priority over name, and the simple class name is the
        // fallback. Example: a class "Kunde" with an empty value and an empty name maps to
        // "Kunde".
        table = AnnotationHelper.getTableAnnotation(clazz);
        if (table == null)
            return null;
        if (table.value().isEmpty()) {
            if (table.name().isEmpty())
                return clazz.getSimpleName();
            return table.name();
        }
        return table.value();

    }

    /**
     * Liefere den UpdateTabellennamen aus der Annotation.
     * Wenn kein spezieller UpdateName gesetzt ist, wird der TableName geliefert.
     * @param clazz Klasse
     * @return Tabellename in der Datenbank für Update
     */
    public static String getUpdateTableName(Class clazz) {
        Table table = AnnotationHelper.getTableAnnotation(clazz);
        if (table == null)
            return null;
        // Writes go through updateName when it is set, while reads always use getTableName.
        if (table.updateName().isEmpty())
            return getTableName(clazz);
        return table.updateName();
    }

    /**
     * Baue TableName inkl. Alias für SELECT.
     * @param tableNameAlias Alias
     * @param clazz Klasse
     * @return String
     */
    public static String getTableName(String tableNameAlias, Class clazz) {
        // The blanks on both sides let the result be concatenated between "from" and "where"
        // without extra spacing.
        return " " + getTableName(clazz) + " " + tableNameAlias + " ";
    }

    private static void checkFields(Object obj) throws ServiceValidationException {
        // ermittle die DB Info von der Clazz
        Class clazz = obj.getClass();
        DBFieldInfo[] dbAnnotations = AnnotationHelper.getDBAnnotations(clazz);

        // alle VARCHAR und CHAR Felder auf Länge prüfen
        for (DBFieldInfo dbFieldInfo : dbAnnotations) {
            if (dbFieldInfo.getJdbcType() == Types.VARCHAR || dbFieldInfo.getJdbcType() == Types.CHAR) {
                // Lengths are counted in characters of toString, or of name for enums. null values
                // pass. With len 10, an 11-character value throws a ServiceValidationException.
                Object returnValue = executeGetterMethod(dbFieldInfo, obj);
                if (returnValue instanceof Enum) {
                    returnValue = ((Enum) returnValue).name();
                }
                if (returnValue != null) {
                    if (returnValue.toString().length() > dbFieldInfo.getLen()) {
                        throw new ServiceValidationException("Das Feld \"" + dbFieldInfo.getPojoFieldName() + "\" ist zu lang (max. " + dbFieldInfo.getLen() + ").", dbFieldInfo.getPojoFieldName(), obj.getClass().getName());
                    }
                }
            }
        }
    }

    public static String getOrderString(List order) {
        return getOrderString(null, order);
    }

    public static String getOrderString(String table, List order) {
        StringBuilder builder;
        String pref;

        // Returns null and not "" for a missing or empty list, so callers must check for null.
        // Example: table "t" and ["a", "b desc"] give "t.a,t.b desc".
        if (order==null || order.isEmpty())
            return null;
        else {
            pref = table==null ? "" : table + ".";

            builder = new StringBuilder();

            // Feld
            order.forEach(t-> {
                builder.append(pref);
                builder.append(t);
                builder.append(",");
            });

            // das letzte Komma wird entfernt
            if (builder.length() > 0)
                builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * Baue den WHERE Teil für das Lesen ab einem Token.
     * @param token Startpojo
     * @param order Order Liste
     * @return WHERE Teil des Statements
     */
    public static StringBuilder buildTokenWhere(Object token, List<String> order) {
        return buildTokenWhere(null, token, order);
    }

    /**
     * Baue den WHERE Teil für das Lesen ab einem Token.
     * @param prefix Prefix für Felder, z.B. "t"
     * @param token Startpojo
     * @param order Order Liste
     * @return WHERE Teil des Statements
     */
    public static StringBuilder buildTokenWhere(String prefix, Object token, List<String> order) {
        // Builds the condition for reading on from a token row in the given sort order. Only "
        // desc" and " asc" in lower case are recognised; any other suffix stays part of the column
        // name. For order ["a", "b desc"] the result is "(a>? or a=? and (b<?))". The values come
        // from buildTokenParams. The last comparison is strict, so the token row itself is not
        // read again. Without a token the result is empty.
        StringBuilder builder;

        builder = new StringBuilder();

        if (token!=null) {
            String col;
            String op;
            String table;
            int oid;

            if (order==null || order.isEmpty())
                throw new RuntimeException("SQLHelper.buildTokenWhere: token ohne order!");

            table = prefix==null ? "" : prefix + ".";

            // The prefix is added in front of the column exactly as listed, so entries in order
            // should not carry their own prefix here.
            for (Iterator<String> it=order.iterator(); it.hasNext();) {
                col = it.next();

                // absteigend?
                if ((oid=col.indexOf(" desc")) !=-1) {
                    // entferne " desc" aus Spalte
                    col = col.substring(0, oid);
                    op = "<";
                }
                else {
                    // entferne " asc" aus Spalte
                    if ((oid = col.indexOf(" asc")) != -1) {
                        col = col.substring(0, oid);
                    }
                    op = ">";
                }

                // (c>? bzw. (c<?
                builder.append("(").append(table).append(col).append(op).append("?");

                // weitere Spalten folgen
                if (it.hasNext())
                    // or c=? and
                    builder.append(" or ").append(table).append(col).append("=? and ");
            }

            // d.h.
            // (c1>? or c1=? and (c2>?))

            if (!order.isEmpty())
                order.forEach(o -> builder.append(")"));
        }

        return builder;
    }

    /**
     * Die Parameter für buildTokenWhere() befüllen.
     * @param token Startpojo
     * @param order Order Liste
     * @return eine Liste mit den Parametern
     */
    public static List buildTokenParams(Object token, List<String> order) {
        List list;

        list = new ArrayList();

        if (token!=null) {
            String col;
            Object value;
            int oid;

            if (order==null || order.isEmpty())
                throw new RuntimeException("SQLHelper.buildTokenParams: token ohne order!");

            // Values must line up with buildTokenWhere: every column except the last gets its
            // value twice. For ["a", "b desc"] the list is a, a, b. A table prefix such as "t." is
            // cut off so that the bare column name is used to read the value from the token.
            for (Iterator<String> it=order.iterator(); it.hasNext();) {
                col = it.next();

                // Prefix entfernen
                if ((oid=col.indexOf("."))!=-1)
                    col = col.substring(++oid);

                // absteigend?
                if ((oid=col.indexOf(" desc")) !=-1) {
                    // entferne " desc" aus Spalte
                    col = col.substring(0, oid);
                }
                else {
                    // entferne " asc" aus Spalte
                    if ((oid = col.indexOf(" asc")) != -1) {
                        col = col.substring(0, oid);
                    }
                }

                // der Wert von der Spalte
                value = B2Utils.getValue(token, col);

                // c>?
                list.add(value);

                // weitere Spalten folgen
                if (it.hasNext())
                    // c=?
                    list.add(value);
            }
        }

        return list;
    }
}
