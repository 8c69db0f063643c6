/*
 * Runs the web API service in-process through a Dropwizard class rule and exercises its task
 * endpoints over HTTP with a Jersey client, comparing what comes back with expected Task, Result,
 * TestInstance and statistics objects and with in-memory fixture collections. A shared test time
 * provider is installed into Clock before the class runs; the test cases rely on the service
 * seeing the same shifted time, since expiry and scheduling outcomes are asserted after moving the
 * offset. Each test starts from offset zero and a refilled database. The "call" helpers each wrap
 * one request, the step methods pair a call with assertions, and the test cases chain steps to
 * move a task through created, running, finished, expired, cancelling and cancelled states. Steps
 * also pass data through instance fields, so within a test they must run in the order the cases
 * use.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.spring_helpers.CronSequenceGenerator;
import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdminBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserBuilder;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.JerseyClientBuilder;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task.State.CANCELLED;
import static be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task.State.CANCELLING;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

/**
 * JUnit 4 test class; the application and the static fixture collections live for the whole class,
 * while the client, the clock offset and the database content are reset before every test method,
 * so tests that delete tasks or change users, admin flags or test instances do not affect each
 * other.
 */
public class TaskIntegrationTest {
    /**
     * Only used by postResultCall, which logs a failed post here before turning it into a null id.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TaskIntegrationTest.class);
    /**
     * Starts the application once for the class with the TESTING configuration file; the path is
     * relative to the working directory. The raw Class cast lets the application class literal fit
     * the rule's generic parameter. Every URL in this class is built from RULE.getLocalPort().
     */
    @ClassRule
    public final static DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    /**
     * Fixture collections describing the expected test database content; they are built once in
     * setUp after the database is recreated and are read by id or index in assertions, never
     * written by the tests.
     */
    private static UserTestCollection userTestCollection;
    private static ServerTestCollection serverTestCollection;
    private static TaskTestCollection taskTestCollection;
    private static FrequencyTestCollection frequencyTestCollection;
    private static TestInstancesTestCollection testInstancesTestCollection;
    private static TestInstancesStatisticsTestCollection testInstancesStatisticsTestCollection;

    /**
     * Single time provider shared by all tests; setUp installs it into Clock, and tests move "now"
     * by changing its offset (absolute, relative or set to a fixed timestamp).
     */
    protected static Clock.DefaultTestTimeProvider timeProvider;

    /**
     * JUnit entry point for class setup; it only forwards the class rule to the public overload.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * Order matters: the time provider is installed and locked in Clock first, then the database
     * schema is recreated through the running app's configuration, and only then are the fixture
     * collections built.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        timeProvider = new Clock.DefaultTestTimeProvider();
        Clock.set(timeProvider);
        Clock.lockProvider();

        // The database helper is closed right after recreateDB; per-test content is loaded
        // separately by refillDB in initClient.
        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.recreateDB();
        testPostgresDB.close();

        userTestCollection = new UserTestCollection();
        serverTestCollection = new ServerTestCollection();
        taskTestCollection = new TaskTestCollection();

        frequencyTestCollection = new FrequencyTestCollection();
        testInstancesTestCollection = new TestInstancesTestCollection();
        testInstancesStatisticsTestCollection = new TestInstancesStatisticsTestCollection();
    }

    /**
     * Undoes Clock.set from setUp once all tests of the class have run.
     */
    @AfterClass
    static public void tearDown() throws Exception {
        Clock.reset();
    }

    /**
     * Per-test Jersey client, created in initClient and closed in closeClient; all call helpers
     * and doLookup use it.
     */
    Client client;
    @Before
    public void initClient() throws Exception {

        // A fresh client per test keeps connections from one test out of the next.
        client = new JerseyClientBuilder().build();

        // Several tests move the offset far ahead (up to ten hours); resetting to zero gives each
        // test the same starting time.
        timeProvider.setNowOffsetMinutes(0);

        // Refilling restores rows earlier tests changed, such as task 1 removed by
        // forceRemoveRunningTask, users with a changed self-test flag, admin switches and a test
        // instance marked immune.
        FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.refillDB();
        testPostgresDB.close();
    }

    @After
    public void closeClient() {
        // The null check covers the case where initClient failed before the client was assigned.
        if (client != null) {
            client.close();
        }
    }

    /**
     * POSTs to /task/ without a body to ask the service to create tasks; each non-null argument
     * becomes a query parameter and a null one is left out. For example (2, "run", "ping", null,
     * null) requests /task/?maxCount=2&runInfo=run&testdefinitionname=ping. The returned list
     * holds the created tasks and may be empty when nothing is runnable.
     */
    @SuppressWarnings("SameParameterValue")
    public List<Task> createTasksCall(
            Integer maxCount,
            String runInfo,
            String testDefName,
            Integer testInstanceId,
            String testVersionName
    ) throws Exception {
        WebTarget w = client.target(
                String.format(
                        "http://localhost:%d/task/",
                        RULE.getLocalPort()));
        // maxCount is turned into a string before being added; the Integer testInstanceId further
        // down is passed as an object and formatted by the client.
        if (maxCount != null)
            w = w.queryParam("maxCount", (maxCount+""));
        if (runInfo != null)
            w = w.queryParam("runInfo", runInfo);
        if (testDefName != null)
            w = w.queryParam("testdefinitionname", testDefName);
        if (testInstanceId != null)
            w = w.queryParam("testinstanceid", testInstanceId);
        if (testVersionName != null)
            w = w.queryParam("testversionname", testVersionName);

        // post(null, ...) sends no entity; the anonymous GenericType subclass keeps the List<Task>
        // element type so the JSON array is read into Task objects.
        List<Task> res = w
                .request()
                .post(null, new GenericType<List<Task>>() {});
        // Logs the created task ids next to their test instance ids, which helps when a test
        // asserts on the count or on which instance got a task.
        System.out.println("Received created tasks "+res.stream().map(PrimaryIdObject::getId).collect(Collectors.toList())+" for testinstances: "+res.stream().map(Task::getTestInstanceId).collect(Collectors.toList()));
        return res;
    }

    /**
     * PUTs the whole user as JSON to /user/{id}/ and returns the user the service sends back; the
     * tests use it to flip a user's self-test-failed flag.
     */
    public User modifyUserCall(
            User user
    ) throws Exception {
        WebTarget w = client.target(
                String.format(
                        "http://localhost:%d/user/%s/",
                        RULE.getLocalPort(),
                        user.getId()));

        return w
                .request()
                .put(Entity.entity(user, MediaType.APPLICATION_JSON_TYPE), User.class);
    }

    /**
     * GETs the single admin settings object from /admin/.
     */
    public Admin getAdminCall(
    ) throws Exception {
        WebTarget w = client.target(
                String.format(
                        "http://localhost:%d/admin/",
                        RULE.getLocalPort()));

        return w
                .request()
                .get(Admin.class);
    }

    /**
     * PUTs the admin settings as JSON; the response is discarded, so the admin tests read the
     * settings back with getAdminCall and compare them to confirm the change.
     */
    public void modifyAdminCall(
            Admin admin
    ) throws Exception {
        WebTarget w = client.target(
                String.format(
                        "http://localhost:%d/admin/",
                        RULE.getLocalPort()));

        w
                .request()
                .put(Entity.json(admin));
    }

    /**
     * PUTs the test instance to /testinstance/{id}; the id is concatenated into the pattern before
     * String.format fills in the port.
     */
    public TestInstance modifyTestInstanceCall(
            TestInstance testInstance
    ) throws Exception {
        WebTarget w = client.target(
                String.format(
                        "http://localhost:%d/testinstance/"+testInstance.getId(),
                        RULE.getLocalPort()));

        Entity<TestInstance> entity = Entity.entity(testInstance, MediaType.APPLICATION_JSON_TYPE);
        return w
                .request()
                .put(entity, TestInstance.class);
    }

