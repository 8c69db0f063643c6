/*
 * Runs JUnit tests for TestDefinitionDao against a PostgreSQL schema, using a Dropwizard
 * application started from a testing YAML configuration. setUp sets a test clock, recreates the
 * tables, and gets an on-demand DAO through a pooled JDBI; tearDown closes these and resets the
 * clock. Each test holds a shared static lock and starts from refilled fixture rows. The tests
 * cover lookups by string id, findAll compared with the full fixture set, an insert, and an
 * update, and check each result by reading it back with findById, without comparing URIs.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionParameter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestDefinitionsTestCollection;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.ArrayList;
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
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

/**
 * Test of TestDefinitionDao.
 * @see TestDefinitionDao
 */
public class TestDefinitionDaoTest {
    /**
     * This class rule starts the application around setUp and tearDown, so RULE's configuration is
     * ready for them.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE
            = new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class,
            "../fedmon-webapi-service-TESTING.yml"
    );

    private static FedmonTestPostgresDB testPostgresDB;

    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    /**
     * This field is static because setUp builds it once for all the test instances JUnit creates.
     */
    private static TestDefinitionDao testDefinitionDao;

    /**
     * The lock is shared by every instance and held from beforeEachMethod until afterEachMethod.
     */
    private static Lock lock = new ReentrantLock();
    private TestDefinitionsTestCollection testDefinitionsTestCollection;

    @BeforeClass
    public static void setUp() throws Exception {
        // Unlike the other DAO tests, this one neither keeps the provider nor calls lockProvider;
        // Clock.reset in tearDown undoes the set.
        Clock.set(new Clock.DefaultTestTimeProvider());
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Dropping the tables and then creating them gives an empty schema at the start of the
        // class.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        final FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        final Environment environment = RULE.getEnvironment();

        // === jdbi ===
        final DBIFactory factory = new DBIFactory();
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
        // onDemand gives a DAO that opens and releases a handle on each call.
        testDefinitionDao = jdbi.onDemand(TestDefinitionDao.class);
    }

    @AfterClass
    public static void tearDown() throws Exception {

        assert(testPostgresDB != null);

        testPostgresDB.close();
        // The DAO is closed before the pool it draws connections from is stopped.
        jdbi.close(testDefinitionDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        dataSource = null;
        jdbi = null;
        testDefinitionDao = null;
        testPostgresDB = null;

        // Clearing the statics above lets these objects be collected; System.gc is only a request.
        System.gc();

        Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        // a lock to keep tests from running concurrently on the shared DB
        lock.lock();

        assert (testPostgresDB != null);

        // Restores the fixture rows, so the update in testUpdate and the insert in testInsert
        // cannot affect other tests.
        testPostgresDB.refillDB();

        testDefinitionsTestCollection = new TestDefinitionsTestCollection();
    }

    @After
    public void afterEachMethod() throws SQLException {
        // This runs after failing tests too, so the lock is always released.
        lock.unlock();
    }

    @Test
    public void testFindByName1() throws Exception {
        final TestDefinition expectedTestDefinition = testDefinitionsTestCollection.getByIndex(0);
        // The fixture at index 0 is looked up by its id, even though the method name speaks of a
        // name.
        final TestDefinition actualTestDefinition = testDefinitionDao.findById(expectedTestDefinition.getId());
        testDefinitionsTestCollection.assertSameButIgnoreUri(actualTestDefinition, expectedTestDefinition);
    }

    @Test
    public void testFindByName2() throws Exception {
        final TestDefinition expectedTestDefinition = testDefinitionsTestCollection.getByIndex(1);
        // Same lookup for the fixture at index 1.
        final TestDefinition actualTestDefinition = testDefinitionDao.findById(expectedTestDefinition.getId());
        testDefinitionsTestCollection.assertSameButIgnoreUri(actualTestDefinition, expectedTestDefinition);
    }

    @Test
    public void testFindAll() throws Exception {

        final List<TestDefinition> res = testDefinitionDao.findAll();

        System.out.println("testFindAll res = " + res);
        // The size check, together with the id lookup of each row below, ties the findAll result
        // to the fixture set.
        assertThat(res, hasSize(testDefinitionsTestCollection.getSize()));

        for (TestDefinition resTestDefinition : res) {
            assertThat(resTestDefinition, is(notNullValue()));

            // A row whose id is not among the fixtures makes getById return nothing, and the
            // notNullValue check then fails.
            TestDefinition origTestDefinition = testDefinitionsTestCollection.getById(resTestDefinition.getId());
            assertThat(origTestDefinition, is(notNullValue()));
            testDefinitionsTestCollection.assertSameButIgnoreUri(resTestDefinition, origTestDefinition);
        }
    }

    @Test
    public void testInsert() {
        TestDefinitionBuilder newTestDefinition = new TestDefinitionBuilder();
        // The id is a caller-chosen string rather than a generated key, so findById("newTD") below
        // can find the row without using what insert returns.
        newTestDefinition.setId("newTD");
        newTestDefinition.setType("newType");
        newTestDefinition.setGeniDatastoreMetric("gm");
        newTestDefinition.setGeniDatastoreDescription("gd");
        newTestDefinition.setGeniDatastoreUnits("gu");
        newTestDefinition.setMaxTestDurationMs(50000L);

        List<TestDefinitionParameter> parameters = new ArrayList<>();
        // The parameters are the user parameter that TestDefinition provides, plus a second
        // parameter; both should come back from findById.
        parameters.add(TestDefinition.getUserTestDefinitionParameter());
        parameters.add(new TestDefinitionParameter("dummyparam", "int", "desc dummy required param", null, true));
        newTestDefinition.setParameters(parameters);

        testDefinitionDao.insert(newTestDefinition.create());

        // Calling create() again on the same builder gives an expected value with the same field
        // values as the inserted one.
        TestDefinition expected = newTestDefinition.create();
        TestDefinition actual = testDefinitionDao.findById("newTD");

        testDefinitionsTestCollection.assertSameButIgnoreUri(actual, expected);
    }

    @Test
    public void testUpdate() {
        // The fixture at index 0 exists after refillDB, so the update targets a row that is
        // present.
        TestDefinition orig = testDefinitionsTestCollection.getByIndex(0);

        TestDefinitionBuilder newTestDefinition = new TestDefinitionBuilder();
        // Only the id is kept from the fixture; every other field is given a new value, so the
        // comparison shows the update replaced them.
        newTestDefinition.setId(orig.getId());
        newTestDefinition.setType("updatedType");
        newTestDefinition.setGeniDatastoreMetric("gmu");
        newTestDefinition.setGeniDatastoreDescription("gdu");
        newTestDefinition.setGeniDatastoreUnits("guu");
        newTestDefinition.setMaxTestDurationMs(123456L);

        List<TestDefinitionParameter> parameters = new ArrayList<>();
        parameters.add(TestDefinition.getUserTestDefinitionParameter());
        parameters.add(new TestDefinitionParameter("updateddummyparam", "int", "desc dummy required param", null, true));
        newTestDefinition.setParameters(parameters);

        testDefinitionDao.update(newTestDefinition.create());

        // The expected value is built again from the builder that was passed to update, and the
        // comparison leaves out the URI.
        TestDefinition expected = newTestDefinition.create();
        TestDefinition actual = testDefinitionDao.findById(orig.getId());

        testDefinitionsTestCollection.assertSameButIgnoreUri(actual, expected);
    }

}
