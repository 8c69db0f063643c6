package be.zalbera.ilabt.jfed.bugreport;

import be.zalbera.ilabt.jfed.bugreport.jira.JiraClient;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientDirect;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import stubs.jira.JiraStandIn;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.*;

/**
 * Runs the bug report service on PostgreSQL (database bugreport_test) with the Jira stand-in and an SMTP server
 * (GreenMail) on loopback, and sends reports as the experimenter GUI does (FedmonWebApiClientDirect).
 */
public class BugReportServiceTest {
    /**
     * Static fields are set in source order, so JIRA, SMTP_PORT and SMTP exist before RULE reads
     * JIRA.getBaseUrl() and SMTP_PORT for its config overrides.
     */
    private static final JiraStandIn JIRA = startJira();
    private static final int SMTP_PORT = freePort();
    private static final GreenMail SMTP = startSmtp(SMTP_PORT);

    @ClassRule
    public static final DropwizardAppRule<JFedBugReportWebApiConfiguration> RULE = new DropwizardAppRule<>(
            JFedBugReportWebApiApplication.class, ResourceHelpers.resourceFilePath("bugreport-test.yml"),
            ConfigOverride.config("jiraBaseUrl", JIRA.getBaseUrl()),
            ConfigOverride.config("adminEmail.smtpServer", "127.0.0.1:" + SMTP_PORT));

