/*
 * Integration tests for the testbed category DAO, run against a PostgreSQL database reached
 * through a Dropwizard application rule. Once per class, the schema is dropped and recreated, a
 * pooled data source and a JDBI instance are built from the application configuration, and
 * on-demand DAOs for categories and testbeds are opened. tearDown closes those DAOs and stops the
 * pool. Before each test the database is refilled and fresh in-memory collections are built, whose
 * entries serve as the expected values. A static lock, held from the per-test setup until the
 * per-test cleanup, keeps tests that share the database from overlapping.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategoryBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestbedCategoriesTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestbedTestCollection;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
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
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;

@SuppressWarnings("SameParameterValue")
public class TestbedCategoryDaoTest {

    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    private static FedmonTestPostgresDB testPostgresDB;
    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    private static TestbedCategoryDao testbedCategoryDao;
    private static TestbedDao testbedDao;
    /**
     * Static so that every test instance shares one lock. It is acquired in beforeEachMethod and
     * released in afterEachMethod, which JUnit also runs when a test fails.
     */
    private static Lock lock = new ReentrantLock();
    /**
     * Instance fields rebuilt before every test, so no test sees changes another test made to
     * these collections.
     */
    private TestbedCategoriesTestCollection testbedCategoriesTestCollection;
    private TestbedTestCollection testbedTestCollection;

    @BeforeClass
    public static void setUp() throws Exception {
        // Installed for the whole class and undone by Clock.reset at the end of tearDown.
        Clock.set(new Clock.DefaultTestTimeProvider());

        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Dropping before creating gives a fresh schema even if an earlier run left tables behind.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        final FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        final Environment environment = RULE.getEnvironment();
        final DBIFactory factory = new DBIFactory();
        // The pool is built separately and kept in a field so tearDown can stop it. The same pool
        // is then handed to the JDBI factory.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");

        // On-demand DAOs open a handle for each call and release it afterwards, so they can be
        // shared by all tests in the class.
        testbedCategoryDao = jdbi.onDemand(TestbedCategoryDao.class);
        testbedDao = jdbi.onDemand(TestbedDao.class);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        assert (testPostgresDB != null);
        testPostgresDB.close();
        // The DAOs are closed before the pool is stopped, because they draw their connections from
        // it.
        jdbi.close(testbedCategoryDao);
        jdbi.close(testbedDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        // Clearing the static references lets these objects be collected when other test classes
        // run later in the same JVM.
        dataSource = null;
        jdbi = null;
        testbedCategoryDao = null;
        testbedDao = null;
        testPostgresDB = null;
        System.gc();

        Clock.reset();
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        // The lock is taken before the refill, so no other test can read or write the tables while
        // they are being reset.
        lock.lock();
        assert (testPostgresDB != null);
        // Resets rows that earlier tests changed, such as the category and link that testInsert
        // adds.
        testPostgresDB.refillDB();

        testbedCategoriesTestCollection = new TestbedCategoriesTestCollection();
        testbedTestCollection = new TestbedTestCollection();
    }

    @After
    public void afterEachMethod() throws SQLException {
        lock.unlock();
    }

    @Test
    public void testFindById1() throws Exception {
        // assertSameButIgnoreUri compares the looked-up category with fixture entry 0 on every
        // field except the URI.
        TestbedCategory expectedTestbedCategory = testbedCategoriesTestCollection.getByIndex(0);
        TestbedCategory actualTestbedCategory = testbedCategoryDao.findById(expectedTestbedCategory.getId());
        testbedCategoriesTestCollection.assertSameButIgnoreUri(actualTestbedCategory, expectedTestbedCategory);
    }

    @Test
    public void testFindById2() throws Exception {
        TestbedCategory expectedTestbedCategory = testbedCategoriesTestCollection.getByIndex(1);
        TestbedCategory actualTestbedCategory = testbedCategoryDao.findById(expectedTestbedCategory.getId());
        testbedCategoriesTestCollection.assertSameButIgnoreUri(actualTestbedCategory, expectedTestbedCategory);
    }

    @Test
    public void testFindById3() throws Exception {
        TestbedCategory expectedTestbedCategory = testbedCategoriesTestCollection.getByIndex(2);
        TestbedCategory actualTestbedCategory = testbedCategoryDao.findById(expectedTestbedCategory.getId());
        testbedCategoriesTestCollection.assertSameButIgnoreUri(actualTestbedCategory, expectedTestbedCategory);
    }

    @Test
    public void testFindByName0() throws Exception {
        TestbedCategory expectedTestbedCategory = testbedCategoriesTestCollection.getByIndex(0);
        // findIdByName returns only the id, so the test compares it with the fixture id for the
        // same name.
        Integer actualTestbedCategoryId = testbedCategoryDao.findIdByName(expectedTestbedCategory.getName());
        assertThat(actualTestbedCategoryId, is(equalTo(expectedTestbedCategory.getId())));
    }

    @Test
    public void testFindByName1() throws Exception {
        TestbedCategory expectedTestbedCategory = testbedCategoriesTestCollection.getByIndex(1);
        Integer actualTestbedCategoryId = testbedCategoryDao.findIdByName(expectedTestbedCategory.getName());
        assertThat(actualTestbedCategoryId, is(equalTo(expectedTestbedCategory.getId())));
    }

    @Test
    public void testFindByName2() throws Exception {
        TestbedCategory expectedTestbedCategory = testbedCategoriesTestCollection.getByIndex(2);
        Integer actualTestbedCategoryId = testbedCategoryDao.findIdByName(expectedTestbedCategory.getName());
        assertThat(actualTestbedCategoryId, is(equalTo(expectedTestbedCategory.getId())));
    }

    @Test
    public void testFindAll() throws Exception {
        List<TestbedCategory> res = testbedCategoryDao.findAll();

        System.out.println("testFindAll res = " + res);
        // The result must have the same size as the collection, and each result is then looked up
        // in the collection by its id and compared.
        assertThat(res, hasSize(testbedCategoriesTestCollection.getSize()));
        for (TestbedCategory resTestbedCategory : res) {
            assertThat(resTestbedCategory, is(notNullValue()));
            TestbedCategory origTestbedCategory = testbedCategoriesTestCollection.getById(resTestbedCategory.getId());
            assertThat(origTestbedCategory, is(notNullValue()));
            testbedCategoriesTestCollection.assertSameButIgnoreUri(resTestbedCategory, origTestbedCategory);
        }
    }

    @Test
    public void testInsert() throws Exception {
        TestbedCategoryBuilder testbedCategoryBuilder = new TestbedCategoryBuilder()
                .setName("NewCat1");
        TestbedCategory newTestbedCategory = testbedCategoryBuilder.create();
        Testbed testbedA = testbedTestCollection.getByIndex(0);
        // "NewCat1" does not exist in the fixture, and the lookups below expect it to exist
        // afterwards, so this call must create the category as well as linking testbed A to it.
        testbedCategoryDao.addTestbedToCategory(testbedA.getId(), newTestbedCategory.getName(), true);
        testbedCategoryBuilder.create();
        // The id of the new category is not known beforehand, so it is read back by name.
        Integer newCatId = testbedCategoryDao.findIdByName(newTestbedCategory.getName());

        TestbedCategory lookupRes = testbedCategoryDao.findById(newCatId);

        assertThat(lookupRes.getId(), is(notNullValue()));
        assertThat(lookupRes.getName(), is(equalTo(newTestbedCategory.getName())));

        // findById returns a builder or null. The null guard lets the assertion below report the
        // failure instead of throwing a NullPointerException.
        TestbedBuilder testbedAfterCatAddBuilder = testbedDao.findById(null, testbedA.getId());
        Testbed testbedAfterCatAdd = (testbedAfterCatAddBuilder == null) ? null : testbedAfterCatAddBuilder.create();
        assertThat(testbedAfterCatAdd, is(notNullValue()));
        assertThat(testbedAfterCatAdd.getCategories(), is(notNullValue()));
        assertThat(testbedAfterCatAdd.getCategories(), is(not(empty())));
        boolean foundInsertedCat = false;
        // Every category on the testbed must have an id and a name. The flag records whether the
        // newly created id is among them.
        for (TestbedCategory testbedCategory : testbedAfterCatAdd.getCategories()) {
            assertThat(testbedCategory.getId(), is(notNullValue()));
            assertThat(testbedCategory.getName(), is(notNullValue()));
            if (testbedCategory.getId().equals(newCatId)) {
                foundInsertedCat = true;
                assertThat(testbedCategory.getName(), is(equalTo(newTestbedCategory.getName())));
            }
        }
        assertThat("Did not find inserted category in testbed: " + testbedA,
                foundInsertedCat, is(true));
    }

    @Test
    public void testAddTestbedToExistingCategoryKeepsGuiFilter() throws Exception {
        // The fixture category "none" (id 3) has gui_filter true and no testbeds.
        testbedCategoryDao.addTestbedToCategory("A", "none", true);

        // The category is looked up by the fixture id 3. The test then checks that testbed A is
        // now linked to it and that its gui filter flag is still true.
        final TestbedCategory lookupRes = testbedCategoryDao.findById(3);
        assertThat(lookupRes.getTestbedIds(), hasItem("A"));
        assertThat(lookupRes.isGuiFilter(), is(true));
    }
}
