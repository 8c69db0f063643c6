/*
 * Checks DefaultOmittingSerializationUtil.omitDefault on maps parsed from JSON. Keys whose values
 * equal the default are dropped, list elements equal to their default counterpart are dropped, and
 * values whose shape differs from the default are kept whole.
 */
package be.zalbera.ilabt.jfed.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Target and defaults are parsed from JSON separately, as when settings are compared with their defaults. */
public class DefaultOmittingSerializationUtilTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static Map<String, Object> json(String s) throws Exception {
        // The anonymous TypeReference keeps the generic map type for Jackson; both sides are
        // parsed the same way, so equal numbers get equal Java types.
        return MAPPER.readValue(s, new TypeReference<Map<String, Object>>() { });
    }

    @Test
    public void equalValuesAreOmitted() throws Exception {
        Map<String, ?> res = DefaultOmittingSerializationUtil.omitDefault(
                json("{\"name\":\"a\",\"port\":22,\"host\":\"own\"}"),
                json("{\"name\":\"a\",\"port\":22,\"host\":\"default\"}"));
        assertEquals(json("{\"host\":\"own\"}"), res);
    }

    @Test
    public void listElementsEqualToDefaultsAreAllOmitted() throws Exception {
        Map<String, ?> res = DefaultOmittingSerializationUtil.omitDefault(
                json("{\"l\":[1,2,3,4],\"m\":[{},5]}"),
                json("{\"l\":[1,9,3,4],\"m\":[{},5]}"));
        // In l only index 1 differs (2 against 9), so [2] remains; m equals its default entirely,
        // so its key disappears.
        assertEquals(json("{\"l\":[2]}"), res);
    }

    @Test
    public void listWhereDefaultsHoldMapIsCompared() throws Exception {
        Map<String, ?> res = DefaultOmittingSerializationUtil.omitDefault(
                json("{\"a\":[1],\"b\":{\"x\":1},\"c\":2}"),
                json("{\"a\":{\"x\":1},\"b\":[1],\"c\":2}"));
        // a is a list where the default holds a map, and b the reverse; both are kept unchanged,
        // while c equals its default and is dropped.
        assertEquals(json("{\"a\":[1],\"b\":{\"x\":1}}"), res);
    }
}
