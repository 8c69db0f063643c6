/*
 * Defines four expected Task records for tests, each pointing at a test instance from
 * TestInstancesTestCollection reduced to its id, with times relative to TestClock. The builders
 * share one set of local variables that is changed between tasks, so any value not reassigned
 * carries over to the next task. It also supplies the field comparison the shared base class uses.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import java.sql.Timestamp;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class TaskTestCollection extends ObjectWithIdTestCollection<Long, Task, TaskBuilder> {
    /**
     * Field initializers run after super() and before the rest of the constructor body, so this
     * collection exists when getById is called below.
     */
    private TestInstancesTestCollection testInstancesTestCollection = new TestInstancesTestCollection();
    public TaskTestCollection(){
        super(Long.class, Task.class, TaskBuilder.class);

        Long id = 1L;
        Integer testinstanceid = 9;

        TestInstance ti  = testInstancesTestCollection.getById(testinstanceid);

        // Start is the TestClock base, ten minutes before the default test time, and the deadline
        // is 5 minutes later: base+300000 ms.
        Timestamp starttime = TestClock.get().getBase();
        Timestamp deadline = TestClock.get().getOffsetMinutes(5);
        Timestamp endTime = null;
        String log = "/test/test.log";
        Long resultId = null;
        String runInfo = "test run info";
        Task.State state = Task.State.CREATED;


        // The test instance is minimized to ID_ONLY, so only its id is expected in the task.
        TaskBuilder testTask1 = new TaskBuilder().setId(id)
                .setTestInstance(new TestInstanceBuilder(ti).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                .setStart(starttime)
                .setDeadline(deadline)
                .setStop(endTime)
                .setLog(log)
                .setResult(resultId, null)
                .setRunInfo(runInfo)
                .setState(state);

        // Task 2 keeps task 1's start, deadline, null stop, null result and run info; only the
        // state, id, instance (10) and log change.
        state = Task.State.RUNNING;
        id = 2L;
        testinstanceid = 10;
        ti  = testInstancesTestCollection.getById(testinstanceid);
        log =  "/test/test2.log";

        TaskBuilder testTask2 = new TaskBuilder().setId(id)
                .setTestInstance(new TestInstanceBuilder(ti).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                .setStart(starttime)
                .setDeadline(deadline)
                .setStop(endTime)
                .setLog(log)
                .setResult(resultId, null)
                .setRunInfo(runInfo)
                .setState(state);


        // Task 3 has start at base-5 min, stop at base-3 min and deadline at base-1 min, so the
        // stop falls between start and deadline; its result id is 2.
        state = Task.State.FINISHED;
        id = 3L;
        testinstanceid = 10;
        ti  = testInstancesTestCollection.getById(testinstanceid);
        starttime = TestClock.get().getOffsetMinutes(-5);
        deadline = TestClock.get().getOffsetMinutes(-1);
        endTime = TestClock.get().getOffsetMinutes(-3);
        resultId = 2L;
        log = "/test/test3.log";


        TaskBuilder testTask3 = new TaskBuilder().setId(id)
                .setTestInstance(new TestInstanceBuilder(ti).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                .setStart(starttime)
                .setDeadline(deadline)
                .setStop(endTime)
                .setLog(log)
                .setResult(resultId, null)
                .setRunInfo(runInfo)
                .setState(state);

        // resultId must be reset to null here, or task 4 would inherit task 3's result 2; its stop
        // is base-2 min.
        state = Task.State.CANCELLED;
        id = 4L;
        testinstanceid = 9;
        ti  = testInstancesTestCollection.getById(testinstanceid);
        starttime = TestClock.get().getOffsetMinutes(-5);
        deadline = TestClock.get().getOffsetMinutes(-1);
        endTime = TestClock.get().getOffsetMinutes(-2);
        resultId = null;
        log = "/test/test4.log";


        TaskBuilder testTask4 = new TaskBuilder().setId(id)
                .setTestInstance(new TestInstanceBuilder(ti).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
                .setStart(starttime)
                .setDeadline(deadline)
                .setStop(endTime)
                .setLog(log)
                .setResult(resultId, null)
                .setRunInfo(runInfo)
                .setState(state);



        // Index order matches the ids: index 0 is task 1, up to index 3 for task 4.
        all.add(testTask1);
        all.add(testTask2);
        all.add(testTask3);
        all.add(testTask4);
    }

    @Override
    public void assertSameExtraIds(Task actual, Task expected) {
    }

    /**
     * State and stop time are not among the fields compared.
     */
    @Override
    public void assertSameDetails(Task actual, Task expected) {

        MatcherAssert.assertThat("start differs", actual.getStart(), Matchers.is(Matchers.equalTo(expected.getStart())));
        MatcherAssert.assertThat("deadline differs", actual.getDeadline(), Matchers.is(Matchers.equalTo(expected.getDeadline())));
        MatcherAssert.assertThat(actual.getLog(), Matchers.is(Matchers.equalTo(expected.getLog())));
        MatcherAssert.assertThat("result id differs", actual.getResultId(), Matchers.is(Matchers.equalTo(expected.getResultId())));
        MatcherAssert.assertThat(actual.getRunInfo(), Matchers.is(Matchers.equalTo(expected.getRunInfo())));
        MatcherAssert.assertThat(actual.getTestInstanceId(), Matchers.is(Matchers.equalTo(expected.getTestInstanceId())));
        MatcherAssert.assertThat(actual.getResultId(), Matchers.is(Matchers.equalTo(expected.getResultId())));
        MatcherAssert.assertThat(actual.getClassName(), Matchers.is(Matchers.equalTo(expected.getClassName())));

    }

    @Override
    public void assertSearchLinks(Task actual) {
    }

    public JsonLdObjectsMetaData.Minimization getFixtureMinimization() {
        return JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS;
    }
}