    /**
     * Asks for stress test tasks: stresstestCount and testinstanceid are always sent and runInfo
     * only when non-null. For example (3, "run", 9) requests
     * /task/?stresstestCount=3&testinstanceid=9&runInfo=run, and getStressTestTasks then expects
     * exactly 3 tasks for instance 9.
     */
    @SuppressWarnings("SameParameterValue")
    public List<Task> createStressStestTasksCall(
            int count,
            String runInfo,
            int testInstanceId
    ) throws Exception {
        WebTarget w = client.target(
                String.format(
                        "http://localhost:%d/task/",
                        RULE.getLocalPort()));
        w = w.queryParam("stresstestCount", (count+""));
        w = w.queryParam("testinstanceid", testInstanceId);
        if (runInfo != null)
            w = w.queryParam("runInfo", runInfo);


        List<Task> res = w
                .request()
                .post(null, new GenericType<List<Task>>() {});
        System.out.println("Received created tasks "+res.stream().map(PrimaryIdObject::getId).collect(Collectors.toList())+" for testinstances: "+res.stream().map(Task::getTestInstanceId).collect(Collectors.toList()));
        return res;
    }

    /**
     * DELETEs /task/{id}; the response is not read, so callers do not learn whether a row was
     * removed.
     */
    public void deleteTaskCall(
            long id
    ) throws Exception {
        client.target(
                String.format(
                        "http://localhost:%d/task/%d",
                        RULE.getLocalPort(),id))
                .request()
                .delete();
    }

    /**
     * PUTs the complete task to /task/{id}/; the service decides how to apply the requested state
     * and fields, so the tests always read the task back with getTaskCall and assert on what was
     * stored rather than on what was sent.
     */
    public void updateTaskCall(
            Task updatedTask
    ) throws Exception {

        WebTarget w = client.target(
                String.format(
                        "http://localhost:%d/task/%d/",
                        RULE.getLocalPort(),updatedTask.getId()));

        w
                .request()
                .put(Entity.entity(updatedTask, MediaType.APPLICATION_JSON_TYPE));
    }

    /**
     * POSTs a result and returns its new id. A typed JAX-RS post throws on a non-success status,
     * and any exception here is logged and mapped to null; the expired and cancelled scenarios
     * rely on this, asserting a null id when the service refuses a result for a task that is no
     * longer running.
     */
    public Long postResultCall(
            Result result
    ) throws Exception {
        Result res;
        try {
            res = client.target(
                    String.format(
                            "http://localhost:%d/result",
                            RULE.getLocalPort()))
                    .request()
                    .post(Entity.entity(result, MediaType.APPLICATION_JSON_TYPE), Result.class);
        }catch (Exception e) {
            LOG.error("Exception posting result", e);
            return null;
        }
        if (res == null)
            return null;
        return res.getId();
    }

    /**
     * GETs a stored result by id from /result/{id}.
     */
    public Result getResultCall(
            Long resultId
    ) throws Exception {
        return client.target(
                String.format(
                        "http://localhost:%d/result/%d",
                        RULE.getLocalPort(),resultId))
                .request()
                .get(Result.class);
    }

    /**
     * GETs a task by id from /task/{id}; used by the step methods to observe the state the service
     * has stored.
     */
    public Task getTaskCall(
            Long taskId
    ) throws Exception {
        return client.target(
                String.format(
                        "http://localhost:%d/task/%d",
                        RULE.getLocalPort(),taskId))
                .request()
                .get(Task.class);
    }

    /**
     * GETs a test instance by its integer id; testInstanceUpdated uses it to find the instance's
     * frequency.
     */
    public TestInstance getTestInstanceCall(
            int testInstanceId
    ) throws Exception {
        return client.target(
                String.format(
                        "http://localhost:%d/testinstance/%d",
                        RULE.getLocalPort(),testInstanceId))
                .request()
                .get(TestInstance.class);
    }

    /**
     * GETs the statistics of a test instance, which carry its next run, last run and last result
     * ids.
     */
    public TestInstanceStatistics getTestInstanceStatisticsCall(
            int testInstanceId
    ) throws Exception {
        return client.target(
                String.format(
                        "http://localhost:%d/testinstancestatistics/%d",
                        RULE.getLocalPort(),testInstanceId))
                .request()
                .get(TestInstanceStatistics.class);
    }

    /// task steps ///

    public void getNoTasks() throws Exception {

        // set time to 1 minute after test DB content
        timeProvider.setNowOffset(TestClock.get().getBase());
        // Adds one minute to the base just set. At that time task 1 of the fixture data is between
        // its start and deadline, and a request for up to two tasks of definition ping must return
        // none; the Java assert lines only run when assertions are enabled (-ea), the
        // MatcherAssert check always runs.
        timeProvider.relativeNowOffsetMinutes(1);

        // at this time, task 1 in the DB is still running
        assert taskTestCollection.getById(1L).getStart().before(Clock.nowDate());
        assert taskTestCollection.getById(1L).getDeadline().after(Clock.nowDate());

        // ask for multiple tasks, check we get none
        List<Task> tasks = createTasksCall(2, "TaskIntegrationTest run no", "ping", null, null);
        System.out.println("Got tasks: " + tasks);
        System.out.flush();
        MatcherAssert.assertThat(tasks, Matchers.hasSize(0));
    }

    /**
     * Deletes fixture task 1 so that a following request can create a task; almost every scenario
     * calls this right after getNoTasks.
     */
    public void forceRemoveRunningTask() throws Exception {
        // remove the "runningTask" from the DB, so at this time, there is no task in the DB.
        deleteTaskCall(1);
    }

    /**
     * Immutable pair of a task returned by the service and the task this test expects, handed from
     * getTask and getStressTestTasks to the later steps.
     */
    protected static class ActualAndExpectedTask {
        public final Task actual;
        public final Task expected;

        public ActualAndExpectedTask(Task actual, Task expected) {
            this.actual = actual;
            this.expected = expected;
        }
    }

    /**
     * Set by getTask, getStressTestTasks and testTaskSelfTestFailedButImmune to fixture test
     * instance 9; testResultCreated reads its server parameter, so those setters must run before
     * it in a test.
     */
    TestInstance expectedCreateTaskTestInstance;

    /**
     * Requests up to two ping tasks and expects exactly one, for test instance 9. The expected
     * task uses Clock's current time as start and start plus Task.CREATED_TASK_DEADLINE_MILLIS as
     * deadline, so the comparison holds only if the clock offset is not moved between the request
     * and building the expected task.
     */
    public ActualAndExpectedTask getTask() throws Exception {
        expectedCreateTaskTestInstance = testInstancesTestCollection.getById(9);
        String runInfo = "TaskIntegrationTest run";

        List<Task> tasks = createTasksCall(2, runInfo, "ping", null, null);
        System.out.println("Got tasks: "+tasks);
        MatcherAssert.assertThat(tasks, Matchers.hasSize(1));
        Task createdTask = tasks.get(0);

        MatcherAssert.assertThat("test instance ID differs",createdTask.getTestInstanceId(), is(equalTo(expectedCreateTaskTestInstance.getId())));

        MatcherAssert.assertThat(createdTask.getId(), is(notNullValue()));

        Task expectedCreatedTask = new TaskBuilder()
                .setId(createdTask.getId())
                .setTestInstance(expectedCreateTaskTestInstance.getId())
                .setStart(Clock.nowTimestamp())
                .setDeadline(new Timestamp(Clock.currentTimeMillis()+ Task.CREATED_TASK_DEADLINE_MILLIS))
                .setRunInfo(runInfo)
                .setState(Task.State.CREATED)
                .create();

        // Compares the returned task field by field with the expected one; the returned task must
        // also carry a URI.
        taskTestCollection.assertSameAndExpectActualHasUri(
                createdTask, expectedCreatedTask,
                true);
        return new ActualAndExpectedTask(createdTask, expectedCreatedTask);
    }

