/*
 * Runs the web-service application in-process through a Dropwizard class rule and drives its
 * testbed HTTP endpoints with a Jersey client, checking each response against expected data held
 * in static test collections. The class-level setup installs a test clock, recreates the Postgres
 * test database and builds the collections once. Before every test the database is refilled, the
 * application's shared resource cache is emptied and a new client is opened, so changes made by
 * one test do not leak into the next. Helper methods come in pairs: a do-or-call method sends one
 * request, and a check method compares the result. Test methods combine them for lookup, search,
 * create, update, category and federation cases.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;
import io.dropwizard.testing.FixtureHelpers;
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
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

/**
 * Testbed integration test.
 * <p>
 * It starts the web-service app (using the Dropwizard test rule) with a test Postgres DB, and tests the web-service API.
 * <p>
 * This class is extensible so that subclasses can call {@link #setUp(DropwizardAppRule)}.
 * This allows custom {@link FedmonWebApiServiceApplication} applications to be tested.
 */
public class TestbedIntegrationTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");
    /**
     * Dropwizard's preconfigured Jackson mapper. It is used only to read the JSON fixture into a
     * Testbed in the embedded-create tests.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * The expected data that the tests compare against the service. It is static, so every test
     * method in the class and in subclasses shares the one set built in setUp.
     */
    protected static TestbedCategoriesTestCollection testbedCategoriesTestCollection;
    protected static OrganisationTestCollection organisationTestCollection;
    protected static TestbedTestCollection testbedTestCollection;
    protected static ServerTestCollection serverTestCollection;
    protected static ServiceTestCollection serviceTestCollection;
    protected static FederationTestCollection federationTestCollection;

    /**
     * A new client is built for each test in beforeMethod and closed in afterMethod. The helpers
     * assert that it is non-null, so they can only be used while a test is running.
     */
    protected JerseyClient client;
    /**
     * Created and recreated once per class in setUp. It is refilled before each test and closed
     * and cleared in tearDown.
     */
    protected static FedmonTestPostgresDB testPostgresDB;


    /**
     * Holds the rule that setUp was given, so that beforeMethod reaches the cache of that
     * application rather than always the default one.
     */
    public static DropwizardAppRule<FedmonWebApiServiceConfiguration> usedRule;

    /**
     * Runs after RULE has started the application. It delegates to the overload with the default
     * rule.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * The order matters. The test clock is installed first, the rule is recorded for later cache
     * invalidation, and the database is recreated from scratch. Only then are the expected-data
     * collections built. The assert on the rule is checked only when the JVM runs with assertions
     * enabled.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        // Clock is global state. It stays replaced for the whole class and is put back by
        // Clock.reset in tearDown.
        Clock.set(new Clock.DefaultTestTimeProvider());
        assert RULE != null;
        usedRule = RULE;

        // One database helper serves the whole class. recreateDB runs once here, while refillDB
        // runs before every test.
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.recreateDB();

        // Built after the database has been recreated. They are plain objects and are not tied to
        // a particular test.
        testbedTestCollection = new TestbedTestCollection();
        testbedCategoriesTestCollection = new TestbedCategoriesTestCollection();
        organisationTestCollection = new OrganisationTestCollection();
        serverTestCollection = new ServerTestCollection();
        serviceTestCollection = new ServiceTestCollection();
        federationTestCollection = new FederationTestCollection();
    }

    /**
     * Resets the global clock so later test classes do not inherit the test time. It then closes
     * the database helper and clears the static reference, so a stale handle cannot be reused by a
     * following class.
     */
    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();

        assert testPostgresDB != null;
        testPostgresDB.close();
        testPostgresDB = null;
    }

    /**
     * Per-test preparation. A new client is built, the database is reset to its fixture contents,
     * and then the application's cache is emptied. The reset undoes anything an earlier insert,
     * update or category change wrote.
     */
    @Before
    public void beforeMethod() throws Exception {
        client = new JerseyClientBuilder().build();

        assert client != null;

        assert testPostgresDB != null;
        // This must come before the cache invalidation below. Otherwise the service could go on
        // serving data cached from the previous test's database state.
        testPostgresDB.refillDB();

        // drop cached resources so each test sees the refilled DB
        ((FedmonWebApiServiceApplication) usedRule.getApplication()).getSharedResourceCache().invalidateFull();
    }

    /**
     * The null check covers a beforeMethod that failed before the client was assigned. Clearing
     * the field makes the helpers' assertions fail if they are called outside a test.
     */
    @After
    public void afterMethod() throws Exception {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * Searches, checks that the result matches the expected list by id and content, and then
     * checks whether certificate chains were embedded. For each returned testbed, only the first
     * server is inspected. With embed true and an expected testbed that has servers, that server
     * must carry a certificate chain. With embed false or null it must have none. The result list
     * is returned so that callers can make further checks.
     */
    public List<Testbed> testSearch(List<Testbed> expected,
                                    String testbedIdArgString,
                                    String testbedCategoryArgString,
                                    String testbedGeniNameArgString,
                                    String testbedUrnArgString,
                                    Boolean embed) throws Exception {
        // Null filters are left out of the query. The embed value is passed as given, so null
        // means the server's default applies.
        List<Testbed> actual = doSearch(testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, embed);
        checkSearch(expected, actual);

        // the first server needs to have a certificate chain only if "embed" is true
        boolean mustEmbed = embed != null && embed;

        for (Testbed r : actual) {
            // checkSearch has already matched sizes and found every expected id. This lookup can
            // therefore only fail when the response holds an id that is not expected, for example
            // a duplicate that pushed out another testbed.
            Testbed e = expected.stream().filter(t -> t.getId().equals(r.getId())).findFirst().orElseThrow(() -> new AssertionError("did not find testbed"));

            if (mustEmbed) {
                if (e.getServers() == null || e.getServers().isEmpty()) {
                    // A testbed without servers cannot show embedding, so the check is skipped
                    // with a note on stdout instead of a failure.
                    System.out.println("embed test skipped");
                } else {
                    assertThat(r.getServers(), is(notNullValue()));
                    assertThat(r.getServers().get(0).getCertificateChain(), is(notNullValue()));
                    System.out.println("embed test passed");
                }
            } else {
                // With embed off, testbeds without servers need no check. For the others, the
                // first server must come back without a certificate chain.
                if (e.getServers() == null || e.getServers().isEmpty()) {
                    // no servers: OK
                } else {
                    assertThat(r.getServers(), is(notNullValue()));
                    assertThat(r.getServers().get(0).getCertificateChain(), is(nullValue()));
                }
            }
        }

        return actual;
    }

    /**
     * Searches testbeds. Each filter that is not null is passed as query parameter,
     * and may hold multiple values separated by comma.
     */
    public List<Testbed> doSearch(
            String testbedIdArgString,
            String testbedCategoryArgString,
            String testbedGeniNameArgString,
            String testbedUrnArgString,
            Boolean embed) throws Exception {
        assert client != null;

        // The base URL uses the port of the running application. The trailing slash is part of the
        // search path.
        JerseyWebTarget query = client.target(String.format("http://localhost:%d/testbed/", RULE.getLocalPort()));

        // Each filter is added only when it is non-null. An empty string is still sent, for
        // example as "id=", which search1b relies on to show that empty filters behave like absent
        // ones.
        if (testbedIdArgString != null)
            query = query.queryParam("id", testbedIdArgString);
        if (testbedCategoryArgString != null)
            query = query.queryParam("category", testbedCategoryArgString);
        if (testbedGeniNameArgString != null)
            query = query.queryParam("geni_name", testbedGeniNameArgString);
        if (testbedUrnArgString != null)
            query = query.queryParam("urn", testbedUrnArgString);
        // Sent only when the caller chose a value, so a null leaves the service's own default in
        // place.
        if (embed != null)
            query = query.queryParam("embed", embed);

        // full=true is added to every search, whatever filters are set.
        query = query.queryParam("full", true);

        // actual = list from service
        List<Testbed> actual = query
                .request()
                .accept(MediaType.APPLICATION_JSON)
                .get(new GenericType<List<Testbed>>() {
                });
        // Prints the returned ids so that a failing search can be diagnosed from the test output.
        System.out.println("Got " + actual.size() + " testbeds. Id's: " + actual.stream().map(Testbed::getId).collect(Collectors.toList()));

        return actual;
    }

    /**
     * Checks that the counts are equal and that every expected testbed appears by id with the same
     * content. Order is not checked, so expected [B, A] accepts a response of [A, B].
     */
    public void checkSearch(List<Testbed> expected, List<Testbed> actual) {
        assertThat(actual, hasSize(expected.size()));

        for (Testbed ex : expected) {
            // actual = testbed from service
            final Testbed ac = testbedTestCollection.searchListById(actual, ex.getId());
            assertThat("Expected id " + ex.getId() + " not found in result", ac, is(notNullValue()));
            testbedTestCollection.assertSameAndExpectActualHasUri(ac, ex, true);
        }
    }

    /**
     * @return answer XML from server
     */
    public String doGetTestbedsXml() throws Exception {
        assert client != null;

        JerseyWebTarget query = client.target(String.format("http://localhost:%d/testbed.xml", RULE.getLocalPort()));


        // actual = string from service
        String actual = query
                .request()
                .accept(MediaType.APPLICATION_XML)
                .get(new GenericType<String>() {
                });
        System.out.println("Got testbeds.xml. length=" + actual.length());

        return actual;
    }

    /**
     * A lookup without embedding, compared in the same way as a search result.
     */
    public void testLookup(
            Testbed expected,
            String id) throws Exception {
        Testbed actual = doLookup(id, false);
        checkLookup(expected, actual);
    }

    /**
     * The id is appended directly to the path. When embedded is true, the query string embed=true
     * is added. The typed get makes Jersey deserialize the body into a Testbed.
     */
    public Testbed doLookup(
            String id,
            boolean embedded) throws Exception {
        assert client != null;

        JerseyWebTarget query = client.target(String.format("http://localhost:%d/testbed/" + id + (embedded ? "?embed=true" : ""), RULE.getLocalPort()));

        // actual = Testbed from service
        Testbed actual = query
                .request()
                .get(Testbed.class);
        // Prints the testbed's string form, not a length.
        System.out.println("Got result Testbed. len=" + actual);

        return actual;
    }

    /**
     * The returned testbed must equal the expected one and carry a URI, which the locally built
     * expected object does not need to have.
     */
    public void checkLookup(Testbed expected, Testbed actual) {
        testbedTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
    }

    /**
     * Looks up the first fixture testbed by its own id. lookup1 and lookup2 do the same for
     * indexes 1 and 2.
     */
    @Test
    public void lookup0() throws Exception {
        Testbed expected = testbedTestCollection.getByIndex(0);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup1() throws Exception {
        Testbed expected = testbedTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup2() throws Exception {
        Testbed expected = testbedTestCollection.getByIndex(2);
        testLookup(expected, expected.getId());
    }

    /**
     * With no filters at all, the search must return every fixture testbed.
     */
    @Test
    public void search1() throws Exception {
        String testbedCategoryArgString = null;
        String testbedGeniNameArgString = null;
        String testbedIdArgString = null;
        String testbedUrnArgString = null;

        List<Testbed> expected = testbedTestCollection.getAll();

        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * Every filter is sent as an empty string. The expected result is still all testbeds, so an
     * empty filter has to match everything.
     */
    @Test
    public void search1b() throws Exception {
        String testbedCategoryArgString = "";
        String testbedGeniNameArgString = "";
        String testbedIdArgString = "";
        String testbedUrnArgString = "";

        List<Testbed> expected = testbedTestCollection.getAll();

        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * Category "one" matches only testbed A in the fixture data.
     */
    @Test
    public void search2() throws Exception {
        String testbedCategoryArgString = "one";
        String testbedGeniNameArgString = null;
        String testbedIdArgString = null;
        String testbedUrnArgString = null;

        List<Testbed> expected = testbedTestCollection.getByIds("A");

        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * Category "oneAndTwo" matches testbeds A and B.
     */
    @Test
    public void search3() throws Exception {
        String testbedCategoryArgString = "oneAndTwo";
        String testbedGeniNameArgString = null;
        String testbedIdArgString = null;
        String testbedUrnArgString = null;

        List<Testbed> expected = testbedTestCollection.getByIds("A", "B");
        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * getByIds() with no ids gives an empty expected list. checkSearch's hasSize(0) then requires
     * an empty response for the unused category "none".
     */
    @Test
    public void search4() throws Exception {
        String testbedCategoryArgString = "none";
        String testbedGeniNameArgString = null;
        String testbedIdArgString = null;
        String testbedUrnArgString = null;

        List<Testbed> expected = testbedTestCollection.getByIds();
        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * A single component manager URN selects exactly testbed A.
     */
    @Test
    public void search5() throws Exception {
        String testbedCategoryArgString = null;
        String testbedGeniNameArgString = null;
        String testbedIdArgString = null;
        String testbedUrnArgString = "urn:publicid:IDN+a.example.com+authority+cm";

        List<Testbed> expected = testbedTestCollection.getByIds("A");
        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * Two URNs separated by a comma select A and C. The second URN contains a colon in its host
     * part, which must survive being passed as a query value.
     */
    @Test
    public void search6() throws Exception {
        String testbedCategoryArgString = null;
        String testbedGeniNameArgString = null;
        String testbedIdArgString = null;
        String testbedUrnArgString = "urn:publicid:IDN+a.example.com+authority+cm,urn:publicid:IDN+c.example.com:cc+authority+cm";

        List<Testbed> expected = testbedTestCollection.getByIds("A", "C");
        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * The geni_name filter "ex-b" selects only testbed B.
     */
    @Test
    public void search7() throws Exception {
        String testbedCategoryArgString = null;
        String testbedGeniNameArgString = "ex-b";
        String testbedIdArgString = null;
        String testbedUrnArgString = null;

        List<Testbed> expected = testbedTestCollection.getByIds("B");
        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * The expected ids are listed as B, A on purpose. checkSearch matches by id, so the order of
     * the list does not matter.
     */
    @Test
    public void search8() throws Exception {
        String testbedCategoryArgString = null;
        String testbedGeniNameArgString = "ex-b,ex-a";
        String testbedIdArgString = null;
        String testbedUrnArgString = null;

        List<Testbed> expected = testbedTestCollection.getByIds("B", "A");

        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * A single id filter returns just that testbed.
     */
    @Test
    public void search9() throws Exception {
        String testbedCategoryArgString = null;
        String testbedGeniNameArgString = null;
        String testbedIdArgString = "A";
        String testbedUrnArgString = null;

        List<Testbed> expected = testbedTestCollection.getByIds("A");
        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * The same query as search3 but with embed=true. testSearch then requires a certificate chain
     * on the first server of A and B wherever they have servers.
     */
    @Test
    public void search3embed() throws Exception {
        String testbedCategoryArgString = "oneAndTwo";
        String testbedGeniNameArgString = null;
        String testbedIdArgString = null;
        String testbedUrnArgString = null;

        List<Testbed> expected = testbedTestCollection.getByIds("A", "B");
        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, true);
    }

    /**
     * Three comma-separated ids return all three testbeds.
     */
    @Test
    public void search9b() throws Exception {
        String testbedCategoryArgString = null;
        String testbedGeniNameArgString = null;
        String testbedIdArgString = "A,B,C";
        String testbedUrnArgString = null;

        List<Testbed> expected = testbedTestCollection.getByIds("A", "B", "C");
        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * All filters are combined, and the expected result is their intersection. The category gives
     * A,B, the geni names give A,B, the ids give A,B,C and the URNs give A,C, which leaves only A.
     */
    @Test
    public void search10() throws Exception {
        String testbedCategoryArgString = "oneAndTwo";
        String testbedGeniNameArgString = "ex-a,ex-b";
        String testbedIdArgString = "A,B,C";
        String testbedUrnArgString = "urn:publicid:IDN+a.example.com+authority+cm,urn:publicid:IDN+c.example.com:cc+authority+cm";

        List<Testbed> expected = testbedTestCollection.getByIds("A");
        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * The same as search10, except that the URNs now name A and B. The intersection becomes A,B.
     */
    @Test
    public void search10b() throws Exception {
        String testbedCategoryArgString = "oneAndTwo";
        String testbedGeniNameArgString = "ex-a,ex-b";
        String testbedIdArgString = "A,B,C";
        String testbedUrnArgString = "urn:publicid:IDN+a.example.com+authority+cm,urn:publicid:IDN+b.example.com+authority+cm";

        List<Testbed> expected = testbedTestCollection.getByIds("A", "B");
        testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, null);
    }

    /**
     * An unfiltered, embedded search compared in depth with a linked data set. Each testbed is
     * compared while ignoring URIs. The organisation is compared in its embedded-in-child
     * minimized form. Servers and services are compared position by position, so their order in
     * the response must match the original.
     */
    @Test
    public void searchAllEmbedded() throws Exception {
        String testbedCategoryArgString = null;
        String testbedGeniNameArgString = null;
        String testbedIdArgString = null;
        String testbedUrnArgString = null;

        LinkedTestbedDataTestCollection linkedTestbedDataTestCollection = new LinkedTestbedDataTestCollection(true, 0, "http://localhost:9000");

        List<Testbed> expected = linkedTestbedDataTestCollection.getTestbeds();

        // testSearch already checks sizes, ids and the first server's certificate chain. The loop
        // below adds the nested comparisons.
        List<Testbed> actual = testSearch(expected, testbedIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedUrnArgString, true);

        for (Testbed resTestbed : actual) {
            assertThat(resTestbed, is(notNullValue()));
            Testbed origTestbed = linkedTestbedDataTestCollection.getTestbedById(resTestbed.getId());
            assertThat(origTestbed, is(notNullValue()));
            testbedTestCollection.assertSameButIgnoreUri(resTestbed, origTestbed);

            if (origTestbed.getOrganisation() != null) {
                // The expected organisation is reduced to the form used when it is embedded in a
                // child. It is compared with URIs ignored and, for its own links, with id-only
                // precision.
                Organisation origOrganMin = OrganisationBuilder.minimize(Minimization.FULL_FOR_EMBEDDING_IN_CHILD, origTestbed.getOrganisation());
                organisationTestCollection.assertSame(resTestbed.getOrganisation(), origOrganMin, CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.ID_ONLY);
            } else {
                assertThat(resTestbed.getOrganisation(), is(nullValue()));
            }

            // When the original has servers, the response must list them too. The default server
            // must match by id and carry a URI in the response.
            if (origTestbed.getServers() != null) {
                assertThat(resTestbed.getServers(), is(notNullValue()));

                assertThat(origTestbed.getDefaultServer(), is(notNullValue()));

                assertThat(resTestbed.getDefaultServer(), is(notNullValue()));
                assertThat(resTestbed.getDefaultServer().getId(), Matchers.equalTo(origTestbed.getDefaultServer().getId()));
                assertThat(resTestbed.getDefaultServer().getUri(), is(notNullValue()));

                // Indexes by the original's list length. Position i of the response is expected to
                // be the same server as position i of the original.
                for (int i = 0; i < origTestbed.getServers().size(); i++) {
                    Server origServer = origTestbed.getServers().get(i);
                    Server resServer = resTestbed.getServers().get(i);

                    assert origServer != null;
                    assertThat(resServer, is(notNullValue()));
                    // On a mismatch, both servers are printed in full before the error is
                    // rethrown, so the test still fails. The flushes keep stdout and stderr from
                    // interleaving in the log.
                    try {
                        serverTestCollection.assertSameButIgnoreUri(resServer, origServer);
                    } catch (AssertionError e) {
                        System.err.flush();
                        System.out.println("\n\nCompared servers differ!\n" +
                                "Expected:\n" + origServer);
                        System.out.println("\n\nActual:\n" + resServer +
                                "\n\n");
                        System.out.flush();
                        System.err.flush();
                        throw e;
                    }

                    // Services are compared the same way as servers, by index. The original's
                    // services decide whether the response must have a list or null.
                    if (origServer.getServices() != null) {
                        assertThat(resServer.getServices(), is(notNullValue()));

                        for (int j = 0; j < origServer.getServices().size(); j++) {
                            Service origService = origServer.getServices().get(j);
                            Service resService = resServer.getServices().get(j);

                            assert origService != null;
                            assertThat(resService, is(notNullValue()));
                            try {
                                serviceTestCollection.assertSameButIgnoreUri(resService,
                                        new ServiceBuilder(origService).setServer(null).create()); // compare without the link back to the server
                            } catch (AssertionError e) {
                                System.err.flush();
                                System.out.println("\n\nCompared services differ!\n" +
                                        "Expected:\n" + origService);
                                System.out.println("\n\nActual:\n" + resService +
                                        "\n\n");
                                System.out.flush();
                                System.err.flush();
                                throw e;
                            }
                        }
                    } else {
                        assertThat(resServer.getServices(), is(nullValue()));
                    }
                }
            } else {
                assertThat(resTestbed.getServers(), is(nullValue()));
            }
        }
    }

    /**
     * POSTs the testbed as JSON and returns the body as a Testbed. Because a response type is
     * given, a non-success status makes the call throw, which the embeddedCreateFail tests rely
     * on.
     */
    public Testbed createTestbedCall(Testbed testbed) throws Exception {
        WebTarget w = client.target(String.format("http://localhost:%d/testbed/", RULE.getLocalPort()));
        Entity<Testbed> entity = Entity.entity(testbed, MediaType.APPLICATION_JSON_TYPE);
        // actual = testbed from service
        return w.request().post(entity, Testbed.class);
    }

    /**
     * GETs the testbed's category list as URIs, addressed by the testbed's id.
     */
    public List<URI> getCategoriesCall(Testbed testbed) throws Exception {
        WebTarget w = client.target(String.format("http://localhost:%d/testbed/%s/categories/", RULE.getLocalPort(), testbed.getId()));
        Entity<Testbed> entity = Entity.entity(testbed, MediaType.APPLICATION_JSON_TYPE);
        return w.request().get(new GenericType<List<URI>>() {
        });
    }

    /**
     * PUTs the full replacement list of category URIs and returns the list that the service
     * reports after the change.
     */
    public List<URI> updateCategoriesCall(Testbed testbed, List<URI> newCategories) throws Exception {
        WebTarget w = client.target(String.format("http://localhost:%d/testbed/%s/categories/", RULE.getLocalPort(), testbed.getId()));
        Entity<List<URI>> entity = Entity.entity(newCategories, MediaType.APPLICATION_JSON_TYPE);
        return w.request().put(entity, new GenericType<List<URI>>() {
        });
    }


    /**
     * GETs the testbed's federation list as URIs.
     */
    public List<URI> getFederationsCall(Testbed testbed) throws Exception {
        WebTarget w = client.target(String.format("http://localhost:%d/testbed/%s/federations/", RULE.getLocalPort(), testbed.getId()));
        Entity<Testbed> entity = Entity.entity(testbed, MediaType.APPLICATION_JSON_TYPE);
        return w.request().get(new GenericType<List<URI>>() {
        });
    }

    /**
     * PUTs the full replacement list of federation URIs and returns the resulting list.
     */
    public List<URI> updateFederationsCall(Testbed testbed, List<URI> newFederations) throws Exception {
        WebTarget w = client.target(String.format("http://localhost:%d/testbed/%s/federations/", RULE.getLocalPort(), testbed.getId()));
        Entity<List<URI>> entity = Entity.entity(newFederations, MediaType.APPLICATION_JSON_TYPE);
        return w.request().put(entity, new GenericType<List<URI>>() {
        });
    }

    /**
     * The untyped delete returns a Response that is discarded. An error status therefore does not
     * throw here.
     */
    public void deleteTestbedCall(String id) throws Exception {
        client.target(String.format("http://localhost:%d/testbed/%s", RULE.getLocalPort(), id)).request().delete();
    }

    /**
     * Update a testbed
     */
    public void updateTestbedCall(Testbed updatedTestbed) throws Exception {
        // Because no response type is given, an error status is not turned into an exception. The
        // update test verifies the change by looking the testbed up afterwards.
        client.target(String
                .format("http://localhost:%d/testbed/%s/", RULE.getLocalPort(), updatedTestbed.getId()))
                .request()
                .put(Entity.entity(updatedTestbed, MediaType.APPLICATION_JSON_TYPE));
    }

    /**
     * Changes every scalar field of testbed A and moves it to testorg with an untyped PUT. A
     * lookup must then show the new values, while A's categories, servers, proxies and federations
     * keep their fixture contents.
     */
    @Test
    public void update() throws Exception {
        Organisation zalbera = organisationTestCollection.getById("zalbera");
        Organisation testorg = organisationTestCollection.getById("testorg");

        TestbedBuilder testbedBuilder = new TestbedBuilder()
                .setId("A")
                .setLongName("Fake Testbed 1: A-changed")
                .setInterfaceUrl("http://www.example.com/a-changed")
                .setPingHost("www.a.example.com-changed")
                .setInfoUrl("http://www.example.com/doc-changed/")
                .setHelpUrl("http://www.example.com/help-changed.html")
                .setDefaultComponentManagerUrn("urn:publicid:IDN+a-changed.example.com+authority+cm")
                .setOtrsName("OTRS A-changed")
                .setDescription("Description of A-changed")
                .setGeniId("ex-a-changed")
                .setGeniHref(new URI("https://example.com/info/aggregate/ex-a-changed"))
                .setColor("red-changed")
                .setAllowLinks(false)
                .setOrganisation(testorg)
                .setNodesLocationVisualisationCoordinatesUrl("yy-changed")
                .setNodesLocationVisualisationImageUrl("xx-changed")
                .setDefaultServerId(99);
        // The update body carries no categories. This assert checks that the builder starts
        // without them, and it only runs with JVM assertions enabled.
        assert testbedBuilder.getCategories() == null : "categories should not be specified: " + testbedBuilder.getCategories();

        Testbed updateTestbed = testbedBuilder.create();

        assert updateTestbed.getCategories() == null;

        updateTestbedCall(updateTestbed);

        // ALSO, SETTING CATEGORIES/SERVERS IS IGNORED,
        // so they stay the same:
        testbedBuilder.setCategories(testbedTestCollection.getById("A").getCategories());
        // The expected testbed takes A's fixture servers, proxies and federations, because the
        // update request carried none of them.
        testbedBuilder.setServers(testbedTestCollection.getById("A").getServers());
        testbedBuilder.setProxies(testbedTestCollection.getById("A").getProxies());
        testbedBuilder.setFederations(testbedTestCollection.getById("A").getFederations());

        // expectedTestbed is a Testbed built locally (to compare with actual testbed result from DB
        Testbed expectedTestbed = testbedBuilder.create();

        // actual = testbed from DB
        Testbed lookedUpTestbed = doLookup(updateTestbed.getId(), false);
        // Compared against a fresh lookup, not against the PUT response, which updateTestbedCall
        // discards.
        testbedTestCollection.assertSameAndExpectActualHasUri(lookedUpTestbed, expectedTestbed, true);

        assertThat(lookedUpTestbed.getOrganisation(), is(notNullValue()));
        assertThat(lookedUpTestbed.getOrganisation().getId(), is(testorg.getId()));
    }

    /**
     * Creates testbed "Abis" with a POST. Both the POST response and a later lookup must match the
     * input, with categories and federations as empty lists and servers and proxies as null.
     */
    @Test
    public void insert() throws Exception {
        Organisation zalbera = organisationTestCollection.getById("zalbera");
        Organisation testorg = organisationTestCollection.getById("testorg");

        TestbedBuilder testbedBuilder = new TestbedBuilder()
                .setId("Abis")
                .setLongName("Fake Testbed 1: A-changed")
                .setInterfaceUrl("http://www.example.com/a-changed")
                .setPingHost("www.a.example.com-changed")
                .setInfoUrl("http://www.example.com/doc-changed/")
                .setHelpUrl("http://www.example.com/help-changed.html")
                .setDefaultComponentManagerUrn("urn:publicid:IDN+a-changed.example.com+authority+cm")
                .setOtrsName("OTRS A-changed")
                .setDescription("Description of A-changed")
                .setGeniId("ex-a-changed")
                .setGeniHref(new URI("https://example.com/info/aggregate/ex-a-changed"))
                .setColor("red-changed")
                .setAllowLinks(false)
                .setOrganisation(testorg)
                .setNodesLocationVisualisationCoordinatesUrl("yy-changed")
                .setNodesLocationVisualisationImageUrl("xx-changed");
        Testbed newTestbed = testbedBuilder.create();

        // actual = Testbed result from service
        Testbed actualCreatedTestbed = createTestbedCall(newTestbed);

        // expectedTestbed is a Testbed built locally (to compare with actual testbed result from DB
        testbedBuilder.setCategories(Collections.emptyList());
        testbedBuilder.setFederations(Collections.emptyList());
        testbedBuilder.setServers(null);
        testbedBuilder.setProxies(null);
        Testbed expectedTestbed = testbedBuilder.create();

        // The response to the create call is compared first, and then the stored state through a
        // lookup. This catches a response that differs from what was written.
        testbedTestCollection.assertSameAndExpectActualHasUri(actualCreatedTestbed, expectedTestbed, true);

        // actual Testbed from DB
        Testbed lookedUpTestbed = doLookup(newTestbed.getId(), false);
        testbedTestCollection.assertSameAndExpectActualHasUri(lookedUpTestbed, expectedTestbed, true);

        assertThat(lookedUpTestbed.getOrganisation(), is(notNullValue()));
        assertThat(lookedUpTestbed.getOrganisation().getId(), is(testorg.getId()));
    }

    /**
     * Indicates the client call had an exception
     * (so, should be expected in test)
     */
    private static class ExceptionInCall extends Exception {
        public ExceptionInCall(String msg, Exception e) {
            super(msg, e);
        }
    }

    /**
     * Will try to create an embedded testbed,
     * but with a bad defaultCmUrn in testbed,
     * which will need to fail,
     * as it does not match with server
     */
    @Test(expected = ExceptionInCall.class)
    public void embeddedCreateFail1() throws Exception {
        // Reads the embedded-testbed JSON fixture from the test resources. The other
        // embedded-create tests start from the same fixture.
        Testbed testbedToInsert = MAPPER.readValue(FixtureHelpers.fixture("fixtures/new-embedded-testbed-1.json"), Testbed.class);

        TestbedBuilder testbedToInsertBuilder = new TestbedBuilder(testbedToInsert);
        // Gives the testbed the component manager URN of testbed B, so it disagrees with the URN
        // of the embedded server.
        testbedToInsertBuilder.setDefaultComponentManagerUrn("urn:publicid:IDN+b.example.com+authority+cm");

        Testbed editedTestbedToInsert = testbedToInsertBuilder.create();
        assertThat(editedTestbedToInsert.getDefaultComponentManagerUrn(), is(notNullValue()));

        // Any failure of the POST, including an exception for an error status, becomes an
        // ExceptionInCall so that the test passes.
        try {
            createTestbedCall(editedTestbedToInsert);
        } catch (Exception e) {
            throw new ExceptionInCall("Exception in call", e);
        }
    }

    /**
     * Will try to create an embedded testbed,
     * but with a bad defaultServer in testbed,
     * which will need to fail,
     * as it does not match with server that is also created
     */
    @Test(expected = ExceptionInCall.class)
    public void embeddedCreateFail2b() throws Exception {
        Testbed testbedToInsert = MAPPER.readValue(FixtureHelpers.fixture("fixtures/new-embedded-testbed-1.json"), Testbed.class);

        // The second constructor argument is passed as true, as in every test here that then uses
        // getServerBuilders.
        TestbedBuilder testbedToInsertBuilder = new TestbedBuilder(testbedToInsert, true);
        ServerBuilder firstServerBuilder = testbedToInsertBuilder.getServerBuilders().get(0);
        // Gives the first embedded server the id 5 and makes it the testbed's default server. The
        // request therefore names that id as the default server.
        firstServerBuilder.setId(5);
        assert firstServerBuilder != null;
        assert firstServerBuilder.getId() != null;

        testbedToInsertBuilder.setDefaultServerBuilder(firstServerBuilder);

        Testbed editedTestbedToInsert = testbedToInsertBuilder.create();
        assertThat(editedTestbedToInsert.getDefaultServer(), is(notNullValue()));
        try {
            createTestbedCall(editedTestbedToInsert);
        } catch (Exception e) {
            throw new ExceptionInCall("Exception in call", e);
        }
    }

    /**
     * Will try to create an embedded testbed,
     * but with a bad defaultCmUrn in the server in the testbed,
     * which will need to fail,
     * as it does not match with testbed
     */
    @Test(expected = ExceptionInCall.class)
    public void embeddedCreateFail3() throws Exception {
        Testbed testbedToInsert = MAPPER.readValue(FixtureHelpers.fixture("fixtures/new-embedded-testbed-1.json"), Testbed.class);

        TestbedBuilder testbedToInsertBuilder = new TestbedBuilder(testbedToInsert, true);

        // The first server gets B's component manager URN while the testbed keeps its own, so the
        // two no longer match.
        testbedToInsertBuilder.getServerBuilders().get(0)
                .setDefaultComponentManagerUrn("urn:publicid:IDN+b.example.com+authority+cm");

        Testbed editedTestbedToInsert = testbedToInsertBuilder.create();
        assertThat(editedTestbedToInsert.getServers().get(0).getDefaultComponentManagerUrn(), is(notNullValue()));

        try {
            createTestbedCall(editedTestbedToInsert);
        } catch (Exception e) {
            throw new ExceptionInCall("Exception in call", e);
        }
    }

    /**
     * Will try to create an embedded testbed,
     * but with an unknown defaultAmId in the server,
     * which will need to fail
     */
    @Test(expected = ExceptionInCall.class)
    public void embeddedCreateFail4a() throws Exception {
        Testbed testbedToInsert = MAPPER.readValue(FixtureHelpers.fixture("fixtures/new-embedded-testbed-1.json"), Testbed.class);

        TestbedBuilder testbedToInsertBuilder = new TestbedBuilder(testbedToInsert, true);

        // The default AM service given here is a new service with id 5 and its own URL and URN. It
        // is not in the server's service list.
        testbedToInsertBuilder.getServerBuilders().get(0)
                .setDefaultAMServiceBuilder(new ServiceBuilder()
                        .setId(5)
                        .setApi("Geni.AM")
                        .setApiVersion("3")
                        .setUrl("http://example.com/am/3/")
                        .setUrn("urn:publicid:IDN+n.example.com+authority+am"));

        try {
            createTestbedCall(testbedToInsertBuilder.create());
        } catch (Exception e) {
            throw new ExceptionInCall("Exception in call", e);
        }
    }

    /**
     * Will try to create an embedded testbed,
     * but with a wrong serviceId for the defaultAmServiceId.
     * The DB creation should fail!
     */
    @Test(expected = ExceptionInCall.class)
    public void embeddedCreateFail4b() throws Exception {
        Testbed testbedToInsert = MAPPER.readValue(FixtureHelpers.fixture("fixtures/new-embedded-testbed-1.json"), Testbed.class);

        TestbedBuilder testbedToInsertBuilder = new TestbedBuilder(testbedToInsert, true);

        // The server's first service list entry is set as its default AM service. The javadoc
        // above says this entry is the wrong service for that role.
        testbedToInsertBuilder.getServerBuilders().get(0)
                .setDefaultAMServiceBuilder(testbedToInsertBuilder.getServerBuilders().get(0).getServiceBuilders().get(0));

        try {
            createTestbedCall(testbedToInsertBuilder.create());
        } catch (Exception e) {
            throw new ExceptionInCall("Exception in call", e);
        }
    }

    @Test
    public void embeddedCreate() throws Exception {
        // The successful counterpart of the fail tests. The fixture is created, and both the
        // response and a later embedded lookup are compared in full with an expected testbed. That
        // expected testbed is rebuilt from the fixture and patched with the ids that the service
        // generated.
        Testbed testbedToInsert = MAPPER.readValue(FixtureHelpers.fixture("fixtures/new-embedded-testbed-1.json"), Testbed.class);

        // Guards the fixture itself: 4 categories and 1 proxy. The later size checks on the
        // response depend on these numbers.
        assertThat(testbedToInsert.getCategories(), hasSize(4));
        assertThat(testbedToInsert.getProxies(), hasSize(1));

        // actual = Testbed from service
        Testbed actualCreatedTestbed = createTestbedCall(testbedToInsert);
        System.out.println("actualCreatedTestbed=" + actualCreatedTestbed);
        assertThat(actualCreatedTestbed.getCategories(), is(notNullValue()));
        assertThat(actualCreatedTestbed.getCategories(), hasSize(4));
        assertThat(actualCreatedTestbed.getProxies(), is(notNullValue()));
        assertThat(actualCreatedTestbed.getProxies(), hasSize(1));
        assertThat(actualCreatedTestbed.getServers(), is(notNullValue()));
        assertThat(actualCreatedTestbed.getServers(), is(not(empty())));
        assertThat(actualCreatedTestbed.getServers().get(0).getServices(), is(notNullValue()));
        assertThat(actualCreatedTestbed.getServers().get(0).getServices(), is(not(empty())));

        // The testbed, the server and the first two services must all come back with ids. The
        // expected object copies them below.
        assertThat(actualCreatedTestbed.getId(), is(notNullValue()));
        assertThat(actualCreatedTestbed.getServers().get(0).getId(), is(notNullValue()));
        assertThat(actualCreatedTestbed.getServers().get(0).getServices().get(0).getId(), is(notNullValue()));
        assertThat(actualCreatedTestbed.getServers().get(0).getServices().get(1).getId(), is(notNullValue()));

        assertThat(actualCreatedTestbed.getDefaultServer(), is(notNullValue()));
        assertThat(actualCreatedTestbed.getServers().get(0).getName(), is(notNullValue()));
        assertThat(actualCreatedTestbed.getServers().get(0).getServices().get(0).getApi(), is(notNullValue()));
        assertThat(actualCreatedTestbed.getServers().get(0).getServices().get(1).getApi(), is(notNullValue()));


        // expectedTestbedBuilder builds a Testbed locally (to compare with actual testbed result from DB
        TestbedBuilder expectedTestbedBuilder = new TestbedBuilder(testbedToInsert, true);
        // The expected component manager URN for both the testbed and its server is the
        // n.example.com URN.
        expectedTestbedBuilder.setDefaultComponentManagerUrn("urn:publicid:IDN+n.example.com+authority+cm");
        // The default server is expected by reference to the id that the service gave the first
        // server.
        expectedTestbedBuilder.setDefaultServerBuilder(
                new ServerBuilder()
                        .setId(actualCreatedTestbed.getServers().get(0).getId()));

        ServerBuilder expectedServerBuilder = expectedTestbedBuilder.getServerBuilders().get(0);
        expectedServerBuilder.setDefaultComponentManagerUrn("urn:publicid:IDN+n.example.com+authority+cm");
        expectedServerBuilder.setId(actualCreatedTestbed.getServers().get(0).getId());
        assertThat(expectedServerBuilder.getId(), is(notNullValue()));

        // Matches each fixture service to the created service with the same api and apiVersion,
        // and copies its generated id. For example, the Geni.AM version 3 service takes the
        // created id and also becomes the expected default AM service.
        for (ServiceBuilder expectedServiceBuilder : expectedServerBuilder.getServiceBuilders()) {
            for (Service actualService : actualCreatedTestbed.getServers().get(0).getServices()) {
                if (actualService.getApiVersion().equals(expectedServiceBuilder.getApiVersion()) &&
                        actualService.getApi().equals(expectedServiceBuilder.getApi())) {
                    expectedServiceBuilder.setId(actualService.getId());
                    if (actualService.getApiVersion().equals("3") && actualService.getApi().equals("Geni.AM")) {
                        expectedServerBuilder.setDefaultAMServiceBuilder(new ServiceBuilder().setId(actualService.getId()));
                    }
                }
            }
        }

        // Categories are rebuilt as (id, name) pairs in fixture order. The ids are found by name
        // among the created categories.
        expectedTestbedBuilder.setCategories(new ArrayList<>());
        // look for where the categories ended up:
        for (TestbedCategory cat : testbedToInsert.getCategories()) {
            Integer actualCatId = null;
            for (TestbedCategory actualCat : actualCreatedTestbed.getCategories()) {
                assertThat("A TestbedCategory in the actual testbed has no ID. name=" + actualCat.getName(), actualCat.getId(), is(notNullValue()));
                if (actualCat.getName().equals(cat.getName()))
                    actualCatId = actualCat.getId();
                // The categories "one" and "oneAndTwo" already exist in the fixture data. They
                // must keep their existing ids rather than be created again.
                if (actualCat.getName().equals("oneAndTwo") || actualCat.getName().equals("one")) {
                    //are the correct Id of the existing categories
                    assertThat("existing category needs to have correct ID", actualCat.getId(), is(equalTo(testbedCategoriesTestCollection.getByName(actualCat.getName()).getId())));
                }
            }
            // Every fixture category must appear by name in the response. Otherwise its id stays
            // null and this assertion names it.
            assertThat("category \"" + cat.getName() + "\" is not in actual testbed", actualCatId, is(notNullValue()));
            expectedTestbedBuilder.addCategory(actualCatId, cat.getName());
        }
        assertThat(expectedTestbedBuilder.getCategories(), hasSize(4));

        // The expected federation list is fed2 alone, reduced to its id.
        expectedTestbedBuilder.setFederations(Collections.singletonList(federationTestCollection.getBuilderById("fed2")
                .createMinimized(Minimization.MINIMAL_ID_ONLY))
        );

        Testbed expectedTestbed = expectedTestbedBuilder.create();

        System.out.println("expectedTestbed=" + expectedTestbed);

        // A full-precision comparison, since the expected object now carries every id that the
        // service assigned.
        testbedTestCollection.assertSame(actualCreatedTestbed, expectedTestbed, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.FULL);


        // actual = Testbed from DB
        Testbed lookedUpTestbed = doLookup(expectedTestbed.getId(), true);

        assertThat(lookedUpTestbed.getCategories(), is(notNullValue()));
        assertThat(lookedUpTestbed.getCategories(), hasSize(4));
        assertThat(lookedUpTestbed.getProxies(), is(notNullValue()));
        assertThat(lookedUpTestbed.getProxies(), hasSize(1));
        assertThat(lookedUpTestbed.getServers(), is(notNullValue()));
        assertThat(lookedUpTestbed.getServers(), is(not(empty())));
        assertThat(lookedUpTestbed.getServers().get(0).getServices(), is(notNullValue()));
        assertThat(lookedUpTestbed.getServers().get(0).getServices(), is(not(empty())));

        assertThat(lookedUpTestbed.getId(), is(notNullValue()));
        assertThat(lookedUpTestbed.getServers().get(0).getId(), is(notNullValue()));
        assertThat(lookedUpTestbed.getServers().get(0).getServices().get(0).getId(), is(notNullValue()));
        assertThat(lookedUpTestbed.getServers().get(0).getServices().get(1).getId(), is(notNullValue()));

        assertThat(lookedUpTestbed.getDefaultServer(), is(notNullValue()));
        assertThat(lookedUpTestbed.getServers().get(0).getName(), is(notNullValue()));
        assertThat(lookedUpTestbed.getServers().get(0).getServices().get(0).getApi(), is(notNullValue()));
        assertThat(lookedUpTestbed.getServers().get(0).getServices().get(1).getApi(), is(notNullValue()));

        testbedTestCollection.assertSame(lookedUpTestbed, expectedTestbed, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.FULL);

        assertThat(lookedUpTestbed.getOrganisation(), is(notNullValue()));
        assertThat(lookedUpTestbed.getOrganisation().getId(), is(expectedTestbed.getOrganisation().getId()));

        assertThat(lookedUpTestbed.getDefaultServer(), is(notNullValue()));
        // The stored default server must be the first server, and the testbed's component manager
        // URN must equal that server's URN.
        assertThat(lookedUpTestbed.getDefaultServer().getId(), is(expectedTestbed.getServers().get(0).getId()));

        assertThat(lookedUpTestbed.getDefaultComponentManagerUrn(), is(notNullValue()));
        assertThat(lookedUpTestbed.getDefaultComponentManagerUrn(), is(expectedTestbed.getServers().get(0).getDefaultComponentManagerUrn()));

        assertThat(lookedUpTestbed.getServers(), is(not(empty())));
        assertThat(lookedUpTestbed.getServers().get(0), is(notNullValue()));
        // The stored server must have exactly the two fixture services and a default AM service.
        // The server is then compared in full on its own.
        assertThat(lookedUpTestbed.getServers().get(0).getServices(), hasSize(2));
        assertThat(lookedUpTestbed.getServers().get(0).getDefaultAMService(), is(notNullValue()));
        serverTestCollection.assertSame(lookedUpTestbed.getServers().get(0), expectedTestbed.getServers().get(0), CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.FULL);
    }

    @Test
    public void getCategories1() throws Exception {
        Testbed testbed = testbedTestCollection.getByIndex(0);

        List<String> actualCategories = getCategoriesCall(testbed).stream().map(URI::toASCIIString).collect(Collectors.toList());
        List<String> expectedCategories = testbed.getCategories().stream().map(cat -> "http://localhost:9000/testbedcategory/" + cat.getId()).collect(Collectors.toList());

        System.out.println("actualCategories  =" + actualCategories);
        System.out.println("expectedCategories=" + expectedCategories);

        // Only membership is compared, so the service may return the links in any order.
        assertThat(actualCategories, containsInAnyOrder(expectedCategories.toArray(new String[1])));
    }

    @Test
    public void getCategories2() throws Exception {
        Testbed testbed = testbedTestCollection.getByIndex(1);

        List<String> actualCategories = getCategoriesCall(testbed).stream().map(URI::toASCIIString).collect(Collectors.toList());
        List<String> expectedCategories = testbed.getCategories().stream().map(cat -> "http://localhost:9000/testbedcategory/" + cat.getId()).collect(Collectors.toList());

        System.out.println("actualCategories  =" + actualCategories);
        System.out.println("expectedCategories=" + expectedCategories);

        assertThat(actualCategories, containsInAnyOrder(expectedCategories.toArray(new String[1])));
    }

    /**
     * The same as getCategories1 for the third testbed, which may have no categories.
     */
    @Test
    public void getCategories3() throws Exception {
        Testbed testbed = testbedTestCollection.getByIndex(2);

        List<String> actualCategories = getCategoriesCall(testbed).stream().map(URI::toASCIIString).collect(Collectors.toList());
        List<String> expectedCategories = testbed.getCategories().stream().map(cat -> "http://localhost:9000/testbedcategory/" + cat.getId()).collect(Collectors.toList());

        System.out.println("actualCategories  =" + actualCategories);
        System.out.println("expectedCategories=" + expectedCategories);

        // toArray(new String[1]) on an empty list returns that one-slot array holding a null, so
        // containsInAnyOrder would expect a single null element. The empty case therefore uses
        // hasSize(0) instead.
        if (expectedCategories.isEmpty()) {
            assertThat(actualCategories, hasSize(0));
        } else {
            assertThat(actualCategories, containsInAnyOrder(expectedCategories.toArray(new String[1])));
        }
    }


    /**
     * Replaces the first testbed's categories with [a]. Both the PUT response and a later GET must
     * show exactly that set. The variants 1b, 1c, 2a and 2b repeat this with [b], [c, b], [a, b]
     * and [a, b, c].
     */
    @Test
    public void updateCategories1a() throws Exception {
        Testbed testbed = testbedTestCollection.getByIndex(0);

        TestbedCategory a = testbedCategoriesTestCollection.getByIndex(0);
        TestbedCategory b = testbedCategoriesTestCollection.getByIndex(1);
        TestbedCategory c = testbedCategoriesTestCollection.getByIndex(2);

        List<String> expectedCategories = Arrays.asList(
                "http://localhost:9000/testbedcategory/" + a.getId()
        );
        // The new URI(s) call throws a checked exception, which a stream lambda cannot throw, so
        // it is wrapped in an unchecked one.
        List<URI> expectedCategoryUris = expectedCategories.stream().map(s -> {
            try {
                return new URI(s);
            } catch (URISyntaxException e) {
                throw new RuntimeException("should not happen", e);
            }
        }).collect(Collectors.toList());

        // The response to the PUT and a separate GET are both checked, which confirms that the
        // change was stored and not only echoed back.
        List<String> actualCategories1 = updateCategoriesCall(testbed, expectedCategoryUris).stream().map(URI::toASCIIString).collect(Collectors.toList());
        List<String> actualCategories2 = getCategoriesCall(testbed).stream().map(URI::toASCIIString).collect(Collectors.toList());

        System.out.println("actualCategories1  =" + actualCategories1);
        System.out.println("actualCategories2  =" + actualCategories2);
        System.out.println("expectedCategories=" + expectedCategories);

        assertThat(actualCategories1, containsInAnyOrder(expectedCategories.toArray(new String[1])));
        assertThat(actualCategories2, containsInAnyOrder(expectedCategories.toArray(new String[1])));
    }

    @Test
    public void updateCategories1b() throws Exception {
        Testbed testbed = testbedTestCollection.getByIndex(0);

        TestbedCategory a = testbedCategoriesTestCollection.getByIndex(0);
        TestbedCategory b = testbedCategoriesTestCollection.getByIndex(1);
        TestbedCategory c = testbedCategoriesTestCollection.getByIndex(2);

        List<String> expectedCategories = Arrays.asList(
                "http://localhost:9000/testbedcategory/" + b.getId()
        );
        List<URI> expectedCategoryUris = expectedCategories.stream().map(s -> {
            try {
                return new URI(s);
            } catch (URISyntaxException e) {
                throw new RuntimeException("should not happen", e);
            }
        }).collect(Collectors.toList());

        List<String> actualCategories1 = updateCategoriesCall(testbed, expectedCategoryUris).stream().map(URI::toASCIIString).collect(Collectors.toList());
        List<String> actualCategories2 = getCategoriesCall(testbed).stream().map(URI::toASCIIString).collect(Collectors.toList());

        System.out.println("actualCategories1  =" + actualCategories1);
        System.out.println("actualCategories2  =" + actualCategories2);
        System.out.println("expectedCategories=" + expectedCategories);

        assertThat(actualCategories1, containsInAnyOrder(expectedCategories.toArray(new String[1])));
        assertThat(actualCategories2, containsInAnyOrder(expectedCategories.toArray(new String[1])));
    }

    @Test
    public void updateCategories1c() throws Exception {
        Testbed testbed = testbedTestCollection.getByIndex(0);

        TestbedCategory a = testbedCategoriesTestCollection.getByIndex(0);
        TestbedCategory b = testbedCategoriesTestCollection.getByIndex(1);
        TestbedCategory c = testbedCategoriesTestCollection.getByIndex(2);

        List<String> expectedCategories = Arrays.asList(
                "http://localhost:9000/testbedcategory/" + c.getId(),
                "http://localhost:9000/testbedcategory/" + b.getId()
        );
        List<URI> expectedCategoryUris = expectedCategories.stream().map(s -> {
            try {
                return new URI(s);
            } catch (URISyntaxException e) {
                throw new RuntimeException("should not happen", e);
            }
        }).collect(Collectors.toList());

        List<String> actualCategories1 = updateCategoriesCall(testbed, expectedCategoryUris).stream().map(URI::toASCIIString).collect(Collectors.toList());
        List<String> actualCategories2 = getCategoriesCall(testbed).stream().map(URI::toASCIIString).collect(Collectors.toList());

        System.out.println("actualCategories1  =" + actualCategories1);
        System.out.println("actualCategories2  =" + actualCategories2);
        System.out.println("expectedCategories=" + expectedCategories);

        assertThat(actualCategories1, containsInAnyOrder(expectedCategories.toArray(new String[1])));
        assertThat(actualCategories2, containsInAnyOrder(expectedCategories.toArray(new String[1])));
    }

    @Test
    public void updateCategories2a() throws Exception {
        Testbed testbed = testbedTestCollection.getByIndex(0);

        TestbedCategory a = testbedCategoriesTestCollection.getByIndex(0);
        TestbedCategory b = testbedCategoriesTestCollection.getByIndex(1);
        TestbedCategory c = testbedCategoriesTestCollection.getByIndex(2);

        List<String> expectedCategories = Arrays.asList(
                "http://localhost:9000/testbedcategory/" + a.getId(),
                "http://localhost:9000/testbedcategory/" + b.getId()
        );
        List<URI> expectedCategoryUris = expectedCategories.stream().map(s -> {
            try {
                return new URI(s);
            } catch (URISyntaxException e) {
                throw new RuntimeException("should not happen", e);
            }
        }).collect(Collectors.toList());

        List<String> actualCategories1 = updateCategoriesCall(testbed, expectedCategoryUris).stream().map(URI::toASCIIString).collect(Collectors.toList());
        List<String> actualCategories2 = getCategoriesCall(testbed).stream().map(URI::toASCIIString).collect(Collectors.toList());

        System.out.println("actualCategories1  =" + actualCategories1);
        System.out.println("actualCategories2  =" + actualCategories2);
        System.out.println("expectedCategories=" + expectedCategories);

        assertThat(actualCategories1, containsInAnyOrder(expectedCategories.toArray(new String[1])));
        assertThat(actualCategories2, containsInAnyOrder(expectedCategories.toArray(new String[1])));
    }

    @Test
    public void updateCategories2b() throws Exception {
        Testbed testbed = testbedTestCollection.getByIndex(0);

        TestbedCategory a = testbedCategoriesTestCollection.getByIndex(0);
        TestbedCategory b = testbedCategoriesTestCollection.getByIndex(1);
        TestbedCategory c = testbedCategoriesTestCollection.getByIndex(2);

        List<String> expectedCategories = Arrays.asList(
                "http://localhost:9000/testbedcategory/" + a.getId(),
                "http://localhost:9000/testbedcategory/" + b.getId(),
                "http://localhost:9000/testbedcategory/" + c.getId()
        );
        List<URI> expectedCategoryUris = expectedCategories.stream().map(s -> {
            try {
                return new URI(s);
            } catch (URISyntaxException e) {
                throw new RuntimeException("should not happen", e);
            }
        }).collect(Collectors.toList());

        List<String> actualCategories1 = updateCategoriesCall(testbed, expectedCategoryUris).stream().map(URI::toASCIIString).collect(Collectors.toList());
        List<String> actualCategories2 = getCategoriesCall(testbed).stream().map(URI::toASCIIString).collect(Collectors.toList());

        System.out.println("actualCategories1  =" + actualCategories1);
        System.out.println("actualCategories2  =" + actualCategories2);
        System.out.println("expectedCategories=" + expectedCategories);

        assertThat(actualCategories1, containsInAnyOrder(expectedCategories.toArray(new String[1])));
        assertThat(actualCategories2, containsInAnyOrder(expectedCategories.toArray(new String[1])));
    }

    /**
     * Clears every category of the first testbed with an empty list. The result is checked with
     * hasSize(0) rather than containsInAnyOrder, which would wrongly expect one null here.
     */
    @Test
    public void updateCategories2c() throws Exception {
        Testbed testbed = testbedTestCollection.getByIndex(0);

        TestbedCategory a = testbedCategoriesTestCollection.getByIndex(0);
        TestbedCategory b = testbedCategoriesTestCollection.getByIndex(1);
        TestbedCategory c = testbedCategoriesTestCollection.getByIndex(2);

        List<String> expectedCategories = Arrays.asList(
        );
        List<URI> expectedCategoryUris = expectedCategories.stream().map(s -> {
            try {
                return new URI(s);
            } catch (URISyntaxException e) {
                throw new RuntimeException("should not happen", e);
            }
        }).collect(Collectors.toList());

        List<String> actualCategories1 = updateCategoriesCall(testbed, expectedCategoryUris).stream().map(URI::toASCIIString).collect(Collectors.toList());
        List<String> actualCategories2 = getCategoriesCall(testbed).stream().map(URI::toASCIIString).collect(Collectors.toList());

        System.out.println("actualCategories1  =" + actualCategories1);
        System.out.println("actualCategories2  =" + actualCategories2);
        System.out.println("expectedCategories=" + expectedCategories);

        assertThat(expectedCategories, hasSize(0));
        assertThat(actualCategories1, hasSize(0));
        assertThat(actualCategories2, hasSize(0));
    }





    /**
     * The federation links must match the fixture federations of the first testbed, each built
     * from the fixed base and the federation id.
     */
    @Test
    public void getFederations1() throws Exception {
        Testbed testbed = testbedTestCollection.getByIndex(0);

        List<String> actualFederations = getFederationsCall(testbed).stream().map(URI::toASCIIString).collect(Collectors.toList());
        List<String> expectedFederations = testbed.getFederations().stream().map(fed -> "http://localhost:9000/federation/" + fed.getId()).collect(Collectors.toList());

        System.out.println("actualFederations  =" + actualFederations);
        System.out.println("expectedFederations=" + expectedFederations);

        assertThat(actualFederations, containsInAnyOrder(expectedFederations.toArray(new String[1])));
    }

    /**
     * Replaces the first testbed's federations with only the third fixture federation. It then
     * checks that the PUT response and a later GET both hold exactly that one link.
     */
    @Test
    public void updateFederations1a() throws Exception {
        Testbed testbed = testbedTestCollection.getByIndex(0);

        Federation a = federationTestCollection.getByIndex(0);
        Federation b = federationTestCollection.getByIndex(1);
        Federation c = federationTestCollection.getByIndex(2);

        List<String> expectedFederations = Arrays.asList(
                "http://localhost:9000/federation/" + c.getId()
        );
        List<URI> expectedFederationUris = expectedFederations.stream().map(s -> {
            try {
                return new URI(s);
            } catch (URISyntaxException e) {
                throw new RuntimeException("should not happen", e);
            }
        }).collect(Collectors.toList());

        // The raw URI list is printed before conversion, for diagnosis when the comparison fails.
        List<URI> upCallRes = updateFederationsCall(testbed, expectedFederationUris);
        System.out.println("upCallRes=" + upCallRes);

        List<String> actualFederations1 = upCallRes.stream().map(URI::toASCIIString).collect(Collectors.toList());
        List<String> actualFederations2 = getFederationsCall(testbed).stream().map(URI::toASCIIString).collect(Collectors.toList());

        System.out.println("actualFederations1  =" + actualFederations1);
        System.out.println("actualFederations2  =" + actualFederations2);
        System.out.println("expectedFederations =" + expectedFederations);

        assertThat(actualFederations1, containsInAnyOrder(expectedFederations.toArray(new String[1])));
        assertThat(actualFederations2, containsInAnyOrder(expectedFederations.toArray(new String[1])));
    }

}
