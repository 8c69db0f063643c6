/*
 * Defines six expected TestInstanceStatistics fixtures, for test instance ids 9 to 14, and the
 * checks used to compare server responses with them. Run times are offsets from the TestClock
 * base. Last-result dates are copied from a ResultTestCollection by result id, so these fixtures
 * must stay consistent with that collection. The builders go into the inherited all list and into
 * a map keyed by test instance id. Callers build expected objects from these, add server-style
 * URIs with createTestInstanceStatisticsWithUris, and compare field by field in assertSameDetails.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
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

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class TestInstancesStatisticsTestCollection extends BasicObjectTestCollection<TestInstanceStatistics, TestInstanceStatisticsBuilder> {

	private TestDefinitionsTestCollection testDefinitionsTestCollection = new TestDefinitionsTestCollection();
	/**
	 * Filled at the end of the constructor. A duplicate test instance id would overwrite the
	 * earlier builder.
	 */
	private Map<Integer, TestInstanceStatisticsBuilder> testInstanceStatisticsByTestInstanceId = new HashMap<>();

	public TestInstancesStatisticsTestCollection() {
		super(TestInstanceStatistics.class, TestInstanceStatisticsBuilder.class);
		// Used only to look up the created date of each referenced result, so every result id used
		// below must exist in it.
		ResultTestCollection resultTestCollection = new ResultTestCollection(true);

		//testInstance1;
		TestInstancesTestCollection testInstancesTestCollection = new TestInstancesTestCollection();
		{
			// The nested blocks share these variables and reassign them for each instance. The id
			// goes up by one per block, and the asserts check the count.
			Integer testInstanceId = 9;
			Timestamp lastRun = TestClock.get().getBase();
			Timestamp nextRun = TestClock.get().getOffsetMinutes(10);
			Long lastResultId = 1L;
			// Instance 1 uses result 1 for both the "any" and the "anyButCancelled" filters.
			Long lastResultIdExcludingCancelled = 1L;

			TestInstanceStatisticsBuilder testInstance1 = new TestInstanceStatisticsBuilder()
					.setTestInstanceId(testInstanceId)
					.setNextRun(nextRun)
					.setLastRun(lastRun)
					.setLastResultInfo("any", lastResultId, null, lastResultId==null ? null : resultTestCollection.getById(lastResultId).getCreated())
					.setLastResultInfo("anyButCancelled", lastResultIdExcludingCancelled, null, lastResultIdExcludingCancelled==null ? null : resultTestCollection.getById(lastResultIdExcludingCancelled).getCreated())
					;
			// Only the task id is set here. The task URI is added later by
			// createTestInstanceStatisticsWithUris.
			testInstance1.setActiveTask(1L, null);

			//testInstance2;
			testInstanceId++;
			assert testInstanceId == 10;
			{
				lastRun = TestClock.get().getOffsetMinutes(-10);
				nextRun = TestClock.get().getOffsetMinutes(-1);
				lastResultId = 2L;
				lastResultIdExcludingCancelled = 2L;

				// Instance 2 is the only fixture given RRD statistics and a summation. The other
				// builders never set them.
				TestInstanceStatistics.RrdStatistics rrdStatistics
						= new TestInstanceStatisticsBuilder.RrdStatisticsBuilder()
						.setDayTotal(6d)
						.setWeekTotal(2d)
						.setMonthTotal(15d)
						.setMetricName("failure")
						.setUnit("times")
						.create();

				TestInstanceStatisticsBuilder testInstance2 = new TestInstanceStatisticsBuilder()
						.setTestInstanceId(testInstanceId)
						.setLastResultInfo("any", lastResultId, null, lastResultId==null ? null : resultTestCollection.getById(lastResultId).getCreated())
						.setLastResultInfo("anyButCancelled", lastResultIdExcludingCancelled, null, lastResultIdExcludingCancelled==null ? null : resultTestCollection.getById(lastResultIdExcludingCancelled).getCreated())
						.setNextRun(nextRun)
						.setLastRun(lastRun)
						.setActiveTask(2L, null)
						.setRrdStatistics(rrdStatistics)
						.setSummation(new TestInstanceStatisticsBuilder.SummationBuilder()
								.setYear(new TestInstanceStatistics.SummationDetail(50d, 0d, 40d, 100d, 99d, 1d))
								.setMonth(new TestInstanceStatistics.SummationDetail(55d, 1d, 44d, 110d, 110d, 0d))
								.setWeek(new TestInstanceStatistics.SummationDetail(5d, 2d, 4d, 10d, 100d, 0d))
								.setDay(new TestInstanceStatistics.SummationDetail(0d, 3d, 10d, 20d, 60d, 5d))
								.setUnit("times").create())

				;

				//testInstance3
				testInstanceId++;
				assert testInstanceId == 11;
				{
					nextRun = TestClock.get().getOffsetMinutes(-1);
					lastRun = TestClock.get().getOffsetMinutes(-120);
					lastResultId = 4L;
					// Instance 3 is the one fixture where the two filters point at different
					// results: 4 for "any" and 3 for "anyButCancelled".
					lastResultIdExcludingCancelled = 3L;

					TestInstanceStatisticsBuilder testInstance3 = new TestInstanceStatisticsBuilder()
							.setTestInstanceId(testInstanceId)
							.setNextRun(nextRun)
							.setLastRun(lastRun)
							.setLastResultInfo("any", lastResultId, null, lastResultId==null ? null : resultTestCollection.getById(lastResultId).getCreated())
							.setLastResultInfo("anyButCancelled", lastResultIdExcludingCancelled, null, lastResultIdExcludingCancelled==null ? null : resultTestCollection.getById(lastResultIdExcludingCancelled).getCreated())
							.setActiveTask(null, null);
					;

					//testInstance4
					testInstanceId++;
					assert testInstanceId == 12;
					{
						// Both times lie in the past: the next run is two hours before the clock
						// base and the last run is three hours before it.
						nextRun = TestClock.get().getOffsetMinutes(-120);
						lastRun = TestClock.get().getOffsetMinutes(-180);
						lastResultId = 7L;
						lastResultIdExcludingCancelled = 7L;

						TestInstanceStatisticsBuilder testInstance4 = new TestInstanceStatisticsBuilder()
								.setTestInstanceId(testInstanceId)
								.setLastResultInfo("any", lastResultId, null, lastResultId==null ? null : resultTestCollection.getById(lastResultId).getCreated())
								.setLastResultInfo("anyButCancelled", lastResultIdExcludingCancelled, null, lastResultIdExcludingCancelled==null ? null : resultTestCollection.getById(lastResultIdExcludingCancelled).getCreated())
								.setNextRun(nextRun)
								.setLastRun(lastRun)
								.setActiveTask(null, null);
						;

						//testInstance5
						Timestamp never;
						try {
							// A year-50000 timestamp stands for "never" for instances 5 and 6. The
							// parse error is rethrown unchecked so the constructor declares no
							// checked exception.
							never = new Timestamp(RFC3339Util.rfc3339StringToDate("50000-01-01T00:00:00Z").getTime());
						} catch (ParseException e) {
							throw new RuntimeException("Unexpected parse error", e);
						}
						testInstanceId++;
						assert testInstanceId == 13;
						{
							nextRun = never;
							// Instance 5 has never run, so it has no last run and no last-result
							// info at all.
							lastRun = null;

							TestInstanceStatisticsBuilder testInstance5 = new TestInstanceStatisticsBuilder()
									.setTestInstanceId(testInstanceId)
									.setNextRun(nextRun)
									.setLastRun(lastRun)
									.setActiveTask(null, null)
							;

							//testInstance6
							testInstanceId++;
							assert testInstanceId == 14;
							{
								try {
									nextRun = never;
									// Unlike the other instances, this last run is a fixed
									// absolute time and does not depend on TestClock.
									lastRun = new Timestamp(RFC3339Util.rfc3339StringToDate("2015-11-30T12:50:00+01:00").getTime());
								} catch (ParseException e) {
									throw new RuntimeException("Unexpected parse error", e);
								}


								TestInstanceStatisticsBuilder testInstance6 = new TestInstanceStatisticsBuilder()
										.setTestInstanceId(testInstanceId)
										.setNextRun(nextRun)
										.setLastRun(lastRun)
										.setActiveTask(null, null)
								;

								// The insertion order here is the index order that the base
								// collection exposes.
								all.addAll(Arrays.asList(testInstance1, testInstance2, testInstance3, testInstance4, testInstance5, testInstance6));

								for (TestInstanceStatisticsBuilder tis : all) {
									assert tis.getTestInstanceId() != null;
									testInstanceStatisticsByTestInstanceId.put(tis.getTestInstanceId(), tis);
								}
								// Every fixture, including the never-run ones, must have a next
								// run set.
								assert testInstance1.getNextRun() != null;
								assert testInstance2.getNextRun() != null;
								assert testInstance3.getNextRun() != null;
								assert testInstance4.getNextRun() != null;
								assert testInstance5.getNextRun() != null;
								assert testInstance6.getNextRun() != null;
							}
						}
					}
				}
			}
		}
	}

	public TestInstanceStatisticsBuilder getByTestInstanceId(Integer testInstanceId) {
		TestInstanceStatisticsBuilder res = testInstanceStatisticsByTestInstanceId.get(testInstanceId);
		// The check only fires when Java assertions are enabled. Without them an unknown id
		// returns null.
		assert res != null: "no TestInstanceStatisticsBuilder for testInstanceId="+testInstanceId;
		return res;
	}

	public static TestInstanceStatisticsBuilder createTestInstanceStatisticsWithUris(TestInstanceStatistics orig, String uriStart) throws URISyntaxException {
		assert !uriStart.endsWith("/");
		assert orig.getTestInstanceId() != null;

		TestInstanceStatisticsBuilder updated = new TestInstanceStatisticsBuilder(orig);
		updated.setUri(new URI(uriStart + "/testinstancestatistics/" + orig.getTestInstanceId()));
		// Each last-result entry is written again with the same filter, id and date, this time
		// with its result URI added.
		for (TestInstanceStatistics.LastResultInfo lri : orig.getLastResultInfos()) {
			assert lri.getResultId() != null;
			updated.setLastResultInfo(
					lri.getFilter(),
					lri.getResultId(),
					(lri.getResultId() == null ? null : new URI(uriStart + "/result/" + lri.getResultId()) ),
					lri.getDate()
			);
		}
		// A URI is only added when there is an active task, so instances with no task keep a null
		// task.
		if (orig.getActiveTaskId() != null) {
			updated.setActiveTask(
					orig.getActiveTaskId(),
					new URI(uriStart + "/task/" + orig.getActiveTaskId())
			);
		}
		return updated;
	}

	@Override
	public void assertSameDetails(TestInstanceStatistics actual, TestInstanceStatistics expected) {
		// Last-result infos are compared as maps keyed by filter, so the order of the list does
		// not matter.
		assertThat("last_result infos differ", actual.getLastResultInfoByFilter(), is(equalTo(expected.getLastResultInfoByFilter())));
		assertThat("nextrun differs", actual.getNextRun(), is(equalTo(expected.getNextRun())));
		assertThat("lastrun differs", actual.getLastRun(), is(equalTo(expected.getLastRun())));
		assertThat("testStatistics differs", actual.getRrdStatistics(), is(equalTo(expected.getRrdStatistics())));
		assertThat("summation differs", actual.getSummation(), is(equalTo(expected.getSummation())));


		assertThat(actual.getClassName(), is(equalTo(expected.getClassName())));
		// The message includes the current clock time, because the active task depends on timing.
		assertThat("activeTaskId differs at "+Clock.nowRFC3339(), actual.getActiveTaskId(), is(equalTo(expected.getActiveTaskId())));
		assertThat(actual.getLastResultId(), is(equalTo(expected.getLastResultId())));
	}

	public List<TestInstanceStatistics> getByTestInstanceIds(Integer... ids) {
		List<TestInstanceStatistics> res = new ArrayList<>();
		for (int i = 0; i < ids.length; i++) {
			Integer id = ids[i];
			// A new object is built from the stored builder on each call, and the result keeps the
			// order of the arguments. An unknown id fails in getByTestInstanceId, or throws a
			// NullPointerException here when assertions are off.
			res.add(getByTestInstanceId(id).create());
		}
		return res;
	}

	public static TestInstanceStatistics searchListByTestInstanceId(List<TestInstanceStatistics> list, Integer testInstanceId) {
		for (TestInstanceStatistics i : list) {
			// Objects.equals also matches null ids. The first match wins, and null means no
			// element has that id.
			if (Objects.equals(i.getTestInstanceId(), testInstanceId))
				return i;
		}
		return null;
	}

	@Override
	public JsonLdObjectsMetaData.Minimization getFixtureMinimization() {
		return JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS;
	}
}
