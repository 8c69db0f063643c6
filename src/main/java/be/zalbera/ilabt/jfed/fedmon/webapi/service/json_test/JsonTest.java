/*
 * Runs a parameterized round-trip check of builder-made JSON-LD objects against JSON fixture
 * files. `data` yields one row per (collection, index) pair from every factory in
 * `FedmonObjectTests`, and the constructor gives URIs to a few of those indices. Each row runs
 * three tests: a string comparison of serialized output, a comparison as parsed `Map` trees, and a
 * deserialization check that ignores URIs. `mapToString` and `listToString` render parsed JSON as
 * text with sorted keys, so a failed comparison is readable.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json_test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.SearchUriGenerator;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonObjectTests;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ResultTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestInstancesTestCollection;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;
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
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class JsonTest {

    /**
     * One Dropwizard-configured mapper, used both to read fixtures and to write the objects under
     * test, so both sides get the same serialization settings.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    private final BasicObjectTestCollection testFedmonObjectCollection;
    private final int index;

    /**
     * The constructor reads this field, so `beforeClass` must have set it before any test instance
     * is built.
     */
    private static JsonLdObjectsMetaData jsonLdObjectsMetaData;

    @BeforeClass
    public static void beforeClass() {
        jsonLdObjectsMetaData = JsonLdObjectsMetaData.getInstance(Testbed.class.getPackage().getName());
    }

    @Parameterized.Parameters(name = "{index}: collection={0} index={1}")
    public static Collection<Object[]> data() {
        List<Object[]> res = new ArrayList<>();
        for(FedmonObjectTests.TestFedmonObjectCollectionFactory<? extends BasicObjectTestCollection> collectionFactory : FedmonObjectTests.getAllTestFedmonObjectCollectionFactories()) {
            // Used only to read the size and object class; each row below calls `create()` again
            // instead of reusing this instance.
            BasicObjectTestCollection sampleCollection = collectionFactory.create();
            for(int i = 0 ; i <sampleCollection.getSize() ; i++) {
                if(sampleCollection.getObjectClass() == Result.class) {
                    // For `Result` collections only indices 0, 1 and 7 become rows. For example, a
                    // `Result` collection of size 10 gives 3 rows, while any other collection of
                    // size 10 gives 10.
                    if(i < 2 || i == 7 ) {
                        res.add(new Object[]{collectionFactory.create(), i});
                    }
                } else {
                    res.add(new Object[]{collectionFactory.create(), i});
                }
            }
        }
        return res;
    }

    /**
     * JUnit 4 builds a new instance for each test method from the same row array, so the `setUri`
     * calls below can run several times on one collection object.
     */
    public JsonTest(BasicObjectTestCollection testFedmonObjectCollection, int index) throws URISyntaxException {
        final UriTool uriTool = jsonLdObjectsMetaData.makeUriTool("http://localhost:9000",
                new SearchUriGenerator());

        // Index 0 of every collection gets a URI; index 6 of `TestInstances` collections and index
        // 7 of `Result` collections get one as well.
        if(index == 0) {
            testFedmonObjectCollection.setUri(index, uriTool);
        }
        if(testFedmonObjectCollection instanceof TestInstancesTestCollection) {
            if(index == 6) {
                testFedmonObjectCollection.setUri(index, uriTool);
            }
        }
        if(testFedmonObjectCollection instanceof ResultTestCollection) {
            if(index == 7) {
                testFedmonObjectCollection.setUri(index, uriTool);
            }
        }

        this.testFedmonObjectCollection = testFedmonObjectCollection;
        this.index = index;
    }

    @Test
    public void serializesToJSON() throws Exception {
        String fixtureFilename = testFedmonObjectCollection.getFixtureByIndex(index);
        System.out.println("serializesToJSON is reading " +fixtureFilename +" and minimizing with " +testFedmonObjectCollection.getFixtureMinimization());

        JsonLdObjectBuilder fedmonObjectBuilder = testFedmonObjectCollection.getBuilderByIndex(index);
        Class<? extends JsonLdObject> fedmonObjectClass = testFedmonObjectCollection.getObjectClass();

        // The object under test is built from the builder, reduced by the collection's fixture
        // minimization setting.
        JsonLdObject fedmonObject = fedmonObjectBuilder.createMinimized(testFedmonObjectCollection.getFixtureMinimization());

        // The fixture is first read into the object class and then written out again, so both
        // strings come from the same serializer. This way the fixture's whitespace and key order
        // do not matter; fields the class drops on reading are not checked here.
        JsonLdObject deserializedObject = MAPPER.readValue(FixtureHelpers.fixture(fixtureFilename), fedmonObjectClass);

        final String expected = MAPPER.
                writer().
                with(SerializationFeature.INDENT_OUTPUT).
                writeValueAsString(deserializedObject);

        final String actual = MAPPER.
                writer().
                with(SerializationFeature.INDENT_OUTPUT).
                writeValueAsString(fedmonObject);

        // Compare strings.
        MatcherAssert.assertThat(actual, Matchers.is(Matchers.equalTo(expected)));
    }

    @Test
    public void serializesToJSONTree() throws Exception {
        String fixtureFilename = testFedmonObjectCollection.getFixtureByIndex(index);
        System.out.println("serializesToJSON is reading " +fixtureFilename +" and minimizing with " +testFedmonObjectCollection.getFixtureMinimization());

        JsonLdObjectBuilder basicLdObjectBuilder = testFedmonObjectCollection.getBuilderByIndex(index);

        JsonLdObject basicLdObject = basicLdObjectBuilder.createMinimized(testFedmonObjectCollection.getFixtureMinimization());

        // Unlike `serializesToJSON`, the fixture is parsed straight into a `Map`, so every field
        // in the file, including ones the class would ignore, is part of the comparison.
        final Map expected = MAPPER.readValue(FixtureHelpers.fixture(fixtureFilename), Map.class);

        // The built object is serialized and then parsed back into a `Map`, so both sides are
        // plain maps, lists and scalars.
        final Map actual = MAPPER.readValue(
                MAPPER.
                        writer().
                        with(SerializationFeature.INDENT_OUTPUT).
                        writeValueAsString(basicLdObject),
                        Map.class);

        // Turn values into a readable string and assert on it
        MatcherAssert.assertThat(mapToString(actual), Matchers.is(Matchers.equalTo(mapToString(expected))));
        // Assert the original Maps too (a good sanity check, but map comparison failure can be hard to read)
        MatcherAssert.assertThat(mapToString(actual) + "\n\n != \n\n" + mapToString(expected),
                actual,
                Matchers.is(Matchers.equalTo(expected)));
    }

    @Test
    public void deserializesFromJSON() throws Exception {
        String fixtureFilename = testFedmonObjectCollection.getFixtureByIndex(index);
        System.out.println("deserializesFromJSON is reading " +fixtureFilename);

        JsonLdObjectBuilder expectedFedmonObjectBuilder = testFedmonObjectCollection.getBuilderByIndex(index);
        JsonLdObject expectedFedmonObject = expectedFedmonObjectBuilder.createMinimized(testFedmonObjectCollection.getFixtureMinimization());

        Class<? extends JsonLdObject> fedmonObjectClass = testFedmonObjectCollection.getObjectClass();
        JsonLdObject actualFedmonObject = MAPPER.readValue(FixtureHelpers.fixture(fixtureFilename), fedmonObjectClass);

        // URIs are excluded from the comparison on both sides, so only the remaining fields must
        // match.
        testFedmonObjectCollection.assertSame(actualFedmonObject, expectedFedmonObject, CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.IGNORE_URI);
        System.out.flush();
        System.err.flush();
    }

    /**
     * Renders a parsed JSON map as text with its keys in `TreeSet` order, so the output does not
     * depend on map iteration order. For example, {b=1, a="x"} becomes `{`, `"a" : "x",`, `"b" :
     * 1`, `}` on separate lines. Nested maps and lists are rendered by recursion, and string
     * values are quoted without escaping.
     */
    public static String mapToString(Map m) {
        // A null map gives "null"; an empty map gives "{" and "}" with a blank line between them.
        if(m == null) return "null";
        String res = "{\n";

        // Sorting needs mutually comparable keys; JSON objects parsed into a `Map` have `String`
        // keys.
        TreeSet sortedKeys = new TreeSet(m.keySet());

        boolean first = true;
        for(Object key : sortedKeys) {
            if(!first)
                res += ",\n";
            first = false;

            final Object val = m.get(key);

            // Any value that is not null, a number, a boolean, a string, a map or a list ends the
            // rendering with a `RuntimeException`.
            if(val == null)
                res += "  \"" + key + "\" : null";
            else if(val instanceof Number || val instanceof Boolean)
                res += "  \"" + key + "\" : " + val ;
            else if(val instanceof String)
                res += "  \"" + key + "\" : \"" + val + "\"" ;
            else if(val instanceof Map)
                res += "  \"" + key + "\" : " + mapToString((Map) val) ;
            else if(val instanceof List)
                res += "  \"" + key + "\" : " + listToString((List) val) ;
            else
                throw new RuntimeException("Unsupported value type: "+val.getClass().getName()) ;
        }

        res += "\n}";
        return res;
    }

    /**
     * Renders a parsed JSON list in its original order, with elements joined by ", " on one line
     * inside bracket lines. For example, [1, "a"] becomes `[`, `1, "a"`, `]`, and an empty list
     * gives `[` and `]` with a blank line between them.
     */
    public static String listToString(List l) {
        if(l == null) return "null";
        String res = "[\n";

        boolean first = true;
        for(Object val : l) {
            if(!first)
                res += ", ";
            first = false;

            // The element rules match `mapToString`: scalars are written inline, nested containers
            // recurse, and other types throw.
            if(val == null)
                res += "null" ;
            else if(val instanceof Number || val instanceof Boolean)
                res += val ;
            else if(val instanceof String)
                res += "\"" + val + "\"" ;
            else if(val instanceof Map)
                res += mapToString((Map) val) ;
            else if(val instanceof List)
                res += listToString((List) val) ;
            else
                throw new RuntimeException("Unsupported value type: "+val.getClass().getName()) ;
        }

        res += "\n]";
        return res;
    }
}
