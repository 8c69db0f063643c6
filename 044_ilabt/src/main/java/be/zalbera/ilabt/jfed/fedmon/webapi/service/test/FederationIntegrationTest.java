/*
 * Runs the Fedmon web API in-process through a Dropwizard class rule and checks its federation
 * endpoints over HTTP with a Jersey client. setUp installs a test clock, recreates the PostgreSQL
 * database once for the class and builds the expected fixture collections. Before each test a new
 * client is built, the tables are refilled and the server's shared resource cache is invalidated;
 * after each test the client is closed. Each test calls a do* or *Call helper that sends one
 * request and returns the decoded body, then compares that body with the fixture collection, and
 * tests of write calls confirm the result with a later GET lookup.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

/**
 * This test uses an in-process dropwizard server for a full in-process integration test.
 *
 * It needs a postgres database.
 */
public class FederationIntegrationTest {

    /**
     * Starts the application from the testing YAML before any test of the class and stops it after
     * the last one; its local port is used to build every request URL.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>(
            FedmonWebApiServiceApplication.class,
            "../fedmon-webapi-service-TESTING.yml"
    );

    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * Built once in setUp; federationTestCollection supplies the expected federations for every
     * lookup and list test.
     */
    protected static TestbedTestCollection testbedTestCollection;
    protected static FederationTestCollection federationTestCollection;

    /**
     * A new client for each test method, closed and cleared in afterMethod.
     */
    protected JerseyClient client;


