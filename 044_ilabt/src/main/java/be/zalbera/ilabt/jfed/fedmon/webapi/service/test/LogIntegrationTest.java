/*
 * Runs the web API service in-process through a Dropwizard rule and tests its log endpoints over
 * HTTP with a Jersey client: looking logs up, reading their content, appending content, creating
 * logs and updating them. Class setup installs a test time provider in the shared Clock, recreates
 * the Postgres test database and builds the expected-data collections. Before each test the
 * database is refilled and the clock offset is reset to zero, so tests that change rows (for
 * example reopening log 0) do not affect the next test. Each *Call helper sends one HTTP request.
 * The POST and PUT helpers turn any non-2xx status into CallFailedException, while the GET helpers
 * return the deserialized body. Results are checked against LogTestCollection.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.LogResource;

import io.dropwizard.testing.junit.DropwizardAppRule;

import java.sql.Timestamp;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.JerseyClientBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

/**
 * Integration test: test service as whole
 */
public class LogIntegrationTest {
    private final static Logger LOG = LoggerFactory.getLogger(LogIntegrationTest.class);

    /**
     * Starts the application once for the whole class from the given YAML config. Its local port
     * is read again for every URL built below.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE =
            new DropwizardAppRule<>(FedmonWebApiServiceApplication.class,
                                    "../fedmon-webapi-service-TESTING.yml");
    private static LogTestCollection logTestCollection;
    private static TaskTestCollection taskTestCollection;
    private static ResultTestCollection resultTestCollection;
    /**
     * Shared test clock. Tests move it forward with relativeNowOffsetMinutes, and initClient sets
     * it back to offset 0 before each test.
     */
    protected static Clock.DefaultTestTimeProvider timeProvider;
    private static FedmonTestPostgresDB testPostgresDB;

    Client client;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * Takes the rule as a parameter so it works with any started rule. The base URL is built from
     * the rule's actual local port. The test time provider is installed in Clock and locked before
     * the database is recreated and the collections are built.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        // configure base-url to localhost and selected port
        RULE.getConfiguration().setBaseUrl(String.format("http://localhost:%d/", RULE.getLocalPort()));

        timeProvider = new Clock.DefaultTestTimeProvider();
        Clock.set(timeProvider);
        Clock.lockProvider();

        testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.recreateDB();

