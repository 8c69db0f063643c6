/*
 * Static helpers for query parameters: splitting comma-separated values into string or integer
 * lists, testing lists for emptiness, and reading flag-style truth values in which an empty value
 * counts as true.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class ResourceCommon {
    /**
     * Null, empty or blank input gives an empty list. Otherwise the input is split on commas
     * without trimming, so "a, b" gives ["a", " b"]. String.split drops trailing empty items, so
     * "a,," gives ["a"].
     */
    static List<String> parseArg(String arg) {
        if (arg == null || arg.isEmpty())
            return Collections.emptyList();
        if (arg.trim().isEmpty())
            return Collections.emptyList();
        String[] parts = arg.split(",");
        if ((parts.length == 1) && parts[0].trim().isEmpty())
            return Collections.emptyList();
        return Arrays.asList(parts);
    }

    static List<Integer> parseIntListArg(String arg) {
        if (arg == null || arg.trim().isEmpty())
            return Collections.emptyList();
        String[] parts = arg.split(",");
        if ((parts.length == 1) && parts[0].trim().isEmpty())
            return Collections.emptyList();
        List<Integer> res = new ArrayList<>(parts.length);
        // Integer.parseInt does not trim, so "1, 2" fails on " 2". Any bad item becomes a 400
        // reply that names that item.
        for (String p : parts) {
            try {
                res.add(Integer.parseInt(p));
            } catch (NumberFormatException e) {
                throw new WebApplicationException("invalid integer in query parameter: \"" + p + "\"", Response.Status.BAD_REQUEST);
            }
        }
        return res;
    }

    public static boolean empty(List<?> l) {
        return (l == null) || l.isEmpty();
    }

    public static boolean parameterTruth(@NotNull String paramVal) {
        if (paramVal == null)
            throw new NullPointerException("paramVal should not be null");
        // An empty value, as in ?flag=, reads as true. Any other text goes to
        // TextUtil.stringToBoolean, and a null from it raises RuntimeException.
        if (paramVal.trim().isEmpty()) {
            // query parameter with empty value
            return true;
        }
        Boolean res = TextUtil.stringToBoolean(paramVal);
        if (res == null)
            throw new RuntimeException("Invalid truth value \"" + paramVal + "\"");
        return res;
    }

    public static Boolean parameterTruthOrNull(@Nullable String paramVal) {
        // An absent parameter gives null here instead of an exception, so callers can tell an
        // absent parameter from false.
        if (paramVal == null)
            return null;
        if (paramVal.trim().isEmpty()) {
            // query parameter with empty value
            return true;
        }
        Boolean res = TextUtil.stringToBoolean(paramVal);
        if (res == null)
            throw new RuntimeException("Invalid truth value \"" + paramVal + "\"");
        return res;
    }
}
