/*
 * Runs the bug report web service in-process with DropwizardAppRule, with its mail going to a
 * GreenMail SMTP server on a free loopback port. It posts a report over HTTP, then one call for
 * that report, and opens the viewer panel on the report's URL. The panel is built from the same
 * Guice modules as the standalone viewer plus FXMLLoadingModule and is loaded on the JavaFX
 * thread. Its private controls are then read by reflection to check the description, the call
 * table, the log view and the connectivity test table.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.BugReportBuilder;
import be.zalbera.ilabt.jfed.bugreport.ConnectivityTestResult;
import be.zalbera.ilabt.jfed.bugreport.BugReportServiceTest;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiApplication;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiConfiguration;
import be.zalbera.ilabt.jfed.bugreport.LogLine;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.ui.javafx.log_gui.LogHistoryPanel;

import com.cathive.fx.guice.GuiceFXMLLoader;
import com.cathive.fx.guice.fxml.FXMLLoadingModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.icegreen.greenmail.util.GreenMail;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.*;

/**
 * The bug report viewer opens a report posted to the bug report service (PostgreSQL database bugreport_test, SMTP
 * on loopback, Jira off) by its URL, as {@code --bugreport-url} does, and shows the report's call, log line and
 * connectivity test. Needs a display (xvfb-run).
 */
public class BugReportViewerTest {
    /**
     * Static initialisers run in textual order. So the port is chosen before GreenMail starts on
     * it, and before RULE's config override reads it.
     */
    private static final int SMTP_PORT = BugReportServiceTest.freePort();
    private static final GreenMail SMTP = BugReportServiceTest.startSmtp(SMTP_PORT);

    /**
     * The class rule starts the application once for the whole class, using the test YAML config.
     * The overrides set jiraClientMethod to none and send admin mail to the local SMTP server.
     */
    @ClassRule
    public static final DropwizardAppRule<JFedBugReportWebApiConfiguration> RULE = new DropwizardAppRule<>(
            JFedBugReportWebApiApplication.class, ResourceHelpers.resourceFilePath("bugreport-test.yml"),
            ConfigOverride.config("jiraClientMethod", "none"),
            ConfigOverride.config("adminEmail.smtpServer", "127.0.0.1:" + SMTP_PORT));

    /**
     * The SMTP server is started statically rather than per test, so it is stopped once here after
     * all tests.
     */
    @AfterClass
    public static void stopSmtp() {
        SMTP.stop();
    }

    /** POSTs JSON and returns the last path segment of the Location of what was created. */
    private static String post(String url, String json) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        // setDoOutput(true) is required before getOutputStream can be used to send a request body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Anything other than 201 Created fails the test before the Location header is read.
        assertThat(c.getResponseCode(), is(201));
        final String location = c.getHeaderField("Location");
        // For example, a Location ending in /bugreport/42 gives "42". If the header is missing,
        // getHeaderField returns null and substring throws NullPointerException.
        return location.substring(location.lastIndexOf('/') + 1);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws ReflectiveOperationException {
        final Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    @Test
    public void viewerShowsCallsLogAndConnectivityOfPostedReport() throws Exception {
        final String base = "http://127.0.0.1:" + RULE.getLocalPort() + "/bugreport";
        // The id returned from the Location header is used twice: as the parent path for posting
        // the call and as the viewer's start URL.
        final String id = post(base, new BugReportBuilder()
                .setCommitTime(Instant.now())
                .setReporterUrn("urn:publicid:IDN+example.org+user+alice")
                .setMail("alice@example.org")
                .setSubject("Viewer test")
                .setDescription("The slice never became ready.")
                .setVersion("1.0")
                .setEnvironment("test")
                .addLogLine(new LogLine(Instant.parse("2026-01-01T10:00:00Z"), "a.B", "ERROR", "boom", null, "main"))
                .addConnectivityTestResults(new ConnectivityTestResult("ping", ConnectivityTestResult.Status.FAILED, "no reply", null))
                .create().getAsJsonString());
        // as BugReportToServerTask sends the calls after the report
        post(base + "/" + id + "/call", new ObjectMapper().writeValueAsString(new SerializableApiCallDetails(7, "auth",
                "urn:publicid:IDN+example.org+authority+am", null, "https://am.example.org/", null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, "AM v3", "listResources", "ListResources", null, null,
                null, null, null, 0, "SUCCESS", true, null, new Date(1000), new Date(2000), null, null)));

        // Platform.startup may run only once per JVM. Catching the second-call exception lets this
        // test work whether or not another test started the toolkit first.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running in this JVM
        }
        // the viewer keeps the calls in the user data directory
        System.setProperty("jfed.userdata.dir", Files.createTempDirectory("bugreportviewer").toString());
        // the modules of BugReportViewerStandalone (its own and the FXML loading one GuiceApplication adds)
        final List<Module> modules = new ArrayList<>();
        new BugReportViewerStandalone().init(modules);
        modules.add(new FXMLLoadingModule());
        final Injector injector = Guice.createInjector(modules);
        // FXML must be loaded on the JavaFX application thread. The future carries the controller,
        // or whatever was thrown, back to the waiting test thread.
        final CompletableFuture<BugReportViewerPanel> shown = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                final GuiceFXMLLoader.Result result = injector.getInstance(GuiceFXMLLoader.class)
                        .load(BugReportViewerPanel.class.getResource(BugReportViewerPanel.BUG_REPORT_VIEWER_FXML));
                final BugReportViewerPanel panel = result.getController();
                panel.setStartReport(base + "/" + id);
                shown.complete(panel);
            } catch (Throwable t) {
                shown.completeExceptionally(t);
            }
        });
        // Waits at most 60 seconds. A throwable from the runLater block surfaces here as
        // ExecutionException, and a timeout as TimeoutException.
        final BugReportViewerPanel panel = shown.get(60, TimeUnit.SECONDS);

        assertThat(((TextArea) field(panel, "descriptionTextArea")).getText(), is("The slice never became ready."));
        final LogHistoryPanel calls = field(panel, "logHistoryPanel");
        // The call table is found by position: it is the first item of the SplitPane that is the
        // LogHistoryPanel's second child. Any change to that panel's layout breaks these casts.
        final TableView<?> callTable = (TableView<?>) ((SplitPane) calls.getChildren().get(1)).getItems().get(0);
        assertThat(callTable.getItems(), hasSize(1));
        // Column index 2 is expected to show the posted call's method name, ListResources, rather
        // than the API name listResources.
        assertThat(callTable.getColumns().get(2).getCellData(0), is("ListResources"));
        final LogView log = field(panel, "debugLogs");
        // Exactly one log line and one connectivity test were posted, so each view must hold
        // exactly one entry.
        assertThat(log.getItems(), hasSize(1));
        assertThat(log.getItems().get(0).getMessage(), is("boom"));
        final ConnectivityTestTable tests = field(panel, "connectivityTestTable");
        assertThat(tests.getItems(), hasSize(1));
        assertThat(tests.getItems().get(0).getMessage(), is("no reply"));
    }
}
