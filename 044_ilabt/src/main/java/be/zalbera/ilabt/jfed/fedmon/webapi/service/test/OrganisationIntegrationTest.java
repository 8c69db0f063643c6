/*
 * Runs the web service application once per class through a Dropwizard rule and drives its
 * organisation REST endpoints over HTTP with a Jersey client, comparing replies against the
 * fixtures held in OrganisationTestCollection. The static setUp points the Clock at a test time
 * provider, rebuilds the Postgres database, and only then builds the shared fixture collection.
 * tearDown resets the Clock. Each test gets a fresh client from beforeMethod, which afterMethod
 * closes. The lookup tests fetch fixture organisations one at a time and as a full list.
 * testInsert posts a new organisation, checks the POST reply, then reads it back with a GET and
 * checks that too.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Location;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;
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

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrganisationIntegrationTest {
    /**
     * Starts the application once for the whole class from the testing YAML file, resolved
     * relative to the working directory; every URL below takes its port from getLocalPort.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>(FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    /**
     * Static because it is filled in by the static setUp, and JUnit makes a new instance for each
     * test method.
     */
    protected static OrganisationTestCollection organisationTestCollection;

    /**
     * Belongs to one test at a time: it is null outside a test and set between beforeMethod and
     * afterMethod.
     */
    protected JerseyClient client;


    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }
    /**
     * Takes the rule as a parameter, which shadows the static field, so this setup can run against
     * any started rule of this configuration type.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        // Set before the database is rebuilt so that everything after this point reads the test
        // time provider; tearDown restores it.
        Clock.set(new Clock.DefaultTestTimeProvider());

        // Checked only when the JVM runs with assertions enabled; otherwise a null rule fails at
        // the first use below.
        assert RULE != null;

        // The database is recreated once per class, not before each test. Rows inserted by one
        // test, such as "new-test" in testInsert, stay visible to the tests that run after it, so
        // the tests run in name order, with testInsert last.
        final FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.recreateDB();
        // The helper is only needed to rebuild the schema and data; the tests reach the database
        // solely through the running service.
        testPostgresDB.close();

        organisationTestCollection = new OrganisationTestCollection();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();
    }

    @Before
    public void beforeMethod() throws Exception {
        // A new client for each test, so no connection or state carries over from one test to the
        // next.
        client = new JerseyClientBuilder().build();
        assert client != null;
    }

    @After
    public void afterMethod() throws Exception {
        // The null check covers a beforeMethod that failed before assigning; clearing the field
        // makes a stray use after the test fail fast.
        if (client != null) {
            client.close();
            client = null;
        }
    }

    //region simpler checks

    public void testLookup(Organisation expected, String id) throws Exception {
        Organisation actual = doLookup(id);
        checkLookup(expected, actual);
    }
    /**
     * The id is appended to the path after String.format has run, so the port placeholder is the
     * only one filled in. A GET that does not succeed throws from get(Organisation.class) instead
     * of returning null.
     */
    public Organisation doLookup(String id) throws Exception {
        assert(client != null);
        final JerseyWebTarget query = client.target(String.format(
                "http://localhost:%d/organisation/"+id, RULE.getLocalPort()));

        Organisation actual = query.request().get(Organisation.class);
        System.out.println("Got result Organisation: "+actual);
        return actual;
    }
    public void checkLookup(Organisation expected, Organisation actual) {
        // Argument order is actual then expected, with one precision for the object itself and a
        // second one for linked objects.
        organisationTestCollection.assertSame(actual, expected,
                CommonTest.ComparePrecision.FULL,
                CommonTest.ComparePrecision.MINIMAL_ID_AND_URI_ONLY);
    }

    public void testLookupAll(List<Organisation> expected) throws Exception {
        List<Organisation> actual = doLookupAll();
        checkLookupAll(expected, actual);
    }
    public List<Organisation> doLookupAll() throws Exception {
        assert(client != null);
        final JerseyWebTarget query = client.target(String.format(
                "http://localhost:%d/organisation/", RULE.getLocalPort()));

        // The anonymous GenericType subclass keeps the List<Organisation> element type at runtime
        // so the JSON array can be read into Organisation objects.
        List<Organisation> actual = query.request().get(new GenericType<List<Organisation>>() {});
        System.out.println("Got "+actual.size()+" Organisations. Id's: "+
                actual.stream().map(Organisation::getId).collect(Collectors.toList()));
        return actual;
    }

    public void checkLookupAll(List<Organisation> expected, List<Organisation> actual) {
        // The size check plus a by-id search for each distinct fixture id make result order
        // irrelevant. A reply with an extra or missing organisation fails: for example, three
        // results against the two fixtures fail here, before any field comparison.
        assertThat(actual, hasSize(expected.size()));
        for(Organisation ex: expected) {
            Organisation ac = organisationTestCollection.searchListById(actual, ex.getId());
            assertThat("Expected id "+ex.getId()+" not found in result", ac, is(notNullValue()));
            organisationTestCollection.assertSame(ac, ex,
                    CommonTest.ComparePrecision.FULL,
                    CommonTest.ComparePrecision.MINIMAL_ID_AND_URI_ONLY);
        }
    }

    //endregion simpler checks

    //region lookups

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
        // Expects exactly the fixture organisations; this holds only because lookupAll sorts
        // before testInsert, so "new-test" has not been added yet.
        List<Organisation> expected = organisationTestCollection.getAll();
        testLookupAll(expected);
    }
    //endregion lookups

    //region insert

    public Organisation createOrganisationsCall(Organisation organisation) throws Exception {
        // POSTs the organisation as JSON and reads the reply body as the created organisation; a
        // failure status throws instead of returning.
        final WebTarget w = client.target(String.format("http://localhost:%d/organisation/", RULE.getLocalPort()));

        final Entity<Organisation> entity = Entity.entity(organisation, MediaType.APPLICATION_JSON_TYPE);

        Organisation res = w.request().post(entity, Organisation.class);

        return res;
    }

    /**
     * Sends DELETE to the organisation path and discards the response without checking its status.
     */
    public void deleteOrganisationCall(long id) throws Exception {
        client.target(String.format(
                "http://localhost:%d/organisation/"+id, RULE.getLocalPort()))
                .request().delete();
    }

    /**
     * PUTs the whole organisation as JSON to its own path with a trailing slash; the response is
     * discarded.
     */
    public void updateOrganisationCall(Organisation updatedOrganisation) throws Exception {
        client.target(String.format(
                "http://localhost:%d/organisation/"+updatedOrganisation.getId()+"/", RULE.getLocalPort()))
                .request()
                .put(Entity.entity(updatedOrganisation, MediaType.APPLICATION_JSON_TYPE));
    }

    @Test
    public void testInsert() throws Exception {
        final Organisation newOrganisation = new OrganisationBuilder()
                .setId("new-test")
                .setName("New Test Org")
                .setLocation(new Location("BE", 0.2, 0.1, "Belgium"))
                .setLogoUrl("logoUrl")
                .setSiteUrl("siteUrl")
                .create();


        // The id set on the builder is sent, but later steps use the id the service returns.
        final Organisation actualCreatedOrganisation = createOrganisationsCall(newOrganisation);

        assertThat("created organisation is null", actualCreatedOrganisation, is(notNullValue()));
        System.out.println("Got inserted organisation: " + actualCreatedOrganisation);
        System.out.flush();

        assertThat("id of created organisation is null", actualCreatedOrganisation.getId(), is(notNullValue()));

        // organisation fetched from DB also has links to testbeds -> expect these
        final Organisation expectedOrganisation = new OrganisationBuilder(newOrganisation).setId(actualCreatedOrganisation.getId()).setTestbeds(Collections.emptyList()).create();
        assert(expectedOrganisation.getTestbeds() != null);
        assert(expectedOrganisation.getTestbeds().isEmpty());

        assertThat("URI of created organisation is null", actualCreatedOrganisation.getUri(), is(notNullValue()));

        assertThat(actualCreatedOrganisation.getTestbeds(), is(notNullValue()));
        assertThat(actualCreatedOrganisation.getTestbeds(), hasSize(0));

        // Uses ID_AND_REFS_ONLY for linked objects rather than the MINIMAL_ID_AND_URI_ONLY used by
        // the lookups, so the empty testbed list is compared at that precision.
        organisationTestCollection.assertSame(actualCreatedOrganisation, expectedOrganisation,
                CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.ID_AND_REFS_ONLY);

        // Reading the organisation back by the returned id shows it was stored, not just echoed,
        // and repeats the same testbed and field checks on the stored copy.
        final Organisation lookedUpOrganisation = doLookup(actualCreatedOrganisation.getId());
        assertThat("created organisation is null after lookup", lookedUpOrganisation, is(notNullValue()));

        assertThat(lookedUpOrganisation.getTestbeds(), is(notNullValue()));
        assertThat(lookedUpOrganisation.getTestbeds(), hasSize(0));

        organisationTestCollection.assertSame(lookedUpOrganisation, expectedOrganisation,
                CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.ID_AND_REFS_ONLY);
    }

    //endregion insert
}
