/*
 * Integration tests for the server glimpse REST endpoints. A Dropwizard application is started
 * once per class from the testing YAML, and a test Postgres database is recreated once per class
 * and refilled before each test. Each test gets a fresh Jersey client that calls the application
 * over localhost. Helpers come in pairs: doSearch and doLookup issue GET requests, while
 * checkSearch and checkLookup compare the results against fixtures from
 * ServerGlimpseTestCollection; other helpers send PUT, POST and DELETE requests. The clock,
 * database, fixture collections and usedRule are static and shared by every test, so setUp(rule)
 * must run before beforeMethod.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.util.jsonld.test.CommonTest.ComparePrecision;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

@SuppressWarnings("JavadocReference")
public class ServerGlimpseIntegrationTest {

    @ClassRule
    public final static DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");


    /**
     * Fixture collections built once per class in setUp. They are read by tests, but only the
     * database is refilled between tests.
     */
    protected static ServerGlimpseTestCollection serverGlimpseTestCollection;
    protected static ServerTestCollection serverTestCollection;

    /**
     * Per-test HTTP client. It is created in beforeMethod and closed in afterMethod, so no
     * connection state carries between tests.
     */
    protected JerseyClient client;
    /**
     * Handle on the test database, created in setUp and closed in tearDown. It is recreated once
     * per class and refilled before every test.
     */
    private static FedmonTestPostgresDB testPostgresDB;


    /**
     * Rule whose running application is used in beforeMethod to reach the shared cache.
     * setUp(rule) assigns it, which lets a subclass supply its own rule.
     */
    public static DropwizardAppRule<FedmonWebApiServiceConfiguration> usedRule;

    /**
     * To be able to use this in sub-classes, where we want to use different DropwizardAppRule,
     * but don't have static ClassRule
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        // Installs the test time provider before the database and fixtures are built, so code run
        // from here on reads the test clock. tearDown undoes this with Clock.reset.
        Clock.set(new Clock.DefaultTestTimeProvider());

        // Only checked when the JVM runs with assertions enabled (-ea); otherwise a null rule
        // fails later, inside FedmonTestPostgresDB.
        assert RULE != null;

        ServerGlimpseIntegrationTest.usedRule = RULE;

        // The schema is rebuilt once per class here, while beforeMethod only refills the data.
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.recreateDB();

        // Built after the database is recreated, so the expected objects match what refillDB
        // loads.
        serverGlimpseTestCollection = new ServerGlimpseTestCollection();
        serverTestCollection = new ServerTestCollection();
    }


    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }



    /**
     * Restores the real clock so later test classes in the same JVM do not inherit the test time
     * provider.
     */
    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();
        assert testPostgresDB != null;
        testPostgresDB.close();
    }


    @Before
    public void beforeMethod() throws Exception {
        // A new client per test. afterMethod closes it, and every helper below assumes it is set.
        client = new JerseyClientBuilder().build();
        assert  client != null;
        assert testPostgresDB != null;
        // Reloads the fixture rows, so changes from an earlier test (upserts, maintenance edits)
        // do not leak into this one.
        testPostgresDB.refillDB();


        // Clears the application's shared resource cache after the refill; otherwise responses
        // could reflect data cached before the database was reset.
        FedmonWebApiServiceApplication app = usedRule.getApplication();
        app.getSharedResourceCache().invalidateFull();
    }

    @After
    public void afterMethod() throws Exception {
        // Guarded because beforeMethod may have failed before the client was assigned.
        if (client != null) {
            client.close();
        }
    }





    /**
     * Runs a full search and checks it against the expected list. It returns the actual list so
     * callers can inspect it further.
     */
    public List<ServerGlimpse> testSearch(List<ServerGlimpse> expected) throws Exception {
        List<ServerGlimpse> actual = doSearch();
        checkSearch(expected, actual);
        return actual;
    }

    public List<ServerGlimpse> doSearch() throws Exception {
        assert  client != null;

        // The port comes from RULE, the rule the application started on, so requests go to the
        // running test server.
        final JerseyWebTarget query = client
                .target(String.format("http://localhost:%d/serverglimpse/", RULE.getLocalPort()));

        // The anonymous GenericType subclass keeps the List<ServerGlimpse> element type at
        // runtime, which lets Jersey deserialize the JSON array into ServerGlimpse objects.
        final List<ServerGlimpse> actual = query.request()
                .accept(MediaType.APPLICATION_JSON_TYPE)
                .get(new GenericType<List<ServerGlimpse>>() {});

        System.out.println("Got " + actual.size() + " serverGlimpses. Server ID's: " + actual.stream().map(ServerGlimpse::getServerId).collect(Collectors.toList()));
        return actual;
    }


    /**
     * The size check comes first; after that, each expected glimpse is found in the actual list by
     * server id, so the order the server returns them in does not matter.
     */
    public void checkSearch(List<ServerGlimpse> expected, List<ServerGlimpse> actual) {
        assertThat(actual, hasSize(expected.size()));

        for (ServerGlimpse ex: expected) {
            assert  ex.getServerId() != null;
            // A null result means no glimpse in the actual list has this server id, which the next
            // assertion reports with that id.
            ServerGlimpse ac = serverGlimpseTestCollection.getByServerId(actual, ex.getServerId());

            assertThat("Expected serverId "+ex.getServerId()+" not found in result", ac, is(notNullValue()));

            // Actual comes first and expected second, the same order checkLookup uses. The two
            // precision values are passed through to the collection's comparison.
            serverGlimpseTestCollection.assertSame(ac, ex, ComparePrecision.FULL, ComparePrecision.ID_ONLY);
        }
    }



    /**
     * GETs one glimpse by server id and compares it to the expected fixture.
     */
    public void testLookup(ServerGlimpse expected, Integer serverId) throws Exception {
        final ServerGlimpse actual = doLookup(serverId);
        checkLookup(expected, actual);
    }

    public ServerGlimpse doLookup(Integer serverId) throws Exception {
        assert  client != null;

        // The server id is concatenated into the format string before formatting, so a null id
        // yields the path segment "null".
        final JerseyWebTarget query = client
                .target(String.format("http://localhost:%d/serverglimpse/"+serverId, RULE.getLocalPort()));

        // Unlike doSearch, no Accept header is set here. The response type is given as a class, so
        // a non-success status throws instead of returning.
        final ServerGlimpse actual = query.request()
                .get(ServerGlimpse.class);

        System.out.println("Got result ServerGlimpse. len="+actual);
        return actual;
    }



    /**
     * Compares with the same precisions as checkSearch, so a lookup and a search of the same
     * server are judged alike.
     */
    public void checkLookup(ServerGlimpse expected, ServerGlimpse actual) {
        serverGlimpseTestCollection.assertSame(actual, expected,
                ComparePrecision.FULL, ComparePrecision.ID_ONLY);
    }





    /**
     * Looks up the fixture at index 0 by its own server id.
     */
    @Test
    public void lookup0() throws Exception {
        ServerGlimpse expected = serverGlimpseTestCollection.getByIndex(0);
        testLookup(expected, expected.getServerId());
    }


    /**
     * Same as lookup0 but for the fixture at index 1, so at least two fixtures are needed.
     */
    @Test
    public void lookup1() throws Exception {
        ServerGlimpse expected = serverGlimpseTestCollection.getByIndex(1);
        testLookup(expected, expected.getServerId());
    }



    /**
     * Expects the endpoint to return exactly the fixture set, no more and no fewer entries.
     */
    @Test
    public void searchAll() throws Exception {
        List<ServerGlimpse> expected = serverGlimpseTestCollection.getAll();
        testSearch(expected);
    }






    /**
     * POSTs one maintenance entry to the server's maintenance path. It returns true only for 201
     * Created; any other status gives false rather than an exception.
     */
    public boolean addMaintenanceCall(Integer serverId, MaintenanceInfo maintenanceInfo) throws Exception {
        WebTarget w = client.target(String.format("http://localhost:%d/serverglimpse/" + serverId + "/maintenance/", RULE.getLocalPort()));

        Entity<MaintenanceInfo> entity = Entity.entity(maintenanceInfo, MediaType.APPLICATION_JSON_TYPE);

        Response res = w.request().post(entity);
        int status = res.getStatus();
        // The response is closed before returning to release the connection, since its body is
        // never read.
        res.close();

        return status == Response.Status.CREATED.getStatusCode();
    }


    /**
     * PUTs a whole list that replaces the server's maintenance entries. Success is defined as 204
     * No Content; any other status returns false.
     */
    public boolean replaceMaintenanceCall(Integer serverId, List<MaintenanceInfo> maintenanceInfos) throws Exception {
        WebTarget w = client.target(String.format("http://localhost:%d/serverglimpse/" + serverId + "/maintenance/", RULE.getLocalPort()));

        Entity<List<MaintenanceInfo>> entity = Entity.entity(maintenanceInfos, MediaType.APPLICATION_JSON_TYPE);

        Response res = w.request().put(entity);
        int status = res.getStatus();
        res.close();

        return status == Response.Status.NO_CONTENT.getStatusCode();
    }


    /**
     * PUTs the glimpse to its own id path and returns the body the server sends back. With a
     * response type given, a non-success status makes Jersey throw rather than return.
     */
    public ServerGlimpse upsertServerGlimpseCall(ServerGlimpse serverGlimpse) throws Exception {

        assert serverGlimpse.getServerId() != null;

        WebTarget w = client.target(String.format("http://localhost:%d/serverglimpse/" + serverGlimpse.getServerId(), RULE.getLocalPort()));

        Entity<ServerGlimpse> entity = Entity.entity(serverGlimpse, MediaType.APPLICATION_JSON_TYPE);

        return w.request().put(entity, ServerGlimpse.class);
    }

    /**
     * Sends a DELETE for the given id. The response status is neither checked nor returned.
     */
    public void deleteServerGlimpseCall(String id) throws Exception {
        client.target(String.format("http://localhost:%d/serverglimpse/%s", RULE.getLocalPort(), id))
                .request()
                .delete();
    }



    /**
     * Upsert with new advertisement and health sections, while reputation and maintenance keep
     * their stored values. createExtra must return a glimpse whose server id already exists in the
     * fixtures, because the original is looked up by that id.
     */
    @Test
    public void testUpsertUpdate1() throws Exception {
        boolean changeAdvertisement = true;
        boolean changeHealth = true;
        boolean changeReputation = false;
        boolean changeMaintenance = false;

        ServerGlimpse updateServerGlimpse = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

        // Snapshot of the original, taken from the fixtures rather than the server, so it reflects
        // the state refillDB loaded.
        ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(updateServerGlimpse.getServerId());

        upsertServerGlimpseCall(updateServerGlimpse);

        // Expected = the sent glimpse, with each section whose flag is false replaced by the
        // original's value. The assertion therefore requires that the upsert left those sections
        // as stored.
        ServerGlimpseBuilder expectedBuilder = new ServerGlimpseBuilder(updateServerGlimpse);
        if (changeAdvertisement == false)
            expectedBuilder.setAdvertisementInfo(origBeforeUpdate.getAdvertisementInfo());
        if (changeHealth == false)
            expectedBuilder.setHealthInfo(origBeforeUpdate.getHealthInfo());
        if (changeReputation == false)
            expectedBuilder.setReputation(origBeforeUpdate.getReputation());
        if (changeMaintenance == false)
            expectedBuilder.setMaintenance(origBeforeUpdate.getMaintenance());
        ServerGlimpse expectedServerGlimpse = expectedBuilder.create();


        // Looks the glimpse up again instead of trusting the upsert's returned body, so what is
        // checked is the persisted state.
        ServerGlimpse lookedUpServerGlimpse = doLookup(updateServerGlimpse.getServerId());

        serverGlimpseTestCollection.assertSame(lookedUpServerGlimpse, expectedServerGlimpse,
                ComparePrecision.FULL,
                ComparePrecision.ID_ONLY);
    }


    /**
     * Only advertisement changes. With these flags, expected takes health, reputation and
     * maintenance from the original.
     */
    @Test
    public void testUpsertUpdate2() throws Exception {
        boolean changeAdvertisement = true;
        boolean changeHealth = false;
        boolean changeReputation = false;
        boolean changeMaintenance = false;

        ServerGlimpse updateServerGlimpse = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

        ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(updateServerGlimpse.getServerId());

        upsertServerGlimpseCall(updateServerGlimpse);

        ServerGlimpseBuilder expectedBuilder = new ServerGlimpseBuilder(updateServerGlimpse);
        if (changeAdvertisement == false)
            expectedBuilder.setAdvertisementInfo(origBeforeUpdate.getAdvertisementInfo());
        if (changeHealth == false)
            expectedBuilder.setHealthInfo(origBeforeUpdate.getHealthInfo());
        if (changeReputation == false)
            expectedBuilder.setReputation(origBeforeUpdate.getReputation());
        if (changeMaintenance == false)
            expectedBuilder.setMaintenance(origBeforeUpdate.getMaintenance());
        ServerGlimpse expectedServerGlimpse = expectedBuilder.create();


        ServerGlimpse lookedUpServerGlimpse = doLookup(updateServerGlimpse.getServerId());

        serverGlimpseTestCollection.assertSame(lookedUpServerGlimpse, expectedServerGlimpse,
                ComparePrecision.FULL,
                ComparePrecision.ID_ONLY);
    }



    /**
     * Only health changes. Expected keeps the original advertisement, reputation and maintenance.
     */
    @Test
    public void testUpsertUpdate3() throws Exception {
        boolean changeAdvertisement = false;
        boolean changeHealth = true;
        boolean changeReputation = false;
        boolean changeMaintenance = false;

        ServerGlimpse updateServerGlimpse = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

        ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(updateServerGlimpse.getServerId());

        upsertServerGlimpseCall(updateServerGlimpse);

        ServerGlimpseBuilder expectedBuilder = new ServerGlimpseBuilder(updateServerGlimpse);
        if (changeAdvertisement == false)
            expectedBuilder.setAdvertisementInfo(origBeforeUpdate.getAdvertisementInfo());
        if (changeHealth == false)
            expectedBuilder.setHealthInfo(origBeforeUpdate.getHealthInfo());
        if (changeReputation == false)
            expectedBuilder.setReputation(origBeforeUpdate.getReputation());
        if (changeMaintenance == false)
            expectedBuilder.setMaintenance(origBeforeUpdate.getMaintenance());
        ServerGlimpse expectedServerGlimpse = expectedBuilder.create();


        ServerGlimpse lookedUpServerGlimpse = doLookup(updateServerGlimpse.getServerId());

        serverGlimpseTestCollection.assertSame(lookedUpServerGlimpse, expectedServerGlimpse,
                ComparePrecision.FULL,
                ComparePrecision.ID_ONLY);
    }


    /**
     * No section is flagged as changed. All four sections of the expected glimpse come from the
     * original, so the upsert must leave them all unchanged.
     */
    @Test
    public void testUpsertUpdate4() throws Exception {
        boolean changeAdvertisement = false;
        boolean changeHealth = false;
        boolean changeReputation = false;
        boolean changeMaintenance = false;

        ServerGlimpse updateServerGlimpse = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

        ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(updateServerGlimpse.getServerId());

        upsertServerGlimpseCall(updateServerGlimpse);

        ServerGlimpseBuilder expectedBuilder = new ServerGlimpseBuilder(updateServerGlimpse);
        if (changeAdvertisement == false)
            expectedBuilder.setAdvertisementInfo(origBeforeUpdate.getAdvertisementInfo());
        if (changeHealth == false)
            expectedBuilder.setHealthInfo(origBeforeUpdate.getHealthInfo());
        if (changeReputation == false)
            expectedBuilder.setReputation(origBeforeUpdate.getReputation());
        if (changeMaintenance == false)
            expectedBuilder.setMaintenance(origBeforeUpdate.getMaintenance());
        ServerGlimpse expectedServerGlimpse = expectedBuilder.create();


        ServerGlimpse lookedUpServerGlimpse = doLookup(updateServerGlimpse.getServerId());

        serverGlimpseTestCollection.assertSame(lookedUpServerGlimpse, expectedServerGlimpse,
                ComparePrecision.FULL,
                ComparePrecision.ID_ONLY);
    }





    /**
     * Reputation and maintenance change, while advertisement and health are restored from the
     * original.
     */
    @Test
    public void testUpsertUpdate5() throws Exception {
        boolean changeAdvertisement = false;
        boolean changeHealth = false;
        boolean changeReputation = true;
        boolean changeMaintenance = true;

        ServerGlimpse updateServerGlimpse = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

        ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(updateServerGlimpse.getServerId());

        upsertServerGlimpseCall(updateServerGlimpse);

        ServerGlimpseBuilder expectedBuilder = new ServerGlimpseBuilder(updateServerGlimpse);
        if (changeAdvertisement == false)
            expectedBuilder.setAdvertisementInfo(origBeforeUpdate.getAdvertisementInfo());
        if (changeHealth == false)
            expectedBuilder.setHealthInfo(origBeforeUpdate.getHealthInfo());
        if (changeReputation == false)
            expectedBuilder.setReputation(origBeforeUpdate.getReputation());
        if (changeMaintenance == false)
            expectedBuilder.setMaintenance(origBeforeUpdate.getMaintenance());
        ServerGlimpse expectedServerGlimpse = expectedBuilder.create();


        ServerGlimpse lookedUpServerGlimpse = doLookup(updateServerGlimpse.getServerId());

        serverGlimpseTestCollection.assertSame(lookedUpServerGlimpse, expectedServerGlimpse,
                ComparePrecision.FULL,
                ComparePrecision.ID_ONLY);
    }



    /**
     * Every flag is true, so no branch runs and the expected glimpse is exactly the one sent.
     */
    @Test
    public void testUpsertUpdate6() throws Exception {
        boolean changeAdvertisement = true;
        boolean changeHealth = true;
        boolean changeReputation = true;
        boolean changeMaintenance = true;

        ServerGlimpse updateServerGlimpse = serverGlimpseTestCollection.createExtra(changeAdvertisement, changeHealth, changeReputation, changeMaintenance);

        ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(updateServerGlimpse.getServerId());

        upsertServerGlimpseCall(updateServerGlimpse);

        ServerGlimpseBuilder expectedBuilder = new ServerGlimpseBuilder(updateServerGlimpse);
        if (changeAdvertisement == false)
            expectedBuilder.setAdvertisementInfo(origBeforeUpdate.getAdvertisementInfo());
        if (changeHealth == false)
            expectedBuilder.setHealthInfo(origBeforeUpdate.getHealthInfo());
        if (changeReputation == false)
            expectedBuilder.setReputation(origBeforeUpdate.getReputation());
        if (changeMaintenance == false)
            expectedBuilder.setMaintenance(origBeforeUpdate.getMaintenance());
        ServerGlimpse expectedServerGlimpse = expectedBuilder.create();


        ServerGlimpse lookedUpServerGlimpse = doLookup(updateServerGlimpse.getServerId());

        serverGlimpseTestCollection.assertSame(lookedUpServerGlimpse, expectedServerGlimpse,
                ComparePrecision.FULL,
                ComparePrecision.ID_ONLY);
    }

    /**
     * Server 100 must have exactly two maintenance entries in the fixtures. After the POST, the
     * list should hold three, with the new entry last.
     */
    @Test
    public void testAddMaintenance() throws Exception {
        int serverId = 100;
        ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(serverId);

        // A copy, so that adding to the expected list below does not change the fixture's own
        // list.
        List<MaintenanceInfo> origMaintenances = new ArrayList<>(origBeforeUpdate.getMaintenance());
        assert origMaintenances.size() == 2;

        // Each Timestamp is built from the millisecond value of a parsed RFC 3339 string, so the
        // entry is fixed and independent of the test clock.
        MaintenanceInfo target = new MaintenanceInfo(
                new Timestamp(RFC3339Util.rfc3339StringToDate("2040-02-18T11:00:00Z").getTime()),
                new Timestamp(RFC3339Util.rfc3339StringToDate("2040-02-20T12:00:11Z").getTime()),
                new Timestamp(RFC3339Util.rfc3339StringToDate("2040-02-20T13:15:30Z").getTime()),
                "Added Maintenance",
                false
        );

        // Expected order is the two originals followed by the new entry. The equalTo check at the
        // end compares lists element by element in order.
        List<MaintenanceInfo> expectedMaintenances = new ArrayList<>(origMaintenances);
        expectedMaintenances.add(target);

        boolean success = addMaintenanceCall(serverId, target);

        Assert.assertTrue(success);

        ServerGlimpse actualServerGlimpse = doLookup(serverId);
        assertThat(actualServerGlimpse, is(notNullValue()));

        List<MaintenanceInfo> updatedMaintenances = actualServerGlimpse.getMaintenance();
        assertThat(updatedMaintenances, is(notNullValue()));
        // List equality here is order-sensitive and uses MaintenanceInfo.equals, so the server
        // must return entries in this order with the same field values.
        assertThat(updatedMaintenances, is(equalTo(expectedMaintenances)));
    }

    /**
     * Replaces server 100's two entries with [new entry, first original], so the second original
     * must disappear and the sent order must come back.
     */
    @Test
    public void testReplaceMaintenance1() throws Exception {
        int serverId = 100;
        ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(serverId);

        List<MaintenanceInfo> origMaintenances = new ArrayList<>(origBeforeUpdate.getMaintenance());
        assert origMaintenances.size() == 2;

        MaintenanceInfo target = new MaintenanceInfo(
                new Timestamp(RFC3339Util.rfc3339StringToDate("2040-02-18T11:00:00Z").getTime()),
                new Timestamp(RFC3339Util.rfc3339StringToDate("2040-02-20T12:00:11Z").getTime()),
                new Timestamp(RFC3339Util.rfc3339StringToDate("2040-02-20T13:15:30Z").getTime()),
                "Added Maintenance",
                false
        );

        // Arrays.asList gives a fixed-size view; a separate ArrayList copy is what gets sent, so
        // the expected list stays apart from the request entity.
        List<MaintenanceInfo> expectedMaintenances = Arrays.asList(target, origMaintenances.get(0));

        boolean success = replaceMaintenanceCall(serverId, new ArrayList<>(expectedMaintenances));

        Assert.assertTrue(success);

        ServerGlimpse actualServerGlimpse = doLookup(serverId);
        assertThat(actualServerGlimpse, is(notNullValue()));

        List<MaintenanceInfo> updatedMaintenances = actualServerGlimpse.getMaintenance();
        assertThat(updatedMaintenances, is(notNullValue()));
        assertThat(updatedMaintenances, is(equalTo(expectedMaintenances)));
    }


    /**
     * Replaces the two entries with just the second original. The lookup must return exactly that
     * one-element list.
     */
    @Test
    public void testReplaceMaintenance2() throws Exception {
        int serverId = 100;
        ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(serverId);

        List<MaintenanceInfo> origMaintenances = new ArrayList<>(origBeforeUpdate.getMaintenance());
        assert origMaintenances.size() == 2;

        MaintenanceInfo target = new MaintenanceInfo(
                new Timestamp(RFC3339Util.rfc3339StringToDate("2040-02-18T11:00:00Z").getTime()),
                new Timestamp(RFC3339Util.rfc3339StringToDate("2040-02-20T12:00:11Z").getTime()),
                new Timestamp(RFC3339Util.rfc3339StringToDate("2040-02-20T13:15:30Z").getTime()),
                "Added Maintenance",
                false
        );

        // Only the entry at index 1 is kept, so a matching result also shows the entry at index 0
        // was removed.
        List<MaintenanceInfo> expectedMaintenances = Collections.singletonList(origMaintenances.get(1));

        boolean success = replaceMaintenanceCall(serverId, new ArrayList<>(expectedMaintenances));

        Assert.assertTrue(success);

        ServerGlimpse actualServerGlimpse = doLookup(serverId);
        assertThat(actualServerGlimpse, is(notNullValue()));

        List<MaintenanceInfo> updatedMaintenances = actualServerGlimpse.getMaintenance();
        assertThat(updatedMaintenances, is(notNullValue()));
        assertThat(updatedMaintenances, is(equalTo(expectedMaintenances)));
    }


    /**
     * Replaces the entries with an empty list. The lookup must return an empty list, not null,
     * because of the notNullValue assertion.
     */
    @Test
    public void testReplaceMaintenance3() throws Exception {
        int serverId = 100;
        ServerGlimpse origBeforeUpdate = serverGlimpseTestCollection.getByServerId(serverId);

        List<MaintenanceInfo> origMaintenances = new ArrayList<>(origBeforeUpdate.getMaintenance());
        assert origMaintenances.size() == 2;

        MaintenanceInfo target = new MaintenanceInfo(
                new Timestamp(RFC3339Util.rfc3339StringToDate("2040-02-18T11:00:00Z").getTime()),
                new Timestamp(RFC3339Util.rfc3339StringToDate("2040-02-20T12:00:11Z").getTime()),
                new Timestamp(RFC3339Util.rfc3339StringToDate("2040-02-20T13:15:30Z").getTime()),
                "Added Maintenance",
                false
        );

        // An empty immutable list, copied into an ArrayList before sending so the PUT body is an
        // empty JSON array.
        List<MaintenanceInfo> expectedMaintenances = Collections.emptyList();

        boolean success = replaceMaintenanceCall(serverId, new ArrayList<>(expectedMaintenances));

        Assert.assertTrue(success);

        ServerGlimpse actualServerGlimpse = doLookup(serverId);
        assertThat(actualServerGlimpse, is(notNullValue()));

        List<MaintenanceInfo> updatedMaintenances = actualServerGlimpse.getMaintenance();
        assertThat(updatedMaintenances, is(notNullValue()));
        assertThat(updatedMaintenances, is(equalTo(expectedMaintenances)));
    }
}