        logTestCollection = new LogTestCollection();
        resultTestCollection = new ResultTestCollection(true);
        taskTestCollection = new TaskTestCollection();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // This assert only runs with -ea. Without it, a failed setUp shows up here as a
        // NullPointerException.
        assert testPostgresDB != null;
        testPostgresDB.close();
        Clock.reset();
    }

    @Before
    public void initClient() throws Exception {
        client = new JerseyClientBuilder().build();
        // Undoes any clock offset left by an earlier test, such as the 5-minute shift in the
        // update tests.
        timeProvider.setNowOffsetMinutes(0L);
        // A separate short-lived DB handle restores the seeded rows and is closed right away. The
        // class-level handle stays open for executeStatement calls.
        final FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
        testPostgresDB.refillDB();
        testPostgresDB.close();
    }

    @After
    public void closeClient() {
        // The client stays null if building it in initClient threw.
        if (client != null) {
            client.close();
        }
    }


    /**
     * Checked exception thrown by the append and update helpers when the status is outside
     * 200–299. Tests declared with expected=CallFailedException depend on it.
     */
    public static class CallFailedException extends Exception {
        public CallFailedException() {
        }

        public CallFailedException(String message) {
            super(message);
        }

        public CallFailedException(String message, Throwable cause) {
            super(message, cause);
        }

        public CallFailedException(Throwable cause) {
            super(cause);
        }

        public CallFailedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }

    /**
     * POSTs a JSON Log built from the arguments to /log/ and deserializes the reply. Null
     * arguments go into the builder as they are; testCreateLog passes null task, result and start
     * time. An error status is raised by Jersey here, not as CallFailedException.
     */
    public Log createLogCall(String name, Long taskId, Long resultId, Timestamp startTime, Boolean live,
            Log.LogMediaType mediaType) throws Exception, CallFailedException {
        final WebTarget w = client.target(
                String.format("http://localhost:%d/log/", RULE.getLocalPort())
        );

        final LogBuilder logBuilder = new LogBuilder()
                .setName(name)
                .setLive(live)
                .setMediaType(mediaType)
                .setResultId(resultId)
                .setTaskId(taskId)
                .setStartTime(startTime);
        final Log res = w
                .request()
                .accept(MediaType.APPLICATION_JSON)
                .post(Entity.json(logBuilder.create()), Log.class);
        return res;
    }

    /**
     * Posts the text to the log's content URI, using the media type mapped from the log's own
     * media type. The log must therefore come from the server, so that its content URI is set.
     */
    public void appendStringContentCall(Log log, String content) throws Exception, CallFailedException {
        assert log.getContent() != null;
        final Response r = client.target(
                log.getContent()
        ).request().post(Entity.entity(content, LogResource.logMediaTypeToJerseyMediaType(log.getMediaType())));
        r.close();
        // Only 2xx counts as success. For example, a 409 or 415 reply becomes CallFailedException
        // with the status in its message.
        if (r.getStatus() >= 200 && r.getStatus() < 300) {
            return;
        } else {
            throw new CallFailedException("Call went wrong: " + r.getStatus() + " " + r);
        }
    }

    /**
     * overrideMediaType lets a test send bytes under a different type than the log declares. When
     * it is null, the log's own type is used.
     */
    public void appendContentCall(Log log, byte[] content, Log.LogMediaType overrideMediaType) throws Exception, CallFailedException {
        assert log.getContent() != null;
        final Response r = client.target(
                log.getContent()
        ).request().post(Entity.entity(content, overrideMediaType != null?
                        LogResource.logMediaTypeToJerseyMediaType(overrideMediaType) :
                        LogResource.logMediaTypeToJerseyMediaType(log.getMediaType())));
        r.close();
        if (r.getStatus() >= 200 && r.getStatus() < 300) {
            return;
        } else {
            throw new CallFailedException("Call went wrong: " + r.getStatus() + " " + r);
        }
    }

    /**
     * PUTs the whole log as JSON to /log/{id}/. The id comes from the log itself, so the log must
     * already have one.
     */
    public void updateLogCall(Log updatedLog) throws Exception, CallFailedException {
        final Response r = client.target(
                String.format("http://localhost:%d/log/%d/", RULE.getLocalPort(), updatedLog.getId())
        ).request()
                .put(Entity.entity(updatedLog, MediaType.APPLICATION_JSON_TYPE));
        r.close();
        if (r.getStatus() >= 200 && r.getStatus() < 300) {
            return;
        } else {
            throw new CallFailedException("Call went wrong: " + r.getStatus() + " " + r);
        }
    }

    public Log getLogCall(Long logId) throws Exception, CallFailedException {
        return client.target(
                String.format("http://localhost:%d/log/%d", RULE.getLocalPort(), logId)
        ).request().get(Log.class);
    }

    /**
     * Reads the content body as text. getLogContentCall below reads the same URI as raw bytes and
     * asks for octet-stream.
     */
    public String getLogStringContentCall(Log log) throws Exception, CallFailedException {
        assert log.getContent() != null;
        return client.target(
                log.getContent()
        ).request().get(String.class);
    }

    public byte[] getLogContentCall(Log log) throws Exception, CallFailedException {
        assert log.getContent() != null;
        return client.target(
                log.getContent()
        ).request(MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .get(byte[].class);
    }

    public void testLookup(Log expected, long id) throws Exception {
        final Log actual = getLogCall(id);
        checkLookup(expected, actual);
    }

    /**
     * The argument order is swapped for the collection, which takes actual first and expected
     * second.
     */
    public void checkLookup(Log expected, Log actual) {
        // check if all fields are equal and actual has a URI
        logTestCollection.assertSameAndExpectActualHasUri(actual, expected, true);
    }

    @Test
    public void lookup0() throws Exception {
        final Log expected = logTestCollection.getByIndex(0);
        testLookup(expected, expected.getId());
    }

    @Test
    public void lookup1() throws Exception {
        final Log expected = logTestCollection.getByIndex(1);
        testLookup(expected, expected.getId());
    }

    /**
     * With a null expected value, either null or an empty string is accepted.
     */
    public void testLookupContent(Log log, String expectedStringContent) throws Exception {
        final Log lookedUpLog = getLogCall(log.getId());
        LOG.debug("testLookupContent for log with content URI: " + String.valueOf(lookedUpLog.getContent()));
        final String actualStringContent = getLogStringContentCall(lookedUpLog);
        if (expectedStringContent != null) {
            assertThat(actualStringContent, is(equalTo(expectedStringContent)));
        } else {
            // missing content may arrive as an empty string
            assertThat(actualStringContent, is(anyOf(nullValue(), equalTo(""))));
        }
    }

    /**
     * The byte variant is stricter: a null expected value requires a null body.
     */
    public void testLookupContent(Log log, byte[] expectedContent) throws Exception {
        final Log lookedUpLog = getLogCall(log.getId());
        LOG.debug("testLookupContent for log with content URI: " + String.valueOf(lookedUpLog.getContent()));
        final byte[] actualContent = getLogContentCall(lookedUpLog);
        if (expectedContent != null) {
            assertThat(actualContent, is(equalTo(expectedContent)));
        } else {
            assertThat(actualContent, is(nullValue()));
        }
    }

    @Test
    public void lookupContent0() throws Exception {
        final Log log = logTestCollection.getByIndex(0);
        final String expected = logTestCollection.getContent0();
        testLookupContent(log, expected);
    }

    @Test
    public void lookupContent1() throws Exception {
        final Log log = logTestCollection.getByIndex(1);
        // The cast picks the String overload. A bare null would be ambiguous between String and
        // byte[].
        testLookupContent(log, (String)null);
    }

    @Test
    public void lookupContent2() throws Exception {
        final Log log = logTestCollection.getByIndex(2);
        testLookupContent(log, logTestCollection.getContent2());
    }

    /**
     * Reads the log again from the server, because the passed-in copy was fetched before the
     * append. Its live flag decides which end state is expected.
     */
    private void checkAppendedLog(Log log) throws Exception {
        final Log currentLog = getLogCall(log.getId());

        if (log.isLive()) {
            // Live logs will not be changed
            assertThat(currentLog.isComplete(), is(false));
            assertThat(currentLog.getStopTime(), is(nullValue()));
        } else {
            // Non-live logs will be completed
            assertThat(currentLog.isComplete(), is(true));
            assertThat(currentLog.getStopTime(), is(notNullValue()));
        }
    }

    /**
     * Log 0 is seeded as complete, so the append must be rejected. The lookup after it is never
     * reached when the test passes.
     */
    @Test(expected = CallFailedException.class)
    public void testAppendContent1fail() throws Exception {
        final Log log = logTestCollection.getByIndex(0);
        final String orig = logTestCollection.getContent0();
        final String additional = "test 1 2 3\ntest!\n";
        final Log lookedUpLog = getLogCall(log.getId());
        LOG.debug("appending string content to log with content URI: " + String.valueOf(lookedUpLog.getContent()));

        appendStringContentCall(lookedUpLog, additional);

        final String expected = orig;
        testLookupContent(lookedUpLog, expected);
    }

    @Test()
    public void testChangeForTest() throws Exception {
        // Checks that a direct SQL change shows up through the API. testNoChangeForTest then
        // relies on the per-test refill to restore row 0, whatever the test order.
        testPostgresDB.executeStatement("UPDATE log SET complete=false,stop=NULL WHERE id=0");
        final Log actual = getLogCall(0L);
        assertThat(actual.getComplete(), is(false));
        assertThat(actual.getStopTime(), is(nullValue()));

    }

    @Test()
    public void testNoChangeForTest() throws Exception {
        final Log actual = getLogCall(0L);
        assertThat(actual.getComplete(), is(true));
        assertThat(actual.getStopTime(), is(notNullValue()));
    }

    @Test()
    public void testAppendContent0() throws Exception {
        // Reopens log 0 so the append is allowed. Because log 0 is live, checkAppendedLog then
        // expects it to stay incomplete with no stop time.
        testPostgresDB.executeStatement("UPDATE log SET complete=false,stop=NULL WHERE id=0");
        final Log log = logTestCollection.getByIndex(0);
        final String orig = logTestCollection.getContent0();
        final String additional = "test 1 2 3\ntest!\n";
        final Log lookedUpLog = getLogCall(log.getId());
        LOG.debug("appending string content to log with content URI: " + String.valueOf(lookedUpLog.getContent()));

        appendStringContentCall(lookedUpLog, additional);

        // The seeded text of log 0 followed directly by the appended text.
        final String expected = orig + additional;
        testLookupContent(lookedUpLog, expected);
        checkAppendedLog(lookedUpLog);

    }

    @Test
    public void testAppendContent1() throws Exception {
        // Log 1 starts with empty content (see lookupContent1), so after the append the content is
        // just the appended JSON. Log 1 is not live, so it must be completed afterwards.
        final Log log = logTestCollection.getByIndex(1);
        final String additional = "{\n" +
                "  \"test\": \"ok\"\n" +
                "}\n";
        final Log lookedUpLog = getLogCall(log.getId());
        LOG.debug("appending string content to log with content URI: " + String.valueOf(lookedUpLog.getContent()));

        appendStringContentCall(lookedUpLog, additional);

        final String expected = additional;
        testLookupContent(lookedUpLog, expected);
        checkAppendedLog(lookedUpLog);
    }

    @Test(expected = CallFailedException.class)
    public void testAppendContent1FailWrongType() throws Exception {
        final Log log = logTestCollection.getByIndex(1);
        // Raw bytes sent as BINARY to a JSON log, so the server must refuse them.
        final byte[] bad = new byte[]{5, 15};
        final Log lookedUpLog = getLogCall(log.getId());
        LOG.debug("appending string content to log with content URI: " + String.valueOf(lookedUpLog.getContent()));

        appendContentCall(lookedUpLog, bad, Log.LogMediaType.BINARY);

        final String expected = null;
        testLookupContent(lookedUpLog, expected);
    }

    @Test
    public void testAppendContent2() throws Exception {
        final Log log = logTestCollection.getByIndex(2);
        final byte[] orig = logTestCollection.getContent2();
        // Log 2 is seeded with the 5 bytes {0,2,4,6,8}. After appending, the content should be the
        // 8 bytes {0,2,4,6,8,50,60,70}.
        final byte[] additional = new byte[]{50, 60, 70};
        final Log lookedUpLog = getLogCall(log.getId());
        LOG.debug("appending string content to log with content URI: " + String.valueOf(lookedUpLog.getContent()));

        appendContentCall(lookedUpLog, additional, null);

        // build the expected byte array
        final byte[] expected = new byte[orig.length + additional.length];
        int i=0;
        for (byte b: orig) {
            expected[i] = b;
            i++;
        }
        for (byte b: additional) {
            expected[i] = b;
            i++;
        }

        testLookupContent(lookedUpLog, expected);
        checkAppendedLog(lookedUpLog);
    }

    @Test
    public void testCreateLog() throws Exception {
        // The same builder provides the request arguments and, after the fields the server sets
        // are filled in, the expected result.
        final LogBuilder expected = new LogBuilder();
        expected.setMediaType(Log.LogMediaType.JSON);
        expected.setLive(false);
        expected.setComplete(null);
        expected.setName("createdForTest.html");

        final Log createdLog = createLogCall(
                expected.getName(),
                expected.getTaskId(),
                expected.getResultId(),
                expected.getStartTime(),
                expected.getLive(),
                expected.getMediaType()
        );

        // The server is expected to stamp the start time from the shared clock, which is at offset
        // 0 after initClient. A new log should also be incomplete and empty.
        expected.setStartTime(timeProvider.nowTimestamp());
        expected.setComplete(false);
        expected.setSize(0L);

        // check if all fields have the expected value
        assertThat(createdLog, is(notNullValue()));
        assertThat(createdLog.getId(), is(notNullValue()));
        assertThat(createdLog.getUri(), is(notNullValue()));
        assertThat(createdLog.getContent(), is(notNullValue()));


        // The id is assigned by the server, so it is copied from the response before comparing.
        expected.setId(createdLog.getId());
        logTestCollection.assertSameAndExpectActualHasUri(createdLog, expected.create(), true);
    }

    @Test()
    public void testUpdateLog0() throws Exception {
        // Reopens log 0 and moves the clock 5 minutes forward, so the stop time sent differs from
        // any seeded value. The update starts from the server's copy, so all other fields stay
        // unchanged.
        testPostgresDB.executeStatement("UPDATE log SET complete=false,stop=NULL WHERE id=0");
        final Log log = logTestCollection.getByIndex(0);
        final Log serverLog = getLogCall(log.getId());
        timeProvider.relativeNowOffsetMinutes(5L);
        final LogBuilder logBuilder = new LogBuilder(serverLog)
                .setComplete(true)
                .setStopTime(timeProvider.nowTimestamp());
        updateLogCall(logBuilder.create());
        testLookup(logBuilder.create(), log.getId());
    }

    @Test()
    public void testUpdateLog1() throws Exception {
        // Log 2 is seeded with no task or result. This update also links task 0 and result 0 of
        // the collections and checks that a lookup returns them.
        final Log log = logTestCollection.getByIndex(2);
        final Log serverLog = getLogCall(log.getId());
        timeProvider.relativeNowOffsetMinutes(5L);
        final LogBuilder logBuilder = new LogBuilder(serverLog)
                .setComplete(true)
                .setStopTime(timeProvider.nowTimestamp())
                .setTask(taskTestCollection.getByIndex(0))
                .setResult(resultTestCollection.getByIndex(0));
        updateLogCall(logBuilder.create());
        testLookup(logBuilder.create(), log.getId());
    }
}
