/*
 * End-to-end tests of the bug-report REST resource. Class setup recreates the test database
 * through a short-lived connection and loads the expected bug reports and calls. Each test opens
 * its own Jersey client against the port the Dropwizard rule serves on. Public helpers come in
 * sets of do (HTTP GET and deserialize), check (compare with expected) and test (do, then check),
 * and take the rule from this class. The tests read bug reports 0 to 2, the calls of bug report 0
 * as JSON and as HTML, and the short list of all calls of report 0.
 */
package be.zalbera.ilabt.jfed.bugreport.resource;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.bugreport.BugReportTestCollection;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiApplication;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiConfiguration;
import be.zalbera.ilabt.jfed.bugreport.test.BugReportCallTestCollection;
import be.zalbera.ilabt.jfed.bugreport.test.JFedBugReportTestPostgresDB;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.net.URI;
import java.util.List;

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

public class BugReportIntegrationTest {
	@ClassRule
	public static final DropwizardAppRule<JFedBugReportWebApiConfiguration> RULE = 
			new DropwizardAppRule<>(JFedBugReportWebApiApplication.class, 
					"../fedmon-webapi-service-TESTING.yml", new ConfigOverride[] {});
	
	/**
	 * Static and filled in setUp, so every test instance reads the same expected fixtures.
	 */
	protected static BugReportTestCollection bugReportTestCollection;
	protected static BugReportCallTestCollection bugReportCallTestCollection;
	protected JerseyClient client;
	
	@BeforeClass
	public static void setUp() throws Exception {
		setUp(RULE);
	}
	
	/**
	 * Takes the rule as a parameter, so it can be run with any running application rule, not only
	 * this class's RULE.
	 */
	public static void setUp(DropwizardAppRule<JFedBugReportWebApiConfiguration> RULE) throws Exception {
		assert(RULE != null);
		JFedBugReportTestPostgresDB testPostgresDB = new JFedBugReportTestPostgresDB(RULE);
		// The database connection is closed right after recreation. The application reaches the
		// database through its own connections, so these tests only need the data to be in place.
		testPostgresDB.recreateDB();
		testPostgresDB.close();
		bugReportTestCollection = new BugReportTestCollection();
		bugReportCallTestCollection = new BugReportCallTestCollection();
	}
	
	@AfterClass
	public static void tearDown() throws Exception {
	}
	
	@Before
	public void beforeMethod() throws Exception {
		// A new client is built for each test and closed in afterMethod, so no connection state
		// carries over between tests.
		client = new JerseyClientBuilder()
				.build();
		
		assert(client != null);
	}
	
	@After
	public void afterMethod() throws Exception {
		if (client != null) {
			client.close();
			client = null;
		}
	}
	
	public BugReport testLookupBugReport(BugReport expected, int id) throws Exception {
		BugReport actual = doLookupBugReport(id);
		
		checkLookupBugReport(expected, actual);
		
		return actual;
	}
	public BugReport doLookupBugReport(int id) throws Exception {
		assert(client != null);
		// The request goes to the port the rule reports at runtime. The id is added to the format
		// string, and the port fills %d.
		JerseyWebTarget query = client.target(String.format("http://localhost:%d" + "/bugreport/" + id, RULE.getLocalPort()));
		BugReport actual = query.request().get(BugReport.class);
		System.out.println("Got result BugReport: " + actual);
		return actual;
	}
	public void checkLookupBugReport(BugReport expected, BugReport actual) {
		// The argument order here is (actual, expected, true), the reverse of this method's own
		// parameter order.
		bugReportTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
	}
	
	
	@Test
	public void lookupBugReport0() throws Exception {
		BugReport expected = bugReportTestCollection.getByIndex(0);
		BugReport actual = testLookupBugReport(expected,expected.getId());
		MatcherAssert.assertThat(actual.getApiCallDetailIds(), Matchers.hasSize(3));
		MatcherAssert.assertThat(actual.getApiCallDetailUris(), Matchers.hasSize(3));
		// The expected URIs have a fixed port of 9000, no matter which port RULE.getLocalPort()
		// gives for the request, and they list calls 11, 12 and 13 in order.
		MatcherAssert.assertThat(actual.getApiCallDetailUris(), 
				Matchers.contains(
				new URI("http://localhost:9000/bugreport/0/call/11"),
				new URI("http://localhost:9000/bugreport/0/call/12"),
				new URI("http://localhost:9000/bugreport/0/call/13")
		));
	}
	@Test
	public void lookupBugReport1() throws Exception {
		BugReport expected = bugReportTestCollection.getByIndex(1);
		BugReport actual = testLookupBugReport(expected,expected.getId());
		// Bug reports 1 and 2 are expected to have no calls, so their id and URI lists are both
		// empty.
		MatcherAssert.assertThat(actual.getApiCallDetailIds(), Matchers.hasSize(0));
		MatcherAssert.assertThat(actual.getApiCallDetailUris(), Matchers.hasSize(0));
	}
	@Test
	public void lookupBugReport2() throws Exception {
		BugReport expected = bugReportTestCollection.getByIndex(2);
		BugReport actual = testLookupBugReport(expected,expected.getId());
		MatcherAssert.assertThat(actual.getApiCallDetailIds(), Matchers.hasSize(0));
		MatcherAssert.assertThat(actual.getApiCallDetailUris(), Matchers.hasSize(0));
	}
	
	
	public SerializableApiCallDetails testLookupCall(SerializableApiCallDetails expected, int bugReportId, int callId) throws Exception {
		SerializableApiCallDetails actual = doLookupCall(bugReportId, callId);
		
		checkLookupCall(expected, actual);
		
		return actual;
	}
	
