/*
 * Integration tests for TaskDao against a real PostgreSQL database started through a Dropwizard
 * application rule, with a test-controlled Clock so time-dependent queries can be checked at
 * chosen moments. Class setup installs the test time provider, recreates all tables and builds a
 * JDBI instance, from which on-demand TaskDao and UserDao proxies are made; teardown closes these
 * and resets the clock. Before each test a static lock is taken, the database is refilled with
 * test data, the clock offset returns to zero and new test-data collections are built to compute
 * expected values. Each test moves the clock relative to the test data's base time or to a task's
 * start, stop or deadline, calls a DAO method, and compares the rows returned or left behind with
 * the test data, ignoring URIs.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.FedmonTestPostgresDB;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TaskTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestClock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestInstancesStatisticsTestCollection;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.test.TestInstancesTestCollection;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import static org.hamcrest.Matchers.isIn;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

/**
 * The database, the DAOs and the Clock are shared by every test method, so that state is held in
 * static fields and guarded by one lock.
 */
public class TaskDaoTest {

    /**
     * The rule starts the application once for the class from the testing YAML file; setUp builds
     * the data source from its configuration and environment. The raw Class cast lets the
     * application class be passed where the rule's generic constructor expects a matching type.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>(
            (Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    /**
     * These fields are static so the connection pool and DAOs outlive single tests; setUp assigns
     * them and tearDown sets them back to null.
     */
    private static FedmonTestPostgresDB testPostgresDB = null;
    private static DBI jdbi = null;
    private static ManagedDataSource dataSource;
    /**
     * These are on-demand proxies made by jdbi; tearDown closes them through jdbi before it stops
     * the data source.
     */
    private static TaskDao taskDao = null;
    private static UserDao userDao = null;

    /**
     * Serialises tests that use the shared database and Clock: beforeEachMethod takes it and
     * afterEachMethod releases it. A ReentrantLock has to be released by the thread that took it,
     * so both hooks must run on the test's thread.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Held so tests can move the time that Clock reports; an offset set here holds for later
     * Clock.nowTimestamp and Clock.currentTimeMillis calls until beforeEachMethod sets it back to
     * zero.
     */
    private static Clock.DefaultTestTimeProvider timeProvider;

    /**
     * Rebuilt in beforeEachMethod for every test, so changes a test makes to the objects they hand
     * out cannot reach the next test; tests use them as the expected values for the rows refillDB
     * writes.
     */
    private TaskTestCollection taskTestCollection;
    private TestInstancesTestCollection testInstances;
    private TestInstancesStatisticsTestCollection testInstanceStatistics;

    /**
     * Order matters here: the test clock is installed before anything touches the database, the
     * tables are dropped and recreated, and only then is the data source built and JDBI wrapped
     * around it.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        //required for correct functioning of code that uses Clock for DB interactions
        timeProvider = new Clock.DefaultTestTimeProvider();
        // Installed before any DAO exists, so timestamps that DAO code takes from Clock come from
        // this provider.
        Clock.set(timeProvider);
        Clock.lockProvider();

        testPostgresDB = new FedmonTestPostgresDB(RULE);

        //just in case...
        testPostgresDB.dropAllTables();

        //create the tables
        testPostgresDB.createAllTables();

        //setup the database access
        FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
        Environment environment = RULE.getEnvironment();
        final DBIFactory factory = new DBIFactory();
        dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
        // DBIFactory wraps the data source built on the line above instead of building its own, so
        // this class keeps the reference that tearDown needs to stop the pool.
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");

        //create instances
        taskDao = jdbi.onDemand(TaskDao.class);
        // An onDemand proxy takes a handle from the pool for each DAO call and returns it
        // afterwards, so no connection stays open between calls.
        userDao = jdbi.onDemand(UserDao.class);
    }

    /**
     * Undoes setUp: closes the database helper, the DAO proxies and the pool, clears the static
     * references and then resets Clock, so a later test class does not inherit this time provider.
     */
    @AfterClass
    public static void tearDown() throws Exception {
        // Java assertions run only with -ea; without it a null helper surfaces as a
        // NullPointerException on the next line instead.
        assert testPostgresDB != null;
        testPostgresDB.close();
        
        jdbi.close(taskDao);
        jdbi.close(userDao);
        // The lifecycle had already started when the pool was registered, so it is stopped here.
        dataSource.stop();
        // Nulling the statics drops this class's last references to these objects, so the
        // System.gc request below can reclaim them.
        dataSource = null;
        jdbi = null;
        taskDao = null;
        userDao = null;
        testPostgresDB = null;
        
        //and make sure everything is removed so the next test case starts fresh.
        System.gc();
        Clock.reset();
    }
    
    /**
     * Every test starts from the same state: lock held, test-data rows restored, clock at offset
     * zero and new collections to compare against.
     */
    @Before
    public void beforeEachMethod() throws SQLException {
        //lock required for working with DB and Clock.
        lock.lock();
        
        assert testPostgresDB != null;
        //remove all entries in the DB, and add the standard entries used in all testcases.
        testPostgresDB.refillDB();

        //A JUnit test should always start with the base TestOffsetNow; so go back in time if required:
        timeProvider.setNowOffsetMinutes(0);

        taskTestCollection = new TaskTestCollection();
        testInstances = new TestInstancesTestCollection();
        testInstanceStatistics = new TestInstancesStatisticsTestCollection();
    }
    
    @After
    public void afterEachMethod() throws SQLException {
        //unlock
        lock.unlock();
    }
 
