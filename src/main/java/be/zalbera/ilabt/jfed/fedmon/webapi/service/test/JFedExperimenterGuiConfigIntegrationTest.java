/*
 * Integration tests for the GUI config lookup endpoint, run against the service started by a class
 * rule. The class setup fixes the clock, recreates the test database once and builds the fixture
 * collections of configs and user infos. Each test sends the query parameters of one user info
 * fixture to /guiconfig. It then compares the result with the config fixture at the same index.
 * Each test gets its own HTTP client, which is closed afterwards.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.util.Map;

import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class JFedExperimenterGuiConfigIntegrationTest {
	@ClassRule
	public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>((Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");
	
	/**
	 * Expected configs, matched to the user infos below by index: user info 0 pairs with config 0.
	 */
	protected static JFedExperimenterGuiConfigTestCollection jFedExperimenterGuiConfigTestCollection;
	protected static UserInfoTestCollection userInfoTestCollection;
	
	protected JerseyClient client;
	
	@BeforeClass
	public static void setUp() throws Exception {
		JFedExperimenterGuiConfigIntegrationTest.setUp(RULE);
	}
	/**
	 * The clock provider is set but not locked here, and tearDown resets it. The database is
	 * recreated once per class, since these tests only read.
	 */
	public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
		// TestTimeProvider to make sure everything uses the test clock
		Clock.set(new Clock.DefaultTestTimeProvider());
		
		assert(RULE!=null);
		FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
		testPostgresDB.recreateDB();
		testPostgresDB.close();
		
		jFedExperimenterGuiConfigTestCollection = new JFedExperimenterGuiConfigTestCollection();
		userInfoTestCollection = new UserInfoTestCollection();
	}
	
	@AfterClass
	public static void tearDown() throws Exception {
		Clock.reset();
	}
	
	@Before
	public void beforeMethod() throws Exception {
		client = new JerseyClientBuilder().build();
		assert(client!=null);
	}
	
	@After
	public void afterMethod() throws Exception {
		// Nulling the client after closing it keeps a stale, closed client from being reused, and
		// skips the close when beforeMethod never assigned one.
		if (client != null) {
			client.close();
			client = null;
		}
	}
	
	public void testLookup(UserInfo userInfo, JFedExperimenterGuiConfig expected) throws Exception {
		
		JFedExperimenterGuiConfig actual = doLookup(userInfo);
		
		checkLookup(expected, actual);
	}
	
	public JFedExperimenterGuiConfig doLookup(UserInfo userInfo) throws Exception {
		assert(client!=null);
		
		JerseyWebTarget query = client.target(String.format("http://localhost:%d/guiconfig", RULE.getLocalPort()));
		
		final Map<String, Object> queryParameters = userInfo.getQueryParameters();
		// Web targets are immutable and queryParam returns a new target, so the result must be
		// assigned back to query on each pass.
		for(Map.Entry<String, Object> e : queryParameters.entrySet())
			query = query.queryParam(e.getKey(), e.getValue());
		
		JFedExperimenterGuiConfig actual = query.request().get(JFedExperimenterGuiConfig.class);
		
		System.out.println("Got result JFedExperimenterGuiConfig: "+actual);
		
		return actual;
	}
	
	public void checkLookup(JFedExperimenterGuiConfig expected, JFedExperimenterGuiConfig actual) {
		// Compares in full detail, except for the precision given as IGNORE_URI.
		jFedExperimenterGuiConfigTestCollection.assertSame(actual, expected, CommonTest.ComparePrecision.FULL, CommonTest.ComparePrecision.IGNORE_URI);
	}
	
	private JFedExperimenterGuiConfig removeUser(JFedExperimenterGuiConfig orig) {
		// Copies the fixture and clears its user, because the lookup is expected to return the
		// config without a user set.
		JFedExperimenterGuiConfigBuilder b = new JFedExperimenterGuiConfigBuilder(orig);
		b.setUser(null);
		return b.create();
	}
	
	@Test
	public void lookup0() throws Exception {
		
		UserInfo userInfo = userInfoTestCollection.getByIndex(0);
		JFedExperimenterGuiConfig expected = removeUser(jFedExperimenterGuiConfigTestCollection.getByIndex(0));
		
		testLookup(userInfo, expected);
	}
	
	@Test
	public void lookup1() throws Exception {
		UserInfo userInfo = userInfoTestCollection.getByIndex(1);
		JFedExperimenterGuiConfig expected = removeUser(jFedExperimenterGuiConfigTestCollection.getByIndex(1));
		
		testLookup(userInfo, expected);
	}
}
