/*
 * Expands placeholders of the form $$$ti.parameters.NAME$$$ in configuration strings, using string
 * parameters from a TestInstance. The String overload rewrites one value and returns an empty
 * Optional to signal that the value should be dropped. The Map overload walks a nested structure
 * of maps and lists breadth-first. It copies each container before editing it and calls the String
 * overload on every string it finds.
 */
package be.zalbera.ilabt.jfed.fedmon.util;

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
     * Group 1 is the parameter name, group 2 the optional '?' suffix, and group 3 the fallback
     * text after '?', matched lazily up to the next $$$; for $$$ti.parameters.host?localhost$$$
     * these are host, ?localhost and localhost.
     */
    private static final Pattern expandTiPattern = Pattern.compile("\\$\\$\\$ti\\.parameters\\.([A-Za-z0-9_-]+)(\\?(.*?))?\\$\\$\\$");


    /**
     * 
     * @param value String
     * @param testInstance test instance providing the parameters
     * @return new string if expanded or expand was needed, else empty()
     */
    public static Optional<String> expandTiParameters(@Nonnull String value, @Nonnull TestInstance testInstance) {
        
        Matcher matcher = expandTiPattern.matcher(value);
        StringBuffer res = new StringBuffer();

        while (matcher.find()) {
            String match = matcher.group();
            String paramName = matcher.group(1);
            
            // A '?' marks the parameter as optional; without it a missing parameter throws below.
            boolean nullAllowed = matcher.group(2) != null;
            assert !nullAllowed || matcher.group(2).startsWith("?");
            
            // A bare '?' leaves group 3 empty, which means remove instead of substituting a
            // fallback.
            boolean replaceNull = matcher.group(3) != null && !matcher.group(3).isEmpty();
            
            String replacement = testInstance.getStringParameter(paramName);
            if (replacement == null) {
                if (nullAllowed) {
                    if (replaceNull) {
                        // When the placeholder is the whole value, the fallback is returned as is;
                        // embedded in longer text it is spliced in, quoted so that dollar signs
                        // and backslashes in it stay literal.
                        if (match.equals(value)) {
                            return Optional.of(matcher.group(3));
                        } else {
                            matcher.appendReplacement(res, Matcher.quoteReplacement(matcher.group(3)));
                        }

                    } else {
                        if (match.equals(value)) {
                            // Only a value made entirely of an optional placeholder can produce
                            // empty; inside longer text the placeholder is just deleted, so
                            // "a-$$$ti.parameters.x?$$$" with no x becomes "a-".
                            return Optional.empty(); // empty result means: remove me!
                        } else {
                            matcher.appendReplacement(res, "");
                        }
                    }
                } else {
                    throw new RuntimeException("\"" + match + "\" needed to be expanded, but testInstance has no " + paramName + " parameter (or it is not a String),and null is not allowed (= no '?' at end of varname).");
                }
            } else {
                // Replacement needed!
                
                matcher.appendReplacement(res, Matcher.quoteReplacement(replacement));
            }
        }

        // Copies the text after the last match; with no placeholders the input comes back
        // unchanged inside a present Optional.
        matcher.appendTail(res);
        return Optional.of(res.toString());
    }
    
    
    
    /**
     * Returns a new map; only String, List and Map values are touched, and any other value is kept
     * as it is.
     */
    public static Map expandTiParameters(@Nonnull Map automatedTesterConfigMap, @Nonnull TestInstance testInstance){
        Map res = new HashMap(automatedTesterConfigMap); // copy, so the original map is not modified
        Deque objectsToCheck = new LinkedList<>(Collections.singleton(res)); // must be same as res above!
        // pop takes from the head and add appends to the tail, so containers are processed in
        // breadth-first order.
        while(!objectsToCheck.isEmpty()){
            Object o = objectsToCheck.pop();
            if(o instanceof Map){
                Map m = (Map) o;
                Iterator<Map.Entry> it = m.entrySet().iterator();
                while(it.hasNext()){
                    Map.Entry e = it.next();
                    Object key = e.getKey();
                    Object val = e.getValue();
                    
                    if(val instanceof String){
                        Optional<String> expanded = expandTiParameters((String)val, testInstance);
                        if(expanded.isPresent()){
                            // Overwriting an existing key in the HashMap copy is not a structural
                            // change, so the entry iterator stays valid; removals go through
                            // it.remove().
                            m.put(key, expanded.get());
                        } else {
                            it.remove();
                        }
                    }
                    if(val instanceof List){
                        // Nested containers are replaced by fresh copies before they are queued,
                        // so the input structure is left untouched at every depth.
                        List subList = new ArrayList<>((List)val);
                        objectsToCheck.add(subList);
                        m.put(key, subList);
                    }
                    if(val instanceof Map){
                        Map subMap = new HashMap<>((Map)val);
                        objectsToCheck.add(subMap);
                        m.put(key, subMap);
                    }
                }
            }
            if(o instanceof List){
                List l = (List) o;
                for (int i = 0; i < l.size(); i++) {
                    Object oo = l.get(i);
                    if(oo instanceof String){
                        Optional<String> expanded = expandTiParameters((String)oo, testInstance);
                        // Lists keep their length: a value that would be removed from a map
                        // becomes null here, so ["a", "$$$ti.parameters.x?$$$"] with no x yields
                        // ["a", null].
                        l.set(i, expanded.orElse(null));
                    }
                    if(oo instanceof List){
                        List subList = new ArrayList<>((List)oo);
                        objectsToCheck.add(subList);
                        l.set(i, subList);
                    }
                    if(oo instanceof Map){
                        Map subMap = new HashMap<>((Map)oo);
                        objectsToCheck.add(subMap);
                        l.set(i, subMap);
                    }
                }
            }
            
        }
        
        return res;
    }
    
}
