/*
 * Parses JSON text with one shared Jackson mapper, then recursively converts the tree into
 * Hashtable, Vector and boxed scalar values. Objects and arrays are handled by recursion, and
 * scalars are mapped by their node kind.
 */
package be.zalbera.ilabt.jfed.util.library;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/** JSON text as the values an XML-RPC client gives: objects become Hashtables, arrays Vectors. */
public class JSonHelper {
    /**
     * Once configured, an ObjectMapper can be used for reading from many threads, so one static
     * instance serves every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JSonHelper() {
    }

    /** @return Hashtable, Vector, String, Integer/Long, Double, Boolean, or null (JSON null); nulls inside objects are left out */
    public static Object jsonStringToXmlRpcLikeObject(String json) throws IOException {
        return convert(MAPPER.readTree(json));
    }

    private static Object convert(JsonNode n) {
        // A null result inside an object makes the caller skip the key, because Hashtable refuses
        // null values. A Vector accepts nulls, so arrays keep them.
        if (n == null || n.isNull() || n.isMissingNode())
            return null;
        if (n.isObject()) {
            Hashtable<String, Object> res = new Hashtable<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                Object v = convert(e.getValue());
                if (v != null)
                    res.put(e.getKey(), v);
            }
            return res;
        }
        if (n.isArray()) {
            Vector<Object> res = new Vector<>();
            for (JsonNode item : n)
                res.add(convert(item));
            return res;
        }
        if (n.isBoolean())
            return n.booleanValue();
        // Integers that fit in an int become Integer, and larger ones become Long. For example,
        // 3000000000 comes out as a Long.
        if (n.isInt())
            return n.intValue();
        if (n.isIntegralNumber())
            return n.longValue();
        // Non-integral numbers such as 1.5 become Double.
        if (n.isNumber())
            return n.doubleValue();
        // Strings, and any node kind not matched above, become their text.
        return n.asText();
    }
}
