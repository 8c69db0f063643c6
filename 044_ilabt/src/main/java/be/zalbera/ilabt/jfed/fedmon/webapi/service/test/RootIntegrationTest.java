/*
 * Starts the web API application once for the whole class through a Dropwizard rule with the
 * testing YAML file, then points the configuration's base URL at the port the running app reports,
 * installs a test clock and recreates the Postgres test database before any test runs. Each test
 * method gets its own Jersey client, which is closed again afterwards. The single test fetches the
 * root document over HTTP and asserts that every link it exposes is present. The clock is reset
 * once the class has finished.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.RootResource;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit.DropwizardAppRule;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;

public class RootIntegrationTest {

	@ClassRule
	public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
			new DropwizardAppRule<>(
					FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml", new ConfigOverride[]{});
	protected JerseyClient client;

	@BeforeClass
	public static void setUp() throws Exception {
		setUp(RULE);
	}

	/**
	 * Takes the rule as a parameter so another test class can run the same preparation against its
	 * own rule. The base URL is set first, then the clock, then the database.
	 */
	public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
		FedmonWebApiServiceConfiguration conf = RULE.getConfiguration();
		conf.setBaseUrl(String.format("http://localhost:%d/", RULE.getLocalPort()));

		Clock.set(new Clock.DefaultTestTimeProvider());

		assert RULE != null;
		// The database helper is opened only to recreate the database and is closed straight away,
		// so no connection stays open while the tests run.
		FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
		testPostgresDB.recreateDB();
		testPostgresDB.close();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		Clock.reset();
	}

	@Before
	public void beforeMethod() throws Exception {
		client = new JerseyClientBuilder().build();
		assert client != null;
	}

	@After
	public void afterMethod() throws Exception {
		// The null check keeps this step harmless if beforeMethod failed before assigning the
		// client. Clearing the field stops a closed client from being used again.
		if (client != null) {
			client.close();
			client = null;
		}
	}

	public void testLookup() throws Exception {

		RootResource.Root actual = doLookup();
		checkLookup(actual);
	}


	public RootResource.Root doLookup() throws Exception {
		assert client != null;
		// GETs the application root and maps the JSON reply onto RootResource.Root.
		JerseyWebTarget query = client.target(String.format("http://localhost:%d/", RULE.getLocalPort()));
		RootResource.Root actual = query.request().get(RootResource.Root.class);
		System.out.println("Got result Root: " + actual);
		return actual;
	}

	/**
	 * Checks only that the root and each of its seven links are non-null, not their values.
	 */
	public void checkLookup(RootResource.Root actual) {
		System.out.print("actual=" + actual);
		assertThat(actual, is(notNullValue()));
		assertThat(actual.getAdmin(), is(notNullValue()));
		assertThat(actual.getOrganisations(), is(notNullValue()));
		assertThat(actual.getResults(), is(notNullValue()));
		assertThat(actual.getTasks(), is(notNullValue()));
		assertThat(actual.getTestbeds(), is(notNullValue()));
		assertThat(actual.getTestDefinitions(), is(notNullValue()));
		assertThat(actual.getTestInstances(), is(notNullValue()));
	}

	@Test
	public void lookup() throws Exception {
		this.testLookup();
	}
}
