/*
 * Starts the web API service from its testing config on a freshly recreated database and checks
 * the /organisation endpoints over HTTP with a Jersey client. Class setup fixes the clock,
 * rebuilds the database once, and then builds the collection of expected organisations. Each test
 * method gets its own client. The lookup tests fetch one or all organisations and compare them
 * with that collection. The insert test posts a new organisation and checks both the POST response
 * and a follow-up lookup. The database is rebuilt only once per class, so the name-ascending
 * method order matters: lookup0, lookup1 and lookupAll run before testInsert adds a row.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import io.dropwizard.testing.junit.DropwizardAppRule;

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
import org.hamcrest.MatcherAssert;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

/**
 * An integration test for the /organisation Web API.
 * <p>
 * Only database and Web API are used, pretty much the app as seen from outside.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrganisationIntegrationTest {
    /**
     * Starts the whole application once for the class from the testing YAML, whose path is
     * resolved against the working directory. RULE.getLocalPort() gives the port that every
     * request below targets.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    /**
     * Expected organisations shared by all tests. The field is static because setUp fills it once
     * for the class.
     */
    protected static OrganisationTestCollection organisationTestCollection;

    /**
     * One client per test method, built in beforeMethod and closed in afterMethod. JUnit makes a
     * new instance for each test, so no two tests share this field.
     */
    protected JerseyClient client;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * Switches the global Clock to the test provider, then recreates the database through the
     * running app's rule and closes that handle. Only after that does it build the expected
     * collection. The parameter shadows the static RULE field.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        Clock.set(new Clock.DefaultTestTimeProvider());

        // A Java assert only runs when assertions are enabled with -ea. In a default JVM this
        // check is skipped, while the hamcrest assertThat checks always run.
        assert RULE!=null;
        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);

        testPostgresDB.recreateDB();
        testPostgresDB.close();

        organisationTestCollection = new OrganisationTestCollection();
    }
    @AfterClass
    public static void tearDown() throws Exception {
        // Clock.set is global, so it is undone here to keep the test time provider from leaking
        // into later test classes in the same JVM.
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
        // Covers the case where building the client threw in beforeMethod, which leaves the field
        // of this fresh instance null.
        if (client != null) {
            client.close();
        }
    }

    /**
     * Fetches one organisation by id and compares it with the expected entry. doLookup throws on a
     * non-success status, so an unknown id fails the test before any comparison.
     */
    public void testLookup(Organisation expected, String id) throws Exception {
        Organisation actual = doLookup(id);
        checkLookup(expected, actual);
    }

    public Organisation doLookup(String id) throws Exception {
        assert client != null;
        JerseyWebTarget query =
                client.target(String.format("http://localhost:%d/organisation/"+id, RULE.getLocalPort()));
        // get with a response class throws on a non-2xx status and otherwise maps the JSON body to
        // an Organisation.
        Organisation actual = query.request().get(Organisation.class);
        System.out.println("Got result Organisation: " + actual);
        return actual;
    }

    public void checkLookup(Organisation expected, Organisation actual) {
        // Argument order is actual, then expected. checkLookupAll passes the same two precisions,
        // so single and list results are judged alike.
        organisationTestCollection.assertSame(actual, expected, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.MINIMAL_ID_AND_URI_ONLY);
    }






    public void testLookupAll(List<Organisation> expected) throws Exception {
        List<Organisation> actual = doLookupAll();
        checkLookupAll(expected, actual);
    }

    public List<Organisation> doLookupAll() throws Exception {
        assert client != null;
        JerseyWebTarget query = client.target(String.format("http://localhost:%d/organisation/", RULE.getLocalPort()));

        // The anonymous GenericType subclass keeps the List<Organisation> element type at runtime,
        // so the JSON array maps to Organisation objects.
        List<Organisation> actual = query.request().get(new GenericType<List<Organisation>>() {
        });

        System.out.println("Got " + actual.size() + " Organisations. Id's: " + actual.stream().map(PrimaryIdObject::getId).collect(Collectors.toList()));
        return actual;
    }

    public void checkLookupAll(List<Organisation> expected, List<Organisation> actual) {
        // Equal sizes, plus every expected id being found below, mean the result holds no extra
        // organisations, as long as the expected ids are distinct.
        assertThat(actual, hasSize(expected.size()));
        for (Organisation ex : expected) {
            Organisation ac = organisationTestCollection.searchListById(actual, ex.getId());
            MatcherAssert.assertThat("Expected id " + ex.getId() + " not found in result", ac, is(notNullValue()));
            organisationTestCollection.assertSame(ac, ex, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.MINIMAL_ID_AND_URI_ONLY);
        }
    }

    @Test
    public void lookup0() throws Exception {
        Organisation expected = organisationTestCollection.getByIndex(0);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup1() throws Exception {
        Organisation expected = organisationTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookupAll() throws Exception {
        List<Organisation> expected = organisationTestCollection.getAll();
        testLookupAll(expected);
    }

    /**
     * POSTs the organisation as JSON and returns the server's version, which carries the id and
     * URI the server assigned. A non-success status throws.
     */
    public Organisation createOrganisationsCall(Organisation organisation) throws Exception {

        WebTarget w = client.target(String.format("http://localhost:%d/organisation/", RULE.getLocalPort()));
        Entity<Organisation> entity = Entity.entity(organisation, MediaType.APPLICATION_JSON_TYPE);

        return w.request().post(entity, Organisation.class);
    }

    /**
     * Sends DELETE to /organisation/{id} without reading the status, so a failed delete does not
     * fail the caller.
     */
    public void deleteOrganisationCall(long id) throws Exception {
        client.target(String.format("http://localhost:%d/organisation/%d", RULE.getLocalPort(), id))
                .request().delete();
    }

    /**
     * PUTs the organisation as JSON to a path built from its own id, with a trailing slash. The
     * response is not inspected.
     */
    public void updateOrganisationCall(Organisation updatedOrganisation) throws Exception {
        client.target(String.format("http://localhost:%d/organisation/%s/",
                RULE.getLocalPort(), updatedOrganisation.getId()))
                .request()
                .put(Entity.entity(updatedOrganisation, MediaType.APPLICATION_JSON_TYPE));
    }

    @Test
    public void testInsert() throws Exception {
        // The id set here is sent to the server, but the test then expects whatever id the server
        // returns.
        Organisation newOrganisation =
                new OrganisationBuilder()
                        .setId("new-test")
                        .setName("New Test Org")
                        .setLocation(new Location("BE", 0.2, 0.1, "Belgium"))
                        .setLogoUrl("logoUrl")
                        .setSiteUrl("siteUrl")
                        .create();

        Organisation actualCreatedOrganisation = createOrganisationsCall(newOrganisation);
        assertThat("created organisation is null", actualCreatedOrganisation, is(notNullValue()));

        System.out.println("Got inserted organisation: " + actualCreatedOrganisation);
        System.out.flush();

        assertThat("id of created organisation is null", actualCreatedOrganisation.getId(), is(notNullValue()));

        // The expected value is the posted organisation with the server's id and an empty testbed
        // list, since the new organisation is checked below to have no testbeds.
        Organisation expectedOrganisation =
                new OrganisationBuilder(newOrganisation)
                        .setId(actualCreatedOrganisation.getId())
                        .setTestbeds(Collections.emptyList())
                        .create();
        assert ((expectedOrganisation.getTestbeds() != null) && expectedOrganisation.getTestbeds().isEmpty());

        assertThat("URI of created organisation is null", actualCreatedOrganisation.getUri(), is(notNullValue()));

        assertThat(actualCreatedOrganisation.getTestbeds(),is(notNullValue()));
        assertThat(actualCreatedOrganisation.getTestbeds(),hasSize(0));

        // The comparison is done twice, on the POST response and on a fresh lookup by the returned
        // id. Both the returned value and the stored row must therefore match the expected one.
        organisationTestCollection.assertSame(actualCreatedOrganisation, expectedOrganisation, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.ID_AND_REFS_ONLY);

        Organisation lookedUpOrganisation = doLookup(actualCreatedOrganisation.getId());
        assertThat("created organisation is null after lookup", lookedUpOrganisation, is(notNullValue()));

        assertThat(lookedUpOrganisation.getTestbeds(),is(notNullValue()));
        assertThat(lookedUpOrganisation.getTestbeds(),hasSize(0));

        organisationTestCollection.assertSame(lookedUpOrganisation, expectedOrganisation, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.ID_AND_REFS_ONLY);
    }
}
