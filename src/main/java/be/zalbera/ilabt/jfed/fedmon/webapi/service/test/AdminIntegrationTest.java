/*
 * Integration tests for the /admin/ endpoint, run over HTTP against a real Dropwizard application
 * that the class rule starts from the TESTING yml. Class setup installs a test time provider in
 * Clock and calls recreateDB. Before each test, a new Jersey client is built and refillDB is
 * called, so every test starts from the same rows. The tests PUT entries from AdminTestCollection,
 * then GET /admin/ and compare the result with the last entry sent.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;

import io.dropwizard.testing.junit.DropwizardAppRule;

import javax.ws.rs.client.Entity;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class AdminIntegrationTest {
    /**
     * The rule starts the application once for the whole class. The raw Class cast is needed to
     * pass the application class to the generic constructor.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>(
            (Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    protected static AdminTestCollection adminTestCollection;

    protected JerseyClient client;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * The rule comes in as a parameter, so this setup can run against any given rule. The plain
     * assert is only checked when the JVM runs with assertions enabled.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        Clock.set(new Clock.DefaultTestTimeProvider());

        assert(RULE != null);

        // The database handle is only used during setup and is closed at once. Each test opens its
        // own handle again in beforeMethod.
        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.recreateDB();
        testPostgresDB.close();

        adminTestCollection = new AdminTestCollection();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();
    }


    /**
     * refillDB runs before every test, so an update made by one test cannot leak into the next.
     */
    @Before
    public void beforeMethod() throws Exception {
        client = new JerseyClientBuilder().build();
        assert ( client != null);

        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.refillDB();
        testPostgresDB.close();
    }

    @After
    public void afterMethod() throws Exception {
        if (client != null) {
            client.close();
        }
    }

    public void testLookup(Admin expected) throws Exception {
        Admin actual = doLookup();

        checkLookup(expected, actual);
    }

    public Admin doLookup() throws Exception {
        assert ( client != null);

        // The port comes from the running rule, so the URL follows whatever local port the
        // application got.
        final JerseyWebTarget query = client.target(String.format("http://localhost:%d/admin/", RULE.getLocalPort()));

        final Admin actual = query.request().get(Admin.class);
        System.out.println("Got result Admin: " + actual);

        return actual;
    }

    public void doUpdate(Admin admin) throws Exception {
        assert ( client != null);
        final JerseyWebTarget query = client.target(String.format("http://localhost:%d/admin/", RULE.getLocalPort()));
        // The response of the PUT is not read, so a failed update only shows up in the lookup that
        // follows it.
        query.request().put(Entity.json(admin));
    }

    public void checkLookup(Admin expected, Admin actual) {
        // assertSameDetails takes the actual value first and the expected value second.
        adminTestCollection.assertSameDetails(actual,expected);
    }

    @Test
    public void lookup0() throws Exception {
        Admin expected = adminTestCollection.getByIndex(0);
        testLookup(expected);
    }

    @Test
    public void update0() throws Exception {
        Admin expected = adminTestCollection.getByIndex(0);
        doUpdate(expected);
        testLookup(expected);
    }
    @Test
    public void update0b() throws Exception {
        // This test PUTs indices 1, 2 and then 0. The lookup must then return index 0, which
        // checks that the last PUT replaces the earlier ones.
        doUpdate(adminTestCollection.getByIndex(1)); // set 1
        doUpdate(adminTestCollection.getByIndex(2)); // set 2
        Admin expected = adminTestCollection.getByIndex(0);
        doUpdate(expected);
        testLookup(expected);
    }

    @Test
    public void update1() throws Exception {
        Admin expected = adminTestCollection.getByIndex(1);
        doUpdate(expected);
        testLookup(expected);
    }

    @Test
    public void update2() throws Exception {
        Admin expected = adminTestCollection.getByIndex(2);
        doUpdate(expected);
        testLookup(expected);
    }
}
