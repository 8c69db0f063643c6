/*
 * Runs the testinstance REST endpoint of the Fedmon web API end to end against a live application
 * and a freshly rebuilt test database. Before any test runs, the class rule starts the
 * application, setUp pins the clock and recreates the schema, and then it builds the shared static
 * collections that hold the expected seeded objects. Each test gets its own Jersey client, sends
 * real HTTP requests to the local port, and compares the JSON-mapped TestInstance results with the
 * collection entries. The lookup and search tests only read data, while testInsert and testUpdate
 * change it and then restore it, so every test sees the same seeded rows whatever order JUnit runs
 * them in.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class TestInstanceIntegrationTest {
	
	/**
	 * As a class rule, Dropwizard starts the application once with the given YAML file before the
	 * first test and stops it after the last one, so every test shares one server and one local
	 * port.
	 */
	@ClassRule
	public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
		new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

	/**
	 * These collections are static and are filled once in setUp, so all tests read the same
	 * expected objects; a test must not change them, or later tests would compare against the
	 * wrong data.
	 */
	protected static TestbedTestCollection testbedTestCollection;
	protected static TestInstancesTestCollection testInstancesTestCollection;
	protected static TestDefinitionsTestCollection testDefinitionsTestCollection;	
	protected static FrequencyTestCollection frequencyTestCollection; 
	protected static UserTestCollection userTestCollection; 
	/**
	 * A new client is built before each test and closed after it, so no connection state carries
	 * over between tests.
	 */
	protected JerseyClient client;
	
	@BeforeClass
	public static void setUp() throws Exception {
		// Delegates to the overload below with the class rule, which has already started the
		// application by the time a BeforeClass method runs.
		setUp(RULE);
	}
	
	/**
	 * The parameter hides the static RULE field, so everything in this method uses the rule that
	 * is passed in, including the database connection settings given to FedmonTestPostgresDB.
	 */
	public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
		Clock.set(new Clock.DefaultTestTimeProvider()); // use the default test time
		
		// This Java assert only runs when the JVM is started with assertions enabled; otherwise a
		// null rule first shows up as a failure inside FedmonTestPostgresDB.
		assert RULE != null;

		Clock.set( new Clock.DefaultTestTimeProvider() );

		// recreate schema
		FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
		// Recreating the database happens once per class, not once per test, so any test that
		// writes data must undo it itself, as testInsert does by deleting and testUpdate does by
		// recreating again.
		testPostgresDB.recreateDB();
		// The helper is closed straight after the rebuild, because the tests reach the data only
		// through HTTP from then on.
		testPostgresDB.close();
		
		// The expected collections are built only after the database has been rebuilt and the test
		// clock has been set.
		testInstancesTestCollection = new TestInstancesTestCollection();
		testDefinitionsTestCollection = new TestDefinitionsTestCollection();
		frequencyTestCollection = new FrequencyTestCollection();
		testbedTestCollection = new TestbedTestCollection(); 
		userTestCollection = new UserTestCollection(); 
		
	}
	
	
	/**
	 * Instance access to the same static rule, used by testUpdate's cleanup to rebuild the
	 * database with the same settings that setUp used.
	 */
	public DropwizardAppRule<FedmonWebApiServiceConfiguration> getRule() {
		return RULE;
	}
	
	@AfterClass
	public static void tearDown() throws Exception {
		// Undoes the Clock.set calls from setUp, so code run after this class does not keep the
		// fixed test time.
		Clock.reset();
	}
	
	
	@Before
	public void beforeMethod() throws Exception {
		// Building the client here, not in a field initializer, ties its lifetime to one test, and
		// afterMethod closes it.
		this.client = new JerseyClientBuilder().build();
		assert client != null;
	}
	
	@After
	public void afterMethod() throws Exception {
		// The null check covers the case where beforeMethod failed before the client was assigned,
		// so cleanup does not throw a second error that would hide the first.
		if (client != null) {
			client.close();
		}
	}
	
	
	/**
	 * Fetches the results first and checks them second; keeping the two steps apart lets other
	 * tests reuse doSearch or checkSearch alone.
	 */
	public void testSearch(List<TestInstance> expected,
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
		
		
		// The argument order here must match doSearch's parameter order exactly, because all
		// twelve arguments are positional and eight of them are Strings, so a swap would still
		// compile and would only show up as a failing assertion.
		List<TestInstance> actual = doSearch(versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString, testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedNameArgString, testbedUrnArgString, nextRunArg, hasActiveTasksArg, enabledArg, disabledArg);
		
		checkSearch(expected, actual);
	}
	
	/**
	 * Each non-null argument becomes one query parameter on /testinstance/, and a null argument
	 * leaves its parameter out entirely. A comma-separated value such as "9,11" is sent as one
	 * parameter value and is not split on the client side. Boolean arguments are rendered through
	 * their string form, so true is sent as "true". For example, with only the id argument set to
	 * "9", the request goes to /testinstance/?testinstanceid=9 on the rule's local port.
	 */
	public List<TestInstance> doSearch(String versionNameArgString,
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
		
		assert client != null;
		// The port comes from the running rule rather than from a fixed number, so the test
		// follows whatever port the YAML config or Dropwizard assigned.
		JerseyWebTarget query = client.target(String.format("http://localhost:%d/testinstance/", RULE.getLocalPort()));
		if (versionNameArgString != null) {
			query = query.queryParam("testversionname", versionNameArgString);
		}
		if (testInstanceNameArgString != null) {
			query = query.queryParam("testname", testInstanceNameArgString);
		}
		if (testDefinitionNameArgString != null) {
			query = query.queryParam("testdefinitionname", testDefinitionNameArgString);
		}
		if (testInstanceIdArgString != null) {
			query = query.queryParam("testinstanceid", testInstanceIdArgString);
		}
		if (testbedCategoryArgString != null) {
			query = query.queryParam("testbedcategory", testbedCategoryArgString);
		}
		if (testbedGeniNameArgString != null) {
			query = query.queryParam("geni_testbed", testbedGeniNameArgString);
		}
		// The URN parameter is appended before the testbed name parameter, unlike the parameter
		// order of the method; query parameter order does not affect which filters are sent.
		if (testbedUrnArgString != null) {
			query = query.queryParam("testbed_urn", testbedUrnArgString);
		}
		if (testbedNameArgString != null) {
			query = query.queryParam("testbed", testbedNameArgString);
		}
		if (nextRunArg != null) {
			query = query.queryParam("nextrun", nextRunArg);
		}
		if (hasActiveTasksArg != null) {
			query = query.queryParam("activeTasks", hasActiveTasksArg);
		}
		if (enabledArg != null) {
			query = query.queryParam("enabled", enabledArg);
		}
		if (disabledArg != null) {
			query = query.queryParam("disabled", disabledArg);
		}
		
		// The anonymous GenericType subclass keeps the full List<TestInstance> type at runtime
		// despite erasure, so Jersey can map the JSON array into TestInstance objects and not
		// generic maps.
		List<TestInstance> actual = query.request().get(new GenericType<List<TestInstance>>(){});
		// Only the ids are printed, which keeps the log short while still showing which rows the
		// server returned when an assertion fails.
		System.out.println("Got " + actual.size() + " testInstances. Id's: " + actual.stream().map(PrimaryIdObject::getId).collect(Collectors.toList()));
		
		return actual;
	}
	
	/**
	 * Checks the size first, then looks up each expected id in the actual list. If the expected
	 * ids are distinct, these two checks together mean that the response holds exactly the
	 * expected instances, because an extra or duplicate actual entry would leave some expected id
	 * unmatched. Result order is not checked.
	 */
	public void checkSearch(List<TestInstance> expected, List<TestInstance> actual) {
		MatcherAssert.assertThat(actual, Matchers.hasSize(expected.size()));
		for (TestInstance ex : expected) {
			// The next assertion treats a null from searchListById as a missing id, so a missing
			// row gives a message that names the id instead of a NullPointerException inside the
			// comparison.
			TestInstance ac = testInstancesTestCollection.searchListById(actual, ex.getId());
			MatcherAssert.assertThat("Expected id " + ex.getId() + " not found in result", ac, Matchers.is(Matchers.notNullValue()));
			// Note the argument order: the actual object comes first and the expected one second,
			// which differs from the expected-then-actual order of checkSearch's own parameters.
			testInstancesTestCollection.assertSameAndExpectActualHasUri(ac, ex, true);
		}
	}
	
	/**
	 * Same fetch-then-check split as testSearch, here for fetching a single item by its id.
	 */
	public void testLookup(TestInstance expected, int id) throws Exception {
		TestInstance actual = doLookup(id);
		
		checkLookup(expected, actual);
	}
	
	public TestInstance doLookup(int id) throws Exception {
		assert client != null;
		// The int id is appended to the format string before formatting; because it is an int, it
		// can hold no format characters that String.format would read as directives.
		JerseyWebTarget query = client.target(String.format("http://localhost:%d/testinstance/"+id, RULE.getLocalPort()));
		
		// Asking for TestInstance.class makes Jersey map the JSON body into one object; an error
		// status from the server surfaces as an exception here instead of as a null result.
		TestInstance actual = query.request().get(TestInstance.class);
		System.out.println("Got result TestInstance: " + actual);
		
		return  actual;
	}
	
	public void checkLookup(TestInstance expected, TestInstance actual) {
		// Unlike checkSearch, there is no separate null check, so a lookup that returns no body
		// fails inside the collection's comparison.
		testInstancesTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
	}
	
	
	
	@Test
	public void lookup0() throws Exception {
		// Each lookup test takes the seeded instance at a fixed index and then fetches it by that
		// instance's own id, so the test does not rely on the server's ids lining up with the list
		// indexes.
		TestInstance expected = testInstancesTestCollection.getByIndex(0);
		
		testLookup(expected, expected.getId());
	}
	/**
	 * Same check for the second seeded instance.
	 */
	@Test
	public void lookup1() throws Exception {
		TestInstance expected = testInstancesTestCollection.getByIndex(1);
		
		testLookup(expected, expected.getId());
	}
	/**
	 * Same check for the third seeded instance.
	 */
	@Test
	public void lookup2() throws Exception {
		TestInstance expected = testInstancesTestCollection.getByIndex(2);
		
		testLookup(expected, expected.getId());
	}
	/**
	 * Same check for the fourth seeded instance.
	 */
	@Test
	public void lookup3() throws Exception {
		TestInstance expected = testInstancesTestCollection.getByIndex(3);
		
		testLookup(expected, expected.getId());
	}
	/**
	 * Same check for the fifth seeded instance.
	 */
	@Test
	public void lookup4() throws Exception {
		TestInstance expected = testInstancesTestCollection.getByIndex(4);
		
		testLookup(expected, expected.getId());
	}
	/**
	 * Same check for the sixth seeded instance; this test fails in the collection's getByIndex if
	 * fewer than six are seeded.
	 */
	@Test
	public void lookup5() throws Exception {
		TestInstance expected = testInstancesTestCollection.getByIndex(5);
		
		testLookup(expected, expected.getId());
	}
	
	
	
	
	
	
	/**
	 * With every filter null, no query parameters are sent at all, and the result must match
	 * getAllNormal from the collection.
	 */
	@Test
	public void search1() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = null;
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		// The explicit type witness pins the generic return type of getAllNormal to TestInstance,
		// so the value can be assigned to this list.
		List<TestInstance> expected = testInstancesTestCollection.<TestInstance>getAllNormal();
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	/**
	 * Each string filter except testbed name and URN is set to an empty string rather than null,
	 * so doSearch sends those parameters with empty values; the expected list is the same as in
	 * search1.
	 */
	@Test
	public void search2() throws Exception {
		String versionNameArgString         = "";
		String testInstanceNameArgString     = "";
		String testDefinitionNameArgString  = "";
		String testInstanceIdArgString      = "";
		String testbedCategoryArgString     = "";
		String testbedGeniNameArgString     = "";
		String testbedNameArgString         = null;
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.<TestInstance>getAllNormal();
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	/**
	 * A single id filter is expected to return just the instance with id 9.
	 */
	@Test
	public void search3() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = "9";
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = null;
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(9);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	/**
	 * Two comma-separated ids in one parameter are expected to return both instances, 9 and 11, so
	 * values within one filter act as alternatives.
	 */
	@Test
	public void search4() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = "9,11";
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = null;
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(9, 11);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	
	/**
	 * Filtering by test definition name alone is expected to match ids 10, 12 and 13.
	 */
	@Test
	public void search5() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = "anyGetVersion";
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = null;
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(10, 12, 13);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	
	/**
	 * disabled=true alone is expected to return only id 11; search13 pairs this flag with
	 * enabled=true and disabled=false.
	 */
	@Test
	public void search6() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = null;
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = true;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(11);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	/**
	 * Testbed name "A" is expected to match ids 9 and 12.
	 */
	@Test
	public void search7() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = "A";
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(9, 12);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	/**
	 * Test version name "test" is expected to match ids 10 and 11, the same set that search11 and
	 * search16 expect from their testbed filters.
	 */
	@Test
	public void search8() throws Exception {
		String versionNameArgString         = "test";
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = null;
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(10,11);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	
	
	/**
	 * The category filter "oneAndTwo" is expected to give ids 9 to 12, the same set that search17
	 * expects from its two testbed URNs.
	 */
	@Test
	public void search10() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = "oneAndTwo";
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = null;
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(9, 10, 11, 12);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	
	/**
	 * The GENI testbed name filter is expected to give ids 10 and 11.
	 */
	@Test
	public void search11() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = "ex-b";
		String testbedNameArgString         = null;
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(10, 11);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	/**
	 * nextrun=true alone is expected to give ids 9 to 12, leaving out 13 and 14 of the six ids
	 * used in search15.
	 */
	@Test
	public void search12() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = null;
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = true;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(9, 10, 11, 12);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	/**
	 * Seven filters are combined, and only id 10 is expected, which is the intersection of search5
	 * (10, 12, 13), search11 (10, 11) and search7's complement for testbed B; this shows that
	 * different filters are expected to combine with AND. enabled=true together with
	 * disabled=false is expected to leave 10 in place.
	 */
	@Test
	public void search13() throws Exception {
		String versionNameArgString         = "prod,test";
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = "anyGetVersion";
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = "oneAndTwo";
		String testbedGeniNameArgString     = "ex-b";
		String testbedNameArgString         = "B";
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = true;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = true;
		Boolean disabledArg                 = false;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(10);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	/**
	 * Every filter lists many values, which are expected to match all seeded rows on their own, so
	 * the nextrun=true filter is what narrows the result to ids 9 to 12, as in search12.
	 */
	@Test
	public void search14() throws Exception {
		String versionNameArgString         = "prod,test";
		String testInstanceNameArgString     = "pingA,pingB,getVersionA,getVersionB,getVersionC,pingC";
		String testDefinitionNameArgString  = "anyGetVersion,ping";
		String testInstanceIdArgString      = "9,10,11,12,13,14";
		String testbedCategoryArgString     = "oneAndTwo,three,all,ALL";
		String testbedGeniNameArgString     = "ex-b,ex-a,ex-c";
		String testbedNameArgString         = "A,B,C";
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = true;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(9, 10, 11, 12);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	/**
	 * The same lists as search14, but without the category, GENI name and nextrun filters, are
	 * expected to return all six ids, 9 to 14.
	 */
	@Test
	public void search15() throws Exception {
		String versionNameArgString         = "prod,test";
		String testInstanceNameArgString     = "pingA,pingB,getVersionA,getVersionB,getVersionC,pingC";
		String testDefinitionNameArgString  = "anyGetVersion,ping";
		String testInstanceIdArgString      = "9,10,11,12,13,14";
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = "A,B,C";
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(9, 10, 11, 12, 13, 14);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	
	/**
	 * A single full URN is expected to give ids 10 and 11; the value holds the "+" characters, so
	 * this also checks that they reach the server as part of the value.
	 */
	@Test
	public void search16() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = null;
		String testbedUrnArgString          = "urn:publicid:IDN+b.example.com+authority+cm";
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(10,11);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	
	
	/**
	 * Two URNs separated by a comma are expected to give the union of both testbeds, ids 9 to 12.
	 */
	@Test
	public void search17() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = null;
		String testbedUrnArgString          = "urn:publicid:IDN+b.example.com+authority+cm,urn:publicid:IDN+a.example.com+authority+cm";
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = null;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(9, 10, 11, 12);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	/**
	 * activeTasks=true is expected to give ids 9 and 10, and search19 expects the rest, 11 to 14,
	 * for false, so the two tests split the six ids between them.
	 */
	@Test
	public void search18() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = null;
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = true;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(9,10);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	
	/**
	 * activeTasks=false is expected to give the four ids that search18 leaves out.
	 */
	@Test
	public void search19() throws Exception {
		String versionNameArgString         = null;
		String testInstanceNameArgString     = null;
		String testDefinitionNameArgString  = null;
		String testInstanceIdArgString      = null;
		String testbedCategoryArgString     = null;
		String testbedGeniNameArgString     = null;
		String testbedNameArgString         = null;
		String testbedUrnArgString          = null;
		Boolean nextRunArg                  = null;
		Boolean hasActiveTasksArg           = false;
		Boolean enabledArg                  = null;
		Boolean disabledArg                 = null;
		
		List<TestInstance> expected = testInstancesTestCollection.getByIds(11,12,13,14);
		
		testSearch(expected,
				versionNameArgString,
				testInstanceNameArgString,
				testDefinitionNameArgString,
				testInstanceIdArgString,
				testbedCategoryArgString,
				testbedGeniNameArgString,
				testbedNameArgString,
				testbedUrnArgString,
				nextRunArg,
				hasActiveTasksArg,
				enabledArg,
				disabledArg
		);
	}
	
	
	
	
	
	
	
	//======================== Insert ////////////
	public TestInstance createTestInstancesCall(TestInstance testInstance) throws Exception {
		// A POST to the collection URL with a JSON body; Jersey maps the response body into a
		// TestInstance, so the returned object shows what the server stored, including the id it
		// assigned.
		WebTarget w = client.target(String.format("http://localhost:%d/testinstance/", RULE.getLocalPort()));
		Entity<TestInstance> entity =Entity.entity(testInstance, MediaType.APPLICATION_JSON_TYPE);
		return w.request().post(entity, TestInstance.class);
	}
	
	public TestInstance updateTestInstancesCall(TestInstance testInstance) throws Exception {
		// A PUT to /testinstance/{id} that takes the id from the object itself, so the object
		// passed in must already carry the id of an existing row.
		WebTarget w = client.target(String.format("http://localhost:%d/testinstance/" + testInstance.getId(), RULE.getLocalPort()));
		Entity<TestInstance> entity =Entity.entity(testInstance, MediaType.APPLICATION_JSON_TYPE);
		return w.request().put(entity, TestInstance.class);
	}
	
	public void deleteTestInstance(TestInstance testInstance) throws Exception {
		// The response from the DELETE is neither read nor checked, so a failed delete goes
		// unnoticed here and only shows up in later tests.
		WebTarget w = client.target(String.format("http://localhost:%d/testinstance/" + testInstance.getId(), RULE.getLocalPort()));
		w.request().delete();
	}
	
	@Test
	public void testInsert() throws Exception {
		// The new instance refers to existing seeded objects, namely a definition, a frequency, a
		// server of the first testbed and a user. Its id is left unset, so the server has to
		// assign one.
		TestDefinition testDefinitionGetVersion = testDefinitionsTestCollection.getByIndex(1);
		Frequency testFrequencyA = frequencyTestCollection.getByIndex(0);
		Testbed testbedA = testbedTestCollection.getByIndex(0);
		User userA = userTestCollection.getByIndex(0);
		TestInstance newTestInstance =
				new TestInstanceBuilder().setTestDefinition(testDefinitionGetVersion)
										 .setTestVersion("test")
										 .setEnabled(true)
										 .setFrequency(testFrequencyA)
										 .setName("New For Test")
										 .setServerParameter(testbedA.getServers().get(0))
										 .setUserParameter(userA)
										 .addParameter("am_version","3")
									     .addParameter("context-file","dummy context file")
										 .create();
		
		// The create call sits outside the try block, so if the POST itself throws, nothing is
		// deleted, because no row id is known.
		TestInstance actualCreatedTestInstance = createTestInstancesCall(newTestInstance);
		try {
			System.out.println("Got inserted testInstance: " + actualCreatedTestInstance);
			System.out.flush();
			
			MatcherAssert.assertThat("id of created testInstance is null", actualCreatedTestInstance.getId(), Matchers.is(Matchers.notNullValue()));
			
			// The expected value is the submitted instance plus the server-assigned id, so the
			// comparison checks that the server kept every field it was sent, including both added
			// parameters.
			TestInstance expectedTestInstance = new TestInstanceBuilder(newTestInstance).setId(actualCreatedTestInstance.getId())
																									 .create();

			MatcherAssert.assertThat("URI of created testInstance is null", actualCreatedTestInstance.getUri(), Matchers.is(Matchers.notNullValue()));
			
			testInstancesTestCollection.assertSameAndExpectActualHasUri(actualCreatedTestInstance, expectedTestInstance, true);
			
			// The server and user parameters are compared by id only, because the created instance
			// refers to these objects rather than embedding copies that could be compared by
			// value.
			MatcherAssert.assertThat(actualCreatedTestInstance.getTestDefinitionId(), Matchers.is(testDefinitionGetVersion.getId()));
			
			MatcherAssert.assertThat(actualCreatedTestInstance.getServerParameter(), Matchers.is(Matchers.notNullValue()));
			MatcherAssert.assertThat(actualCreatedTestInstance.getServerParameter().getId(), Matchers.is(testbedA.getServers().get(0).getId()));
			
			MatcherAssert.assertThat(actualCreatedTestInstance.getUserParameter(), Matchers.is(Matchers.notNullValue()));
			MatcherAssert.assertThat(actualCreatedTestInstance.getUserParameter().getId(), Matchers.is(userA.getId()));
			
			
			// Running a separate GET proves that the row was stored, not just echoed back from the
			// POST body, and that lookup resolves the same references.
			TestInstance lookedUpTestInstance = doLookup(actualCreatedTestInstance.getId());
			
			testInstancesTestCollection.assertSameAndExpectActualHasUri(lookedUpTestInstance, expectedTestInstance, true);
			MatcherAssert.assertThat(lookedUpTestInstance.getTestDefinitionId(), Matchers.is(testDefinitionGetVersion.getId()));
			MatcherAssert.assertThat(lookedUpTestInstance.getServerParameter(), Matchers.is(Matchers.notNullValue()));
			MatcherAssert.assertThat(lookedUpTestInstance.getServerParameter().getId(), Matchers.is(testbedA.getServers().get(0).getId()));
			MatcherAssert.assertThat(lookedUpTestInstance.getUserParameter(), Matchers.is(Matchers.notNullValue()));
			MatcherAssert.assertThat(lookedUpTestInstance.getUserParameter().getId(), Matchers.is(userA.getId()));
		} finally {
			// Deleting the new row in finally keeps search1 and the other searches at the seeded
			// set, even when an assertion above fails.
			deleteTestInstance(actualCreatedTestInstance);//cleanup test
		}
	}
	
	@Test
	public void testUpdate() throws Exception {
		
		Frequency frequency2 = frequencyTestCollection.getByIndex(1);
		// The definition is reduced to its id only, so the PUT body carries just a reference, and
		// the test checks that the server resolves it to the right definition.
		TestDefinition getVersionTestDefinition = new TestDefinitionBuilder(testDefinitionsTestCollection.getById("anyGetVersion")).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
		User failUser = userTestCollection.getById("fail-b");
		assert failUser != null;
		
		// Index 0 is a seeded row, so this test changes shared data, which is why its finally
		// block rebuilds the whole database instead of deleting anything.
		TestInstance origTestInstance = testInstancesTestCollection.getByIndex(0);
		
		TestInstanceBuilder updatedTestInstanceBuilder = new TestInstanceBuilder(origTestInstance);
		// Every changed field differs from the original in a way that can be checked; for example,
		// a name "pingA" becomes "pingAupdated", and enabled is flipped rather than set to a fixed
		// value.
		updatedTestInstanceBuilder.setEnabled(!origTestInstance.getEnabled());
		updatedTestInstanceBuilder.setName(origTestInstance.getName()+"updated");
		updatedTestInstanceBuilder.setTestVersion(origTestInstance.getTestVersion()+"up");
		updatedTestInstanceBuilder.setFrequency(frequency2);
		updatedTestInstanceBuilder.setTestDefinition(getVersionTestDefinition);
		updatedTestInstanceBuilder.setServerParameter(testbedTestCollection.getById("B").getServers().get(0));
		updatedTestInstanceBuilder.setUserParameter(failUser);
		// These Java asserts run only with -ea; they check that the builder stores the user inside
		// the general parameter map under "user", which later steps rely on.
		assert updatedTestInstanceBuilder.getParameters().containsKey("user");
		assert Objects.equals(updatedTestInstanceBuilder.getUserParameter().getId(), failUser.getId());
		
		// The parameters are copied into a new HashMap so that removing "use_proxy" and adding
		// "alternative_test_class" does not change the seeded instance held in the shared
		// collection.
		Map<String, Object> parameters = new HashMap<>(origTestInstance.getParametersExceptServerAndUser());
		parameters.remove("use_proxy");
		parameters.put("alternative_test_class", "blah");
		// After the other parameters are replaced, the asserts below confirm that the builder
		// still keeps the "server" and "user" entries and their new ids, so the PUT sends both
		// references.
		updatedTestInstanceBuilder.setParametersExceptServerAndUser(parameters);
		
		assert updatedTestInstanceBuilder.getParameters().containsKey("server");
		assert updatedTestInstanceBuilder.getParameters().containsKey("user");
		assert updatedTestInstanceBuilder.getUserParameter().getId().equals(failUser.getId());
		assert updatedTestInstanceBuilder.getServerParameter().getId().equals(testbedTestCollection.getById("B").getServers().get(0).getId());
		
		TestInstance expectedUpdatedTestInstance = updatedTestInstanceBuilder.create();
		
		
		// The message after the colon prints the actual definition id when the assert fails, which
		// makes a builder mix-up easy to spot.
		assert expectedUpdatedTestInstance.getTestDefinitionId().equals(getVersionTestDefinition.getId()) : "expectedUpdatedTestInstance.getTestDefinitionId()="+expectedUpdatedTestInstance.getTestDefinitionId();
		assert expectedUpdatedTestInstance.getUserIdParameter() != null;
		assert expectedUpdatedTestInstance.getServerIdParameter() != null;
		
		assert expectedUpdatedTestInstance.getParameters().containsKey("server");
		assert expectedUpdatedTestInstance.getParameters().containsKey("user");
		
		
		try {
			
			// The PUT sends the full expected object, so the comparison below checks that the
			// server applied every change and added nothing of its own.
			TestInstance actualUpdatedTestInstance = updateTestInstancesCall(expectedUpdatedTestInstance);
			System.out.println("Got updated testInstance: " + actualUpdatedTestInstance);
			System.out.flush();
			
			
		
			MatcherAssert.assertThat("id of updated testInstance is null", actualUpdatedTestInstance.getId(), Matchers.is(Matchers.notNullValue()));

			MatcherAssert.assertThat("URI of updated testInstance is null", actualUpdatedTestInstance.getUri(), Matchers.is(Matchers.notNullValue()));

			testInstancesTestCollection.assertSameAndExpectActualHasUri(actualUpdatedTestInstance, expectedUpdatedTestInstance, true);

			MatcherAssert.assertThat(actualUpdatedTestInstance.getTestDefinitionId(), Matchers.is(expectedUpdatedTestInstance.getTestDefinitionId()));

			assert expectedUpdatedTestInstance.getServerIdParameter() != null;
			MatcherAssert.assertThat(actualUpdatedTestInstance.getServerParameter(), Matchers.is(Matchers.notNullValue()));
			MatcherAssert.assertThat(actualUpdatedTestInstance.getServerParameter().getId(), Matchers.is(expectedUpdatedTestInstance.getServerIdParameter()));

			MatcherAssert.assertThat(actualUpdatedTestInstance.getUserParameter(), Matchers.is(Matchers.notNullValue()));
			MatcherAssert.assertThat(actualUpdatedTestInstance.getUserParameter().getId(), Matchers.is(expectedUpdatedTestInstance.getUserIdParameter()));
			

			// A fresh GET confirms that the update was saved and is returned the same way by the
			// lookup path.
			TestInstance lookedUpTestInstance = doLookup(actualUpdatedTestInstance.getId());

			testInstancesTestCollection.assertSameAndExpectActualHasUri(lookedUpTestInstance, expectedUpdatedTestInstance, true);
			MatcherAssert.assertThat(lookedUpTestInstance.getTestDefinitionId(), Matchers.is(expectedUpdatedTestInstance.getTestDefinitionId()));
			MatcherAssert.assertThat(lookedUpTestInstance.getServerParameter(), Matchers.is(Matchers.notNullValue()));
			MatcherAssert.assertThat(lookedUpTestInstance.getServerParameter().getId(), Matchers.is(expectedUpdatedTestInstance.getServerIdParameter()));
			MatcherAssert.assertThat(lookedUpTestInstance.getUserParameter(), Matchers.is(Matchers.notNullValue()));
			MatcherAssert.assertThat(lookedUpTestInstance.getUserParameter().getId(), Matchers.is(expectedUpdatedTestInstance.getUserIdParameter()));

		} finally {
			// Rebuilding the database restores the seeded row that was changed above, so that
			// tests which JUnit runs after this one, such as lookup0 and search1, see the original
			// data; it uses getRule() to reach the same database settings that setUp used.
			FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(getRule());
			testPostgresDB.recreateDB();
			testPostgresDB.close();
		}
	}
	
	
}
