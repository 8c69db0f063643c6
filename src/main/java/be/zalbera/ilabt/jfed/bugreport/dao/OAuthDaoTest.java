/*
 * Integration-tests OAuthDao against a real PostgreSQL schema inside a running Dropwizard test
 * application. Class setup drops and recreates all tables, builds its own pooled DataSource and
 * JDBI instance from the application configuration, and creates one on-demand DAO that every test
 * shares. Before each test the database is refilled and a fresh expected-token collection is
 * built. The tests fetch known tokens by username plus service-provider base URL, and do an
 * insert-then-read round trip. Class teardown releases the DAO, the pool and the test database in
 * turn.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiApplication;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiConfiguration;
import be.zalbera.ilabt.jfed.bugreport.test.JFedBugReportTestPostgresDB;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

public class OAuthDaoTest {
	/**
	 * Starts the application once for the whole class from the TESTING configuration file, so
	 * setUp can read its configuration and environment.
	 */
	@ClassRule
	public static final DropwizardAppRule<JFedBugReportWebApiConfiguration> RULE = 
			new DropwizardAppRule<>(JFedBugReportWebApiApplication.class, 
					"../fedmon-webapi-service-TESTING.yml", new ConfigOverride[] {});
	
	private static JFedBugReportTestPostgresDB testPostgresDB;
	private static DBI jdbi;
	private static ManagedDataSource dataSource;
	
	private static OAuthDao oAuthDao;
	/**
	 * A per-instance field, rebuilt in beforeEachMethod, so each test gets its own expected data.
	 */
	private OAuthAccessTokenTestCollection oAuthAccessTokenTestCollection;
	
	@BeforeClass
	public static void setUp() throws Exception {
		testPostgresDB = new JFedBugReportTestPostgresDB(RULE);
		// Dropping before creating gives every run the current schema, even if an earlier run left
		// tables behind.
		testPostgresDB.dropAllTables();
		testPostgresDB.createAllTables();
		
		JFedBugReportWebApiConfiguration configuration = RULE.getConfiguration();
		Environment environment = RULE.getEnvironment();
		final DBIFactory factory = new DBIFactory();
		// The pool is built here, not inside DBIFactory, so the test keeps a reference and can
		// stop it in tearDown.
		dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
		jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
		// An on-demand JDBI v2 object opens and releases a database handle around each DAO call,
		// so no connection stays open between tests.
		oAuthDao = jdbi.onDemand(OAuthDao.class);
	}
	@AfterClass
	public static void tearDown() throws Exception {
		assert(testPostgresDB != null);
		testPostgresDB.close();
		// Closes the on-demand DAO before the pool behind it is stopped.
		jdbi.close(oAuthDao);
		// The lifecycle had already started when the pool was registered, so it is stopped here.
		dataSource.stop();
		dataSource = null;
		jdbi = null;
		oAuthDao = null;
		testPostgresDB = null;
		
		java.lang.System.gc();
	}
	
	@Before
	public void beforeEachMethod() throws SQLException {
		assert(testPostgresDB != null);
		
		// Runs before every test rather than once per class, so whatever it loads is in place at
		// the start of each test, whichever order JUnit uses.
		testPostgresDB.refillDB();
		oAuthAccessTokenTestCollection = new OAuthAccessTokenTestCollection();
	}
	
	@After
	public void afterEachMethod() throws SQLException {
	}
	
	@Test
	public void testFind0() throws Exception {
		int index = 0;
		OAuthAccessToken expectedOAuthAccessToken = oAuthAccessTokenTestCollection.getByIndex(index);
		
		// The lookup key is the pair of username and service-provider base URL, not a numeric id.
		OAuthAccessToken actualOAuthAccessToken = oAuthDao.get(expectedOAuthAccessToken.getUsername(), expectedOAuthAccessToken.getServiceProviderBaseUrl());
		
		// Checks for null first, so a missing row gives this readable message and not a failure
		// inside assertSame.
		MatcherAssert.assertThat("Did not find oAuthAccessToken " + expectedOAuthAccessToken, 
				actualOAuthAccessToken, Matchers.is(Matchers.notNullValue()));
		oAuthAccessTokenTestCollection.assertSame(expectedOAuthAccessToken, actualOAuthAccessToken, 
				CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.MINIMAL_ID_ONLY);
	}
	@Test
	public void testFind1() throws Exception {
		int index = 1;
		OAuthAccessToken expectedOAuthAccessToken = oAuthAccessTokenTestCollection.getByIndex(index);
		
		OAuthAccessToken actualOAuthAccessToken = oAuthDao.get(expectedOAuthAccessToken.getUsername(), expectedOAuthAccessToken.getServiceProviderBaseUrl());
		
		MatcherAssert.assertThat("Did not find oAuthAccessToken " + expectedOAuthAccessToken, 
				actualOAuthAccessToken, Matchers.is(Matchers.notNullValue()));
		oAuthAccessTokenTestCollection.assertSame(expectedOAuthAccessToken, actualOAuthAccessToken, 
				CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.MINIMAL_ID_ONLY);
	}
	/**
	 * Same pattern as testFind0 and testFind1. Index 2 is the third fixture token.
	 */
	@Test
	public void testFind2() throws Exception {
		int index = 2;
		OAuthAccessToken expectedOAuthAccessToken = oAuthAccessTokenTestCollection.getByIndex(index);
		
		OAuthAccessToken actualOAuthAccessToken = oAuthDao.get(expectedOAuthAccessToken.getUsername(), expectedOAuthAccessToken.getServiceProviderBaseUrl());
		
		MatcherAssert.assertThat("Did not find oAuthAccessToken " + expectedOAuthAccessToken, 
				actualOAuthAccessToken, Matchers.is(Matchers.notNullValue()));
		oAuthAccessTokenTestCollection.assertSame(expectedOAuthAccessToken, actualOAuthAccessToken, 
				CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.MINIMAL_ID_ONLY);
	}
	
	@Test
	public void testInsert() throws Exception {
		OAuthAccessToken expectedNewOAuthAccessToken = oAuthAccessTokenTestCollection.getForInsert();
		
		// insert returns the number of affected rows, so exactly 1 means one new row.
		Integer rowsModified = oAuthDao.insert(expectedNewOAuthAccessToken);
		MatcherAssert.assertThat(rowsModified, Matchers.is(1));
		
		// Reads the row back through the same composite key that the testFind methods use, which
		// proves the insert can be found by get.
		OAuthAccessToken actualNewOAuthAccessToken = oAuthDao.get(
				expectedNewOAuthAccessToken.getUsername(),
				expectedNewOAuthAccessToken.getServiceProviderBaseUrl());
		System.out.println("Lookup inserted oAuthAccessToken result: " + actualNewOAuthAccessToken);
		
		MatcherAssert.assertThat(actualNewOAuthAccessToken, Matchers.is(Matchers.notNullValue()));
		oAuthAccessTokenTestCollection.assertSame(
				expectedNewOAuthAccessToken, actualNewOAuthAccessToken, 
				CommonTest.ComparePrecision.IGNORE_URI,
				CommonTest.ComparePrecision.MINIMAL_ID_ONLY);
	}
}