	public SerializableApiCallDetails doLookupCall(int bugReportId, int callId) throws Exception {
		assert(client != null);
		JerseyWebTarget query = client.target(String.format("http://localhost:%d" + "/bugreport/" + bugReportId + "/call/" + callId, RULE.getLocalPort()));
		// Asks for JSON explicitly, because the same URL can also return HTML (see
		// doLookupCallAsHtml).
		SerializableApiCallDetails actual = query.request().accept(MediaType.APPLICATION_JSON).get(SerializableApiCallDetails.class);
		System.out.println("Got result SerializableApiCallDetails: " + actual);
		return actual;
	}
	
	public void checkLookupCall(SerializableApiCallDetails expected, SerializableApiCallDetails actual) {
		bugReportCallTestCollection.assertSame(actual, expected);
	}
	
	public String doLookupCallAsHtml(int bugReportId, int callId) throws Exception {
		assert(client != null);
		JerseyWebTarget query = client.target(String.format("http://localhost:%d" + "/bugreport/" + bugReportId + "/call/" + callId, RULE.getLocalPort()));
		// Same URL as doLookupCall, but the TEXT_HTML Accept header selects the HTML form, which
		// is returned as a raw string.
		return query.request().accept(MediaType.TEXT_HTML).get(String.class);
	}
	
	public List<SerializableApiCallDetails> doLookupAllCallsMinimal(int bugReportId) throws Exception {
		assert(client != null);
		JerseyWebTarget query = client.target(String.format("http://localhost:%d" + "/bugreport/" + bugReportId + "/call", RULE.getLocalPort()));
		// The anonymous GenericType subclass keeps the List element type at runtime, so Jersey can
		// deserialize each element as SerializableApiCallDetails. A plain List.class would lose
		// it.
		List<SerializableApiCallDetails> actual = query.request().get(new GenericType<List<SerializableApiCallDetails>>(){});
		System.out.println("Got result SerializableApiCallDetails: " + actual);
		return actual;
	}
	
	@Test
	public void lookupCall0() throws Exception {
		SerializableApiCallDetails expected = bugReportCallTestCollection.getByIndex(0);
		// All call lookups use bug report 0, the only report with calls. Fixture index 0 supplies
		// the call id used in /bugreport/0/call/<id>.
		testLookupCall(expected, 0, expected.getId());
	}
	@Test
	public void lookupCallAsHtml0() throws Exception {
		SerializableApiCallDetails expected = bugReportCallTestCollection.getByIndex(0);
		String html = doLookupCallAsHtml(0, expected.getId());
		System.out.print("Got call as HTML: " + html);
		MatcherAssert.assertThat(html, Matchers.is(Matchers.notNullValue()));
		// Checks only that an HTML document starts somewhere in the body, not what it contains.
		MatcherAssert.assertThat(html, Matchers.containsString("<html"));
	}
	@Test
	public void lookupCall1() throws Exception {
		SerializableApiCallDetails expected = bugReportCallTestCollection.getByIndex(1);
		testLookupCall(expected, 0, expected.getId());
	}
	@Test
	public void lookupCall2() throws Exception {
		SerializableApiCallDetails expected = bugReportCallTestCollection.getByIndex(2);
		testLookupCall(expected, 0, expected.getId());
	}
	
	@Test
	public void lookupAllCallsMinimal() throws Exception {
		List<SerializableApiCallDetails> actual = doLookupAllCallsMinimal(0);
		MatcherAssert.assertThat(actual, Matchers.hasSize(3));
		// Compares by position, so the list must come back in the same order as the fixture
		// collection. Only the summary fields are checked, not the full call details.
		for (int i = 0 ; i < 3 ; i++) {
			SerializableApiCallDetails expectedCall = bugReportCallTestCollection.getByIndex(i);
			SerializableApiCallDetails actualCall = actual.get(i);
			MatcherAssert.assertThat(actualCall.getId(), Matchers.is(expectedCall.getId()));
			MatcherAssert.assertThat(actualCall.getAuthorityUrn(), Matchers.is(expectedCall.getAuthorityUrn()));
			MatcherAssert.assertThat(actualCall.getAuthorityName(), Matchers.is(expectedCall.getAuthorityName()));
			MatcherAssert.assertThat(actualCall.getApiName(), Matchers.is(expectedCall.getApiName()));
			MatcherAssert.assertThat(actualCall.getGeniMethodName(), Matchers.is(expectedCall.getGeniMethodName()));
			MatcherAssert.assertThat("wrong stoptime for call " + i, actualCall.getStopTime(), Matchers.is(expectedCall.getStopTime()));
			MatcherAssert.assertThat("wrong starttime for call " + i, actualCall.getStartTime(), Matchers.is(expectedCall.getStartTime()));
		}
	}
	
}
