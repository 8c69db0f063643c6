/*
 * Runs the web API application through DropwizardAppRule with the testing YAML, against a freshly
 * recreated Postgres database. Each test sends a GET to /guiconfig carrying one UserInfo's query
 * parameters. It then compares the reply with the expected config at the same index, minus its
 * user. The test clock is set before any test and reset after all of them. Each test method gets
 * its own Jersey client, closed afterwards.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.Map;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class JFedExperimenterGuiConfigIntegrationTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<FedmonWebApiServiceConfiguration>(
            FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    /**
     * Shared by all tests and filled only by setUp, so it must run before any lookup.
     */
    protected static JFedExperimenterGuiConfigTestCollection jFedExperimenterGuiConfigTestCollection;
    protected static UserInfoTestCollection userInfoTestCollection;

    protected JerseyClient client;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * The overload takes the rule as a parameter so another rule instance can reuse the same
     * preparation.
     */
    public static void setUp(final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        // Pins time to the test provider; tearDown resets it so later test classes see the normal
        // clock.
        Clock.set(new Clock.DefaultTestTimeProvider());

        assert RULE!=null;
        //recreate clean postgres DB
        final FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.recreateDB();
        testPostgresDB.close();

        jFedExperimenterGuiConfigTestCollection = new JFedExperimenterGuiConfigTestCollection();
        userInfoTestCollection = new UserInfoTestCollection();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();
    }

    @Before
    public void beforeMethod() throws Exception {
        client = new JerseyClientBuilder().build();
        assert client!=null;
    }

    @After
    public void afterMethod() throws Exception {
        // The null check covers a failed beforeMethod; nulling the field stops a closed client
        // being reused.
        if (client != null) {
            client.close();
            client = null;
        }
    }

    public void testLookup(final UserInfo userInfo, final JFedExperimenterGuiConfig expected) throws Exception {
        final JFedExperimenterGuiConfig actual = doLookup(userInfo);
        checkLookup(expected, actual);
    }

    public JFedExperimenterGuiConfig doLookup(final UserInfo userInfo) throws Exception {
        assert client != null;

        // The port comes from the rule, so the request reaches the port the test app listens on.
        JerseyWebTarget query = client.target(String.format("http://localhost:%d/guiconfig", RULE.getLocalPort()));
        final Map<String,Object> queryParameters = userInfo.getQueryParameters();
        for(Map.Entry<String,Object> e:queryParameters.entrySet()) {
            // JAX-RS targets are immutable and queryParam returns a new one, so the result must be
            // reassigned or the parameter is lost.
            query=query.queryParam(e.getKey(), e.getValue());
        }
        final JFedExperimenterGuiConfig actual = query.request()
                .get(JFedExperimenterGuiConfig.class);

        System.out.println("Got result JFedExperimenterGuiConfig: "+actual);
        return actual;
    }

    public void checkLookup(final JFedExperimenterGuiConfig expected, final JFedExperimenterGuiConfig actual) {
        jFedExperimenterGuiConfigTestCollection.assertSame(actual, expected, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.IGNORE_URI);
    }

    /**
     * The copy clears only the user; the lookup tests expect the reply to carry no user.
     */
    private JFedExperimenterGuiConfig removeUser(JFedExperimenterGuiConfig orig) {
        final JFedExperimenterGuiConfigBuilder b = new JFedExperimenterGuiConfigBuilder(orig);
        b.setUser(null);
        return b.create();
    }

    @Test
    public void lookup0() throws Exception {
        // User index 0 pairs with config index 0, the one built from testA; lookup1 pairs index 1
        // the same way.
        final UserInfo userInfo = userInfoTestCollection.getByIndex(0);
        final JFedExperimenterGuiConfig expected = removeUser(jFedExperimenterGuiConfigTestCollection.getByIndex(0));
        testLookup(userInfo, expected);
    }

    @Test
    public void lookup1() throws Exception {
        final UserInfo userInfo = userInfoTestCollection.getByIndex(1);
        final JFedExperimenterGuiConfig expected = removeUser(jFedExperimenterGuiConfigTestCollection.getByIndex(1));
        testLookup(userInfo, expected);
    }
}