    /**
     * Same as getTask but for a stress test batch of count tasks, all expected on test instance 9
     * with the same start and a deadline of now plus Task.STRESSTEST_CREATED_TASK_DEADLINE_MILLIS;
     * returns the pairs in the order the service listed the tasks.
     */
    public List<ActualAndExpectedTask> getStressTestTasks(int count) throws Exception {
        expectedCreateTaskTestInstance = testInstancesTestCollection.getById(9);
        String runInfo = "TaskIntegrationTest run";

        List<Task> tasks = createStressStestTasksCall(count, runInfo, expectedCreateTaskTestInstance.getId());
        System.out.println("Got tasks: "+tasks);
        MatcherAssert.assertThat(tasks, Matchers.hasSize(count));
        List<ActualAndExpectedTask> res = new ArrayList<>();
        for (Task createdTask: tasks) {

            MatcherAssert.assertThat("test instance ID differs", createdTask.getTestInstanceId(), is(equalTo(expectedCreateTaskTestInstance.getId())));

            MatcherAssert.assertThat(createdTask.getId(), is(notNullValue()));

            Task expectedCreatedTask = new TaskBuilder()
                    .setId(createdTask.getId())
                    .setTestInstance(expectedCreateTaskTestInstance.getId())
                    .setStart(Clock.nowTimestamp())
                    .setDeadline(new Timestamp(Clock.currentTimeMillis() + Task.STRESSTEST_CREATED_TASK_DEADLINE_MILLIS))
                    .setRunInfo(runInfo)
                    .setState(Task.State.CREATED)
                    .create();

            taskTestCollection.assertSameAndExpectActualHasUri(
                    createdTask, expectedCreatedTask,
                    true);
            res.add(new ActualAndExpectedTask(createdTask, expectedCreatedTask));
        }
        return res;
    }

    /**
     * Reads the task back by id to show that the created task was stored, not only returned, with
     * the same fields as expected.
     */
    public void testTaskCreated(Task createdTask, Task expectedCreatedTask) throws Exception {

        Task actualCreatedTask = getTaskCall(createdTask.getId());
        System.out.println("Got runningTask: "+actualCreatedTask);
        taskTestCollection.assertSameAndExpectActualHasUri(actualCreatedTask,  expectedCreatedTask, true);
    }

    /**
     * Acts as the runner confirming it started: resends the task in state RUNNING with log
     * "runlog", no result and a deadline ten minutes (600000 ms) after its start, so a start of
     * 12:00:00 gives 12:10:00. The deadline is returned so testTaskRunning can check it was
     * stored.
     */
    public Timestamp confirmTaskRunning(Task createdTask) throws Exception {
        Timestamp updatedDeadline = new Timestamp(createdTask.getStart().getTime()+60*10*1000);

        Task updatedTask = new TaskBuilder()
                .setId(createdTask.getId())
                .setTestInstance(createdTask.getTestInstanceId())
                .setStart(createdTask.getStart())
                .setDeadline(updatedDeadline)
                .setStop(createdTask.getStop())
                .setLog("runlog")
                .setResult(null, null)
                .setRunInfo(createdTask.getRunInfo())
                .setState(Task.State.RUNNING)
                .create();
        System.out.println("Starting task run: "+updatedTask);
        updateTaskCall(updatedTask);

        return updatedDeadline;
    }
    /**
     * Must stay equal to the log literal sent by confirmTaskRunning, as testTaskRunning compares
     * the stored log with it.
     */
    protected final static String runningLog = "runlog";
    /**
     * Checks that the running confirmation was stored: state RUNNING, same id, run info, instance
     * and start, the new deadline, the run log, no stop time and no result, active and not
     * expired. The fetched task is returned and later steps use it as the base, so its updated
     * deadline becomes the expected one.
     */
    public Task testTaskRunning(
            Task createdTask,
            Task expectedCreatedTask,
            Timestamp updatedDeadline
    ) throws Exception {
        Task runningTask = getTaskCall(createdTask.getId());
        System.out.println("Got runningTask: "+runningTask);
        MatcherAssert.assertThat(runningTask, is(notNullValue()));
        MatcherAssert.assertThat(runningTask.getState(), is(equalTo(Task.State.RUNNING)));
        MatcherAssert.assertThat(runningTask.getId(), is(equalTo(expectedCreatedTask.getId())));
        MatcherAssert.assertThat(runningTask.getRunInfo(), is(equalTo(expectedCreatedTask.getRunInfo())));
        MatcherAssert.assertThat(runningTask.getTestInstanceId(), is(equalTo(expectedCreatedTask.getTestInstanceId())));
        MatcherAssert.assertThat(runningTask.getResultId(), is(nullValue()));
        MatcherAssert.assertThat(runningTask.getLog(), is(equalTo(runningLog)));
        MatcherAssert.assertThat(runningTask.getStop(), is(nullValue()));
        MatcherAssert.assertThat(runningTask.getStart(), is(expectedCreatedTask.getStart()));
        MatcherAssert.assertThat(runningTask.getDeadline(), is(updatedDeadline));

        MatcherAssert.assertThat(runningTask.isInActiveState(), is(true));
        MatcherAssert.assertThat(runningTask.isExpired(), is(false));

        return runningTask;
    }

    /**
     * Checks that the task became EXPIRED with every field unchanged except the stop time, which
     * must equal the deadline of preExpireTask; passing the created task therefore expects the
     * original deadline, and passing the running task expects the ten-minute one.
     */
    public void testTaskExpired(
            Task preExpireTask
    ) throws Exception {
        Task expiredTask = getTaskCall(preExpireTask.getId());
        System.out.println("Got expiredTask: "+expiredTask);
        MatcherAssert.assertThat(expiredTask, is(notNullValue()));
        MatcherAssert.assertThat(expiredTask.getState(), is(equalTo(Task.State.EXPIRED)));
        MatcherAssert.assertThat(expiredTask.getId(), is(equalTo(preExpireTask.getId())));
        MatcherAssert.assertThat(expiredTask.getRunInfo(), is(equalTo(preExpireTask.getRunInfo())));
        MatcherAssert.assertThat(expiredTask.getTestInstanceId(), is(equalTo(preExpireTask.getTestInstanceId())));
        MatcherAssert.assertThat(expiredTask.getResultId(), is(nullValue()));
        MatcherAssert.assertThat(expiredTask.getLog(), is(equalTo(preExpireTask.getLog())));
        MatcherAssert.assertThat(expiredTask.getStop(), is(equalTo(preExpireTask.getDeadline())));
        MatcherAssert.assertThat(expiredTask.getStart(), is(preExpireTask.getStart()));
        MatcherAssert.assertThat(expiredTask.getDeadline(), is(preExpireTask.getDeadline()));

        MatcherAssert.assertThat(expiredTask.isInActiveState(), is(false));
        MatcherAssert.assertThat(expiredTask.isExpired(), is(true));
    }

    /**
     * Generic state check: the fields that never change are compared with baseTask, then the
     * switch checks what depends on the state. For CANCELLED callers pass a copy of the base with
     * the stop time they expect.
     */
    public void testTaskState(
            Task baseTask,
            Task.State expectedState
    ) throws Exception {
        Task actualTask = getTaskCall(baseTask.getId());
        System.out.println("Got Task: "+actualTask);
        MatcherAssert.assertThat(actualTask, is(notNullValue()));
        MatcherAssert.assertThat(actualTask.getState(), is(equalTo(expectedState)));
        MatcherAssert.assertThat(actualTask.getId(), is(equalTo(baseTask.getId())));
        MatcherAssert.assertThat(actualTask.getRunInfo(), is(equalTo(baseTask.getRunInfo())));
        MatcherAssert.assertThat(actualTask.getTestInstanceId(), is(equalTo(baseTask.getTestInstanceId())));
        MatcherAssert.assertThat(actualTask.getLog(), is(equalTo(baseTask.getLog())));
        MatcherAssert.assertThat(actualTask.getStart(), is(baseTask.getStart()));
        MatcherAssert.assertThat(actualTask.getDeadline(), is(baseTask.getDeadline()));

        // Active states must have no stop time and no result; CANCELLED and FINISHED must have a
        // stop time equal to the base's and the base's result id; EXPIRED must stop exactly at the
        // deadline with no result. The default branch makes any state not listed here fail the
        // test.
        switch (expectedState) {
            case CREATED:
            case CANCELLING:
            case RUNNING:
                MatcherAssert.assertThat(actualTask.isInActiveState(), is(true));
                MatcherAssert.assertThat(actualTask.isExpired(), is(false));
                MatcherAssert.assertThat(actualTask.getStop(), is(nullValue()));
                MatcherAssert.assertThat(actualTask.getResultId(), is(nullValue()));
                break;
            case CANCELLED:
            case FINISHED:
                MatcherAssert.assertThat(actualTask.isInActiveState(), is(false));
                MatcherAssert.assertThat(actualTask.isExpired(), is(false));
                MatcherAssert.assertThat(expectedState+" Task has no stop time set", actualTask.getStop(), is(notNullValue()));
                MatcherAssert.assertThat(actualTask.getStop(), is(equalTo(baseTask.getStop())));
                MatcherAssert.assertThat(actualTask.getResultId(), is(equalTo(baseTask.getResultId())));
                break;
            case EXPIRED:
                MatcherAssert.assertThat(actualTask.isInActiveState(), is(false));
                MatcherAssert.assertThat(actualTask.isExpired(), is(true));
                MatcherAssert.assertThat(actualTask.getStop(), is(equalTo(baseTask.getDeadline())));
                MatcherAssert.assertThat(actualTask.getResultId(), is(nullValue()));
                break;
            default:
                throw new RuntimeException("Unhandled case: "+expectedState);
        }
    }

