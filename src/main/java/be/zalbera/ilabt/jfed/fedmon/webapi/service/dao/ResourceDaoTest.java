/*
 * Integration tests for ResourceDao run against a PostgreSQL database whose settings come from a
 * Dropwizard application started once for the class. Class setup fixes the clock to a test time
 * provider, drops and recreates all tables, then builds a pooled data source and a JDBI instance
 * from the application's configuration and gets an on-demand DAO from it. Before each test a
 * shared lock is taken, the database is refilled and a fresh ResourceTestCollection supplies the
 * expected rows. The lock is released after the test. Every check compares DAO output with that
 * collection while ignoring URIs.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ResourceTestCollection;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

public class ResourceDaoTest {
    
    /**
     * The rule starts the application from the testing YAML before setUp runs, so RULE's
     * configuration and environment are ready there; the raw Class cast bypasses the compile-time
     * generic check on the application class.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class,
                    "../fedmon-webapi-service-TESTING.yml");
    
    private static FedmonTestPostgresDB testPostgresDB = null;
    private static DBI jdbi = null;
    private static ManagedDataSource dataSource;
    private static ResourceDao resourceDao = null;
    
    /**
     * Static, so one lock covers every instance of this class: it is held from beforeEachMethod
     * until afterEachMethod, which keeps one test's refill from running while another test is
     * reading or writing rows.
     */
    private static Lock lock = new ReentrantLock();
    
    private ResourceTestCollection resourceTestCollection;
    
    @BeforeClass
    public static void setUp() throws Exception {
        // Installed before anything touches the database so setup and tests read the test time
        // provider; tearDown puts the default back with Clock.reset.
        Clock.set(new Clock.DefaultTestTimeProvider());
        
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Dropping before creating gives an empty, current schema even when an earlier run left
        // tables behind.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();
    
        final FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        final Environment environment = RULE.getEnvironment();
    
        final DBIFactory factory = new DBIFactory();
        // The pool is named "postgresql" and registered with the environment's metrics; the same
        // data source is handed to the DBIFactory, so the DAO and this field share one pool, which
        // tearDown stops.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
        // An on-demand DAO opens a handle for each call and releases it afterwards, so no
        // connection stays open between tests.
        resourceDao = jdbi.onDemand(ResourceDao.class);
    }
    
    @AfterClass
    public static void tearDown() throws Exception {
        // Checked only when the JVM runs with assertions enabled; without them a failed setUp
        // shows up as a NullPointerException on the next line.
        assert testPostgresDB != null;
        testPostgresDB.close();
        jdbi.close(resourceDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        // Clearing the statics leaves nothing reachable from this class before the garbage
        // collection request below.
        dataSource = null;
        jdbi = null;
        resourceDao = null;
        testPostgresDB = null;
        System.gc();
        Clock.reset();
    }
    
    @Before
    public void beforeEachMethod() throws SQLException {
        lock.lock();
        assert testPostgresDB != null;
        // Restores the fixture rows, so changes from earlier tests are gone: testUpdate rewrites
        // row 0 and testInsert adds a row, which would otherwise break testFindAll's size check.
        testPostgresDB.refillDB();
        resourceTestCollection = new ResourceTestCollection(false, false, true);
    }
    
    @After
    public void afterEachMethod() throws SQLException {
        lock.unlock();
    }
    
    @Test
    public void testFindById0() throws Exception {
        final Resource expectedResource = resourceTestCollection.getByIndex(0);
        // findById returns a builder, and create() turns it into the Resource that is compared.
        final Resource actualResource = resourceDao.findById(expectedResource.getId()).create();
        resourceTestCollection.assertSameButIgnoreUri(actualResource, expectedResource);
    }
    
    @Test
    public void testFindById1() throws Exception {
        final Resource expectedResource = resourceTestCollection.getByIndex(1);
        final Resource actualResource = resourceDao.findById(expectedResource.getId()).create();
        resourceTestCollection.assertSameButIgnoreUri(actualResource, expectedResource);
    }
    
    @Test
    public void testFindById2() throws Exception {
        final Resource expectedResource = resourceTestCollection.getByIndex(2);
        final Resource actualResource = resourceDao.findById(expectedResource.getId()).create();
        resourceTestCollection.assertSameButIgnoreUri(actualResource, expectedResource);
    }
    
    @Test
    public void testFindById3() throws Exception {
        final Resource expectedResource = resourceTestCollection.getByIndex(3);
        final Resource actualResource = resourceDao.findById(expectedResource.getId()).create();
        resourceTestCollection.assertSameButIgnoreUri(actualResource, expectedResource);
    }
    
    @Test
    public void testFindAll() throws Exception {
        // One builder per stored row: the size must equal the collection size and every returned
        // id must map back to a collection entry, so a missing, extra or altered row fails.
        List<ResourceBuilder> res = resourceDao.findAll();
        System.out.println("testFindAll res = " + res);
        MatcherAssert.assertThat(res, Matchers.hasSize(resourceTestCollection.getSize()));
        for (final ResourceBuilder resResource : res) {
            MatcherAssert.assertThat(resResource, Matchers.is(Matchers.notNullValue()));
            final Resource origResource = resourceTestCollection.getById(resResource.getId());
            MatcherAssert.assertThat(origResource, Matchers.is(Matchers.notNullValue()));
            resourceTestCollection.assertSameButIgnoreUri(resResource.create(), origResource);
        }
    }
    
    @Test
    public void testInsert() {
        // Copies row 0 with a null id so the database assigns a new one; the changed URN and
        // sliver types make the new row differ from row 0.
        final Resource newResource = new ResourceBuilder(resourceTestCollection.getByIndex(0))
                .setId(null) //set to null, since we want a new record
                .setComponentUrn("urn:publicid:IDN+zzz.example.com+node+5")
                .setSliverType("test-insert")
                .setAllowedSliverTypes(Arrays.asList("test-insert", "more"))
                .create();
        
        // insert returns the generated id, and the rest of the test reads the row back by it.
        final Integer newId = resourceDao.insert(newResource);
    
        MatcherAssert.assertThat(newId, Matchers.is(Matchers.notNullValue()));
        
        // newResource still carries a null id, so the expected value adds the generated id before
        // the comparison.
        final Resource expectedResource = new ResourceBuilder(newResource).setId(newId).create();
        
        final Resource actualNewResource = resourceDao.findById(newId).create();
        System.out.println("Lookup inserted resource (" + newId + ") result: " + actualNewResource);
        MatcherAssert.assertThat(actualNewResource, Matchers.is(Matchers.notNullValue()));
        MatcherAssert.assertThat(actualNewResource.getId(), Matchers.is(Matchers.equalTo(newId)));
        resourceTestCollection.assertSameButIgnoreUri(expectedResource, actualNewResource);
    }
    
    @Test
    public void testUpdate() {
        final Resource origResource = resourceTestCollection.getByIndex(0);
        final Resource updatedResource = new ResourceBuilder(origResource)
                .setComponentUrn("urn:publicid:IDN+zzz.example.com+node+5")
                .setSliverType("test-update")
                .setAllowedSliverTypes(Arrays.asList("test-update", "blah", "blih"))
                .setOverwriteServerName("New overwrite server name")
                .setAllowSiteSelection(true)
                .create();
        
        // The id is still row 0's, so reading by origResource.getId() must return the updated
        // values and not the fixture ones.
        resourceDao.update(updatedResource);
        
        final Resource actualUpdatedResource = resourceDao.findById(origResource.getId()).create();
        System.out.println("Lookup updated resource (" + origResource.getId() + ") result: " + actualUpdatedResource);
        MatcherAssert.assertThat(actualUpdatedResource, Matchers.is(Matchers.notNullValue()));
        MatcherAssert.assertThat(actualUpdatedResource.getId(), Matchers.is(Matchers.equalTo(origResource.getId())));
        
        resourceTestCollection.assertSameButIgnoreUri(updatedResource, actualUpdatedResource);
    }
    
}