    /**
     * Shared by all tests of the class and closed in tearDown, which then clears the field.
     */
    protected static FedmonTestPostgresDB testPostgresDB;
    /**
     * The rule passed to setUp; beforeMethod reads the running application from it to reach the
     * shared resource cache.
     */
    public static DropwizardAppRule<FedmonWebApiServiceConfiguration> usedRule;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }
    /**
     * Takes the rule as a parameter, and the no-argument setUp passes this class's RULE, so the
     * same preparation can run against another rule.
     */
    public static void setUp(final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        // Replaces the time source used through Clock with the test provider; tearDown undoes this
        // with Clock.reset().
        Clock.set(new Clock.DefaultTestTimeProvider());
        assert RULE != null;
        usedRule = RULE;

        // Built from the running rule, so the rule's application must already be started when this
        // runs.
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.recreateDB();

        testbedTestCollection = new TestbedTestCollection(false);
        // Passing true links fed1, fed2 and subfed1a to testbeds taken from a fresh
        // TestbedTestCollection.
        federationTestCollection = new FederationTestCollection(true);
    }
    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();
        assert testPostgresDB != null;
        testPostgresDB.close();
        testPostgresDB = null;
    }

    @Before
    public void beforeMethod() throws Exception {
        client = new JerseyClientBuilder().build();
        assert client != null;

        assert testPostgresDB != null;
        // Refill runs before every test method, so rows written by insert or update are reset for
        // the next test; the cache invalidation that follows stops the server answering from data
        // it cached before the refill.
        testPostgresDB.refillDB();

        ((FedmonWebApiServiceApplication) usedRule.getApplication()).getSharedResourceCache().invalidateFull(); // initial local cache invalidation
    }

    @After
    public void afterMethod() {
        // The null check skips the close when no client was built for this test.
        if (client != null) {
            client.close();
            client = null;
        }
    }

    // ============== Test GET /federation/ ==================
    public List<Federation> testGetAll(List<Federation> expected) throws Exception {
        List<Federation> actual = doGetAll();
        checkGetAll(expected, actual);
        // Each returned federation must match an expected id, or an AssertionError is thrown;
        // together with the size check in checkGetAll this rejects extra or unknown ids.
        for (Federation r: actual) {
            // sanity check on test
            Federation federation = expected.stream().filter(t -> t.getId().equals(r.getId())).findFirst().orElseThrow(() -> new AssertionError("did not find federation"));
        }
        return actual;
    }
    public List<Federation> doGetAll() throws Exception {
        assert client != null;

        // The port comes from the rule because the server is started on the port its configuration
        // gives.
        JerseyWebTarget query = client.target(String.format("http://localhost:%d/federation/", RULE.getLocalPort()));

        List<Federation> actual = query
                .request()
                .accept(MediaType.APPLICATION_JSON)
                .get(new GenericType<List<Federation>>() {});

        System.out.println("Got " + actual.size() + " federations. Id's: " + actual.stream().map(Federation::getId).collect(Collectors.toList()));

        return actual;
    }

    public void checkGetAll(List<Federation> expected, List<Federation> actual) {
        // Sizes are compared first, then each expected id is searched for: with the three
        // fixtures, actual must hold exactly three items and fed1, fed2 and subfed1a must each be
        // among them.
        assertThat(actual, hasSize(expected.size()));
        for (Federation ex: expected) {
            Federation ac = federationTestCollection.searchListById(actual, ex.getId());
            assertThat("Expected id " + ex.getId() + " not found in result", ac, is(notNullValue()));
            federationTestCollection.assertSameAndExpectActualHasUri(ac, ex, true);
        }
    }

    // ============== Test GET /federation/{id} ==================
    public void testLookup(Federation expected, String id) throws Exception {
        Federation actual = doLookup(id);
        checkLookup(expected, actual);
    }
    public Federation doLookup(String id) throws Exception {
        assert client != null;

        // The id is appended to the path; a lookup of "fed1" asks for the federation path followed
        // by fed1.
        JerseyWebTarget query = client.target(String.format("http://localhost:%d/federation/" + id, RULE.getLocalPort()));

        Federation actual = query.request().get(Federation.class);

        System.out.println("Got result Federation. len=" + actual);
        return actual;
    }

    public void checkLookup(Federation expected, Federation actual) {
        federationTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
    }

    /**
     * The collection adds fed1, fed2 and subfed1a in that order, so indexes 0 to 2 cover all three
     * fixtures, including fed2 with its null fields.
     */
    @Test
    public void lookup0() throws Exception {
        Federation expected = federationTestCollection.getByIndex(0);
        testLookup(expected, expected.getId());
    }
    @Test
    public void lookup1() throws Exception {
        Federation expected = federationTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }
    @Test
    public void lookup2() throws Exception {
        Federation expected = federationTestCollection.getByIndex(2);
        testLookup(expected, expected.getId());
    }

    @Test
    public void getAll() throws Exception {
        List<Federation> expected = federationTestCollection.getAll();
        testGetAll(expected);
    }

    // ========== Test POST /federation/ ==========
    public Federation createFederationCall(final Federation federation) throws Exception {
        // Posts the federation as JSON and decodes the server's reply as the created Federation.
        WebTarget w = client.target(String.format("http://localhost:%d/federation/", RULE.getLocalPort()));

        Entity<Federation> entity = Entity.entity(federation, MediaType.APPLICATION_JSON_TYPE);
        Federation res = w
                .request()
                .post(entity, Federation.class);

        return res;
    }

    // ========== Test GET /federation/{id}/categories/ ==========
    public List<URI> getCategoriesCall(Federation federation) throws Exception {
        // Returns the category URIs the server lists for this federation's id.
        WebTarget w = client.target(String.format("http://localhost:%d/federation/%s/categories/", RULE.getLocalPort(), federation.getId()));

        Entity<Federation> entity = Entity.entity(federation, MediaType.APPLICATION_JSON_TYPE);
        List<URI> res = w
                .request()
                .get(new GenericType<List<URI>>() {
                });

        return res;
    }

    // ========== Test PUT /federation/{id}/categories/ ==========
    public List<URI> updateCategoriesCall(Federation federation, List<URI> newCategories) throws Exception {
        // Sends the whole new category list with PUT and returns the list the server replies with.
        WebTarget w = client.target(String.format("http://localhost:%d/federation/%s/categories/", RULE.getLocalPort(), federation.getId()));

        Entity<List<URI>> entity = Entity.entity(newCategories, MediaType.APPLICATION_JSON_TYPE);
        List<URI> res = w
                .request()
                .put(entity, new GenericType<List<URI>>() {
                });

        return res;
    }

    // ========== Test DELETE /federation/{id}/ ==========
    public void deleteFederationCall(String id) throws Exception {
        // The response status is not read, so a failed delete does not throw here.
        client
                .target(String.format("http://localhost:%d/federation/%s", RULE.getLocalPort(), id))
                .request()
                .delete();
    }

    // ========== Test PUT /federation/{id}/ ==========
    public void updateFederationCall(final Federation updatedFederation) throws Exception {
        // The response is not read; update() checks the outcome with a separate lookup.
        client
                .target(String.format("http://localhost:%d/federation/%s/", RULE.getLocalPort(), updatedFederation.getId()))
                .request()
                .put(Entity.entity(updatedFederation, MediaType.APPLICATION_JSON_TYPE));
    }

    @Test
    public void update() throws Exception {
        final Federation origFederation = federationTestCollection.getByIndex(0);
        Federation updatedFederation;
        try {
            // Starts from a copy of fed1, changes its text fields and URLs, clears the testbeds
            // and adds testbeds B and C by id.
            updatedFederation = (new FederationBuilder(origFederation))
                    .setLongName("updateTest")
                    .setDescription("update descr")
                    .setNotes("notes for the updated")
                    .setUrlsFromStrings(Arrays.asList("http://example.com/update", "https://www.example.com/updatealso"))
                    .setTestbeds(new ArrayList<>())
                    .addTestbed("B")
                    .addTestbed("C")
                .create();
        } catch (URISyntaxException e) {
            // The URL strings are fixed literals, so a syntax error here is treated as a broken
            // test setup.
            throw new RuntimeException("should not happen", e);
        }

        updateFederationCall(updatedFederation);

        Federation expectedFederation = updatedFederation;

        // A fresh GET shows that the PUT was stored, not only accepted.
        Federation lookedUpFederation = doLookup(updatedFederation.getId());
        federationTestCollection.assertSameAndExpectActualHasUri(lookedUpFederation, expectedFederation, true);
    }

    @Test
    public void insert() throws Exception {
        // "ins" is not among the fixture ids, so the POST creates a new federation; federatedWith
        // refers to the existing fixture fed2.
        final String newId = "ins";
        Federation newFederation;
        try {
            newFederation = new FederationBuilder().setId(newId)
                .setLongName("insertTest")
                .setDescription("insert descr")
                .setNotes("notes for the inserted")
                .setUrlsFromStrings(Arrays.asList("http://example.com/insert", "https://www.example.com/insertalso"))
                .setFederatedWith("fed2")
                .setTestbeds(new ArrayList<>())
                .addTestbed("A")
                .addTestbed("B")
                .addTestbed("C")
                .create();
        } catch (URISyntaxException e) {
            throw new RuntimeException("should not happen", e);
        }

        Federation actualCreatedFederation = createFederationCall(newFederation);

        Federation expectedFederation = newFederation;
        // Checks the POST reply first, then a fresh lookup, to show the new federation was both
        // returned and stored.
        federationTestCollection.assertSameAndExpectActualHasUri(actualCreatedFederation, expectedFederation, true);

        Federation lookedUpFederation = doLookup(newFederation.getId());
        federationTestCollection.assertSameAndExpectActualHasUri(lookedUpFederation, expectedFederation, true);
    }
}
