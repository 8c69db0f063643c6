/*
 * Static helpers that the DAOs use to build SQL text and to read typed values out of query rows.
 * makeWherePart and its cast variant produce IN lists of numbered placeholders varName0, varName1
 * and so on. joinWhereParts ANDs such fragments into a WHERE clause, and setVars must then bind
 * the values under the same numbered names, in the same order and count. The row readers take
 * either a Jdbi map row or a JDBC ResultSet, turn SQL NULL into Java null, and parse
 * comma-separated text columns into lists or into ID-only Service and Server objects. RowHandler
 * puts both row kinds behind one interface.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.base.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.skife.jdbi.v2.Query;

public class DaoCommon {
    /**
     * returns EXCLUDING open and close bracket.
     *
     * @param varName        variable base name to use
     * @param matchValueCount number of values to use
     * @return a string like:  #myvar0,#myvar1
     */
    public static String makeWherePartList(final String varName, final int matchValueCount) {
        // A comma goes before every entry but the first. For example, varName ids with count 3
        // gives #ids0,#ids1,#ids2, and a count of 0 or less gives an empty string.
        String res = "";
        boolean first = true;
        for (int i = 0; i < matchValueCount; ++i) {
            if (!first) {
                res += ",";
            }
            res += "#" + varName + i;
            first = false;
        }
        res = "" + res;
        return res;
    }

    /**
     * returns EXCLUDING open and close bracket.
     *
     * @param varName        variable base name to use
     * @param matchValueCount number of values to use
     * @param castType the PostgreSQL datatype which the arguments must be cast to (e.g. bigint)
     * @return a string like:  CAST ( #myvar0 AS bigint ),CAST ( #myvar1 AS bigint )
     */
    public static String makeCastWherePartList(final String varName, final int matchValueCount, final String castType) {
        // Uses the same loop as makeWherePartList but wraps each placeholder in a cast, so (ids,
        // 2, bigint) gives CAST ( #ids0 AS bigint ),CAST ( #ids1 AS bigint ). castType is pasted
        // into the SQL text unchanged.
        String res = "";
        boolean first = true;
        for (int i = 0; i < matchValueCount; ++i) {
            if (!first) {
                res += ",";
            }
            res += "CAST ( #" + varName + i + " AS " + castType + " )";
            first = false;
        }
        res = "" + res;
        return res;
    }


    /**
     * @param colName        DB column name
     * @param varName        variable base name to use
     * @param matchValueCount number of values to use
     * @return a where-part which can be used to test for a number of values
     */
    public static String makeWherePart(final String colName, final String varName, final int matchValueCount) {
        // For example, (id, ids, 2) gives id IN (#ids0,#ids1). With a count of 0 the parentheses
        // are left empty.
        String res = colName + " IN (";
        res += makeWherePartList(varName, matchValueCount);
        res += ")";
        return res;
    }

    /**
     * @param colName        DB column name
     * @param varName        variable base name to use
     * @param matchValueCount number of values to use
     * @param castType the PostgreSQL datatype which the arguments must be cast to (e.g. bigint)
     * @return a where-part which can be used to test for a number of values
     */
    public static String makeCastWherePart(final String colName, final String varName, final int matchValueCount, final String castType) {
        // Has the same shape as makeWherePart. The placeholder names still match those that
        // setVars binds with the same varName.
        String res = colName + " IN (";
        res += makeCastWherePartList(varName, matchValueCount, castType);
        res += ")";
        return res;
    }

    /**
     * @param whereParts a list of where-parts
     * @return a "WHERE" sql string which combines the where-parts via AND
     */
    public static String joinWhereParts(final List<String> whereParts) {
        // Each part is wrapped in parentheses so an OR inside one part cannot spread across the
        // AND: [a = 1, b = 2 OR c = 3] gives  WHERE (a = 1) AND (b = 2 OR c = 3) . The leading and
        // trailing spaces let the result sit between other SQL text, and an empty list yields an
        // empty string so no WHERE is added.
        String res = "";
        if (!whereParts.isEmpty()) {
            res += " WHERE ";
            boolean first = true;
            for (String wherePart : whereParts) {
                if (!first) {
                    res += " AND ";
                }
                res += "(" + wherePart + ")";
                first = false;
            }
            res += " ";
        }
        return res;
    }


    /**
     * @param q       the query to set values for
     * @param varName variable base name to use
     * @param values  the values to bind
     * @return the updated Query
     */
    public static Query<Map<String, Object>> setVars(Query<Map<String, Object>> q, final String varName, final List values) {
        // Binds values in iteration order as varName0, varName1 and so on, the names that
        // makeWherePart generates. The list must therefore have the same size and order as the
        // count given there. bind returns the query, which is reassigned each time.
        int i = 0;
        for (Object val : values) {
            q = q.bind(varName + i++, val);
        }
        return q;
    }


    public static Location toLocation(final String columnValue) {
        // Null and blank columns both mean no location. Anything else is handed to
        // Location.decodeFromString.
        if (columnValue == null) {
            return null;
        }
        if (columnValue.trim().isEmpty()) {
            return null;
        }
        return Location.decodeFromString(columnValue);
    }

    public static String rowString(final Map<String, Object> row, final String key) {
        // The containsKey check separates two cases. A column absent from the row throws and lists
        // the columns present; a column present with SQL NULL yields null.
        if (!row.containsKey(key)) {
            throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());
        }
        final Object res = row.get(key);
        if (res == null) {
            return null;
        }
        if (res instanceof String) {
            return (String) res;
        }
        // Any non-string value, such as a number, is rejected rather than converted.
        throw new RuntimeException("row \"" + key + "\" is not a String. It is a " + res.getClass().getName());
    }

    public static List<String> rowStringArray(final Map<String, Object> row, final String key) {
        if (!row.containsKey(key)) {
            throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());
        }
        final Object res = row.get(key);
        if (res == null) {
            return null;
        }
        if (res instanceof String) {
            // The whole string is trimmed before splitting, but the elements are not, so a, b
            // gives a and " b". String.split drops trailing empty strings, so a lone comma gives
            // an empty list.
            final String s = (String) res;
            if (s.trim().isEmpty()) {
                return Collections.emptyList();
            }
            final String[] rr = s.trim().split(",");
            if ((rr.length == 1) && (rr[0].trim().isEmpty())) {
                return Collections.emptyList();
            }
            // Arrays.asList gives a fixed-size list, so callers cannot add to it.
            return Arrays.asList(rr);
        }
        throw new RuntimeException("row \"" + key + "\" is not a String. It is a " + res.getClass().getName());
    }

    public static List<String> rowStringArray(final ResultSet resultSet, final String key) throws SQLException {
        // getString returns null for SQL NULL, and csvToStringArray passes that null through.
        String value = resultSet.getString(key);
        return csvToStringArray(value);
    }

    public static List<GeniUrn> rowGeniUrnArray(final Map<String, Object> row, final String key) {
        if (!row.containsKey(key)) {
            throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());
        }
        final Object res = row.get(key);
        if (res == null) {
            return null;
        }
        if (res instanceof String) {
            final String s = (String) res;
            if (s.trim().isEmpty()) {
                return Collections.emptyList();
            }
            final String[] rr = s.trim().split(",");
            if ((rr.length == 1) && (rr[0].trim().isEmpty())) {
                return Collections.emptyList();
            }
            final List<GeniUrn> resList = new ArrayList<>();
            // Elements go to GeniUrn untrimmed. One parse failure aborts the whole list and is
            // rethrown naming the column and the bad element, without the original exception as
            // cause.
            for (String r : rr) {
                try {
                    resList.add(new GeniUrn(r));
                } catch (GeniUrn.GeniUrnParseException e) {
                    throw new RuntimeException("row \"" + key + "\" contains String \"" + r + "\" which is not a GeniUrn.");
                }
            }
            return resList;
        }
        throw new RuntimeException("row \"" + key + "\" is not a String. It is a " + res.getClass().getName());
    }

    public static List<Integer> rowIntegerArray(final Map<String, Object> row, final String key) {
        if (!row.containsKey(key)) {
            throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());
        }
        final Object res = row.get(key);
        if (res == null) {
            return null;
        }
        if (res instanceof String) {
            final String s = (String) res;
            if (s.trim().isEmpty()) {
                return Collections.emptyList();
            }
            final String[] rr = s.trim().split(",");
            if ((rr.length == 1) && (rr[0].trim().isEmpty())) {
                return Collections.emptyList();
            }
            final List<Integer> ia = new ArrayList<>();
            for (String r : rr) {
                // Each element is trimmed before parsing, so 1, 2 gives [1, 2]. A non-numeric
                // element throws NumberFormatException.
                final int i = Integer.parseInt(r.trim());
                ia.add(i);
            }
            return ia;
        }
        throw new RuntimeException("row \"" + key + "\" is not a String. It is a " + res.getClass().getName());
    }

    public static List<Integer> rowIntegerArray(final ResultSet resultSet, final String key) throws SQLException {
        // The column is read as text and parsed by csvToIntegerArray; SQL NULL gives null.
        String value = resultSet.getString(key);
        return csvToIntegerArray(value);
    }

    @Nullable
    public static Boolean rowBoolean(@Nonnull final Map<String, Object> row, @Nonnull final String key) {
        if (!row.containsKey(key)) {
            throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());
        }
        final Object res = row.get(key);
        if (res == null) {
            return null;
        }
        // Only a Boolean object is accepted; numbers or strings such as true are rejected.
        if (res instanceof Boolean) {
            return (Boolean) res;
        }
        throw new RuntimeException("row \"" + key + "\" is not a Boolean. It is a " + res.getClass().getName());
    }

    @Nullable
    public static Boolean rowBoolean(@Nonnull final ResultSet row, @Nonnull final String key) throws SQLException {
        // getObject is checked first because JDBC getBoolean returns false for SQL NULL, which
        // would hide the null.
        final Object o = row.getObject(key);
        if (o == null) {
            return null;
        }

        return row.getBoolean(key);
    }

    public static boolean rowBoolean(@Nonnull final ResultSet row, @Nonnull final String key, final boolean defaultValue) throws SQLException {
        // Uses the same NULL check as the two-argument overload, but SQL NULL yields defaultValue
        // instead of null.
        final Object o = row.getObject(key);
        if (o == null) {
            return defaultValue;
        }

        return row.getBoolean(key);
    }

    public static Integer rowInteger(final Map<String, Object> row, final String key) {
        if (!row.containsKey(key)) {
            throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());
        }
        final Object res = row.get(key);
        if (res == null) {
            return null;
        }
        // An Integer is returned as is. Long and any other Number are narrowed with intValue, so
        // Long 4294967297 keeps only its low 32 bits and becomes 1, and Double 2.9 becomes 2.
        if (res instanceof Integer) {
            return (Integer) res;
        }
        if (res instanceof Long) {
            return ((Long) res).intValue();
        }
        if (res instanceof Number) {
            return ((Number) res).intValue();
        }
        throw new RuntimeException("row \"" + key + "\" is not a Integer. It is a " + res.getClass().getName());
    }

    public static Integer rowInteger(final ResultSet row, final String key) throws SQLException {
        // getObject is checked first because JDBC getInt returns 0 for SQL NULL.
        Object o = row.getObject(key);
        if (o == null) {
            return null;
        }

        return row.getInt(key);
    }


    public static Long rowLong(final ResultSet row, final String key) throws SQLException {
        // Uses the same NULL check as rowInteger, since getLong also returns 0 for SQL NULL.
        Object o = row.getObject(key);
        if (o == null) {
            return null;
        }

        return row.getLong(key);
    }

    public static Service rowService(final ResultSet row, final String key) throws SQLException {
        // A non-NULL column is read as an int id and turned into a Service carrying only that id.
        Object o = row.getObject(key);
        if (o == null) {
            return null;
        }

        int serviceId = row.getInt(key);
        return idToService(serviceId);
    }

    public static List<Service> idsToService(final String columnValue) {
        // Null stays null; otherwise the ids are parsed from CSV. For example, 3,5 gives two
        // ID-only Services and a blank string gives an empty list.
        if (columnValue == null) {
            return null;
        }

        return idToService(csvToIntegerArray(columnValue));
    }

    public static List<Server> idsToServer(final String columnValue) {
        // Works like idsToService, producing ID-only Server objects.
        if (columnValue == null) {
            return null;
        }

        return idToServer(csvToIntegerArray(columnValue));
    }

    public static Service singleIdToService(final String columnValue) {
        // The whole value goes to Integer.parseInt without trimming, so surrounding spaces or a
        // blank string throw NumberFormatException.
        if (columnValue == null) {
            return null;
        }

        Integer id = Integer.parseInt(columnValue);
        return idToService(id);
    }

    public static Server singleIdToServer(final String columnValue) {
        if (columnValue == null) {
            return null;
        }

        Integer id = Integer.parseInt(columnValue);
        return idToServer(id);
    }

    /**
     * Maps each id in order; a null element becomes a null entry in the result.
     */
    private static List<Service> idToService(final List<Integer> serviceIds) {
        if (serviceIds == null) {
            return null;
        }
        return serviceIds.stream()
                .map(i -> idToService(i))
                .collect(Collectors.toList());
    }

    private static List<Server> idToServer(final List<Integer> serverIds) {
        if (serverIds == null) {
            return null;
        }
        return serverIds.stream()
                .map(i -> idToServer(i))
                .collect(Collectors.toList());
    }

    /**
     * Only the id is given to the builder before it creates an object minimized to ID_ONLY.
     */
    private static Service idToService(final Integer serviceId) {
        if (serviceId == null) {
            return null;
        }

        return new ServiceBuilder().setId(serviceId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }

    /**
     * Works like the Service variant, but builds a Server from the given id.
     */
    private static Server idToServer(final Integer serviceId) {
        if (serviceId == null) {
            return null;
        }

        return new ServerBuilder().setId(serviceId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }

    public static List<Integer> csvToIntegerArray(final String columnValue) {
        // This parser serves rowIntegerArray for ResultSets and the ids-to-object helpers. Null
        // gives null, blank gives an empty list, and elements are trimmed before Integer.parseInt.
        if (columnValue == null) {
            return null;
        }

        final String s = columnValue;
        if (s.trim().isEmpty()) {
            return Collections.emptyList();
        }

        final String[] rr = s.trim().split(",");
        if ((rr.length == 1) && (rr[0].trim().isEmpty())) {
            return Collections.emptyList();
        }

        final List<Integer> ia = new ArrayList<>();
        for (String r : rr) {
            final int i = Integer.parseInt(r.trim());
            ia.add(i);
        }
        return ia;
    }

    public static List<String> csvToStringArray(final String columnValue) {
        // Unlike csvToIntegerArray, elements are left untrimmed: " a , b " is trimmed to "a , b"
        // and splits into "a " and " b".
        if (columnValue == null) {
            return null;
        }

        final String s = columnValue;
        if (s.trim().isEmpty()) {
            return Collections.emptyList();
        }

        final String[] rr = s.trim().split(",");
        if ((rr.length == 1) && (rr[0].trim().isEmpty())) {
            return Collections.emptyList();
        }

        return Arrays.asList(rr);
    }


    /**
     * Gives row-mapping code one way to read columns, whether the row is a JDBC ResultSet or a
     * Jdbi map row. Every getter in both handlers returns null for SQL NULL.
     */
    public interface RowHandler {
        @Nullable
        String getString(@Nonnull String columnLabel) throws SQLException;

        @Nullable
        Integer getInt(@Nonnull String columnLabel) throws SQLException;

        @Nullable
        Boolean getBoolean(@Nonnull String columnLabel) throws SQLException;

        @Nullable
        List<Integer> getIntegerArray(@Nonnull String columnLabel) throws SQLException;

        @Nullable
        List<String> getStringArray(@Nonnull String columnLabel) throws SQLException;

        /**
         * Returns a Server holding only the id read from the column.
         */
        @Nullable
        Server getServer(@Nonnull final String columnLabel) throws SQLException;
    }

    /**
     * Reads from the ResultSet's current row, so the caller positions the cursor before calling
     * the getters.
     */
    public static class ResultSetRowHandler implements RowHandler {
        @Nonnull
        private final ResultSet resultSet;

        public ResultSetRowHandler(@Nonnull final ResultSet resultSet) {
            this.resultSet = resultSet;
        }

        @Nullable
        @Override
        public String getString(@Nonnull final String columnLabel) throws SQLException {
            // getString already yields null for SQL NULL, so no getObject check is needed.
            return resultSet.getString(columnLabel);
        }

        @Nullable
        @Override
        public Integer getInt(@Nonnull final String columnLabel) throws SQLException {
            // getObject is checked first because getInt would report SQL NULL as 0.
            final Object o = resultSet.getObject(columnLabel);
            if (o == null) {
                return null;
            }

            return resultSet.getInt(columnLabel);
        }

        @Nullable
        @Override
        public Boolean getBoolean(@Nonnull final String columnLabel) throws SQLException {
            final Object o = resultSet.getObject(columnLabel);
            if (o == null) {
                return null;
            }

            return resultSet.getBoolean(columnLabel);
        }

        @Nullable
        @Override
        public List<Integer> getIntegerArray(@Nonnull final String columnLabel) throws SQLException {
            return DaoCommon.rowIntegerArray(resultSet, columnLabel);
        }

        @Nullable
        @Override
        public List<String> getStringArray(@Nonnull final String columnLabel) throws SQLException {
            return DaoCommon.rowStringArray(resultSet, columnLabel);
        }

        @Nullable
        @Override
        public Server getServer(@Nonnull final String columnLabel) throws SQLException {
            // Reuses getInt, so a NULL column gives no Server rather than one with id 0.
            Integer serverId = getInt(columnLabel);
            if (serverId == null) {
                return null;
            } else {
                return new ServerBuilder().setId(serverId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
            }
        }
    }

    /**
     * Delegates to the map-based DaoCommon readers. Unlike the ResultSet handler, a label missing
     * from the row throws RuntimeException, and each value must already have the Java type its
     * reader accepts.
     */
    public static class MapRowHandler implements RowHandler {
        @Nonnull
        private final Map<String, Object> row;

        public MapRowHandler(@Nonnull final Map<String, Object> row) {
            this.row = row;
        }

        @Nullable
        @Override
        public String getString(@Nonnull final String columnLabel) throws SQLException {
            return DaoCommon.rowString(row, columnLabel);
        }

        @Nullable
        @Override
        public Integer getInt(@Nonnull final String columnLabel) throws SQLException {
            return DaoCommon.rowInteger(row, columnLabel);
        }

        @Nullable
        @Override
        public Boolean getBoolean(@Nonnull final String columnLabel) throws SQLException {
            return DaoCommon.rowBoolean(row, columnLabel);
        }

        @Nullable
        @Override
        public List<Integer> getIntegerArray(@Nonnull final String columnLabel) throws SQLException {
            return DaoCommon.rowIntegerArray(row, columnLabel);
        }

        @Nullable
        @Override
        public List<String> getStringArray(@Nonnull final String columnLabel) throws SQLException {
            return DaoCommon.rowStringArray(row, columnLabel);
        }

        @Nullable
        @Override
        public Server getServer(@Nonnull final String columnLabel) throws SQLException {
            // Works like the ResultSet handler, but the id comes from rowInteger, so a Long or
            // other Number column is narrowed to int.
            Integer serverId = getInt(columnLabel);
            if (serverId == null) {
                return null;
            } else {
                return new ServerBuilder().setId(serverId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
            }
        }
    }
}