    /**
     * Sends the same task with only the state changed to CANCELLING, as a cancel request from
     * someone other than the runner; for a running task the stop time stays null.
     */
    public void otherCancelTask(
            Task preCancelTask) throws Exception {
        Task updatedTask = new TaskBuilder()
                .setId(preCancelTask.getId())
                .setTestInstanceId(preCancelTask.getTestInstanceId())
                .setStart(preCancelTask.getStart())
                .setDeadline(preCancelTask.getDeadline())
                .setStop(preCancelTask.getStop())
                .setLog(preCancelTask.getLog())
                .setResult(preCancelTask.getResultId(), null)
                .setRunInfo(preCancelTask.getRunInfo())
                .setState(Task.State.CANCELLING)
                .create();
        System.out.println("Cancelling task run: "+updatedTask);
        updateTaskCall(updatedTask);
    }

    /**
     * Sends the runner's cancel: state CANCELLED, stop set to Clock's current time and result
     * cleared; the scenarios show the service keeping the deadline as stop time when this arrives
     * after the deadline.
     */
    public void cancelTask(
            Task baseTask) throws Exception {
        Task updatedTask = new TaskBuilder()
                .setId(baseTask.getId())
                .setTestInstanceId(baseTask.getTestInstanceId())
                .setStart(baseTask.getStart())
                .setDeadline(baseTask.getDeadline())
                .setStop(Clock.nowTimestamp())
                .setLog(baseTask.getLog())
                .setResult(null, null)
                .setRunInfo(baseTask.getRunInfo())
                .setState(Task.State.CANCELLED)
                .create();
        System.out.println("Cancel task run: "+updatedTask);
        updateTaskCall(updatedTask);
    }

    /**
     * Builds and posts a result for the task with the given creation time, an expiry five minutes
     * (300000 ms) later and three detail entries; for a creation time of 12:01:00 the expiry is
     * 12:06:00. Returns the new result id, or null when the post fails.
     */
    public Long postResult(
            TestInstance ti,
            Task createdTask,
            Timestamp resultTimestamp
    ) throws Exception {

        Timestamp expire = new Timestamp(resultTimestamp.getTime()+60*5*1000);
        String logFile = "/fake/log/file/";
        String logUrl = "fake URL";
        String summary = "SUCCESS";
        Map<String, String> results = new HashMap<>();
        results.put("detail1", "a");
        results.put("detail2", "ab");
        results.put("detail3", "abc");

        Result newResult = new ResultBuilder()
                .setTask(createdTask.getId(), null)
                .setCreated(resultTimestamp)
                .setExpire(expire)
                .setLogFile(logFile)
                .setLogUrl(logUrl)
                .setSummary(summary)
                .setResults(results)
                .setTestInstanceId(createdTask.getTestInstanceId())
                .create();

        // Flushes both streams around the log line so the printed result appears in order with any
        // error output.
        System.err.flush();
        System.out.println("Posting result: "+newResult);
        System.out.flush();
        Long resultId = postResultCall(newResult);
        System.out.println("Got resultId: "+resultId);
        return resultId;
    }

    /**
     * Holds the result fetched by the latest testResultCreated; testTaskFinished and
     * testInstanceUpdated read it, so they must run after that step.
     */
    Result createdResult;

    /**
     * Fetches the posted result and checks it belongs to the task's instance, has the returned id,
     * the SUCCESS summary and the posted creation time; callers truncate that time to whole
     * seconds before posting, and this equality compares against the truncated value.
     */
    public void testResultCreated(
            Task createdTask,
            Timestamp resultTimestamp,
            Long resultId
    ) throws Exception {
        createdResult = getResultCall(resultId);
        System.out.println("Got createdResult: "+createdResult);
        MatcherAssert.assertThat(createdResult, is(notNullValue()));
        MatcherAssert.assertThat(createdResult.getTestInstanceId(), is(equalTo(createdTask.getTestInstanceId())));
        MatcherAssert.assertThat(createdResult.getId(), is(notNullValue()));
        MatcherAssert.assertThat(createdResult.getId(), is(equalTo(resultId)));
        MatcherAssert.assertThat(createdResult.getSummary(), is(equalTo("SUCCESS")));
        MatcherAssert.assertThat(createdResult.getCreated(), is(equalTo(resultTimestamp)));
        System.out.println("expectedCreateTaskTestInstance: "+expectedCreateTaskTestInstance);
        // These Java asserts only run with -ea; they check that test instance 9 has a server
        // parameter whose id resolves in the server collection.
        assert expectedCreateTaskTestInstance.getParameters() != null;
        assert expectedCreateTaskTestInstance.getParameters().get("server") != null;
        assert expectedCreateTaskTestInstance.getServerIdParameter() != null;
        Server expectedResultServer = serverTestCollection.getById(expectedCreateTaskTestInstance.getServerIdParameter());
        assert expectedResultServer != null;
        MatcherAssert.assertThat(createdResult.getResults(), is(notNullValue()));
        // Three entries are expected because postResult always sends detail1, detail2 and detail3.
        MatcherAssert.assertThat(createdResult.getResults().size(), is(equalTo(3)));
        MatcherAssert.assertThat(createdResult.getResults().get("detail2"), is(equalTo("ab")));
    }

    /**
     * Checks that posting the result finished the task: state FINISHED, result id equal to the
     * result's id, stop time equal to the result's creation time, fixed fields as in baseTask,
     * neither active nor expired. It is called twice in the normal flows, the second time hours
     * later, to show a finished task does not later turn expired.
     */
    public void testTaskFinished(
            Task baseTask,
            Result result,
            Task createdTask,
            Long resultId
    ) throws Exception {
        assert result.getId() != null;
        // result.getId() is compared with the unboxed resultId, so the assert message prints both
        // values when they differ.
        assert result.getId() == resultId.longValue(): "result.getId()("+result.getId()+") != resultId("+resultId+")";
        Task doneTask = getTaskCall(createdTask.getId());
        System.out.println("Got finished Task: "+doneTask);
        MatcherAssert.assertThat(doneTask, is(notNullValue()));
        MatcherAssert.assertThat(doneTask.getState(), is(equalTo(Task.State.FINISHED)));
        MatcherAssert.assertThat(doneTask.getId(), is(equalTo(baseTask.getId())));
        MatcherAssert.assertThat(doneTask.getRunInfo(), is(equalTo(baseTask.getRunInfo())));
        MatcherAssert.assertThat(doneTask.getTestInstanceId(), is(equalTo(baseTask.getTestInstanceId())));
        MatcherAssert.assertThat(doneTask.getResultId(), is(notNullValue()));
        MatcherAssert.assertThat(doneTask.getResultId(), is(equalTo(result.getId())));
        MatcherAssert.assertThat(doneTask.getLog(), is(equalTo(baseTask.getLog())));
        MatcherAssert.assertThat(doneTask.getStart(), is(baseTask.getStart()));
        MatcherAssert.assertThat(doneTask.getDeadline(), is(baseTask.getDeadline()));
        MatcherAssert.assertThat(doneTask.getStop(), is(equalTo(result.getCreated())));

        MatcherAssert.assertThat(doneTask.isInActiveState(), is(false));
        MatcherAssert.assertThat(doneTask.isExpired(), is(false));

    }

