/*
 * Fills placeholders of the form $$$ti.parameters.NAME$$$ or $$$ti.parameters.NAME?DEFAULT$$$ with
 * string parameters of a test instance. The string method does the substitution for one value. It
 * returns an empty Optional when the whole value is a placeholder for a missing parameter with no
 * default text. The map method walks a nested config of maps and lists breadth-first over copies,
 * calling the string method on each string value. Values that come back empty are dropped from
 * maps and set to null in lists.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.util;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class TiParamExpander {
    /**
     * Group 1 is the name (letters, digits, _ and -), group 2 the optional "?" part, and group 3
     * the default text, matched lazily up to the first closing $$$.
     */
    private static final Pattern expandTiPattern = Pattern.compile("\\$\\$\\$ti\\.parameters\\.([A-Za-z0-9_-]+)(\\?(.*?))?\\$\\$\\$");

    /**
     *
     * @param value string with substitutions
     * @return Optional.empty if whole value is null, else Optional.of
     */
    public static Optional<String> expandTiParameters(@Nonnull String value, @Nonnull TestInstance testInstance) {
        Matcher matcher = expandTiPattern.matcher(value);
        // Receives the text between matches plus each replacement as the loop goes;
        // appendReplacement and appendTail take a StringBuffer here.
        StringBuffer res = new StringBuffer();
        while (matcher.find()) {
            String match = matcher.group();
            String paramName = matcher.group(1);
            // A "?" after the name, even with nothing after it, allows the parameter to be
            // missing.
            boolean nullAllowed = matcher.group(2) != null;
            assert !nullAllowed || matcher.group(2).startsWith("?");
            boolean replaceNull = (matcher.group(3) != null && !matcher.group(3).isEmpty());
            String replacement = testInstance.getStringParameter(paramName);
            if (replacement == null) {
                //replacement is null
                if (!nullAllowed) {
                    // A missing parameter whose placeholder has no "?" aborts the whole expansion.
                    throw new RuntimeException("\"" + match + "\" needed to be expanded, but testInstance has no " + paramName +
                            " parameter (or it is not a String)," + "and null is not allowed (= no '?' at end of varname).");
                } else {
                    // With default text, a missing node in "id-$$$ti.parameters.node?n1$$$" gives
                    // "id-n1". A value that is only the placeholder returns "n1" at once.
                    if (replaceNull) {
                        //use the default text given after '?'
                        if (match.equals(value)) {
                            //whole value is to be replaced:
                            return Optional.of(matcher.group(3));
                        } else {
                            // quoteReplacement keeps "$" and "\" in the default text literal
                            // instead of reading them as group references.
                            matcher.appendReplacement(res, Matcher.quoteReplacement(matcher.group(3)));
                        }
                    } else {
                        //no replacement string: the placeholder becomes ""
                        if (match.equals(value)) {
                            //the whole value is this placeholder => empty: the caller drops the value
                            return Optional.empty();
                        } else {
                            // Inline, "a$$$ti.parameters.x?$$$b" with x missing becomes "ab".
                            matcher.appendReplacement(res, "");
                        }
                    }
                }
            } else {
                // Found parameter values are inserted literally, quoted for the same reason.
                matcher.appendReplacement(res, Matcher.quoteReplacement(replacement));
            }
        }
        // Copies the text after the last match; a value with no placeholders comes back unchanged.
        matcher.appendTail(res);
        return Optional.of(res.toString());
    }

    /**
     *
     * @param automatedTesterConfigMap the config map. This function works on a copy; nested maps and lists are copied too.
     * @param testInstance the instance to expand the values from
     * @return the copy of automatedTesterConfigMap with the ti.parameters inserted.
     */
    public static Map expandTiParameters(@Nonnull Map automatedTesterConfigMap, @Nonnull TestInstance testInstance) {
        // Shallow copy of the top level. Nested lists and maps are copied below before they are
        // changed, so the caller's structure is untouched even if an exception stops the walk. The
        // HashMap does not keep any key order of the input.
        Map res = new HashMap(automatedTesterConfigMap);

        // Work list: add puts copies at the tail and pop takes from the head, so nesting levels
        // are handled breadth-first.
        Deque<Object> objectsToCheck = new LinkedList<>(Collections.singleton(res));
        while (!objectsToCheck.isEmpty()) {
            Object o = objectsToCheck.pop();
            if (o instanceof Map) {
                Map m = (Map)o;
                Iterator<Map.Entry> it = m.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry e = it.next();
                    Object key = e.getKey();
                    Object val = e.getValue();
                    // Only values are expanded; keys and values such as numbers or booleans are
                    // left as they are.
                    if (val instanceof String) {
                        Optional<String> expanded = expandTiParameters((String) val, testInstance);
                        // Putting a new value for an existing key is not a structural change, so
                        // the entry iterator stays valid; removal has to go through it.remove.
                        if (expanded.isPresent()) {
                            //noinspection unchecked
                            m.put(key, expanded.get());
                        } else {
                            // An empty result drops the key from the map.
                            it.remove();
                        }
                    }
                    // Each nested list or map is replaced by a fresh copy, and that copy is queued
                    // so it gets expanded later in place of the original.
                    if (val instanceof List) {
                        List subList = new ArrayList((List) val);
                        objectsToCheck.add(subList);
                        //noinspection unchecked
                        m.put(key, subList);
                    }
                    if (val instanceof Map) {
                        Map subMap = new HashMap((Map) val);
                        objectsToCheck.add(subMap);
                        //noinspection unchecked
                        m.put(key, subMap);
                    }
                }
            }
            if (o instanceof List) {
                List l = (List)o;
                for (int i = 0; i < l.size(); i++) {
                    Object oo = l.get(i);
                    if (oo instanceof String) {
                        // In lists an empty result becomes null, so every other element keeps its
                        // index.
                        Optional<String> expanded = expandTiParameters((String) oo, testInstance);
                        //noinspection unchecked
                        l.set(i, expanded.orElse(null));
                    }
                    // Same copy-and-queue step as for map values.
                    if (oo instanceof List) {
                        List subList = new ArrayList((List) oo);
                        objectsToCheck.add(subList);
                        //noinspection unchecked
                        l.set(i, subList);
                    }
                    if (oo instanceof Map) {
                        Map subMap = new HashMap((Map) oo);
                        objectsToCheck.add(subMap);
                        //noinspection unchecked
                        l.set(i, subMap);
                    }
                }
            }
        }

        return res;
    }
}