    /**
     * Inserts a CREATED task for test instance 9 with start and deadline at 10 and 20 minutes on
     * TestClock, then checks that findAll returns all test-data tasks plus this one under its
     * generated id.
     */
    @Test
    public void testInsert() throws Exception {
        TestInstance testinstance = testInstances.getById(9);
        Timestamp starttime = TestClock.get().getOffsetMinutes(10);
        Timestamp deadline = TestClock.get().getOffsetMinutes(20);
        // A new task has no stop time and no result, so null is passed for the stop and for both
        // arguments of setResult.
        Timestamp endTime = null;
        String log = "new task log";
        Long resultId = null;
        String runInfo = "new task run info";
        Task.State state = Task.State.CREATED;
        
        Task newTask = new TaskBuilder()
                .setTestInstance(testinstance)
                .setStart(starttime)
                .setDeadline(deadline)
                .setStop(endTime)
                .setLog(log)
                .setResult(resultId, null)
                .setRunInfo(runInfo)
                .setState(state)
                .create();
        
        // insert returns the generated id; the expected list below needs it because newTask was
        // built without an id.
        Long newId = taskDao.insert(newTask);
        assertThat(newId, is(notNullValue()));
        
        //compute expected all tasks list
        List<Task> expectedAllTasks = new ArrayList<>(taskTestCollection.getAll());
        expectedAllTasks.add(new TaskBuilder(newTask)
                .setId(newId)
                .create());
        
        // The limit 10 must be at least the test-data size plus one, otherwise hasSize fails even
        // when the insert worked.
        List<Task> res = taskDao.findAll(10);
        assertThat(res, hasSize(expectedAllTasks.size()));
        for (Task resTask : res) {
            assertThat(resTask, is(notNullValue()));
            // Looking tasks up by id rather than by position keeps the check independent of the
            // order findAll returns rows in.
            Task origTask = taskTestCollection.searchListById(expectedAllTasks, resTask.getId());
            assertThat(origTask, is(notNullValue()));
            taskTestCollection.assertSameButIgnoreUri(resTask, origTask);
        }
    }
    
    /**
     * Moves the clock to one minute after task index 1 starts, where the test data has it RUNNING,
     * sets it to CANCELLING and expects every other field to stay the same.
     */
    @Test
    public void testCancel() throws Exception {
        long id = taskTestCollection.getByIndex(1).getId();
        
        Task actualTask = taskDao.findById(id);
        
        //adjust timeProvider to have task 1 be RUNNING
        timeProvider.setNowOffset( actualTask.getStart() );
        timeProvider.relativeNowOffsetMinutes( 1 );
        
        // These asserts check the test data, not the DAO: if the data changes so task 1 is no
        // longer running at this moment, they fail first, provided assertions are enabled.
        assert actualTask.getState() == Task.State.RUNNING;
        assert timeProvider.currentTimeMillis() > actualTask.getStart().getTime();
        assert timeProvider.currentTimeMillis() < actualTask.getDeadline().getTime();
        
        // The timestamp passed is the moved clock, one minute after the task's start.
        taskDao.updateState(id, Task.State.CANCELLING, Clock.nowTimestamp());
        
        actualTask = taskDao.findById(id);
        
        // The expected value is the test-data task with only its state replaced, so any other
        // column changed by updateState, apart from the URI, fails the comparison.
        Task expectedTask = new TaskBuilder(taskTestCollection.getById(id))
                .setState(Task.State.CANCELLING)
                .create();
        
        taskTestCollection.assertSameButIgnoreUri(actualTask, expectedTask);
    }
    
    /**
     * Writes result id 50 onto task index 0 and expects that to be the only change to the row.
     */
    @Test
    public void testSetResult() throws Exception {
        // The test expects setResult to succeed even though no Result row with this id is
        // inserted.
        long resId = 50;
        //Result not yet existing in DB, but does not matter for this test: do not create Result
        
        long id = taskTestCollection.getByIndex(0).getId();
        
        taskDao.setResult(id, resId);
        
        Task actualTask = taskDao.findById(id);
        
        // The builder's setResult takes the id and a second value; every call to it in this class
        // passes null as that second value.
        Task expectedTask = new TaskBuilder(taskTestCollection.getById(id))
                .setResult(resId, null)
                .create();
        
        taskTestCollection.assertSameButIgnoreUri(actualTask, expectedTask);
    }
    
    /**
     * updateAll on a CREATED task, while the clock lies between its start and deadline, is
     * expected to store the new state, result and run info, so the row read back equals
     * updatedTask.
     */
    @Test
    public void testUpdateSuccess1() throws Exception {
        
        Task task1 = taskTestCollection.getByIndex(0);
        
        //adjust timeProvider to have task 0 be created
        timeProvider.setNowOffset( task1.getStart() );
        // Example: with start S the clock is at S plus 1 minute, which the asserts below require
        // to be before the deadline.
        timeProvider.relativeNowOffsetMinutes( 1 );
        
        assert task1.getState() == Task.State.CREATED;
        assert timeProvider.currentTimeMillis() > task1.getStart().getTime();
        assert timeProvider.currentTimeMillis() < task1.getDeadline().getTime();
        
        Task updatedTask = new TaskBuilder(task1)
                .setState(Task.State.CANCELLED)
                .setResult(53L, null)
                .setRunInfo("new run info")
                .create();
        
        taskDao.updateAll(updatedTask, Clock.nowTimestamp());
        
        Task actualTask = taskDao.findById(updatedTask.getId());
        
        taskTestCollection.assertSameButIgnoreUri(actualTask, updatedTask);
    }
    