    /**
     * After a result, the instance's statistics must be updated: its next run must be the next
     * cron time after now for the instance's frequency, and its last result and last run must
     * point at createdResult.
     */
    public void testInstanceUpdated(Task createdTask) throws Exception {
        int testInstanceId = createdTask.getTestInstanceId();
        TestInstance updateTestInstance = getTestInstanceCall(testInstanceId);
        TestInstanceStatistics updateTestInstanceStatistics = getTestInstanceStatisticsCall(testInstanceId);
        MatcherAssert.assertThat(updateTestInstanceStatistics, is(notNullValue()));
        Timestamp nextRunTs = updateTestInstanceStatistics.getNextRun();


        Frequency freq = frequencyTestCollection.getById(updateTestInstance.getFrequencyId());
        assert freq != null;
        assert freq.getCron() != null;
        // The frequency cron has no seconds field; prepending "0 " adds one so the generator fires
        // at second zero.
        CronSequenceGenerator cronSequenceGenerator = new CronSequenceGenerator("0 " + freq.getCron(), TimeZone.getTimeZone("UTC"));//Only normal cron specified, add UTC timezone
        Date nextSaturdayDate = cronSequenceGenerator.next(Clock.nowDate());
        Timestamp nextSaturdayTs = new Timestamp(nextSaturdayDate.getTime());

        // Exact equality, so the service must compute the next run with the same cron, zone and
        // current time as this test.
        MatcherAssert.assertThat(nextRunTs, equalTo(nextSaturdayTs));
        // The result's expiry, five minutes after its creation, must lie after the computed next
        // run.
        MatcherAssert.assertThat(createdResult.getExpire(), Matchers.greaterThan(nextSaturdayTs));

        MatcherAssert.assertThat(updateTestInstanceStatistics.getLastResultId(), is(equalTo(createdResult.getId())));
        // The variant keyed "anyButCancelled" must point at the same finished result as the plain
        // last result id.
        MatcherAssert.assertThat(updateTestInstanceStatistics.getLastResultId("anyButCancelled"), is(equalTo(createdResult.getId())));
        MatcherAssert.assertThat(updateTestInstanceStatistics.getLastRun(), is(equalTo(createdResult.getCreated())));
    }

    /// testcases ///

    @Test
    public void testFindWhenOnlyExpired() throws Exception {
        // set time to 1 minute after test DB content
        Task task1 = taskTestCollection.getById(1L);
        // Unlike getNoTasks, this keeps task 1: its start and deadline are read first so the clock
        // can later be set relative to them.
        timeProvider.setNowOffset(TestClock.get().getBase());
        timeProvider.relativeNowOffsetMinutes(1);

        // at this time, task 1 in the DB is still running
        assert Clock.nowDate().after(task1.getStart());
        assert Clock.nowDate().before(task1.getDeadline());

        // ask for multiple tasks, check we get none
        List<Task> tasks = createTasksCall(2, "TaskIntegrationTest run no", "ping", null, null);
        System.out.println("Got tasks: " + tasks);
        System.out.flush();
        MatcherAssert.assertThat(tasks, Matchers.hasSize(0));

        // set time to 6 minutes after the deadline of task 1. at this time, the task will be counted as expired and not running;
        timeProvider.setNowOffset(task1.getDeadline());
        // Now is the deadline of task 1 plus six minutes; for a deadline of 10:20 that is 10:26,
        // after the instance's stored next run as well.
        timeProvider.relativeNowOffsetMinutes(6);

        assert Clock.nowDate().after(task1.getStart());
        assert Clock.nowDate().after(task1.getDeadline());
        // This Java assert (only with -ea) checks the instance of task 1 is also due again, so the
        // service has a reason to create a task once task 1 is expired.
        assert Clock.nowDate().after(   testInstancesStatisticsTestCollection.getByTestInstanceId(task1.getTestInstanceId()).getNextRun()   );
        // ask again for multiple tasks, check we get only 1
        tasks = createTasksCall(2, "TaskIntegrationTest run yes", "ping", null, null);
        System.out.println("Got tasks: " + tasks);
        System.out.flush();
        // Exactly one task, for test instance 9, shows the expired task 1 no longer blocks a new
        // task although it is still in the database.
        MatcherAssert.assertThat(tasks, Matchers.hasSize(1));
        MatcherAssert.assertThat(tasks.get(0).getTestInstanceId(), is(equalTo(9)));
    }

    /**
     * Full happy path: create a task, confirm it running, post a result, then check the stored
     * result, the finished task and the instance statistics, and finally check the task is still
     * finished ten hours later. The nested blocks only limit each step's variables.
     */
    @Test
    public void testTaskNormal() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        {
            // getNoTasks moved the clock to the fixture base plus one minute; offset zero is the
            // time getTask's expected start and deadline are computed from.
            timeProvider.setNowOffsetMinutes(0);
            ActualAndExpectedTask created = getTask();
            Task createdTask = created.actual;
            Task expectedCreatedTask = created.expected;

            {
                // Two seconds after creation the task must still be stored as created.
                timeProvider.setNowOffsetMillis(2000);
                testTaskCreated(createdTask, expectedCreatedTask);

                {
                    Timestamp updatedDeadline = confirmTaskRunning(createdTask);

                    {
                        Task runningTask = testTaskRunning(createdTask, expectedCreatedTask, updatedDeadline);

                        {
                            // One minute after creation, inside the ten-minute running deadline,
                            // the result is posted.
                            timeProvider.setNowOffsetMinutes(1);
                            long now = Clock.currentTimeMillis();
                            // Drops the milliseconds, for example 1700000061234 becomes
                            // 1700000061000, so the creation time read back in testResultCreated
                            // can equal the posted one.
                            now = now - (now % 1000);// truncate to whole seconds
                            Timestamp resultTimestamp = new Timestamp(now);

                            Long resultId = postResult(expectedCreateTaskTestInstance, createdTask, resultTimestamp);
                            MatcherAssert.assertThat(resultId, is(notNullValue()));
                            {
                                testResultCreated(createdTask, resultTimestamp, resultId);

                                {
                                    testTaskFinished(runningTask, createdResult, createdTask, resultId);

                                    // also check if test instance has been updated
                                    testInstanceUpdated(createdTask);

                                    {
                                        // 600 minutes later, well past the deadline, the task must
                                        // still read as FINISHED rather than EXPIRED.
                                        timeProvider.setNowOffsetMinutes(600);
                                        testTaskFinished(runningTask, createdResult, createdTask, resultId);
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With tester-a's self-test flag cleared and no definition filter, two tasks come back for up
     * to two requested.
     */
    @Test
    public void testTaskSelfNotTestFailed() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            User userA = userTestCollection.getById("tester-a");
            MatcherAssert.assertThat(userA, is(notNullValue()));
            modifyUserCall(new UserBuilder(userA).setSelfTestFailed(false).create());

            // ask for multiple tasks, check we get the 2 tasks: 1 for tester-a and 1 for tester-b
            List<Task> tasks = createTasksCall(2, "TaskIntegrationTest run no", null, null, null);
            System.out.println("Got tasks: " + tasks);
            System.out.flush();
            MatcherAssert.assertThat(tasks, Matchers.hasSize(2));


        }
    }

    /**
     * With tester-a's self-test flag set, a request limited to definition ping gets no task at
     * all.
     */
    @Test
    public void testTaskSelfTestFailed() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            User userA = userTestCollection.getById("tester-a");
            MatcherAssert.assertThat(userA, is(notNullValue()));
            modifyUserCall(new UserBuilder(userA).setSelfTestFailed(true).create());

            // ask for multiple tasks, check we get NO tasks because of the for-user test
            List<Task> tasks = createTasksCall(2, "TaskIntegrationTest run no", "ping", null, null);
            System.out.println("Got tasks: " + tasks);
            System.out.flush();
            MatcherAssert.assertThat(tasks, Matchers.hasSize(0));


        }
    }

    /**
     * Same flag as the previous test but with no definition filter: one task is still created, so
     * only part of the runnable instances is held back by tester-a's failed self test.
     */
    @Test
    public void testTaskSelfTestFailed2() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            User userA = userTestCollection.getById("tester-a");
            MatcherAssert.assertThat(userA, is(notNullValue()));
            modifyUserCall(new UserBuilder(userA).setSelfTestFailed(true).create());

            // ask for multiple tasks, check we get 1 task for tester-b
            List<Task> tasks = createTasksCall(2, "TaskIntegrationTest run no", null, null, null);
            System.out.println("Got tasks: " + tasks);
            System.out.flush();
            MatcherAssert.assertThat(tasks, Matchers.hasSize(1));


        }
    }

    /**
     * Switches on disable-all-tests (production tests flag off) and checks the stored settings;
     * then no task is created even without filters.
     */
    @Test
    public void testTaskAdminDisabledTests() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {

            // Starting from the stored settings keeps every other admin field unchanged in the
            // PUT.
            Admin origAdmin = getAdminCall();
            Admin neededAdmin = new AdminBuilder(origAdmin)
                    .setDisableAllTests(true)
                    .setDisableProductionTests(false)
                    .create();
            modifyAdminCall(neededAdmin);
            // also check:
            Admin actualAdmin = getAdminCall();
            // Reading back guards against modifyAdminCall ignoring a failed update.
            new AdminTestCollection().assertSameDetails(actualAdmin,  neededAdmin);

            // ask for multiple tasks, check we get NO tasks, because all tests are disabled
            List<Task> tasks = createTasksCall(2, "TaskIntegrationTest run no", null, null, null);
            System.out.println("Got tasks: " + tasks);
            System.out.flush();
            MatcherAssert.assertThat(tasks, Matchers.hasSize(0));


        }
    }

    /**
     * With only production tests disabled, a request for test version name "test" still gets one
     * task.
     */
    @Test
    public void testTaskAdminDisabledProductionTestsRequestTest() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {

            Admin origAdmin = getAdminCall();
            Admin neededAdmin = new AdminBuilder(origAdmin)
                    .setDisableAllTests(false)
                    .setDisableProductionTests(true)
                    .create();
            modifyAdminCall(neededAdmin);
            // also check:
            Admin actualAdmin = getAdminCall();
            new AdminTestCollection().assertSameDetails(actualAdmin,  neededAdmin);

            // ask for multiple tasks, check we get 1 task, because the "test" version will be runnable
            List<Task> tasks = createTasksCall(2, "TaskIntegrationTest run no", null, null, "test");
            System.out.println("Got tasks: " + tasks);
            System.out.flush();
            MatcherAssert.assertThat(tasks, Matchers.hasSize(1));


        }
    }

