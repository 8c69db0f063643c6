/*
 * Drives screens of the running experimenter GUI inside one JVM. A class rule starts the
 * federation-monitor web API, a TestbedStandIn serves as the testbed, and a loopback HttpServer
 * serves pages and records reputation calls. start() fills the web API's database from the
 * TestbedStandIn's testbed description, launches the application against the web API, and confirms
 * the login message before any test runs. All tests share the static application, stage and
 * servers and run in name order: z_ closes the main window so it must come last, and it expects
 * the history of a message shown in a_. waitUntil and onFx read GUI state on the JavaFX thread.
 */
package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.experiment.ExperimentState;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.GDPRDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.JFedBrowserFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenRequestRspecFromInputStreamEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.events.StartExperimentEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ExperimentViewController;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceApplication;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GDPRInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GDPRInfoBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.sun.net.httpserver.HttpServer;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Pair;

import org.controlsfx.control.Rating;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.skife.jdbi.v2.Handle;
import org.slf4j.LoggerFactory;

import stubs.testbed.TestbedStandIn;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.application;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.closeAllWindows;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.startFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitForWindowStartingWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Screens of the running experimenter GUI (needs a display, e.g. Xvfb), logged in at the testbed stand-in, with its
 * testbed list, GUI config and testbed health from the project's federation-monitor web API run locally
 * (PostgreSQL fedmon_test): the GUI config's triggered messages (on login, on choosing the testbed of a node, on
 * exit with the history saved), the health pane of the node properties dialog and the advertisement fetch behind it,
 * the Terms &amp; Conditions dialog and the built-in browser (pages served on loopback), the debug window and log viewer
 * from their shortcuts, and the QoE questions after an experiment at the stand-in ends (reputation service on loopback).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExperimenterScreensTest {
    /**
     * The class literal of the generic application class is a raw type, so it is cast to raw Class
     * to fit the rule's constructor; that cast is what the suppressed warnings are about.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @ClassRule
    public static final DropwizardAppRule<FedmonWebApiServiceConfiguration> WEBAPI =
            new DropwizardAppRule<FedmonWebApiServiceConfiguration>((Class) FedmonWebApiServiceApplication.class,
                    ResourceHelpers.resourceFilePath("fedmon-webapi-service-test.yml"));

    /**
     * Set once in start() and shared by every test, which all work on the same logged-in
     * application and main stage.
     */
    private static TestbedStandIn standIn;
    private static HttpServer pages;
    private static ExperimenterApplication app;
    private static Stage stage;
    /**
     * The directory given through USER_DATA_DIR_PROPERTY; z_ looks here for the saved message
     * history.
     */
    private static Path userData;
    /** Requests the loopback reputation service received. */
    private static final List<String> reputationRequests = new CopyOnWriteArrayList<>();

    /**
     * Runs the condition on the JavaFX thread, because it reads scene nodes, every 100 ms for up
     * to 600 tries, so about 60 s, then fails naming what was awaited.
     */
    private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (onFx(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Not reached: " + what);
    }

    /** Presses OK in the triggered message dialog with this title. */
    private static void confirmMessage(String title) throws Exception {
        Stage dialog = waitForWindowStartingWith(title);
        onFx(() -> {
            // A triggered message dialog's scene root is its DialogPane, and its OK button is
            // found by ButtonType rather than by label text.
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    /**
     * Depth-first search: the node itself first, then each child's whole subtree in child order,
     * returning the first match or null. This is used where a CSS lookup can't select, such as an
     * RspecCanvasNode with a given client id or the ExperimentViewController.
     */
    private static <T> T find(Node node, Class<T> type, Predicate<T> test) {
        if (type.isInstance(node) && test.test(type.cast(node))) {
            return type.cast(node);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void serve(String path, String html) {
        serve(path, "text/html; charset=utf-8", html);
    }

    /**
     * Registers a handler on the shared loopback server that answers 200 with the given content.
     * HttpServer refuses a second context for the same path, so each test serves its own paths.
     */
    private static void serve(String path, String contentType, String content) {
        pages.createContext(path, exchange -> {
            // Requests under /reputation/ are recorded as method, URI and body, so that e_ can
            // check what the GUI posted.
            if (path.startsWith("/reputation/")) {
                reputationRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = content.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The length sent is the UTF-8 byte count of the body, which is what the response
            // header must declare.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * The stand-in's testbed (with a reputation service on loopback), a health summary of its server and a GUI config
     * set for its users (QoE reporting on, triggered messages), in the web API's database.
     */
    @SuppressWarnings("unchecked")
    private static void fillWebApiDatabase() throws Exception {
        // Takes the first testbed from the testbeds.json beside the user PEM file, and its first
        // server, so the rows below copy the ids, URLs and certificate chain that TestbedStandIn
        // uses.
        Map<String, Object> testbed = (Map<String, Object>) new ObjectMapper()
                .readValue(standIn.getUserPemFile().resolveSibling("testbeds.json").toFile(), List.class).get(0);
        Map<String, Object> server = ((List<Map<String, Object>>) testbed.get("servers")).get(0);
        // The rows are written straight through the web API's own JDBI. The cache invalidation
        // after this block makes the API serve them instead of anything it had cached.
        try (Handle h = ((FedmonWebApiServiceApplication<?>) WEBAPI.getApplication()).getJdbi().open()) {
            // CASCADE also empties any table that references these tables, so every run starts
            // from the same rows whatever an earlier run left behind.
            h.execute("TRUNCATE serverglimpse, userurn_configset_map, configset, service, server, testbed CASCADE");
            h.insert("INSERT INTO testbed (id, long_name, urn) VALUES (?, ?, ?)",
                    testbed.get("id"), testbed.get("longName"), "urn:publicid:IDN+" + TestbedStandIn.AUTHORITY + "+authority+cm");
            h.insert("INSERT INTO server (id, name, base_url, certificate_chain, server_type, urn_tld, default_urn, testbed_id) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", server.get("id"), server.get("name"), server.get("baseUrl"),
                    server.get("certificateChain"), server.get("serverType"), server.get("urnTld"),
                    server.get("defaultComponentManagerUrn"), testbed.get("id"));
            for (Map<String, Object> service : (List<Map<String, Object>>) server.get("services")) {
                h.insert("INSERT INTO service (id, server_id, api, api_version, url, urn) VALUES (?, ?, ?, ?, ?, ?)",
                        service.get("id"), server.get("id"), service.get("api"), service.get("apiVersion"), service.get("url"), service.get("urn"));
            }
            // An extra service row, id 99, points the GUI's reputation calls at the loopback
            // server's /reputation/ paths; its port comes from pages, which start() creates before
            // this method.
            h.insert("INSERT INTO service (id, server_id, api, api_version, url, urn) VALUES (?, ?, ?, ?, ?, ?)", 99, server.get("id"),
                    "Fed4Fire.ReputationService", "1", "http://127.0.0.1:" + pages.getAddress().getPort() + "/reputation/", TestbedStandIn.SA_URN);
            // health_info is a jsonb column, so the JSON text is cast. The health of 97 and the
            // reputation of 88 are what a_ expects to see as "97%" and "88%".
            h.insert("INSERT INTO serverglimpse (server_id, health_info, reputation) VALUES (?, CAST(? AS jsonb), ?)", server.get("id"),
                    "{\"health\": 97, \"healthExplanation\": \"ok\", \"healthExplanationFull\": \"All tests of the stand-in succeed\", \"status\": \"OK\"}", 88);
            // Config set "standin" turns on reputation display and QoE reporting. Message 1 fires
            // at login, once per session, and is confirmed in start(). Message 2 fires on choosing
            // this server only, once, with a do-not-show-again button; a_ confirms it and z_ finds
            // it in the history. Message 3 fires at exit and is confirmed by z_.
            h.insert("INSERT INTO configset (id, flags, triggered_messages) VALUES (?, CAST(? AS jsonb), CAST(? AS jsonb))", "standin",
                    "{\"showReputation\": true, \"reportQOE\": true}",
                    "[{\"id\": 1, \"guiTrigger\": \"LOGIN\", \"title\": \"Welcome to the stand-in\", \"text\": \"Shown at login.\", "
                            + "\"type\": \"INFO\", \"frequency\": \"ONCE_PER_SESSION\", \"enableDoNotShowAgainButton\": false},"
                            + " {\"id\": 2, \"guiTrigger\": \"SELECT_SERVER\", \"onlyTriggerForServer\": " + server.get("id") + ", "
                            + "\"title\": \"Stand-in testbed chosen\", \"text\": \"Its nodes are not real.\", \"type\": \"WARNING\", "
                            + "\"frequency\": \"ONCE\", \"enableDoNotShowAgainButton\": true},"
                            + " {\"id\": 3, \"guiTrigger\": \"EXIT\", \"title\": \"Goodbye\", \"text\": \"Shown at exit.\", "
                            + "\"type\": \"INFO\", \"enableDoNotShowAgainButton\": false}]");
            // Users whose URN authority is TestbedStandIn.AUTHORITY get config set "standin", and
            // so get the messages and flags above.
            h.insert("INSERT INTO userurn_configset_map (urn_tla, configset_id) VALUES (?, ?)", TestbedStandIn.AUTHORITY, "standin");
        }
        ((FedmonWebApiServiceApplication<?>) WEBAPI.getApplication()).getSharedResourceCache().invalidateFull();
    }

    @BeforeClass
    public static void start() throws Exception {
        Path dir = Files.createTempDirectory("gui-screens");
        userData = dir.resolve("userdata");
        // Set before the application starts, so its user data, including the triggered-message
        // history, lands in the temporary directory.
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, userData.toString());
        standIn = new TestbedStandIn(0, dir, 0);
        String webApi = "http://localhost:" + WEBAPI.getLocalPort() + "/";
        // The web API's configured base URL is set to the port the rule's server actually listens
        // on.
        WEBAPI.getConfiguration().setBaseUrl(webApi);
        // Port 0 lets the system choose a free port on loopback; serve() and fillWebApiDatabase
        // read it back from getAddress().
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.start();
        // The database must be filled before the application starts, because the GUI reads its
        // testbed list, config and health from the web API.
        fillWebApiDatabase();
        startFx();

        // no testbed list given: the GUI takes it from the web API, as its GUI config and the testbed health
        app = application(
                Map.of("login-certificate", standIn.getUserPemFile().toString(), "webapi", webApi), () -> { });
        stage = onFx(Stage::new);
        Platform.runLater(() -> app.start(stage));
        // Login triggers message 1, which is confirmed here; only after that is the main window
        // awaited.
        confirmMessage("Welcome to the stand-in");
        waitUntil("main window", () -> stage.isShowing() && stage.getScene().lookup("#tabPane") != null);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Windows are closed before the loopback server and TestbedStandIn are stopped.
        closeAllWindows();
        if (pages != null) {
            pages.stop(0);
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    /**
     * A node of the stand-in in an opened RSpec: its properties dialog shows the web API's health and reputation of
     * the testbed (again after Refresh), after the GUI config's message for choosing that testbed.
     */
    @Test
    public void a_nodePropertiesShowHealthFromWebApiAfterTriggeredMessage() throws Exception {
        // One exclusive node at TestbedStandIn's aggregate manager, with no sliver type.
        String rspec = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">\n"
                + "  <node client_id=\"node0\" exclusive=\"true\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\"/>\n"
                + "</rspec>\n";
        byte[] content = rspec.getBytes(StandardCharsets.UTF_8);
        // posted on the JavaFX thread, as the General ribbon tab's "New" does
        Platform.runLater(() -> app.getInjector().getInstance(EventBus.class)
                .post(new OpenRequestRspecFromInputStreamEvent(new ByteArrayInputStream(content), content.length, "health.rspec")));
        // A one-element array lets the lambda below store the node it finds, since a lambda can't
        // assign a local variable.
        RspecCanvasNode[] node = new RspecCanvasNode[1];
        waitUntil("node0 on the editor canvas", () ->
                (node[0] = find(stage.getScene().getRoot(), RspecCanvasNode.class, n -> "node0".equals(n.getRspecNode().getClientId()))) != null);
        // A synthesized double click (click count 2) with the primary button down and the mouse
        // still since the press, which opens the node's properties dialog.
        Platform.runLater(() -> Event.fireEvent(node[0], new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, true, false, true, null)));

        // Choosing the node's testbed fires message 2 before the properties dialog is awaited.
        confirmMessage("Stand-in testbed chosen");
        Stage dialog = waitForWindowStartingWith("Properties of node0");
        waitUntil("health of the web API shown", () -> "97%".equals(((Label) dialog.getScene().lookup("#healthLabel")).getText()));
        assertEquals("88%", onFx(() -> ((Label) dialog.getScene().lookup("#reputationLabel")).getText()));
        // the pane's Refresh fetches the health again from the web API
        try (Handle h = ((FedmonWebApiServiceApplication<?>) WEBAPI.getApplication()).getJdbi().open()) {
            // Only one serverglimpse row exists, so this sets its health to 55; the cache is
            // invalidated next so that Refresh does not get the old 97.
            h.update("UPDATE serverglimpse SET health_info = CAST(? AS jsonb)", "{\"health\": 55, \"status\": \"WARN\"}");
        }
        ((FedmonWebApiServiceApplication<?>) WEBAPI.getApplication()).getSharedResourceCache().invalidateFull();
        onFx(() -> { ((Button) dialog.getScene().lookup("#refreshButton")).fire(); return null; });
        waitUntil("refreshed health shown", () -> "55%".equals(((Label) dialog.getScene().lookup("#healthLabel")).getText()));
        // choosing a specific node fetches the testbed's advertisement (AdvertisementFetchManager): its nodes are offered
        onFx(() -> { ((RadioButton) dialog.getScene().lookup("#componentIdNodeRadioButton")).setSelected(true); return null; });
        // The combo box is filled from the testbed's advertisement, which is expected to list
        // node1, the component that TestbedStandIn also hands out in the manifest.
        waitUntil("advertised nodes offered", () -> ((ComboBox<?>) dialog.getScene().lookup("#componentIdComboBox")).getItems().stream()
                .anyMatch(ci -> ci.toString().contains("node1")));
        onFx(() -> { dialog.close(); return null; });
    }

    /** The Terms &amp; Conditions page of a testbed approves through the page's jfed bridge: the dialog returns the approval and its end. */
    @Test
    public void b_termsAndConditionsApprovedByThePage() throws Exception {
        // The page polls every 100 ms until the window.jfed bridge exists, then approves for 30
        // days and closes the dialog.
        serve("/terms", "<html><body><p>Terms of the stand-in</p><script>"
                + "var t = setInterval(function() { if (window.jfed) { clearInterval(t); jfed.approveDaysFromNow(30); jfed.close(); } }, 100);"
                + "</script></body></html>");
        Testbed standInTestbed = app.getInjector().getInstance(TestbedInfoSource.class).getTestbeds().stream()
                .filter(t -> "standin".equals(t.getId())).findFirst().orElseThrow(AssertionError::new);
        // A copy of the configured testbed whose terms point at the loopback page, accepted per
        // slice for 30 days.
        Testbed withTerms = new TestbedBuilder(standInTestbed).setGdprInfo(new GDPRInfoBuilder().setAcceptPeriodInDays(30)
                .setGrpdUrl("http://127.0.0.1:" + pages.getAddress().getPort() + "/terms").setAcceptSubject(GDPRInfo.AcceptSubject.SLICE)
                .setVersion("1").create()).create();

        CompletableFuture<Pair<Boolean, Instant>> result = new CompletableFuture<>();
        // showDialog must run on the JavaFX thread, and its result completes the future only when
        // the dialog ends; the test thread waits up to 60 s for it.
        Platform.runLater(() -> result.complete(app.getInjector().getInstance(GDPRDialogFactory.class).showDialog(withTerms)));
        Pair<Boolean, Instant> approval = result.get(60, TimeUnit.SECONDS);
        assertEquals(Boolean.TRUE, approval.getKey());
        // The approval is 30 days from the page's call, but it is measured a little later and the
        // hours are truncated. For example, 29 days 23 h 59 min gives 719 hours, and 719 / 24 =
        // 29; if the full hour remains, 720 / 24 = 30.
        long days = Duration.between(Instant.now(), approval.getValue()).toHours() / 24;
        assertTrue("approved for " + days + " days", days == 29 || days == 30);
    }

    /** The built-in browser loads the page it is given, which reaches the browser's jfed bridge. */
    @Test
    public void c_browserShowsPageThatCallsTheBridge() throws Exception {
        // Like the terms page, this polls for the bridge, but calls approve() with no period.
        serve("/portal", "<html><body><p>Portal</p><script>"
                + "var t = setInterval(function() { if (window.jfed) { clearInterval(t); jfed.approve(); } }, 100);"
                + "</script></body></html>");
        String url = "http://127.0.0.1:" + pages.getAddress().getPort() + "/portal";
        Platform.runLater(() -> app.getInjector().getInstance(JFedBrowserFactory.class).showDialog(url));
        Stage browser = waitForWindowStartingWith("jFed Browser");
        waitUntil("bridge call listed", () -> {
            @SuppressWarnings("unchecked")
            ListView<String> messages = (ListView<String>) browser.getScene().lookup("#messageList");
            // The browser lists each bridge call in #messageList, which must also be visible.
            return messages.getItems().contains("-> jfed.approve called") && messages.isVisible();
        });
        // The URL field shows the exact URL the dialog was given.
        assertEquals(url, onFx(() -> ((TextField) browser.getScene().lookup("#urlField")).getText()));
        onFx(() -> { browser.close(); return null; });
    }

    /** Ctrl+F12 on the main window opens the debug window, Ctrl+F10 the log viewer, which shows new log lines. */
    @Test
    public void d_debugWindowAndLogViewerFromShortcuts() throws Exception {
        onFx(() -> {
            // Arguments after the key code are shift, control, alt and meta, so this is Ctrl+F12,
            // fired at the main scene's root.
            Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F12, false, true, false, false));
            return null;
        });
        Stage debug = waitForWindowStartingWith("jFed DEBUGGING");
        // The CSS type selector "Label" returns the debug window's first Label, which shows memory
        // use.
        assertTrue(onFx(() -> ((Label) debug.getScene().lookup("Label")).getText()).startsWith("Memory used:"));

        onFx(() -> {
            Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F10, false, true, false, false));
            return null;
        });
        Stage log = waitForWindowStartingWith("jFed log");
        // warn: the web API's logging settings (level WARN) apply to the whole JVM
        LoggerFactory.getLogger(ExperimenterScreensTest.class).warn("line for the log viewer");
        // The first ListView in the log window, whatever its id, holds the log entries.
        waitUntil("log line shown", () -> find(log.getScene().getRoot(), ListView.class, l -> true).getItems().stream()
                .anyMatch(e -> e.toString().contains("line for the log viewer")));
        onFx(() -> { debug.close(); log.close(); return null; });
    }

    /**
     * An experiment run at the stand-in and terminated from its ribbon: the GUI config has QoE reporting on, so the
     * pending questionnaires of the slice are fetched from the reputation service, the rating dialog opens and the
     * scores given there are sent to the service.
     */
    @Test
    public void e_terminatedExperimentAsksForQoeAndSendsTheScores() throws Exception {
        // One pending questionnaire for the slice is what makes the GUI ask for QoE after the
        // experiment ends.
        serve("/reputation/questionnaires/pending", "application/json", "[{\"id\":\"q1\"}]");
        // The posted scores only need a 200 answer; their request body is what gets recorded.
        serve("/reputation/reputation", "application/json", "{}");
        // This preference is turned off before the experiment starts, so the slice initialization
        // dialog is not shown.
        app.getInjector().getInstance(JFedGuiPreferences.class).setBoolean(GuiPreferenceKey.PREF_SHOW_SLICE_INITIALIZATION_DIALOG, false);
        String rspec = "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">"
                + "<node client_id=\"node0\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\">"
                + "<sliver_type name=\"raw-pc\"/></node></rspec>";
        // The slice "qoe" in TestbedStandIn.DEFAULT_PROJECT gives the slice URN checked below; the
        // event is posted on the JavaFX thread.
        Platform.runLater(() -> app.getInjector().getInstance(EventBus.class).post(new StartExperimentEvent("qoe", TestbedStandIn.DEFAULT_PROJECT,
                Instant.now().plus(2, ChronoUnit.HOURS), new RequestRspecSource(rspec, ModelRspecType.FX), false, false, null)));

        waitUntil("experiment ready", () -> {
            // The experiment's view appears in the main scene only after the event is handled, so
            // a null view just means keep waiting.
            ExperimentViewController view = find(stage.getScene().getRoot(), ExperimentViewController.class, v -> true);
            return view != null && view.getExperiment().getExperimentState() == ExperimentState.READY;
        });
        RibbonButton terminate = onFx(() -> (RibbonButton) stage.getScene().lookup("#stopExperimentButton"));
        Platform.runLater(terminate::run);
        Stage dialog = waitForWindowStartingWith("Terminate Experiment");
        onFx(() -> {
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            // Fires the first button whose ButtonData differs from Cancel's, which confirms
            // termination whatever its label says.
            pane.getButtonTypes().stream().filter(b -> b.getButtonData() != ButtonType.CANCEL.getButtonData())
                    .findFirst().map(pane::lookupButton).map(Button.class::cast).orElseThrow(AssertionError::new).fire();
            return null;
        });

        Stage qoe = waitForWindowStartingWith("Rate this experiment");
        // The questionnaire dialog holds a Rating control; 5 is set as the overall score before
        // OK.
        onFx(() -> {
            ((Rating) qoe.getScene().lookup(".rating")).setRating(5);
            ((Button) ((DialogPane) qoe.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
            return null;
        });
        waitUntil("scores sent", () -> reputationRequests.stream().anyMatch(r -> r.startsWith("POST /reputation/reputation")));
        String sent = reputationRequests.stream().filter(r -> r.startsWith("POST /reputation/reputation")).findFirst().get();
        // The body must hold the overall score 5 and the slice URN built from the authority, the
        // project and the name "qoe".
        assertTrue(sent, sent.contains("\"overall\":5") && sent.contains("\"slice_urn\":\"urn:publicid:IDN+standin.test:standinproject+slice+qoe\""));
    }

    /** Closing the main window shows the GUI config's exit message and saves which messages were shown. */
    @Test
    public void z_exitMessageAndHistorySaved() throws Exception {
        // Posted, not run through onFx, so that the close handling can show the exit message while
        // this thread waits for it.
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        // Message 3 fires at exit.
        confirmMessage("Goodbye");
        Path history = userData.resolve("triggeredMessagesHistory.json");
        // The history is written under the user data directory set in start() once the exit
        // message is done.
        waitUntil("history saved", () -> Files.exists(history));
        String saved = new String(Files.readAllBytes(history), StandardCharsets.UTF_8);
        // Message 2, shown in a_ with frequency ONCE, must be recorded, so this test relies on a_
        // having run before it.
        assertTrue(saved, saved.contains("\"triggeredMessageId\":2"));
    }
}
