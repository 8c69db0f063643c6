/*
 * Integration tests for the graph REST resource, run against a Dropwizard application that starts
 * once for the whole class. The class setup fixes the application's base URL to its random local
 * port, installs a locked test time provider and builds the GraphTestCollection fixtures. Before
 * each test a new Jersey client is created, the clock offset is reset to zero and the database is
 * refilled, so tests that change graph 0 do not affect each other. Each check issues real HTTP
 * calls (PUT, GET, image upload and download) and compares the results with the fixtures through
 * GraphTestCollection's assertions.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GraphBuilder;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.JerseyClientBuilder;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphIntegrationTest {
    private static final Logger LOG = LoggerFactory.getLogger(GraphIntegrationTest.class);

    /**
     * The rule starts the application once for the class with the TESTING configuration;
     * RULE.getLocalPort() is read in every URL below because the port is only known at runtime.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>(FedmonWebApiServiceApplication.class,
                    "../fedmon-webapi-service-TESTING.yml");

    private static GraphTestCollection graphTestCollection;
    /**
     * Shared with every test: initClient sets its offset back to 0 before each one.
     */
    protected static Clock.DefaultTestTimeProvider timeProvider;

    private static FedmonTestPostgresDB testPostgresDB;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        final FedmonWebApiServiceConfiguration config = RULE.getConfiguration();
        config.setBaseUrl(String.format("http://localhost:%d/", RULE.getLocalPort()));

        timeProvider = new Clock.DefaultTestTimeProvider();
        Clock.set(timeProvider);
        Clock.lockProvider();

        testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.recreateDB();
        graphTestCollection = new GraphTestCollection();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // tearDown depends on setUp having opened the handle; the handle stays open across all
        // tests and is closed only here, after which Clock is reset.
        assert (testPostgresDB!=null);
        testPostgresDB.close();
        Clock.reset();
    }

    /**
     * Per-test client, built in initClient and closed in closeClient.
     */
    Client client;

    @Before
    public void initClient() throws Exception {
        client = new JerseyClientBuilder().build();

        timeProvider.setNowOffsetMinutes(0L);

        // A short-lived database handle, separate from the static one, used only to refill fixture
        // data before each test and closed at once.
        final FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.refillDB();
        testPostgresDB.close();
    }

    @After
    public void closeClient() {
        // A null check, because initClient may have failed before it assigned the client.
        if (client != null) {
            client.close();
        }
    }

    public static class CallFailedException extends Exception {
        public CallFailedException() {
        }

        public CallFailedException(String message) {
            super(message);
        }

        public CallFailedException(String message, Throwable cause) {
            super(message, cause);
        }

        public CallFailedException(Throwable cause) {
            super(cause);
        }

        public CallFailedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }

    /**
     * PUT of the full graph to /graph/{id}; the same call creates a new graph or updates an
     * existing one. The id must be set because it forms the path. The typed put throws on a
     * non-2xx status rather than returning.
     */
    public Graph upsertGraphCall(Graph graph) throws Exception, CallFailedException {
        assert(graph.getId()!=null);

        WebTarget w = client.target(String.format("http://localhost:%d/graph/%s", RULE.getLocalPort(), graph.getId()));
        final Graph res = w
                .request()
                .accept(MediaType.APPLICATION_JSON)
                .put(Entity.json(graph), Graph.class);
        return res;
    }

    /**
     * Uploads raw bytes as image/png to /graph/{id}/image. A null imageData is sent as a
     * zero-length body, not omitted. The call passes on 200 or 204, since an empty reply is as
     * valid as one with a body.
     */
    public void updateGraphImageDataCall(Graph graph, byte[] imageData) throws Exception, CallFailedException {
        assert(graph.getId()!=null);

        WebTarget wimage = client.target(String.format("http://localhost:%d/graph/%s/image", RULE.getLocalPort(), graph.getId()));
        Response response;
        if (imageData == null) {
            response = wimage
                    .request()
                    .put(Entity.entity(new byte[0], "image/png"));
        } else {
            response = wimage.request()
                    .put(Entity.entity(imageData, "image/png"));
        }
        LOG.debug("updateGraphImageDataCall response: " + response);
        MatcherAssert.assertThat(response.getStatus(), Matchers.isOneOf(200, 204));
    }

    public Graph getGraphCall(String graphId) throws Exception, CallFailedException {
        // The typed get throws for a non-2xx status, so a missing graph fails the test here rather
        // than returning null.
        final Graph createdResult2 = client.target(String.format("http://localhost:%d/graph/%s", RULE.getLocalPort(), graphId)).request().get(Graph.class);
        return createdResult2;
    }

    public List<Graph> getGraphByTestInstanceIdCall(Integer testInstanceId) throws Exception, CallFailedException {
        // The anonymous GenericType keeps the List<Graph> element type so that the JSON array
        // deserializes into Graph objects.
        final List<Graph> createdResult2 = client.target(String.format("http://localhost:%d/graph?testinstanceid=%d", RULE.getLocalPort(), testInstanceId)).request().get(new GenericType<List<Graph>>() {});
        return createdResult2;
    }

    /**
     * Fetches the image from the URI that the server put into the graph, not from a URL built
     * here, so this also checks that the advertised link works.
     */
    public byte[] getGraphContentCall(Graph graph) throws Exception, CallFailedException {
        assert(graph.getImageUri()!=null);

        LOG.debug("Looking up content of graph " + graph.getId() + " using URL " + graph.getImageUri());
        byte[] imageBytes = client.target(graph.getImageUri()).request()
                .accept("image/png")
                .get(byte[].class);
        return imageBytes;
    }

    public void testLookup(Graph expected, String id) throws Exception {
        Graph actual = getGraphCall(id);
        checkLookup(expected, actual);
    }

    public void checkLookup(Graph expected, Graph actual) {
        // The third argument, true, makes the comparison also require a non-null imageUri ending
        // in "/image".
        graphTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
    }

    @Test
    public void lookup0() throws Exception {
        Graph expected = graphTestCollection.getByIndex(0);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup1() throws Exception {
        Graph expected = graphTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookupByTestInstance0() throws Exception {
        List<Graph> expected = Arrays.asList(graphTestCollection.getByIndex(0));
        testLookupByTestInstanceId(expected, graphTestCollection.getByIndex(0).getTestInstanceId());
    }

    @Test
    public void lookupByTestInstanceNone() throws Exception {
        // 1234 is used as an id with no graphs, so the expected result is an empty list, not an
        // error.
        testLookupByTestInstanceId(Collections.emptyList(), 1234);
    }

    public void testLookupByTestInstanceId(List<Graph> expected, Integer testInstanceId) throws Exception {
        List<Graph> actual = getGraphByTestInstanceIdCall(testInstanceId);
        checkLookupByTestInstanceId(expected, actual);
    }

    /**
     * First the sizes must match. Then every actual graph is paired with expected ones by id, and
     * each pair is compared in full. With an empty expected list, size 0 and foundCount 0 both
     * pass. With one expected graph, the one actual graph must carry the same id for foundCount to
     * reach 1.
     */
    public void checkLookupByTestInstanceId(List<Graph> expectedList, List<Graph> actualList) {
        MatcherAssert.assertThat(actualList, Matchers.is(Matchers.notNullValue()));
        MatcherAssert.assertThat(actualList, Matchers.hasSize(expectedList.size()));

        int foundCount = 0;

        for (final Graph actual : actualList) {
            for (final Graph expected : expectedList) {
                if (actual.getId().equals(expected.getId())) {
                    graphTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
                    foundCount++;
                }
            }
        }
        MatcherAssert.assertThat("did not find all graphs", foundCount, Matchers.is(Matchers.equalTo(expectedList.size())));
    }

    public void testLookupContent(Graph graph, byte[] expectedContent) throws Exception {
        // The graph is looked up again because the argument may be a locally built graph without
        // an imageUri, as in testUpsertCreateGraph.
        Graph lookedUpGraph = getGraphCall(graph.getId());

        LOG.debug("testLookupContent for graph with image URI: " + lookedUpGraph.getImageUri());

        byte[] actualContent = getGraphContentCall(lookedUpGraph);

        // Non-empty expected data must match byte for byte. Null or empty expected data accepts
        // either a null response or a zero-length array, because an upload of null is sent as zero
        // bytes.
        if (expectedContent!=null && expectedContent.length > 0) {
            MatcherAssert.assertThat(actualContent, Matchers.is(Matchers.equalTo(expectedContent)));
        } else {
            if(actualContent == null) {
                MatcherAssert.assertThat(actualContent, Matchers.is(Matchers.nullValue()));
            } else {
                MatcherAssert.assertThat(actualContent.length, Matchers.is(Matchers.equalTo(0)));
            }
        }
    }

    @Test
    public void lookupContent0() throws Exception {
        Graph graph = graphTestCollection.getByIndex(0);
        byte[] expected = graphTestCollection.getImageDataByIndex(0);
        testLookupContent(graph, expected);
    }

    @Test
    public void lookupContent1() throws Exception {
        Graph graph = graphTestCollection.getByIndex(1);
        byte[] expected = graphTestCollection.getImageDataByIndex(1);
        assert (expected == null);
        testLookupContent(graph, expected);
    }

    @Test
    public void lookupContentX() throws Exception {
        // A raw Response is requested instead of get(byte[].class), because the typed form would
        // throw on 404 instead of letting the status be asserted.
        WebTarget wimage = client.target(String.format("http://localhost:%d/graph/%s/image", RULE.getLocalPort(), "nonexisting-1day"));
        final Response response = wimage
                .request()
                .accept("image/png")
                .get();
        MatcherAssert.assertThat(response.getStatus(), Matchers.is(Matchers.equalTo(404)));
    }

    @Test
    public void testSetContent0a() throws Exception {
        final Graph testGraph0 = graphTestCollection.getByIndex(0);
        graphTestCollection.getImageDataByIndex(0);

        final byte[] newImageData = {(byte)88, (byte)99, (byte)11};
        final byte[] expectedImageData = newImageData;

        final Graph lookedUpGraph0withUri = getGraphCall(testGraph0.getId());

        LOG.debug("appending string content to graph with image URI: " + lookedUpGraph0withUri.getImageUri());

        // lookedUpGraph0withUri comes from the server, so the upload and the check that follows
        // use the server's own id and imageUri.
        updateGraphImageDataCall(lookedUpGraph0withUri, expectedImageData);
        testLookupContent(lookedUpGraph0withUri, expectedImageData);
    }

    @Test
    public void testSetContent0b() throws Exception {
        final Graph testGraph0 = graphTestCollection.getByIndex(0);
        graphTestCollection.getImageDataByIndex(0);

        // A null upload becomes a zero-length PUT in updateGraphImageDataCall, so the lookup
        // afterwards expects empty content.
        final byte[] newImageData = null;
        final byte[] expectedImageData = newImageData;

        final Graph lookedUpGraph0withUri = getGraphCall(testGraph0.getId());

        LOG.debug("appending string content to graph with image URI: " + lookedUpGraph0withUri.getImageUri());

        updateGraphImageDataCall(lookedUpGraph0withUri, expectedImageData);
        testLookupContent(lookedUpGraph0withUri, expectedImageData);
    }

    @Test
    public void testUpsertCreateGraph() throws Exception {
        // graphToInsert is kept out of the indexed fixtures, so its id is new and the upsert takes
        // the create path.
        Graph expectedNewGraph = graphTestCollection.getGraphToInsert().create();

        upsertGraphCall(expectedNewGraph);

        testLookup(expectedNewGraph, expectedNewGraph.getId());
        // A graph created through the JSON call has no image yet, so its content must be null or
        // empty.
        testLookupContent(expectedNewGraph, null);
    }

    @Test
    public void testUpdateGraph0() throws Exception {
        Graph origGraph = graphTestCollection.getByIndex(0);

        // The builder copies orig, including its id; the assertion below depends on this so that
        // the PUT takes the update path for graph 0.
        GraphBuilder updatedGraphBuilder = new GraphBuilder(origGraph);
        updatedGraphBuilder.setGraphDefinitionId("testU");
        updatedGraphBuilder.setSubType("tU");
        updatedGraphBuilder.setPeriodString("2day");
        // 86400 seconds * 2 = 172800, the same two days as the "2day" period string.
        updatedGraphBuilder.setPeriodInSeconds(86400L * 2L);
        updatedGraphBuilder.setDescription("Test 2 Day Graph");
        updatedGraphBuilder.setTestInstanceId(11);
        updatedGraphBuilder.setTestDefinitionId("anyGetVersion");
        // 1440 minutes per day * 72 = 103680 minutes. The end time adds 2880 more, for two days,
        // and expire adds another 10.
        updatedGraphBuilder.setGraphStartTime(TestClock.get().getOffsetMinutes(1440L * 72L));
        updatedGraphBuilder.setGraphEndTime(TestClock.get().getOffsetMinutes(1440L * 72L + 1440L * 2L));
        updatedGraphBuilder.setExpire(TestClock.get().getOffsetMinutes(1440L * 72L + 1440L * 2L + 10L));

        Graph exprectedUpdatedGraph = updatedGraphBuilder.create();
        MatcherAssert.assertThat(exprectedUpdatedGraph.getId(), Matchers.is(Matchers.equalTo(origGraph.getId())));

        upsertGraphCall(exprectedUpdatedGraph);

        testLookup(exprectedUpdatedGraph, exprectedUpdatedGraph.getId());
        // Updating the metadata must leave the stored image alone, so graph 0 still serves its
        // fixture bytes.
        testLookupContent(exprectedUpdatedGraph, graphTestCollection.getImageDataByIndex(0));
    }
}
