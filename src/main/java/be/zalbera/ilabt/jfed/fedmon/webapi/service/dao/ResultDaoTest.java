/*
 * Integration tests for ResultDao, run against a Postgres database reached through a Dropwizard
 * app that all tests in the class share. Class setup installs a controllable test clock, drops and
 * recreates all tables, then builds a data source, a JDBI instance and on-demand ResultDao and
 * TaskDao objects. Before each test, a lock is taken, the database is refilled, the clock offset
 * is reset and fresh test collections are built, which hold the rows the tests expect. Tests
 * insert results, read them back by id and run the search queries, comparing what the DAO returns
 * with the collections through assertSameButIgnoreUri. Class teardown closes the database helper,
 * the DAOs and the pool, then resets the clock.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.ResultTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TaskTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestClock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestInstancesTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestbedTestCollection;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.hamcrest.MatcherAssert;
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
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

/**
 * The test methods do not depend on each other's order, because beforeEachMethod refills the
 * database and rebuilds every collection before each one.
 */
public class ResultDaoTest {
    // The app rule is static, so this app instance is shared by all tests in this class.
    // The database is refilled before every test.
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    /**
     * The helper is built from the app rule in setUp. It drops and creates the tables once per
     * class, refills them before each test and is closed in tearDown.
     */
    private static FedmonTestPostgresDB testPostgresDB;

    // The jdbi and dao objects are created once for the whole test class.

    private static DBI jdbi;
    /**
     * The pool is kept in a field, separate from jdbi, so tearDown can stop it directly.
     */
    private static ManagedDataSource dataSource;
    /**
     * This DAO and taskDao come from jdbi.onDemand, so each call takes its own JDBI handle. Both
     * are released with jdbi.close in tearDown.
     */
    private static ResultDao resultDao;
    private static TaskDao taskDao;
    // Serializes the tests, as they all share one database.
    private static Lock lock = new ReentrantLock();

    /**
     * The provider is installed as the Clock source, so every Clock.nowDate and TestClock offset
     * reads this provider's shifted time. Tests move "now" with setNowOffset and relative offsets,
     * and beforeEachMethod puts the offset back to zero.
     */
    private static Clock.DefaultTestTimeProvider timeProvider;

    /**
     * These collections are rebuilt for every test, so changes one test makes to them cannot reach
     * the next. testFindById compares them with what the refilled database returns.
     */
    private TaskTestCollection taskTestCollection;
    private ResultTestCollection resultTestCollection;
    private TestbedTestCollection testbedTestCollection;
    private TestInstancesTestCollection testInstances;

