/*
 * Integration tests that start the web API application through a Dropwizard class rule and drive
 * its server REST endpoints over HTTP with a Jersey client. Class setup recreates the test
 * database once and builds the static fixture collections. Before each test a new client is built
 * and the database is refilled, so every test starts from the same rows. After each test the
 * client is closed, and after the class the Clock is reset and the database handle closed. Each
 * test sends a request through a helper that builds its URL from the rule's local port, then
 * checks both the response and a separate GET lookup against an expected server.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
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
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

public class ServerIntegrationTest {
    private static final Logger LOG = LoggerFactory.getLogger(ServerIntegrationTest.class);

    /**
     * Starts the application once for the whole class from the testing configuration file, a path
     * relative to the working directory; RULE.getLocalPort() supplies the port for every request
     * URL below.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<FedmonWebApiServiceConfiguration>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    /**
     * Metadata for the package holding the JSON types; testInsertWithServices uses it to build a
     * UriTool.
     */
    private static JsonLdObjectsMetaData jsonLdObjectsMetaData;

    private static TestbedTestCollection testbedTestCollection;
    private static ServerTestCollection serverTestCollection;

    private static LinkedTestbedDataTestCollection linkedTestbedDataTestCollection;

    /**
     * Shared by all tests: created and recreated in setUp, refilled before every test, and closed
     * and set to null in tearDown.
     */
    private static FedmonTestPostgresDB testPostgresDB;

    /**
     * One client per test, built in initClient and closed in closeClient.
     */
    Client client;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * Takes the rule as a parameter instead of reading the static RULE, so setup can run against
     * any rule passed in; the parameter shadows the static field.
     */
    public static void setUp(final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        jsonLdObjectsMetaData = JsonLdObjectsMetaData.getInstance(Testbed.class.getPackage().getName());

        testPostgresDB = new FedmonTestPostgresDB(RULE);

        // The full recreate runs once per class; the cheaper refillDB runs before each test.
        testPostgresDB.recreateDB();

        testbedTestCollection = new TestbedTestCollection();
        serverTestCollection = new ServerTestCollection();

        // Its servers, which carry their linked testbeds, are the expected data for testUpdate and
        // the lookup tests.
        linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(false, -1, null);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();
        // Java assert statements only run when assertions are enabled with -ea; otherwise a null
        // handle would fail on the close call instead.
        assert testPostgresDB != null;
        testPostgresDB.close();
        // Setting the field to null makes the assert in initClient fail if a test ever ran after
        // class teardown.
        testPostgresDB = null;
    }

    @Before
    public void initClient() throws Exception {
        assert RULE.getConfiguration() != null;
        assert jsonLdObjectsMetaData != null;

        client = new JerseyClientBuilder().build();
        assert client != null;

        assert testPostgresDB != null;
        // Refilling before every test undoes inserts and updates made by earlier tests, so lookups
        // by fixture id see the original rows.
        testPostgresDB.refillDB();
    }

    @After
    public void closeClient() throws Exception {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * POSTs the server as JSON to /server/ and returns the server that the response body
     * deserializes to, which the tests expect to carry the new id and URI.
     */
    public Server createServersCall(Server server) throws Exception {
        WebTarget w = client.target(String.format("http://localhost:%d/server/", RULE.getLocalPort()));

        Entity<Server> entity = Entity.entity(server, MediaType.APPLICATION_JSON_TYPE);

        return w.
                request().
                post(entity, Server.class);
    }

    /**
     * Sends a DELETE to /server/{id}; the response is not read or checked.
     */
    public void deleteServerCall(Integer id) throws Exception {
        client.target(String.format("http://localhost:%d/server/%d", RULE.getLocalPort(), id)).request()
              .delete();
    }

    /**
     * Call the update REST call
     */
    public Server updateServerCall(Server updatedServer) throws Exception {
        // The id is placed into the request path, so it and the testbed id must be set before
        // calling.
        assert updatedServer != null;
        assert updatedServer.getId() != null;
        assert updatedServer.getTestbedId() != null;

        // When the linked testbed carries servers, send a minimized copy instead of the full object graph
        if (updatedServer.getTestbed() != null && !updatedServer.getTestbed().getServers().isEmpty()) {
            // The builder starts from a copy of the server, and the minimized result replaces the
            // argument for both the URL id and the request body.
            ServerBuilder s = new ServerBuilder(updatedServer);
            updatedServer = s
                    .createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
        }

        // PUTs to /server/{id}/ with a trailing slash and returns the server deserialized from the
        // response.
        return client.target(String.format("http://localhost:%d/server/%d/", RULE.getLocalPort(), updatedServer.getId())).request()
                                 .put(Entity.entity(updatedServer, MediaType.APPLICATION_JSON_TYPE), Server.class);
    }

    @Test
    public void testInsert() throws Exception {
        final Testbed testbedA = testbedTestCollection.getByIndex(0);

        final Server newServer = new ServerBuilder()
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

        final Server actualCreatedServer = createServersCall(newServer);


        System.out.println("Got inserted server: " + actualCreatedServer);
        System.out.flush();

        assertThat("id of created server is null", actualCreatedServer.getId(), is(notNullValue()));

        // The expected server is the request copied with only the server-assigned id added, so the
        // comparison checks that every other field sent came back unchanged.
        final Server expectedServer = new ServerBuilder(newServer).setId(actualCreatedServer.getId()).create();

        assertThat("URI of created server is null", actualCreatedServer.getUri(), is(notNullValue()));
        serverTestCollection.assertSameAndExpectActualHasUri(actualCreatedServer, expectedServer, true);
        // The testbed is checked by id only, since the request embeds the testbed fixture and the
        // response may link it differently.
        assertThat(actualCreatedServer.getTestbed(), is(notNullValue()));
        assertThat(actualCreatedServer.getTestbed().getId(), is(testbedA.getId()));

        // A separate GET confirms the server was stored, not just echoed back by the POST.
        final Server lookedUpServer = doLookup(actualCreatedServer.getId());
        serverTestCollection.assertSameAndExpectActualHasUri(lookedUpServer, expectedServer, true);
        assertThat(lookedUpServer.getTestbed(), is(notNullValue()));
        assertThat(lookedUpServer.getTestbed().getId(), is(testbedA.getId()));
    }

    @Test
    public void testInsertWithServices() throws Exception {
        assert jsonLdObjectsMetaData != null;
        final UriTool uriTool = jsonLdObjectsMetaData.makeUriTool("http://localhost:9000", new SearchUriGenerator());
        assert uriTool != null;

        testbedTestCollection.setUri(0, uriTool);

        final Testbed testbedA = testbedTestCollection.getByIndex(0);

        final ServiceBuilder newServiceA = new ServiceBuilder()
                .setApi("Geni.AM")
                .setApiVersion("3")
                .setUrl("http://new.example.com/am/3/")
                .setUrn("urn:publicid:IDN+new.example.com+authority+cm");

        final ServiceBuilder newServiceB = new ServiceBuilder()
                .setApi("Geni.SA")
                .setApiVersion("2")
                .setUrl("http://new.example.com/geni/sa/2/")
                .setUrn("urn:publicid:IDN+new.example.com+authority+sa");

        // Built minimized with FULL_EMBED_CHILDREN_LINK_PARENT: the asserts after it require the
        // server itself embedded, its parent minimization not embedded and its children
        // minimization embedded, so the two services travel inline with the POST.
        final Server newServer = new ServerBuilder()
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

        assert JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT.serializeAsEmbeddedObject();
        assert !JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT.getParentMinimization().serializeAsEmbeddedObject();
        assert JsonLdObjectsMetaData.Minimization.FULL_EMBED_CHILDREN_LINK_PARENT.getChildrenMinimization().serializeAsEmbeddedObject();

        System.out.println("testInsertWithServices is creating server: " + newServer);
        final Server actualCreatedServer = createServersCall(newServer);


        System.out.println("Got inserted server: " + actualCreatedServer);
        System.out.flush();

        assertThat("id of created server is null", actualCreatedServer.getId(), is(notNullValue()));

        final Server expectedServer = new ServerBuilder(newServer).setId(actualCreatedServer.getId()).create();

        assertThat("URI of created server is null", actualCreatedServer.getUri(), is(notNullValue()));

        serverTestCollection.assertSameAndExpectActualHasUri(actualCreatedServer, expectedServer, true);

        assertThat(actualCreatedServer.getTestbed(), is(notNullValue()));
        assertThat(actualCreatedServer.getTestbed().getId(), is(testbedA.getId()));

        assertThat(actualCreatedServer.getServices(), is(notNullValue()));
        // Both services in the request must be created along with the server; only the first one's
        // id is checked for being set.
        assertThat(actualCreatedServer.getServices().size(), is(2));
        assertThat(actualCreatedServer.getServices().get(0).getId(), is(notNullValue()));

        final Server lookedUpServer = doLookup(actualCreatedServer.getId());
        serverTestCollection.assertSameAndExpectActualHasUri(lookedUpServer, expectedServer, true);
        assertThat(lookedUpServer.getTestbed(), is(notNullValue()));
        assertThat(lookedUpServer.getTestbed().getId(), is(testbedA.getId()));
    }

    @Test
    public void testUpdate() throws Exception {
        // The first linked fixture server has both a testbed object and a testbed id, which
        // updateServerCall asserts.
        final Server origServer = linkedTestbedDataTestCollection.getServerByIndex(0);
        assertThat(origServer.getTestbed(), is(notNullValue()));
        assertThat(origServer.getTestbedId(), is(notNullValue()));

        // Copies every field of the stored server, then overwrites most of them and sets services
        // to null, so the PUT body carries no services.
        final Server updatedCallServer = new ServerBuilder(origServer)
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

        assertThat(updatedCallServer.getTestbed(), is(origServer.getTestbed()));
        assertThat(updatedCallServer.getTestbed(), is(notNullValue()));
        assertThat(updatedCallServer.getTestbedId(), is(notNullValue()));
        assertThat(updatedCallServer.getServices(), is(nullValue()));

        final Server actualUpdatedServer = updateServerCall(updatedCallServer);


        System.out.println("Got updated server: " + actualUpdatedServer);
        System.out.flush();

        assertThat("id of updated server is null", actualUpdatedServer.getId(), is(notNullValue()));

        // Expected services come from the original server, so the test requires that a PUT with
        // null services leaves the stored services as they were.
        final Server expectedServer = new ServerBuilder(updatedCallServer).setId(actualUpdatedServer.getId()).
                setServices(origServer.getServices()).create();

        assertThat("URI of updated server is null", actualUpdatedServer.getUri(), is(notNullValue()));
        serverTestCollection.assertSameAndExpectActualHasUri(actualUpdatedServer, expectedServer, true);
        // Without braces this if guards only the next line; the id check below runs in every case
        // and would throw if the testbed were null.
        if (origServer.getTestbed() != null)
            assertThat(actualUpdatedServer.getTestbed(), is(notNullValue()));
        assertThat(actualUpdatedServer.getTestbed().getId(), is(origServer.getTestbed().getId()));

        final Server lookedUpServer = doLookup(actualUpdatedServer.getId());
        serverTestCollection.assertSameAndExpectActualHasUri(lookedUpServer, expectedServer, true);
        assertThat(lookedUpServer.getTestbed().getId(), is(origServer.getTestbed().getId()));
    }

    /**
     * Fetches the server by id and compares it with the expected one through checkLookup.
     */
    public void testLookup(Server expected, Integer id) throws Exception {
        final Server actual = doLookup(id);

        checkLookup(expected, actual);
    }

    public Server doLookup(Integer id) throws Exception {
        assert client != null;

        // The id is joined onto the format string, not passed as a %d argument, so a null id
        // becomes the text "null" in the path.
        final WebTarget query = client.target(String.format("http://localhost:%d/server/" + id, RULE.getLocalPort()));

        final Server actual = query.request().get(Server.class);

        System.out.println("Got server: " + actual);

        return actual;
    }

    public void checkLookup(Server expected, Server actual) {
        System.out.println("Expecting server: " + expected);

        serverTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
    }

    /**
     * The expected server and its id both come from the linked fixture collection, which must
     * match the rows refillDB wrote.
     */
    @Test
    public void lookup0() throws Exception {
        final Server expected = linkedTestbedDataTestCollection.getServerByIndex(0);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup1() throws Exception {
        final Server expected = linkedTestbedDataTestCollection.getServerByIndex(1);
        testLookup(expected, expected.getId());
    }
}
