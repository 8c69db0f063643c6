/*
 * Integration tests for the test-instance statistics REST resource, run over HTTP against the
 * application that the class rule starts with a testing configuration. Class setup installs a
 * controllable test clock and recreates the database, then builds the collections that supply the
 * expected records. Each test sets a clock offset. It then looks up one record by id, searches
 * with query parameters, or PUTs a nextRun patch, and compares the JSON it gets back with the
 * expected records. The clock provider and the collections are static and shared by all tests,
 * while the HTTP client is created before each test and closed after it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;

/**
 * Test TestInstanceStatisticss resource.
 *
 */
public class TestInstanceStatisticsIntegrationTest {
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
	    new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class,"../fedmon-webapi-service-TESTING.yml");

    protected static TestbedTestCollection testbedTestCollection;
    protected static TestInstancesTestCollection testInstancesTestCollection;
    /**
     * Supplies the expected statistics records used in every test, plus the lookup-by-id and
     * comparison helpers that checkSearch and checkLookup rely on.
     */
    protected static TestInstancesStatisticsTestCollection testInstancesStatisticsTestCollection;
    protected static TestDefinitionsTestCollection testDefinitionsTestCollection;
    protected static FrequencyTestCollection frequencyTestCollection;
    protected static UserTestCollection userTestCollection;

    /**
     * A fresh client for each test, built in beforeMethod and closed in afterMethod; the do*
     * methods assert that it is non-null.
     */
    protected JerseyClient client;
    /**
     * Shared by all tests through the global Clock. Each test sets its own offset from the real
     * time, and beforeMethod resets it to 0.
     */
    protected static Clock.DefaultTestTimeProvider timeProvider;

    /**
     * Delegates to the overload that takes the rule, using this class's own rule.
     */
    @BeforeClass
    public static void setUp() throws Exception {
	setUp(RULE);
    }

    /**
     * The order is fixed: the test clock is installed first, then the database is recreated
     * through the rule's configuration, and only then are the collections built. The rule is taken
     * as a parameter so the same setup can run against another application rule.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
	timeProvider = new Clock.DefaultTestTimeProvider();
	// Installs the provider globally so that Clock.nowTimestamp and Clock.currentTimeMillis, both
	// used below, follow its offset; tearDown undoes this.
	Clock.set(timeProvider);

	// first recreate the DB
	assert RULE != null;
	// Opens a database handle from the running rule. It is closed as soon as the recreation
	// finishes, so no connection stays open across tests.
	FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
	testPostgresDB.recreateDB();
	testPostgresDB.close();

	// then create the test collections
	testInstancesTestCollection = new TestInstancesTestCollection();
	testInstancesStatisticsTestCollection = new TestInstancesStatisticsTestCollection();
	testDefinitionsTestCollection = new TestDefinitionsTestCollection();
	frequencyTestCollection = new FrequencyTestCollection();
	testbedTestCollection = new TestbedTestCollection();
	userTestCollection = new UserTestCollection();
    }

    @AfterClass
    public static void tearDown() throws Exception {
	// Restores the default clock so the test time provider does not leak into later test classes.
	Clock.reset();
    }

    @Before
    public void beforeMethod() throws Exception {
	// The clock offset is reset to 0 so that a test which sets no offset of its own runs at real
	// time rather than at whatever the previous test left behind.
	client = new JerseyClientBuilder().build();
	assert (client != null);
	timeProvider.setNowOffsetMinutes(0);
    }

    @After
    public void afterMethod() throws Exception {
	// Guards against the case where beforeMethod failed before a client was built.
	if (client != null)
	    client.close();
    }

    /**
     * Sends the search and asserts on the result. The arguments are passed straight through to
     * doSearch, and a null argument means that filter is not sent at all.
     */
    public void testSearch(List<TestInstanceStatistics> expected,
			   String versionNameArgString,
			   String testInstanceNameArgString,
			   String testDefinitionNameArgString,
			   String testInstanceIdArgString,
			   String testbedCategoryArgString,
			   String testbedGeniNameArgString,
			   String testbedNameArgString,
			   String testbedUrnArgString,
			   Boolean nextRunArg,
			   Boolean hasActiveTasksArg,
			   Boolean enabledArg,
			   Boolean disabledArg) throws Exception {
	List<TestInstanceStatistics> actual = doSearch(versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
	checkSearch(expected, actual);
    }

    /**
     * Builds the query by adding one parameter for each non-null argument. An empty string is
     * still sent as a parameter; search2 expects every record in that case. The wire names differ
     * from the Java names, for example the test instance name goes out as "testname" and the GENI
     * name as "geni_testbed". A comma-separated list is sent as a single value. Boolean arguments
     * are sent as their string form, "true" or "false".
     */
    public List<TestInstanceStatistics> doSearch(String versionNameArgString,
						 String testInstanceNameArgString,
						 String testDefinitionNameArgString,
						 String testInstanceIdArgString,
						 String testbedCategoryArgString,
						 String testbedGeniNameArgString,
						 String testbedNameArgString,
						 String testbedUrnArgString,
						 Boolean nextRunArg,
						 Boolean hasActiveTasksArg,
						 Boolean enabledArg,
						 Boolean disabledArg) throws Exception {
	assert (client != null);
	// The port comes from the rule, so the tests follow whatever port the application bound at
	// start-up.
	JerseyWebTarget query = client.target(
		String.format("http://localhost:%d/testinstancestatistics/", RULE.getLocalPort()));
	if (versionNameArgString!=null)
	    query = query.queryParam("testversionname", versionNameArgString);
	if (testInstanceNameArgString!=null)
	    query = query.queryParam("testname", testInstanceNameArgString);
	if (testDefinitionNameArgString!=null)
	    query = query.queryParam("testdefinitionname", testDefinitionNameArgString);
	if (testInstanceIdArgString!=null)
	    query = query.queryParam("testinstanceid", testInstanceIdArgString);
	if (testbedCategoryArgString!=null)
	    query = query.queryParam("testbedcategory", testbedCategoryArgString);
	if (testbedGeniNameArgString!=null)
	    query = query.queryParam("geni_testbed", testbedGeniNameArgString);
	if (testbedUrnArgString!=null)
	    query = query.queryParam("testbed_urn", testbedUrnArgString);
	if (testbedNameArgString!=null)
	    query = query.queryParam("testbed", testbedNameArgString);
	if (nextRunArg!=null)
	    query = query.queryParam("nextrun", nextRunArg);
	if (hasActiveTasksArg!=null)
	    query = query.queryParam("activeTasks", hasActiveTasksArg);
	if (enabledArg!=null)
	    query = query.queryParam("enabled", enabledArg);
	if (disabledArg!=null)
	    query = query.queryParam("disabled", disabledArg);


	// Logs the full encoded URI so that a failing search can be replayed by hand.
	System.out.println("Searching with URI " + query.getUri().toASCIIString());
	// The anonymous GenericType subclass keeps the List element type at run time, so the JSON
	// array is deserialized into TestInstanceStatistics objects and not into maps.
	List<TestInstanceStatistics> actual =
		query.request().get(new GenericType<List<TestInstanceStatistics>>() {});
	// Logs only the instance ids, which are enough to see which filter matched what.
	System.out.println("Got " + actual.size() +
		" testInstanceStatistics. Id's: " +
		actual.stream().map(TestInstanceStatistics::getTestInstanceId).collect(Collectors.toList()));
	return actual;
    }

    /**
     * Compares the results without regard to order. The sizes must match first, then each expected
     * record is looked up in the actual list by its test instance id and compared with the FULL
     * and ID_AND_REFS_ONLY precisions defined by CommonTest. For example, expected ids {9, 11}
     * against an actual list [11, 9] passes.
     */
    public void checkSearch(List<TestInstanceStatistics> expected, List<TestInstanceStatistics> actual) {
	assertThat(actual, Matchers.hasSize(expected.size()));
	for (TestInstanceStatistics ex : expected) {
	    TestInstanceStatistics ac =
		    testInstancesStatisticsTestCollection.searchListByTestInstanceId(actual, ex.getTestInstanceId());
	    // Gives a message naming the missing id, because assertSame below would fail less clearly
	    // on a null.
	    assertThat("Expected id "+ex.getTestInstanceId()+" not found in result", ac, Matchers.is(Matchers.notNullValue()));


	    testInstancesStatisticsTestCollection.assertSame(ac, ex, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.ID_AND_REFS_ONLY);

	    // The expected records carry ids while the server returns URIs, so only the presence of a
	    // URI is checked. When an active task id is expected, an active task URI must be present,
	    // and likewise a result URI for the "any" and "anyButCancelled" last-result entries.
	    if (ex.getActiveTaskId()!=null)
		assertThat(ac.getActiveTaskUri(), Matchers.is(Matchers.notNullValue()));
	    if (ex.getLastResultInfo("any") !=null)
		assertThat(ac.getLastResultInfo("any").getResultUri(), Matchers.is(Matchers.notNullValue()));
	    if (ex.getLastResultInfo("anyButCancelled") !=null)
		assertThat(ac.getLastResultInfo("anyButCancelled").getResultUri(), Matchers.is(Matchers.notNullValue()));
	}
    }


    /**
     * Runs a GET for one id and applies the same per-record checks that checkSearch uses.
     */
    public void testLookup(TestInstanceStatistics expected, int id) throws Exception {
	TestInstanceStatistics actual = doLookup(id);
	checkLookup(expected, actual);
    }

    /**
     * The id is joined into the format string before formatting, so only the port goes through %d.
     * The response body is read as a single record.
     */
    public TestInstanceStatistics doLookup(int id) throws Exception {
	assert (client != null);
	JerseyWebTarget query = client.target(
		String.format("http://localhost:%d/testinstancestatistics/" + id, RULE.getLocalPort()));
	TestInstanceStatistics actual =
		query.request().get(TestInstanceStatistics.class);
	System.out.println("Got result TestInstance: " + actual);
	return actual;
    }

    /**
     * Performs the same assertions as the loop body in checkSearch, for one record that is already
     * in hand.
     */
    public void checkLookup(TestInstanceStatistics expected, TestInstanceStatistics actual) {
	testInstancesStatisticsTestCollection.assertSame(actual, expected, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.ID_AND_REFS_ONLY);

	if (expected.getActiveTaskId()!=null)
	    assertThat(actual.getActiveTaskUri(), Matchers.is(Matchers.notNullValue()));
	if (expected.getLastResultInfo("any") !=null)
	    assertThat(actual.getLastResultInfo("any").getResultUri(), Matchers.is(Matchers.notNullValue()));
	if (expected.getLastResultInfo("anyButCancelled") !=null)
	    assertThat(actual.getLastResultInfo("anyButCancelled").getResultUri(), Matchers.is(Matchers.notNullValue()));
    }

    /**
     * Sends a PUT whose body is a record built with only nextRun set, and returns the record that
     * the server sends back.
     */
    public TestInstanceStatistics doUpdateNextRun(int id, Timestamp nextRun) throws Exception {
	assert (client != null);
	JerseyWebTarget query = client.target(
		String.format("http://localhost:%d/testinstancestatistics/" + id, RULE.getLocalPort()));
	TestInstanceStatistics patch = (new TestInstanceStatisticsBuilder()).setNextRun(nextRun).create();
	TestInstanceStatistics actual =
		query.request().put(Entity.entity(patch, MediaType.APPLICATION_JSON_TYPE), TestInstanceStatistics.class);
	System.out.println("Got result TestInstance: " + actual);
	return actual;
    }

    /**
     * The expected record is the target with only nextRun replaced. Both the PUT response and a
     * fresh GET of the same id are checked, so the test confirms the change was stored and not
     * just echoed back.
     */
    public void testUpdateRunNext(TestInstanceStatistics target, Timestamp nextRun) throws Exception {
	TestInstanceStatisticsBuilder expected = new TestInstanceStatisticsBuilder(target);
	expected.setNextRun(nextRun);

	TestInstanceStatistics patchRes = doUpdateNextRun(target.getTestInstanceId(), nextRun);
	// create() is called again for the lookup below, giving a separate expected object for each
	// check.
	checkLookup(expected.create(), patchRes);

	testLookup(expected.create(), target.getTestInstanceId());
    }


    /**
     * Sets nextRun to a time seven minutes before real time, then puts back the original nextRun.
     * The database is recreated only once per class, so the second call restores the record that
     * later tests compare against.
     */
    @Test
    public void testUpdateRunNext0() throws Exception {
	TestInstanceStatistics target = testInstancesStatisticsTestCollection.getByIndex(0);

	timeProvider.setNowOffsetMinutes(-7);
	Timestamp nextRun = Clock.nowTimestamp();

	testUpdateRunNext(target, nextRun);
	testUpdateRunNext(target, target.getNextRun());
    }

    /**
     * The clock is moved after nextRun was captured, so the update runs with a current time that
     * differs from the stored nextRun.
     */
    @Test
    public void testUpdateRunNext1() throws Exception {
	TestInstanceStatistics target = testInstancesStatisticsTestCollection.getByIndex(0);

	timeProvider.setNowOffsetMinutes(-7);
	Timestamp nextRun = Clock.nowTimestamp();

	timeProvider.relativeNowOffsetMinutes(1);

	testUpdateRunNext(target, nextRun);
	testUpdateRunNext(target, target.getNextRun());
    }

    /**
     * Same as testUpdateRunNext1 but the clock moves the other way after nextRun is captured.
     */
    @Test
    public void testUpdateRunNext2() throws Exception {
	TestInstanceStatistics target = testInstancesStatisticsTestCollection.getByIndex(0);

	timeProvider.setNowOffsetMinutes(-7);
	Timestamp nextRun = Clock.nowTimestamp();

	timeProvider.relativeNowOffsetMinutes(-1);

	testUpdateRunNext(target, nextRun);
	testUpdateRunNext(target, target.getNextRun());
    }

    @Test
    public void testUpdateRunNext3() throws Exception {
	TestInstanceStatistics target = testInstancesStatisticsTestCollection.getByIndex(0);

	timeProvider.setNowOffsetMinutes(-7);
	// This gives the offset time plus five days: 5*24*60*60*1000 = 432,000,000 ms. The L suffix
	// makes the product a long before it is added to the millisecond time.
	Timestamp nextRun = new Timestamp(Clock.currentTimeMillis()+(5*24*60*60*1000L));

	testUpdateRunNext(target, nextRun);
	testUpdateRunNext(target, target.getNextRun());
    }






    /**
     * At an offset of -7 minutes the stored record, active task included, is expected unchanged.
     */
    @Test
    public void lookup0() throws Exception {
	TestInstanceStatistics expected = testInstancesStatisticsTestCollection.getByIndex(0);

	timeProvider.setNowOffsetMinutes(-7);

	testLookup(expected, expected.getTestInstanceId());
    }

    /**
     * At +20 minutes, 27 minutes later than the -7 used by lookup0, the same record is expected
     * with its active task gone, so the service reports no active task at that time.
     */
    @Test
    public void lookup0expired() throws Exception {
	TestInstanceStatisticsBuilder expected = new TestInstanceStatisticsBuilder(testInstancesStatisticsTestCollection.getByIndex(0));
	// The cast picks the setActiveTask overload that takes a Long.
	expected.setActiveTask((Long)null);

	timeProvider.setNowOffsetMinutes(20);

	// The id is read from the builder, which was copied from the collection record.
	testLookup(expected.create(), expected.getTestInstanceId());
    }

    @Test
    public void lookup1() throws Exception {
	TestInstanceStatistics expected = testInstancesStatisticsTestCollection.getByIndex(1);

	timeProvider.setNowOffsetMinutes(-7);

	testLookup(expected, expected.getTestInstanceId());
    }

    /**
     * Same check as lookup0expired, for the record at index 1.
     */
    @Test
    public void lookup1expired() throws Exception {
	TestInstanceStatisticsBuilder expected = new TestInstanceStatisticsBuilder(testInstancesStatisticsTestCollection.getByIndex(1));
	expected.setActiveTask((Long)null);

	timeProvider.setNowOffsetMinutes(20);

	testLookup(expected.create(), expected.getTestInstanceId());
    }

    @Test
    public void lookup2() throws Exception {
	TestInstanceStatistics expected = testInstancesStatisticsTestCollection.getByIndex(2);

	timeProvider.setNowOffsetMinutes(-7);

	testLookup(expected, expected.getTestInstanceId());
    }

    @Test
    public void lookup3() throws Exception {
	TestInstanceStatistics expected = testInstancesStatisticsTestCollection.getByIndex(3);

	timeProvider.setNowOffsetMinutes(-7);

	testLookup(expected, expected.getTestInstanceId());
    }

    @Test
    public void lookup4() throws Exception {
	TestInstanceStatistics expected = testInstancesStatisticsTestCollection.getByIndex(4);

	timeProvider.setNowOffsetMinutes(-7);

	testLookup(expected, expected.getTestInstanceId());
    }

    @Test
    public void lookup5() throws Exception {
	TestInstanceStatistics expected = testInstancesStatisticsTestCollection.getByIndex(5);

	timeProvider.setNowOffsetMinutes(-7);

	testLookup(expected, expected.getTestInstanceId());
    }


    /**
     * With every argument null, no query parameter is sent and every record in the collection is
     * expected.
     */
    @Test
    public void search1() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = null;
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getAll();

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }


    /**
     * The first six filters are sent with empty values, and the full collection is still expected,
     * so an empty value must not narrow the result.
     */
    @Test
    public void search2() throws Exception {
	String versionNameArgString = "";
	String testInstanceNameArgString = "";
	String testDefinitionNameArgString = "";
	String testInstanceIdArgString = "";
	String testbedCategoryArgString = "";
	String testbedGeniNameArgString = "";
	String testbedNameArgString = null;
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getAll();

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }





    /**
     * A single id in the testinstanceid filter returns only that record.
     */
    @Test
    public void search3() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = "9";
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = null;
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(9);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * With "9,11", records 9 and 11 are both returned, so the values in one comma-separated
     * parameter act as alternatives.
     */
    @Test
    public void search4() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = "9,11";
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = null;
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(9, 11);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * Filtering by definition name alone matches three instances: 10, 12 and 13.
     */
    @Test
    public void search5() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = "anyGetVersion";
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = null;
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(10, 12, 13);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }


    /**
     * disabled=true with no enabled parameter returns only instance 11.
     */
    @Test
    public void search6() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = null;
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = true;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(11);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }







    /**
     * Filtering by testbed name "A" returns instances 9 and 12.
     */
    @Test
    public void search7() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = "A";
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(9, 12);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * Filtering by version name "test" returns instances 10 and 11.
     */
    @Test
    public void search8() throws Exception {
	String versionNameArgString = "test";
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = null;
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(10, 11);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * Filtering by testbed category "oneAndTwo" returns instances 9 to 12.
     */
    @Test
    public void search10() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = "oneAndTwo";
	String testbedGeniNameArgString = null;
	String testbedNameArgString = null;
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(9, 10, 11, 12);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * Filtering by GENI testbed name "ex-b" returns instances 10 and 11, the same set that
     * search16 gets from a single testbed URN.
     */
    @Test
    public void search11() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = "ex-b";
	String testbedNameArgString = null;
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(10, 11);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * nextrun=true at offset 0 returns instances 9 to 12. At that time the first two expected
     * records are shown without an active task, unlike the -7 minute tests.
     */
    @Test
    public void search12() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = null;
	String testbedUrnArgString = null;
	Boolean nextRunArg = true;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(0);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(9, 10, 11, 12);
	TestInstanceStatisticsBuilder mod;

	// The builder copies the record, and only the list entry is replaced, so the shared collection
	// record keeps its active task for other tests. This relies on the list returned by
	// getByTestInstanceIds accepting set.
	mod = new TestInstanceStatisticsBuilder(expected.get(0));
	mod.setActiveTask((Long)null);
	expected.set(0, mod.create());

	mod = new TestInstanceStatisticsBuilder(expected.get(1));
	mod.setActiveTask((Long)null);
	expected.set(1, mod.create());

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * Several different filters are combined and only instance 10 matches, so separate parameters
     * narrow each other. enabled=true together with disabled=false is sent alongside them.
     */
    @Test
    public void search13() throws Exception {
	String versionNameArgString = "prod,test";
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = "anyGetVersion";
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = "oneAndTwo";
	String testbedGeniNameArgString = "ex-b";
	String testbedNameArgString = "B";
	String testbedUrnArgString = null;
	Boolean nextRunArg = true;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = true;
	Boolean disabledArg = false;

	timeProvider.setNowOffsetMinutes(0);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(10);
	TestInstanceStatisticsBuilder mod;

	// At offset 0 the single expected record is also shown without an active task.
	mod = new TestInstanceStatisticsBuilder(expected.get(0));
	mod.setActiveTask((Long)null);
	expected.set(0, mod.create());

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * Every list covers all six instances, including both "all" and "ALL" among the categories.
     * Only nextrun=true narrows the result, so the expected set and the active-task changes are
     * the same as in search12.
     */
    @Test
    public void search14() throws Exception {
	String versionNameArgString = "prod,test";
	String testInstanceNameArgString = "pingA,pingB,getVersionA,getVersionB,getVersionC,pingC";
	String testDefinitionNameArgString = "anyGetVersion,ping";
	String testInstanceIdArgString = "9,10,11,12,13,14";
	String testbedCategoryArgString = "oneAndTwo,three,all,ALL";
	String testbedGeniNameArgString = "ex-b,ex-a,ex-c";
	String testbedNameArgString = "A,B,C";
	String testbedUrnArgString = null;
	Boolean nextRunArg = true;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(0);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(9, 10, 11, 12);
	TestInstanceStatisticsBuilder mod;

	mod = new TestInstanceStatisticsBuilder(expected.get(0));
	mod.setActiveTask((Long)null);
	expected.set(0, mod.create());

	mod = new TestInstanceStatisticsBuilder(expected.get(1));
	mod.setActiveTask((Long)null);
	expected.set(1, mod.create());

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * Uses the same lists as search14 without nextrun, category or GENI name, at -7 minutes. All
     * six instances, 9 to 14, come back unchanged.
     */
    @Test
    public void search15() throws Exception {
	String versionNameArgString = "prod,test";
	String testInstanceNameArgString = "pingA,pingB,getVersionA,getVersionB,getVersionC,pingC";
	String testDefinitionNameArgString = "anyGetVersion,ping";
	String testInstanceIdArgString = "9,10,11,12,13,14";
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = "A,B,C";
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(9, 10, 11, 12, 13, 14);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * Filtering by one testbed URN returns instances 10 and 11.
     */
    @Test
    public void search16() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = null;
	String testbedUrnArgString = "urn:publicid:IDN+b.example.com+authority+cm";
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(10,11);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * Two comma-separated URNs return instances 9 to 12.
     */
    @Test
    public void search17() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = null;
	String testbedUrnArgString = "urn:publicid:IDN+b.example.com+authority+cm,urn:publicid:IDN+a.example.com+authority+cm";
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = null;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(9, 10, 11, 12);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * activeTasks=true at -7 minutes returns instances 9 and 10.
     */
    @Test
    public void search18() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = null;
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = true;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(9, 10);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }

    /**
     * activeTasks=false returns instances 11 to 14. Together with search18 this covers ids 9 to 14
     * with no overlap.
     */
    @Test
    public void search19() throws Exception {
	String versionNameArgString = null;
	String testInstanceNameArgString = null;
	String testDefinitionNameArgString = null;
	String testInstanceIdArgString = null;
	String testbedCategoryArgString = null;
	String testbedGeniNameArgString = null;
	String testbedNameArgString = null;
	String testbedUrnArgString = null;
	Boolean nextRunArg = null;
	Boolean hasActiveTasksArg = false;
	Boolean enabledArg = null;
	Boolean disabledArg = null;

	timeProvider.setNowOffsetMinutes(-7);

	List<TestInstanceStatistics> expected = testInstancesStatisticsTestCollection.getByTestInstanceIds(11, 12, 13, 14);

	testSearch(expected, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString,
		testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString,
		testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
    }



}
