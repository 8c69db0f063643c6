/*
 * Starts the web API service on a freshly recreated database and checks the /resourcemapping
 * endpoints over HTTP. A mapping is matched to its expected entry by three values: resource class
 * id, resource id and config set id. lookupAll compares the listing against the seeded set.
 * testInsertAndDelete posts a new mapping, expects it in the listing, deletes it through a path
 * built from those three values, and then expects the seeded set again. Because the insert test
 * removes what it added, lookupAll sees the seeded set whichever test runs first, provided the
 * delete succeeds.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMappingBuilder;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.ArrayList;
import java.util.List;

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
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;

/**
 * An integration test for the /resourcemapping Web API.
 * <p>
 * Only database and Web API are used, pretty much the app as seen from outside.
 */
public class ResourceMappingIntegrationTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    /**
     * Expected mappings, filled once in setUp after the database has been recreated.
     */
    protected static ResourceMappingTestCollection resourceMappingTestCollection;

    protected JerseyClient client;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * Sets the global test clock, recreates the database through the app rule and closes that
     * handle, then builds the expected collection.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        Clock.set(new Clock.DefaultTestTimeProvider());

        assert RULE!=null;
        Clock.set(new Clock.DefaultTestTimeProvider());
        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);

        testPostgresDB.recreateDB();
        testPostgresDB.close();

        resourceMappingTestCollection = new ResourceMappingTestCollection();
    }
    @AfterClass
    public static void tearDown() throws Exception {
        // Clears the clock override set in setUp, so later test classes in the same JVM don't
        // inherit it.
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
        if (client != null)
            client.close();
    }


    public void testLookupAll(List<ResourceMapping> expected) throws Exception {
        List<ResourceMapping> actual = doLookupAll();
        checkLookupAll(expected, actual);
    }

    public List<ResourceMapping> doLookupAll() throws Exception {
        assert client != null;
        JerseyWebTarget query =
                client.target(String.format("http://localhost:%d/resourcemapping/", RULE.getLocalPort()));

        List<ResourceMapping> actual = query.request().get(new GenericType<List<ResourceMapping>>() {});
        System.out.println("Got result ResourceMapping: " + actual);
        return actual;
    }

    /**
     * For each expected mapping, scans every actual one whose three key values match through
     * isSame, then compares the full body with FULL and a null second precision. The size check
     * first makes extra or missing rows fail.
     */
    public void checkLookupAll(List<ResourceMapping> expected, List<ResourceMapping> actual) {
        assertThat(actual, hasSize(expected.size()));
        for (ResourceMapping ex : expected) {
            boolean found = false;
            for (ResourceMapping ac : actual) {
                boolean same = true;
                same = same && isSame(ac.getResourceClassId(), ex.getResourceClassId());
                same = same && isSame(ac.getResourceId(), ex.getResourceId());
                same = same && isSame(ac.getConfigSetId(), ex.getConfigSetId());
                if (same) {
                    resourceMappingTestCollection.assertSame(ac, ex, CommonTest.ComparePrecision.FULL, null);
                    found = true;
                }
            }
            assertThat("Expected ResourceMapping not found in result: " + ex, found, is(true));
        }
    }


    /**
     * Null-aware equality: two nulls match, exactly one null does not, and otherwise equals
     * decides. For example, (null, null) is true, (null, "x") is false and ("raw-pc", "raw-pc") is
     * true.
     */
    private boolean isSame(Object actualValue, Object expectedValue) {
        // exactly one of both is null
        if ((actualValue == null) != (expectedValue == null))
            return false;


        // Reaching this line with a null means both values are null, since a single null already
        // returned false above.
        if (actualValue == null)
            return true;

        return actualValue.equals(expectedValue);
    }



    @Test
    public void lookupAll() throws Exception {
        List<ResourceMapping> expected = resourceMappingTestCollection.getAll();
        testLookupAll(expected);
    }


    /**
     * POSTs the mapping as JSON and discards the returned body. Asking for it as ResourceMapping
     * still makes a non-success status throw.
     */
    public void createResourceMappingsCall(ResourceMapping resourceMapping) throws Exception {

        WebTarget w = client.target(String.format("http://localhost:%d/resourcemapping/", RULE.getLocalPort()));
        Entity<ResourceMapping> entity = Entity.entity(resourceMapping, MediaType.APPLICATION_JSON_TYPE);

        w.request().post(entity, ResourceMapping.class);
    }

    public void deleteResourceMapping(ResourceMapping resourceMapping) throws Exception {
        // The path is resourceId/resourceClassId/configSetId, for example 3/raw-pc/testB for the
        // mapping added in testInsertAndDelete.
        String id = resourceMapping.getResourceId() + "/" + resourceMapping.getResourceClassId() + "/" + resourceMapping.getConfigSetId();

        WebTarget w = client.target(String.format("http://localhost:%d/resourcemapping/" + id, RULE.getLocalPort()));

        Response r = w.request().delete();
        try {
            // Only 204 No Content counts as success. The response is closed in finally, so it is
            // released even when this throws.
            if (r.getStatus() != 204)
                throw new RuntimeException("not ok: " + r);
        } finally {
            r.close();
        }
    }


    @Test
    public void testInsertAndDelete() throws Exception {
        // The builder is kept instead of a built mapping, and create() is called at each use. The
        // POST, the expected list and the DELETE all get the same three key values.
        ResourceMappingBuilder newResourceMapping =
                new ResourceMappingBuilder()
                        .setResourceId(3)
                        .setResourceClassId("raw-pc")
                        .setConfigSetId("testB");

        createResourceMappingsCall(newResourceMapping.create());

        // Copied into a new list, so adding the new mapping leaves the list returned by getAll
        // untouched.
        List<ResourceMapping> expected = new ArrayList<>(resourceMappingTestCollection.getAll());
        expected.add(newResourceMapping.create());
        testLookupAll(expected);

        deleteResourceMapping(newResourceMapping.create());

        // After the delete, the listing must match the seeded set again.
        expected = resourceMappingTestCollection.getAll();
        testLookupAll(expected);
    }



}
