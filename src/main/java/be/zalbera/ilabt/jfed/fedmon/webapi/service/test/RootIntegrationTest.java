/*
 * Starts the web API application once per test class from a testing YAML file via
 * DropwizardAppRule. Before any test it sets the base URL to the rule's local port, installs a
 * test clock and recreates a test Postgres database. Each test method gets a fresh Jersey client,
 * closed afterwards. lookup sends a GET to the root URL, reads a RootResource.Root and asserts
 * that every section it checks is non-null.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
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
	/**
	 * The config path is resolved relative to the working directory, and no settings are
	 * overridden.
	 */
	@ClassRule
	public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>(
			(Class) FedmonWebApiServiceApplication.class,
			"../fedmon-webapi-service-TESTING.yml",
			new ConfigOverride[] {});

	protected JerseyClient client;

	@BeforeClass
	public static void setUp() throws Exception {
		setUp(RULE);
	}
	/**
	 * This overload must run after the rule has started the app, because it reads the local port.
	 * The database helper is closed right after recreation so that it holds no connection while
	 * tests run.
	 */
	public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
		final FedmonWebApiServiceConfiguration configuration = RULE.getConfiguration();
		configuration.setBaseUrl(String.format("http://localhost:%d/", RULE.getLocalPort()));
		Clock.set(new Clock.DefaultTestTimeProvider());

		// Java assertions run only when enabled with -ea, so this check is skipped otherwise.
		assert RULE != null;
		FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
		testPostgresDB.recreateDB();
		testPostgresDB.close();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Undoes the Clock.set done in setUp, so later classes do not inherit the test time
		// provider.
		Clock.reset();
	}

	@Before
	public void beforeMethod() throws Exception {
		client = new JerseyClientBuilder().build();
		assert client != null;
	}

	@After
	public void afterMethod() throws Exception {
		if (client != null) {
			client.close();
		}
	}

	public void testLookup() throws Exception {

		// actual test:

		final RootResource.Root actual = doLookup();

		checkLookup(actual);
	}

	public RootResource.Root doLookup() throws Exception {
		RootResource.Root actual;
		assert client != null;

		JerseyWebTarget query = client.target(String.format("http://localhost:%d/", RULE.getLocalPort()));
		// Reading the entity as a class makes JAX-RS throw if the response status is not
		// successful, so an error response fails the test here.
		actual = query.request().get(RootResource.Root.class);
		System.out.println("Got result Root: " + actual);

		return actual;
	}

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
		testLookup();
	}
}