    /**
     * A task already CANCELLED and stopped is expected to ignore updateAll: after trying to set it
     * FINISHED with a result and run info, the stored row still equals the test data.
     */
    @Test
    public void testUpdateFail1() throws Exception {
        
        //task 3 already has an end time, and state is CANCELLED
        Task task = taskTestCollection.getByIndex(3);
        
        //adjust timeProvider to go past cancellation
        timeProvider.setNowOffset( task.getStop() );
        // 30 seconds after the stop time; the asserts below require this to be before the
        // deadline, so expiry cannot be why the row stays unchanged, only the task's finished
        // state.
        timeProvider.relativeNowOffsetMillis(30 * 1000);
        
        assert task.getState() == Task.State.CANCELLED;
        assert timeProvider.currentTimeMillis() > task.getStart().getTime();
        assert timeProvider.currentTimeMillis() > task.getStop().getTime();
        assert timeProvider.currentTimeMillis() < task.getDeadline().getTime();
        
        Task updatedTask = new TaskBuilder(task)
                .setState(Task.State.FINISHED)
                .setResult(53L, null)
                .setRunInfo("new run info")
                .create();
        
        taskDao.updateAll(updatedTask, Clock.nowTimestamp());
        
        Task actualTask = taskDao.findById(updatedTask.getId());
        
        // The expected value is the untouched test-data task, not updatedTask.
        Task expectedTask = taskTestCollection.getByIndex(3);
       
        taskTestCollection.assertSameButIgnoreUri(actualTask, expectedTask);
    }
    @Test
    public void testUpdateFail2() throws Exception {
        //this is just taking an existing task and modifying a updatable field (runinfo), and try to save it,
        //and expecting the save to fail, because the task is already expired.
        Task task1 = taskTestCollection.getByIndex(0);
        
        //adjust timeProvider to have task 0 be expired
        timeProvider.setNowOffset( task1.getDeadline() );
        // One minute past the deadline while the stored state is still CREATED: the asserts
        // confirm the task is overdue, so the deadline alone is what should keep updateAll from
        // storing the change.
        timeProvider.relativeNowOffsetMinutes( 1 );
        
        assert task1.getState() == Task.State.CREATED;
        assert timeProvider.currentTimeMillis() > task1.getStart().getTime();
        assert timeProvider.currentTimeMillis() > task1.getDeadline().getTime();
        
        Task updatedTask = new TaskBuilder(task1)
                .setState(Task.State.CANCELLED)
                .setResult(53L, null)
                .setRunInfo("new run info")
                .create();
        
        taskDao.updateAll(updatedTask, Clock.nowTimestamp());
        
        Task actualTask = taskDao.findById(updatedTask.getId());
        
        // The expected value is the untouched task index 0, including its CREATED state, so
        // updateAll is required to leave even the state as it was.
        Task expectedTask = taskTestCollection.getByIndex(0);
        
        taskTestCollection.assertSameButIgnoreUri(actualTask, expectedTask);
    }
        
    /**
     * Each of ids 1 to 4 is read with findById and compared with the test-data task of the same
     * id; getById looks up by id, unlike getByIndex used in other tests.
     */
    @Test
    public void testFindById1() throws Exception {
        long id = 1;
        Task actualTask = taskDao.findById(id);
        Task expectedTask = taskTestCollection.getById(id);
        
        taskTestCollection.assertSameButIgnoreUri(actualTask, expectedTask);
    }
    @Test
    public void testFindById2() throws Exception {
        long id = 2;
        Task actualTask = taskDao.findById(id);
        Task expectedTask = taskTestCollection.getById(id);
        
        taskTestCollection.assertSameButIgnoreUri(actualTask, expectedTask);
    }
    @Test
    public void testFindById3() throws Exception {
        long id = 3;
        Task actualTask = taskDao.findById(id);
        Task expectedTask = taskTestCollection.getById(id);
        
        taskTestCollection.assertSameButIgnoreUri(actualTask, expectedTask);
    }
    @Test
    public void testFindById4() throws Exception {
        long id = 4;
        Task actualTask = taskDao.findById(id);
        Task expectedTask = taskTestCollection.getById(id);
        
        taskTestCollection.assertSameButIgnoreUri(actualTask, expectedTask);
    }

    /**
     * Builds the expected tasks for test instance 9 from the test data, keyed by id, then checks
     * findByTestInstanceId returns as many tasks and that each matches one of them.
     */
    @Test
    public void testFindByTestInstanceId1() throws Exception {
        int testInstanceId = 9;
        Map<Long, Task> expectedRes = new HashMap<>();
        for (Task t: taskTestCollection.getAll()) {
            // getTestInstanceId is compared with an int here, which unboxes it; the variant below
            // uses equals instead.
            if (t.getTestInstanceId() == testInstanceId) {
                expectedRes.put(t.getId(), t);
            }
        }
        
        List<Task> actualRes = taskDao.findByTestInstanceId(9);
        
        assertThat(actualRes, hasSize(expectedRes.size()));
        for (Task resTask : actualRes) {
            assertThat(resTask, is(notNullValue()));
            Task origTask = expectedRes.get(resTask.getId());
            assertThat(origTask, is(notNullValue()));
            taskTestCollection.assertSameButIgnoreUri(resTask, origTask);
        }

    }
    
    /**
     * Same as the previous test, but also asserts that every returned task carries the requested
     * instance id, and names the id of any task missing from the expected set.
     */
    @Test
    public void testFindByTestInstanceId2() throws Exception {
        int testInstanceId = 9;
        Map<Long, Task> expectedRes = new HashMap<>();
        for (Task t: taskTestCollection.getAll()) {
            if (t.getTestInstanceId().equals( testInstanceId )) {
                expectedRes.put(t.getId(), t);
            }
        }
        
        List<Task> actualRes = taskDao.findByTestInstanceId(testInstanceId);
        
        assertThat(actualRes, hasSize(expectedRes.size()));
        for (Task resTask : actualRes) {
            assertThat(resTask, is(notNullValue()));
            assertThat(resTask.getTestInstanceId(), is(equalTo( testInstanceId )));
            Task origTask = expectedRes.get(resTask.getId());
            assertThat("Did not find original task for id "+resTask.getId(), origTask, is(notNullValue()));
            taskTestCollection.assertSameButIgnoreUri(resTask, origTask);
        }
    }
    
