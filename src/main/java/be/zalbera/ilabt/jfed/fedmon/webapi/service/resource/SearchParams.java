/*
 * Turns query parameter text into filter values for the search endpoints: a comma separated list
 * becomes trimmed strings or integers, and a single value becomes a boolean flag.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Parses comma separated search parameters. */
final class SearchParams {
    private SearchParams() { }

    static List<String> strings(String csv) {
        // Blank or absent text gives null, which the searches read as no filter on that field; "a,
        // b" gives [a, b].
        return csv == null || csv.trim().isEmpty() ? null : Arrays.stream(csv.split(",")).map(String::trim).collect(Collectors.toList());
    }

    static List<Integer> ints(String csv) {
        final List<String> s = strings(csv);
        try {
            return s == null ? null : s.stream().map(Integer::valueOf).collect(Collectors.toList());
        } catch (NumberFormatException e) {
            // Any element that is not an integer rejects the whole list with 400; "1,x" fails, "1,
            // 2" gives [1, 2].
            throw new javax.ws.rs.BadRequestException("Not a list of numbers: " + csv);
        }
    }

    static boolean flag(String value) {
        // Null, "false" in any case and "0" are false; any other value, such as "yes", is true.
        return value != null && !"false".equalsIgnoreCase(value) && !"0".equals(value);
    }
}
