/*
 * Integration tests that look up single Frequency entries over HTTP at /frequency/{id} and compare
 * each with an entry of FrequencyTestCollection. A Dropwizard application started by the class
 * rule serves the requests. Class setup installs a test time provider in Clock and calls
 * recreateDB once. Before each test only a new Jersey client is built, because these tests only
 * read data.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;

import io.dropwizard.testing.junit.DropwizardAppRule;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class FrequencyIntegrationTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>(
            (Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    static protected FrequencyTestCollection frequencyTestCollection;

    protected JerseyClient client;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * The database handle is opened only to call recreateDB and is closed right away. No handle
     * stays open for the test methods.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        Clock.set(new Clock.DefaultTestTimeProvider());

        assert(RULE != null);

        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.recreateDB();
        testPostgresDB.close();

        frequencyTestCollection = new FrequencyTestCollection();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();
    }


    /**
     * Unlike the other integration tests, no refillDB runs here. That is enough because the tests
     * below only send GET requests.
     */
    @Before
    public void beforeMethod() throws Exception {
        client = new JerseyClientBuilder().build();
        assert ( client != null);
    }

    @After
    public void afterMethod() throws Exception {
        // The client is closed and set to null, so no test method can reuse a closed client.
        if (client != null) {
            client.close();
            client = null;
        }
    }

    public void testLookup(Frequency expected, int id) throws Exception {
        Frequency actual = doLookup(id);

        checkLookup(expected, actual);
    }

    public Frequency doLookup(int id) throws Exception {
        assert ( client != null);

        // The int id is appended to the path, so an id of 3 requests /frequency/3 on the rule's
        // local port.
        final JerseyWebTarget query = client.target(String.format("http://localhost:%d/frequency/"+id, RULE.getLocalPort()));

        final Frequency actual = query.request().get(Frequency.class);

        System.out.println("Got result frequency: " + actual);

        return actual;
    }

    public void checkLookup(Frequency expected, Frequency actual) {
        // The actual value comes first and the expected value second, in the same order as the
        // federation checks.
        frequencyTestCollection.assertSameAndExpectActualHasUri(actual,expected, true);
    }

    @Test
    public void lookup0() throws Exception {
        Frequency expected = frequencyTestCollection.getByIndex(0);
        // The expected entry's own id is used as the lookup key, so the collection's ids must
        // match rows in the database.
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup1() throws Exception {
        final Frequency expected = frequencyTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup2() throws Exception {
        final Frequency expected = frequencyTestCollection.getByIndex(2);
        testLookup(expected, expected.getId());
    }
}