    /**
     * The limit 10 must be no smaller than the test-data size, otherwise hasSize fails.
     */
    @Test
    public void testFindAll() throws Exception {
        List<Task> res = taskDao.findAll(10);
        
        assertThat(res, hasSize( taskTestCollection.getSize() ));
        for (Task resTask : res) {
            assertThat(resTask, is(notNullValue()));
            Task origTask = taskTestCollection.getById(resTask.getId());
            assertThat(origTask, is(notNullValue()));
            taskTestCollection.assertSameButIgnoreUri(resTask, origTask);
        }
    }
    
    /**
     * A limit of 1 checks both that the limit is applied and which task findAll orders first.
     */
    @Test
    public void testFindAllLimit1() throws Exception {
        int limit = 1;
        List<Task> res = taskDao.findAll(limit);
        
        assertThat(res, hasSize(limit));
        assertThat(res.get(0).getId(), is(equalTo(4L))); //if this fails, maybe the order has been changed
        //From test data TestOffsetNow == min(start)-1minute, so when limit 1, only first task should be returned
    }
    
    /**
     * With limit 2 only the count is checked, not which two tasks come back; this needs at least
     * two tasks in the test data.
     */
    @Test
    public void testFindAllLimit2() throws Exception {
        int limit = 2;
        List<Task> res = taskDao.findAll(limit);
        
        assertThat(res, hasSize(limit));
    }
    
    /**
     * Compares findActive at base plus one minute with the test-data tasks whose state after
     * useImplicitState counts as active.
     */
    @Test
    public void testFindActive() throws Exception {
        //"today" is 1 minute after the test clock base.
        timeProvider.setNowOffset(TestClock.get().getBase());
        timeProvider.relativeNowOffsetMinutes(1);
        
        List<Task> res = taskDao.findActive(10, Clock.nowTimestamp());
        
        Map<Long, Task> expectedRes = new HashMap<>();
        for (Task t: taskTestCollection.getAll()) {
            
            // isInActiveState is evaluated on this useImplicitState copy, whereas testFindHistoric
            // checks the stored state as it is.
            Task tt = new TaskBuilder(t)
                    .useImplicitState()
                    .create();
            
            if (tt.isInActiveState()) {
                expectedRes.put(t.getId(), tt);
            }
        }
        
        // Guards the test data: exactly two tasks must count as active at this moment, otherwise
        // the data has changed and the comparison below means little.
        assert expectedRes.size() == 2;//assert only 2 of the test tasks are active
        
        assertThat(res, hasSize(expectedRes.size()));
        for (Task resTask : res) {
            assertThat(resTask, is(notNullValue()));
            Task origTask = expectedRes.get(resTask.getId());
            assertThat(origTask, is(notNullValue()));
            taskTestCollection.assertSameButIgnoreUri(resTask, origTask);
        }
    }
    
    /**
     * findHistoric at base plus one minute is expected to return the test-data tasks whose stored
     * state is not active; unlike testFindActive, no implicit state is applied.
     */
    @Test
    public void testFindHistoric() throws Exception {
        //"today" is 1 minute after the test clock base.
        timeProvider.setNowOffset(TestClock.get().getBase());
        timeProvider.relativeNowOffsetMinutes(1);
        
        List<Task> res = taskDao.findHistoric(10, Clock.nowTimestamp());
        
        Map<Long, Task> expectedRes = new HashMap<>();
        for (Task t: taskTestCollection.getAll()) {
            if (!t.isInActiveState()) {
                expectedRes.put(t.getId(), t);
            }
        }
        
        assert expectedRes.size() == 2;//assert only 2 of the test tasks are no longer active
        
        assertThat(res, hasSize(expectedRes.size()));
        for (Task resTask : res) {
            assertThat(resTask, is(notNullValue()));
            Task origTask = expectedRes.get(resTask.getId());
            assertThat(origTask, is(notNullValue()));
            taskTestCollection.assertSameButIgnoreUri(resTask, origTask);
        }
    }
    
    /**
     * Runs at offset zero, the clock value set in beforeEachMethod. The expected tasks are those
     * in an active state whose deadline lies before now, and the test data yields two.
     */
    @Test
    public void testFindExpired() throws Exception {
        //do this at "today".
        
        List<Task> res = taskDao.findExpired(10, Clock.nowTimestamp());
        
        // now comes from Clock, the same source the DAO call got its timestamp from, so both sides
        // use the zero-offset time.
        Timestamp now = new Timestamp(Clock.currentTimeMillis());
        Map<Long, Task> expectedRes = new HashMap<>();
        for (Task t: taskTestCollection.getAll()) {
            if (t.isInActiveState() && 
                t.getDeadline().before(now))
            {
                expectedRes.put(t.getId(), t);
            }
        }
        
        assertThat(res, hasSize(2));//from test data 2 tasks that become expired
        assertThat(res, hasSize(expectedRes.size()));
        for (Task resTask : res) {
            assertThat(resTask, is(notNullValue()));
            Task origTask = expectedRes.get(resTask.getId());
            assertThat(origTask, is(notNullValue()));
            taskTestCollection.assertSameButIgnoreUri(resTask, origTask);
        }
    }
    
