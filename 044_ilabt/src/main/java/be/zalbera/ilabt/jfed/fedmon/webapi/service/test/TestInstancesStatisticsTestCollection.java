/*
 * Builds six test-instance statistics fixtures for test instance ids 9 to 14 and checks statistics
 * objects against them. Each fixture's next and last run times are offsets from the shared
 * TestClock base. The first four fixtures also carry last-result entries under the filters "any"
 * and "anyButCancelled", and their dates are read from a ResultTestCollection. The constructor
 * fills the inherited fixture list and then indexes it by test instance id in a map, which
 * getByTestInstanceId and getByTestInstanceIds read. createTestInstanceStatisticsWithUris adds
 * links under a base URI, and assertSameDetails compares every field except unique ids.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class TestInstancesStatisticsTestCollection extends BasicObjectTestCollection<TestInstanceStatistics, TestInstanceStatisticsBuilder> {

    private TestDefinitionsTestCollection testDefinitionsTestCollection = new TestDefinitionsTestCollection();

    /**
     * Filled only at the end of the constructor, from the inherited fixture list. Keys are the
     * distinct ids 9 to 14, so no put overwrites an earlier entry.
     */
    private Map<Integer, TestInstanceStatisticsBuilder> testInstanceStatisticsByTestInstanceId = new HashMap<>();

    public TestInstancesStatisticsTestCollection() {
        super(TestInstanceStatistics.class, TestInstanceStatisticsBuilder.class);

        // Supplies the creation dates of results 1, 2, 3, 4 and 7, which become the dates of the
        // last-result entries below.
        ResultTestCollection resultTestCollection = new ResultTestCollection(true);
        TestInstancesTestCollection testInstancesTestCollection = new TestInstancesTestCollection();

        // Starts the id sequence that each fixture raises by one, giving 9, 10, 11, 12, 13 and 14.
        Integer testInstanceId = 9;
        Timestamp lastRun = TestClock.get().getBase();//hardcoded
        Timestamp nextRun = TestClock.get().getOffsetMinutes(10);//hardcoded
        Long lastResultId = 1L;
        Long lastResultIdExcludingCancelled = 1L; //this happens to be the case for the 1st anyway, but that is only for the test (fixture), the actual algorithm is more important


        // First fixture: last run at the clock base, next run ten minutes later, and both filters
        // pointing at result 1. A null result id would give a null date instead of calling getById
        // with null.
        TestInstanceStatisticsBuilder testInstance1 = new TestInstanceStatisticsBuilder()
                .setTestInstanceId(testInstanceId)
                .setNextRun(nextRun)
                .setLastRun(lastRun)
                .setLastResultInfo("any",
                        lastResultId,
                        null,//no need for an URI in this fixture
                        lastResultId == null ? null : resultTestCollection.getById(lastResultId).getCreated()
                )
                .setLastResultInfo("anyButCancelled",
                        lastResultIdExcludingCancelled,
                        null,//no need for an URI in this fixture
                        lastResultIdExcludingCancelled == null ? null : resultTestCollection.getById(lastResultIdExcludingCancelled).getCreated()
                );

        final Integer idOfTestInstance1 = testInstanceId;
        //move to compatible testInstance for next test in fixture
        testInstanceId = testInstanceId + 1;
        // Java assert only runs with assertions enabled, so it guards the id sequence in test runs
        // and is skipped otherwise.
        assert testInstanceId == 10;

        // Second fixture: both run times lie in the past, ten minutes and one minute before the
        // base.
        lastRun = TestClock.get().getOffsetMinutes(-10);//hardcoded
        nextRun = TestClock.get().getOffsetMinutes(-1);//hardcoded
        lastResultId = 2L;
        lastResultIdExcludingCancelled = 2L;


        // Only the second fixture sets RRD statistics and a summation, so the equality checks on
        // those fields in assertSameDetails get non-null values only for id 10.
        TestInstanceStatistics.RrdStatistics rrdStatistics = new TestInstanceStatisticsBuilder.RrdStatisticsBuilder()
                .setDayTotal(6)
                .setWeekTotal(2)
                .setMonthTotal(15)
                .setMetricName("failure")
                .setUnit("times")
                .create();

        TestInstanceStatisticsBuilder testInstance2 = new TestInstanceStatisticsBuilder()
                .setTestInstanceId(testInstanceId)
                .setLastResultInfo("any",
                        lastResultId,
                        null,//no need for an URI in this fixture
                        lastResultId == null ? null : resultTestCollection.getById(lastResultId).getCreated()
                )
                .setLastResultInfo("anyButCancelled",
                        lastResultIdExcludingCancelled,
                        null,//no need for an URI in this fixture
                        lastResultIdExcludingCancelled == null ? null : resultTestCollection.getById(lastResultIdExcludingCancelled).getCreated()
                )
                .setNextRun(nextRun)
                .setLastRun(lastRun)
                .setRrdStatistics(rrdStatistics)
                .setSummation(new TestInstanceStatisticsBuilder.SummationBuilder()
                        .setYear(new TestInstanceStatistics.SummationDetail(50.0, 40.0, 100.0, 99.0, 1.0))
                        .setMonth(new TestInstanceStatistics.SummationDetail(55.0, 44.0, 110.0, 110.0, 0.0))
                        .setWeek(new TestInstanceStatistics.SummationDetail(5.0, 4.0, 10.0, 100.0, 0.0))
                        .setDay(new TestInstanceStatistics.SummationDetail(0.0, 10.0, 20.0, 60.0, 5.0))
                        .setUnit("times")
                        .create());

        final Integer idOfTestInstance2 = testInstanceId;
        //move to compatible testInstance for next test in fixture
        testInstanceId = testInstanceId + 1;
        assert testInstanceId == 11;

        // Third fixture: the two filters point at different results, 4 for "any" and 3 for
        // "anyButCancelled", so a mix-up between the filters shows up in the comparison.
        nextRun = TestClock.get().getOffsetMinutes(-1);//hardcoded
        lastRun = TestClock.get().getOffsetMinutes(-120);//hardcoded
        lastResultId = 4L;
        lastResultIdExcludingCancelled = 3L;


        // The active task is set explicitly to a null id and a null URI, and the same holds for
        // fixtures 11 to 14.
        TestInstanceStatisticsBuilder testInstance3 = new TestInstanceStatisticsBuilder()
                .setTestInstanceId(testInstanceId)
                .setNextRun(nextRun)
                .setLastRun(lastRun)
                .setLastResultInfo("any",
                        lastResultId,
                        null,//no need for an URI in this fixture
                        lastResultId == null ? null : resultTestCollection.getById(lastResultId).getCreated()
                )
                .setLastResultInfo("anyButCancelled",
                        lastResultIdExcludingCancelled,
                        null,//no need for an URI in this fixture
                        lastResultIdExcludingCancelled == null ? null : resultTestCollection.getById(lastResultIdExcludingCancelled).getCreated()
                )
                .setActiveTask(null, null);

        final Integer idOfTestInstance3 = testInstanceId;
        //move to compatible testInstance for next test in fixture
        testInstanceId = testInstanceId + 1;
        assert testInstanceId == 12;

        // Fourth fixture: next run two hours and last run three hours before the base, with result
        // 7 for both filters.
        nextRun = TestClock.get().getOffsetMinutes(-120);//hardcoded
        lastRun = TestClock.get().getOffsetMinutes(-180);//hardcoded
        lastResultId = 7L;
        lastResultIdExcludingCancelled = 7L;


        TestInstanceStatisticsBuilder testInstance4 = new TestInstanceStatisticsBuilder()
                .setTestInstanceId(testInstanceId)
                .setLastResultInfo("any",
                        lastResultId,
                        null,//no need for an URI in this fixture
                        lastResultId == null ? null : resultTestCollection.getById(lastResultId).getCreated()
                )
                .setLastResultInfo("anyButCancelled",
                        lastResultIdExcludingCancelled,
                        null,//no need for an URI in this fixture
                        lastResultIdExcludingCancelled == null ? null : resultTestCollection.getById(lastResultIdExcludingCancelled).getCreated()
                )
                .setNextRun(nextRun)
                .setLastRun(lastRun)
                .setActiveTask(null, null);

        // Year 50000 stands in for a next run that never comes. RFC3339Util declares
        // ParseException, so it is wrapped unchecked here, because the constructor cannot throw
        // it.
        Timestamp never;
        try {
            never = new Timestamp(RFC3339Util.rfc3339StringToDate("50000-01-01T00:00:00Z").getTime());
        } catch (ParseException e) {
            throw new RuntimeException("Unexpected parse error", e);
        }

        final Integer idOfTestInstance4 = testInstanceId;
        //move to compatible testInstance for next test in fixture
        testInstanceId = testInstanceId + 1;
        assert testInstanceId == 13;

        // Fifth fixture: no last run and no last-result entries, with the next run at the
        // far-future value.
        nextRun = never;
        lastRun = null;
        TestInstanceStatisticsBuilder testInstance5 = new TestInstanceStatisticsBuilder()
                .setTestInstanceId(testInstanceId)
                .setNextRun(nextRun)
                .setLastRun(lastRun)
                .setActiveTask(null, null);

        final Integer idOfTestInstance5 = testInstanceId;
        //move to compatible testInstance for next test in fixture
        testInstanceId = testInstanceId + 1;
        assert testInstanceId == 14;

        // Sixth fixture: also never scheduled again, but its last run is a fixed absolute moment
        // instead of a clock offset.
        nextRun = never;
        try {
            lastRun = new Timestamp(RFC3339Util.rfc3339StringToDate("2015-11-30T12:50:00+01:00").getTime());
        } catch (ParseException e) {
            throw new RuntimeException("Unexpected parse error", e);
        }
        TestInstanceStatisticsBuilder testInstance6 = new TestInstanceStatisticsBuilder()
                .setTestInstanceId(testInstanceId)
                .setNextRun(nextRun)
                .setLastRun(lastRun)
                .setActiveTask(null, null);

        // Adds the builders to the inherited fixture list in id order.
        all.addAll(Arrays.asList(testInstance1,
                testInstance2,
                testInstance3,
                testInstance4,
                testInstance5,
                testInstance6
        ));

        // Indexes every fixture by its id. A null id would fail the assert when assertions are
        // enabled.
        for (TestInstanceStatisticsBuilder tis : all) {
            assert tis.getTestInstanceId() != null;
            testInstanceStatisticsByTestInstanceId.put(tis.getTestInstanceId(), tis);
        }

        // Even the two "never" fixtures have a non-null next run, so tests may compare next runs
        // without null checks.
        assert testInstance1.getNextRun() != null; //check again that getNextRun gives a valid result to be able to use this in asserts if needed
        assert testInstance2.getNextRun() != null;
        assert testInstance3.getNextRun() != null;
        assert testInstance4.getNextRun() != null;
        assert testInstance5.getNextRun() != null;
        assert testInstance6.getNextRun() != null;
    }

    /**
     * Returns the shared builder and not a copy. An unknown id gives null, which the assert
     * reports only when assertions are enabled.
     */
    public TestInstanceStatisticsBuilder getByTestInstanceId(Integer testInstanceId) {
        TestInstanceStatisticsBuilder res = testInstanceStatisticsByTestInstanceId.get(testInstanceId);
        assert res != null : "no TestInstanceStatisticsBuilder for testInstanceId=" + testInstanceId;
        return res;
    }

    /**
     * Copies orig into a new builder and adds links. With uriStart "base" and id 9, the object URI
     * becomes "base/testinstancestatistics/9". A trailing slash in uriStart would give a double
     * slash, which the assert rejects.
     */
    public static TestInstanceStatisticsBuilder createTestInstanceStatisticsWithUris(TestInstanceStatistics orig, String uriStart) throws URISyntaxException {
        assert !uriStart.endsWith("/");
        assert orig.getTestInstanceId() != null;
        TestInstanceStatisticsBuilder updated = new TestInstanceStatisticsBuilder(orig);

        updated.setUri(new URI(uriStart+"/testinstancestatistics/"+orig.getTestInstanceId()));

        // Each last-result entry is set again with the same filter, result id and date, and gains
        // the link "base/result/<resultId>".
        for (TestInstanceStatistics.LastResultInfo lri : orig.getLastResultInfos()) {
            assert lri.getResultId() != null;
            updated.setLastResultInfo(lri.getFilter(),
                    lri.getResultId(),
                    (lri.getResultId() == null ? null : new URI(uriStart+"/result/"+lri.getResultId())),
                    lri.getDate());
        }

        // A task link is added only when there is an active task id. Otherwise the copied
        // active-task state is left as it is.
        if (orig.getActiveTaskId() != null) {
            updated.setActiveTask(orig.getActiveTaskId(), new URI(uriStart+"/task/" + orig.getActiveTaskId()));
        }

        return updated;
    }

    /**
     * Compares last-result entries as a map keyed by filter, so their order does not matter. The
     * active-task message includes the current time to help match failures to logs.
     */
    @Override
    public void assertSameDetails(TestInstanceStatistics actual, TestInstanceStatistics expected) {
        // assert that two objects refer to/have same data (not checking Unique IDs!)

        MatcherAssert.assertThat("last_result infos differ", actual.getLastResultInfoByFilter(), Matchers.is(Matchers.equalTo(expected.getLastResultInfoByFilter())));
        MatcherAssert.assertThat("nextrun differs", actual.getNextRun(), Matchers.is(Matchers.equalTo(expected.getNextRun())));
        MatcherAssert.assertThat("lastrun differs", actual.getLastRun(), Matchers.is(Matchers.equalTo(expected.getLastRun())));
        MatcherAssert.assertThat("testStatistics differs", actual.getRrdStatistics(), Matchers.is(Matchers.equalTo(expected.getRrdStatistics())));
        MatcherAssert.assertThat("summation differs", actual.getSummation(), Matchers.is(Matchers.equalTo(expected.getSummation())));

        MatcherAssert.assertThat(actual.getClassName(), Matchers.is(Matchers.equalTo(expected.getClassName())));
        MatcherAssert.assertThat("activeTaskId differs at "+Clock.nowRFC3339(), actual.getActiveTaskId(), Matchers.is(Matchers.equalTo(expected.getActiveTaskId())));

        MatcherAssert.assertThat(actual.getLastResultId(), Matchers.is(Matchers.equalTo(expected.getLastResultId())));
    }

    /**
     * Builds a new object from each builder on every call, in argument order. Every id must be one
     * of 9 to 14.
     */
    public List<TestInstanceStatistics> getByTestInstanceIds(Integer ...ids) {
        List<TestInstanceStatistics> res = new ArrayList<>();
        for (int i=0;i<ids.length;i++) {
            Integer tid = ids[i];
            res.add(getByTestInstanceId(tid).create());
        }
        return res;
    }

    /**
     * Linear search that returns the first match, or null when nothing matches. Objects.equals
     * also matches null ids.
     */
    public static TestInstanceStatistics searchListByTestInstanceId(List<TestInstanceStatistics> list, Integer testInstanceId) {
        for (TestInstanceStatistics i : list) {
            if (Objects.equals(i.getTestInstanceId(), testInstanceId)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Declares the minimization level for this collection's fixtures.
     */
    @Override
    public JsonLdObjectsMetaData.Minimization getFixtureMinimization() {
        return JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS;
    }
}
