/*
 * Runs the web API service in-process through a Dropwizard rule and checks its /user endpoints
 * over HTTP against the samples in UserTestCollection. Once per class, setUp fixes the clock to a
 * test time provider, rebuilds the database to a known state and creates the sample collection;
 * tearDown restores the clock. Each test gets a fresh Jersey client, which is closed afterwards.
 * Each lookup helper is split into a do step that queries the service and a check step that
 * compares the result.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.GenericType;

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
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class UserIntegrationTest {
    
  /**
   * Starts the application once for the whole class, using the testing YAML config at a path
   * relative to the working directory.
   */
  @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE
            = new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class,
                    "../fedmon-webapi-service-TESTING.yml"
            );
    
    /**
     * Set in setUp; it is null until setUp has run.
     */
    protected static UserTestCollection userTestCollection;
  
    protected JerseyClient client;
    
    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }
    
    /**
     * Takes the rule as a parameter, so any rule for this configuration can be prepared the same
     * way.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        Clock.set(new Clock.DefaultTestTimeProvider());
        
        assert RULE != null;
        
        //set DB to known structure
        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
        // The database is rebuilt before the collection is created, so the stored users start from
        // a known structure; the DB handle is closed right after.
        testPostgresDB.recreateDB();
        testPostgresDB.close();
        
        userTestCollection = new UserTestCollection();
    }
    
    @AfterClass
    public static void tearDown() throws Exception {
        Clock.reset();
    }
    
    @Before
    public void beforeMethod() throws Exception {
        // A new client per test keeps connection state apart between tests; afterMethod closes it
        // and clears the field.
        client = new JerseyClientBuilder().build();
        assert client != null;
    }
    
    @After
    public void afterMethod() throws Exception {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    public void testLookup(User expected, String id) throws Exception{
        User actual = doLookup(id);
        checkLookup(expected, actual);
    }
    
    public User doLookup(String id) throws Exception{
        assert client != null;
        JerseyWebTarget query = client.target(
                String.format("http://localhost:%d/user/" + id, RULE.getLocalPort()));
        User actual = query.request().get(User.class);
        System.out.println("Got result User: " + actual);
        return actual;
    }
    
    public void checkLookup(User expected, User actual){
        // Requires the returned user to match the expected sample and to carry a URI.
        userTestCollection.assertSameAndExpectActualHasUri(actual, expected);
    }
    
    public void testLookupAll(List<User> expected) throws Exception{
        List<User> actual = doLookupAll();
        checkLookupAll(expected, actual);    
    }
    
    public List<User> doLookupAll() throws Exception{
        assert client != null;
        JerseyWebTarget query = client.target(
                String.format("http://localhost:%d/user/", RULE.getLocalPort()));
        // An anonymous GenericType subclass keeps the List<User> element type available at runtime
        // for decoding the response.
        List<User> actual = query.request().get(new GenericType<List<User>>(){});
        System.out.println("Got " + actual.size() + " Users. Id's: " + actual.stream().map(User::getUsername).collect(Collectors.toList()));
        return actual;
    }
    
    public void checkLookupAll(List<User> expected, List<User> actual){
        // The sizes must match first; then each expected user is looked up by ID in the result and
        // compared, so the order of the response does not matter.
        assertThat(actual, Matchers.hasSize(expected.size()));
        for(User ex: expected){
            User ac = userTestCollection.searchListById(actual, ex.getId());
            assertThat("Expected id " + ex.getId() + " not found in result", ac, is(notNullValue()));
            userTestCollection.assertSameAndExpectActualHasUri(ac, ex);
        }        
    }
    
    @Test
    public void lookup0() throws Exception{
        // Indexes 0 and 1 pick the first and second samples of UserTestCollection.
        final User expected = userTestCollection.getByIndex(0);
        System.out.println("looking for: " + expected);
        testLookup(expected, expected.getId());
    }
    
    @Test
    public void lookup1() throws Exception{
        final User expected = userTestCollection.getByIndex(1);
        System.out.println("looking for: " + expected);
        testLookup(expected, expected.getId());
    }
    
    @Test
    public void lookupAll() throws Exception{
        final List<User> expected = userTestCollection.getAll();
        testLookupAll(expected);
    }    
}
