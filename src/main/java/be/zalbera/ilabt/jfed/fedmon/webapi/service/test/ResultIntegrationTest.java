/*
 * Runs integration tests against the web API's result endpoint. A Dropwizard rule starts the
 * service in-process on a port it picks, and class setup recreates a PostgreSQL test database
 * once. Setup also installs a test clock and builds static testbed, test-instance and result
 * collections that every test reads as its expected data. Each test gets a fresh Jersey client.
 * Lookups call /result/{id} and searches call /result/ with optional query parameters, and the
 * returned Result objects are matched against the expected ones by id and by content. One test
 * checks that an illegal summary value yields HTTP 400 with an explanatory response body.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.GenericType;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

/**
 * Every test here issues only GET requests and reads the shared static data that setUp builds once
 * for the class; the only per-test state is the client field.
 */
public class ResultIntegrationTest {

	/**
	 * Starts the application once for the whole class from the TESTING YAML path, which is
	 * resolved relative to the working directory, and stops it after the last test. getLocalPort
	 * gives the port that each request URL is built from. The raw Class cast lets the application
	 * class be passed to a rule typed on the configuration class.
	 */
	@ClassRule
	public final static DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
		new DropwizardAppRule<>(
			 (Class) FedmonWebApiServiceApplication.class,
			 "../fedmon-webapi-service-TESTING.yml"
		);


	/**
	 * Expected data shared by all tests. It is assigned once in setUp, and this class only reads
	 * it afterwards, so a change made by one test would be seen by every later test.
	 */
	protected static ResultTestCollection resultTestCollection;
	/**
	 * Static so the static setUp builds it once per class rather than once per test.
	 */
	protected static TestbedTestCollection testbedTestCollection;
	protected static TestInstancesTestCollection testInstancesTestCollection;


	/**
	 * Per-test HTTP client, created in beforeMethod and closed and cleared in afterMethod.
	 * doSearch and doLookup require it to be non-null.
	 */
	protected JerseyClient client;


	@BeforeClass
	public static void setUp() throws Exception {
		// Delegates to the overload with this class's rule. A class rule wraps the @BeforeClass
		// methods, so the application is already running and its configuration and port are
		// available here.
		setUp(RULE);
	}

	/**
	 * Takes the rule as an argument, so any caller holding a started rule can prepare the same
	 * state. Order matters here: the clock is replaced before any data is built, and the database
	 * is recreated and its helper closed before the collections are constructed. The result
	 * collection is built last, after the testbed and test-instance collections.
	 */
	public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
		// Installs a test time provider for the whole class; tearDown undoes it with Clock.reset.
		Clock.set(new Clock.DefaultTestTimeProvider());

		// Checked only when the JVM runs with assertions enabled; otherwise this line has no
		// effect.
		assert RULE != null;
		FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
		// Recreating the database gives every run the same starting state. The helper is closed
		// right after, because nothing below receives it.
		testPostgresDB.recreateDB();
		testPostgresDB.close();

		testbedTestCollection = new TestbedTestCollection();
		testInstancesTestCollection = new TestInstancesTestCollection();

