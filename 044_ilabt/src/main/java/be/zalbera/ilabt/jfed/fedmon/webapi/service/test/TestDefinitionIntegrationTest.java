/*
 * Runs the web API through a Dropwizard rule and checks its /testdefinition/ endpoints, both
 * single lookups by string id and the full list, against TestDefinitionsTestCollection. Before the
 * class it installs a fixed test time provider in the shared Clock, recreates the database once
 * and builds the fixtures. Unlike ServiceIntegrationTest, it does not refill the database before
 * each test. Each test gets its own client, and tearDown resets the Clock.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.GenericType;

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

public class TestDefinitionIntegrationTest {

    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>(FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");


    protected static TestDefinitionsTestCollection testDefinitionsTestCollection;



    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        // Installed before the database is rebuilt and the fixtures are built; tearDown undoes it
        // through Clock.reset.
        Clock.set(new Clock.DefaultTestTimeProvider());

        assert RULE != null;

        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);

        testPostgresDB.recreateDB();
        testPostgresDB.close();

        testDefinitionsTestCollection = new TestDefinitionsTestCollection();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();
    }

    /**
     * Created in beforeMethod and nulled in afterMethod, so the asserts in the lookup helpers
     * catch use outside a test.
     */
    protected JerseyClient client;
    @Before
    public void beforeMethod() throws Exception {
        client = new JerseyClientBuilder().build();
        assert (client != null);
    }

    @After
    public void afterMethod() throws Exception {
        if (client != null) {
            client.close();
            client = null;
        }
    }


    public void testLookup(TestDefinition expected, String id) throws Exception {
        TestDefinition actual = doLookup(id);
        checkLookup(expected, actual);
    }

    /**
     * Unlike the service lookups, the id is a String; it is appended to the URL as it stands.
     */
    public TestDefinition doLookup(String id) throws Exception {
        assert (client != null);

        JerseyWebTarget query = client.target(String.format(
                "http://localhost:%d/testdefinition/"+id, RULE.getLocalPort()));

        TestDefinition actual = query.request().get(TestDefinition.class);
        System.out.println("Got result TestDefinition: "+ actual);

        return actual;
    }

    public void checkLookup(TestDefinition expected, TestDefinition actual) {
        testDefinitionsTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
    }






    public void testLookupAll(List<TestDefinition> expected) throws Exception {
        List<TestDefinition> actual = doLookupAll();
        checkLookupAll(expected, actual);
    }

    public List<TestDefinition> doLookupAll() throws Exception {
        assert (client != null);
        JerseyWebTarget query = client.target(String.format(
                "http://localhost:%d/testdefinition/", RULE.getLocalPort()));

        // The anonymous GenericType subclass keeps the List<TestDefinition> element type at
        // runtime, so Jersey deserializes each element as a TestDefinition.
        List<TestDefinition> actual = query.request().get(new GenericType<List<TestDefinition>>(){});

        System.out.println("Got "+actual.size()+" TestDefinitions. Id's: "+
                actual.stream().map(PrimaryIdObject::getId).collect(Collectors.toList()));

        return actual;
    }
    /**
     * Checks the size first, then finds each expected item by id, so order is ignored. With
     * distinct expected ids, equal sizes plus every id being found means the sets match: expected
     * [a, b] passes against [b, a] but fails against [a, a, b].
     */
    public void checkLookupAll(List<TestDefinition> expected, List<TestDefinition> actual) {
        MatcherAssert.assertThat(actual, Matchers.hasSize(expected.size()));
        for (TestDefinition ex: expected) {
            TestDefinition ac = testDefinitionsTestCollection.searchListById(actual, ex.getId());
            MatcherAssert.assertThat("Expected id "+ex.getId()+" not found in result", ac, Matchers.is(Matchers.notNullValue()));

            testDefinitionsTestCollection.assertSameAndExpectActualHasUri(ac, ex, true);
        }
    }



    @Test
    public void lookup0() throws Exception {
        TestDefinition expected = testDefinitionsTestCollection.getByIndex(0);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup1() throws Exception {
        TestDefinition expected = testDefinitionsTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookupAll() throws Exception {
        List<TestDefinition> expected = testDefinitionsTestCollection.getAll();
        testLookupAll(expected);
    }
}