    /**
     * Uses the same selection as testFindExpired, but handleExpired is also expected to mark the
     * tasks EXPIRED: the returned tasks carry that state and a fresh findById shows it stored.
     */
    @Test
    public void testHandleExpired() throws Exception {
        //do this at "today".
        
        List<Task> res = taskDao.handleExpired(Clock.nowTimestamp());
        
        Timestamp now = new Timestamp(Clock.currentTimeMillis());
        Map<Long, Task> expectedRes = new HashMap<>();
        for (Task t: taskTestCollection.getAll()) {
            if (t.isInActiveState() && 
                t.getDeadline().before(now))
            {
                expectedRes.put(t.getId(), t);
            }
        }
        
        assertThat(res, hasSize(2));//from test data 2 tasks that become expired
        assertThat(res, hasSize(expectedRes.size()));
        for (Task resTask : res) {
            assertThat(resTask, is(notNullValue()));
            Task origTask = expectedRes.get(resTask.getId());
            assertThat(origTask, is(notNullValue()));
            assertThat(resTask.getState(), is(equalTo(Task.State.EXPIRED)));
            taskTestCollection.assertSameButIgnoreUri(resTask, origTask);
            
            //also make sure state is really updated in DB:
            Task dbTask = taskDao.findById(resTask.getId());
            assertThat(dbTask, is(notNullValue()));
            assertThat(dbTask.getState(), is(equalTo(Task.State.EXPIRED)));
            // Comparing the returned task with the row read back checks that what handleExpired
            // returns is what it stored.
            taskTestCollection.assertSameButIgnoreUri(resTask, dbTask);
        }
    }

    
    
    
    /**
     * Deleting id 1 leaves one task fewer in findAll and makes findById return null for that id.
     */
    @Test
    public void testDeleteById() throws Exception {
        long id = 1;
        
        taskDao.deleteById(id);
        
        List<Task> res = taskDao.findAll(10);
        
        assertThat(res, hasSize( taskTestCollection.getSize() - 1 ));
        
        Task actualTask = taskDao.findById(id);
        assertThat( actualTask, is(nullValue()) );
    }
    
    
    /**
     * Same checks as testDeleteById, but delete is given the whole test-data Task instead of an
     * id.
     */
    @Test
    public void testDelete() throws Exception {
        long id = 1;
        Task task = taskTestCollection.getById(id);
        
        taskDao.delete(task);
        
        List<Task> res = taskDao.findAll(10);
        
        assertThat(res, hasSize( taskTestCollection.getSize() - 1 ));
        
        Task actualTask = taskDao.findById(id);
        assertThat( actualTask, is(nullValue()) );
    }
    
    
    
    
    
    
    
