/*
 * TestNG tests for reading JFedExperimenterGuiConfig JSON under both unknown-property settings,
 * plus one test that a builder copy does not share its flags with the original.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.SearchUriGenerator;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.testing.FixtureHelpers;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The two deserialize tests read the same fixture, which holds entry 0 plus properties the class does not know.
 * With FAIL_ON_UNKNOWN_PROPERTIES off it must equal entry 0. With it on, reading must throw.
 */
public class JFedExperimenterGuiConfigTest {

    private static JsonLdObjectsMetaData jsonLdObjectsMetaData;

    @BeforeClass
    public static void beforeClass() {
        // Metadata is built once from Testbed's package name and is used only to make the URI tool
        // each test needs.
        jsonLdObjectsMetaData = JsonLdObjectsMetaData.getInstance(Testbed.class.getPackage().getName());
    }

    @Test
    public void testDeserializeWhileIgnoringUnkownProperties() throws Exception {
        // Each test makes its own mapper, so the configure call cannot leak into the other test.
        final ObjectMapper MAPPER = Jackson.newObjectMapper();
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);

        final JFedExperimenterGuiConfigTestCollection testCol = new JFedExperimenterGuiConfigTestCollection();
        final UriTool uriTool = jsonLdObjectsMetaData.makeUriTool("http://localhost:9000", new SearchUriGenerator());
        // The URI is set on entry 0 before its builder is read, so the expected object carries it.
        testCol.setUri(0, uriTool);

        final String fixtureFilename = "fixtures/jfedexperimenterguiconfig-0+unknown.json";
        final JFedExperimenterGuiConfigBuilder expectedBuilder = testCol.getBuilderByIndex(0);
        // Minimizing with the collection's fixture level gives the same nesting as the fixture
        // file.
        final JFedExperimenterGuiConfig expected = expectedBuilder.createMinimized(testCol.getFixtureMinimization());

        final JFedExperimenterGuiConfig actual = MAPPER.readValue(FixtureHelpers.fixture(fixtureFilename), JFedExperimenterGuiConfig.class);

        testCol.assertSame(actual, expected, CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.IGNORE_URI);
    }

    @Test(expectedExceptions = JsonMappingException.class)
    public void testDeserializeWhileFailingOnUnkownProperties() throws Exception {
        final ObjectMapper MAPPER = Jackson.newObjectMapper();
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,true);

        final JFedExperimenterGuiConfigTestCollection testCol = new JFedExperimenterGuiConfigTestCollection();
        final UriTool uriTool = jsonLdObjectsMetaData.makeUriTool("http://localhost:9000", new SearchUriGenerator());
        testCol.setUri(0, uriTool);

        final String fixtureFilename = "fixtures/jfedexperimenterguiconfig-0+unknown.json";
        final JFedExperimenterGuiConfigBuilder expectedBuilder = testCol.getBuilderByIndex(0);
        final JFedExperimenterGuiConfig expected = expectedBuilder.createMinimized(testCol.getFixtureMinimization());

        // readValue throws JsonMappingException here, which the annotation expects, so the lines
        // after it never run.
        final JFedExperimenterGuiConfig actual = MAPPER.readValue(FixtureHelpers.fixture(fixtureFilename), JFedExperimenterGuiConfig.class);

        testCol.assertSame(actual, expected, CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.IGNORE_URI);
    }

    @Test
    public void settingAFlagOnACopyLeavesTheOriginalAsItWas() {
        final JFedExperimenterGuiConfig orig = new JFedExperimenterGuiConfigBuilder().setFlag("switch", true).create();
        // The copy constructor starts from orig, and only the copy's "switch" is changed to false.
        final JFedExperimenterGuiConfig changed = new JFedExperimenterGuiConfigBuilder(orig).setFlag("switch", false).create();
        Assert.assertEquals(changed.getFlags().get("switch"), false);
        // If the copy shared orig's flag map, this would read false and fail.
        Assert.assertEquals(orig.getFlags().get("switch"), true);
    }
}