    private static JiraStandIn startJira() {
        try {
            // The user and password given here are the ones the tests later pass to JiraClient,
            // and FEDIBBTDEV is the project key they search.
            return new JiraStandIn(0, "jira", "jirapass", Collections.singletonList("FEDIBBTDEV"), Collections.emptyList()).start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A free TCP port on this machine (also used by the bug-report viewer's test). */
    public static int freePort() {
        // Port 0 makes the OS choose a free port; the socket is closed by try-with-resources, so
        // only the number is kept.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A started SMTP server on loopback at the port (also used by the bug-report viewer's test). */
    public static GreenMail startSmtp(int port) {
        final GreenMail g = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        g.start();
        return g;
    }

    @AfterClass
    public static void stopServers() {
        // Only the two servers started by this class are stopped here; the service itself is
        // stopped by its class rule.
        SMTP.stop();
        JIRA.stop();
    }

    /** The client as the GUI's BugReportToServerTask builds it: no user certificate, no call logging. */
    private FedmonWebApiClientDirect client() {
        // Every request goes under /bugreport on the port the rule actually bound.
        final String base = "http://127.0.0.1:" + RULE.getLocalPort() + "/bugreport";
        return new FedmonWebApiClientDirect(new FedmonWebApiClientConfig() {
            @Override
            public URIBuilder getUriBuilder(Class<? extends JsonLdObject> objectClass, boolean isRead) {
                // The object class is ignored: all collection requests use the same base path.
                return uriBuilder(base);
            }

            @Override
            public URIBuilder getUriBuilder(Class<? extends JsonLdObject> objectClass, String idSuffix, boolean isRead) {
                // An ID request is the base path plus "/" and the ID suffix, for example
                // /bugreport/12.
                return uriBuilder(base + "/" + idSuffix);
            }

            @Override
            public JFedTrustStore getTrustStore() {
                return new JFedTrustStore();
            }

            @Override
            public List<X509Certificate> getUserCertificateChain() {
                // A null chain and key mean no client certificate is sent, as the GUI does for bug
                // reports.
                return null;
            }

            @Override
            public PrivateKey getUserPrivateKey() {
                return null;
            }

            @Override
            public Logger getLogger() {
                return null;
            }
        });
    }

    private static URIBuilder uriBuilder(String uri) {
        try {
            return new URIBuilder(uri);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static BugReport report(BugReport.ReportType type, String subject) {
        // The log line has a fixed instant, so two reports from this helper have equal log lines
        // whatever their type or subject.
        return new BugReportBuilder()
                .setCommitTime(Instant.now())
                .setReporterUrn("urn:publicid:IDN+example.org+user+alice")
                .setMail("alice@example.org")
                .setReportType(type)
                .setReportTarget(BugReport.ReportTarget.JFED)
                .setSubject(subject)
                .setDescription("It broke.")
                .setVersion("1.0")
                .setEnvironment("test")
                .addLogLine(new LogLine(Instant.parse("2026-01-01T10:00:00Z"), "a.B", "ERROR", "boom", null, "main"))
                .addConnectivityTestResults(new ConnectivityTestResult("ping", ConnectivityTestResult.Status.FAILED, "no reply", null))
                .create();
    }

    /** Whether a mail with this subject reaches the SMTP server within 10 s. */
    private static boolean mailArrives(String subject) throws MessagingException, InterruptedException {
        // 100 checks with 100 ms sleeps give the 10 s limit; it returns as soon as a mail has the
        // exact subject.
        for (int i = 0; i < 100; i++) {
            for (MimeMessage m : SMTP.getReceivedMessages())
                if (subject.equals(m.getSubject()))
                    return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void feedbackIsStoredReadBackAndSentToJiraAndMail() throws Exception {
        final FedmonWebApiClientDirect client = client();
        final BugReport created = client.create(report(BugReport.ReportType.BUG, "Button does nothing"));
        final int id = created.getId();

        // The read-back goes through getById, checking that the stored report matches what was
        // posted.
        final BugReport read = client.<Integer, BugReport>getById(BugReport.class, id, false).get();
        assertThat(read.getSubject(), is("Button does nothing"));
        assertThat(read.getReporterUrn(), is("urn:publicid:IDN+example.org+user+alice"));
        // Compares with a fresh report built by the same helper, which holds the same fixed log
        // line.
        assertThat(read.getLogLines(), is(report(BugReport.ReportType.BUG, "x").getLogLines()));

        // The summary searched for has the form "FB #<id> (alice): <subject>", e.g. "FB #12
        // (alice): Button does nothing".
        final List<String> issues = new JiraClient(JIRA.getBaseUrl(), "jira", "jirapass")
                .getIssueKeysMatchingSummarySearch("FEDIBBTDEV", Collections.singletonList("FB #" + id + " (alice): Button does nothing"), true);
        assertThat(issues, hasSize(1));
        // The expected mail subject names the report ID and the Jira issue key found above, e.g.
        // "jFed Feedback #12 (FEDIBBTDEV-1): Button does nothing".
        assertThat(mailArrives("jFed Feedback #" + id + " (" + issues.get(0) + "): Button does nothing"), is(true));
    }

    @Test
    public void callsPostedAfterTheReportAreListedWithIt() throws Exception {
        final FedmonWebApiClientDirect client = client();
        final int id = client.create(report(BugReport.ReportType.QUESTION, "Which testbed?")).getId();
        // as BugReportToServerTask does after creating the report
        final SerializableApiCallDetails call = new SerializableApiCallDetails(7, "auth", "urn:publicid:IDN+example.org+authority+am",
                null, "https://am.example.org/", null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                "AM v3", "listResources", "ListResources", null, null, null, null, null, 0, "SUCCESS", true, null,
                new Date(1000), new Date(2000), null, null);
        // The call's JSON is posted to /bugreport/<id>/call, so it is linked to the report already
        // created.
        client.contactServer(new URI("http://127.0.0.1:" + RULE.getLocalPort() + "/bugreport/" + id + "/call"),
                new StringEntity(new ObjectMapper().writeValueAsString(call), ContentType.APPLICATION_JSON),
                FedmonWebApiClientDirect.HttpMethod.POST, null, null);

        // The 7 is the ID given as the call's first constructor argument, and it must be the only
        // ID listed with the report.
        assertThat(client.<Integer, BugReport>getById(BugReport.class, id, false).get().getApiCallDetailIds(), contains(7));
    }

    @Test
    public void listedCallsKeepQuotesInTheirText() throws Exception {
        final FedmonWebApiClientDirect client = client();
        final int id = client.create(report(BugReport.ReportType.QUESTION, "Which authority?")).getId();
        // a call from an authority whose name holds quotes
        final SerializableApiCallDetails call = new SerializableApiCallDetails(8, "the \"main\" am", "urn:publicid:IDN+example.org+authority+am",
                null, "https://am.example.org/", null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                "AM v3", "getVersion", "GetVersion", null, null, null, null, null, 0, "SUCCESS", true, null,
                new Date(1000), new Date(2000), null, null);
        client.contactServer(new URI("http://127.0.0.1:" + RULE.getLocalPort() + "/bugreport/" + id + "/call"),
                new StringEntity(new ObjectMapper().writeValueAsString(call), ContentType.APPLICATION_JSON),
                FedmonWebApiClientDirect.HttpMethod.POST, null, null);

        // Reads the list of calls as plain JSON maps, so the authority name is checked exactly as
        // the service returns it.
        final List<?> listed = new ObjectMapper().readValue(new URI("http://127.0.0.1:" + RULE.getLocalPort() + "/bugreport/" + id + "/call").toURL(), List.class);
        assertThat(listed, hasSize(1));
        // The quotes must still be there after storing and listing.
        assertThat(((Map<?, ?>) listed.get(0)).get("authorityName"), is("the \"main\" am"));
    }

    @Test
    public void repeatedUncaughtExceptionCommentsOnTheSameJiraIssue() throws Exception {
        // The nanoTime value makes the trace differ on every run, so the Jira search only matches
        // issues made by this test.
        final String trace = "java.lang.IllegalStateException: at x.Y.z(Y.java:" + System.nanoTime() + ")@1234";
        final FedmonWebApiClientDirect client = client();
        final int first = client.create(report(BugReport.ReportType.UNCAUGHT_EXCEPTION, trace)).getId();
        final int second = client.create(report(BugReport.ReportType.UNCAUGHT_EXCEPTION, trace)).getId();

        final JiraClient jira = new JiraClient(JIRA.getBaseUrl(), "jira", "jirapass");
        // Both reports share the trace, so exactly one issue is expected: the second report is
        // added to the first one's issue.
        final List<String> issues = jira.getIssueKeysMatchingSummarySearch("FEDIBBTDEV", Collections.singletonList(trace), true);
        assertThat(issues, hasSize(1));
        assertThat(mailArrives("jFed UncaughtEx #" + first + " (" + issues.get(0) + "): " + trace), is(true));
        // Each report still sends its own mail, and both name the same issue key.
        assertThat(mailArrives("jFed UncaughtEx #" + second + " (" + issues.get(0) + "): " + trace), is(true));
    }
}
