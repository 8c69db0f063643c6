/*
 * Holds the fixed Result fixtures for the web API tests and the checks that compare a returned
 * Result with an expected one. The constructor builds seven results, each linked to a test
 * instance and its test definition looked up in freshly built companion collections. Each result's
 * times are offsets from the TestClock base. The query helpers filter the fixture list by
 * test-instance id, and createNewResult makes an unsaved result stamped with the current Clock
 * time. The linkTasks flag decides whether task ids are stored in the fixtures and whether
 * assertSameDetails compares them.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.dropwizard.jackson.Jackson;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class ResultTestCollection extends ObjectWithIdTestCollection<Long, Result, ResultBuilder> {
	private final TestbedTestCollection testbedTestCollection;
	private final TestInstancesTestCollection testInstancesTestCollection;

	private final TestDefinitionsTestCollection testDefinitionsTestCollection;

	/**
	 * Shared Jackson mapper from Dropwizard; assertSameDetails uses it to turn sub-result maps
	 * into JSON trees before comparing them.
	 */
	private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

	/**
	 * When false, every builder gets a null task and task ids are left out of the comparison.
	 */
	private boolean linkTasks;

	private static Map<Object, Object> makeMap(Object key, Object value) {
		Map<Object, Object> res = new HashMap<>();
		res.put(key, value);
		return res;
	}
	private static Map<Object, Object> makeMap(Object key1, Object value1, Object key2, Object value2) {
		Map<Object, Object> res = new HashMap<>();
		res.put(key1, value1);
		res.put(key2, value2);
		return res;
	}

	public ResultTestCollection() {
		this(true);
	}
	/**
	 * Results are added to the inherited list in order, ids 1 to 7. Each one embeds its test
	 * instance and test definition in ID_ONLY minimized form, and its log file and log URL end in
	 * its own id.
	 */
	public ResultTestCollection(boolean linkTasks) {
		super(Long.class, Result.class, ResultBuilder.class);

		this.linkTasks = linkTasks;

		testInstancesTestCollection = new TestInstancesTestCollection();
		testbedTestCollection = new TestbedTestCollection();
		testDefinitionsTestCollection = new TestDefinitionsTestCollection();

		Long id;
		Integer testinstanceid;
		TestInstance ti;
		TestDefinition td;
		Long taskid;
		Timestamp timestamp;
		Timestamp expire;
		String logFile;
		String logUrl;
		Map<String, Object> subResults;
		String summary;
		ResultBuilder result;



		id = 1L;
		testinstanceid = 9;
		// Takes the first test instance by position, and the assert ties this fixture to that
		// instance having id 9.
		ti = testInstancesTestCollection.getByIndex(0);
		td = testDefinitionsTestCollection.getById(ti.getTestDefinitionId());
		assert ti.getId().equals(testinstanceid);
		assert td != null;
		assert td.getId().equals(ti.getTestDefinitionId());

		// Result 1 has no task, so it stores a null task whatever linkTasks is set to.
		taskid = null;
		timestamp = TestClock.get().getBase();
		// Created at the clock base and expires 20 minutes later.
		expire = TestClock.get().getOffsetMinutes(20);
		logFile = "/log/result/" + id;
		logUrl = "http://localhost/results/log/result/" + id;
		summary = "SUCCESS";
		subResults = new HashMap<>();
		subResults.put("subres1", "1");
		subResults.put("subres2", "2");


		result = new ResultBuilder()
				.setId(id)
				.setTask(linkTasks ? taskid : null, null)
				.setCreated(timestamp)
				.setExpire(expire)
				.setLogFile(logFile)
				.setLogUrl(logUrl)
				.setSummary(summary)
				.setResults(subResults)
				.setTestInstance(new TestInstanceBuilder(ti).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
				.setTestDefinition(new TestDefinitionBuilder(td).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
		all.add(result);



		id = 2L;
		testinstanceid = 10;
		ti = testInstancesTestCollection.getById(testinstanceid);
		td = testDefinitionsTestCollection.getById(ti.getTestDefinitionId());

		// Created 10 minutes before the base and expires 1 minute after it.
		timestamp = TestClock.get().getOffsetMinutes(-10);
		expire = TestClock.get().getOffsetMinutes(1);
		// Task 3 is stored only when linkTasks is true.
		taskid = 3L;
		logFile = "/log/result/" + id;
		logUrl = "http://localhost/results/log/result/" + id;
		summary = "FAILURE";
		subResults = new HashMap<>();
		subResults.put("subres1", "1b");
		// Mixes a Long, an Integer, nested maps and lists. These sub-results exercise the
		// JSON-tree comparison in assertSameDetails.
		subResults.put("subresLong1", 1L);
		subResults.put("subresInt2", 2);
		subResults.put("subresNest3", makeMap("SUB3", 3));
		subResults.put("subresNest4", makeMap("SUB4a", makeMap("SUB4aSUB", "deep"), "SUB4b", Arrays.asList(4, "four")));
		subResults.put("subresList5", Arrays.asList(5, "five"));

		result = new ResultBuilder()
				.setId(id)
				.setTask(linkTasks ? taskid : null, null)
				.setCreated(timestamp)
				.setExpire(expire)
				.setLogFile(logFile)
				.setLogUrl(logUrl)
				.setSummary(summary)
				.setResults(subResults)
				.setTestInstance(new TestInstanceBuilder(ti).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
				.setTestDefinition(new TestDefinitionBuilder(td).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
		all.add(result);



		id = 3L;
		testinstanceid = 11;
		ti = testInstancesTestCollection.getById(testinstanceid);
		td = testDefinitionsTestCollection.getById(ti.getTestDefinitionId());

		timestamp = TestClock.get().getOffsetMinutes(-10);
		expire = TestClock.get().getOffsetMinutes(1);
		taskid = null;
		logFile = "/log/result/" + id;
		logUrl = "http://localhost/results/log/result/" + id;
		summary = "WARNING";
		subResults = new HashMap<>();
		subResults.put("subres1", "1d");
		subResults.put("subres2", "2d");

		result = new ResultBuilder()
				.setId(id)
				.setTask(linkTasks ? taskid : null, null)
				.setCreated(timestamp)
				.setExpire(expire)
				.setLogFile(logFile)
				.setLogUrl(logUrl)
				.setSummary(summary)
				.setResults(subResults)
				.setTestInstance(new TestInstanceBuilder(ti).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
				.setTestDefinition(new TestDefinitionBuilder(td).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
		all.add(result);




		id = 4L;
		testinstanceid = 11;
		ti = testInstancesTestCollection.getById(testinstanceid);
		td = testDefinitionsTestCollection.getById(ti.getTestDefinitionId());

		timestamp = TestClock.get().getBase();
		expire = TestClock.get().getOffsetMinutes(20);
		taskid = null;
		logFile = "/log/result/" + id;
		logUrl = "http://localhost/results/log/result/" + id;
		// Starts from an empty map, then supplies the cancelled entry through addSubResult after
		// setResults.
		summary = "CANCELLED";
		subResults = new HashMap<>();

		result = new ResultBuilder()
				.setId(id)
				.setTask(linkTasks ? taskid : null, null)
				.setCreated(timestamp)
				.setExpire(expire)
				.setLogFile(logFile)
				.setLogUrl(logUrl)
				.setSummary(summary)
				.setResults(subResults)
				.setTestInstance(new TestInstanceBuilder(ti).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
				.setTestDefinition(new TestDefinitionBuilder(td).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
				.addSubResult("cancelled", "true");
		all.add(result);





		id = 5L;
		testinstanceid = 12;
		ti = testInstancesTestCollection.getById(testinstanceid);
		td = testDefinitionsTestCollection.getById(ti.getTestDefinitionId());

		// Created 2880 minutes (two days) before the base, and it expires 1420 minutes before the
		// base. It is therefore already past its expiry at the base time.
		timestamp = TestClock.get().getOffsetMinutes(-2880);
		expire = TestClock.get().getOffsetMinutes(-1420);
		taskid = null;
		logFile = "/log/result/" + id;
		logUrl = "http://localhost/results/log/result/" + id;
		summary = "FAILURE";
		subResults = new HashMap<>();

		result = new ResultBuilder()
				.setId(id)
				.setTask(linkTasks ? taskid : null, null)
				.setCreated(timestamp)
				.setExpire(expire)
				.setLogFile(logFile)
				.setLogUrl(logUrl)
				.setSummary(summary)
				.setResults(subResults)
				.setTestInstance(new TestInstanceBuilder(ti).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
				.setTestDefinition(new TestDefinitionBuilder(td).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
		all.add(result);



		id = 6L;
		testinstanceid = 12;
		ti = testInstancesTestCollection.getById(testinstanceid);
		td = testDefinitionsTestCollection.getById(ti.getTestDefinitionId());

		// Created 1440 minutes (one day) before the base and expires 20 minutes after it.
		timestamp = TestClock.get().getOffsetMinutes(-1440);
		expire = TestClock.get().getOffsetMinutes(20);
		taskid = null;
		logFile = "/log/result/" + id;
		logUrl = "http://localhost/results/log/result/" + id;
		summary = "WARNING";
		subResults = new HashMap<>();

		result = new ResultBuilder()
				.setId(id)
				.setTask(linkTasks ? taskid : null, null)
				.setCreated(timestamp)
				.setExpire(expire)
				.setLogFile(logFile)
				.setLogUrl(logUrl)
				.setSummary(summary)
				.setResults(subResults)
				.setTestInstance(new TestInstanceBuilder(ti).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
				.setTestDefinition(new TestDefinitionBuilder(td).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
				.setResults(subResults);
		all.add(result);





		id = 7L;
		testinstanceid = 12;
		ti = testInstancesTestCollection.getById(testinstanceid);
		td = testDefinitionsTestCollection.getById(ti.getTestDefinitionId());

		timestamp = TestClock.get().getBase();
		// Created at the base and expires 1460 minutes later, the same lifetime as result 5.
		expire = TestClock.get().getOffsetMinutes(1460);
		taskid = null;
		logFile = "/log/result/" + id;
		logUrl = "http://localhost/results/log/result/" + id;
		summary = "SUCCESS";
		subResults = new HashMap<>();

		result = new ResultBuilder()
				.setId(id)
				.setTask(linkTasks ? taskid : null, null)
				.setCreated(timestamp)
				.setExpire(expire)
				.setLogFile(logFile)
				.setLogUrl(logUrl)
				.setSummary(summary)
				.setResults(subResults)
				.setTestInstance(new TestInstanceBuilder(ti).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY))
				.setTestDefinition(new TestDefinitionBuilder(td).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY));
		all.add(result);
	}


	/**
	 * Returns a builder with no id and no test definition. The test instance is passed in as
	 * given, not minimized.
	 */
	public ResultBuilder createNewResult(TestInstance testInstance, String summary) {
		Long taskid;
		Timestamp timestamp;
		Timestamp expire;
		String logFile;
		String logUrl;
		Map<String, String> subResults;

		taskid = null;
		// Reads the shared Clock, so the time follows whatever provider Clock.set installed.
		timestamp = Clock.nowTimestamp();
		// A separate Timestamp object with the same millisecond value, so created and expire start
		// out equal.
		expire = new Timestamp(timestamp.getTime()); //copy
		logFile = "/log/result/x";
		logUrl = "http://localhost/results/log/result/x";

		subResults = new HashMap<>();
		subResults.put("subres1", "1n");
		subResults.put("subres2", "2n");


		return new ResultBuilder()
				.setTask(linkTasks ? taskid : null, null)
				.setCreated(timestamp)
				.setExpire(expire)
				.setLogFile(logFile)
				.setLogUrl(logUrl)
				.setSummary(summary)
				.setResults(subResults)
				.setTestInstance(testInstance);
	}

	/**
	 * Output follows the order of the ids argument, then the fixture order. An id given twice
	 * yields its results twice, and no ids yields an empty list.
	 */
	public List<Result> getByTestInstanceIds(int... ids) {

		List<Result> res = new ArrayList<>();

		for (int i = 0; i < ids.length; i++) {
			int testInstanceId = ids[i];

			for (ResultBuilder r : all) {
				if (r.getTestInstanceId() == testInstanceId)
					res.add(r.create());
			}
		}
		return res;
	}

	/**
	 * Skips results 3, 5 and 6, which leaves the newest result for each instance. For instance 11,
	 * result 4 (at the base) beats result 3 (10 minutes earlier). For instance 12, result 7 (at
	 * the base) beats result 6 (−1440 minutes) and result 5 (−2880 minutes).
	 */
	public List<Result> getLastByTestInstanceIds(int... ids) {

		List<Result> res = new ArrayList<>();

		for (int i = 0; i < ids.length; i++) {
			int testInstanceId = ids[i];

			for (ResultBuilder r : all) {

				if (Arrays.asList(3L, 5L, 6L).contains(r.getId()))
					continue;

				if (r.getTestInstanceId() == testInstanceId)
					res.add(r.create());
			}
		}
		return res;
	}

	/**
	 * Empty body, so no extra-id comparison happens for results.
	 */
	@Override
	public void assertSameExtraIds(Result actual, Result expected) {

	}

	@Override
	public void assertSameDetails(Result actual, Result expected) {
		assertThat("timestamp differs", actual.getCreated(), is(equalTo(expected.getCreated())));
		assertThat("expire differs", actual.getExpire(), is(equalTo(expected.getExpire())));
		assertThat(actual.getLogFile(), is(equalTo(expected.getLogFile())));
		assertThat(actual.getLogUrl(), is(equalTo(expected.getLogUrl())));
		assertThat(actual.getSummary(), is(equalTo(expected.getSummary())));
		assertThat(actual.getTestInstanceId(), is(equalTo(expected.getTestInstanceId())));
		// Fails unless both sub-result values are null or both are non-null, so the branch below
		// only needs to test actual.
		assertThat("sub results differ", actual.getResults() == null, is(expected.getResults() == null));  //one of both null?
		if (actual.getResults() != null) //other is also not null (due to above check)
		{
			try {
				// Each side is written to JSON and read back as an ObjectNode, so the comparison
				// works on JSON trees. A Long 1 and an Integer 1 both become the JSON number 1,
				// and the order of keys does not matter.
				final String actualJsonSubResultString = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(actual.getResults());
				final String expectedJsonSubResultString = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(expected.getResults());

				ObjectNode actualJsonSubResultObjectNode =  MAPPER.readValue(actualJsonSubResultString, ObjectNode.class);
				ObjectNode expectedJsonSubResultObjectNode = MAPPER.readValue(expectedJsonSubResultString, ObjectNode.class);

				//the following should use equals on JsonNode validated ObjectNode's
				assertThat("sub results differ",
						actualJsonSubResultObjectNode,
						is(equalTo(expectedJsonSubResultObjectNode)));
			} catch (Exception e) {
				// Any serialization or parsing failure is turned into an AssertionError so the
				// test fails rather than erroring out.
				throw new AssertionError("Unexpected: Json error while asserting equality of sub results  (bug in ResultTestcollection.assertSameDetails?)", e);
			}
		}
		// Task ids are compared only when they were stored in the fixtures.
		if (linkTasks) {
			assertThat("taskid differs", actual.getTaskId(), is(equalTo(expected.getTaskId())));
		}
		assertThat(actual.getClassName(), is(equalTo(expected.getClassName())));
	}

	/**
	 * Empty body, so no search-link check happens for results.
	 */
	@Override
	public void assertSearchLinks(Result actual) {
	}
}
