/*
 * Integration tests for FederationTestbedMappingDao, which reads and changes the links between
 * federation ids and testbed ids in a PostgreSQL test database; one testbed can have several
 * federations and one federation several testbeds. The class rule starts the application from the
 * testing YAML. setUp recreates every table and builds an on-demand DAO over a separately built
 * data source. beforeEachMethod refills the rows so each test starts from the same fixture. Lookup
 * tests compare DAO results with the ids in the in-memory collections, while the insert, delete
 * and update tests check fixed fixture ids before and after a change.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FederationTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestbedTestCollection;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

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
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class FederationTestbedMappingDaoTest {

    /**
     * As a class rule it starts the application once before the first test of this class and stops
     * it after the last; the relative YAML path is resolved against the working directory of the
     * test run.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>(
                    (Class) FedmonWebApiServiceApplication.class,
                    "../fedmon-webapi-service-TESTING.yml"
            );

    /**
     * These statics are set in setUp and nulled in tearDown, so they are only usable between those
     * two calls.
     */
    private static FedmonTestPostgresDB testPostgresDB;
    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    /**
     * Obtained with onDemand, so each DAO call takes a handle from the pool and releases it
     * afterwards instead of holding one connection for the whole class.
     */
    private static FederationTestbedMappingDao ftMappingDao;

    /**
     * Static because JUnit creates a new instance for each test method, and only a shared lock can
     * keep those tests apart.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Both collections are rebuilt in beforeEachMethod, so a test never sees objects left over
     * from an earlier test.
     */
    private FederationTestCollection federationTestCollection;
    private TestbedTestCollection    testbedTestCollection;

    @BeforeClass
    public static void setUp() throws Exception {
        // The Clock setting is static and would outlive this class, which is why tearDown ends
        // with Clock.reset().
        Clock.set(new Clock.DefaultTestTimeProvider());

        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Dropping and then creating the tables gives each run of the class an empty schema,
        // whatever an earlier class or an aborted run left behind; the rows come later from
        // refillDB.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        final FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        final Environment environment = RULE.getEnvironment();

        final DBIFactory factory = new DBIFactory();
        // The pool is built here rather than inside DBIFactory, so the class keeps a reference it
        // can stop in tearDown.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");

        ftMappingDao = jdbi.onDemand(FederationTestbedMappingDao.class);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        assert testPostgresDB != null;
        testPostgresDB.close();

        // The on-demand DAO is closed before the pool it draws handles from is stopped.
        jdbi.close(ftMappingDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        dataSource = null;

        // Nulling the statics drops this class's references to the DAO, DBI and database helper
        // after the last test.
        jdbi = null;
        ftMappingDao = null;
        testPostgresDB = null;
        System.gc();
        Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        // The lock is taken before refillDB, so no other test of this class can refill or change
        // the tables while this one runs. JUnit 4 runs @After methods even when a @Before method
        // throws, so a failed refill still releases the lock.
        lock.lock();
        assert testPostgresDB != null;

        // The fixture is restored before every test because testInsert, testDelete and both update
        // tests change the mapping rows, which would otherwise change what later tests see.
        testPostgresDB.refillDB();

        federationTestCollection = new FederationTestCollection(true);
        testbedTestCollection = new TestbedTestCollection(false);
    }

    @After
    public void afterEachMethod() throws SQLException {
        // A ReentrantLock must be released by the thread that took it, and JUnit 4 runs @Before,
        // the test and @After on the same thread here.
        lock.unlock();
    }

    @Test
    public void testFindByFederationId0() throws Exception {
        final Federation expectedFederation   = federationTestCollection.getByIndex(0);
        // When getTestbeds() is null, the expected list becomes empty, and containsInAnyOrder with
        // no items matches only an empty result, so the DAO must then return an empty list and not
        // null.
        final List<Testbed> expectedTestbeds    = expectedFederation.getTestbeds() == null
                ? Collections.emptyList()
                : expectedFederation.getTestbeds();
        final List<String> expectedTestbedIds = expectedTestbeds.stream().map(PrimaryIdObject::getId).collect(Collectors.toList());

        final List<String> actualTestbedIds = ftMappingDao.getTestbedIdsByFederationId(expectedFederation.getId());
        System.out.println("actualTestbedIds=" + actualTestbedIds);
        assertThat(actualTestbedIds, is(notNullValue()));
        // Order is not checked, but counts are: for expected [x, y], a result [y, x] passes, while
        // [x] or [x, y, y] fails.
        assertThat(actualTestbedIds, containsInAnyOrder(expectedTestbedIds.toArray()));
    }


    @Test
    public void testFindByFederationId1() throws Exception {
        // Same steps as testFindByFederationId0, using the collection's second federation.
        final Federation expectedFederation   = federationTestCollection.getByIndex(1);
        final List<Testbed> expectedTestbeds    = expectedFederation.getTestbeds() == null
                ? Collections.emptyList()
                : expectedFederation.getTestbeds();
        final List<String> expectedTestbedIds = expectedTestbeds.stream().map(PrimaryIdObject::getId).collect(Collectors.toList());

        final List<String> actualTestbedIds = ftMappingDao.getTestbedIdsByFederationId(expectedFederation.getId());
        System.out.println("actualTestbedIds=" + actualTestbedIds);
        assertThat(actualTestbedIds, is(notNullValue()));
        assertThat(actualTestbedIds, containsInAnyOrder(expectedTestbedIds.toArray()));
    }

    @Test
    public void testFindByFederationId2() throws Exception {
        // Same steps again, using the third federation.
        final Federation expectedFederation   = federationTestCollection.getByIndex(2);
        final List<Testbed> expectedTestbeds    = expectedFederation.getTestbeds() == null
                ? Collections.emptyList()
                : expectedFederation.getTestbeds();
        final List<String> expectedTestbedIds = expectedTestbeds.stream().map(PrimaryIdObject::getId).collect(Collectors.toList());

        final List<String> actualTestbedIds = ftMappingDao.getTestbedIdsByFederationId(expectedFederation.getId());
        System.out.println("actualTestbedIds=" + actualTestbedIds);
        assertThat(actualTestbedIds, is(notNullValue()));
        assertThat(actualTestbedIds, containsInAnyOrder(expectedTestbedIds.toArray()));
    }

    /**
     * Lookup in the reverse direction: the expected federation ids come from the testbed
     * collection entry, and getFederationIdsByTestbedId must return exactly those ids in any
     * order.
     */
    @Test
    public void testFindByTestbedId0() throws Exception {
        final Testbed expectedTestbed   = testbedTestCollection.getByIndex(0);
        // A null federation list is treated as empty, which again requires an empty, non-null DAO
        // result.
        final List<Federation> expectedFederations    = expectedTestbed.getFederations() == null
                ? Collections.emptyList()
                : expectedTestbed.getFederations();
        final List<String> expectedFederationIds = expectedFederations.stream()
                .map(PrimaryIdObject::getId).collect(Collectors.toList());

        final List<String> actualFederationIds = ftMappingDao.getFederationIdsByTestbedId(expectedTestbed.getId());
        System.out.println("actualFederationIds=" + actualFederationIds);
        assertThat(actualFederationIds, is(notNullValue()));
        assertThat(actualFederationIds, containsInAnyOrder(expectedFederationIds.toArray()));
    }


    @Test
    public void testFindByTestbedId1() throws Exception {
        final Testbed expectedTestbed   = testbedTestCollection.getByIndex(1);
        final List<Federation> expectedFederations    = expectedTestbed.getFederations() == null
                ? Collections.emptyList()
                : expectedTestbed.getFederations();
        final List<String> expectedFederationIds = expectedFederations.stream().map(PrimaryIdObject::getId).collect(Collectors.toList());

        final List<String> actualFederationIds = ftMappingDao.getFederationIdsByTestbedId(expectedTestbed.getId());
        System.out.println("actualFederationIds=" + actualFederationIds);
        assertThat(actualFederationIds, is(notNullValue()));
        assertThat(actualFederationIds, containsInAnyOrder(expectedFederationIds.toArray()));
    }

    @Test
    public void testFindByTestbedId2() throws Exception {
        final Testbed expectedTestbed   = testbedTestCollection.getByIndex(2);
        final List<Federation> expectedFederations    = expectedTestbed.getFederations() == null
                ? Collections.emptyList()
                : expectedTestbed.getFederations();
        final List<String> expectedFederationIds = expectedFederations.stream()
                .map(PrimaryIdObject::getId).collect(Collectors.toList());

        final List<String> actualFederationIds = ftMappingDao.getFederationIdsByTestbedId(expectedTestbed.getId());
        System.out.println("actualFederationIds=" + actualFederationIds);
        assertThat(actualFederationIds, is(notNullValue()));
        assertThat(actualFederationIds, containsInAnyOrder(expectedFederationIds.toArray()));
    }


    @Test
    public void testInsert() {
        {
            final String testbedId = "C";
            // Precondition from the fixture: before the insert, testbed C is linked only to fed2,
            // so the later check shows that insert added exactly one link.
            List<String> actualFederationIds = ftMappingDao.getFederationIdsByTestbedId(testbedId);
            List<String> expectedFederationIds = Arrays.asList("fed2");
            assertThat(actualFederationIds, containsInAnyOrder(expectedFederationIds.toArray()));
        }

        // The testbed id comes first and the federation id second, the same argument order that
        // delete uses.
        ftMappingDao.insert("C", "fed1");

        {
            final String testbedId = "C";
            List<String> actualFederationIds = ftMappingDao.getFederationIdsByTestbedId(testbedId);
            List<String> expectedFederationIds = Arrays.asList("fed2", "fed1");
            assertThat(actualFederationIds, containsInAnyOrder(expectedFederationIds.toArray()));
        }
    }

    @Test
    public void testDelete() {
        {
            final String testbedId = "A";
            List<String> actualFederationIds = ftMappingDao.getFederationIdsByTestbedId(testbedId);
            // Testbed A starts linked to fed1 and subfed1a. After deleting the pair (A, fed1) only
            // subfed1a may remain, so delete removes a single link and not every link of A.
            List<String> expectedFederationIds = Arrays.asList("fed1", "subfed1a");
            assertThat(actualFederationIds, containsInAnyOrder(expectedFederationIds.toArray()));
        }

        ftMappingDao.delete("A", "fed1");

        {
            final String testbedId = "A";
            List<String> actualFederationIds = ftMappingDao.getFederationIdsByTestbedId(testbedId);
            List<String> expectedFederationIds = Arrays.asList("subfed1a");
            System.out.println("actualFederationIds=" + actualFederationIds);
            assertThat(actualFederationIds, containsInAnyOrder(expectedFederationIds.toArray()));
        }
    }

    @Test
    public void testUpdateTestbedsForFederation() {
        final List<String> expectedTestbedIds = Arrays.asList("B", "C");
        // The returned count must be 2 for this two-id list. Because testDelete shows that fed1
        // starts linked to A, the later lookup giving exactly B and C also shows that the update
        // dropped A.
        final int count = ftMappingDao.updateTestbedsForFederation("fed1", expectedTestbedIds);
        assertThat(count, is(2));
        final List<String> actualTestbedIds = ftMappingDao.getTestbedIdsByFederationId("fed1");
        System.out.println("actualTestbedIds=" + actualTestbedIds);
        assertThat(actualTestbedIds, containsInAnyOrder(expectedTestbedIds.toArray()));
    }

    @Test
    public void testUpdateFederationsForTestbed() {
        final List<String> expectedFederationIds = Arrays.asList("fed2", "subfed1a");
        // A starts with fed1 and subfed1a; after setting it to fed2 and subfed1a, the lookup must
        // show only those two, so fed1 was removed and fed2 added while subfed1a stayed.
        final int count = ftMappingDao.updateFederationsForTestbed("A", expectedFederationIds);
        assertThat(count, is(2));
        final List<String> actualFederationIds = ftMappingDao.getFederationIdsByTestbedId("A");
        System.out.println("actualFederationIds=" + actualFederationIds);
        assertThat(actualFederationIds, containsInAnyOrder(expectedFederationIds.toArray()));
    }
}
