/*
 * Static helpers for hand-built SQL queries and for reading typed values out of result rows.
 * makeWherePart and joinWhereParts build an IN-filtered WHERE clause whose placeholders are
 * numbered from a variable name, and setVars binds values to those same numbered names, so the
 * count given to one and the list given to the other must agree. The row readers accept either a
 * column-to-value Map or a JDBC ResultSet and keep SQL NULL as Java null. Comma-separated id
 * columns can also be turned into id-only Service references.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.Query;

public class DaoCommon {


    /**
     * Builds the comma-separated placeholder list, one entry per index from 0 to
     * matchValueCount-1; for varName "ids" and count 3 the result is "#ids0,#ids1,#ids2", and a
     * count of 0 gives "".
     */
    static String makeWherePartList(String varName, int matchValueCount) {
        String res = "";
        boolean first = true;
        for (int i = 0; i < matchValueCount; ++i) {
            if (!first)
                res += ",";
            // The name plus index must match the names setVars binds, varName followed by the
            // value's position in its list.
            res +=  "#" + varName + i;
            first = false;
        }
        res += "";
        return res;
    }

    /**
     * Wraps the placeholder list in an IN test on the column; for ("id", "ids", 2) it returns "id
     * IN (#ids0,#ids1)".
     */
    static String makeWherePart(String colName, String varName, int matchValueCount) {
        String res = colName + " IN (";
        res += makeWherePartList(varName, matchValueCount);
        res += ")";
        return res;
    }

    /**
     * Each part is put in parentheses so OR inside a part cannot escape the AND between parts;
     * ["a=1", "b=2"] becomes " WHERE (a=1) AND (b=2) ", and an empty list gives "". The padding
     * spaces let the result be appended straight after a FROM clause.
     */
    static String joinWhereParts(List<String> whereParts) {
        String res = "";
        if (!whereParts.isEmpty()) {
            res += " WHERE ";
            boolean first = true;
            for (String wherePart : whereParts) {
                if (!first)
                    res += " AND ";
                res += "(" + wherePart + ")";
                first = false;
            }
            res += " ";
        }
        return res;
    }

    /**
     * Binds values in list iteration order to varName0, varName1 and so on, and keeps the query
     * that each bind returns.
     */
    static Query<Map<String, Object>> setVars(Query<Map<String, Object>> q, String varName, List values) {
        int i = 0;
        for (Object val : values)
            q = q.bind(varName + (i++), val);
        return q;
    }
    
    /**
     * A null column stays null; any other text goes to Location.decodeFromString.
     */
    static Location toLocation(String columnValue) {
        if (columnValue == null) { return null; }
        return Location.decodeFromString(columnValue);
    }

    /**
     * A missing column and a NULL value are handled differently: the first throws and lists every
     * column in the row, the second returns null. Any value that is not a String also throws.
     */
    static String rowString(Map<String, Object> row, String key) {
        if (!row.containsKey(key)) {
            throw new RuntimeException("row does not have column \""+key+"\". All columns: " + row.keySet());
        }
        Object res = row.get(key);
        if (res == null) { return null; }
        if (res instanceof String) { return (String)res;}
        throw new RuntimeException("row \""+key+"\" is not a String. It is a " + res.getClass().getName());
    }
    
    /**
     * Splits a comma-separated text column; blank text gives an empty list. The pieces are not
     * trimmed, so "a, b" gives "a" and " b", and the returned list is fixed-size.
     */
    static List<String> rowStringArray(Map<String, Object> row, String key) {
        if (!row.containsKey(key)) {
            throw new RuntimeException("row does not have column \""+key+"\". All columns: " + row.keySet());
        }
        Object res = row.get(key);
        if (res == null) { return null; }
        if (res instanceof String) {
            String s = (String)res;
            if (s.trim().isEmpty()) { return Collections.emptyList(); }
            String[] rr = s.trim().split(",");
            if (rr.length==1 && rr[0].trim().isEmpty()) { return Collections.emptyList(); }
            return Arrays.asList(rr);
        }
        throw new RuntimeException("row \""+key+"\" is not a String. It is a " + res.getClass().getName());
    }
    
    /**
     * Like rowStringArray but each piece is trimmed and parsed, so "1, 2,3" gives [1, 2, 3]. A
     * piece that is not a number, including an empty one from "1,,2", throws
     * NumberFormatException.
     */
    static List<Integer> rowIntegerArray(Map<String, Object> row, String key) {
        if (!row.containsKey(key)) {
            throw new RuntimeException("row does not have column \""+key+"\". All columns: " + row.keySet());
        }
        Object res = row.get(key);
        if (res == null) { return null; }
        if (res instanceof String) {
            String s = (String)res;
            if (s.trim().isEmpty()) { return Collections.emptyList(); }
            String[] rr = s.trim().split(",");
            if (rr.length==1 && rr[0].trim().isEmpty()) { return Collections.emptyList(); }
            List<Integer> ia = new ArrayList<>();
            for (String r : rr) {
                int i = Integer.parseInt(r.trim());
                ia.add(i);
            }
            return ia;
        }
        throw new RuntimeException("row \""+key+"\" is not a String. It is a " + res.getClass().getName());
    }
    
    static Boolean rowBoolean(Map<String, Object> row, String key) {
        if (!row.containsKey(key)) {
            throw new RuntimeException("row does not have column \""+key+"\". All columns: " + row.keySet());
        }
        Object res = row.get(key);
        if (res == null) { return null; }
        if (res instanceof Boolean) { return  (Boolean)res;}
        throw new RuntimeException("row \""+key+"\" is not a Boolean. It is a " + res.getClass().getName());
    }

    /**
     * getBoolean returns false for SQL NULL, so getObject is checked first so that NULL stays
     * distinct from false; rowInteger and rowLong below use the same check against 0.
     */
    static Boolean rowBoolean(ResultSet row, String key) throws SQLException {
        if (row.getObject(key) == null) return null;
        return row.getBoolean(key);
    }
    
    /**
     * Accepts any Number and narrows it with intValue, so a Long outside the int range loses its
     * high bits and a decimal loses its fraction.
     */
    static Integer rowInteger(Map<String, Object> row, String key) {
        if (!row.containsKey(key)) {
            throw new RuntimeException("row does not have column \""+key+"\". All columns: " + row.keySet());
        }
        Object res = row.get(key);
        if (res == null) { return null; }
        if (res instanceof Integer) { return  (Integer) res;}
        if (res instanceof Long) { return  ((Long) res).intValue();}
        if (res instanceof Number) { return  ((Number) res).intValue();}
        throw new RuntimeException("row \""+key+"\" is not a Integer. It is a " + res.getClass().getName());
    }
    
    static Integer rowInteger(ResultSet row, String key) throws SQLException {
        if (row.getObject(key) == null) return null;
        return row.getInt(key);
    }

    static Long rowLong(ResultSet row, String key) throws SQLException {
        if (row.getObject(key) == null) return null;
        return row.getLong(key);
    }
    
    /**
     * Turns "3,7" into two Service objects that carry only their id; a NULL column gives null and
     * blank text gives an empty list.
     */
    static List<Service> idsToService(String columnValue) {
        if (columnValue == null) { return null;}
        return idToService(csvToIntegerArray(columnValue));
    }

    /**
     * The text is parsed as it stands, without trimming, so surrounding spaces make it throw
     * NumberFormatException.
     */
    static Service singleIidToService(String columnValue) {
        if (columnValue == null) { return null;}
        Integer id = Integer.parseInt(columnValue);
        return idToService(id);
    }
    
    private static List<Service> idToService(List<Integer> serviceIds) {
        if (serviceIds == null) { return null; }
        return serviceIds.stream().map(i->(idToService(i))).collect(Collectors.toList());
    }
    
    /**
     * The built Service is minimized to its id alone, so it works as a reference and not as full
     * service data.
     */
    private static Service idToService(Integer serviceId) {
        if (serviceId==null) { return null; }
        return new ServiceBuilder()
                .setId(serviceId)
                .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }
    
    /**
     * Same parsing rules as rowIntegerArray, but applied to a column value the caller already
     * holds.
     */
    private static List<Integer> csvToIntegerArray(String columnValue) {
        if (columnValue == null) { return null;}
        String s = columnValue;
        if (s.trim().isEmpty()) { return Collections.emptyList(); }
        String[] rr = s.trim().split(",");
        if (rr.length==1 && rr[0].trim().isEmpty()) { return Collections.emptyList(); }
        List<Integer> ia = new ArrayList<>();
        for (String r : rr) {
            int i = Integer.parseInt(r.trim());
            ia.add(i);
        }
        return ia;
    }
    
    /**
     * Same rules as rowStringArray: pieces are not trimmed and the returned list is fixed-size.
     */
    static List<String> csvToStringArray(String columnValue) {
        if (columnValue == null) { return null;}
        String s = columnValue;
        if (s.trim().isEmpty()) { return Collections.emptyList(); }
        String[] rr = s.trim().split(",");
        if (rr.length==1 && rr[0].trim().isEmpty()) { return Collections.emptyList(); }
        return Arrays.asList(rr);
    }

}
