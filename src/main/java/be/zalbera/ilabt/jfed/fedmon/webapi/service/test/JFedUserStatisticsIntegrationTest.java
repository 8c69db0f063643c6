/*
 * Integration test that starts the web API service on a local port from a testing YAML config and
 * calls its user statistics listing over HTTP. Before any test the clock is swapped for a test
 * time provider and the Postgres test database is recreated, and after all tests the clock is
 * reset. Each test opens its own Jersey client, and get1 first calls the GUI config endpoint so
 * that one usage stat exists before the listing is checked.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class JFedUserStatisticsIntegrationTest {

    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");


    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * Static and public with the rule as a parameter, so it works with any app rule; the database
     * handle is closed right after recreation.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> rule) throws Exception {
        Clock.set(new Clock.DefaultTestTimeProvider());
        assert rule != null;
        final FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(rule);
        testPostgresDB.recreateDB();
        testPostgresDB.close();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();
    }

    protected JerseyClient client;

    @Before
    public void beforeMethod() throws Exception {
        // A new client per test, closed in afterMethod, so no connection state carries over
        // between tests.
        client = new JerseyClientBuilder().build();
        assert client != null;
    }

    @After
    public void afterMethod() throws Exception {
        if (client != null) {
            client.close();
        }
    }

    public Response doLookupAll() throws Exception {
        assert client != null;
        JerseyWebTarget query = client.target(
                String.format("http://localhost:%d/jfed-user-statistics/", RULE.getLocalPort())
        );
        return query.request().get();
    }

    private void addDummyStat() {
        JerseyWebTarget query = client.target(
            String.format("http://localhost:%d/guiconfig", RULE.getLocalPort())
        );
        final UserInfo userInfo = new UserInfoTestCollection().getByIndex(0);
        final Map<String, Object> queryParameters = userInfo.getQueryParameters();
        for (Map.Entry<String, Object> e : queryParameters.entrySet()) {
            // queryParam returns a new target rather than changing this one, so the result must be
            // reassigned on each pass.
            query = query.queryParam(e.getKey(), e.getValue());
        }
        // Asking for a typed entity makes the call throw if the service answers with a non-success
        // status, so a failed stat recording fails the test.
        query.request().get(JFedExperimenterGuiConfig.class); // this call will record the stat
    }

    @Test
    public void get0() throws Exception {
        Response r = doLookupAll();
        MatcherAssert.assertThat(r.getStatus(), Matchers.is(200));
        r.close();
    }

    @Test
    public void get1() throws Exception {
        addDummyStat();

        Response r = doLookupAll();
        MatcherAssert.assertThat(r.getStatus(), Matchers.is(200));
        r.close();
    }


}
