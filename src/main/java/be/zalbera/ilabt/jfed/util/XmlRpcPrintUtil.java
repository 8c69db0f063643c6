/*
 * Turns a value tree of maps, collections, object arrays and scalars into indented multi-line
 * text, using one recursive walk that appends to a single shared StringBuilder. Each nesting level
 * indents three more spaces, strings are quoted, byte arrays show only their length, and dates are
 * written in RFC 3339 form.
 */
package be.zalbera.ilabt.jfed.util;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/** Readable, indented text for XML-RPC values (structs, arrays and scalars). */
public class XmlRpcPrintUtil {
    private XmlRpcPrintUtil() {
    }

    public static String xmlRpcObjectToString(Object o) {
        StringBuilder res = new StringBuilder();
        append(res, o, "");
        return res.toString();
    }

    /**
     * A null value matches no branch and is appended as the text null.
     */
    private static void append(StringBuilder res, Object o, String indent) {
        // Children sit three spaces deeper than their brace, so for a map inside a map the inner
        // keys are at six spaces and the inner closing brace at three.
        String inner = indent + "   ";
        if (o instanceof Map) {
            res.append("{\n");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                res.append(inner).append(e.getKey()).append(" = ");
                append(res, e.getValue(), inner);
                res.append('\n');
            }
            // The closing brace uses the caller's indent, not inner, so it lines up with the line
            // that opened the block.
            res.append(indent).append('}');
        } else if (o instanceof Collection || o instanceof Object[]) {
            // An object array is wrapped as a list so that both kinds share one loop.
            Iterable<?> items = o instanceof Collection ? (Collection<?>) o : java.util.Arrays.asList((Object[]) o);
            res.append("[\n");
            for (Object item : items) {
                res.append(inner);
                append(res, item, inner);
                res.append('\n');
            }
            res.append(indent).append(']');
        } else if (o instanceof String)
            res.append('"').append(o).append('"');
        else if (o instanceof byte[])
            res.append("<").append(((byte[]) o).length).append(" bytes>");
        else if (o instanceof Date)
            res.append(RFC3339Util.dateToRFC3339String((Date) o));
        else
            res.append(o);
    }
}
