/*
 * Builds SQL WHERE clauses with numbered placeholders and converts raw row values into typed Java
 * values. makeWherePart wraps the placeholder list in an IN test. joinWhereParts ANDs such tests
 * together, and setVars binds the matching values on a JDBI query. The row readers throw on a
 * missing column or a wrong type and pass SQL NULL through as null. The service helpers turn ID
 * text into Service objects that carry only an ID.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JsonLdObjects;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;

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
  // ==========================================================================
  // WHERE ===
  // ==========================================================================

  static String makeWherePartList(String varName, int matchValueCount) {
    // For varName "id" and count 3 the result is "#id0,#id1,#id2"; a count of zero or less gives
    // the empty string.
    String res = "";
    boolean first = true;
    for (int i = 0; i < matchValueCount; i++) {
      if (!first)
        res += ",";
      res += "#" + varName + i;
      first = false;
    }
    res += "";
    return res;
  }

  /**
   * For colName "status", varName "s" and count 2 this gives "status IN (#s0,#s1)"; a count of
   * zero gives "status IN ()".
   */
  static String makeWherePart(String colName, String varName, int matchValueCount) {
    String res = colName + " IN (";
    res += makeWherePartList(varName, matchValueCount);
    res += ")";
    return res;
  }

  /**
   * Each part is put in parentheses so an OR inside one part stays local to it; ["a=1","b=2"]
   * gives " WHERE (a=1) AND (b=2) ". An empty list gives "", which leaves the query unfiltered.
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
   * Names are varName plus the position counted from 0 in iteration order, which matches the
   * indices from makeWherePartList; the query from the last bind is returned.
   */
  static Query<Map<String, Object>> setVars(Query<Map<String, Object>> q, String varName, List values) {
    int i = 0;
    for (Object val : values) {
      q = q.bind(varName + i++, val);
    }
    return q;
  }

  // ==========================================================================
  // convert field ====
  // ==========================================================================

  static Location toLocation(String columnValue) {
    if (columnValue == null)
      return null;
    return Location.decodeFromString(columnValue);
  }

  /**
   * A missing key throws and lists the row's columns, so a misspelled column is kept apart from a
   * SQL NULL, which returns null.
   */
  static String rowString(Map<String, Object> row, String key) {
    if (!row.containsKey(key))
      throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());
    Object res = row.get(key);
    if (res == null)
      return null;
    if (!(res instanceof String))
      throw new RuntimeException("row \"" + key + "\" is not a String. It is a " + res.getClass().getName());
    return (String) res;
  }

  /**
   * Blank text gives an empty list. Only the whole string is trimmed, not each element, so " a, b
   * " gives ["a", " b"]; the list from Arrays.asList is fixed-size.
   */
  static List<String> rowStringArray(Map<String, Object> row, String key) {
    if (!row.containsKey(key))
      throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());
    Object res = row.get(key);
    if (res == null)
      return null;
    if (!(res instanceof String))
      throw new RuntimeException("row \"" + key + "\" is not a String. It is a " + res.getClass().getName());
    String s = (String) res;
    if (s.trim().isEmpty())
      return Collections.emptyList();
    String[] rr = s.trim().split(",");
    if (rr.length == 1 && rr[0].trim().isEmpty())
      return Collections.emptyList();
    return Arrays.asList(rr);
  }

  /**
   * Each element is trimmed and parsed, so " 3, 7 " gives [3, 7]. "3,7," also gives [3, 7] because
   * split drops trailing empties, while "3,,7" or non-numeric text throws NumberFormatException.
   */
  static List<Integer> rowIntegerArray(Map<String, Object> row, String key) {
    if (!row.containsKey(key))
      throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());
    Object res = row.get(key);
    if (res == null)
      return null;
    if (!(res instanceof String))
      throw new RuntimeException("row \"" + key + "\" is not a String. It is a " + res.getClass().getName());
    String s = (String) res;
    if (s.trim().isEmpty())
      return Collections.emptyList();
    String[] rr = s.trim().split(",");
    if (rr.length == 1 && rr[0].trim().isEmpty())
      return Collections.emptyList();
    List<Integer> ia = new ArrayList<>();
    for (String r : rr) {
      int i = Integer.parseInt(r.trim());
      ia.add(i);
    }
    return ia;
  }

  static Boolean rowBoolean(Map<String, Object> row, String key) {
    if (!row.containsKey(key))
      throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());
    Object res = row.get(key);
    if (res == null)
      return null;
    if (!(res instanceof Boolean))
      throw new RuntimeException("row \"" + key + "\" is not a Boolean. It is a " + res.getClass().getName());
    return (Boolean) res;
  }
  /**
   * getBoolean reports SQL NULL as false, so getObject is checked first to keep null distinct from
   * false.
   */
  static Boolean rowBoolean(ResultSet row, String key) throws SQLException {
    if (row.getObject(key) == null)
      return null;
    return row.getBoolean(key);
  }
  /**
   * Any Number is narrowed with intValue, so a Long above Integer.MAX_VALUE wraps around and a
   * fractional 2.9 becomes 2; non-numbers throw.
   */
  static Integer rowInteger(Map<String, Object> row, String key) {
    if (!row.containsKey(key))
      throw new RuntimeException("row does not have column \"" + key + "\". All columns: " + row.keySet());
    Object res = row.get(key);
    if (res == null)
      return null;
    if (res instanceof Integer)
      return (Integer) res;
    if (res instanceof Long)
      return ((Long) res).intValue();
    if (res instanceof Number)
      return ((Number) res).intValue();
    throw new RuntimeException("row \"" + key + "\" is not a Integer. It is a " + res.getClass().getName());
  }
  /**
   * The same NULL check applies here, since getInt alone would give 0.
   */
  static Integer rowInteger(ResultSet row, String key) throws SQLException {
    if (row.getObject(key) == null)
      return null;
    return row.getInt(key);
  }
  static Long rowLong(ResultSet row, String key) throws SQLException {
    if (row.getObject(key) == null)
      return null;
    return row.getLong(key);
  }

  /**
   * "4,9" yields two Services holding only IDs 4 and 9; null stays null and blank text gives an
   * empty list.
   */
  static List<Service> idsToService(String columnValue) {
    if (columnValue == null)
      return null;
    return idToService(csvToIntegerArray(columnValue));
  }

  /**
   * The text is not trimmed, so " 5" or "5,6" throws NumberFormatException.
   */
  static Service singleIidToService(String columnValue) {
    if (columnValue == null)
      return null;
    Integer id = Integer.parseInt(columnValue);
    return idToService(id);
  }

  private static List<Service> idToService(List<Integer> serviceIds) {
    if (serviceIds == null)
      return null;
    return serviceIds.stream()
            .map(i -> idToService(i))
            .collect(Collectors.toList());
  }

  private static Service idToService(Integer serviceId) {
    if (serviceId == null)
      return null;
    return new ServiceBuilder()
            .setId(serviceId)
            .createMinimized(JsonLdObjects.Minimization.ID_ONLY);
  }

  private static List<Integer> csvToIntegerArray(String columnValue) {
    if (columnValue == null)
      return null;

    String s = columnValue;
    if (s.trim().isEmpty())
      return Collections.emptyList();
    String[] rr = s.trim().split(",");
    if (rr.length == 1 && rr[0].trim().isEmpty())
      return Collections.emptyList();
    List<Integer> ia = new ArrayList<>();
    for (String r : rr) {
      int i = Integer.parseInt(r.trim());
      ia.add(i);
    }
    return ia;
  }

  static List<String> csvToStringArray(String columnValue) {
    if (columnValue == null)
      return null;

    String s = columnValue;
    if (s.trim().isEmpty())
      return Collections.emptyList();
    String[] rr = s.trim().split(",");
    if (rr.length == 1 && rr[0].trim().isEmpty())
      return Collections.emptyList();
    return Arrays.asList(rr);
  }
}
