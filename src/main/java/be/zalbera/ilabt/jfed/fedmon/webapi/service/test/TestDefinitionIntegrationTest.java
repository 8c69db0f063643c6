/*
 * Runs HTTP integration tests against the service's testdefinition endpoint. A class rule starts
 * the Dropwizard application from a testing YAML file, and the class-level setup pins the clock
 * and recreates the Postgres test database before any test runs. Each test gets a fresh Jersey
 * client, fetches one definition by id or the full list on the rule's local port, and compares the
 * result with the fixtures in a shared TestDefinitionsTestCollection.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.List;
import java.util.stream.Collectors;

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
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

public class TestDefinitionIntegrationTest {

	/**
	 * One application instance serves every test in the class, and each request URL takes its port
	 * from it.
	 */
	@ClassRule
	public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE
		= new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

	protected static TestDefinitionsTestCollection testDefinitionsTestCollection;

	protected JerseyClient client;


	@BeforeClass
	public static void setUp() throws Exception {
		setUp(RULE);
	}

	/**
	 * Takes the rule as a parameter, so the same clock and database preparation can run against
	 * any app rule. It also creates the fixture collection that every lookup check reads, so it
	 * must run before the tests.
	 */
	public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
		// The clock stays pinned until tearDown calls Clock.reset(), so every test in the class
		// sees the same controlled time.
		Clock.set(new Clock.DefaultTestTimeProvider()); //for controlled lastchanged times

		assert RULE != null;

		FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
		// The database is recreated once per class, not per test. The helper is closed straight
		// away because the tests only use HTTP.
		testPostgresDB.recreateDB();
		testPostgresDB.close();
		testDefinitionsTestCollection = new TestDefinitionsTestCollection();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		Clock.reset();
	}

	@Before
	public void beforeMethod() throws Exception {
		client = new JerseyClientBuilder().build(); //re-create client for every test
		assert client != null;
	}

	@After
	public void afterMethod() throws Exception {
		// The null check lets this run safely even when beforeMethod failed before it assigned a
		// client.
		if (client != null) {
			client.close();
			client = null;
		}
	}

	public void testLookup(TestDefinition expected, String id) throws Exception {
		TestDefinition actual = doLookup(id);
		checkLookup(expected, actual);
	}

	public TestDefinition doLookup(String id) throws Exception {
		assert client != null;

		JerseyWebTarget query = client.target(String.format("http://localhost:%d/testdefinition/"+id, RULE.getLocalPort()));
		TestDefinition actual = query.request().get(TestDefinition.class);
		System.out.println("Got result TestDefinition: "+actual);
		return actual;
	}
	public void checkLookup(TestDefinition expected, TestDefinition actual) {
		// The final true means the actual object must carry a URI, while the expected fixture does
		// not need one.
		testDefinitionsTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
	}

	public void testLookupAll(List<TestDefinition> expected) throws Exception {
		List<TestDefinition> actual = doLookupAll();
		checkLookupAll(expected, actual);
	}

	public List<TestDefinition> doLookupAll() throws Exception {
		assert client != null;

		JerseyWebTarget query = client.target(String.format("http://localhost:%d/testdefinition/", RULE.getLocalPort()));
		List<TestDefinition> actual = query
				.request()
				.get(new GenericType<List<TestDefinition>>(){});
		System.out.println("Got "+actual.size()+" TestDefinitions. Id's: "+actual.stream().map((td)->td.getId()).collect(Collectors.toList()));
		return actual;
	}
	public void checkLookupAll(List<TestDefinition> expected, List<TestDefinition> actual) {
		// Checking the size first makes extra items in the response fail the test. The lookups by
		// id below then make the check independent of the order of the response.
		assertThat(actual, hasSize(expected.size()));
		for (TestDefinition ex : expected) {
			TestDefinition ac = testDefinitionsTestCollection.searchListById(actual, ex.getId());
			// A null here means the server omitted a fixture id.
			assertThat("Expected id "+ex.getId()+" not found in result", ac, is(notNullValue()));
			testDefinitionsTestCollection.assertSameAndExpectActualHasUri(ac, ex, true);
		}
	}


	@Test
	public void lookup0() throws Exception {
		// Depends on the fixture order in TestDefinitionsTestCollection, since index 0 and index 1
		// pick specific definitions.
		TestDefinition expected = testDefinitionsTestCollection.getByIndex(0);
		testLookup(expected, expected.getId());
	}

	@Test
	public void lookup1() throws Exception {
		TestDefinition expected = testDefinitionsTestCollection.getByIndex(1);
		testLookup(expected, expected.getId());
	}

	@Test
	public void lookupAll() throws Exception {
		List<TestDefinition> expected = testDefinitionsTestCollection.getAll();
		testLookupAll(expected);
	}


}
