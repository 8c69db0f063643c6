/*
 * Runs the bug-report web service in-process through DropwizardAppRule, pointed at a JiraStandIn
 * and a GreenMail SMTP server created in static fields, and builds a GUI injector from
 * TestLaunch's shared modules. The first test loads the TestbedStandIn user into the array the
 * provider reads and makes a slice-list call through TaskThread. It then clicks through the dialog
 * and polls the service with FedmonWebApiClientDirect for a new report and its API call ids. The
 * second test only builds a BugReportComposer for a self-signed certificate without subject
 * alternative names. stop closes every server the static fields hold.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiApplication;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.Launch;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfigImpl;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientDirect;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.log_cache.AllApiCallsList;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUser;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.name.Names;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import stubs.jira.JiraStandIn;
import stubs.testbed.TestbedStandIn;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.closeAllWindows;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.startFx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The GUI's bug report dialog (needs a display, e.g. Xvfb), with the GUI's shared modules, sends a report to the
 * project's own bug-report service run locally (PostgreSQL bugreport_test, Jira stand-in, GreenMail): the choices,
 * the typed subject and the API calls made before (a slice list at the testbed stand-in) reach the service.
 */
public class BugReportDialogTest {
    /**
     * Static fields initialize in textual order, so JIRA and SMTP_PORT exist before SERVICE's
     * config overrides read them.
     */
    private static final JiraStandIn JIRA = start(() -> new JiraStandIn(0, "jira", "jirapass",
            Collections.singletonList("FEDIBBTDEV"), Collections.emptyList()).start());
    /**
     * Takes a free port by binding port 0 and closing the socket; GreenMail then binds that port
     * number.
     */
    private static final int SMTP_PORT = start(() -> { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } });
    /**
     * Started on loopback at SMTP_PORT, the address SERVICE's adminEmail.smtpServer override
     * points at.
     */
    private static final GreenMail SMTP = start(() -> {
        GreenMail g = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        g.start();
        return g;
    });

    /**
     * Starts the service once for the class from bugreport-test.yml, with the Jira base URL and
     * SMTP address overridden.
     */
    @ClassRule
    public static final DropwizardAppRule<JFedBugReportWebApiConfiguration> SERVICE = new DropwizardAppRule<>(
            JFedBugReportWebApiApplication.class, ResourceHelpers.resourceFilePath("bugreport-test.yml"),
            ConfigOverride.config("jiraBaseUrl", JIRA.getBaseUrl()),
            ConfigOverride.config("adminEmail.smtpServer", "127.0.0.1:" + SMTP_PORT));

    /**
     * Set only by the first test, which is why stop checks for null.
     */
    private static TestbedStandIn standIn;

    /**
     * Wraps checked exceptions so static field initializers can call throwing code; a failure
     * makes the class fail to initialize.
     */
    private static <T> T start(Callable<T> c) {
        try {
            return c.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The GUI start's shared modules, with the test user and an owner window in place of the login and main window. */
    private static class TestLaunch extends Launch {
        private final Stage owner;
        /**
         * A one-element array shared with the test, so the user can be set after the injector is
         * built; the provider reads user[0] on every call.
         */
        private final GeniUser[] user;

        TestLaunch(Stage owner, GeniUser[] user) {
            this.owner = owner;
            this.user = user;
        }

        /**
         * Exposes Launch's createModules to the test, with no start parameters.
         */
        List<Module> modules() {
            return createModules(Map.of());
        }

        @Override
        protected List<Module> createProgramModules(Map<String, String> parameters) {
            return Collections.singletonList(new AbstractModule() {
                @Override
                protected void configure() {
                    bind(GeniUserProvider.class).toInstance(new GeniUserProvider() {
                        @Override
                        public GeniUser getLoggedInGeniUser() {
                            return user[0];
                        }

                        @Override
                        public boolean isUserLoggedIn() {
                            // False until the test fills user[0].
                            return user[0] != null;
                        }
                    });
                    bind(Stage.class).annotatedWith(Names.named("parentStage")).toInstance(owner);
                    bind(JFedGuiConfig.class).to(JFedGuiConfigImpl.class).in(com.google.inject.Singleton.class);
                }
            });
        }

        /**
         * Left empty: these tests open no main window.
         */
        @Override
        protected void showMainWindow(Stage stage, Injector injector) {
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        closeAllWindows();
        if (standIn != null) {
            standIn.close();
        }
        SMTP.stop();
        JIRA.stop();
    }

    /**
     * Polls every window's scene for up to 30 s (300 tries of 100 ms) and returns only a visible
     * match, so controls of a dialog page not shown yet are skipped.
     */
    private static Node node(String selector) throws Exception {
        for (int i = 0; i < 300; i++) {
            Node node = onFx(() -> {
                for (Window w : Window.getWindows()) {
                    Node n = w.getScene() == null ? null : w.getScene().lookup(selector);
                    if (n != null && n.isVisible()) {
                        return n;
                    }
                }
                return null;
            });
            if (node != null) {
                return node;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + selector + " shown");
    }

    /**
     * Waits until the button is visible, then fires it on the FX thread.
     */
    private static void fire(String selector) throws Exception {
        ButtonBase button = (ButtonBase) node(selector);
        onFx(() -> { button.fire(); return null; });
    }

    @Test
    public void bugReportWithCallsReachesTheService() throws Exception {
        Path dir = Files.createTempDirectory("gui-bugreport");
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.resolve("userdata").toString());
        standIn = new TestbedStandIn(0, dir, 0);
        startFx();

        GeniUser[] user = new GeniUser[1];
        // The owner Stage is created on the FX thread through onFx.
        Injector injector = Guice.createInjector(new TestLaunch(onFx(Stage::new), user).modules());
        JFedGuiPreferences preferences = injector.getInstance(JFedGuiPreferences.class);
        // Points the testbeds JSON source at the file in dir and the web API at the local
        // service's port.
        preferences.setString(CorePreferenceKey.PREF_TESTBEDS_JSON_SOURCE, "file:" + dir.resolve("testbeds.json").toAbsolutePath());
        preferences.setString(CorePreferenceKey.PREF_JFED_WEBAPI_URL, "http://127.0.0.1:" + SERVICE.getLocalPort() + "/");
        GeniUser loaded = new GeniUserFactory(null).createGeniUser(
                new String(Files.readAllBytes(standIn.getUserPemFile()), StandardCharsets.UTF_8), null, null, null);
        // Combines the first server TestbedInfoSource lists (asked for after the testbeds
        // preference is set) with the loaded URN, key and certificate chain.
        user[0] = new SimpleGeniUser(injector.getInstance(TestbedInfoSource.class).getServers().get(0),
                loaded.getUserUrn(), loaded.getPrivateKey(), loaded.getClientCertificateChain(), null, null);

        // an API call made during the session, as the main window's start-up slice list
        injector.getInstance(AllApiCallsList.class);
        // Queues the slice list on TaskThread, then polls up to about 30 s for completion; it must
        // end in SUCCESS.
        TaskExecution<?> listSlices = injector.getInstance(TaskThread.class)
                .addTask(injector.getInstance(HighLevelTaskFactory.class).listSlices());
        for (int i = 0; i < 300 && !listSlices.isCompleted(); i++) {
            Thread.sleep(100);
        }
        assertEquals(TaskExecution.TaskState.SUCCESS, listSlices.getState());

        // The client is configured from the injector's clientAuthWebApiConfig binding.
        FedmonWebApiClientDirect client = new FedmonWebApiClientDirect(
                injector.getInstance(com.google.inject.Key.get(FedmonWebApiClientConfig.class, Names.named("clientAuthWebApiConfig"))));
        // The highest id already stored, or 0 when there is none, so reports left in the database
        // by earlier runs are ignored below.
        int lastIdBefore = client.getAll(BugReport.class, false).stream().mapToInt(BugReport::getId).max().orElse(0);

        // The dialog is shown through its factory on the FX thread; the fire calls below wait for
        // each control to become visible.
        Platform.runLater(() -> injector.getInstance(BugReportDialogFactory.class).showDialog());
        // Chooses bug, then jFed, then confirms, which the service must record as BUG and JFED.
        fire("#part1Bug");
        fire("#part2jFed");
        fire("#part4ok");
        // nanoTime makes the subject unique, so the assertion matches only this run's report.
        String subject = "jFed Bug Report: tab does not close " + System.nanoTime();
        TextInputControl subjectField = (TextInputControl) node("#subjectTextField");
        TextInputControl description = (TextInputControl) node("#descriptionTextArea");
        TextInputControl email = (TextInputControl) node("#emailTextField");
        onFx(() -> {
            subjectField.setText(subject);
            description.setText("Closing the tab does nothing.");
            email.setText("tester@example.org");
            return null;
        });
        fire("#submitButton");

        BugReport sent = null;
        // Polls for up to about 30 s; among reports above lastIdBefore, the highest id is taken.
        for (int i = 0; i < 300 && sent == null; i++) {
            sent = client.getAll(BugReport.class, false).stream().filter(r -> r.getId() > lastIdBefore)
                    .max(Comparator.comparing(BugReport::getId)).orElse(null);
            Thread.sleep(100);
        }
        assertNotNull("report not received by the service", sent);
        // the calls are posted after the report
        BugReport read = client.<Integer, BugReport>getById(BugReport.class, sent.getId(), false).get();
        // Re-reads the report for up to about 10 s until its API call ids are filled in.
        for (int i = 0; i < 100 && (read.getApiCallDetailIds() == null || read.getApiCallDetailIds().isEmpty()); i++) {
            Thread.sleep(100);
            read = client.<Integer, BugReport>getById(BugReport.class, sent.getId(), false).get();
        }
        assertEquals(subject, read.getSubject());
        assertEquals(BugReport.ReportType.BUG, read.getReportType());
        assertEquals(BugReport.ReportTarget.JFED, read.getReportTarget());
        // The reporter URN must be the one in the logged-in user's certificate.
        assertEquals(TestbedStandIn.userUrn("tester"), read.getReporterUrn());
        assertEquals("Closing the tab does nothing.", read.getDescription());
        assertNotNull("the session's API calls are listed with the report", read.getApiCallDetailIds());
        assertFalse(read.getApiCallDetailIds().isEmpty());
    }

    /** A logged-in user whose certificate has no subject alternative names gets a composer, with no email filled in. */
    @Test
    public void composerForCertificateWithoutAltNames() throws Exception {
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, Files.createTempDirectory("gui-bugreport-nosan").toString());
        startFx();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=tester");
        // 86_400_000 ms is one day, so the certificate is valid from now until tomorrow.
        Date notAfter = new Date(System.currentTimeMillis() + 86_400_000L);
        // A self-signed certificate: issuer and subject are both CN=tester, serial 1, and no
        // extensions are added, so it has no subject alternative names.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(), notAfter, name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        GeniUser[] user = {new SimpleGeniUser(null, new GeniUrn("urn:publicid:IDN+example.org+user+tester"),
                keys.getPrivate(), List.of(cert), null, null)};
        Injector injector = Guice.createInjector(new TestLaunch(onFx(Stage::new), user).modules());
        // The composer is built on the FX thread.
        BugReportComposer composer = onFx(() -> injector.getInstance(BugReportComposer.class));
        // With no alternative names there is no email to fill in, while the expiration still comes
        // from the certificate's end date.
        assertNull(composer.emailProperty().get());
        assertNotNull(composer.certificateExpirationProperty().get());
    }
}
