/*
 * Integration tests for the graph endpoints, run against a live instance of the web API service
 * started by a class rule and backed by a test Postgres database. The class setup fixes the clock
 * to a test time provider, recreates the database and loads the expected graphs. Before each test,
 * a fresh HTTP client is built, the clock offset is cleared and the database is refilled. Tests
 * read, create, update and set image data through small helper calls that send HTTP requests to
 * the graph resources. The helpers then compare the responses with the fixtures.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Graph;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GraphBuilder;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.http.HttpStatus;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.isOneOf;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

public class GraphIntegrationTest {
	private static final Logger LOG = LoggerFactory.getLogger(GraphIntegrationTest.class);
	
	/**
	 * Starts the application once for the whole class on a local port, which every request URL
	 * below reads back through getLocalPort().
	 */
	@ClassRule
	public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");
	/**
	 * Shared expected graphs and image data, built once in setUp and compared against every
	 * response.
	 */
	private static GraphTestCollection graphTestCollection;
	
	/**
	 * Test clock shared by all tests; initClient sets its offset back to zero before each one.
	 */
	protected static Clock.DefaultTestTimeProvider timeProvider;
	
	private static FedmonTestPostgresDB testPostgresDB;
	
	Client client;
	
	@BeforeClass
	public static void setUp() throws Exception {
		setUp(RULE);
	}
	
	public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
	
		RULE.getConfiguration().setBaseUrl(String.format("http://localhost:%d/", RULE.getLocalPort()));
		
		// TestTimeProvider to make sure everything uses the test clock
		timeProvider = new Clock.DefaultTestTimeProvider();
		// The provider is set first and only then locked, so the locked provider is this test
		// clock.
		Clock.set(timeProvider);
		Clock.lockProvider();
		
		// drop & create test postgres db
		testPostgresDB = new FedmonTestPostgresDB(RULE);
		testPostgresDB.recreateDB();
		
		graphTestCollection = new GraphTestCollection();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Relies on setUp having run. This assert only takes effect when the JVM runs with
		// assertions enabled.
		assert(testPostgresDB!=null);
		testPostgresDB.close();
		
		Clock.reset();
	}
	
	@Before
	public void initClient() throws Exception {
		
		client = new JerseyClientBuilder().build();
		
		// Clears any time shift a previous test applied, so each test starts at the same test
		// "now".
		timeProvider.setNowOffsetMinutes(0);
		
		// refill db with the test data before each test
		FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
		testPostgresDB.refillDB();
		testPostgresDB.close();
	}
	
	@After
	public void closeClient() {
		client.close();
	}
	
	/**
	 * Checked exception declared by the call helpers. None of the methods shown here throw it;
	 * failures surface as Jersey exceptions or assertion errors.
	 */
	public static class CallFailedException extends Exception {
		public CallFailedException() {
		}
		
		public CallFailedException(final String message) {
			super(message);
		}
		
		public CallFailedException(final String message, final Throwable cause) {
			super(message, cause);
		}
		
		public CallFailedException(final Throwable cause) {
			super(cause);
		}
		
		public CallFailedException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}
	
	/**
	 *
	 * @return a non-null graph
	 */
	public Graph upsertGraphCall(Graph graph) throws Exception, CallFailedException {
		// The id is part of the PUT path, so a graph without one cannot be addressed.
		assert(graph.getId()!=null);
		
		final WebTarget w = client.target(String.format("http://localhost:%d/graph/%s", RULE.getLocalPort(), graph.getId()));
		
		// Returns the graph as the server sends it back after the upsert, not the argument. The
		// tests shown here ignore this return value and read the graph back instead.
		return w.request().
				accept(MediaType.APPLICATION_JSON).
				put(Entity.json(graph), Graph.class);
	}
	
	public void updateGraphImageDataCall(Graph graph, final @Nullable byte[] imageData) throws Exception, CallFailedException {
		
		assert(graph.getId()!=null);
		
		WebTarget wimage = client.target(String.format("http://localhost:%d/graph/%s/image", RULE.getLocalPort(), graph.getId()));
		final Response response;
		// A null image is sent as an empty PNG body, so clearing and setting the image use the
		// same PUT request.
		if (imageData==null) {
			response = wimage.request().put(Entity.entity(new byte[]{}, "image/png"));
		} else {
			response = wimage.request().put(Entity.entity(imageData, "image/png"));
		}
		LOG.debug("updateGraphImageDataCall response: "+response);
		
		// we don't get result, but status or exception
		assertThat(response.getStatus(), isOneOf(HttpStatus.OK_200, HttpStatus.NO_CONTENT_204));
	}
	
	/**
	 * @return a non-null graph
	 */
	@Nonnull
	public Graph getGraphCall(String graphId) throws Exception, CallFailedException {
		
		return client.target(String.format("http://localhost:%d/graph/%s", RULE.getLocalPort(), graphId))
				.request().get(Graph.class);
	}
	
	@Nonnull
	public List<Graph> getGraphByTestInstanceIdCall(Integer testInstanceId) throws Exception, CallFailedException {
		
		// The anonymous GenericType subclass keeps the List<Graph> element type at runtime, so
		// Jersey can read the JSON array into graphs.
		return client.target(String.format("http://localhost:%d/graph?testinstanceid=%d", RULE.getLocalPort(), testInstanceId))
				.request().get(new GenericType<List<Graph>>(){});
	}
	
	/**
	 * @param graph must have getImageUri() not null.
	 *
	 * @return the content of the graph.
	 */
	public byte[] getGraphContentCall(@Nonnull Graph graph) throws Exception, CallFailedException {
		assert(graph.getImageUri()!=null);
		
		LOG.debug("Looking up content of graph "+graph.getId()+" using URL "+graph.getImageUri());
		
		// Fetches the image from the URI the server put into the graph, not from a URL built here,
		// so this also checks that URI.
		return client.target(graph.getImageUri()).request().accept("image/png").get(byte[].class);
	}
	
	public void testLookup(Graph expected, String id) throws Exception {
		
		Graph actual = getGraphCall(id);
		
		checkLookup(expected, actual);
	}
	
	public void checkLookup(Graph expected, Graph actual) {
		
		// The final true asks for the actual graph to carry a URI, which the server adds and the
		// fixture lacks.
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
		
		testLookupByTestInstanceId(Collections.emptyList(), 1234);
	}
	
	public void testLookupByTestInstanceId(final List<Graph> expected, final Integer testInstanceId) throws Exception {
		
		List<Graph> actual = getGraphByTestInstanceIdCall(testInstanceId);
		
		checkLookupByTestInstanceId(expected, actual);
	}
	
	public void checkLookupByTestInstanceId(final List<Graph> expectedList, final List<Graph> actualList) {
		assertThat(actualList, is(notNullValue()));
		// Sizes are compared first, so the match count below can only equal the expected size if
		// every expected graph appears. For example, expected [g0] and actual [g0] gives a count
		// of 1 against a size of 1. Two empty lists skip the loop and pass with 0.
		assertThat(actualList, hasSize(expectedList.size()));
		
		int foundCount = 0;
		for (Graph actual : actualList) {
			for (Graph expected : expectedList) {
				// Graphs are matched by id, not by position, so the server may return them in any
				// order.
				if (actual.getId().equals(expected.getId())) {
					graphTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
					++foundCount;
				}
			}
		}
		assertThat("did not find all graphs", foundCount, is(equalTo(expectedList.size())));
	}
	
	public void testLookupContent(Graph graph, @Nullable byte[] expectedContent) throws Exception {
		
		// Looks the graph up again so the image URI comes from the server, since the passed graph
		// may have none.
		Graph lookedUpGraph = getGraphCall(graph.getId());
		LOG.debug("testLookupContent for graph with image URI: "+lookedUpGraph.getImageUri());
		
		byte[] actualContent = getGraphContentCall(lookedUpGraph);
		
		// Null and zero-length expected content are treated alike: either one means no image is
		// stored.
		if (expectedContent!=null && expectedContent.length>0) {
			assertThat(actualContent, is(equalTo(expectedContent)));
		} else {
			// when nothing in the DB, we normally get null, but could also imagine empty array, so output can be either
			if (actualContent == null) {
				assertThat(actualContent, is(nullValue()));
			} else {
				assertThat(actualContent.length, is(0));
			}
		}
	}
	
	@Test
	public void lookupContent0() throws Exception {
	
		final Graph graph = graphTestCollection.getByIndex(0);
		final byte[] expected = graphTestCollection.getImageDataByIndex(0);
		
		testLookupContent(graph, expected);
	}
	
	@Test
	public void lookupContent1() throws Exception {
		
		final Graph graph = graphTestCollection.getByIndex(1);
		final byte[] expected = graphTestCollection.getImageDataByIndex(1);
		// Graph 1 has no image in the fixtures, so this test covers the empty-content branch of
		// testLookupContent.
		assert(expected==null);
		
		testLookupContent(graph, expected);
	}
	
	@Test
	public void lookupContentX() throws Exception {
		
		// lookup content by non-existing graph
		
		WebTarget wimage = client.target(String.format("http://localhost:%d/graph/%s/image", RULE.getLocalPort(), "nonexisting-1day"));
		// Uses a raw Response instead of get(byte[].class), because the typed call would throw on
		// the 404 before the status could be checked.
		Response response = wimage.request().accept("image/png").get();
		
		assertThat(response.getStatus(), is(HttpStatus.NOT_FOUND_404));
	}
	
	/**
	 * NOTE: this test modifies the content of graph 0.
	 */
	@Test
	public void testSetContent0a() throws Exception {
		
		// setting different content for a graph
		
		final Graph graph = graphTestCollection.getByIndex(0);
		graphTestCollection.getImageDataByIndex(0);
		
		// Differs from the fixture image, so a match shows the PUT replaced the stored bytes.
		final byte[] expectedImageData = new byte[]{ 88, 99,11 };
		
		Graph lookedUpGraph = getGraphCall(graph.getId());
		LOG.debug("appending string content to graph with image URI: "+lookedUpGraph.getImageUri());
		updateGraphImageDataCall(lookedUpGraph, expectedImageData);
		
		testLookupContent(lookedUpGraph, expectedImageData);
	}
	/**
	 * NOTE: this test modifies the content of graph 0.
	 */
	@Test
	public void testSetContent0b() throws Exception {
		
		// setting empty content for a graph
		
		final Graph graph = graphTestCollection.getByIndex(0);
		graphTestCollection.getImageDataByIndex(0);
		
		// Null is sent as an empty body and then expected back as null or empty content.
		final byte[] expectedImageData = null;
		
		Graph lookedUpGraph = getGraphCall(graph.getId());
		LOG.debug("appending string content to graph with image URI: "+lookedUpGraph.getImageUri());
		updateGraphImageDataCall(lookedUpGraph, expectedImageData);
		
		testLookupContent(lookedUpGraph, expectedImageData);
	}
	
	@Test
	public void testUpsertCreateGraph() throws Exception {
		
		// The graph is built from a builder the collection provides and is absent from the
		// refilled database, so the PUT creates it.
		Graph expectedNewGraph = graphTestCollection.getGraphToInsert().create();
		
		upsertGraphCall(expectedNewGraph);
		
		testLookup(expectedNewGraph, expectedNewGraph.getId());
		
		// new graph does not have content
		testLookupContent(expectedNewGraph, null);
	}
	
	@Test
	public void testUpdateGraph0() throws Exception {
		
		final Graph origGraph = graphTestCollection.getByIndex(0);
		
		// clone it for test purposes, but keep ID
		GraphBuilder updatedGraphBuilder = new GraphBuilder(origGraph);
		
		updatedGraphBuilder.setGraphDefinitionId("testU");
		updatedGraphBuilder.setSubType("tU");
		updatedGraphBuilder.setPeriodString("2day");
		// 2 × 86400 = 172800 seconds, matching the "2day" period string.
		updatedGraphBuilder.setPeriodInSeconds(86400L*2);
		updatedGraphBuilder.setDescription("Test 2 Day Graph");
		updatedGraphBuilder.setTestInstanceId(11);
		updatedGraphBuilder.setTestDefinitionId("anyGetVersion");
		// Start and end are 103680 and 106560 minutes from the test now. That is a span of 2880
		// minutes, or two days, matching the period. Expire is set 10 minutes after the end.
		updatedGraphBuilder.setGraphStartTime(TestClock.get().getOffsetMinutes(103680L));
		updatedGraphBuilder.setGraphEndTime(TestClock.get().getOffsetMinutes(106560L));
		updatedGraphBuilder.setExpire(TestClock.get().getOffsetMinutes(106570L));
		
		Graph exprectedUpdatedGraph = updatedGraphBuilder.create();
		
		// The builder copies the original id, so the PUT below updates graph 0 instead of
		// inserting a new graph.
		assertThat(exprectedUpdatedGraph.getId(), is(equalTo(origGraph.getId())));
		
		upsertGraphCall(exprectedUpdatedGraph);
		
		testLookup(exprectedUpdatedGraph, exprectedUpdatedGraph.getId());
		
		// The image of graph 0 is expected to be unchanged, so updating the metadata must leave
		// the stored image data in place.
		testLookupContent(exprectedUpdatedGraph, graphTestCollection.getImageDataByIndex(0));
	}
	
}
