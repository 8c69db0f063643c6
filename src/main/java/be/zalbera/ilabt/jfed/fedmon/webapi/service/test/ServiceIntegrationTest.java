/*
 * Integration tests for the service REST endpoints, starting the same application through a
 * Dropwizard class rule with the testing configuration. Unlike the server tests, no database
 * handle is kept in a field: setUp opens one only to recreate the database and closes it at once,
 * and each test opens a fresh handle to refill the database and closes it before running.
 * testInsert creates a service linked to the first fixture server and checks both the POST
 * response and a GET lookup; the lookup tests fetch fixture services 0 to 5 by id and compare them
 * with the fixture copies.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;

import io.dropwizard.testing.junit.DropwizardAppRule;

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

public class ServiceIntegrationTest {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceIntegrationTest.class);

    /**
     * Same rule and configuration file as the server tests; getLocalPort() on it gives the port
     * for every request URL.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<FedmonWebApiServiceConfiguration>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    private static ServerTestCollection serverTestCollection;
    private static ServiceTestCollection serviceTestCollection;

    Client client;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    public static void setUp(final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        // This handle lives only for the recreate and is closed right after.
        final FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);

        testPostgresDB.recreateDB();

        testPostgresDB.close();

        serverTestCollection = new ServerTestCollection();
        // The fixture collections are built after the recreate, and their ids are the ones
        // refillDB writes before each test.
        serviceTestCollection = new ServiceTestCollection();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();
    }

    @Before
    public void initClient() throws Exception {
        // A new client is built for every test and closed in closeClient.
        client = new JerseyClientBuilder().build();

        // A separate handle refills the database so each test starts from the same rows; it is
        // closed before the test body runs.
        final FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);

        testPostgresDB.refillDB();
        testPostgresDB.close();
    }

    @After
    public void closeClient() throws Exception {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * POSTs the service as JSON to /service/ and returns the deserialized response, which the
     * tests expect to carry the new id and URI.
     */
    public Service createServicesCall(Service service) throws Exception {
        WebTarget w = client.target(String.format("http://localhost:%d/service/", RULE.getLocalPort()));

        Entity<Service> entity = Entity.entity(service, MediaType.APPLICATION_JSON_TYPE);

        return w.
                request().
                post(entity, Service.class);
    }

    /**
     * Sends a DELETE to /service/{id}; the response is ignored.
     */
    public void deleteServiceCall(long id) throws Exception {
        client.target(String.format("http://localhost:%d/service/%d", RULE.getLocalPort(), id)).request()
              .delete();
    }

    /**
     * PUTs to /service/{id}/ with a trailing slash; unlike the server update helper it returns
     * nothing and does not read the response.
     */
    public void updateServiceCall(Service updatedService) throws Exception {
        client.target(String.format("http://localhost:%d/service/%d/", RULE.getLocalPort(), updatedService.getId())).request()
              .put(Entity.entity(updatedService, MediaType.APPLICATION_JSON_TYPE));
    }

    @Test
    public void testInsert() throws Exception {
        // The new service links to fixture server 0, and the response must link back to that
        // server's id.
        final Server serverA = serverTestCollection.getByIndex(0);

        final Service newService = new ServiceBuilder()
                .setApi("Geni.AM")
                .setApiVersion("3")
                .setUrl("URL")
                .setUrn("urn:publicid:IDN+new.example.com+authority+cm")
                .setServer(serverA)
                .create();

        final Service actualCreatedService = createServicesCall(newService);


        System.out.println("Got inserted service: " + actualCreatedService);
        System.out.flush();

        assertThat("id of created service is null", actualCreatedService.getId(), is(notNullValue()));

        // The request copied with only the server-assigned id added, so every other field sent
        // must come back unchanged.
        final Service expectedService = new ServiceBuilder(newService).setId(actualCreatedService.getId()).create();

        assertThat("URI of created service is null", actualCreatedService.getUri(), is(notNullValue()));
        serviceTestCollection.assertSameAndExpectActualHasUri(actualCreatedService, expectedService, true);
        assertThat(actualCreatedService.getServer(), is(notNullValue()));
        assertThat(actualCreatedService.getServer().getId(), is(serverA.getId()));

        // A separate GET confirms the service was stored, not just echoed back by the POST.
        final Service lookedUpService = doLookup(actualCreatedService.getId());
        serviceTestCollection.assertSameAndExpectActualHasUri(lookedUpService, expectedService, true);
        assertThat(lookedUpService.getServer(), is(notNullValue()));
        assertThat(lookedUpService.getServer().getId(), is(serverA.getId()));
    }

    public void testLookup(Service expected, long id) throws Exception {
        final Service actual = doLookup(id);

        checkLookup(expected, actual);
    }

    public Service doLookup(long id) throws Exception {
        assert client != null;

        // The id is joined onto the format string, so only the port goes through %d.
        final WebTarget query = client.target(String.format("http://localhost:%d/service/" + id, RULE.getLocalPort()));

        final Service actual = query.request().get(Service.class);

        System.out.println("Got service service: " + actual);

        return actual;
    }

    public void checkLookup(Service expected, Service actual) {
        serviceTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
    }

    /**
     * lookup0 to lookup5 each take the fixture at one index and look it up by that fixture's id,
     * so the collection must hold at least six services whose ids match the refilled rows.
     */
    @Test
    public void lookup0() throws Exception {
        final Service expected = serviceTestCollection.getByIndex(0);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup1() throws Exception {
        final Service expected = serviceTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup2() throws Exception {
        final Service expected = serviceTestCollection.getByIndex(2);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup3() throws Exception {
        final Service expected = serviceTestCollection.getByIndex(3);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup4() throws Exception {
        final Service expected = serviceTestCollection.getByIndex(4);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup5() throws Exception {
        final Service expected = serviceTestCollection.getByIndex(5);
        testLookup(expected, expected.getId());
    }
}
