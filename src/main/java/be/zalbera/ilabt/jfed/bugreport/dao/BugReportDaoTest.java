/*
 * Checks BugReportDao reads and inserts against a real PostgreSQL schema that the Dropwizard test
 * application supplies. Set-up and tear-down follow the same pattern as BugReportCallDaoTest: the
 * tables are recreated once per class, a pool and JDBI are built from the configuration, an
 * on-demand DAO is created, and the rows are refilled before every test. Lookups compare stored
 * reports with builders from BugReportTestCollection, and they also check how many API call ids
 * are attached to each report. The insert test builds a complete report, stores it, reads it back
 * under the generated id, and compares it with the input.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.bugreport.BugReportBuilder;
import be.zalbera.ilabt.jfed.bugreport.ConnectivityTestResult;
import be.zalbera.ilabt.jfed.bugreport.LogLine;
import be.zalbera.ilabt.jfed.bugreport.BugReportTestCollection;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiApplication;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiConfiguration;
import be.zalbera.ilabt.jfed.bugreport.test.JFedBugReportTestPostgresDB;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.test.CommonTest;

import io.dropwizard.db.ManagedDataSource;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.SQLException;
import java.time.Clock;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.skife.jdbi.v2.DBI;

public class BugReportDaoTest {
	/**
	 * Starts the application once per class; its configuration supplies the data source settings
	 * used in setUp.
	 */
	@ClassRule
	public static final DropwizardAppRule<JFedBugReportWebApiConfiguration> RULE = new DropwizardAppRule<>(
			JFedBugReportWebApiApplication.class, "../fedmon-webapi-service-TESTING.yml");
	
	private static JFedBugReportTestPostgresDB testPostgresDB;
	private static DBI jdbi;
	private static ManagedDataSource dataSource;
	private static BugReportDao bugReportDao;
	
	private BugReportTestCollection bugReportTestCollection;
	
	@BeforeClass
	public static void setUp() throws Exception {
		
		// The test database helper is created from the running rule, so it uses the same
		// connection settings as the DAO.
		testPostgresDB = new JFedBugReportTestPostgresDB(RULE);
		testPostgresDB.dropAllTables();
		testPostgresDB.createAllTables();
		
		JFedBugReportWebApiConfiguration configuration = RULE.getConfiguration();
		Environment environment = RULE.getEnvironment();
		
		DBIFactory factory = new DBIFactory();
		dataSource = configuration.getDataSourceFactory().build(environment.metrics(), "postgresql");
		jdbi = factory.build(environment, configuration.getDataSourceFactory(), dataSource, "postgresql");
		// The on-demand DAO takes a pooled connection per call, so tests need no explicit handle
		// management.
		bugReportDao = jdbi.onDemand(BugReportDao.class);
	}
	
	@AfterClass
	public static void tearDown() throws Exception {
		assert testPostgresDB != null;
		
		testPostgresDB.close();
		// Resources are released DAO first and then the pool, before the statics are cleared for
		// collection.
		jdbi.close(bugReportDao);
		// The lifecycle had already started when the pool was registered, so it is stopped here.
		dataSource.stop();
		dataSource = null;
		jdbi = null;
		bugReportDao = null;
		testPostgresDB = null;
		System.gc();
	}
	
	@Before
	public void beforeEachMethod() throws SQLException {
		assert testPostgresDB != null;
		
		// Refilled before every test, so the row that testInsert adds cannot shift the ids or
		// counts seen by the lookup tests.
		testPostgresDB.refillDB();
		
		bugReportTestCollection = new BugReportTestCollection();
	}
	
	@After
	public void afterEachMethod() throws SQLException {
	}
	
	@Test
	public void testFindById1() throws Exception {
		final int index = 0;
		// The expected value is kept as a builder, so its id is available here and create() builds
		// the object to compare.
		BugReportBuilder expectedBugReport = bugReportTestCollection.getBuilderByIndex(index);
		Integer id = expectedBugReport.getId();
		BugReport actualBugReport = bugReportDao.get(id);
		assertThat("Did not find bugReport "+id, actualBugReport, is(notNullValue()));
		// The comparison runs with the two precision flags passed here rather than with a full
		// comparison.
		bugReportTestCollection.assertSame(actualBugReport, expectedBugReport.create(), CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.MINIMAL_ID_ONLY);
		
		// Report 0 is the one the call fixtures hang off, so its three calls surface here as three
		// ids.
		assertThat(actualBugReport.getApiCallDetailIds(), hasSize(3));
	}
	
	@Test
	public void testFindById2() throws Exception {
		final int index = 1;
		BugReportBuilder expectedBugReport = bugReportTestCollection.getBuilderByIndex(index);
		Integer id = expectedBugReport.getId();
		BugReport actualBugReport = bugReportDao.get(id);
		assertThat("Did not find bugReport "+id, actualBugReport, is(notNullValue()));
		bugReportTestCollection.assertSame(actualBugReport, expectedBugReport.create(), CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.MINIMAL_ID_ONLY);
		
		// Report 1 owns no calls, so an empty list, not null, is expected.
		assertThat(actualBugReport.getApiCallDetailIds(), hasSize(0));
	}
	
	@Test
	public void testFindById3() throws Exception {
		final int index = 2;
		BugReportBuilder expectedBugReport = bugReportTestCollection.getBuilderByIndex(index);
		Integer id = expectedBugReport.getId();
		BugReport actualBugReport = bugReportDao.get(id);
		assertThat("Did not find bugReport "+id, actualBugReport, is(notNullValue()));
		bugReportTestCollection.assertSame(actualBugReport, expectedBugReport.create(), CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.MINIMAL_ID_ONLY);
		
		// Report 2 likewise owns no calls.
		assertThat(actualBugReport.getApiCallDetailIds(), hasSize(0));
	}
	
	@Test
	public void testInsert() throws Exception {
		Clock clock = bugReportTestCollection.getClock();
		// The report is built without an id, because the id comes back from insert.
		final BugReport newBugReport = new BugReportBuilder()
				.setReportTarget(BugReport.ReportTarget.TESTBED)
				.setReportType(BugReport.ReportType.QUESTION)
				.setPostOnPublicList(false)
				.setRelatedTestbeds(Arrays.asList(GeniUrn.createGeniUrnFromEncodedParts("new.example.com", "auth", "am")))
				.addConnectivityTestResults(new ConnectivityTestResult("conTest7", ConnectivityTestResult.Status.SKIPPED, "conTestMessage7", null))
				.addLogLine(new LogLine(clock.instant().minus(71, ChronoUnit.MINUTES), "class7", "WARNING", "message7", null, "thread 7"))
				.setDescription("Description 7")
				.setEnvironment("Environment 7")
				.setLoggedInUserInfo("LoggedInUserInfo 7")
				.setPreferences("test = seven\npref = p7\n")
				.setReporterUrn(GeniUrn.createGeniUrnFromEncodedParts("seven.example.com", "user", "seven").getValue())
				.setSubject("Test Subject 7")
				.setVersion("version7")
				.setMail("tester7@example.com")
				.setCommitTime(clock.instant().plus(70, ChronoUnit.SECONDS))
				.setScreenshot("screenshot 7")
				.create();
		// insert returns the generated id rather than a row count, so null would mean no id was
		// produced.
		final Integer newId = bugReportDao.insert(newBugReport);
		assertThat(newId, is(notNullValue()));
		
		// The expected report is a copy of the input with only the generated id added, so any
		// other difference after the round trip fails the comparison.
		final BugReportBuilder expectedNewBugReportBuilder = new BugReportBuilder(newBugReport);
		expectedNewBugReportBuilder.setId(newId); //set the new id in the expected result too
		final BugReport expectedNewBugReport = expectedNewBugReportBuilder.create();
		
		BugReport actualNewBugReport = bugReportDao.get(newId);
		System.out.println("Lookup inserted bugReport ("+newId+") result: "+actualNewBugReport);
		assertThat(actualNewBugReport, is(notNullValue()));
		assertThat(actualNewBugReport.getId(), is(equalTo(newId)));
		
		// Here the argument order is expected then actual, the reverse of the lookup tests.
		bugReportTestCollection.assertSame(expectedNewBugReport, actualNewBugReport, CommonTest.ComparePrecision.IGNORE_URI, CommonTest.ComparePrecision.MINIMAL_ID_ONLY);
	}
}