		//check DB and fill with resource 1-to-1 mapping
		resultTestCollection = new ResultTestCollection(false); //one big DB filler for all tests!
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Paired with Clock.set in setUp; it runs once, after every test of the class has
		// finished.
		Clock.reset();
	}

	@Before
	public void beforeMethod() throws Exception {
		// A new client per test keeps connections and client state from carrying over between
		// tests.
		client = (new JerseyClientBuilder())
			.build();
		// Checked only when assertions are enabled.
		assert client != null;
	}

	@After
	public void afterMethod() throws Exception {
		// The null check covers a beforeMethod that failed before assigning the client. Clearing
		// the field means a later call made without beforeMethod stops at the assert rather than
		// using a closed client.
		if (client != null) {
			client.close();
			client = null;
		}
	}


	/**
	 * Fetches results with doSearch and verifies them with checkSearch. Any String or Boolean
	 * filter left null is omitted from the request, so a test passes null for every filter it does
	 * not exercise. embed is a primitive flag and is sent only when true.
	 */
	public void testSearch(List<Result> expected,
	                       String lastArg,
	                       String versionNameArgString,
	                       String testInstanceNameArgString,
	                       String testDefinitionNameArgString,
	                       String testInstanceIdArgString,
	                       String testbedCategoryArgString,
	                       String testbedGeniNameArgString,
	                       String testbedNameArgString,
	                       String testbedUrnArgString,
	                       String summaryArgString,
	                       Boolean enabledArg,
	                       Boolean disabledArg,
	                       Boolean expiredArg,
	                       Boolean cancelledExcludedArg,
	                       Boolean cancelledIncludedArg,
	                       Date from,
	                       Date till,
	                       boolean embed
	) throws Exception {

		List<Result> actual = doSearch(lastArg, versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString, testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedNameArgString, testbedUrnArgString, summaryArgString, enabledArg, disabledArg, expiredArg, cancelledExcludedArg, cancelledIncludedArg, from, till, embed);

		// Fails through Hamcrest assertions on a mismatch. An exception thrown by doSearch, such
		// as one for an error status, propagates unchanged before any check runs.
		checkSearch(expected, actual, embed);
	}

	/**
	 * Builds the request URL from the rule's port and adds one query parameter per non-null
	 * argument. The parameter names differ from the Java argument names: testInstanceNameArgString
	 * becomes testname, testbedGeniNameArgString becomes geni_testbed and versionNameArgString
	 * becomes testversionname. Parameter order in the URL does not follow argument order; for
	 * example testbed_urn is added before testbed.
	 */
	public List<Result> doSearch(String lastArg,
	                             String versionNameArgString,
	                             String testInstanceNameArgString,
	                             String testDefinitionNameArgString,
	                             String testInstanceIdArgString,
	                             String testbedCategoryArgString,
	                             String testbedGeniNameArgString,
	                             String testbedNameArgString,
	                             String testbedUrnArgString,
	                             String summaryArgString,
	                             Boolean enabledArg,
	                             Boolean disabledArg,
	                             Boolean expiredArg,
	                             Boolean cancelledExcludedArg,
	                             Boolean cancelledIncludedArg,
	                             Date from,
	                             Date till,
	                             boolean embed
	) throws Exception {
		// Requires beforeMethod to have run. With assertions disabled, a null client throws a
		// NullPointerException on the next statement instead.
		assert client != null;

		// The trailing slash is part of the search path; a lookup appends the id after it instead.
		JerseyWebTarget query = client.target(
			String.format("http://localhost:%d/result/", RULE.getLocalPort())
		);
		// An empty string still adds the parameter, giving last= with no value, while null leaves
		// it out entirely. The tests depend on this difference.
		if (lastArg != null)
			query = query.queryParam("last", lastArg);
		if (versionNameArgString != null)
			query = query.queryParam("testversionname", versionNameArgString);
		if (testInstanceNameArgString != null)
			query = query.queryParam("testname", testInstanceNameArgString);
		if (testDefinitionNameArgString != null)
			query = query.queryParam("testdefinitionname", testDefinitionNameArgString);
		// Several ids travel as one comma-separated value, for example 9,11 in search4, not as
		// repeated parameters. The other list filters follow the same convention.
		if (testInstanceIdArgString != null)
			query = query.queryParam("testinstanceid", testInstanceIdArgString);
		if (testbedCategoryArgString != null)
			query = query.queryParam("testbedcategory", testbedCategoryArgString);
		if (testbedGeniNameArgString != null)
			query = query.queryParam("geni_testbed", testbedGeniNameArgString);
		if (testbedUrnArgString != null)
			query = query.queryParam("testbed_urn", testbedUrnArgString);
		if (testbedNameArgString != null)
			query = query.queryParam("testbed", testbedNameArgString);
		if (summaryArgString != null)
			query = query.queryParam("summary", summaryArgString);

		// Boolean filters are sent through their string form, so true gives enabled=true and false
		// gives enabled=false. Only null omits the filter, which is why these arguments are
		// Boolean objects rather than primitives.
		if (enabledArg != null)
			query = query.queryParam("enabled", enabledArg);

		if (disabledArg != null)
			query = query.queryParam("disabled", disabledArg);

		if (expiredArg != null)
			query = query.queryParam("expired", expiredArg);

		// The two cancellation flags are independent parameters. search17 sets only the excluded
		// one.
		if (cancelledExcludedArg != null)
			query = query.queryParam("cancelled_excluded", cancelledExcludedArg);
		if (cancelledIncludedArg != null)
			query = query.queryParam("cancelled_included", cancelledIncludedArg);

		// No test in this class sets from or till, so these two branches are not exercised here.
		if (from != null)
			query = query.queryParam("from", from);
		if (till != null)
			query = query.queryParam("till", till);

		// When embed is false no parameter is added at all, so embed=false is never sent.
		if (embed) {
			query = query.queryParam("embed", embed);
		}

		// The anonymous GenericType subclass keeps the List<Result> type at runtime, so the JSON
		// array can be read into Result objects. On a non-2xx status, get throws a
		// WebApplicationException subclass instead of returning, for example BadRequestException
		// for 400.
		List<Result> actual = query
			.request()
			.get(new GenericType<List<Result>>() {
			});
		// Logs the returned ids to standard output to help diagnose a failing test.
		System.out.println("Got " + actual.size() + " results. Id's: " + actual.stream().map(PrimaryIdObject::getId).collect(Collectors.toList()));
		// The first result is printed only when one exists, because get(0) on an empty list would
		// throw IndexOutOfBoundsException.
		if (!actual.isEmpty())
			System.out.println("First result: "+actual.get(0));

		return actual;
	}

	/**
	 * Compares the two lists as sets keyed by id, ignoring order: the sizes must match first, then
	 * every expected id must be present in actual with matching content. With distinct expected
	 * ids, equal sizes plus every id found means actual holds exactly those ids. For example,
	 * expected 1,2,4,7 against actual 7,4,2,1 passes, while actual 1,2,4 fails on the size check.
	 */
	public void checkSearch(List<Result> expected,
	                        List<Result> actual,
	                        boolean embed
	) {
		// The message lists both id lists, so a failure shows which ids are extra or missing
		// without a rerun.
		assertThat("size differs. actual=" + actual.stream().map(PrimaryIdObject::getId).collect(Collectors.toList()) + " expected=" + expected.stream().map(PrimaryIdObject::getId).collect(Collectors.toList()),
		           actual, hasSize(expected.size()));
		for (Result ex : expected) {
			// The search runs over the server's response. The next assertion treats a null return
			// as the expected id being absent.
			Result ac = resultTestCollection.searchListById(actual, ex.getId());
			assertThat("Expected id " + ex.getId() + " not found in result. actual=" + actual.stream().map(PrimaryIdObject::getId).collect(Collectors.toList()) + " expected=" + expected.stream().map(PrimaryIdObject::getId).collect(Collectors.toList()),
			           ac, is(notNullValue()));
			// Takes the actual result first and the expected one second, which is the reverse of
			// checkSearch's own parameter order.
			resultTestCollection.assertSameAndExpectActualHasUri(ac, ex);

			// The embed check applies only to expected results that have a test instance id. For
			// those, the matching actual result, read through a ResultBuilder, must carry an
			// embedded test instance.
			if (embed && ex.getTestInstanceId() != null) {
				ResultBuilder exb = new ResultBuilder(ex);
				ResultBuilder acb = new ResultBuilder(ac);
				assertThat(acb.getTestInstance(), is(notNullValue()));
				//TODO: what if getTestInstance() returns null? Is that allowed?
			}
		}
	}

	/**
	 * Lookup without embedding; delegates with embed set to false.
	 */
	public void testLookup(Result expected, long id) throws Exception {
		testLookup(expected, id, false);
	}

	/**
	 * Fetches one result by id and checks it. Callers in this class pass the id of the expected
	 * entry itself.
	 */
	public void testLookup(Result expected, long id, boolean embed) throws Exception {
		Result actual = doLookup(id, embed);
		checkLookup(expected, actual, embed);
	}

	public Result doLookup(long id, boolean embed) throws Exception {
		assert client != null;

		JerseyWebTarget query = client.target(
			String.format("http://localhost:%d/result/" + id, RULE.getLocalPort())
		);
		// As in doSearch, the embed parameter is added only when the flag is true.
		if (embed) {
			query = query.queryParam("embed", embed);
		}
		// Reads a single JSON object into a Result. A non-2xx status throws from get rather than
		// returning null.
		Result actual = query
			.request()
			.get(Result.class);

		System.out.println("Got result result: " + actual);

		return actual;
	}

	/**
	 * Applies the same content check as checkSearch to a single result. No id search is needed
	 * here, because the request already targeted that id.
	 */
	public void checkLookup(Result expected, Result actual, boolean embed) {
		resultTestCollection.assertSameAndExpectActualHasUri(actual, expected);


		// Asserts an embedded test instance only when the expected result has a test instance id.
		// The check uses the actual result alone.
		if (embed && expected.getTestInstanceId() != null) {
			ResultBuilder acb = new ResultBuilder(actual);
			assertThat(acb.getTestInstance(), is(notNullValue()));
			//TODO: what if getTestInstance() returns null? Is that allowed?
		}
	}


	@Test
	public void lookup0() throws Exception {
		// The id is read from the expected entry rather than written as a constant, so the test
		// follows whatever id that entry holds.
		Result expected = resultTestCollection.getByIndex(0);
		testLookup(expected, expected.getId());
	}

	@Test
	public void lookup0Embed() throws Exception {
		Result expected = resultTestCollection.getByIndex(0);
		// Same entry as lookup0 but with embed on, so the check also requires an embedded test
		// instance whenever the entry has a test instance id.
		testLookup(expected, expected.getId(), true);
	}

	@Test
	public void lookup1() throws Exception {
		// lookup1 to lookup6 repeat lookup0 without embedding. Each one assumes the result
		// collection has an entry at its index.
		Result expected = resultTestCollection.getByIndex(1);
		testLookup(expected, expected.getId());
	}

	@Test
	public void lookup2() throws Exception {
		Result expected = resultTestCollection.getByIndex(2);
		testLookup(expected, expected.getId());
	}

	@Test
	public void lookup3() throws Exception {
		Result expected = resultTestCollection.getByIndex(3);
		testLookup(expected, expected.getId());
	}

	@Test
	public void lookup4() throws Exception {
		Result expected = resultTestCollection.getByIndex(4);
		testLookup(expected, expected.getId());
	}

	@Test
	public void lookup5() throws Exception {
		Result expected = resultTestCollection.getByIndex(5);
		testLookup(expected, expected.getId());
	}

	@Test
	public void lookup6() throws Exception {
		Result expected = resultTestCollection.getByIndex(6);
		testLookup(expected, expected.getId());
	}

	@Test
	public void search1() throws Exception {
		// Every filter except last is null, so only last, with an empty value, reaches the server.
		// The expected ids come from the shared collection.
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = null;
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getByIds(
			//one first succesfull, one last success, one second success
			1L, 2L, 4L, 7L
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	@Test
	public void search2() throws Exception {
		// Six string filters are empty strings rather than null, so doSearch sends each one as a
		// parameter with no value. The expected list equals search1's, so the test requires empty
		// filters not to narrow the result.
		String versionNameArgString = "";
		String testInstanceNameArgString = "";
		String testDefinitionNameArgString = "";
		String testInstanceIdArgString = "";
		String testbedCategoryArgString = "";
		String testbedGeniNameArgString = "";
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getByIds(
			//one first succesfull, one last success, one second success
			1L, 2L, 4L, 7L
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//in principle all search() test cases that are not lastArg= or lastArg=true are technically right, but more difficult to test... so check only a minimum...

	//last fixed ti in this test
	@Test
	public void search3() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		// A single test instance id. Expected comes from getByTestInstanceIds rather than the
		// getLast variant that the other filtered searches use.
		String testInstanceIdArgString = "9";
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getByTestInstanceIds(9);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//last test instances in next test
	@Test
	public void search4() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		// Two ids in one comma-separated value. Expected comes from getLastByTestInstanceIds for
		// instances 9 and 11.
		String testInstanceIdArgString = "9,11";
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			9, 11
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//last test instances
	@Test
	public void search5() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		// Sent as testdefinitionname=anyGetVersion. Against search12's unfiltered set of 9 to 13,
		// instances 10, 12 and 13 remain and 9 and 11 are dropped.
		String testDefinitionNameArgString = "anyGetVersion";
		String testInstanceIdArgString = null;
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			10, 12, 13
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//last, disabled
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
		Boolean enabledArg = null;
		// Sent as disabled=true. Of search12's set of 9 to 13 only instance 11 remains, so the
		// data must hold instance 11 as the single disabled instance among those.
		Boolean disabledArg = true;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			11
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//last, testbed
	@Test
	public void search7() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = null;
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		// Sent as testbed=A. Of search12's set only instances 9 and 12 remain.
		String testbedNameArgString = "A";
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			9, 12
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//last, version
	@Test
	public void search8() throws Exception {
		// Sent as testversionname=test. Of search12's set only instances 10 and 11 remain.
		String versionNameArgString = "test";
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = null;
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			10, 11
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	@Test
	public void search8embed() throws Exception {
		// Same filters and expected list as search8, but embed is true. checkSearch therefore also
		// requires each returned result that has a test instance id to carry an embedded test
		// instance.
		String versionNameArgString = "test";
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = null;
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			10, 11
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           true);
	}

	//last, category
	@Test
	public void search10() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = null;
		// Sent as testbedcategory=oneAndTwo. Every instance of search12's set except 13 remains.
		String testbedCategoryArgString = "oneAndTwo";
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			9, 10, 11, 12
			//not 13 => belongs to 3th testbed
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//last, genitestbed
	@Test
	public void search11() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = null;
		String testbedCategoryArgString = null;
		// Sent as geni_testbed=ex-b. The expected 10 and 11 are the same instances that the URN
		// filter in search15 expects.
		String testbedGeniNameArgString = "ex-b";
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			10, 11
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//last, no filters
	@Test
	public void search12() throws Exception {
		// The unfiltered baseline that the other last searches narrow. With only last sent, the
		// expected instances are 9 to 13.
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = null;
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			9, 10, 11, 12, 13
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//last testdefinitionname
	@Test
	public void search13() throws Exception {
		// Combines several filters, and only instance 10 satisfies all of them together. Instance
		// 11 passes version test (search8), GENI name ex-b (search11) and category oneAndTwo
		// (search10) in other tests. It still fails here on definition name anyGetVersion
		// (search5) and is the disabled instance (search6). Both enabled=true and disabled=false
		// are sent.
		String versionNameArgString = "prod,test";
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = "anyGetVersion";
		String testInstanceIdArgString = null;
		String testbedCategoryArgString = "oneAndTwo";
		String testbedGeniNameArgString = "ex-b";
		String testbedNameArgString = "B";
		String testbedUrnArgString = null;
		Boolean enabledArg = true;
		Boolean disabledArg = false;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			10
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//last testinstancename
	@Test
	public void search14() throws Exception {
		// Every filter lists several comma-separated values. Expected covers instances 9 to 14,
		// which includes 14 even though the unfiltered search12 does not expect it.
		String versionNameArgString = "prod,test";
		String testInstanceNameArgString = "pingA,pingB,getVersionA,getVersionB,getVersionC,pingC";
		String testDefinitionNameArgString = "anyGetVersion,ping";
		String testInstanceIdArgString = "9,10,11,12,13,14";
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = "A,B,C";
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			9, 10, 11, 12, 13, 14
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//last testbed urn
	@Test
	public void search15() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = null;
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		// Sent as a single testbed_urn value. The expected 10 and 11 match the GENI name filter of
		// search11.
		String testbedUrnArgString = "urn:publicid:IDN+b.example.com+authority+cm";
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			//three test instances with testbed B, of which one disabled
			10, 11
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//last testbed urn
	@Test
	public void search16() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = null;
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		// Two URNs in one comma-separated value. The expected set is the union of search15's 10
		// and 11 with 9 and 12.
		String testbedUrnArgString = "urn:publicid:IDN+b.example.com+authority+cm,urn:publicid:IDN+a.example.com+authority+cm";
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getLastByTestInstanceIds(
			9, 10, 11, 12
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//cancelled excluded
	@Test
	public void search17() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = null;
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		String summaryArgString = null;
		// Sent as cancelled_excluded=true. Compared with search1's ids 1, 2, 4 and 7, id 4 drops
		// out and id 3 comes in, so the server must not simply remove the cancelled result without
		// returning another.
		Boolean cancelledExcludedArg = true;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getByIds(
			1L, 2L, 3L, 7L //4 is cancelled
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//summary SUCCESS and FAILURE
	@Test
	public void search18a() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = "12";
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		// The summary filter takes a comma-separated list of values. With instance 12 fixed,
		// SUCCESS,FAILURE expects only id 7, while search18b and search18c expect 5 and 6 for
		// FAILURE and for WARNING,FAILURE.
		String summaryArgString = "SUCCESS,FAILURE";
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getByIds(
			7L //only summary = SUCCESS
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//summary FAILURE
	@Test
	public void search18b() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = "12";
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		// Dropping SUCCESS from the list changes the expected id from 7 to 5. The test therefore
		// requires the summary filter to be applied before last picks a result for instance 12.
		String summaryArgString = "FAILURE";
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getByIds(
			5L //only summary = FAILURE
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//summary WARNING/FAILURE
	@Test
	public void search18c() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = "12";
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		// With WARNING,FAILURE the expected id is 6, not the 5 that FAILURE alone gives. Among the
		// matching results for instance 12, the server must therefore return 6.
		String summaryArgString = "WARNING,FAILURE";
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		List<Result> expected = resultTestCollection.getByIds(
			6L //only summary = WARNING
		);

		testSearch(expected,
		           lastArg,
		           versionNameArgString,
		           testInstanceNameArgString,
		           testDefinitionNameArgString,
		           testInstanceIdArgString,
		           testbedCategoryArgString,
		           testbedGeniNameArgString,
		           testbedNameArgString,
		           testbedUrnArgString,
		           summaryArgString,
		           enabledArg,
		           disabledArg,
		           expiredArg,
		           cancelledExcludedArg,
		           cancelledIncludedArg,
		           fromArg,
		           tillArg,
		           false);
	}

	//illegal summary value
	@Test
	public void search18dFail() throws Exception {
		String versionNameArgString = null;
		String testInstanceNameArgString = null;
		String testDefinitionNameArgString = null;
		String testInstanceIdArgString = "12";
		String testbedCategoryArgString = null;
		String testbedGeniNameArgString = null;
		String testbedNameArgString = null;
		String testbedUrnArgString = null;
		Boolean enabledArg = null;
		Boolean disabledArg = null;
		Boolean expiredArg = null;
		String lastArg = ""; //empty string means last=true
		// A value outside the accepted set must make the server answer 400 rather than return an
		// empty list.
		String summaryArgString = "BADSUMMARY";
		Boolean cancelledExcludedArg = null;
		Boolean cancelledIncludedArg = null;
		Date fromArg = null;
		Date tillArg = null;

		try {
			// doSearch is called directly rather than through testSearch, because there is no
			// expected list to compare.
			doSearch(lastArg,
			         versionNameArgString,
			         testInstanceNameArgString,
			         testDefinitionNameArgString,
			         testInstanceIdArgString,
			         testbedCategoryArgString,
			         testbedGeniNameArgString,
			         testbedNameArgString,
			         testbedUrnArgString,
			         summaryArgString,
			         enabledArg,
			         disabledArg,
			         expiredArg,
			         cancelledExcludedArg,
			         cancelledIncludedArg,
			         fromArg,
			         tillArg,
			         false);
			// Reached only if the request succeeded. A RuntimeException is not caught by the
			// BadRequestException handler below, so it fails the test.
			throw new RuntimeException("call did not fail as expected");
		} catch (BadRequestException e) {
			System.out.println("Got exception as expected:");
			e.printStackTrace(System.out);
			// Checks the status through the message text that the client puts on the exception.
			assertThat(e.getMessage(), containsString("HTTP 400 Bad Request"));
			// Reads the error response body from the exception's response as UTF-8 text. The
			// server's message must say that the summary value is illegal.
			String responseContent = IOUtils.streamToString((InputStream) e.getResponse().getEntity(), StandardCharsets.UTF_8);
			System.out.println("Exception response content:"+responseContent);
			assertThat(responseContent, containsString("illegal value in summary"));
		}
	}

}
