/*
 * Integration tests for ResourceClassDao against the PostgreSQL database named in the Dropwizard
 * test configuration. Setup and teardown follow the same pattern as the organisation DAO test: the
 * schema is built once per class, the DAO is bound on demand over a managed pool, and a static
 * lock plus a per-test refill give each test identical data. Lookups return ResourceClassBuilder
 * objects, which the tests turn into ResourceClass values with create() before comparing them with
 * ResourceClassTestCollection entries. The update tests check how the defaultResource list is
 * stored in three cases: replaced by a different list, set to null, and set to empty.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ResourceClassTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ResourceTestCollection;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

public class ResourceClassDaoTest {
    /**
     * The class rule starts the application before setUp runs, so setUp can read its configuration
     * and environment.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");


    private static FedmonTestPostgresDB testPostgresDB;

    private static DBI jdbi;
    private static ManagedDataSource dataSource;

    private static ResourceClassDao resourceClassDao;


    private static Lock lock = new ReentrantLock();


    /**
     * Both collections are rebuilt before every test; the boolean arguments are passed straight to
     * their constructors.
     */
    private ResourceClassTestCollection resourceClassTestCollection;
    private ResourceTestCollection resourceTestCollection;




    @BeforeClass
    public static void setUp() throws Exception {
        // Paired with Clock.reset at the end of tearDown.
        Clock.set(new Clock.DefaultTestTimeProvider());
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Runs once per class; each test's rows come from refillDB in beforeEachMethod.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        Environment environment = RULE.getEnvironment();

        DBIFactory factory = new DBIFactory();
        // The pool is built explicitly so tearDown can stop it.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
        // The on-demand DAO takes a handle for each call, so one static instance is shared by all
        // tests.
        resourceClassDao = jdbi.onDemand(ResourceClassDao.class);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        assert(testPostgresDB != null);
        testPostgresDB.close();
        // The DAO is closed before its pool is stopped below.
        jdbi.close(resourceClassDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        // Drops the static references so the pool and DAO can be collected; System.gc is only a
        // request to the JVM.
        dataSource = null;
        jdbi = null;
        resourceClassDao = null;
        testPostgresDB = null;

        System.gc();

        Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        // Taken before refillDB, so the refill and the test body both run under the lock.
        lock.lock();
        assert(testPostgresDB != null);
        testPostgresDB.refillDB();
        resourceClassTestCollection = new ResourceClassTestCollection(false, true, true);
        resourceTestCollection = new ResourceTestCollection(false, false, true);
    }

    @After
    public void afterEachMethod() throws SQLException {
        lock.unlock();
    }

    @Test
    public void testFindById0() throws Exception {
        final ResourceClass expectedResourceClass = resourceClassTestCollection.getByIndex(0);
        // findById returns a builder, and create() turns it into the value compared with the
        // collection entry.
        final ResourceClass actualResourceClass = resourceClassDao.findById(expectedResourceClass.getId()).create();

        resourceClassTestCollection.assertSameButIgnoreUri(actualResourceClass, expectedResourceClass);
    }

    @Test
    public void testFindById1() throws Exception {
        final ResourceClass expectedResourceClass = resourceClassTestCollection.getByIndex(1);
        final ResourceClass actualResourceClass = resourceClassDao.findById(expectedResourceClass.getId()).create();

        resourceClassTestCollection.assertSameButIgnoreUri(actualResourceClass, expectedResourceClass);
    }

    @Test
    public void testFindAll() throws Exception {
        final List<ResourceClassBuilder> res = resourceClassDao.findAll();
        System.out.println("testFindAll res = " + res);

        // The number of rows returned must equal the collection size, and each row is then matched
        // by id.
        assertThat(res, hasSize(resourceClassTestCollection.getSize()));

        for(final ResourceClassBuilder resResourceClass: res) {
            assertThat(resResourceClass, is(notNullValue()));
            final ResourceClass origResourceClass = resourceClassTestCollection.getById(resResourceClass.getId());
            assertThat(origResourceClass, is(notNullValue()));
            // On a mismatch both values are printed in full and the same AssertionError is
            // rethrown, so the test still fails with the original message.
            try {
                resourceClassTestCollection.assertSameButIgnoreUri(resResourceClass.create(), origResourceClass);
            }catch (AssertionError e) {
                // Flushing stderr before and after writing stdout keeps the dump from interleaving
                // with error output on the console.
                System.err.flush();
                System.out.println("\n\nCompared resourceClasses differ!\nExpected:\n" + origResourceClass);
                System.out.println("\n\nActual:\n" + resResourceClass.create() + "\n\n");
                System.out.flush();
                System.err.flush();
                throw e;
            }
        }
    }

    @Test
    public void testInsert() {
        final String newId = "testInsert";
        // Copies entry 0 and changes only the id and hrn, so the insert stores a complete resource
        // class under an id that is not already present.
        final ResourceClass newResourceClass = new ResourceClassBuilder(resourceClassTestCollection.getByIndex(0))
                .setId(newId)
                .setHrn("Test Insert")
                .create();

        resourceClassDao.insert(newResourceClass);

        final ResourceClass actualNewResourceClass = resourceClassDao.findById(newId).create();

        System.out.println("Lookup inserted resourceClass (" + newId + ") result: " + actualNewResourceClass);

        assertThat(actualNewResourceClass, is(notNullValue()));
        assertThat(actualNewResourceClass.getId(), is(equalTo(newId)));

        // Every stored field except the URI must match the inserted value.
        resourceClassTestCollection.assertSameButIgnoreUri(newResourceClass, actualNewResourceClass);
    }


    @Test
    public void testUpdate1() {
        final ResourceClass origResourceClass = resourceClassTestCollection.getByIndex(0);
        // Resource 3 becomes the new sole default resource.
        final Resource newDefaultResource = resourceTestCollection.getByIndex(3);

        assertThat(origResourceClass.getDefaultResource().size(), is(2)); // orig has 2 res in defaultResource
        // These preconditions check that resource 3 is not one of the two original defaults, so a
        // match after the update proves the list was replaced and not just kept.
        assertThat(origResourceClass.getDefaultResource().get(0).getId(), is(not(equalTo(newDefaultResource.getId()))));
        assertThat(origResourceClass.getDefaultResource().get(1).getId(), is(not(equalTo(newDefaultResource.getId()))));

        // The builder starts from entry 0, so only hrn and defaultResource differ from the stored
        // row.
        final ResourceClass updatedResourceClass = new ResourceClassBuilder(origResourceClass)
                .setHrn("Test Update")
                .setDefaultResource(Arrays.asList(newDefaultResource))
                .create();

        // Checks that the builder kept the one-element list before anything is written.
        assertThat(updatedResourceClass.getDefaultResource(), is(notNullValue()));
        assertThat(updatedResourceClass.getDefaultResource().size(), is(1));
        assertThat(updatedResourceClass.getDefaultResource().get(0).getId(), is(equalTo(newDefaultResource.getId())));

        resourceClassDao.update(updatedResourceClass);

        // The row is read back under the original id, because update keeps that id.
        final ResourceClass actualNewResourceClass = resourceClassDao.findById(origResourceClass.getId()).create();

        System.out.println("Lookup updated resourceClass (" + origResourceClass.getId() + ") result: " + actualNewResourceClass);

        assertThat(actualNewResourceClass, is(notNullValue()));
        assertThat(actualNewResourceClass.getId(), is(equalTo(origResourceClass.getId())));

        // Example: the defaults go from 2 entries to 1, and the single entry must have resource
        // 3's id.
        resourceClassTestCollection.assertSameButIgnoreUri(updatedResourceClass, actualNewResourceClass);

        //expect the new defaultResource of the update to be in the defaultResource list of the resourceClass
        assertThat(actualNewResourceClass.getDefaultResource().size(), is(1));
        assertThat(actualNewResourceClass.getDefaultResource().get(0).getId(), is(equalTo(newDefaultResource.getId())));
    }


    /**
     * Test that a null defaultResource list stays null after update
     */
    @Test
    public void testUpdate2() {
        // Entry 0 again, which starts with two default resources.
        final ResourceClass origResourceClass = resourceClassTestCollection.getByIndex(0);

        assertThat(origResourceClass.getDefaultResource().size(), is(2)); // orig has 2 res in defaultResource

        final ResourceClass updatedResourceClass = new ResourceClassBuilder(origResourceClass)
                .setHrn("Test Update")
                .setDefaultResource(null)
                .create();

        // The builder must keep null rather than turning it into an empty list.
        assertThat(updatedResourceClass.getDefaultResource(), is(nullValue()));

        resourceClassDao.update(updatedResourceClass);

        final ResourceClass actualNewResourceClass = resourceClassDao.findById(origResourceClass.getId()).create();

        System.out.println("Lookup updated resourceClass (" + origResourceClass.getId() + ") result: " + actualNewResourceClass);

        assertThat(actualNewResourceClass, is(notNullValue()));
        assertThat(actualNewResourceClass.getId(), is(equalTo(origResourceClass.getId())));

        // Unlike the organisation update, where null testbeds leave the stored list alone, here
        // null must be stored and come back as null, dropping both original defaults.
        resourceClassTestCollection.assertSameButIgnoreUri(updatedResourceClass, actualNewResourceClass);

        //expect the defaultResource list of the resourceClass to be null
        assertThat(actualNewResourceClass.getDefaultResource(), is(nullValue()));
    }


    /**
     * Test that an empty defaultResource list is kept empty, and not interpreted as null
     */
    @Test
    public void testUpdate3() {
        // Entry 0 again, which starts with two default resources.
        final ResourceClass origResourceClass = resourceClassTestCollection.getByIndex(0);

        assertThat(origResourceClass.getDefaultResource().size(), is(2)); // orig has 2 res in defaultResource

        final ResourceClass updatedResourceClass = new ResourceClassBuilder(origResourceClass)
                .setHrn("Test Update")
                .setDefaultResource(Collections.emptyList())
                .create();

        // The builder must keep an empty list and not turn it into null.
        assertThat(updatedResourceClass.getDefaultResource(), is(notNullValue()));
        assertThat(updatedResourceClass.getDefaultResource(), hasSize(0));

        resourceClassDao.update(updatedResourceClass);

        final ResourceClass actualNewResourceClass = resourceClassDao.findById(origResourceClass.getId()).create();

        System.out.println("Lookup updated resourceClass (" + origResourceClass.getId() + ") result: " + actualNewResourceClass);

        assertThat(actualNewResourceClass, is(notNullValue()));
        assertThat(actualNewResourceClass.getId(), is(equalTo(origResourceClass.getId())));

        // Read back, the defaults go from 2 entries to 0: the list must be present and empty,
        // unlike testUpdate2, where it must be null.
        resourceClassTestCollection.assertSameButIgnoreUri(updatedResourceClass, actualNewResourceClass);

        //expect the defaultResource list of the resourceClass to be empty
        assertThat(actualNewResourceClass.getDefaultResource(), is(notNullValue()));
        assertThat(actualNewResourceClass.getDefaultResource(), hasSize(0));
    }
}