    /**
     * At base plus one minute task index 0 for instance 9 is still present, so searchAndCreate is
     * expected to create nothing for that instance.
     */
    @Test
    public void testSearchAndCreate9aWhileRunning() throws Exception{
        
        //only allow task for test instance 9 to start when testinstance id=9 becomes active
        //task 0 is at that time RUNNING:
        timeProvider.setNowOffset(TestClock.get().getBase());
        timeProvider.relativeNowOffsetMinutes(1);
        
        int testInstanceId = 9;
        Timestamp start = Clock.nowTimestamp();
        // The deadline is start plus Task.CREATED_TASK_DEADLINE_MILLIS; every searchAndCreate and
        // createMultiple call in this class computes it this way.
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        // The arguments, in order: a count, here 2, the test instance id, a string filter, a list
        // of names, two nulls, the run info that created tasks carry, start, deadline and the
        // current time.
        List<Task> createdTasks = taskDao.searchAndCreate(
                2,
                testInstanceId, 
                "prod", 
                Arrays.asList("ping"),
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        assertThat(createdTasks, hasSize(0)); //no new task, because task 0 already exists
    }
    
    
    /**
     * At base plus 30 minutes task index 0 is past its deadline, so instance 9 is expected to get
     * one new task with no result and the given run info.
     */
    @Test
    public void testSearchAndCreate9aWhenExpired() throws Exception{
        
        //only allow task for test instance 9 to start when testinstance id=9 becomes active after task 0 has already expired
        //task 0 is at that time EXPIRED and no tasks are running
        timeProvider.setNowOffset(TestClock.get().getBase());
        timeProvider.relativeNowOffsetMinutes(30);
        
        int testInstanceId = 9;
        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.searchAndCreate(
                2,
                testInstanceId, 
                "prod", 
                Arrays.asList("ping"),
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        assertThat(createdTasks, hasSize(1));
        Task createdTask = createdTasks.get(0);
        assertThat(createdTask.getTestInstanceId(), is(equalTo(testInstanceId)));
        assertThat(createdTask.getResultId(), is(nullValue()));
        assertThat(createdTask.getRunInfo(), is(equalTo("automatically created task")));
    }
    
    /**
     * Deletes the tasks of instance 9 that the test data records as RUNNING or CREATED, then
     * leaves the clock at offset zero; with no live task left, one new task for instance 9 is
     * expected.
     */
    @Test
    public void testSearchAndCreate9bWhenNotExists() throws Exception{
        //Remove active tasks of testinstance 9
        int testInstanceId = 9;
        // The loop walks the test-data collection, not the database, and hands each Task to
        // delete, the form that testDelete covers.
        for (Task task: taskTestCollection.getAll()) {
            if (task.getTestInstanceId() == testInstanceId) {
                if (task.getState() == Task.State.RUNNING || task.getState() == Task.State.CREATED) {
                    taskDao.delete(task);
                }
            }
        }
        
        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.searchAndCreate(
                2,
                testInstanceId, 
                "prod", 
                Arrays.asList("ping"),
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        assertThat(createdTasks, hasSize(1)); //one task was created, for testInstanceId=9.
        Task createdTask = createdTasks.get(0);
        assertThat(createdTask.getTestInstanceId(), is(equalTo(testInstanceId)));
        assertThat(createdTask.getResultId(), is(nullValue()));
        assertThat(createdTask.getRunInfo(), is(equalTo("automatically created task")));
    }
    
    
    
    /**
     * Passes null for the instance and the string filter and keeps only the "ping" list; the
     * single task expected is still for instance 9, so in this state the list alone narrows the
     * selection to that instance.
     */
    @Test
    public void testSearchAndCreate9c() throws Exception{
        //no queue specified: all applicable queues would be created...
        
        //Remove active tasks of testinstance 9
        int testInstanceId = 9;
        for (Task task: taskTestCollection.getAll()) {
            if (task.getTestInstanceId() == testInstanceId) {
                if (task.getState() == Task.State.RUNNING || task.getState() == Task.State.CREATED) {
                    taskDao.delete(task);
                }
            }
        }
        
        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.searchAndCreate(
                2,
                null, 
                null,
                Arrays.asList("ping"),
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        assertThat(createdTasks, hasSize(1)); //one task was created, for testInstanceId=9.
        Task createdTask = createdTasks.get(0);
        assertThat(createdTask.getTestInstanceId(), is(equalTo(testInstanceId)));
        assertThat(createdTask.getResultId(), is(nullValue()));
        assertThat(createdTask.getRunInfo(), is(equalTo("automatically created task")));
    }
    
    
    /**
     * With every filter null and a count of 10, only instance 10 is expected to get a task: its
     * live tasks are deleted, instance 9 still has task index 0 at base plus one minute as in
     * testSearchAndCreate9aWhileRunning, and instances 12 and 13 are left out for the reason given
     * below.
     */
    @Test
    public void testSearchAndCreate10and12and13() throws Exception{
        
        //Remove active tasks of testinstance 10
        int testInstanceId1 = 10;
        for (Task task: taskTestCollection.getAll()) {
            if (task.getTestInstanceId() == testInstanceId1) {
                if (task.getState() == Task.State.RUNNING || task.getState() == Task.State.CREATED) {
                    taskDao.delete(task);
                }
            }
        }
        
        //While testinstances 12 and 13 would, based on interval, need new tasks
        //  they are not taken into account because they run on testbed "nonexisting"... trying to fetch affiliated queue will fail.
        
        //after 1 minute, only a task for testinstance with ID=10 is expected.
        timeProvider.setNowOffset(TestClock.get().getBase());
        timeProvider.relativeNowOffsetMinutes(1);
        
        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.searchAndCreate(
                10, //enough...
                null, 
                null,
                null,
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        assertThat(createdTasks, hasSize(1)); //one task was created, for testInstanceId=10.
        for (Task createdTask: createdTasks) {
            boolean expected = false;
            // expected becomes true only for instance 10, so the assertion below fails for any
            // other instance returned.
            if (createdTask.getTestInstanceId() == testInstanceId1) {
                assertThat(createdTask.getResultId(), is(nullValue()));
                assertThat(createdTask.getRunInfo(), is(equalTo("automatically created task")));
                expected = true;
            } 

            assertThat("unexpected testInstance returned. id="+createdTask.getTestInstanceId(), expected, is(true));
        }
    }
    
    
    /**
     * At base plus 60 minutes task index 0 is past its deadline and the next run for instance 9
     * lies in the past, yet the "test" filter with the "anyGetVersion" list creates nothing;
     * testSearchAndCreate10b gets a task for instance 9 at the same moment without filters, so the
     * filters are what exclude it.
     */
    @Test
    public void testSearchAndCreate10a() throws Exception{
        int testInstanceId = 9;
        
        //after 1 hour, one of the testinstances already should have run again...
        timeProvider.setNowOffset(TestClock.get().getBase());
        timeProvider.relativeNowOffsetMinutes(60);
        
        assert Clock.nowTimestamp().after(taskTestCollection.getByIndex(0).getStart());
        assert Clock.nowTimestamp().after(taskTestCollection.getByIndex(0).getDeadline());
        // These asserts read the statistics test data, which is separate from the task test data,
        // to confirm that the next run for instance 9 is due.
        assert testInstanceStatistics.getByTestInstanceId(testInstanceId).getNextRun() != null;
        assert Clock.nowTimestamp().after(testInstanceStatistics.getByTestInstanceId(testInstanceId).getNextRun());
        
        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.searchAndCreate(
                2,
                testInstanceId, 
                "test",
                Arrays.asList("anyGetVersion"),
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        assertThat(createdTasks, hasSize(0));
    }
    
    /**
     * Same moment and instance as testSearchAndCreate10a, but with the string filter and the list
     * both null: one task for instance 9 is expected.
     */
    @Test
    public void testSearchAndCreate10b() throws Exception{
        int testInstanceId = 9;
        
        //all testinstances should have run again this hour...
        timeProvider.setNowOffset(TestClock.get().getBase());
        timeProvider.relativeNowOffsetMinutes(60);
        
        assert Clock.nowTimestamp().after(taskTestCollection.getByIndex(0).getStart());
        assert Clock.nowTimestamp().after(taskTestCollection.getByIndex(0).getDeadline());
        assert testInstanceStatistics.getByTestInstanceId(testInstanceId).getNextRun() != null;
        assert Clock.nowTimestamp().after(testInstanceStatistics.getByTestInstanceId(testInstanceId).getNextRun());
        
        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.searchAndCreate(
                2,
                testInstanceId, 
                null,
                null,
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        assertThat(createdTasks, hasSize(1));
        assertThat(createdTasks.get(0).getTestInstanceId(), is(equalTo(testInstanceId)));
    }
    
    /**
     * At base plus 7 minutes task index 0 is already past its deadline, but the next run recorded
     * for instance 9 is not yet reached, so no task is expected; the asserts show that the next
     * run time is what holds creation back.
     */
    @Test
    public void testSearchAndCreate10bb() throws Exception{
        int testInstanceId = 9;
        
        //one of testinstances should already have run again this hour...
        //so no testinstance should be triggered to rerun
        timeProvider.setNowOffset(TestClock.get().getBase());
        timeProvider.relativeNowOffsetMinutes(7);
        
        assert Clock.nowTimestamp().after(taskTestCollection.getByIndex(0).getStart());
        assert Clock.nowTimestamp().after(taskTestCollection.getByIndex(0).getDeadline());
        assert testInstanceStatistics.getByTestInstanceId(testInstanceId) != null;
        assert testInstanceStatistics.getByTestInstanceId(testInstanceId).getNextRun() != null;
        // !after means now is at or before nextRun, so a clock equal to nextRun also counts as not
        // yet due here.
        assert !Clock.nowTimestamp().after(testInstanceStatistics.getByTestInstanceId(testInstanceId).getNextRun());
        
        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.searchAndCreate(
                2,
                testInstanceId, 
                null,
                null,
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        System.out.println("Tasks created: "+createdTasks);
        assertThat(createdTasks, hasSize(0)); //no testinstance selected that should be run, because all recently run.
    }
    
    
    /**
     * At offset zero, with the live tasks of instance 10 deleted, the "test" filter and
     * "anyGetVersion" list match instance 10 and one task is created for it.
     */
    @Test
    public void testSearchAndCreate10c() throws Exception{
        //Remove active tasks of testinstance 10
        int testInstanceId = 10;
        for (Task task: taskTestCollection.getAll()) {
            if (task.getTestInstanceId() == testInstanceId) {
                if (task.getState() == Task.State.RUNNING || task.getState() == Task.State.CREATED) {
                    taskDao.delete(task);
                }
            }
        }
        
        
        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.searchAndCreate(
                2,
                testInstanceId, 
                "test", 
                Arrays.asList("anyGetVersion"),
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        assertThat(createdTasks, hasSize(1)); 
        Task createdTask = createdTasks.get(0);
        assertThat(createdTask.getTestInstanceId(), is(equalTo(testInstanceId)));
        assertThat(createdTask.getResultId(), is(nullValue()));
        assertThat(createdTask.getRunInfo(), is(equalTo("automatically created task")));
    }
    
    /**
     * With the live tasks of both 9 and 10 deleted and both names in the list, a count of 4 yields
     * two tasks, one per instance; the returned order is not fixed, so the branch below accepts
     * either pairing.
     */
    @Test
    public void testSearchAndCreate10and9() throws Exception{
        //Remove active tasks of testinstances 9 and 10
        for (Task task: taskTestCollection.getAll()) {
            if (task.getTestInstanceId() == 9 || task.getTestInstanceId() == 10) {
                if (task.getState() == Task.State.RUNNING || task.getState() == Task.State.CREATED) {
                    taskDao.delete(task);
                }
            }
        }
        
        
        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.searchAndCreate(
                4,
                null, 
                null, 
                Arrays.asList("ping", "anyGetVersion"),
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        assertThat(createdTasks, hasSize(2)); 
        Task createdTask1 = createdTasks.get(0);
        Task createdTask2 = createdTasks.get(1);
        //order does not matter, as long as one is for 9 and the other for 10
        if (createdTask1.getTestInstanceId() == 9) {
            assertThat(createdTask1.getTestInstanceId(), is(equalTo(9)));
            assertThat(createdTask2.getTestInstanceId(), is(equalTo(10)));
        } else {
            assertThat(createdTask1.getTestInstanceId(), is(equalTo(10)));
            assertThat(createdTask2.getTestInstanceId(), is(equalTo(9)));
        }
        assertThat(createdTask1.getResultId(), is(nullValue()));
        assertThat(createdTask2.getResultId(), is(nullValue()));
        assertThat(createdTask1.getRunInfo(), is(equalTo("automatically created task")));
        assertThat(createdTask2.getRunInfo(), is(equalTo("automatically created task")));
    }
    
    /**
     * Deletes every task of instance 10 whatever its state, so findByTestInstanceId afterwards
     * sees only what createMultiple made; createMultiple with 3 must yield three tasks with
     * distinct ids, and reading them back must give exactly those three ids.
     */
    @Test
    public void testCreateMultiple() throws Exception{
        //Remove all tasks of testinstance 10
        int testInstanceId = 10;
        for (Task task: taskTestCollection.getAll()) {
            if (task.getTestInstanceId() == testInstanceId) {
                taskDao.delete(task);
            }
        }
        
        
        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.createMultiple(
                3, 
                testInstanceId, 
                "automatically created task", 
                start, deadline, 
                Clock.nowTimestamp());
       
        assertThat(createdTasks, hasSize(3)); 
 
        List<Long> seenTaskIds = new ArrayList<>();
        for (Task createdTask : createdTasks) {
            System.out.println("Created task "+createdTask.getId()+" already seen: "+seenTaskIds);
            // Checking not(isIn(seenTaskIds)) before the id is added catches duplicate ids among
            // the created tasks.
            assertThat(createdTask.getId(), not(isIn(seenTaskIds)));
            assertThat(createdTask.getTestInstanceId(), is(equalTo(testInstanceId)));
            assertThat(createdTask.getResultId(), is(nullValue()));
            assertThat(createdTask.getRunInfo(), is(equalTo("automatically created task")));
            seenTaskIds.add(createdTask.getId());
        }
        
        List<Task> foundTasks = taskDao.findByTestInstanceId(testInstanceId);
        assertThat(foundTasks, hasSize(3));
        for (Task foundTask : foundTasks) {
            System.out.println("Found task "+foundTask.getId()+" still to be found: "+seenTaskIds);
            assertThat(foundTask.getId(), isIn(seenTaskIds));
            assertThat(foundTask.getTestInstanceId(), is(equalTo(testInstanceId)));
            assertThat(foundTask.getResultId(), is(nullValue()));
            assertThat(foundTask.getRunInfo(), is(equalTo("automatically created task")));
            // The argument is a long id, not an int index, so this calls List.remove(Object) and
            // removes the id itself; an empty list at the end shows every created id was found
            // again.
            seenTaskIds.remove(foundTask.getId());
        }
        assertThat(seenTaskIds, hasSize(0));
    }
    
    
    
    
    /**
     * Same setup as testSearchAndCreate9bWhenNotExists, but the user is first marked as having
     * failed its self test; searchAndCreate is then expected to create no task at all.
     */
    @Test
    public void testSearchAndCreate9WhileSelfTestFailed() throws Exception{
        //Remove active tasks of testinstance 9
        int testInstanceId = 9;
        for (Task task: taskTestCollection.getAll()) {
            if (task.getTestInstanceId() == testInstanceId) {
                if (task.getState() == Task.State.RUNNING || task.getState() == Task.State.CREATED) {
                    taskDao.delete(task);
                }
            }
        }
        
        User origUser = userDao.findById("tester-a");
        UserBuilder selfTestFailedUser = new UserBuilder(origUser);
        selfTestFailedUser.setSelfTestFailed(true);
        // The user row is rewritten from a builder copy of the stored user, with the self-test
        // flag as the only value set on it.
        userDao.update(selfTestFailedUser.create());

        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.searchAndCreate(
                2,
                null, 
                null,
                Arrays.asList("ping"),
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        assertThat(createdTasks, hasSize(0));
    }
    
    /**
     * With the self-test flag set, only instance 10 is expected to get a task, so the flag holds
     * back instance 9 but not instance 10.
     */
    @Test
    public void testSearchAndCreate10and9WhileSelfTestFailed() throws Exception{
        //Remove active tasks of testinstances 9 and 10
        for (Task task: taskTestCollection.getAll()) {
            if (task.getTestInstanceId() == 9 || task.getTestInstanceId() == 10) {
                if (task.getState() == Task.State.RUNNING || task.getState() == Task.State.CREATED) {
                    taskDao.delete(task);
                }
            }
        }
        
        User origUser = userDao.findById("tester-a");
        UserBuilder selfTestFailedUser = new UserBuilder(origUser);
        selfTestFailedUser.setSelfTestFailed(true);
        userDao.update(selfTestFailedUser.create());

        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.searchAndCreate(
                4,
                null, 
                null, 
                Arrays.asList("ping", "anyGetVersion"),
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        assertThat(createdTasks, hasSize(1)); 
        Task createdTask = createdTasks.get(0);
        assertThat(createdTask.getTestInstanceId(), is(equalTo(10)));
        assertThat(createdTask.getResultId(), is(nullValue()));
        assertThat(createdTask.getRunInfo(), is(equalTo("automatically created task")));
    }

    
    /**
     * Creates CREATED tasks for instances 9 and 10 as in testSearchAndCreate10and9, then expects
     * forceCancellingStateForUser for the user to move only instance 9's task to CANCELLING and
     * leave instance 10's CREATED, the same split seen in the self-test tests.
     */
    @Test
    public void testForceCancellingForUser() throws Exception{
        //Remove active tasks of testinstances 9 and 10
        for (Task task: taskTestCollection.getAll()) {
            if (task.getTestInstanceId() == 9 || task.getTestInstanceId() == 10) {
                if (task.getState() == Task.State.RUNNING || task.getState() == Task.State.CREATED) {
                    taskDao.delete(task);
                }
            }
        }
        
        
        Timestamp start = Clock.nowTimestamp();
        Timestamp deadline = new Timestamp(Clock.currentTimeMillis() + Task.CREATED_TASK_DEADLINE_MILLIS);
        List<Task> createdTasks = taskDao.searchAndCreate(
                4,
                null, 
                null, 
                Arrays.asList("ping", "anyGetVersion"),
                null,
                null,
                "automatically created task", 
                start, 
                deadline,
                Clock.nowTimestamp());
        
        assertThat(createdTasks, hasSize(2)); 
        Task createdTask1 = createdTasks.get(0);
        Task createdTask2 = createdTasks.get(1);
        
        Task createdTaskForTI9;
        Task createdTaskForTI10;
        // The returned order is not fixed, so this branch names each task by its instance before
        // the later findById calls.
        if (createdTask1.getTestInstanceId() == 9) {
            assertThat(createdTask1.getTestInstanceId(), is(equalTo(9)));
            assertThat(createdTask2.getTestInstanceId(), is(equalTo(10)));
            createdTaskForTI9 = createdTask1;
            createdTaskForTI10 = createdTask2;
        } else {
            assertThat(createdTask1.getTestInstanceId(), is(equalTo(10)));
            assertThat(createdTask2.getTestInstanceId(), is(equalTo(9)));
            createdTaskForTI9 = createdTask2;
            createdTaskForTI10 = createdTask1;
        }
        
        assertThat(createdTaskForTI9.getTestInstanceId(), is(equalTo(9)));
        assertThat(createdTaskForTI9.getState(), is(equalTo(Task.State.CREATED)));
        assertThat(createdTaskForTI10.getTestInstanceId(), is(equalTo(10)));
        assertThat(createdTaskForTI10.getState(), is(equalTo(Task.State.CREATED)));
        
        // start is passed as the time of the change; the clock was not moved in this test, so it
        // is the zero-offset time.
        taskDao.forceCancellingStateForUser("tester-a", start);
        
        Task updated9 = taskDao.findById(createdTaskForTI9.getId());
        Task updated10 = taskDao.findById(createdTaskForTI10.getId());
         
        assertThat(updated9.getTestInstanceId(), is(equalTo(9)));
        assertThat(updated9.getState(), is(equalTo(Task.State.CANCELLING)));
        assertThat(updated10.getTestInstanceId(), is(equalTo(10)));
        assertThat(updated10.getState(), is(equalTo(Task.State.CREATED)));
    }

    
    
}
