/*
 * Starts the web API service on a freshly recreated database and checks the /resource endpoints
 * over HTTP. It covers listing all resources, filtering by serverId through a query parameter, and
 * fetching one resource by id. Expected values come from a ResourceTestCollection built once per
 * class, and each test method opens its own Jersey client. List results are matched to expected
 * ones by id, then compared with assertSame plus a separate serverId check. Every test here only
 * reads, so the order in which they run does not change the data they see.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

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

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;

/**
 * An integration test for the /resource Web API.
 * <p>
 * Only database and Web API are used, pretty much the app as seen from outside.
 */
public class ResourceIntegrationTest {
    /**
     * Application instance shared by the whole class, started from the testing YAML. Every request
     * URL is built from its local port.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    /**
     * Expected resources, filled once in setUp after the database has been recreated.
     */
    protected static ResourceTestCollection resourceTestCollection;

    protected JerseyClient client;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * Sets the global test clock, recreates the database through the app rule and closes that
     * database handle. Only then does it build the expected collection.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        Clock.set(new Clock.DefaultTestTimeProvider());

        assert RULE!=null;
        Clock.set(new Clock.DefaultTestTimeProvider());
        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);

        testPostgresDB.recreateDB();
        testPostgresDB.close();

        resourceTestCollection = new ResourceTestCollection();
    }
    @AfterClass
    public static void tearDown() throws Exception {
        // Clears the global clock override set in setUp, so later test classes in the same JVM
        // don't inherit it.
        Clock.reset();
    }

    @Before
    public void beforeMethod() throws Exception {
        // @Before methods are methods marked with the @Before annotation and are run before each @Test method.

        client = new JerseyClientBuilder().build();
        assert client != null;
    }

    @After
    public void afterMethod() throws Exception {
        if (client != null) {
            client.close();
        }
    }

    public void testLookupAll(List<Resource> expected) throws Exception {
        List<Resource> actual = doLookupAll();
        checkLookupList(expected, actual);
    }

    /**
     * Builds the expected list by filtering the full collection on serverId, then asks the server
     * for the same filter. For example, if two seeded resources share serverId 5, both lists must
     * hold exactly those two.
     */
    public void testLookupByServerId(Integer serverId) throws Exception {
        List<Resource> expected = resourceTestCollection.getAll().stream().filter(r -> r.getServerId() == serverId).collect(Collectors.toList());
        List<Resource> actual = doLookupByServerId(serverId);
        checkLookupList(expected, actual);
    }

    public void testLookupById(Resource expected) throws Exception {
        Resource actual = doLookupById(expected.getId());
        checkLookupSingle(expected, actual);
    }

    public List<Resource> doLookupAll() throws Exception {
        assert client != null;
        JerseyWebTarget query =
                client.target(String.format("http://localhost:%d/resource/", RULE.getLocalPort()));

        // The anonymous GenericType subclass keeps the List<Resource> element type, so the JSON
        // array maps to Resource objects.
        List<Resource> actual = query.request().get(new GenericType<List<Resource>>() {});
        System.out.println("Got result Resource: " + actual);
        return actual;
    }

    /**
     * The id is concatenated into the path, so id 7 is fetched from /resource/7. get throws on a
     * non-success status.
     */
    public Resource doLookupById(Integer id) throws Exception {
        assert client != null;
        JerseyWebTarget query =
                client.target(String.format("http://localhost:%d/resource/"+id, RULE.getLocalPort()));
        Resource actual = query.request().get(Resource.class);
        System.out.println("Got result Resource: " + actual);
        return actual;
    }

    /**
     * serverId goes into the query string as its decimal text, for example ?serverId=2. A null
     * value would be sent as the text null.
     */
    public List<Resource> doLookupByServerId(Integer serverId) throws Exception {
        assert client != null;
        JerseyWebTarget query =
                client.target(String.format("http://localhost:%d/resource/?serverId="+serverId, RULE.getLocalPort()));
        List<Resource> actual = query.request().get(new GenericType<List<Resource>>() {});
        System.out.println("Got result Resource: " + actual);
        return actual;
    }

    /**
     * Matches each expected resource to actual ones by id with a nested scan. Equal sizes, plus
     * every expected id being found, mean there are no extra results, as long as the expected ids
     * are distinct.
     */
    public void checkLookupList(List<Resource> expected, List<Resource> actual) {
        assertThat(actual, hasSize(expected.size()));
        for (Resource ex : expected) {
            boolean found = false;
            for (Resource ac : actual) {
                if (Objects.equals(ac.getId(), ex.getId())) {
                    // IGNORE_COMPLETELY is passed as the second precision, and serverId is then
                    // compared on its own in the next line.
                    resourceTestCollection.assertSame(ac, ex, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.IGNORE_COMPLETELY);
                    assertThat(ex.getServerId(), is(equalTo(ac.getServerId())));
                    found = true;
                }
            }
            // found is still false only when no actual resource carried this id.
            assertThat("Expected Resource not found in result: " + ex, found, is(true));
        }
    }

    /**
     * Same checks as checkLookupList for a single result: assertSame with the same precisions,
     * then an explicit serverId comparison.
     */
    public void checkLookupSingle(Resource expected, Resource actual) {
        resourceTestCollection.assertSame(actual, expected, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.IGNORE_COMPLETELY);
        assertThat(expected.getServerId(), is(equalTo(actual.getServerId())));
    }






    @Test
    public void lookupAll() throws Exception {
        List<Resource> expected = resourceTestCollection.getAll();
        testLookupAll(expected);
    }

    /**
     * These four tests take the serverId of the entries at indexes 0 to 3 in turn, so the
     * collection must reach index 3.
     */
    @Test
    public void lookupByServerId0() throws Exception {
        Resource expected = resourceTestCollection.getByIndex(0);
        testLookupByServerId(expected.getServerId());
    }
    @Test
    public void lookupByServerId1() throws Exception {
        Resource expected = resourceTestCollection.getByIndex(1);
        testLookupByServerId(expected.getServerId());
    }

    @Test
    public void lookupByServerId2() throws Exception {
        Resource expected = resourceTestCollection.getByIndex(2);
        testLookupByServerId(expected.getServerId());
    }
    @Test
    public void lookupByServerId3() throws Exception {
        Resource expected = resourceTestCollection.getByIndex(3);
        testLookupByServerId(expected.getServerId());
    }

    /**
     * These four tests look up the entries at indexes 0 to 3 one by one through /resource/{id}.
     */
    @Test
    public void lookupById0() throws Exception {
        Resource expected = resourceTestCollection.getByIndex(0);
        testLookupById(expected);
    }
    @Test
    public void lookupById1() throws Exception {
        Resource expected = resourceTestCollection.getByIndex(1);
        testLookupById(expected);
    }

    @Test
    public void lookupById2() throws Exception {
        Resource expected = resourceTestCollection.getByIndex(2);
        testLookupById(expected);
    }
    @Test
    public void lookupById3() throws Exception {
        Resource expected = resourceTestCollection.getByIndex(3);
        testLookupById(expected);
    }

}
