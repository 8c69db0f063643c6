/*
 * Integration tests for TestInstanceStatisticsDao against a PostgreSQL database whose settings
 * come from a Dropwizard app rule. Class setup installs a test time provider into Clock, recreates
 * all tables, and builds one JDBI instance with on-demand DAOs that every test shares. Each test
 * takes a static lock, refills the database and creates fresh fixture collections. It then reads
 * statistics by test instance id, searches them, replaces the RRD statistics or the summation
 * JSON, or inserts a test instance and reads back its statistics row. Results are checked with the
 * statistics collection's assertSame, using the precision levels FULL and ID_AND_URI_ONLY.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FrequencyTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestDefinitionsTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestInstancesStatisticsTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestInstancesTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestbedTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.UserTestCollection;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.util.Arrays;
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

public class TestInstanceStatisticsDaoTest {
    /**
     * Starts the application from the TESTING config path, which is resolved against the working
     * directory. The raw Class cast lets the generic rule constructor accept the application
     * class.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");
    
    /**
     * Static state is built once in setUp, shared by every test in the class, and nulled in
     * tearDown.
     */
    private static FedmonTestPostgresDB testPostgresDB;
    private static DBI jdbi;
    private static ManagedDataSource dataSource;
    private static TestInstanceStatisticsDao testInstanceStatisticsDao;
    private static TestInstanceDao testInstanceDao;
    
    /**
     * Static, so it serializes every instance of this class: it is taken in beforeEachMethod and
     * released in afterEachMethod, keeping one test's refill and run apart from another's.
     */
    private static Lock lock = new ReentrantLock();
    /**
     * Installed into Clock in setUp; tests shift it by whole minutes, and the DAO calls receive
     * the shifted time through Clock.nowTimestamp().
     */
    protected static Clock.DefaultTestTimeProvider timeProvider;
    
    /**
     * The fixture collections are rebuilt before each test, so one test's expected objects never
     * carry over to the next.
     */
    private TestInstancesTestCollection testInstancesTestCollection;
    private TestDefinitionsTestCollection testDefinitionsTestCollection;
    private FrequencyTestCollection frequencyTestCollection;
    private TestbedTestCollection testbedTestCollection;
    private UserTestCollection userTestCollection;
    
    private TestInstancesStatisticsTestCollection testInstancesStatisticsTestCollection;
    
    @BeforeClass
    public static void setUp() throws Exception {
        // The provider is installed before any database work, so every timestamp the tests derive
        // comes from the test clock.
        timeProvider = new Clock.DefaultTestTimeProvider();
        Clock.set(timeProvider);
        
        testPostgresDB = new FedmonTestPostgresDB(RULE);
        // Dropping before creating gives an empty schema even if an earlier run left tables
        // behind.
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();
    
        FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        final Environment environment = RULE.getEnvironment();

        final DBIFactory factory = new DBIFactory();
        // The pool is built from the configuration's data source factory and then passed to
        // DBIFactory. JDBI therefore uses this pool, and tearDown can stop it directly.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");

        // On-demand DAOs open and release a handle per call, so no connection stays open between
        // tests.
        testInstanceDao = jdbi.onDemand(TestInstanceDao.class);
        testInstanceStatisticsDao = jdbi.onDemand(TestInstanceStatisticsDao.class);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The assert is checked only when the JVM runs with assertions enabled.
        assert (testPostgresDB != null);
        testPostgresDB.close();
        
        // The DAOs are closed before the pool is stopped, because they draw their handles from it.
        jdbi.close(testInstanceStatisticsDao);
        jdbi.close(testInstanceDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        dataSource = null;
        jdbi = null;
        testInstanceStatisticsDao = null;
        testInstanceDao = null;

        testPostgresDB = null;
        System.gc();
        // Restores the default time source so later test classes do not see the shifted test
        // clock.
        Clock.reset();
    }
    
    @Before
    public void beforeMethod() throws Exception {
        // Each test starts at offset zero. This method and beforeEachMethod touch separate state,
        // so the order in which JUnit runs them does not matter.
        timeProvider.setNowOffsetMinutes(0);
    }

    @Before
    public void beforeEachMethod() throws SQLException {
        // The lock is taken before the refill so that no other holder can change the rows between
        // the refill and the test's checks.
        lock.lock();
        assert (testPostgresDB != null);
        // Restores the fixture rows, undoing updates and inserts left by earlier tests.
        testPostgresDB.refillDB();
        
        testInstancesTestCollection = new TestInstancesTestCollection();
        testDefinitionsTestCollection = new TestDefinitionsTestCollection();
        frequencyTestCollection = new FrequencyTestCollection();
        testbedTestCollection = new TestbedTestCollection();
        userTestCollection = new UserTestCollection();
        testInstancesStatisticsTestCollection = new TestInstancesStatisticsTestCollection();
    }
    
    @After
    public void afterEachMethod() throws SQLException {
        lock.unlock();
    }

    @Test
    public void testFindById0() throws Exception {
        // The DAO receives the current clock time, so the fixture values are compared at now minus
        // seven minutes. Each of the six tests below checks one fixture index from 0 to 5.
        timeProvider.setNowOffsetMinutes(-7);
        testFindById(0);
    }

    @Test
    public void testFindById1() throws Exception {
        timeProvider.setNowOffsetMinutes(-7);
        testFindById(1);
    }

    @Test
    public void testFindById2() throws Exception {
        timeProvider.setNowOffsetMinutes(-7);
        testFindById(2);
    }

    @Test
    public void testFindById3() throws Exception {
        timeProvider.setNowOffsetMinutes(-7);
        testFindById(3);
    }

    @Test
    public void testFindById4() throws Exception {
        timeProvider.setNowOffsetMinutes(-7);
        testFindById(4);
    }

    @Test
    public void testFindById5() throws Exception {
        timeProvider.setNowOffsetMinutes(-7);
        testFindById(5);
    }

    /**
     * Not annotated, so JUnit never runs it by itself. It looks up the row by the expected entry's
     * test instance id at the current clock time, then compares the row field by field with that
     * entry.
     */
    public void testFindById(int index) throws Exception {
        TestInstanceStatistics expectedTestInstanceStatistics = testInstancesStatisticsTestCollection.getByIndex(index);
        TestInstanceStatistics actualTestInstanceStatistics = testInstanceStatisticsDao.getByTestInstanceId(expectedTestInstanceStatistics.getTestInstanceId(), Clock.nowTimestamp()).create();
        
        testInstancesStatisticsTestCollection.assertSame(actualTestInstanceStatistics /* actual */, expectedTestInstanceStatistics /* expected */, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.ID_AND_URI_ONLY);
    }

    @Test
    public void testSearch1() throws Exception {
        timeProvider.setNowOffsetMinutes(-7);
        
        // Only the list of "prod" and "test" is given; every other filter is null and the boolean
        // is false. The result must therefore hold exactly one entry per fixture, which the size
        // check confirms.
        List<TestInstanceStatisticsBuilder> res = testInstanceStatisticsDao.search(Arrays.asList("prod", "test"), null, null, null, null, null, null, null, false, null, null, Clock.nowTimestamp());
        System.out.println("testSearch res = " + res);
        assertThat(res, hasSize(testInstancesStatisticsTestCollection.getSize()));

        for (TestInstanceStatisticsBuilder resTestInstanceStatisticsBuilder:res) {
            assertThat(resTestInstanceStatisticsBuilder, is(notNullValue()));

            // Each result is paired with its fixture through the test instance id, so the order of
            // the search results does not matter.
            TestInstanceStatistics origTestInstanceStatistics = testInstancesStatisticsTestCollection.getByTestInstanceId(resTestInstanceStatisticsBuilder.getTestInstanceId()).create();
            assertThat(origTestInstanceStatistics, is(notNullValue()));
            
            System.out.println("Comparing TestInstanceStatistics id=" + resTestInstanceStatisticsBuilder.getTestInstanceId());
            System.out.println("Actual TestInstanceStatistics =" + resTestInstanceStatisticsBuilder.create().toString());
            System.out.println("Expected TestInstanceStatistics =" + origTestInstanceStatistics.toString());
    
            testInstancesStatisticsTestCollection.assertSame(resTestInstanceStatisticsBuilder.create() /* actual */, origTestInstanceStatistics /* expected */, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.ID_AND_URI_ONLY);
        }
    }

    @Test
    public void testUpdateTestStatistics() throws JsonProcessingException {
        // Fixture index 2 is rewritten here; the refill before the next test restores it.
        final TestInstanceStatistics orig = testInstancesStatisticsTestCollection.getByIndex(2);
        
        TestInstanceStatistics.RrdStatistics newRrdStatistics = new TestInstanceStatisticsBuilder.RrdStatisticsBuilder()
                .setDayTotal(6.0)
                .setWeekTotal(2.0)
                .setMonthTotal(15.0)
                .setMetricName("failure")
                .setUnit("times")
                .create()
                ;
        
        // The DAO takes the statistics as JSON text, so the object is serialized with a plain
        // ObjectMapper before the update.
        String newTestStatisticsJsonText = new ObjectMapper().writeValueAsString(newRrdStatistics);
        System.out.println("Replacing statistics of " + orig.getTestInstanceId() + " with:\n" + newTestStatisticsJsonText);
        
        testInstanceStatisticsDao.updateTestStatistics(orig.getTestInstanceId(), newTestStatisticsJsonText);
    
        // The expected value copies the original and swaps in only the RRD statistics. Any other
        // field the update changes would therefore fail the comparison.
        TestInstanceStatistics expectedTestInstanceStatistics = new TestInstanceStatisticsBuilder(orig)
                .setRrdStatistics(newRrdStatistics)
                .create();
        
        // Unlike the findById tests, this read runs at offset zero, since the clock is not shifted
        // in this test.
        TestInstanceStatistics actualTestInstanceStatistics = testInstanceStatisticsDao.getByTestInstanceId(expectedTestInstanceStatistics.getTestInstanceId(), Clock.nowTimestamp()).create();
    
        testInstancesStatisticsTestCollection.assertSame(actualTestInstanceStatistics /* actual */, expectedTestInstanceStatistics /* expected */, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.ID_AND_URI_ONLY);
        System.out.println("Got: " + actualTestInstanceStatistics);
    }

    @Test
    public void testUpdateSummation() throws JsonProcessingException {
        final TestInstanceStatistics orig = testInstancesStatisticsTestCollection.getByIndex(2);
        
        // Each period gets six distinct values, for example the day values 4.0 through 20.0. A
        // field swapped between periods or positions would show up as a mismatch.
        TestInstanceStatistics.Summation newSummation = new TestInstanceStatisticsBuilder.SummationBuilder()
                .setYear(new TestInstanceStatistics.SummationDetail(1.0, 0.0, 5.0, 9.0, 13.0, 17.0))
                .setMonth(new TestInstanceStatistics.SummationDetail(2.0, 1.0, 6.0, 10.0, 14.0, 18.0))
                .setWeek(new TestInstanceStatistics.SummationDetail(3.0, 2.0, 7.0, 11.0, 15.0, 19.0))
                .setDay(new TestInstanceStatistics.SummationDetail(4.0, 3.0, 8.0, 12.0, 16.0, 20.0))
                .setUnit("parsec")
                .create()
                ;
        
        String newSummationJsonText = new ObjectMapper().writeValueAsString(newSummation);
        System.out.println("Replacing statistics of " + orig.getTestInstanceId() + " with:\n" + newSummationJsonText);
        
        // Only the summation column of test instance index 2 is replaced; the expected value below
        // keeps every other field from the original.
        testInstanceStatisticsDao.updateSummation(orig.getTestInstanceId(), newSummationJsonText);
    
        TestInstanceStatistics expectedTestInstanceStatistics = new TestInstanceStatisticsBuilder(orig)
                .setSummation(newSummation)
                .create();
        
        TestInstanceStatistics actualTestInstanceStatistics = testInstanceStatisticsDao.getByTestInstanceId(expectedTestInstanceStatistics.getTestInstanceId(), Clock.nowTimestamp()).create();
    
        testInstancesStatisticsTestCollection.assertSame(actualTestInstanceStatistics /* actual */, expectedTestInstanceStatistics /* expected */, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.ID_AND_URI_ONLY);
        System.out.println("Got: " + actualTestInstanceStatistics);
    }

    @Test
    public void testInsert() {
        // The new instance is built from the first entry of each fixture collection, so those
        // entries already exist in the refilled database.
        TestDefinition testDefinitionA = testDefinitionsTestCollection.getByIndex(0);
        Frequency testFrequencyA = frequencyTestCollection.getByIndex(0);
        Testbed testbedA = testbedTestCollection.getByIndex(0);
        User userA = userTestCollection.getByIndex(0);
        
        // The server parameter is the first server of that testbed, and the two extra parameters
        // keyA and keyB make the new instance distinct from the fixtures.
        TestInstance newTestInstance = new TestInstanceBuilder()
                .setTestDefinition(testDefinitionA)
                .setTestVersion("test")
                .setEnabled(true)
                .setFrequency(testFrequencyA)
                .setName("New For Test")
                .setServerParameter(testbedA.getServers().get(0))
                .setUserParameter(userA)
                .addParameter("keyA", "valA")
                .addParameter("keyB", "valB")
                .create();
    
        // The insert returns the generated id, which must not be null; that id keys the statistics
        // lookup below.
        Integer newId = testInstanceDao.insert(newTestInstance);
        assertThat(newId, is(notNullValue()));
    
        TestInstanceBuilder expectedNewTestInstanceBuilder = new TestInstanceBuilder(newTestInstance);
        expectedNewTestInstanceBuilder.setId(newId);
        
        // set the uri on the expected builder
        RULE.getConfiguration().getJsonLdObjectsMetaData().makeUriTool("http://localhost:9000").setBuilderUri(expectedNewTestInstanceBuilder, true);
        expectedNewTestInstanceBuilder.create();
        
        // A fresh instance is expected to have no last run. Only the id and a null lastRun are
        // fixed here.
        TestInstanceStatisticsBuilder expectedTestInstanceStatistics = new TestInstanceStatisticsBuilder()
                .setTestInstanceId(newId)
                .setNextRun(null)
                .setLastRun(null)
                ;
    
        TestInstanceStatisticsBuilder actualTestInstanceStatistics = testInstanceStatisticsDao.getByTestInstanceId(newId, Clock.nowTimestamp());
        assertThat(actualTestInstanceStatistics, is(notNullValue()));
    
        testInstancesStatisticsTestCollection.assertSame(
                actualTestInstanceStatistics.create() /* actual */,
                expectedTestInstanceStatistics.setNextRun(actualTestInstanceStatistics.getNextRun()).create() /* expected */,
                CommonTest.ComparePrecision.FULL,
                CommonTest.ComparePrecision.ID_AND_URI_ONLY);
    }
}