    /**
     * The clock is set up first, so later steps that read the time get the test provider. Dropping
     * and then creating the tables gives an empty schema whatever state an earlier run left
     * behind.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        timeProvider = new Clock.DefaultTestTimeProvider();
        Clock.set(timeProvider);
        // The provider is locked right after it is set. Clock.reset in tearDown is the matching
        // undo.
        Clock.lockProvider();

        testPostgresDB = new FedmonTestPostgresDB(RULE); // uses the app rule defined above
        testPostgresDB.dropAllTables();
        testPostgresDB.createAllTables();

        FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        Environment environment = RULE.getEnvironment();

        // Set up JDBI
        final DBIFactory factory = new DBIFactory();
        // The data source is built here and passed into factory.build, instead of letting the
        // factory make its own, so this class holds the pool it must stop in tearDown.
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
        resultDao = jdbi.onDemand(ResultDao.class);
        taskDao = jdbi.onDemand(TaskDao.class);

    }

    /**
     * Closes the helper and the DAOs before stopping the pool, then resets the clock. This leaves
     * no shared provider installed for test classes that run later in the same JVM.
     */
    @AfterClass
    public static void tearDown() throws Exception {
        // Java assert statements run only when assertions are enabled, so without that this check
        // is skipped.
        assert testPostgresDB != null;
        testPostgresDB.close();
        jdbi.close(resultDao);
        jdbi.close(taskDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        dataSource = null;

        // try to help GC
        jdbi = null;
        taskDao = null;
        resultDao = null;
        testPostgresDB = null;
        System.gc();
        // but null doesn't mean it gets GCed

        Clock.reset();
    }

    /**
     * The lock is taken before the refill, so filling the database and building the collections
     * happen under the same lock that afterEachMethod releases.
     */
    @Before
    public void beforeEachMethod() throws SQLException {
        lock.lock();
        assert testPostgresDB != null;
        testPostgresDB.refillDB();
        // The offset goes back to zero because testInsert and testSearch1 move the clock, and a
        // later test would otherwise see their shifted time.
        timeProvider.setNowOffsetMillis(0);
        taskTestCollection = new TaskTestCollection();
        resultTestCollection = new ResultTestCollection(false);
        testbedTestCollection = new TestbedTestCollection();
        testInstances= new TestInstancesTestCollection();
    }

    @After
    public void afterEachMethod() throws SQLException {
        // Releases the lock taken in beforeEachMethod. Each test must pair exactly one lock with
        // one unlock, or the next test blocks.
        lock.unlock();
    }

    /**
     * Inserts a SUCCESS result for test instance 10 and links it to task 2. It then checks that
     * reading the result by id shows no task id, that the other fields match the builder apart
     * from the URI, and that task 2 now points to the new result with state FINISHED.
     */
    @Test
    public void testInsert() throws Exception {
        long taskId = 2L;
        int testInstanceId = 10; // run by task 2
        TestInstance ti;
        ti = testInstances.getById(testInstanceId);
        assert ti != null;
        assert ti.getParameters() != null;

        Task origTask2 = taskTestCollection.getByIndex(1);
        // For example, if the task starts at 12:00, "now" becomes 12:01. The asserts below check
        // that this lies strictly between the task's start and its deadline.
        timeProvider.setNowOffset(origTask2.getStart());
        timeProvider.relativeNowOffsetMinutes(1);
        assert Clock.nowDate().after(origTask2.getStart());
        assert Clock.nowDate().before(origTask2.getDeadline());

        ResultBuilder newResult = resultTestCollection.createNewResult(ti, "SUCCESS");
        assert newResult.getTask() == null;
        // The expiry is read from the builder before the task is replaced, and the asserts check
        // that it also falls inside task 2's window. The assert message prints all three
        // timestamps side by side if it does not.
        Timestamp newResultExpire = newResult.getExpire();
        newResult.setTask(taskId, null); // replace task
        assert newResultExpire.after(origTask2.getStart());
        assert newResultExpire.before(origTask2.getDeadline()) :
                "\norigTask2.getStart()=   " + origTask2.getStart() +
                        "\nnewResultExpire=        " + newResultExpire +
                        "\norigTask2.getDeadline()=" + origTask2.getDeadline();


        // The third argument is the test clock's time five minutes after the shifted "now". A null
        // id would mean no row was created.
        Long newId = resultDao.insert(newResult.create(), newResultExpire, TestClock.get().getOffsetMinutes(5));
        assertThat(newId, is(notNullValue()));
        newResult.setId(newId);
        newResult.setTestDefinitionId(newResult.getTestInstance().getTestDefinitionId()); // because it is extracted in DB table.

        newResult.setTask(null); // the task is not expected in the result found by ID
        Result expectedResult = newResult.create();

        // Both reads happen after the insert, so the task row reflects whatever the insert
        // changed.
        Result actualResult = resultDao.findById(newId);
        Task t = taskDao.findById(taskId);
        newResult = null; // prevent use of wrong object

        // The task id is null here even though the row was inserted with task 2. The link is
        // checked on the task side instead.
        assertThat(actualResult.getTaskId(), is(nullValue()));
        resultTestCollection.assertSameButIgnoreUri(actualResult, expectedResult);

        assertThat(t.getResultId(), is(notNullValue()));
        assertThat(t.getResultId(), is(equalTo(newId)));
        assertThat(t.getState(), is(equalTo(Task.State.FINISHED)));
    }

    /**
     * With no task at all, the insert still has to succeed and return a generated id.
     */
    @Test
    public void testInsertSpecialCase() throws Exception {
        ResultBuilder newResult = resultTestCollection.createNewResult(testInstances.getById(9), "SUCCESS");
        newResult.setTask(null, null); // no task
        Long newId = resultDao.insert(newResult.create(), TestClock.get().getOffsetMinutes(10), TestClock.get().getOffsetMinutes(5));
        assertThat(newId, is(notNullValue()));
    }

    /**
     * Passes if anything in the method throws. Here, attaching task 4 to a result for test
     * instance 9 is expected to make the insert fail.
     */
    @Test(expected = Exception.class)
    public void testInsertFail2() throws Exception {
        ResultBuilder newResult = resultTestCollection.createNewResult(testInstances.getById(9), "SUCCESS");
        newResult.setTask(4L, null);
        resultDao.insert(newResult.create(), TestClock.get().getOffsetMinutes(10), TestClock.get().getOffsetMinutes(5));
    }

    /**
     * testFindById1 to testFindById7 share one pattern for collection indices 0 to 6. Each reads
     * the expected result's id, loads it through the DAO, checks that it was found and compares
     * the fields apart from the URI.
     */
    @Test
    public void testFindById1() throws Exception {
        int index = 0;
        Result expectedResult = resultTestCollection.getByIndex(index);
        long id = expectedResult.getId();

        Result actualResult = resultDao.findById(id);
        MatcherAssert.assertThat("Did not find result " + id, actualResult, is(notNullValue()));

        resultTestCollection.assertSameButIgnoreUri(actualResult, expectedResult);
    }

    @Test
    public void testFindById2() throws Exception {
        int index = 1;
        Result expectedResult = resultTestCollection.getByIndex(index);
        long id = expectedResult.getId();

        Result actualResult = resultDao.findById(id);
        MatcherAssert.assertThat("Did not find result " + id, actualResult, is(notNullValue()));

        resultTestCollection.assertSameButIgnoreUri(actualResult, expectedResult);
    }

    @Test
    public void testFindById3() throws Exception {
        int index = 2;
        Result expectedResult = resultTestCollection.getByIndex(index);
        long id = expectedResult.getId();

        Result actualResult = resultDao.findById(id);
        MatcherAssert.assertThat("Did not find result " + id, actualResult, is(notNullValue()));

        resultTestCollection.assertSameButIgnoreUri(actualResult, expectedResult);
    }

    @Test
    public void testFindById4() throws Exception {
        int index = 3;
        Result expectedResult = resultTestCollection.getByIndex(index);
        long id = expectedResult.getId();

        Result actualResult = resultDao.findById(id);
        MatcherAssert.assertThat("Did not find result " + id, actualResult, is(notNullValue()));

        resultTestCollection.assertSameButIgnoreUri(actualResult, expectedResult);
    }

    @Test
    public void testFindById5() throws Exception {
        int index = 4;
        Result expectedResult = resultTestCollection.getByIndex(index);
        long id = expectedResult.getId();

        Result actualResult = resultDao.findById(id);
        MatcherAssert.assertThat("Did not find result " + id, actualResult, is(notNullValue()));

        // The expected and actual results are printed so that a failing comparison for this index
        // can be diagnosed from the test output.
        System.out.println("Expecting: " + expectedResult + "\n\n");
        System.out.println("Actual:    " + actualResult + "\n\n");

        resultTestCollection.assertSameButIgnoreUri(actualResult, expectedResult);
    }

    @Test
    public void testFindById6() throws Exception {
        int index = 5;
        Result expectedResult = resultTestCollection.getByIndex(index);
        long id = expectedResult.getId();

        Result actualResult = resultDao.findById(id);
        MatcherAssert.assertThat("Did not find result " + id, actualResult, is(notNullValue()));

        resultTestCollection.assertSameButIgnoreUri(actualResult, expectedResult);
    }

    @Test
    public void testFindById7() throws Exception {
        int index = 6;
        Result expectedResult = resultTestCollection.getByIndex(index);
        long id = expectedResult.getId();

        Result actualResult = resultDao.findById(id);
        MatcherAssert.assertThat("Did not find result " + id, actualResult, is(notNullValue()));

        resultTestCollection.assertSameButIgnoreUri(actualResult, expectedResult);
    }

    /**
     * Every list filter is empty, disabled and expired are null, and cancelled results are
     * included. The test expects exactly results 1, 2, 4 and 7, which shows empty lists and nulls
     * apply no restriction here.
     */
    @Test
    public void testSearch0() throws Exception {
        List<String> versionNameFilter = Arrays.asList();
        List<String> testInstanceNameFilter = Arrays.asList();
        List<String> testDefinitionNameFilter = Arrays.asList();
        List<Integer> testInstanceIdFilter = Arrays.asList();
        List<String> testbedCategoryFilter = Arrays.asList();
        List<String> testbedGeniNameFilter = Arrays.asList();
        List<String> testbedUrnFilter = Arrays.asList();
        List<String> testbedNameFilter = Arrays.asList();
        List<Integer> serverIdFilter = Arrays.asList();
        Boolean disabled = null;
        ResultDao.CancelledTestResultIncluded cancelledIncluded = ResultDao.CancelledTestResultIncluded.INCLUDED;
        Boolean expired = null;

        List<Result> expected = resultTestCollection.getByIds(1L, 2L, 4L, 7L);

        List<Result> actualResults = resultDao.searchLast(versionNameFilter,
                testInstanceNameFilter, testDefinitionNameFilter,
                testInstanceIdFilter, testbedCategoryFilter, testbedGeniNameFilter, testbedUrnFilter, testbedNameFilter,
                serverIdFilter,
                disabled, cancelledIncluded, expired);

        assertThat(actualResults, is(notNullValue()));
        // Checking the size and then looking up each returned row by id makes the comparison
        // independent of the order in which the DAO returns rows.
        assertThat(actualResults, hasSize(expected.size()));
        for (Result actual : actualResults) {
            Result expectedResult = resultTestCollection.searchListById(expected, actual.getId());
            resultTestCollection.assertSameButIgnoreUri(actual, expectedResult);
        }
    }

    /**
     * Each list filter holds two values, with disabled set to false and expired set to true, and
     * results 1 and 2 are expected to satisfy all of them together.
     */
    @Test
    public void testSearch1() throws Exception {
        List<String> versionNameFilter = Arrays.asList("prod", "test");
        List<String> testInstanceNameFilter = Arrays.asList("getVersionB", "pingA");
        List<String> testDefinitionNameFilter = Arrays.asList("anyGetVersion", "ping");
        List<Integer> testInstanceIdFilter = Arrays.asList(9, 10);
        List<String> testbedCategoryFilter = Arrays.asList("oneAndTwo");
        List<String> testbedGeniNameFilter = Arrays.asList("ex-a", "ex-b");
        List<String> testbedUrnFilter = Arrays.asList("urn:publicid:IDN+b.example.com+authority+cm", "urn:publicid:IDN+a.example.com+authority+cm");
        List<String> testbedNameFilter = Arrays.asList("A", "B");
        List<Integer> serverIdFilter = Arrays.asList(99, 100);
        Boolean disabled = false;
        ResultDao.CancelledTestResultIncluded cancelledIncluded = ResultDao.CancelledTestResultIncluded.INCLUDED;
        Boolean expired = true;

        List<Result> expected = resultTestCollection.getByIds(1L, 2L);

        // ensure expired filter has expected results: set now to be after expected ones
        if (expected.get(0).getExpire().after(expected.get(1).getExpire()))
            timeProvider.setNowOffset(expected.get(0).getExpire());
        else
            timeProvider.setNowOffset(expected.get(1).getExpire());
        // Adding two seconds makes "now" strictly after the later expiry. Continuing the example,
        // it becomes 10:05:02, so both strict after checks hold.
        timeProvider.relativeNowOffsetMillis(2000);
        assert Clock.nowDate().after(expected.get(0).getExpire());
        assert Clock.nowDate().after(expected.get(1).getExpire());

        List<Result> actualResults = resultDao.searchLast(versionNameFilter,
                testInstanceNameFilter, testDefinitionNameFilter,
                testInstanceIdFilter, testbedCategoryFilter, testbedGeniNameFilter, testbedUrnFilter, testbedNameFilter,
                serverIdFilter,
                disabled, cancelledIncluded, expired);

        assertThat(actualResults, is(notNullValue()));
        assertThat(actualResults, hasSize(expected.size()));
        for (Result actual : actualResults) {
            Result expectedResult = resultTestCollection.searchListById(expected, actual.getId());
            resultTestCollection.assertSameButIgnoreUri(actual, expectedResult);
        }
    }

    /**
     * With test instance 9, no expiry filter and the summary SUCCESS, only result 1 is expected.
     */
    @Test
    public void testSearchSummary0a() throws Exception {
        Integer testInstanceIdFilter = 9;
        Boolean expired = null;
        List<String> summary = Arrays.asList("SUCCESS");

        List<Result> expected = resultTestCollection.getByIds(1L);

        List<Result> actualResults = resultDao.searchLastSummaryFiltered(testInstanceIdFilter, expired, summary);

        assertThat(actualResults, is(notNullValue()));
        assertThat(actualResults, hasSize(expected.size()));
        for (Result actual : actualResults) {
            Result expectedResult = resultTestCollection.searchListById(expected, actual.getId());
            resultTestCollection.assertSameButIgnoreUri(actual, expectedResult);
        }
    }

    /**
     * The same query for test instance 12 is expected to return only result 7.
     */
    @Test
    public void testSearchSummary0b() throws Exception {
        Integer testInstanceIdFilter = 12;
        Boolean expired = null;
        List<String> summary = Arrays.asList("SUCCESS");

        List<Result> expected = resultTestCollection.getByIds(7L);

        List<Result> actualResults = resultDao.searchLastSummaryFiltered(testInstanceIdFilter, expired, summary);

        assertThat(actualResults, is(notNullValue()));
        assertThat(actualResults, hasSize(expected.size()));
        for (Result actual : actualResults) {
            Result expectedResult = resultTestCollection.searchListById(expected, actual.getId());
            resultTestCollection.assertSameButIgnoreUri(actual, expectedResult);
        }
    }

    /**
     * With two summary values, FAILURE or WARNING, test instance 10 is expected to return only
     * result 2.
     */
    @Test
    public void testSearchSummary1() throws Exception {
        Integer testInstanceIdFilter = 10;
        Boolean expired = null;
        List<String> summary = Arrays.asList("FAILURE", "WARNING");

        List<Result> expected = resultTestCollection.getByIds(2L);

        List<Result> actualResults = resultDao.searchLastSummaryFiltered(testInstanceIdFilter, expired, summary);

        assertThat(actualResults, is(notNullValue()));
        assertThat(actualResults, hasSize(expected.size()));
        for (Result actual : actualResults) {
            Result expectedResult = resultTestCollection.searchListById(expected, actual.getId());
            resultTestCollection.assertSameButIgnoreUri(actual, expectedResult);
        }
    }

    /**
     * The expected list holds every result in the collection for test instance 9, not only the
     * latest one, and searchHistory has to return that same set.
     */
    @Test
    public void testSearchHistory0() throws Exception {
        int testInstanceId = 9;
        List<Result> expected = new ArrayList<>();
        for (Result r: resultTestCollection.getAll()) {
            // The int is auto-boxed so that equals compares two Integer values.
            if (r.getTestInstanceId().equals(testInstanceId))
                expected.add(r);
        }
        // This guards against a fixture with no rows for this instance, where the size check would
        // only compare two empty lists.
        assert !expected.isEmpty();

        List<Result> actualResults = resultDao.searchHistory(testInstanceId, 10,
                null, null);

        assertThat(actualResults, is(notNullValue()));
        assertThat(actualResults, hasSize(expected.size()));
        for (Result actual : actualResults) {
            Result expectedResult = resultTestCollection.searchListById(expected, actual.getId());
            resultTestCollection.assertSameButIgnoreUri(actual, expectedResult);
        }
    }

    @Test
    public void testSearchHistory1() throws Exception {
        int testInstanceId = 10;
        List<Result> expected = new ArrayList<>();
        for (Result r: resultTestCollection.getAll()) {
            // Here the == compares after unboxing the returned id to int, so a null id would throw
            // instead of being skipped.
            if (r.getTestInstanceId() == testInstanceId)
                expected.add(r);
        }
        assert !expected.isEmpty();

        List<Result> actualResults = resultDao.searchHistory(testInstanceId, 10,
                null, null);

        assertThat(actualResults, is(notNullValue()));
        assertThat(actualResults, hasSize(expected.size()));
        for (Result actual : actualResults) {
            Result expectedResult = resultTestCollection.searchListById(expected, actual.getId());
            resultTestCollection.assertSameButIgnoreUri(actual, expectedResult);
        }
    }

}
