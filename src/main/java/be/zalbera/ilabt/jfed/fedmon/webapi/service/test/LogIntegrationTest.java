/*
 * Integration tests for the log REST resource. The Dropwizard application starts once per class
 * from the testing YAML and is driven over HTTP with a Jersey client, and responses are checked
 * against fixture logs from LogTestCollection. Class setup sets the base URL, installs and locks a
 * test clock, and recreates the test database. Each test then gets a fresh client, a zero clock
 * offset and a refilled database, so writes made by one test do not reach the next. Some tests
 * first change rows with direct SQL to reopen a completed log, then append to it or update it
 * through the helper call methods.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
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
import org.hamcrest.Matchers;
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

public class LogIntegrationTest {
    private static final Logger LOG = LoggerFactory.getLogger(LogIntegrationTest.class);

    /**
     * Starts the application on a local port for the whole class. Its configuration and port are
     * read by setUp and by every call helper that builds a URL.
     */
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE = new DropwizardAppRule<>(
            (Class) FedmonWebApiServiceApplication.class, "../fedmon-webapi-service-TESTING.yml");

    /**
     * Expected objects compared against what the server returns. They are static because they are
     * built once in setUp and shared by all tests.
     */
    private static LogTestCollection logTestCollection;
    private static TaskTestCollection taskTestCollection;
    private static ResultTestCollection resultTestCollection;

    /**
     * Shared with the server through Clock, so tests can shift "now" and predict the timestamps
     * the server stores.
     */
    protected static Clock.DefaultTestTimeProvider timeProvider;

    /**
     * Class-level database handle used for the one-time recreate, for direct SQL inside tests and
     * for closing in tearDown. initClient opens its own short-lived instance instead.
     */
    private static FedmonTestPostgresDB testPostgresDB;

    /**
     * One client per test, created in initClient and closed in closeClient.
     */
    Client client;

    @BeforeClass
    public static void setUp() throws Exception {
        setUp(RULE);
    }

    /**
     * Public static overload, so another test class can run the same setup against its own rule.
     */
    public static void setUp(DropwizardAppRule<FedmonWebApiServiceConfiguration> RULE) throws Exception {
        //base url used to generate the uris of returned objects
        RULE.getConfiguration().setBaseUrl(String.format("http://localhost:%d/", RULE.getLocalPort()));

        // The clock is installed and locked before any test calls the server, so the server's
        // "now" comes from this provider. tearDown undoes this with Clock.reset.
        timeProvider = new Clock.DefaultTestTimeProvider();
        Clock.set(timeProvider);
        Clock.lockProvider();

        testPostgresDB = new FedmonTestPostgresDB(RULE);

        // Runs once per class. The row data each test sees comes from the refill in initClient.
        testPostgresDB.recreateDB();

        logTestCollection = new LogTestCollection();

        resultTestCollection = new ResultTestCollection(true);

        taskTestCollection = new TaskTestCollection();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // This assert is only checked when the JVM runs with assertions enabled.
        assert testPostgresDB != null;
        testPostgresDB.close();

        Clock.reset();
    }

    @Before
    public void initClient() throws Exception {
        client = new JerseyClientBuilder().build();

        // Clears any offset left by an earlier test. For example, testUpdateLog0 moves the clock
        // forward 5 minutes, and without this reset the timestamps in later tests would shift.
        timeProvider.setNowOffsetMinutes(0L);

        //refill the DB before each test
        final FedmonTestPostgresDB testPostgresDB = new FedmonTestPostgresDB(RULE);
        // The local variable shadows the static field. This separate connection is closed right
        // after the refill, and the class-level one stays open for direct SQL and tearDown.
        testPostgresDB.refillDB();
        testPostgresDB.close();
    }

    @After
    public void closeClient() {
        // Setting the field back to null means a second call, or a call after a failed initClient,
        // does nothing.
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * Thrown by the append and update helpers when the status is outside 2xx. Tests declared with
     * expected = CallFailedException pass only if this is raised.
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
     * Builds a Log from the arguments, posts it as JSON to /log/ and reads the created Log back.
     * Arguments left null are sent unset. Because the typed post is used, a non-2xx reply raises a
     * JAX-RS exception, not CallFailedException.
     */
    public Log createLogCall(String name, Long taskId, Long resultId, Timestamp startTime, Boolean live, Log.LogMediaType mediaType) throws Exception, CallFailedException {
        final WebTarget w = client.target(String.format("http://localhost:%d/log/", RULE.getLocalPort()));

        LogBuilder logBuilder = new LogBuilder()
                .setName(name)
                .setLive(live)
                .setMediaType(mediaType)
                .setResultId(resultId)
                .setTaskId(taskId)
                .setStartTime(startTime);

        return w.request().accept(MediaType.APPLICATION_JSON).post(Entity.json(logBuilder.create()), Log.class);
    }

    /**
     * Posts the text to the log's own content URI, typed with the log's media type as mapped by
     * LogResource.
     */
    public void appendStringContentCall(Log log, String content) throws Exception, CallFailedException {
        assert log.getContent() != null;

        Response r = client.target(log.getContent()).request()
                .post(Entity.entity(content,
                        LogResource.logMediaTypeToJerseyMediaType(log.getMediaType())));

        // Only statuses 200 to 299 count as success. For example, a 409 or 415 reply becomes a
        // CallFailedException that carries the status.
        if (r.getStatus() < 200 || r.getStatus() >= 300)
            throw new CallFailedException("Call went wrong: " + r.getStatus() + " " + r);
    }
    /**
     * When overrideMediaType is set, the bytes are sent under that type instead of the log's own.
     * testAppendContent1FailWrongType uses this to send BINARY data to log 1.
     */
    public void appendContentCall(Log log, byte[] content, Log.LogMediaType overrideMediaType) throws Exception, CallFailedException {
        assert log.getContent() != null;

        Response r = client.target(log.getContent()).request()
                .post(Entity.entity(content,
                        (overrideMediaType != null) ?
                                LogResource.logMediaTypeToJerseyMediaType(overrideMediaType) :
                                LogResource.logMediaTypeToJerseyMediaType(log.getMediaType())));

        if (r.getStatus() < 200 || r.getStatus() >= 300)
            throw new CallFailedException("Call went wrong: " + r.getStatus() + " " + r);
    }
    /**
     * Sends the whole log as JSON with PUT to /log/{id}/. The status check below turns any
     * rejection into a CallFailedException.
     */
    public void updateLogCall(Log updatedLog) throws Exception, CallFailedException {
        Response r = client.target(String.format("http://localhost:%d/log/%d/", RULE.getLocalPort(), updatedLog.getId())).request()
                .put(Entity.entity(updatedLog, MediaType.APPLICATION_JSON_TYPE));

        if (r.getStatus() < 200 || r.getStatus() >= 300)
            throw new CallFailedException("Call went wrong: " + r.getStatus() + " " + r);
    }

    /**
     * A typed get, so a missing id or any other non-2xx reply raises a JAX-RS exception.
     */
    public Log getLogCall(Long id) throws Exception, CallFailedException {
        final WebTarget w = client.target(String.format("http://localhost:%d/log/%d", RULE.getLocalPort(), id));

        return w.request().get(Log.class);
    }
    public String getLogStringContentCall(Log log) throws Exception, CallFailedException {
        assert log.getContent() != null;

        return client.target(log.getContent()).request()
                .get(String.class);
    }
    /**
     * Asks for octet-stream so the body is read as raw bytes rather than text.
     */
    public byte[] getLogContentCall(Log log) throws Exception, CallFailedException {
        assert log.getContent() != null;

        return client.target(log.getContent()).request()
                .accept(MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .get(byte[].class);
    }

    public void testLookup(Log expected, long id) throws Exception {
        final Log actual = getLogCall(id);

        checkLookup(expected, actual);
    }
    /**
     * Passes true as the third argument to assertSameAndExpectActualHasUri, as testCreateLog does.
     */
    public void checkLookup(Log expected, Log actual) {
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
     * When the expected text is null, the check accepts either null or an empty string from the
     * content endpoint.
     */
    public void testLookupContent(Log log, String expectedStringContent) throws Exception {
        final Log lookedUpLog = getLogCall(log.getId());
        LOG.debug("testLookupContent for log with content URI: " + lookedUpLog.getContent());
        final String actualStringContent = getLogStringContentCall(lookedUpLog);
        if (expectedStringContent != null)
            assertThat(actualStringContent, Matchers.is(equalTo(expectedStringContent)));
        else
            assertThat(actualStringContent, is(anyOf(nullValue(), equalTo(""))));
    }
    /**
     * In this byte variant, a null expectation requires a null body; an empty array does not
     * match.
     */
    public void testLookupContent(Log log, byte[] expectedContent) throws Exception {
        final Log lookedUpLog = getLogCall(log.getId());
        LOG.debug("testLookupContent for log with content URI: " + lookedUpLog.getContent());
        final byte[] actualContent = getLogContentCall(lookedUpLog);
        if (expectedContent != null)
            assertThat(actualContent, Matchers.is(equalTo(expectedContent)));
        else
            assertThat(actualContent, Matchers.is(nullValue()));
    }

    @Test
    public void lookupContent0() throws Exception {
        final Log log = logTestCollection.getByIndex(0);
        String expected = logTestCollection.getContent0();

        testLookupContent(log, expected);
    }

    @Test
    public void lookupContent1() throws Exception {
        final Log log = logTestCollection.getByIndex(1);
        // Fixture log 1 is expected to start with no content. testAppendContent1 relies on this
        // too.
        String expected = null;

        testLookupContent(log, expected);
    }

    @Test
    public void lookupContent2() throws Exception {
        final Log log = logTestCollection.getByIndex(2);
        byte[] expected = logTestCollection.getContent2();

        testLookupContent(log, expected);
    }

    /**
     * Reads the log's live flag from the argument, but its completion state from a fresh fetch. A
     * live log must stay open, with no stop time. A non-live log must be complete and have a stop
     * time after the append.
     */
    private void checkAppendedLog(Log log) throws Exception {
        Log currentLog = getLogCall(log.getId());
        if (log.isLive()) {
            assertThat(currentLog.isComplete(), is(false));
            assertThat(currentLog.getStopTime(), is(nullValue()));
        } else {
            assertThat(currentLog.isComplete(), is(true));
            assertThat(currentLog.getStopTime(), is(notNullValue()));
        }
    }

    /**
     * Log 0 starts complete, as testNoChangeForTest shows, so the append is expected to be
     * rejected. The lookup below runs only if no exception is thrown.
     */
    @Test(expected = CallFailedException.class)
    public void testAppendContent1fail() throws Exception {
        final Log log = logTestCollection.getByIndex(0);
        String orig = logTestCollection.getContent0();
        String additional = "test 1 2 3\n" + "test!\n";
        final Log lookedUpLog = getLogCall(log.getId());

        LOG.debug("appending string content to log with content URI: " + lookedUpLog.getContent());
        appendStringContentCall(lookedUpLog, additional);
        String expected = orig; //appending is not possible, so the original should still be there

        testLookupContent(lookedUpLog, expected);
    }

    @Test
    public void testChangeForTest() throws Exception {
        // Reopens log 0 directly in SQL. testNoChangeForTest expects it to be complete again,
        // which holds because initClient refills the database before every test.
        testPostgresDB.executeStatement("UPDATE log SET complete=false,stop=NULL WHERE id=0");

        final Log actual = getLogCall(0L);

        assertThat(actual.getComplete(), Matchers.is((false)));
        assertThat(actual.getStopTime(), Matchers.is(nullValue()));
    }

    @Test
    public void testNoChangeForTest() throws Exception {
        final Log actual = getLogCall(0L);

        assertThat(actual.getComplete(), Matchers.is(true));
        assertThat(actual.getStopTime(), Matchers.is(notNullValue()));
    }

    @Test
    public void testAppendContent0() throws Exception {
        // Reopening log 0 first lets the append succeed, so the expected content is the fixture
        // text followed by the added text.
        testPostgresDB.executeStatement("UPDATE log SET complete=false,stop=NULL WHERE id=0");

        final Log log = logTestCollection.getByIndex(0);
        String orig = logTestCollection.getContent0();
        String additional = "test 1 2 3\n" + "test!\n";
        final Log lookedUpLog = getLogCall(log.getId());

        LOG.debug("appending string content to log with content URI: " + lookedUpLog.getContent());
        appendStringContentCall(lookedUpLog, additional);
        String expected = orig + additional;

        testLookupContent(lookedUpLog, expected);
        checkAppendedLog(lookedUpLog); //log not live, so finished
    }
    @Test
    public void testAppendContent1() throws Exception {
        final Log log = logTestCollection.getByIndex(1);
        String additional = "{\n" +
                "  \"test\": \"ok\"\n" +
                "}\n";
        final Log lookedUpLog = getLogCall(log.getId());

        LOG.debug("appending string content to log with content URI: " + lookedUpLog.getContent());
        appendStringContentCall(lookedUpLog, additional);
        // Log 1 starts empty, so the expected content is just the appended text.
        String expected = additional;

        testLookupContent(lookedUpLog, expected);
        checkAppendedLog(lookedUpLog);
    }
    @Test(expected = CallFailedException.class)
    public void testAppendContent1FailWrongType() throws Exception {
        final Log log = logTestCollection.getByIndex(1);
        // Two bytes sent as BINARY to a log with another media type. The test passes only if the
        // server refuses them.
        byte[] bad = new byte[]{0x05, 0x0F};
        final Log lookedUpLog = getLogCall(log.getId());

        LOG.debug("appending string content to log with content URI: " + lookedUpLog.getContent());
        appendContentCall(lookedUpLog, bad, Log.LogMediaType.BINARY);
        //if the call above doesn't go wrong, it's a bug
        String expected = null;
        testLookupContent(lookedUpLog, expected);
    }

    @Test
    public void testAppendContent2() throws Exception {
        final Log log = logTestCollection.getByIndex(2);
        byte[] orig = logTestCollection.getContent2();
        byte[] additional = new byte[]{50, 60, 70};
        final Log lookedUpLog = getLogCall(log.getId());

        LOG.debug("appending string content to log with content URI: " + lookedUpLog.getContent());
        appendContentCall(lookedUpLog, additional, null);
        // The literal hard-codes fixture content 2 as {0, 2, 4, 6, 8} followed by the three
        // appended bytes. If the fixture changes, this array must change with it.
        byte[] expected = new byte[]{0, 2, 4, 6, 8, 50, 60, 70};

        testLookupContent(lookedUpLog, expected);
        checkAppendedLog(lookedUpLog);
    }

    @Test
    public void testCreateLog() throws Exception {
        // Task id, result id and start time are left unset, so createLogCall sends them as null
        // and the server fills them in.
        LogBuilder expected = new LogBuilder();
        expected.setMediaType(Log.LogMediaType.JSON);
        expected.setLive(false);
        expected.setComplete(null);
        expected.setName("createdForTest.html");

        final Log createdLog = createLogCall(expected.getName(), expected.getTaskId(),
                expected.getResultId(), expected.getStartTime(),
                expected.getLive(), expected.getMediaType());

        //patch missing expected field
        expected.setStartTime(timeProvider.nowTimestamp());
        expected.setComplete(false);
        expected.setSize(0L);

        //check returned object is complete
        assertThat(createdLog, is(notNullValue()));
        assertThat(createdLog.getId(), is(notNullValue()));
        assertThat(createdLog.getUri(), is(notNullValue()));
        assertThat(createdLog.getContent(), is(notNullValue()));

        // The id is assigned by the server, so it is copied in before comparing the full object.
        expected.setId(createdLog.getId());

        //check that all expected values are set
        logTestCollection.assertSameAndExpectActualHasUri(
                createdLog, expected.create(), true);
    }

    @Test
    public void testUpdateLog0() throws Exception {
        testPostgresDB.executeStatement("UPDATE log SET complete=false,stop=NULL WHERE id=0");
        Log log = logTestCollection.getByIndex(0);

        final Log serverLog = getLogCall(log.getId());
        // Advances the clock 5 minutes from the zero offset set in initClient, so the stop time
        // lands 5 minutes after the fixture's "now".
        timeProvider.relativeNowOffsetMinutes(5L);
        LogBuilder logBuilder = new LogBuilder(serverLog).setComplete(true)
                        .setStopTime(timeProvider.nowTimestamp());

        updateLogCall(logBuilder.create());
        // Fetches the stored log again and compares it field by field with the object that was
        // sent.
        testLookup(logBuilder.create(), log.getId());
    }
    @Test
    public void testUpdateLog1() throws Exception {
        // Updates fixture log 2, which is not reopened first. Besides closing it, the update links
        // task 0 and result 0, and the lookup checks that these links were saved.
        Log log = logTestCollection.getByIndex(2);

        final Log serverLog = getLogCall(log.getId());
        timeProvider.relativeNowOffsetMinutes(5L);
        LogBuilder logBuilder = new LogBuilder(serverLog)
                .setComplete(true)
                .setStopTime(timeProvider.nowTimestamp())
                .setTask(taskTestCollection.getByIndex(0))
                .setResult(resultTestCollection.getByIndex(0))
                ;

        updateLogCall(logBuilder.create());
        testLookup(logBuilder.create(), log.getId());
    }
}
