/*
 * Integration tests for the server REST resource: a class rule starts the Dropwizard application
 * from a test YAML file, and a Jersey client sends JSON to the /server/ endpoints on the rule's
 * local port. The Postgres database is recreated once per class in setUp and refilled before every
 * test in initClient, so each test sees the same seeded rows. Tests build Server objects with
 * ServerBuilder, call the create, update or lookup helpers, then compare the response and a fresh
 * GET with ServerTestCollection. The call order is setUp, then initClient, a test and closeClient
 * for each test, then tearDown, which resets Clock and closes the database helper.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.SearchUriGenerator;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.UriTool;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.Arrays;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.JerseyClientBuilder;
import org.hamcrest.MatcherAssert;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

public class ServerIntegrationTest {

    private static final Logger LOG = LoggerFactory.getLogger(ServerIntegrationTest.class);
	@ClassRule 
	public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>(FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");
	private static JsonLdObjectsMetaData jsonLdObjectsMetaData = null;
	private static TestbedTestCollection testbedTestCollection = null;
	private static ServerTestCollection serverTestCollection = null;
	private static LinkedTestbedDataTestCollection linkedTestbedDataTestCollection = null;
	private static FedmonTestPostgresDB testPostgresDB = null;
	/**
	 * A new client is built for every test in initClient and closed in closeClient.
	 */
	Client client;
	
	
	@BeforeClass
	public static void setUp() throws Exception {
		setUp(RULE);
	}
	/**
	 * Takes the rule as a parameter, and the no-argument setUp passes RULE. The JSON-LD metadata
	 * for the package of Testbed is loaded first, and the database is recreated before the test
	 * collections are built.
	 */
	public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
		jsonLdObjectsMetaData = JsonLdObjectsMetaData.getInstance(Testbed.class.getPackage().getName());
		
		testPostgresDB = new FedmonTestPostgresDB(RULE);
		testPostgresDB.recreateDB();
		testbedTestCollection = new TestbedTestCollection();
		serverTestCollection = new ServerTestCollection();
		linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(false, -1, null);
	}
	@AfterClass
	public static void tearDown() throws Exception {
		Clock.reset();
		// The Java assert statements in this class run only when the JVM is started with -ea;
		// otherwise these checks are skipped silently.
		assert testPostgresDB != null;
		testPostgresDB.close();
		testPostgresDB = null;
	}
	
	@Before
	public void initClient() throws Exception {
		assert RULE.getConfiguration() != null;
		assert jsonLdObjectsMetaData != null;

		client = new JerseyClientBuilder().build();
		assert client != null;
		
		assert testPostgresDB != null;
		// Refilling before every test resets the database, so inserts and updates made through the
		// API by an earlier test do not leak into the next test.
		testPostgresDB.refillDB();
	}

	@After
	public void closeClient() {
		// The client is null when initClient threw before build returned, so the check avoids a
		// NullPointerException that would hide the original failure.
		if (client != null) {
			client.close();
		}
	}

	/**
	 * POSTs the server as JSON to /server/ and reads the response body back as a Server. With a
	 * response type given, Jersey throws a WebApplicationException when the status is not
	 * successful, so a rejected insert fails the test right here.
	 */
	public Server createServersCall(Server server) throws Exception {
		WebTarget w = client.target(String.format("http://localhost:%d/server/", RULE.getLocalPort()));
		Entity<Server> entity = Entity.entity(server, MediaType.APPLICATION_JSON_TYPE);
		Server res = w.request()
				.post(entity, Server.class);
		return res;
	}
	
	/**
	 * The id is appended to the URL, so a null id requests /server/null. The response is
	 * discarded, so its status is never checked.
	 */
	public void deleteServerCall(Integer id) throws Exception {
		client.target(String.format(
                        "http://localhost:%d/server/" + id, RULE.getLocalPort()
                ))
                .request()
                .delete();
	}
	
	/**
	 * Needs an id, because it forms the URL path, and a testbed id. Unlike doLookup, the PUT URL
	 * ends with a slash.
	 */
	public Server updateServerCall(Server updatedServer) throws Exception {
		assert updatedServer != null;
		assert updatedServer.getId() != null;
		assert updatedServer.getTestbedId() != null;

		// Only a server whose testbed embeds a non-empty server list is rebuilt in minimized form;
		// in every other case the object is sent unchanged.
		if (updatedServer.getTestbed() != null && ! updatedServer.getTestbed().getServers().isEmpty()) {
			// send linked objects (such as the testbed) as minimal links instead of embedded objects
			ServerBuilder s = new ServerBuilder(updatedServer);
			updatedServer = s.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
		}

		Server res = client.target(String.format(
				"http://localhost:%d/server/" + updatedServer.getId() + "/",
				RULE.getLocalPort()
		)).request().put(Entity.entity(updatedServer, MediaType.APPLICATION_JSON_TYPE), Server.class);
		return res;
	}
	
	@Test
	public void testInsert() throws Exception {
		// The new server has no id, so the id in the response must come from the service.
		Testbed testbedA = testbedTestCollection.getByIndex(0);
		Server newServer = new ServerBuilder()
				.setTestbed(testbedA)
				.setAllowedCertificateAlias("certAliasNew")
				.setCertificateChain("NewChain")
				.setBaseUrl("http://new.example.com/")
				.setUrnTld("new.example.com")
				.setFlags(Arrays.asList("workaroundMustReconnectEachCall", "featureStitching"))
				.setLocation(new Location("BE", 0.2, 0.3, "no address"))
				.setName("New Server for test")
				.setServerType("new")
				.setDefaultScs(null)
				.setDefaultUserAuth(null)
				.setScs(null)
				.setUserAuth(null)
				.create();

        Server actualCreatedServer = createServersCall(newServer);
        System.out.println("Got inserted server: "+ actualCreatedServer);
		System.out.flush();

        MatcherAssert.assertThat("id of created server is null", actualCreatedServer.getId(), is(notNullValue()));
		// The expected value is the server that was sent plus the id the service assigned, so
		// every other field must round-trip unchanged.
		Server expectedServer = new ServerBuilder(newServer).setId(actualCreatedServer.getId()).create();
		
		MatcherAssert.assertThat("URI of created server is null", actualCreatedServer.getUri(), is(notNullValue()));
		serverTestCollection.assertSameAndExpectActualHasUri(actualCreatedServer, expectedServer, true);
		MatcherAssert.assertThat(actualCreatedServer.getTestbed(), is(notNullValue()));
		MatcherAssert.assertThat(actualCreatedServer.getTestbed().getId(), is((String) testbedA.getId()));

		// The fresh GET checks that the insert was stored, not only echoed back in the POST
		// response.
		Server lookedUpServer = doLookup(actualCreatedServer.getId());
		serverTestCollection.assertSameAndExpectActualHasUri(lookedUpServer, expectedServer, true);
		MatcherAssert.assertThat(lookedUpServer.getTestbed(), is(notNullValue()));
		MatcherAssert.assertThat(lookedUpServer.getTestbed().getId(), is((String) testbedA.getId()));
	}

	@Test
	public void testInsertWithServices() throws Exception {
		assert jsonLdObjectsMetaData != null;
		// The base URL here only shapes the URI given to testbed 0; it is not the port the rule's
		// server listens on.
		UriTool uriTool = jsonLdObjectsMetaData.makeUriTool("http://localhost:9000", new SearchUriGenerator());
		assert uriTool != null;
		testbedTestCollection.setUri(0, uriTool);
		
		Testbed testbedA = testbedTestCollection.getByIndex(0);
		ServiceBuilder newServiceA = new ServiceBuilder()
				.setApi("Geni.AM")
				.setApiVersion("3")
				.setUrl("http://new.example.com/am/3/")
				.setUrn("urn:publicid:IDN+new.example.com+authority+cm");
		ServiceBuilder newServiceB = new ServiceBuilder()
				.setApi("Geni.SA")
				.setApiVersion("2")
				.setUrl("http://new.example.com/geni/sa/2/")
				.setUrn("urn:publicid:IDN+new.example.com+authority+sa");
		// FULL_EMBED_CHILDREN_LINK_PARENT sends the two services embedded in full, while the
		// testbed is written as a link.
		Server newServer = new ServerBuilder()
				.setTestbed(testbedA)
				.setAllowedCertificateAlias("certAliasNew")
				.setCertificateChain("NewChain")
				.setBaseUrl("http://new.example.com/")
				.setUrnTld("new.example.com")
				.setFlags(Arrays.asList("workaroundMustReconnectEachCall", "featureStitching"))
				.setLocation(new Location("BE", 0.2, 0.3, "no address"))
				.setName("New Server for test")
				.setServerType("new")
				.setDefaultScs(null)
				.setDefaultUserAuth(null)
				.setScs(null)
				.setUserAuth(null)
				.setDefaultAMService(null)
				.setServices(Arrays.asList(newServiceA.create(), newServiceB.create()))
				.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT);

		// These asserts pin the minimization behaviour this test depends on: the top-level object
		// and its children are serialized embedded, and the parent is not.
		assert JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT.serializeAsEmbeddedObject();
		assert ! JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT.getParentMinimization().serializeAsEmbeddedObject();
		assert JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT.getChildrenMinimization().serializeAsEmbeddedObject();

        System.out.println("testInsertWithServices is creating server: "+ newServer);
		Server actualCreatedServer = createServersCall(newServer);
        System.out.println("Got inserted server: "+ actualCreatedServer);
		System.out.flush();

        MatcherAssert.assertThat("id of created server is null", actualCreatedServer.getId(), is(notNullValue()));
		Server expectedServer = new ServerBuilder(newServer).setId(actualCreatedServer.getId()).create();
		MatcherAssert.assertThat("URI of created server is null", actualCreatedServer.getUri(), is(notNullValue()));
		serverTestCollection.assertSameAndExpectActualHasUri(actualCreatedServer, expectedServer, true);
		MatcherAssert.assertThat(actualCreatedServer.getTestbed(), is(notNullValue()));
		MatcherAssert.assertThat(actualCreatedServer.getTestbed().getId(), is((String) testbedA.getId()));
		MatcherAssert.assertThat(actualCreatedServer.getServices(), is(notNullValue()));
		// Two services were sent, so two must come back, and the first must have received an id
		// from the service.
		MatcherAssert.assertThat(actualCreatedServer.getServices().size(), is(2));
		MatcherAssert.assertThat(actualCreatedServer.getServices().get(0).getId(), is(notNullValue()));

		Server lookedUpServer = doLookup(actualCreatedServer.getId());
        serverTestCollection.assertSameAndExpectActualHasUri(lookedUpServer, expectedServer, true);
		MatcherAssert.assertThat(lookedUpServer.getTestbed(), is(notNullValue()));
		MatcherAssert.assertThat(lookedUpServer.getTestbed().getId(), is((String) testbedA.getId()));
	}
	
	@Test
	public void testUpdate() throws Exception {
		// Starts from seeded server 0, which must carry both a testbed object and a testbed id,
		// because updateServerCall asserts the id.
		Server origServer = linkedTestbedDataTestCollection.getServerByIndex(0);
		MatcherAssert.assertThat(origServer.getTestbed(), is(notNullValue()));
		MatcherAssert.assertThat(origServer.getTestbedId(), is(notNullValue()));

		Server updatedCallServer = new ServerBuilder(origServer)
				.setAllowedCertificateAlias("certAliasNew")
				.setCertificateChain("NewChain")
				.setBaseUrl("http://new.example.com/")
				.setUrnTld("new.example.com")
				.setFlags(Arrays.asList("workaroundMustReconnectEachCall", "featureStitching"))
				.setLocation(new Location("BE", 0.2, 0.3, "no address"))
				.setName("New Server for test")
				.setServerType("new")
				.setDefaultScs(null)
				.setDefaultUserAuth(null)
				.setScs(null)
				.setUserAuth(null)
				.setServices(null)
				.create();
        MatcherAssert.assertThat(updatedCallServer.getTestbed(), is(origServer.getTestbed()));
        MatcherAssert.assertThat(updatedCallServer.getTestbed(), is(notNullValue()));
        MatcherAssert.assertThat(updatedCallServer.getTestbedId(), is(notNullValue()));
		MatcherAssert.assertThat(updatedCallServer.getServices(), is(nullValue()));
        Server actualUpdatedServer = updateServerCall(updatedCallServer);
        System.out.println("Got updated server: "+ actualUpdatedServer);
		System.out.flush();

        MatcherAssert.assertThat("id of updated server is null", actualUpdatedServer.getId(), is(notNullValue()));
		Server expectedServer = new ServerBuilder(updatedCallServer)
				.setId(actualUpdatedServer.getId())
				.setServices(origServer.getServices())
				.create();
		MatcherAssert.assertThat("URI of updated server is null", actualUpdatedServer.getUri(), is(notNullValue()));
		serverTestCollection.assertSameAndExpectActualHasUri(actualUpdatedServer, expectedServer, true);
		// Without braces the if guards only the next statement. The assertion after it
		// dereferences getTestbed() in every case and relies on the non-null testbed checked
		// before the update.
		if (origServer.getTestbed() != null)
            MatcherAssert.assertThat(actualUpdatedServer.getTestbed(), is(notNullValue()));
        MatcherAssert.assertThat(actualUpdatedServer.getTestbed().getId(), is((String) origServer.getTestbed().getId()));

		// A fresh GET confirms that the update was stored, using the same expected value as for
		// the PUT response.
		Server lookedUpServer = doLookup(actualUpdatedServer.getId());
		serverTestCollection.assertSameAndExpectActualHasUri(lookedUpServer, expectedServer, true);
		MatcherAssert.assertThat(lookedUpServer.getTestbed().getId(), is((String) origServer.getTestbed().getId()));
	}

	public void testLookup(Server expected, Integer id) throws Exception {
		Server actual = doLookup(id);
		checkLookup(expected, actual);
	}
	/**
	 * Sends a GET to /server/{id} without a trailing slash and deserializes the body into a
	 * Server. A non-successful status makes Jersey throw.
	 */
	public Server doLookup(Integer id) throws Exception {
		assert client != null;
		WebTarget query =
				client.target(String.format("http://localhost:%d/server/" + id, RULE.getLocalPort()));
		Server actual = query.request()
				.get(Server.class);
		System.out.println("Got server: "+ actual);
		return actual;
	}
	public void checkLookup(Server expected, Server actual) {

		System.out.println("Expecting server: "+ expected);
		serverTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
	}
	@Test
	public void lookup0() throws Exception {
		// Each lookup test fetches a seeded server by its own id and requires the response to
		// match the seed data.
		Server expected = linkedTestbedDataTestCollection.getServerByIndex(0);
		testLookup(expected, expected.getId());
	}

	@Test
	public void lookup1() throws Exception {
		Server expected = linkedTestbedDataTestCollection.getServerByIndex(1);
		testLookup(expected, expected.getId());
	}
}
