/*
 * Runs the web API service in-process with the testing configuration and drives its /admin/
 * endpoint over HTTP, writing Admin settings with PUT and reading them back with GET. Class setup
 * fixes the clock, recreates the database once and builds the fixture collection. Before each test
 * the database is refilled and a fresh Jersey client is created, and the client is closed after
 * the test. Each test compares the fetched Admin with an entry of AdminTestCollection, field by
 * field.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;

import io.dropwizard.testing.junit.DropwizardAppRule;

import javax.ws.rs.client.Entity;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class AdminIntegrationTest
{

	/**
	 * As a class rule, the application starts once for the whole class, and each request URL reads
	 * its local port from this rule.
	 */
	@ClassRule
	public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE
			= new DropwizardAppRule<FedmonWebApiServiceConfiguration>(
					FedmonWebApiServiceApplication.class,
					"../fedmon-webapi-service-TESTING.yml");

	protected static AdminTestCollection adminTestCollection;
	protected JerseyClient client;

	@BeforeClass
	public static void setUp() throws Exception {
		setUp(RULE);
	}
	/**
	 * This public overload takes the rule as an argument, so a caller holding a different rule can
	 * run the same setup. It assigns the static adminTestCollection that all instances share.
	 */
	public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
		Clock.set(new Clock.DefaultTestTimeProvider());  //set time to fixed value
		// This is a Java assert, so it is checked only when assertions are enabled with -ea.
		assert RULE != null;
		FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
		// The connection is closed right away, because the tests reach the data only through HTTP
		// calls to the service.
		testPostgresDB.recreateDB();
		testPostgresDB.close();


		// create the admin settings to test with
		adminTestCollection = new AdminTestCollection();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		Clock.reset();  //undo Clock set to fixed value
	}



	@Before
	public void beforeMethod() throws Exception {
		// create a new client for each test
		this.client = new JerseyClientBuilder().build();
		assert this.client != null;

		FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
		// The database is refilled before every test. lookup0 expects the stored settings to match
		// fixture index 0 even when an earlier test wrote index 1 or 2.
		testPostgresDB.refillDB();
		testPostgresDB.close();
	}

	@After
	public void afterMethod() throws Exception {
		if (this.client != null) {
			this.client.close();
		}
	}


	public void testLookup(Admin expected) throws Exception
	{
		Admin actual = doLookup();
		checkLookup(expected, actual);
	}

	public Admin doLookup() throws Exception
	{
		assert client != null;
		JerseyWebTarget query = client.target(
				String.format("http://localhost:%d/admin/",
						RULE.getLocalPort())
		);

		Admin actual = query.request().get(Admin.class);
		System.out.println("Got result Admin: " + actual);
		return actual;
	}

	public void doUpdate(Admin admin) throws Exception
	{
		assert client != null;

		JerseyWebTarget query = client.target(
				String.format("http://localhost:%d/admin/",
						RULE.getLocalPort())
		);

		// The PUT response is not read, so a rejected update only shows up as a mismatch in the
		// lookup that follows.
		query.request().put(Entity.json(admin));
	}


	public void checkLookup(Admin expected, Admin actual) {
		adminTestCollection.assertSameDetails(actual, expected);
	}

	@Test
	public void lookup0() throws Exception {
		Admin expected = adminTestCollection.getByIndex(0);
		testLookup(expected);
	}

	@Test
	public void update0() throws Exception {
		Admin expected = adminTestCollection.getByIndex(0);
		doUpdate(expected);
		testLookup(expected);
	}

	@Test
	public void update0b() throws Exception {
		// Writes index 1, then 2, then 0, so the lookup checks that the last PUT is the one
		// stored.
		doUpdate(adminTestCollection.getByIndex(1));
		doUpdate(adminTestCollection.getByIndex(2));
		Admin expected = adminTestCollection.getByIndex(0);
		doUpdate(expected);
		testLookup(expected);
	}

	@Test
	public void update1() throws Exception {
		Admin expected = adminTestCollection.getByIndex(1);
		doUpdate(expected);
		testLookup(expected);
	}

	@Test
	public void update2() throws Exception {
		Admin expected = adminTestCollection.getByIndex(2);
		doUpdate(expected);
		testLookup(expected);
	}




}
