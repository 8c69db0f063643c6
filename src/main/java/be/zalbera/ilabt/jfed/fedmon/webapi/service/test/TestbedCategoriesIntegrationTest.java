/*
 * Starts the web API once for the class, recreates its Postgres database and then checks the
 * testbed category endpoints against TestbedCategoriesTestCollection. Each test makes a Jersey
 * client, asks for one category by id or for the full list, and compares the result with the
 * fixtures, expecting a URI to be present. The test clock is set before the database is built and
 * reset after all tests have run. Lookup and check are split into separate methods so each can be
 * called on its own.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;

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

public class TestbedCategoriesIntegrationTest {
    
    /**
     * The rule starts the application from the testing YAML config before any test in the class
     * and stops it afterwards; its local port is used in every request.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE
            = new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");
    
    /**
     * Static because it is built in the static setUp and shared by all test methods.
     */
    protected static TestbedCategoriesTestCollection testbedCategoriesTestCollection;
    
    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }
        /**
         * Takes the rule as a parameter, so any started Dropwizard rule can be used for the setup.
         * The clock is set first, and the database is recreated and its handle closed before the
         * fixtures are built.
         */
        public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
            Clock.set(new Clock.DefaultTestTimeProvider());
      
            assert RULE != null;
            FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
            testPostgresDB.recreateDB();
            testPostgresDB.close();

            testbedCategoriesTestCollection = new TestbedCategoriesTestCollection();
    }
    
    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();
    }
    
    protected JerseyClient client;
    
    /**
     * A new client is built before each test and closed after it, so no client outlives a test.
     */
    @Before
    public void beforeMethod() throws Exception{
        client = new JerseyClientBuilder().build();
        assert client != null;
    }
    
    @After
    public void afterMethod() throws Exception {
        client.close();
    }
    
    public void testLookup(TestbedCategory expected, int id) throws Exception {
        TestbedCategory actual = doLookup(id);
        checkLookup(expected, actual);
    }

    /**
     * The id is added to the format string, not passed as an argument, so only the port fills %d;
     * id 3 asks for /testbedcategory/3 on localhost.
     */
    public TestbedCategory doLookup(int id) throws Exception {
        assert client != null;
        JerseyWebTarget query = client.target(
                String.format("http://localhost:%d/testbedcategory/"+id, RULE.getLocalPort()));
        TestbedCategory actual = query.request().get(TestbedCategory.class);
        System.out.println("Got result TestbedCategory: " + actual);
        return actual;
    }
    
    public void checkLookup(TestbedCategory expected, TestbedCategory actual){
        // Passing true requires the returned category to carry a URI, which the fixtures do not
        // have.
        testbedCategoriesTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
    }
    
    
    public void testLookupAll(List<TestbedCategory> expected) throws Exception {
        List<TestbedCategory> actual = doLookupAll();
        checkLookupAll(expected, actual);
    }

    public List<TestbedCategory> doLookupAll() throws Exception {
        assert client != null;
        JerseyWebTarget query = client.target(
                String.format("http://localhost:%d/testbedcategory/", RULE.getLocalPort()));
        // The anonymous GenericType subclass keeps the List element type, so Jersey can read the
        // JSON array into TestbedCategory objects.
        List<TestbedCategory> actual = query.request().get(new GenericType<List<TestbedCategory>>() {});
        System.out.println("Got " + actual.size() + " TestbedCategories. Id's: " + actual.stream().map(TestbedCategory::getName).collect(Collectors.toList()));
        return actual;
    }
    
    public void checkLookupAll(List<TestbedCategory> expected, List<TestbedCategory> actual){
        // Checking the size first and then finding each expected id in the result means an empty
        // expected list only passes when the result is also empty.
        MatcherAssert.assertThat(actual, Matchers.hasSize(expected.size()));
        
        for(TestbedCategory ex: expected) {
            TestbedCategory ac = testbedCategoriesTestCollection.searchListById(actual, ex.getId());
            MatcherAssert.assertThat("Expected id " + ex.getId() + " not found in result" , ac, Matchers.is(Matchers.notNullValue()));
            testbedCategoriesTestCollection.assertSameAndExpectActualHasUri(ac, ex, true);
        }

    }

    @Test
    public void lookup0() throws Exception {
        TestbedCategory expected = testbedCategoriesTestCollection.getByIndex(0);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup1() throws Exception {
        TestbedCategory expected = testbedCategoriesTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup2() throws Exception {
        // Index 2 in the fixtures has id 3, not 2, so this test asks for /testbedcategory/3.
        TestbedCategory expected = testbedCategoriesTestCollection.getByIndex(2);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookupAll() throws Exception {
        List<TestbedCategory> expected = testbedCategoriesTestCollection.getAll();
        testLookupAll(expected);
    }
}
