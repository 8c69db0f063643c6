/*
 * Runs the web API in-process through a Dropwizard rule using the testing configuration, and
 * exercises its /service/ endpoints over HTTP with a Jersey client. The Postgres test database is
 * rebuilt once before the class and refilled before every test, so each test starts from the same
 * rows. Responses are compared with the fixtures in ServiceTestCollection. The client is created
 * and closed around each test, and the shared Clock is reset after the class.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;

import io.dropwizard.testing.junit.DropwizardAppRule;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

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

public class ServiceIntegrationTest {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceIntegrationTest.class);

    /**
     * Starts the application once for the whole class; its local port is read into every request
     * URL, and the config path is resolved relative to the working directory.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>(FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    /**
     * Static because the static setUp fills them; they are only built after the database has been
     * recreated.
     */
    private static ServerTestCollection serverTestCollection;
    private static ServiceTestCollection serviceTestCollection;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * Overload that takes the rule as a parameter, so a caller with its own application rule can
     * run the same preparation: recreate the schema, close the connection, then build the fixture
     * collections.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);

        testPostgresDB.recreateDB();
        testPostgresDB.close();

        serverTestCollection = new ServerTestCollection();
        serviceTestCollection = new ServiceTestCollection();
    }



    @AfterClass
    public static void tearDown() throws Exception {
        // Restores the shared static Clock, which other test classes such as
        // TestDefinitionIntegrationTest replace with a test time provider.
        Clock.reset();
    }


    @Before
    public void initClient() throws Exception {
        // A fresh client per test; closeClient releases it after the test.
        this.client = new JerseyClientBuilder().build();

        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);

        // Refilling before every test means a row inserted by testInsert cannot change what the
        // lookup tests read.
        testPostgresDB.refillDB();
        testPostgresDB.close();
    }

    /**
     * Package-private and null until initClient runs, which is why closeClient checks for null.
     */
    Client client;

    @After
    public void closeClient() throws Exception {
        if (this.client != null) {
            this.client.close();
        }
    }

    /**
     * POSTs the service as JSON to /service/ and reads the reply as a Service; testInsert relies
     * on that reply carrying the id the server stored it under.
     */
    public Service createServicesCall(Service service) throws Exception {
        WebTarget w = client.target(String.format(
                "http://localhost:%d/service/", RULE.getLocalPort()));

        Entity<Service> entity = Entity.entity(service, MediaType.APPLICATION_JSON_TYPE);
        Service res = w.request().post(entity, Service.class);
        return res;
    }

    public void deleteServiceCall(long id) throws Exception {
        client.target(String.format(
                "http://localhost:%d/service/" + id, RULE.getLocalPort())).request().delete();
    }

    public void updateServiceCall(Service updatedService) throws Exception {
        // PUT to /service/{id}/, with a trailing slash unlike the other calls; the response is
        // discarded.
        client.target(String.format("http://localhost:%d/service/"+updatedService.getId()+"/",
                RULE.getLocalPort())).request().put(Entity.entity(updatedService, MediaType.APPLICATION_JSON_TYPE));
    }

    @Test
    public void testInsert() throws Exception {
        // The first server fixture becomes the parent of the new service, and its id is what the
        // server link is checked against below.
        Server serverA = serverTestCollection.getByIndex(0);

        Service newService = new ServiceBuilder()
                .setApi("Geni.AM")
                .setApiVersion("3")
                .setUrl("URL")
                .setUrn("urn:publicid:IDN+new.example.com+authority+cm")
                .setServer(serverA)
                .create();

        Service actualCreatedService = createServicesCall(newService);
        System.out.println("Got inserted service: "+actualCreatedService);
        System.out.flush();

        MatcherAssert.assertThat("id of created service is null", actualCreatedService.getId(), Matchers.is(Matchers.notNullValue()));


        // Copies the submitted service and adds only the returned id, so every other field must
        // come back exactly as it was sent.
        Service expectedService = new ServiceBuilder(newService).setId(actualCreatedService.getId()).create();

        MatcherAssert.assertThat("URI of created service is null", actualCreatedService.getUri(), Matchers.is(Matchers.notNullValue()));
        serviceTestCollection.assertSameAndExpectActualHasUri(actualCreatedService, expectedService, true);

        MatcherAssert.assertThat(actualCreatedService.getServer(), Matchers.is(Matchers.notNullValue()));
        MatcherAssert.assertThat(actualCreatedService.getServer().getId(), Matchers.is(serverA.getId()));

        // A second read through GET shows that the service was stored, not just echoed back by the
        // POST.
        Service lookedUpService = doLookup(actualCreatedService.getId());
        serviceTestCollection.assertSameAndExpectActualHasUri(lookedUpService, expectedService, true);

        MatcherAssert.assertThat(lookedUpService.getServer(), Matchers.is(Matchers.notNullValue()));
        MatcherAssert.assertThat(lookedUpService.getServer().getId(), Matchers.is(serverA.getId()));
    }



    public void testLookup(Service expected, long id) throws Exception {
        Service actual = doLookup(id);
        checkLookup(expected, actual);
    }
    /**
     * GETs /service/{id} and deserializes it; the assert only fires when the JVM runs with -ea.
     */
    public Service doLookup(long id) throws Exception {
        assert (client != null);
        WebTarget query = client.target(String.format(
                "http://localhost:%d/service/"+id, RULE.getLocalPort()));
        Service actual = query.request().get(Service.class);
        System.out.println("Got service service: "+ actual);
        return actual;
    }
    public void checkLookup(Service expected, Service actual) {
        serviceTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
    }
    /**
     * lookup0 to lookup5 cover all six fixtures, with ids 101, 102, 103, 104, 200 and 201 in that
     * order.
     */
    @Test
    public void lookup0() throws Exception {
        Service expected = serviceTestCollection.getByIndex(0);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup1() throws Exception {
        Service expected = serviceTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup2() throws Exception {
        Service expected = serviceTestCollection.getByIndex(2);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup3() throws Exception {
        Service expected = serviceTestCollection.getByIndex(3);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup4() throws Exception {
        Service expected = serviceTestCollection.getByIndex(4);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup5() throws Exception {
        Service expected = serviceTestCollection.getByIndex(5);
        testLookup(expected, expected.getId());
    }
}
