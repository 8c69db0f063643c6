/*
 * Runs the Fedmon web API in-process and checks GET lookups of three frequencies against
 * FrequencyTestCollection. The database is recreated once in setUp and the helper is closed right
 * away; since the tests only read, no refill or cache invalidation runs between them. Each test
 * builds its own Jersey client, which afterMethod closes.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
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

/**
 * This test uses an in-process dropwizard server for a full in-process integration test.
 *
 * It needs a postgres database.
 */
public class FrequencyIntegrationTest {
    /**
     * Starts the application before the first test and stops it after the last; its port is used
     * to build each lookup URL.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>(
            FedmonWebApiServiceApplication.class,
            "../fedmon-webapi-service-TESTING.yml"
    );

    protected static FrequencyTestCollection frequencyTestCollection;

    protected JerseyClient client;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }
    /**
     * Same pattern as the federation test: the no-argument setUp passes this class's RULE, and
     * this overload accepts any rule for the same configuration type.
     */
    public static void setUp(final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        Clock.set(new Clock.DefaultTestTimeProvider());
        assert RULE != null;
        // The helper is used only to recreate the schema and is closed at once, so tearDown has
        // nothing to close.
        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.recreateDB();
        testPostgresDB.close();


        frequencyTestCollection = new FrequencyTestCollection();
    }
    @AfterClass
    public static void tearDown() throws Exception {
        // Restores the time source replaced by Clock.set in setUp.
        Clock.reset();
    }

    @Before
    public void beforeMethod() throws Exception {
        client = new JerseyClientBuilder().build();
        assert client != null;
    }

    @After
    public void afterMethod() throws Exception {
        // The field keeps the closed client until beforeMethod builds a new one.
        if (client != null) {
            client.close();
        }
    }

    // ============== Test GET /frequency/{id} ==================
    public void testLookup(Frequency expected, int id) throws Exception {
        Frequency actual = doLookup(id);
        checkLookup(expected, actual);
    }
    public Frequency doLookup(int id) throws Exception {
        assert client != null;

        // The int id is appended to the frequency path, so an id of 3 asks for frequency 3.
        JerseyWebTarget query = client.target(String.format("http://localhost:%d/frequency/" + id, RULE.getLocalPort()));

        Frequency actual = query.request().get(Frequency.class);

        System.out.println("Got result frequency: " + actual);
        return actual;
    }

    public void checkLookup(Frequency expected, Frequency actual) {
        frequencyTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
    }

    /**
     * Takes the first three fixtures in order and looks each one up by its own id.
     */
    @Test
    public void lookup0() throws Exception {
        Frequency expected = frequencyTestCollection.getByIndex(0);
        testLookup(expected, expected.getId());
    }
    @Test
    public void lookup1() throws Exception {
        Frequency expected = frequencyTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }
    @Test
    public void lookup2() throws Exception {
        Frequency expected = frequencyTestCollection.getByIndex(2);
        testLookup(expected, expected.getId());
    }

}