    /**
     * Same admin settings as the previous test, but asking for test version name "prod" yields no
     * task.
     */
    @Test
    public void testTaskAdminDisabledProductionTestsRequestProduction() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {

            Admin origAdmin = getAdminCall();
            Admin neededAdmin = new AdminBuilder(origAdmin)
                    .setDisableAllTests(false)
                    .setDisableProductionTests(true)
                    .create();
            modifyAdminCall(neededAdmin);
            // also check:
            Admin actualAdmin = getAdminCall();
            new AdminTestCollection().assertSameDetails(actualAdmin,  neededAdmin);

            // ask for multiple tasks, check we get NO task, because the "prod" version may not be ran
            List<Task> tasks = createTasksCall(2, "TaskIntegrationTest run no", null, null, "prod");
            System.out.println("Got tasks: " + tasks);
            System.out.flush();
            MatcherAssert.assertThat(tasks, Matchers.hasSize(0));


        }
    }

    /**
     * Tester-a's self test is marked failed as in testTaskSelfTestFailed, but test instance 9 is
     * marked immune via a PUT, and then the same ping request gets one task instead of none.
     */
    @Test
    public void testTaskSelfTestFailedButImmune() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            User userA = userTestCollection.getById("tester-a");
            MatcherAssert.assertThat(userA, is(notNullValue()));
            modifyUserCall(new UserBuilder(userA).setSelfTestFailed(true).create());

            expectedCreateTaskTestInstance = testInstancesTestCollection.getById(9);
            modifyTestInstanceCall(new TestInstanceBuilder(expectedCreateTaskTestInstance)
                    .setSelfTestImmune(true)
                    .create()
                    );
            // ask for multiple tasks, check we get 1 task because the instance of tester-a is immune from self tests
            List<Task> tasks = createTasksCall(2, "TaskIntegrationTest run no", "ping", null, null);
            System.out.println("Got tasks: " + tasks);
            System.out.flush();
            MatcherAssert.assertThat(tasks, Matchers.hasSize(1));


        }
    }

    /**
     * Creates three stress test tasks at offset zero, then runs the happy path for each one after
     * the other. Each step is shifted by count seconds so the three tasks get distinct times: task
     * 0 is checked at 2 s and gets its result at 60 s, task 1 at 3 s and 61 s, task 2 at 4 s and
     * 62 s.
     */
    @Test
    public void testStressTestTasksNormalSequential() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {

            List<ActualAndExpectedTask> createdTasks = getStressTestTasks(3);

            int count = 0;
            for (ActualAndExpectedTask created: createdTasks) {
                Task createdTask = created.actual;
                Task expectedCreatedTask = created.expected;

                {
                    // The expected start stays the creation time for all three tasks; only the
                    // time of the check moves.
                    timeProvider.setNowOffsetMillis(2000+1000*count);
                    testTaskCreated(createdTask, expectedCreatedTask);

                    {
                        Timestamp updatedDeadline = confirmTaskRunning(createdTask);

                        {
                            Task runningTask = testTaskRunning(createdTask, expectedCreatedTask, updatedDeadline);

                            {
                                // Each result is one minute plus count seconds after the base, so
                                // each later result is newer and testInstanceUpdated sees the
                                // latest one as last result.
                                timeProvider.setNowOffsetMillis(1000*60+count*1000);
                                long now = Clock.currentTimeMillis();
                                now = now - (now % 1000);// truncate to whole seconds
                                Timestamp resultTimestamp = new Timestamp(now);

                                Long resultId = postResult(expectedCreateTaskTestInstance, createdTask, resultTimestamp);
                                MatcherAssert.assertThat(resultId, is(notNullValue()));
                                {
                                    testResultCreated(createdTask, resultTimestamp, resultId);

                                    {
                                        testTaskFinished(runningTask, createdResult, createdTask, resultId);

                                        // also check if test instance has been updated
                                        testInstanceUpdated(createdTask);

                                        {
                                            // Ten hours (36000000 ms) plus count seconds later the
                                            // task must still be finished.
                                            timeProvider.setNowOffsetMillis(1000*60*60*10+count*1000);
                                            testTaskFinished(runningTask, createdResult, createdTask, resultId);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                count++;
            }
        }
    }

    /**
     * Moves all three stress test tasks to running first, then in a second loop confirms each
     * again and finishes it, so several tasks are running at the same time before any result
     * arrives.
     */
    @Test
    public void testStressTestTasksNormalParallel() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {

            List<ActualAndExpectedTask> createdTasks = getStressTestTasks(3);

            // step 1
            int count = 0;
            for (ActualAndExpectedTask created: createdTasks) {
                Task createdTask = created.actual;
                Task expectedCreatedTask = created.expected;

                {
                    // Offsets 2, 3 and 4 seconds for the three tasks, as in the sequential test.
                    timeProvider.setNowOffsetMillis(2000+1000*count);
                    testTaskCreated(createdTask, expectedCreatedTask);

                    {
                        Timestamp updatedDeadline = confirmTaskRunning(createdTask);

                        {
                            testTaskRunning(createdTask, expectedCreatedTask, updatedDeadline);
                        }
                    }
                }
                count++;
            }

            // step 2
            for (ActualAndExpectedTask created: createdTasks) {
                Task createdTask = created.actual;
                Task expectedCreatedTask = created.expected;

                {
                    // count is not reset after step 1, so this loop uses 5, 6 and 7 seconds and
                    // its results land at 63, 64 and 65 seconds after the base.
                    timeProvider.setNowOffsetMillis(2000 + 1000 * count);
                    // Resending RUNNING gives the same deadline, since it is derived from the
                    // unchanged start.
                    Timestamp updatedDeadline = confirmTaskRunning(createdTask);

                    {
                        Task runningTask = testTaskRunning(createdTask, expectedCreatedTask, updatedDeadline);

                        {
                            timeProvider.setNowOffsetMillis(1000 * 60 + count * 1000);
                            long now = Clock.currentTimeMillis();
                            now = now - (now % 1000);// truncate to whole seconds
                            Timestamp resultTimestamp = new Timestamp(now);

                            Long resultId = postResult(expectedCreateTaskTestInstance, createdTask, resultTimestamp);
                            MatcherAssert.assertThat(resultId, is(notNullValue()));
                            {
                                testResultCreated(createdTask, resultTimestamp, resultId);

                                {
                                    testTaskFinished(runningTask, createdResult, createdTask, resultId);

                                    // also check if test instance has been updated
                                    testInstanceUpdated(createdTask);

                                    {
                                        timeProvider.setNowOffsetMillis(1000 * 60 * 60 * 10 + count * 1000);
                                        testTaskFinished(runningTask, createdResult, createdTask, resultId);
                                    }

                                }
                            }
                        }
                    }
                }
                count++;

            }
        }
    }

    /**
     * A created task that is never confirmed expires at its created-task deadline. At six minutes
     * the task must be EXPIRED with the original deadline as stop; a later running confirmation
     * does not change that, and a result is refused with a null id.
     */
    @Test
    public void testTaskCreateExpired()throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            ActualAndExpectedTask created = getTask();
            Task createdTask = created.actual;
            Task expectedCreatedTask = created.expected;

            {
                timeProvider.setNowOffsetMillis(2000);
                testTaskCreated(createdTask, expectedCreatedTask);

                {
                    timeProvider.setNowOffsetMinutes(6);
                    // This Java assert (only with -ea) checks that six minutes is past the
                    // created-task deadline.
                    assert createdTask.getDeadline().before(Clock.nowDate());

                    testTaskExpired(expectedCreatedTask);

                    confirmTaskRunning(createdTask);

                    // Still expired with the original deadline, so the running update and its new
                    // deadline were not applied.
                    testTaskExpired(expectedCreatedTask);

                    {
                        long now = Clock.currentTimeMillis();
                        now = now - (now % 1000);// truncate to whole seconds
                        Timestamp resultTimestamp = new Timestamp(now);

                        Long resultId = postResult(expectedCreateTaskTestInstance, createdTask, resultTimestamp);
                        MatcherAssert.assertThat(resultId, is(nullValue()));

                        testTaskExpired(expectedCreatedTask);
                    }
                }
            }
        }
    }

    /**
     * A running task expires at its updated deadline, ten minutes after start. At twenty minutes
     * it must read EXPIRED with that deadline as stop, and a result posted then is refused.
     */
    @Test
    public void testTaskRunningExpired() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            ActualAndExpectedTask created = getTask();
            Task createdTask = created.actual;
            Task expectedCreatedTask = created.expected;

            {
                timeProvider.setNowOffsetMillis(2000);
                testTaskCreated(createdTask, expectedCreatedTask);

                {
                    Timestamp updatedDeadline = confirmTaskRunning(createdTask);

                    {
                        Task runningTask = testTaskRunning(createdTask, expectedCreatedTask, updatedDeadline);

                        {
                            timeProvider.setNowOffsetMinutes(20);
                            testTaskExpired(runningTask);

                            long now = Clock.currentTimeMillis();
                            now = now - (now % 1000);// truncate to whole seconds
                            Timestamp resultTimestamp = new Timestamp(now);

                            Long resultId = postResult(expectedCreateTaskTestInstance, createdTask, resultTimestamp);
                            MatcherAssert.assertThat(resultId, is(nullValue()));

                            testTaskExpired(runningTask);
                        }
                    }
                }
            }
        }
    }

    /**
     * A task cancelled by someone else stays CANCELLING while inside its deadline; a result posted
     * at two minutes is refused and the task becomes CANCELLED with the current time as stop.
     */
    @Test
    public void testTaskOtherCancelledThenPostResult() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            ActualAndExpectedTask created = getTask();
            Task createdTask = created.actual;
            Task expectedCreatedTask = created.expected;

            timeProvider.setNowOffsetMillis(2000);
            testTaskCreated(createdTask, expectedCreatedTask);

            Timestamp updatedDeadline = confirmTaskRunning(createdTask);

            Task runningTask = testTaskRunning(createdTask, expectedCreatedTask, updatedDeadline);
            {
                timeProvider.setNowOffsetMinutes(1);

                otherCancelTask(runningTask);

                testTaskState(runningTask, CANCELLING);

                {
                    timeProvider.setNowOffsetMinutes(2);
                    testTaskState(runningTask, CANCELLING);

                    long now = Clock.currentTimeMillis();
                    now = now - (now % 1000);// truncate to whole seconds
                    Timestamp resultTimestamp = new Timestamp(now);

                    Long resultId = postResult(expectedCreateTaskTestInstance, createdTask, resultTimestamp);
                    MatcherAssert.assertThat(resultId, is(nullValue()));

                    // Clock.nowDate() is two minutes here, the time of the refused result, so that
                    // is the stop time the CANCELLED task must carry.
                    testTaskState(
                            new TaskBuilder(runningTask)
                                    .setStop(Clock.nowDate()).create(),
                            CANCELLED);

                }
            }
        }
    }

    /**
     * A CANCELLING task that passes its ten-minute deadline without any further message turns into
     * CANCELLED, not EXPIRED, with the deadline as stop.
     */
    @Test
    public void testTaskOtherCancelledThenExpiresToCancelled() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            ActualAndExpectedTask created = getTask();
            Task createdTask = created.actual;
            Task expectedCreatedTask = created.expected;

            timeProvider.setNowOffsetMillis(2000);
            testTaskCreated(createdTask, expectedCreatedTask);

            Timestamp updatedDeadline = confirmTaskRunning(createdTask);

            Task runningTask = testTaskRunning(createdTask, expectedCreatedTask, updatedDeadline);
            {
                timeProvider.setNowOffsetMinutes(1);

                otherCancelTask(runningTask);

                testTaskState(runningTask, CANCELLING);

                {
                    timeProvider.setNowOffsetMinutes(20);
                    assert runningTask.getDeadline().before(Clock.nowDate());

                    testTaskState(
                            new TaskBuilder(runningTask)
                                    .setStop(runningTask.getDeadline()).create(),
                            CANCELLED);
                }
            }
        }
    }

    /**
     * The runner confirms the cancel at twenty minutes, after the deadline; the expected stop is
     * the deadline, not the twenty-minute time cancelTask sent.
     */
    @Test
    public void testTaskOtherCancelledThenExpiresAndConfirmCancel() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            ActualAndExpectedTask created = getTask();
            Task createdTask = created.actual;
            Task expectedCreatedTask = created.expected;

            timeProvider.setNowOffsetMillis(2000);
            testTaskCreated(createdTask, expectedCreatedTask);

            Timestamp updatedDeadline = confirmTaskRunning(createdTask);

            Task runningTask = testTaskRunning(createdTask, expectedCreatedTask, updatedDeadline);
            {
                timeProvider.setNowOffsetMinutes(1);

                otherCancelTask(runningTask);

                testTaskState(runningTask, CANCELLING);

                {
                    timeProvider.setNowOffsetMinutes(20);

                    cancelTask(runningTask);

                    testTaskState(
                            new TaskBuilder(runningTask)
                                    .setStop(runningTask.getDeadline()).create(),
                            CANCELLED);
                }
            }
        }
    }

    /**
     * A result posted for a CANCELLING task after its deadline is refused and the task reads
     * CANCELLED with the deadline as stop.
     */
    @Test
    public void testTaskOtherCancelledThenExpiresAndPostResult() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            ActualAndExpectedTask created = getTask();
            Task createdTask = created.actual;
            Task expectedCreatedTask = created.expected;

            timeProvider.setNowOffsetMillis(2000);
            testTaskCreated(createdTask, expectedCreatedTask);

            Timestamp updatedDeadline = confirmTaskRunning(createdTask);

            Task runningTask = testTaskRunning(createdTask, expectedCreatedTask, updatedDeadline);
            {
                timeProvider.setNowOffsetMinutes(1);

                otherCancelTask(runningTask);

                testTaskState(runningTask, CANCELLING);

                {
                    timeProvider.setNowOffsetMinutes(20);

                    long now = Clock.currentTimeMillis();
                    now = now - (now % 1000);// truncate to whole seconds
                    Timestamp resultTimestamp = new Timestamp(now);

                    Long resultId = postResult(expectedCreateTaskTestInstance, createdTask, resultTimestamp);
                    MatcherAssert.assertThat(resultId, is(nullValue()));

                    testTaskState(
                            new TaskBuilder(runningTask)
                                    .setStop(runningTask.getDeadline()).create(),
                            CANCELLED);
                }
            }
        }
    }

    /**
     * The runner confirms a CANCELLING task within its deadline, at one minute; it becomes
     * CANCELLED with that time as stop.
     */
    @Test
    public void testTaskOtherCancelledThenConfirmCancel() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            ActualAndExpectedTask created = getTask();
            Task createdTask = created.actual;
            Task expectedCreatedTask = created.expected;

            timeProvider.setNowOffsetMillis(2000);
            testTaskCreated(createdTask, expectedCreatedTask);

            Timestamp updatedDeadline = confirmTaskRunning(createdTask);

            Task runningTask = testTaskRunning(createdTask, expectedCreatedTask, updatedDeadline);
            {
                timeProvider.setNowOffsetMinutes(1);

                otherCancelTask(runningTask);

                testTaskState(runningTask, CANCELLING);

                {
                    cancelTask(runningTask);

                    testTaskState(
                            new TaskBuilder(runningTask)
                                    .setStop(Clock.nowDate()).create(),
                            CANCELLED);
                }
            }
        }
    }

    /**
     * The runner cancels its own RUNNING task at one minute without a CANCELLING step; it becomes
     * CANCELLED with the current time as stop.
     */
    @Test
    public void testTaskSelfCancelled() throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            ActualAndExpectedTask created = getTask();
            Task createdTask = created.actual;
            Task expectedCreatedTask = created.expected;

            timeProvider.setNowOffsetMillis(2000);
            testTaskCreated(createdTask, expectedCreatedTask);

            Timestamp updatedDeadline = confirmTaskRunning(createdTask);

            Task runningTask = testTaskRunning(createdTask, expectedCreatedTask, updatedDeadline);
            {
                timeProvider.setNowOffsetMinutes(1);

                // Both Java asserts (only with -ea) check that one minute lies between the task's
                // start and its ten-minute deadline, so the cancel happens while the task is
                // active.
                assert Clock.nowDate().after(runningTask.getStart()) : "now=" + Clock.nowTimestamp() + " start=" + runningTask.getStart() + " deadline=" + runningTask.getDeadline();
                assert Clock.nowDate().before(runningTask.getDeadline());

                cancelTask(runningTask);

                testTaskState(
                        new TaskBuilder(runningTask).setStop(Clock.nowDate()).create(),
                        CANCELLED);
            }
        }
    }

    /**
     * Asks for up to three tasks of the comma-separated definitions ping and anyGetVersion and
     * expects two, one each for test instances 9 and 10.
     */
    @Test
    public void testCreate2Tasks()throws Exception {

        getNoTasks();

        forceRemoveRunningTask();

        timeProvider.setNowOffsetMinutes(0);

        {
            TestInstance expectedCreateTaskTestInstance1 = testInstancesTestCollection.getById(9);
            TestInstance expectedCreateTaskTestInstance2 = testInstancesTestCollection.getById(10);
            String runInfo = "TaskIntegrationTest run";

            List<Task> tasks = createTasksCall(3, runInfo, "ping,anyGetVersion", null, null);
            System.out.println("Got tasks: " + tasks);
            MatcherAssert.assertThat(tasks, Matchers.hasSize(2));
            Task createdTask1 = tasks.get(0);
            Task createdTask2 = tasks.get(1);

            // The service may list the two tasks in either order, so the branch picks which
            // expected instance to compare with each task.
            if (createdTask1.getTestInstanceId().equals(expectedCreateTaskTestInstance1.getId())) {
                MatcherAssert.assertThat("test instance ID differs",       createdTask1.getTestInstanceId(), is(equalTo(expectedCreateTaskTestInstance1.getId())));
                MatcherAssert.assertThat("test instance ID differs",       createdTask2.getTestInstanceId(), is(equalTo(expectedCreateTaskTestInstance2.getId())));
            } else {
                MatcherAssert.assertThat("test instance ID differs",       createdTask1.getTestInstanceId(), is(equalTo(expectedCreateTaskTestInstance2.getId())));
                MatcherAssert.assertThat("test instance ID differs",       createdTask2.getTestInstanceId(), is(equalTo(expectedCreateTaskTestInstance1.getId())));
            }

            MatcherAssert.assertThat(createdTask1.getId(), is(notNullValue()));
            MatcherAssert.assertThat(createdTask2.getId(), is(notNullValue()));


        }
    }


    /**
     * Test instance 13 has frequency 3, which the existing note marks as never; asking for up to
     * twenty tasks for that instance must give none.
     */
    @SuppressWarnings("Duplicates")
    @Test
    public void testTaskFrequencyNever()
            throws Exception {


        // set time to 1 minute after test DB content
        timeProvider.setNowOffset(TestClock.get().getBase());
        timeProvider.relativeNowOffsetMinutes(1);

        TestInstance testInstance = testInstancesTestCollection.getById(13);
        assert testInstance.getFrequencyId() == 3;// = never

        List<Task> tasks = createTasksCall(20, "TaskIntegrationTest run never", null, testInstance.getId(), null);
        System.out.println("Got tasks: " + tasks);
        System.out.flush();

        MatcherAssert.assertThat(tasks, Matchers.hasSize(0));

    }

    /**
     * Test instance 11 is disabled while its next run already lies before now (base plus ten
     * minutes), so only the disabled flag can keep a task from being created.
     */
    @SuppressWarnings("Duplicates")
    @Test
    public void testTaskDisabled()
            throws Exception {


        // set time to 10 minutes after test DB content
        timeProvider.setNowOffset(TestClock.get().getBase());
        timeProvider.relativeNowOffsetMinutes(10);

        TestInstance testInstance = testInstancesTestCollection.getById(11);
        TestInstanceStatisticsBuilder testInstanceStatistics = testInstancesStatisticsTestCollection.getByTestInstanceId(11);

        assert testInstance.isDisabled();
        assert testInstanceStatistics.getNextRun().before(Clock.nowDate());

        List<Task> tasks = createTasksCall(10, "TaskIntegrationTest run disabled", null, testInstance.getId(), null);
        System.out.println("Got tasks: " + tasks);
        System.out.flush();

        MatcherAssert.assertThat(tasks, Matchers.hasSize(0));

    }

    /**
     * Test instance 12 also has frequency 3; its next run is either null or already past, and
     * still no task may be created for it.
     */
    @SuppressWarnings("Duplicates")
    @Test
    public void testTaskFrequencyNever12()
            throws Exception {


        // set time to 10 minutes after test DB content
        timeProvider.setNowOffset(TestClock.get().getBase());
        timeProvider.relativeNowOffsetMinutes(10);

        TestInstance testInstance = testInstancesTestCollection.getById(12);
        TestInstanceStatisticsBuilder testInstanceStatistics = testInstancesStatisticsTestCollection.getByTestInstanceId(12);

        assert testInstance.getFrequencyId() == 3;// = never
        assert testInstanceStatistics.getNextRun() == null || testInstanceStatistics.getNextRun().before(Clock.nowDate());

        List<Task> tasks = createTasksCall(10, "TaskIntegrationTest run disabled", null, testInstance.getId(), null);
        System.out.println("Got tasks: " + tasks);
        System.out.flush();

        MatcherAssert.assertThat(tasks, Matchers.hasSize(0));

    }


    /**
     * Fetches the task with the given id and compares it with the expected fixture task.
     */
    public void testLookup(Task expected, long id) throws Exception {
        Task actual = doLookup(id);
        checkLookup(expected, actual);
    }

    /**
     * GETs /task/{id} with the per-test client; the id is concatenated into the pattern before the
     * port is filled in.
     */
    public Task doLookup(long id) throws Exception {

        assert client != null;

        WebTarget query = client
                .target(String.format(
                        "http://localhost:%d/task/" + id,
                        RULE.getLocalPort()));

        Task actual = query
                .request()
                .get(Task.class);

        System.out.println("Got task task: "+actual);

        return actual;
    }

    /**
     * Same comparison as in the task steps, with the fetched task as the actual value.
     */
    public void checkLookup(Task expected, Task actual) {

        taskTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);

    }

    /**
     * Each lookup test takes the fixture task at the given index of the collection and fetches it
     * by its own id, so indexes 0 to 3 must exist in the fixture data.
     */
    @Test
    public void lookup0() throws Exception {
        Task expected = taskTestCollection.getByIndex(0);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup1() throws Exception {
        Task expected = taskTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup2() throws Exception {
        Task expected = taskTestCollection.getByIndex(2);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup3() throws Exception {
        Task expected = taskTestCollection.getByIndex(3);
        testLookup(expected, expected.getId());
    }


}
