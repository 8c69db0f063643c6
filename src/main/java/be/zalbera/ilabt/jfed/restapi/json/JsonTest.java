/*
 * Runs each fixture of the Experiment and SpeaksForCredential test collections through Jackson in
 * three parameterized tests. data() makes one row per (collection, index) pair, and every row of a
 * collection shares the same collection instance. The constructor sets the URI tool on that shared
 * instance only for index 0. Each test loads the fixture named by getFixtureByIndex and compares
 * it with the object from getByIndex. One test compares reserialized text, one compares parsed
 * maps, and one deserializes and calls the collection's assertSame. The two static helpers turn
 * parsed JSON maps into text with sorted keys, so a failed tree comparison shows a readable diff.
 */
package be.zalbera.ilabt.jfed.restapi.json;

import be.zalbera.ilabt.jfed.restapi.JFedRestDerivedUriGenerator;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.testing.FixtureHelpers;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class JsonTest {
    
    /**
     * One mapper serves every test. It comes from Dropwizard's Jackson.newObjectMapper, so
     * fixtures are read and written with the same module setup as the application's mapper.
     */
    private final static ObjectMapper MAPPER = Jackson.newObjectMapper();
    
    private static JsonLdObjectsMetaData instance = null;
    /**
     * Builds the JSON-LD metadata for the package holding Experiment on first use, then returns
     * the cached instance to later callers.
     */
    private static JsonLdObjectsMetaData getJsonLdObjectsMetaData() {
        if (instance == null) {
            instance = JsonLdObjectsMetaData.getInstance(Experiment.class.getPackage().getName());
        }
        return instance;
    }

    @Parameterized.Parameters(name = "{index}: collection={0} index={1}")
    public static Collection<Object[]> data() throws Exception {
        List<Object[]> res = new ArrayList<Object[]>();
        
        {
            ExperimentTestCollection experimentTestCollection = new ExperimentTestCollection();
            for (int i = 0; i < experimentTestCollection.getSize(); i++) {
                res.add(new Object[]{experimentTestCollection,i});
            }
        }
        
        {
            SpeaksForCredentialTestCollection speaksForCredentialTestCollection = new SpeaksForCredentialTestCollection();
            for (int i = 0; i < speaksForCredentialTestCollection.getSize(); i++) {
                res.add(new Object[]{speaksForCredentialTestCollection,i});
            }
        }
        
        return res;
    }
    
    private final BasicObjectTestCollection testCollection;
    private final int index;
    
    public JsonTest(final BasicObjectTestCollection testCollection, final int index) throws URISyntaxException {
        // The tool maps objects to URIs under the given base address, using the derived URI
        // generator.
        UriTool uriTool = getJsonLdObjectsMetaData().makeUriTool("http://localhost:9000/api", new JFedRestDerivedUriGenerator());
        // Only the index 0 row installs the URI tool on the shared collection, with setUri(0,
        // uriTool). The other rows reach the same instance but do not call setUri.
        if (index == 0)
            testCollection.setUri(0, uriTool);
        this.testCollection = testCollection;
        this.index = index;
    }
    
    
    @Test
    public void serializesToJSON() throws Exception {
        final String fixtureFilename = testCollection.getFixtureByIndex(index);
        System.out.println("serializesToJSON is reading " + fixtureFilename);
        
        JsonLdObject obj = testCollection.getByIndex(index);
        
        // The fixture is read into the object's own class and written out again. This puts the
        // expected text in the same property order and indentation as the serialized object, so
        // the fixture file's key order and whitespace do not matter.
        String expected = MAPPER.writer().with(SerializationFeature.INDENT_OUTPUT).writeValueAsString(
                      MAPPER.readValue(FixtureHelpers.fixture(fixtureFilename)
                        , obj.getClass())
              );
        String actual   = MAPPER.writer().with(SerializationFeature.INDENT_OUTPUT).writeValueAsString(obj);
        
        MatcherAssert.assertThat(actual, Matchers.is(Matchers.equalTo(expected)));
    }
    
    @Test
    public void serializesToJSONTree() throws Exception {
        String fixtureFilename = testCollection.getFixtureByIndex(index);
        System.out.println("serializesToJSON is reading " + fixtureFilename);
        
        JsonLdObject exp = testCollection.getByIndex(index);
        
        // Tree comparison
        Map expected = MAPPER.readValue(FixtureHelpers.fixture(fixtureFilename), Map.class);
        // The object is serialized and parsed back into a Map so it can be compared with the
        // fixture as a plain JSON tree.
        Map actual   = MAPPER.readValue(MAPPER.writer().with(SerializationFeature.INDENT_OUTPUT).writeValueAsString(exp), Map.class);
        
        // Both trees are first compared as sorted-key text, so a mismatch shows a line-by-line
        // difference. The second assertion then compares the maps themselves and reports both
        // texts on failure.
        MatcherAssert.assertThat(mapToString(actual), Matchers.is(Matchers.equalTo(mapToString(expected))));
        MatcherAssert.assertThat(mapToString(actual)+"\n\n != \n\n"+mapToString(expected), actual, Matchers.is(Matchers.equalTo(expected)));
    }
    
    @Test
    public void deserializesFromJSON() throws Exception {
        final String fixtureFilename = testCollection.getFixtureByIndex(index);
        System.out.println("deserializesFromJSON is reading " + fixtureFilename);
        
        JsonLdObject expectedFedmonObject = testCollection.getByIndex(index);
        JsonLdObject actualFedmonObject = (JsonLdObject)MAPPER.readValue(FixtureHelpers.fixture(fixtureFilename),
                expectedFedmonObject.getClass());
        
        // first object contains all details. other objects overlap
        testCollection.assertSame(actualFedmonObject, expectedFedmonObject,
                index == 0? CommonTest.ComparePrecision.FULL : CommonTest.ComparePrecision.IGNORE_URI,
                index == 0? CommonTest.ComparePrecision.FULL : CommonTest.ComparePrecision.IGNORE_COMPLETELY);
        
        System.out.flush();
        System.err.flush();
    }
    
    
    /**
     * Renders a parsed JSON object as indented text with keys in TreeSet order, so equal maps
     * render identically. For example, {b:1, a:"x"} becomes "{\n  \"a\" : \"x\",\n  \"b\" : 1\n}".
     * Nested maps and lists recurse, and any other value type throws a RuntimeException. An empty
     * map renders as "{\n\n}".
     */
    private static String mapToString(Map m) {
        if (m == null)
            return "null";
        String res = "{\n";
        // The keys must be mutually comparable for TreeSet. Keys from Jackson parsing are strings.
        TreeSet sortedKeys = new TreeSet(m.keySet());
        boolean first = true;
        for (Object key : sortedKeys) {
            if (!first)
                res += ",\n";
            first = false;
            Object val = m.get(key);
            if (val == null) {
                res += "  \""+key+"\" : null";
            } else if (val instanceof Number || val instanceof Boolean) {
                res += "  \""+key+"\" : " + val;
            } else if (val instanceof String) {
                // Strings are written between quotes exactly as they are, with no escaping.
                res += "  \""+key+"\" : \"" + val + "\"";
            } else if (val instanceof Map) {
                res += "  \""+key+"\" : " + mapToString((Map) val);
            } else if (val instanceof List) {
                res += "  \""+key+"\" : " + listToString((List) val);
            } else {
                throw new RuntimeException("Unsupported value type: "+val.getClass().getName());
            }
        }
        res += "\n}";
        return res;
    }
    
    /**
     * Renders a JSON array in element order (lists are not sorted), separating elements with ", ".
     * Elements are formatted by the same rules as map values. For example, [1,"a"] becomes "[\n1,
     * \"a\"\n]".
     */
    private static String listToString(List l) {
        if (l == null)
            return "null";
        String res = "[\n";
        boolean first = true;
        for (Object val : l) {
            if (!first)
                res += ", ";
            first = false;
            if (val == null) {
                res += "null";
            } else if (val instanceof Number || val instanceof Boolean) {
                res += val;
            } else if (val instanceof String) {
                res += "\"" + val + "\"";
            } else if (val instanceof Map) {
                res += mapToString((Map) val);
            } else if (val instanceof List) {
                res += listToString((List) val);
            } else {
                throw new RuntimeException("Unsupported value type: "+val.getClass().getName());
            }
        }
        res += "\n]";
        return res;
    }
}
