/*
 * Exercises BugReportCallDao against a real PostgreSQL schema that the Dropwizard test application
 * supplies. setUp rebuilds the tables once per class, builds a pooled data source and a JDBI
 * instance from the application's configuration, and obtains an on-demand DAO. Before each test
 * the tables are refilled and fresh fixture collections are built, so reads can be checked against
 * a known fixture. Each lookup is keyed by a bug report id plus a call id. The final group of
 * tests checks BugReportCallMapper.removeQuotes directly, with no database involved.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.bugreport.BugReportTestCollection;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiApplication;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiConfiguration;
import be.zalbera.ilabt.jfed.bugreport.test.BugReportCallTestCollection;
import be.zalbera.ilabt.jfed.bugreport.test.JFedBugReportTestPostgresDB;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.time.Clock;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

public class BugReportCallDaoTest {
	/**
	 * A class rule, so the application starts once for all tests in this class, from a YAML file
	 * resolved relative to the working directory; setUp reads its configuration and environment.
	 */
	@ClassRule
	public static final DropwizardAppRule<JFedBugReportWebApiConfiguration> RULE = new DropwizardAppRule<>(
			JFedBugReportWebApiApplication.class, "../fedmon-webapi-service-TESTING.yml");
	
	/**
	 * Static state shared by every test, created in setUp and released in tearDown in reverse
	 * order.
	 */
	private static JFedBugReportTestPostgresDB testPostgresDB;
	private static DBI jdbi;
	private static ManagedDataSource dataSource;
	private static BugReportCallDao bugReportCallDao;
	
	/**
	 * Rebuilt before each test, so no test sees fixture objects mutated by another.
	 */
	private BugReportTestCollection bugReportTestCollection;
	private BugReportCallTestCollection bugReportCallTestCollection;
	
	@BeforeClass
	public static void setUp() throws Exception {
		
		testPostgresDB = new JFedBugReportTestPostgresDB(RULE);
		// Dropping before creating gives the same empty schema even if an earlier run left tables
		// behind.
		testPostgresDB.dropAllTables();
		testPostgresDB.createAllTables();
		
		JFedBugReportWebApiConfiguration configuration = RULE.getConfiguration();
		Environment environment = RULE.getEnvironment();
		
		DBIFactory factory = new DBIFactory();
		// The pool is kept in its own field rather than left inside JDBI, so tearDown can stop it
		// explicitly.
		dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
		jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
		// An on-demand DAO takes a connection from the pool for each call and hands it back
		// afterwards, so no handle stays open between tests.
		bugReportCallDao = jdbi.onDemand(BugReportCallDao.class);
	}
	
	@AfterClass
	public static void tearDown() throws Exception {
		// Precondition that setUp ran; it is checked only when the JVM runs with assertions
		// enabled.
		assert testPostgresDB != null;
		
		testPostgresDB.close();
		// The DAO is closed while the pool is still running, then the pool itself is stopped.
		jdbi.close(bugReportCallDao);
		// The lifecycle had already started when the pool was registered, so it is stopped here.
		dataSource.stop();
		// Clearing the statics lets the pool and DBI be collected before another test class starts
		// its own application.
		dataSource = null;
		jdbi = null;
		bugReportCallDao = null;
		testPostgresDB = null;
		System.gc();
	}
	
	@Before
	public void beforeEachMethod() throws SQLException {
		assert testPostgresDB != null;
		
		// Refilling before every test rather than once per class matters because testInsert adds a
		// row.
		testPostgresDB.refillDB();
		
		bugReportTestCollection = new BugReportTestCollection();
		bugReportCallTestCollection = new BugReportCallTestCollection();
	}
	
	@After
	public void afterEachMethod() throws SQLException {
		//nothing to do
	}
	
	@Test
	public void testFindById1() throws Exception {
		final int index = 0;
		SerializableApiCallDetails expectedBugReportCall = bugReportCallTestCollection.getByIndex(index);
		// All three fixture calls are looked up under bug report 0, which BugReportDaoTest expects
		// to own exactly three call ids.
		int bugReportId = bugReportTestCollection.getByIndex(0).getId();
		Integer callId = expectedBugReportCall.getId();
		// The DAO key is the pair (bug report id, call id), in that order.
		SerializableApiCallDetails actualBugReportCall = bugReportCallDao.get(bugReportId,callId);
		assertThat("Did not find serializableApiCallDetails "+bugReportId+" "+callId, actualBugReportCall, is(notNullValue()));
		// Field-by-field comparison is left to the collection, which knows every column of a call.
		bugReportCallTestCollection.assertSame(actualBugReportCall, expectedBugReportCall);
	}
	
	@Test
	public void testFindById2() throws Exception {
		final int index = 1;
		SerializableApiCallDetails expectedBugReportCall = bugReportCallTestCollection.getByIndex(index);
		int bugReportId = bugReportTestCollection.getByIndex(0).getId();
		Integer callId = expectedBugReportCall.getId();
		SerializableApiCallDetails actualBugReportCall = bugReportCallDao.get(bugReportId,callId);
		assertThat("Did not find serializableApiCallDetails "+bugReportId+" "+callId, actualBugReportCall, is(notNullValue()));
		bugReportCallTestCollection.assertSame(actualBugReportCall, expectedBugReportCall);
	}
		
	@Test
	public void testFindById3() throws Exception {
		final int index = 2;
		SerializableApiCallDetails expectedBugReportCall = bugReportCallTestCollection.getByIndex(index);
		int bugReportId = bugReportTestCollection.getByIndex(0).getId();
		Integer callId = expectedBugReportCall.getId();
		SerializableApiCallDetails actualBugReportCall = bugReportCallDao.get(bugReportId,callId);
		assertThat("Did not find serializableApiCallDetails "+bugReportId+" "+callId, actualBugReportCall, is(notNullValue()));
		bugReportCallTestCollection.assertSame(actualBugReportCall, expectedBugReportCall);
	}
	
	@Test
	public void testInsert() throws Exception {
		// Both timestamps are taken relative to the collection's clock rather than the system
		// clock, so the stored values match the expected object exactly.
		Clock clock = bugReportCallTestCollection.getClock();
		// Call id 9 and values ending in 3 mark a row distinct from the fixture rows; the two
		// dates lie one minute apart, 79 and 78 minutes before the clock's instant.
		final SerializableApiCallDetails newBugReportCall = new SerializableApiCallDetails(
				9, 
				"authorityName3", 
				"authorityUrn3", 
				"baseServerUrl3", 
				"callServerUrl3",
				new JFedConnection.SshProxyInfo("hostname3",8022, Proxy.limitUsername("usrname3"), null, "hostKey3"),
				"connectionSslAuthUserUrn3", 
				"connectionBasicHttpAuthUsername3", 
				"connectionId3", 
				"connectionSslAuthUserCertificates3", 
				"connectionAuthenticationMethod3", 
				"connectionProtocol3", 
				"connectionType3", 
				"httpRequestStatusLine3", 
				"httpRequestHeaders3", 
				"httpRequest3", 
				"httpResponseStatusLine3", 
				"httpResponseHeaders3", 
				"httpResponse3", 
				"apiName3", 
				"javaMethodName3", 
				"geniMethodName3", 
				"xmlRpcRequestJsonString3", 
				"xmlRpcResponseJsonString3", 
				"xmlRpcGeniResponseValue3", 
				"xmlRpcGeniResponseOutput3", 
				"xmlRpcGeniResponseCode3", 
				3, 
				"geniResponseCodeDescription3", 
				false, 
				"geniResponseOutput3",
				Date.from(clock.instant().minus(79, ChronoUnit.MINUTES)), 
				Date.from(clock.instant().minus(78, ChronoUnit.MINUTES)), 
				"protogeniSpewLogUrl3", 
				"exceptionString3");
		int bugReportId = bugReportTestCollection.getByIndex(0).getId();
		int callId = newBugReportCall.getId();
		// insert returns an affected-row count, so exactly 1 means one new row was written under
		// the given (bugReportId, callId) pair.
		int rowsInserted = bugReportCallDao.insert(bugReportId, callId, newBugReportCall);
		assertThat(rowsInserted, is(equalTo(1)));

		final SerializableApiCallDetails expectedNewBugReportCall = newBugReportCall;  //what we expect is what we put in
		
		SerializableApiCallDetails actualNewBugReportCall = bugReportCallDao.get(bugReportId,callId);
		System.out.println("Lookup inserted serializableApiCallDetails ("+bugReportId+" "+callId+") result: "+actualNewBugReportCall);
		assertThat(actualNewBugReportCall, is(notNullValue()));
		// The id is checked on its own before the full comparison, so a wrong key surfaces with a
		// clear failure.
		assertThat(actualNewBugReportCall.getId(), is(equalTo(callId)));
		
		bugReportCallTestCollection.assertSame(expectedNewBugReportCall, actualNewBugReportCall);
	}

	@Test
	public void testRemoveQuotesA() {
		// removeQuotes strips a quote pair only when the string both starts and ends with a quote,
		// so "\"blah\"" becomes "blah".
		assertThat(BugReportCallMapper.removeQuotes("\"blah\""), is(equalTo("blah")));
	}
	@Test
	public void testRemoveQuotesB() {
		// A string holding only the two quotes becomes the empty string.
		assertThat(BugReportCallMapper.removeQuotes("\"\""), is(equalTo("")));
	}
	@Test
	public void testRemoveQuotesC() {
		assertThat(BugReportCallMapper.removeQuotes("blih"), is(equalTo("blih")));
	}
	@Test
	public void testRemoveQuotesD() {
		// A quote at one end only leaves the input unchanged; the same holds for a trailing quote
		// in the next case.
		assertThat(BugReportCallMapper.removeQuotes("\"bloh"), is(equalTo("\"bloh")));
	}
	@Test
	public void testRemoveQuotesE() {
		assertThat(BugReportCallMapper.removeQuotes("bluh\""), is(equalTo("bluh\"")));
	}
	@Test
	public void testRemoveQuotesF() {
		// Only one outer pair is removed per call, so "\"\"double\"\"" keeps its inner quotes.
		assertThat(BugReportCallMapper.removeQuotes("\"\"double\"\""), is(equalTo("\"double\"")));
	}
	@Test
	public void testRemoveQuotesG() {
		// A null input is passed through as null rather than throwing.
		assertThat(BugReportCallMapper.removeQuotes(null), is(nullValue()));
	}
}
