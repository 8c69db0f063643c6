/*
 * Integration tests for the /federation/ endpoints, run over HTTP against a Dropwizard application
 * started by the class rule. One FedmonTestPostgresDB handle is opened in class setup, where
 * recreateDB is called, and stays open until tearDown. Before each test, refillDB is called on
 * that handle and the application's shared resource cache is cleared, so each test reads fresh
 * rows. Tests look up single federations, list them all, update one with PUT and insert one with
 * POST. Results are compared with FederationTestCollection entries, or with the object that was
 * sent.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class FederationIntegrationTest {
    /**
     * The same TESTING yml is used as the other integration tests. The application starts once and
     * is shared by all tests in this class.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>(
            (Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    
    static protected TestbedTestCollection testbedTestCollection;
    static protected FederationTestCollection federationTestCollection;

    protected JerseyClient client;

    /**
     * This handle is shared by setup, beforeMethod and tearDown. It is created in setUp and set
     * back to null after it is closed.
     */
    static protected FedmonTestPostgresDB testPostgresDB = null;

    /**
     * The rule that setUp received is stored here, so beforeMethod can reach the running
     * application and its cache.
     */
    static public DropwizardAppRule<FedmonWebApiServiceConfiguration> usedRule = null;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        Clock.set(new Clock.DefaultTestTimeProvider());

        assert(RULE != null);

        usedRule = RULE;
        
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.recreateDB();

        // The two collections get opposite boolean flags. federationTestCollection provides the
        // expected values and the id search used below.
        testbedTestCollection = new TestbedTestCollection(false);
        federationTestCollection = new FederationTestCollection(true);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Clock is reset before the database is closed. Both must run even if the tests changed
        // the data.
        Clock.reset();
        
        assert ( testPostgresDB != null);
        testPostgresDB.close();
        testPostgresDB = null;
    }


    @Before
    public void beforeMethod() throws Exception {
        client = new JerseyClientBuilder().build();
        assert ( client != null);

        assert( testPostgresDB != null );
        // refillDB runs on every test, so changes from the update and insert tests do not affect
        // the lookup and getAll tests.
        testPostgresDB.refillDB();
        
        // to be able to test the updates and inserts, we need to clear the shared resource cache
        ((FedmonWebApiServiceApplication)usedRule.getApplication()).getSharedResourceCache().invalidateFull();
    }

    @After
    public void afterMethod() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * The result is checked in two directions. checkGetAll finds every expected id in the actual
     * list, and this loop finds every actual id in the expected list. Together with the size
     * check, this means both lists hold the same ids.
     */
    public List<Federation> testGetAll(List<Federation> expected) throws Exception {
        List<Federation> actual = doGetAll();

        checkGetAll(expected, actual);

        for(Federation r: actual) {
            // The found federation is not used. Only the AssertionError thrown for an unknown id
            // matters here.
            final Federation federation = expected.stream().filter(t -> t.getId().equals(r.getId())).findFirst().orElseThrow(() -> new AssertionError("did not find federation"));
        }

        return actual;
    }

    public List<Federation> doGetAll() throws Exception {
        assert ( client != null);

        final JerseyWebTarget query = client.target(String.format("http://localhost:%d/federation/", RULE.getLocalPort()));

        // The GenericType subclass keeps the List<Federation> element type, so Jersey can read the
        // JSON array into Federation objects.
        List<Federation> actual = query.request().accept(APPLICATION_JSON).get(new GenericType<List<Federation>>() {});

        System.out.println("Got " + actual.size() + " federations. Id's: " + actual.stream().map(Federation::getId).collect(Collectors.toList()));

        return actual;
    }

    public void checkGetAll(List<Federation> expected, List<Federation> actual) {
        // The size is checked first, because the search by id alone would not catch extra entries
        // in the result.
        assertThat(actual, hasSize(expected.size()));
        for(final Federation ex: expected) {
            // The test asserts that the result is not null, so that is how a missing id shows up.
            final Federation ac = federationTestCollection.searchListById(actual, ex.getId());
            assertThat("Expected id " + ex.getId() + " not found in result", ac, is(notNullValue()));
            federationTestCollection.assertSameAndExpectActualHasUri(ac, ex, true);
        }
    }

    public void testLookup(Federation expected, String id) throws Exception {
        Federation actual = doLookup(id);

        checkLookup(expected, actual);
    }

    public Federation doLookup(String id) throws Exception {
        assert ( client != null);

        // The id is appended to the format string before String.format runs, so it becomes part of
        // that format string.
        final JerseyWebTarget query = client.target(String.format("http://localhost:%d/federation/"+id, RULE.getLocalPort()));

        final Federation actual = query.request().get(Federation.class);

        System.out.println("Got result Federation. len=" + actual);

        return actual;
    }

    public void checkLookup(Federation expected, Federation actual) {
        federationTestCollection.assertSameAndExpectActualHasUri(actual,expected, true);
    }

    @Test
    public void lookup0() throws Exception {
        // The three lookup tests use indices 0 to 2, so the collection must hold at least three
        // federations.
        final Federation expected = federationTestCollection.getByIndex(0);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup1() throws Exception {
        final Federation expected = federationTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup2() throws Exception {
        final Federation expected = federationTestCollection.getByIndex(2);
        testLookup(expected, expected.getId());
    }

    @Test
    public void getAll() throws Exception {
        final List<Federation> expected = federationTestCollection.getAll();
        testGetAll(expected);
    }
    
    public Federation createFederationCall(Federation federation) throws Exception {
        final WebTarget w = client.target(String.format("http://localhost:%d/federation/", RULE.getLocalPort()));
        final Entity<Federation> entity = Entity.entity(federation, APPLICATION_JSON_TYPE);

        // The POST response is read back as a Federation, so the insert test can compare what the
        // service returns with what was sent.
        return w.request().post(entity, Federation.class);
    }
    
    public List<URI> getCategoriesCall(Federation federation) throws Exception {
        final WebTarget w = client.target(String.format("http://localhost:%d/federation/%s/categories/", RULE.getLocalPort(), federation.getId()));
        final Entity<Federation> entity = Entity.entity(federation, APPLICATION_JSON_TYPE);

        return w.request().get(new GenericType<List<URI>>(){});
    }
    
    /**
     * The request body is the new list of category URIs, and the response is read back as the
     * resulting list.
     */
    public List<URI> updateCategoriesCall(Federation federation, List<URI> newCategories) throws Exception {
        final WebTarget w = client.target(String.format("http://localhost:%d/federation/%s/categories/", RULE.getLocalPort(), federation.getId()));
        final Entity<List<URI>> entity = Entity.entity(newCategories, APPLICATION_JSON_TYPE);

        return w.request().put(entity, new GenericType<List<URI>>(){});
    }

    public void deleteFederationCall(String id) throws Exception {
        // The response is not read, so this call does not report whether the delete succeeded.
        client.target(String.format("http://localhost:%d/federation/%s", RULE.getLocalPort(), id))
                .request().delete();
    }

    public void updateFederationCall(Federation updatedFederation) throws Exception {
        client.target(String.format("http://localhost:%d/federation/%s/", RULE.getLocalPort(), updatedFederation.getId()))
            .request()
            .put(Entity.entity(updatedFederation, APPLICATION_JSON_TYPE));
    }

    @Test
    public void update() throws Exception {

        final Federation origFederation = federationTestCollection.getByIndex(0);

        final Federation updatedFederation;
        try {
            // The builder starts from entry 0 and keeps its id, so the PUT targets an existing
            // federation. setTestbeds with an empty list drops the original testbeds, so the
            // expected testbeds are exactly B and C.
            updatedFederation = new FederationBuilder(origFederation)
                    .setLongName("updateTest")
                    .setDescription("update descr")
                    .setNotes("notes for the updated")
                    .setUrlsFromStrings(Arrays.asList("http://example.com/update", "https://www.example.com/updatealso"))
                    .setTestbeds(new ArrayList<>())
                    .addTestbed("B")
                    .addTestbed("C")
                    .create();
        } catch (URISyntaxException e) {
            // The URL strings are fixed literals, so this exception is only rethrown as unchecked.
            throw new RuntimeException("should not happen", e);
        }
        
        // The PUT response is not checked. The test instead compares a fresh lookup with the
        // object that was sent.
        updateFederationCall(updatedFederation);
        
        final Federation expectedFederation = updatedFederation;
        final Federation lookedUpFederation = doLookup(updatedFederation.getId());
        federationTestCollection.assertSameAndExpectActualHasUri(lookedUpFederation,expectedFederation, true);
    }

    @Test
    public void insert() throws Exception {
        // The short id "ins" is used for the new federation. refillDB runs before every test, so
        // an earlier run of this test does not leave a federation with this id behind.
        final String newId = "ins";

        final Federation newFederation;
        try {
            // The request, and so the expected result, carries the testbeds A, B and C.
            newFederation = new FederationBuilder()
                    .setId(newId)
                    .setLongName("insertTest")
                    .setDescription("insert descr")
                    .setNotes("notes for the inserted")
                    .setUrlsFromStrings(Arrays.asList("http://example.com/insert", "https://www.example.com/insertalso"))
                    .setFederatedWith("fed2")
                    .addTestbed("A")
                    .addTestbed("B")
                    .addTestbed("C")
                    .create();
        } catch (URISyntaxException e) {
            throw new RuntimeException("should not happen", e);
        }
        
        // The object returned by the POST and a later GET of the same id are both compared with
        // the object sent.
        final Federation actualCreatedFederation = createFederationCall(newFederation);
        final Federation expectedFederation = newFederation;
        federationTestCollection.assertSameAndExpectActualHasUri(actualCreatedFederation,expectedFederation, true);

        // if we were sure lookup works fine, the above assertSame would suffice
        // as lookup works in other tests, do one more explicit test here
        final Federation lookedUpFederation = doLookup(newFederation.getId());
        federationTestCollection.assertSameAndExpectActualHasUri(lookedUpFederation,expectedFederation, true);
    }
}
