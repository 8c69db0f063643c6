/*
 * Runs a JavaFX WebView dialog whose https loads can be served by MyURLConnection, an
 * HttpURLConnection built on Apache HttpClient that presents the logged-in user's SSL client
 * certificate through the jFed connection builder. FXML injection calls initialize(), which hands
 * a MyHttpUrlStreamHandler for https to URLStreamFactoryCustomizer and wires the listeners. The
 * page loads once both initialize() and setInitialUrl() have run, in either order. After each
 * load, a scheduled check repeats with growing delays and puts a JavaScriptBridge object on
 * window.jfed; its methods only log and append lines to the message list. Web console output and
 * bridge calls share that list, and both post their additions to the FX thread.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.SceneAwareController;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.connection.BasicConnectionBuilderFactory;
import be.zalbera.ilabt.jfed.lowlevel.connection.BasicHttpConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionBuilder;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnectionPool;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.jfed.util.ThreadFactoryUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import netscape.javascript.JSObject;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the browser dialog. Injected services supply the user, the trust store and the
 * preferences, and FXML supplies the controls. Its mutable state is meant to be touched on the FX
 * thread; the scheduler thread only posts work back through Platform.runLater.
 */
public class JFedBrowser implements SceneAwareController {
    private final static Logger LOG = LoggerFactory.getLogger(JFedBrowser.class);

    @Nonnull
    private final GeniUserProvider geniUserProvider;
    @Nonnull
    private final SfaConnectionPool connectionPool;
    @Nonnull
    private final JFedTrustStore trustStore;
    @Nonnull
    private final JFedPreferences preferences;


    /**
     * Injected by FXMLLoader before initialize() runs; this field and the other FXML fields are
     * null until then.
     */
    @FXML
    protected WebView webView;
    @FXML
    protected Label headerLabel;
    @FXML
    protected Parent centerBox;
    @FXML
    protected TextField urlField;
    /**
     * Shows web console lines and bridge call traces; the list is only visible while it has items
     * and the user has not closed it.
     */
    @FXML
    protected ListView<String> messageList;
    /**
     * Hint label that openFirebug hides after injection; it may be absent from the FXML, hence the
     * null check where it is used.
     */
    @FXML
    protected Label firebugLabel;

    /**
     * Taken from webView in initialize(), so any method that touches it must run after FXML
     * loading.
     */
    protected WebEngine webEngine;
    /**
     * Set at the end of setup in initialize(); loadPageWhenReady refuses to load before this is
     * true.
     */
    protected boolean initialized;
    /**
     * Stays null until setInitialUrl is called; loadPageWhenReady does nothing while it is null.
     */
    protected String initialUrl = null;
    protected Scene scene;
    protected Stage stage;

    /**
     * Step counter for the bridge check delay. registerJsBridgeLater clamps it to 1..4, giving
     * 250, 500, 1000 or 2000 ms. It is reset to 1 on every new load or registration and grows by
     * one on each check that finds the bridge still in place.
     */
    protected int jsBridgeBackoff = 1;
    /**
     * Once set by closeMessages it stays true, so later messages never make the list visible
     * again.
     */
    protected boolean forceCloseMessages = false;


    /**
     * Guards openFirebug so the script is injected at most once per browser instance, even across
     * page loads.
     */
    protected boolean injectedFirebug = false;
    /**
     * A single thread that only times the bridge checks; the checks themselves are posted back to
     * the FX thread. close() shuts it down, which ends the check cycle.
     */
    protected final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, ThreadFactoryUtil.getFactory("JFedBrowser"));

    /**
     * The pending delayed bridge check, if any. Each new check cancels the previous one, so at
     * most one stays queued.
     */
    protected Future nextRegisterJsBridge = null;


    /**
     * Called once the scene exists. The cast assumes the scene's window is a Stage; if the scene
     * is not yet shown in a window, stage is null.
     */
    @Override
    public void registerScene(Scene scene) {
        this.scene = scene;
        this.stage = (Stage) scene.getWindow();

        LOG.debug("Loaded accelerators");
        // F12 anywhere in the scene injects Firebug Lite into the current page.
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.F12),
                this::openFirebug
        );
    }

    /**
     * A null argument selects the built-in start URL. When initialize() has already run, the page
     * loads at once; otherwise initialize() loads it later.
     */
    public void setInitialUrl(@Nullable String initialUrl) {
        if (initialUrl == null)
            this.initialUrl = "https://portal.testbed.example:12369/api/1.0/userprojects.php";
        else
            this.initialUrl = initialUrl;

        loadPageWhenReady();
    }


    /**
     * All four services are required; the constructor only stores them, and no UI work happens
     * until initialize().
     */
    @Inject
    public JFedBrowser(@Nonnull GeniUserProvider geniUserProvider,
                       @Nonnull SfaConnectionPool connectionPool,
                       @Nonnull JFedTrustStore trustStore,
                       @Nonnull JFedPreferences preferences
    ) {
        this.geniUserProvider = geniUserProvider;
        this.connectionPool = connectionPool;
        this.trustStore = trustStore;
        this.preferences = preferences;
    }


    @FXML
    protected void initialize() {
        webEngine = webView.getEngine();

        // Hands a handler that creates MyURLConnection objects to URLStreamFactoryCustomizer for
        // the https protocol, so those requests carry the user's client certificate.
        URLStreamFactoryCustomizer.useDedicatedProxyForWebkit(new MyHttpUrlStreamHandler(), "https");


        this.initialized = true;

        // Reads the logged-in user directly, so a user is expected to be logged in when the
        // dialog's FXML loads.
        headerLabel.setText("JFed browser with SSL-client authentication for user " + geniUserProvider.getLoggedInGeniUser().getUserUrn().getEncodedResourceName());

        messageList.setItems(FXCollections.observableArrayList());
        // Recomputes visibility on every list change: visible only when the list is non-empty and
        // the user has not closed it. For example, the first console message shows the list,
        // unless closeMessages was called earlier.
        messageList.getItems().addListener((ListChangeListener) c -> messageList.setVisible(!c.getList().isEmpty() && !forceCloseMessages));


        // Fires on every load state change; only SUCCEEDED is acted on, including reloads and
        // navigations started from inside the page.
        webEngine.getLoadWorker().stateProperty().addListener((ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                // Mirrors the final location, which may differ from the typed URL after redirects,
                // into the address field.
                Platform.runLater(() -> {
                    urlField.setText(webEngine.getLocation());
                });

                // A finished load brings a fresh window object, so the check restarts at the
                // shortest delay and tries to register the bridge right away.
                jsBridgeBackoff = 1;
                registerJsBridge();
            }
        });


        // Console messages can arrive off the FX thread, so they are logged directly but added to
        // the list through Platform.runLater.
        com.sun.javafx.webkit.WebConsoleListener.setDefaultListener(
                (webView, message, lineNumber, sourceId) -> {
                    LOG.debug("[Webengine message] " + message + "[at " + lineNumber + "]");
                    Platform.runLater(() -> messageList.getItems().add(message + "[at " + lineNumber + "]"));
                }
        );

        // Covers the case where setInitialUrl ran before FXML loading; if it has not run yet, this
        // returns without loading.
        loadPageWhenReady();
    }

    /**
     * Hides the message list for good; the visibility expression is repeated here because the list
     * listener only runs on changes.
     */
    public void closeMessages() {
        forceCloseMessages = true;
        messageList.setVisible(!messageList.getItems().isEmpty() && !forceCloseMessages);
    }


    /**
     * Bound to F12. It loads the script from a class-path resource next to this class and runs it
     * in the current page. If the resource cannot be read, it throws a RuntimeException and
     * injectedFirebug stays false, so a later press tries again.
     */
    protected void openFirebug() {

        if (injectedFirebug) {
            LOG.warn("Not injecting firebug again.");
            return;
        }

        String firebugScript;
        try {
            firebugScript = IOUtils.resourceToString("firebug-lite.js", this.getClass());
        } catch (IOException e) {
            throw new RuntimeException("Error loading firebug-lite.js", e);
        }

        LOG.debug("Injecting firebug");
        webEngine.executeScript(firebugScript);
        injectedFirebug = true;
        if (firebugLabel != null)
            firebugLabel.setVisible(false);
    }

    /**
     * Loads whatever text is in the address field; no scheme or format check is done here.
     */
    public void onUrlAction() {
        loadPage(urlField.getText());
    }

    /**
     * Called when the dialog is dismissed. A later registerJsBridgeLater sees the shut-down
     * scheduler and schedules nothing more.
     */
    public void close() {
        // Cancels the current load and stops the scheduler, which ends the bridge checks.
        webEngine.getLoadWorker().cancel();
        scheduler.shutdownNow();
    }

    /**
     * Guards both setup orders. It returns when FXML is not loaded yet or no URL has been set, and
     * otherwise copies the URL into the field and loads it as if the user had typed it.
     */
    protected void loadPageWhenReady() {
        if (!initialized)
            return;
        if (initialUrl == null)
            return;

        urlField.setText(initialUrl);
        onUrlAction();
    }


    /**
     * Starts an asynchronous load, then queues a bridge check on the FX thread. That check usually
     * finds the document not yet ready and reschedules itself until readyState allows
     * registration.
     */
    protected void loadPage(@Nonnull String urlString) {
        webEngine.load(urlString);

        jsBridgeBackoff = 1;
        Platform.runLater(this::registerJsBridge);
    }

    /**
     * Delegates history navigation to the page's own JavaScript history, so the load-state
     * listener handles the resulting load.
     */
    public void back() {
        webEngine.executeScript("history.back()");
    }

    public void forward() {
        webEngine.executeScript("history.forward()");
    }

    /**
     * Restarts the bridge check cycle immediately. If the reload has not yet replaced the
     * document, the check can still see the old window, and the SUCCEEDED listener registers the
     * bridge again afterwards.
     */
    public void reload() {
        webEngine.reload();
        registerJsBridge();
    }


    /**
     * Synchronized because both the FX thread and scheduler-posted checks reach it. It replaces
     * any pending check with one delayed by 250 ms times a power of two, and does nothing after
     * close().
     */
    protected synchronized void registerJsBridgeLater() {
        final Future snapshotOfFuture = nextRegisterJsBridge;
        if (snapshotOfFuture != null)
            snapshotOfFuture.cancel(false); // we do not interrupt running ones

        // Scheduling on a shut-down executor would throw RejectedExecutionException, so the check
        // cycle just stops here.
        if (scheduler.isShutdown())
            return;
        int multi = jsBridgeBackoff;
        if (multi < 1)
            multi = 1;
        if (multi > 4)
            multi = 4;
        // Turns the clamped step 1..4 into a factor of 1, 2, 4 or 8. For example, jsBridgeBackoff
        // = 3 gives 1 << 2 = 4, so the delay is 1000 ms; any value of 4 or above gives 2000 ms.
        multi = 1 << (multi - 1);
        // The scheduler thread only posts the check; registerJsBridge itself runs on the FX
        // thread, as WebEngine calls need.
        this.nextRegisterJsBridge = scheduler.schedule(() -> Platform.runLater(this::registerJsBridge), 250L * multi, TimeUnit.MILLISECONDS);
    }

    /**
     * One step of the bridge check cycle, always run on the FX thread. It cancels any queued step,
     * waits for a document that is interactive or complete, puts the bridge on window.jfed if that
     * property does not already hold it, and always schedules the next step.
     */
    protected void registerJsBridge() {

        // cancel ones already in schedule queue, if any
        final Future snapshotOfFuture = nextRegisterJsBridge;
        if (snapshotOfFuture != null)
            snapshotOfFuture.cancel(false); // we do not interrupt running ones

        // Between loads the engine can return no document; in that case the check is retried at
        // the current delay, without raising it.
        JSObject document = (JSObject) webEngine.executeScript("document");
        if (document == null) {
            registerJsBridgeLater();
            return;
        }
        String readyState = (String) document.getMember("readyState");
        if (readyState == null) {
            registerJsBridgeLater();
            return;
        }


        // Registration is allowed once the DOM is parsed, either at "interactive" or "complete";
        // "loading" waits for another round.
        if (! (readyState.equals("complete") || readyState.equals("interactive"))) {
            registerJsBridgeLater();
            return;
        }

        // Created lazily and then reused for every page, which is what makes the identity check
        // below work across navigations.
        if (jFedBridge == null)
            jFedBridge = makeJavascriptBridge();

        // already registered?
        JSObject win = (JSObject) webEngine.executeScript("window");
        // Returns whatever the page currently holds under jfed; for a window that never had it,
        // this is not the bridge object.
        Object existing = win.getMember("jfed");

        // Compares by identity. A new page brings a window without "jfed", so the same bridge
        // object is set again. After setting it, the backoff is reset so the next check comes
        // soon. While the page keeps it, the checks slow down to one every 2000 ms until close().
        if (existing != jFedBridge) {
            LOG.debug("registerJsBridge() -> Registering jFed in javascript");
            win.setMember("jfed", jFedBridge);
            jsBridgeBackoff = 1;
            registerJsBridgeLater();
        } else {
            jsBridgeBackoff++;
            registerJsBridgeLater();
        }
    }



    /**
     * The single bridge object exposed to every page this browser shows; null until the first
     * document is ready.
     */
    protected Object jFedBridge = null;
    /**
     * Protected so a subclass can expose a different object to page scripts; whatever it returns
     * is created once and reused.
     */
    protected Object makeJavascriptBridge() {
        return new JavaScriptBridge(this);
    }
    /**
     * Object that page JavaScript calls as window.jfed. Each method only logs and posts a trace
     * line to the browser's message list on the FX thread, because WebView may invoke it on a
     * thread where the list must not be touched directly.
     */
    public static class JavaScriptBridge {
        @Nonnull
        protected final JFedBrowser browser;

        public JavaScriptBridge(@Nonnull JFedBrowser browser) {
            this.browser = browser;
        }

        public void approve() {
            LOG.debug("JavaScriptBridge.approve");
            Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.approve called"));
        }

        /**
         * Takes a JavaScript timestamp such as Date.getTime(), for example 0, which maps to the
         * epoch instant, formats it as an RFC 3339 string and reports it.
         */
        public void approveWithDateInMillisecondsSinceEpoch(long dateInMsSinceEpoch) {
            Instant instant = Instant.ofEpochMilli(dateInMsSinceEpoch);
            String dateAsString = RFC3339Util.instantToRFC3339String(instant, true, false, true);
            LOG.debug("GDPRDialogJavaScriptBridge.approveWithDateInMillisecondsSinceEpoch(" + dateInMsSinceEpoch + ") -> " + dateAsString);
            Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.approveWithDateInMillisecondsSinceEpoch(" + dateInMsSinceEpoch + ") -> processed date: " + dateAsString));
        }

        /**
         * The target is now plus whole 24-hour days; a negative count gives a past date and 0
         * gives the current instant.
         */
        public void approveDaysFromNow(int daysFromNow) {
            Instant instant = Instant.now().plus(Duration.ofDays(daysFromNow));
            String dateAsString = RFC3339Util.instantToRFC3339String(instant, true, false, true);
            LOG.debug("GDPRDialogJavaScriptBridge.approveDaysFromNow(" + daysFromNow + ") -> " + dateAsString);
            Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.approveDaysFromNow(" + daysFromNow + ") -> processed date: " + dateAsString));
        }

        /**
         * Accepts an ISO 8601 string from the page. Null, blank, "null" and "undefined" (after
         * trimming) all count as no date and are reported with a null processed date, so a script
         * passing an unset variable does not hit the parser.
         */
        public void approveWithDateISO8601(@Nullable String dateString) {
            try {
                // For example, "undefined" yields date = null without parsing, while a malformed
                // string such as "tomorrow" reaches iso8601StringToDate and ends in the
                // ParseException branch.
                final Instant date = dateString == null || dateString.trim().isEmpty() || dateString.trim().equals("null") || dateString.trim().equals("undefined") ? null : RFC3339Util.iso8601StringToDate(dateString).toInstant();
                final String dateAsString = date == null ? null : RFC3339Util.instantToRFC3339String(date, true, false, true);
                LOG.debug("GDPRDialogJavaScriptBridge.approveWithDateISO8601(\"" + dateString + "\") -> " + dateAsString);
                // Quotes the argument in the trace only when it is non-null, so a missing argument
                // shows as null rather than "null".
                Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.approveWithDateISO8601(" + (dateString == null ? dateString : "\"" + dateString + "\"") + ") -> processed date: " + dateAsString));
            } catch (ParseException e) {
                // A parse failure is logged and reported in the message list; it is not rethrown
                // to the page.
                LOG.warn("GDPRDialogJavaScriptBridge.approveWithDateISO8601(\"" + dateString + "\") date parse failed ", e);
                Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.approveWithDateISO8601(\"" + dateString + "\") -> DATE PARSE FAILED"));
            }
        }

        public void decline() {
            LOG.debug("JavaScriptBridge.decline");
            Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.decline called"));
        }

        /**
         * Only records the call; it does not close the dialog or call JFedBrowser.close().
         */
        public void close() {
            LOG.debug("JavaScriptBridge.close");
            Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.close called"));
        }
    }

    /**
     * One thread for the background requests of all MyURLConnection objects of this browser, so
     * body-carrying requests run one at a time in submit order.
     */
    private final Executor myHttpCLientExecutor = Executors.newSingleThreadExecutor();


    /**
     * Builds an HTTP client builder that uses the logged in user's SSL client certificate,
     * so that Webkit requests go through the same client certificate handling.
     */
    public HttpClientBuilder getHttpClientBuilder(URL url) {
        // Called once per MyURLConnection, from its constructor, so every https request gets a
        // fresh client builder.
        LOG.debug("getHttpClient url=" + url);

        // Returns null when the connection cannot be built.
        final BasicConnectionBuilderFactory connectionBuilderFactory = new BasicConnectionBuilderFactory();

        // A new builder per call, so settings made here never leak between requests.
        final ConnectionBuilder connectionBuilder = connectionBuilderFactory.createConnectionBuilder();

        // Built from the injected trust store, so any per-server certificate or alias goes into
        // this one only.
        JFedTrustStore conTrustStore = new JFedTrustStore(trustStore);

        // no Server is looked up for the URL, so no server specific certificate is added
        Server server = null;

        if (server != null && server.hasCertificateChain()) {
            conTrustStore.addTrustedPemCertificateIfNotAdded(server.getCertificateChain());
            if (server.hasAllowedCertificateAlias()) {
                conTrustStore.addAllowedServerCertificateHostnameAlias(server.getAllowedCertificateAlias());
                LOG.debug("Using SSL conTrustStore with cert and with alias \"" + server.getAllowedCertificateAlias() + "\" for server " + server.getName() + " (" + server.getId() + ")");
            } else {
                LOG.debug("Using SSL conTrustStore with cert but without alias for server " + server.getName() + " (" + server.getId() + ")");
            }
        }
        // Passes no second argument to useHttps here; host checks rely on the trust store built
        // above.
        connectionBuilder.useHttps(conTrustStore, null);

        // The same builder serves both cases: anonymous when no one is logged in, otherwise the
        // user's certificate chain and private key are presented during the TLS handshake.
        if (!geniUserProvider.isUserLoggedIn()) {
            //not logged in: no authentication
            connectionBuilder.useNoAuthentication();
        } else {
            final GeniUser user = geniUserProvider.getLoggedInGeniUser();
            connectionBuilder.useSslClientAuthentication(user.getClientCertificateChain(), user.getPrivateKey());
        }

        // Empty debug info; the connection builder is given one in any case.
        JFedConnection.DebugInfo debugInfo = new JFedConnection.DebugInfo(null, null);
        connectionBuilder.setDebugInfo(debugInfo);

        connectionBuilder.setUrl(url);
        HttpConnection con;
        try {
            // On a JFedException the error is logged and null is returned; MyURLConnection stores
            // that null and its connect() then throws an IOException.
            con = connectionBuilder.buildHttpConnection();
        } catch (JFedException e) {
            LOG.error("Error building connection", e);
            return null;
        }

        // Only the client builder is used. The request itself is built and executed by
        // MyURLConnection, so its timeouts and redirect choice can still be applied before
        // build().
        return ((BasicHttpConnection) con).getClientBuilder();
    }


    /**
     * HttpURLConnection whose request runs through the Apache client from getHttpClientBuilder.
     * Calls must follow the standard order: request properties and modes are set first, then
     * connect(), getOutputStream() or getInputStream(). Body-carrying requests run in the
     * background while the caller writes the body into a pipe, and every response getter waits for
     * the result. Getters not overridden for the response are the base class versions with
     * logging.
     */
    public class MyURLConnection extends HttpURLConnection {

        /**
         * Null when the connection could not be built; connect() then fails with an IOException.
         */
        private final HttpClientBuilder httpClientBuilder;
        private HttpClient httpClient;
        private HttpUriRequest httpCall;

        /**
         * Volatile because the background request thread writes it while the caller's thread polls
         * it in waitForResponse.
         */
        private volatile HttpResponse response;
        /**
         * The caller writes the request body here, and the Apache entity reads it from the
         * connected input side on the request thread.
         */
        private final PipedOutputStream requestOutputStream;
        private final PipedInputStream requestInternalPipedInputStream;
        private final URI uri;

        /**
         * Set when execute fails on either path; together with a null response it ends the wait in
         * waitForResponse.
         */
        private volatile boolean responseError = false; // if an error occurred when performing the request

        /**
         * Runs when the stream handler opens a connection. A URL that is not a valid URI throws a
         * RuntimeException here, before any network activity.
         */
        protected MyURLConnection(URL url) {
            super(url);
            LOG.debug("MyURLConnection(" + url + ")");

            try {
                uri = url.toURI();
            } catch (URISyntaxException e) {
                throw new RuntimeException("Error creating URI from URL for \"" + url.toExternalForm() + "\"", e);
            }

            // Built per connection so that a later setInstanceFollowRedirects(false) only affects
            // this request.
            httpClientBuilder = getHttpClientBuilder(url);

            requestOutputStream = new PipedOutputStream();
            requestInternalPipedInputStream = new PipedInputStream();

        }

        /**
         * Releases everything in turn: aborts the call, closes the response, the client and both
         * pipe ends. Each step swallows its own exception so that one failure does not skip the
         * rest; it is also safe before connect(), since the nulls are checked.
         */
        @Override
        public void disconnect() {
            LOG.debug("disconnect()");

            try {
                if (httpCall != null)
                    httpCall.abort();
            } catch (Exception ignored) {
            }
            try {
                if (response != null && (response instanceof CloseableHttpResponse))
                    ((CloseableHttpResponse) response).close();
            } catch (Exception ignored) {
            }
            try {
                if (httpClient != null && (httpClient instanceof CloseableHttpClient))
                    ((CloseableHttpClient) httpClient).close();
            } catch (Exception ignored) {
            }

            try {
                requestInternalPipedInputStream.close();
            } catch (IOException ignored) {
            }
            try {
                requestOutputStream.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public boolean usingProxy() {
            LOG.debug("usingProxy()");
            return false;
        }

        /**
         * Builds the client and the request and starts it. A second call returns at once, which is
         * why getInputStream and getOutputStream can both call it. Requests without a body execute
         * right here; POST, PUT and other entity requests are executed on myHttpCLientExecutor so
         * the caller can write the body meanwhile.
         */
        @Override
        public void connect() throws IOException {
            LOG.debug("connect()");
            if (connected) {
                LOG.debug("already connected");
                return;
            }

            // Timeouts are read at connect time, so setConnectTimeout and setReadTimeout must be
            // called before connect(); 0 means no limit in both APIs.
            final RequestConfig reqConfig = RequestConfig.custom().setConnectTimeout(getConnectTimeout()).setSocketTimeout(getReadTimeout()).build();
            if (httpClientBuilder == null)
                throw new IOException("Could not build HTTP client for " + url.toExternalForm());
            httpClientBuilder.setDefaultRequestConfig(reqConfig);
            LOG.debug("set connection timeouts: " + super.getConnectTimeout() + " " + super.getReadTimeout());

            httpClient = httpClientBuilder.build();
            // The method string is matched case-insensitively; for example "patch" throws a
            // ProtocolException, and so does any name other than the seven listed.
            switch (method.toUpperCase()) {
                case "GET":
                    httpCall = new HttpGet(uri);
                    break;
                case "POST":
                    httpCall = new HttpPost(uri);
                    break;
                case "PUT":
                    httpCall = new HttpPut(uri);
                    break;
                case "DELETE":
                    httpCall = new HttpDelete(uri);
                    break;
                case "HEAD":
                    httpCall = new HttpHead(uri);
                    break;
                case "OPTIONS":
                    httpCall = new HttpOptions(uri);
                    break;
                case "TRACE":
                    httpCall = new HttpTrace(uri);
                    break;
                default:
                    throw new ProtocolException("Unsupported HTTP method: " + method);
            }

            boolean onThread = false;

            // Of the methods above, only POST and PUT produce an entity-enclosing request here, so
            // only they get a body.
            if (httpCall instanceof HttpEntityEnclosingRequestBase) {
                final BasicHttpEntity requestEntity = new BasicHttpEntity();

                // Later sources override earlier ones: an explicit Content-Length request property
                // wins over fixedContentLengthLong, which wins over fixedContentLength. For
                // example, a fixed length of 10 with a Content-Length property of "42" sends 42. A
                // non-numeric property throws NumberFormatException.
                long contentLenToSet = 0L;
                if (fixedContentLength != -1)
                    contentLenToSet = fixedContentLength;
                if (fixedContentLengthLong != -1L)
                    contentLenToSet = fixedContentLengthLong;
                if (super.getRequestProperties().containsKey("Content-Length"))
                    contentLenToSet = Long.parseLong(super.getRequestProperty("Content-Length"));
                requestEntity.setContentLength(contentLenToSet);
                // A positive length or chunked streaming reads the body from the pipe. Otherwise an
                // empty body is sent. Chunked encoding is chosen when setChunkedStreamingMode was
                // called, since chunkLength is -1 otherwise.
                if (contentLenToSet > 0L || chunkLength != -1) {
                    requestEntity.setContent(requestInternalPipedInputStream);
                    requestEntity.setChunked(chunkLength != -1);
                } else {
                    // An empty stream rather than the pipe, so a POST without a body does not wait
                    // for writes that never come.
                    requestEntity.setContent(new ByteArrayInputStream(new byte[0]));
                }

                // The pipe is connected even for an empty body, so getOutputStream still works;
                // bytes written then are simply never read by the request.
                requestOutputStream.connect(requestInternalPipedInputStream);
                ((HttpEntityEnclosingRequestBase) httpCall).setEntity(requestEntity);


                // the request body is written through the pipe, so the call must run on another thread
                onThread = true;
                LOG.debug("finished setup of requestEntity");
            }

            // setIfModifiedSince stores epoch milliseconds; for example 0 is skipped, while
            // 86400000 sends "Fri, 2 Jan 1970 00:00:00 GMT".
            if (ifModifiedSince > 0L) {
                Instant sinceDate = Instant.ofEpochMilli(ifModifiedSince);
                httpCall.setHeader("If-Modified-Since", DateTimeFormatter.RFC_1123_DATE_TIME.format(sinceDate.atOffset(ZoneOffset.UTC)));
            }

            Map<String, List<String>> requestHeaders = getRequestProperties();
            if (requestHeaders != null) {
                for (Map.Entry<String, List<String>> requestHeader : requestHeaders.entrySet()) {
                    // Content-Length is carried by the entity, and sending it again as a header
                    // makes the Apache client reject the request, so any form of that name is
                    // dropped.
                    if (requestHeader.getKey().equalsIgnoreCase("Content-length")) {
                        LOG.warn("Skipping explicitly set content-length header: " + requestHeader.getValue().stream().collect(Collectors.joining(",")));
                        LOG.debug("fixedContentLength=" + fixedContentLength);
                        LOG.debug("fixedContentLengthLong=" + fixedContentLengthLong);
                        continue;
                    }

                    httpCall.setHeader(requestHeader.getKey(), requestHeader.getValue().stream().collect(Collectors.joining(",")));
                }
            }

            // Set before the request runs so that getters called during a background request pass
            // the check in waitForResponse and wait instead of throwing.
            connected = true;

            if (!onThread) {
                try {
                    // A synchronous failure is flagged and rethrown, so the caller of connect()
                    // sees the IOException directly and later getters do not wait.
                    response = httpClient.execute(httpCall);
                } catch (Throwable e) {
                    responseError = true;
                    throw e;
                }
                LOG.debug("finished connect()");
            } else {
                // Failures on the background thread are logged and flagged. Callers see them as a
                // null response: -1 codes, null headers, and getInputStream throws.
                Runnable exRun = () -> {
                    try {
                        response = httpClient.execute(httpCall);
                        LOG.debug("connect() finished in background thread");
                    } catch (Throwable e) {
                        responseError = true;
                        LOG.error("Error calling httpClient.execute(httpCall)  (will mark connection as failed and ignore)", e);
                    }
                };
                // Queued behind any earlier background request of this browser, since the executor
                // has one thread.
                myHttpCLientExecutor.execute(exRun);
                LOG.debug("finishing connect() in background thread");
            }
        }

        /**
         * Waits for the response, then returns the last value when the name is repeated. For
         * example, two Vary headers return the second. It returns null when the header is absent
         * or the request failed.
         */
        @Override
        public String getHeaderField(String name) {
            LOG.debug("getHeaderField(" + name + ")");
            waitForResponse();
            if (response == null || !response.containsHeader(name))
                return null;
            LOG.debug("getHeaderField(" + name + ") = " + response.getLastHeader(name).getValue());
            return response.getLastHeader(name).getValue();
        }

        @Override
        public String getContentType() {
            LOG.debug("getContentType()");
            waitForResponse();
            if (response == null || !response.containsHeader("Content-Type"))
                return null;
            return response.getLastHeader("Content-Type").getValue();
        }

        /**
         * The entity length is cast to int, and an unknown length is reported by the entity as a
         * negative value; a missing response or entity gives -1.
         */
        @Override
        public int getContentLength() {
            LOG.debug("getContentLength()");
            waitForResponse();
            if (response == null || response.getEntity() == null)
                return -1;
            return (int) response.getEntity().getContentLength();
        }

        @Override
        public long getContentLengthLong() {
            LOG.debug("getContentLengthLong()");
            waitForResponse();
            if (response == null || response.getEntity() == null)
                return -1L;
            return response.getEntity().getContentLength();
        }

        @Override
        public boolean getDoInput() {
            LOG.debug("getDoInput()");
            return super.getDoInput();
        }

        /**
         * Calling connect() first makes this work even when the caller never called it. A failed
         * request throws an IOException naming the URL. A response without an entity gives an
         * empty stream, so callers do not receive null.
         */
        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            waitForResponse();
            LOG.debug("getInputStream()");
            if (responseError)
                throw new IOException("Request failed for " + url.toExternalForm());
            if (response == null || response.getEntity() == null || response.getEntity().getContent() == null)
                return new ByteArrayInputStream(new byte[0]);
            return response.getEntity().getContent();
        }

        /**
         * Polls every 100 ms until the response or the failure flag is set; a synchronous connect
         * has already set one of them, so it returns at once. It throws IllegalStateException when
         * connect() was not called. An interrupt ends the wait early, after which callers see a
         * null response.
         */
        private void waitForResponse() {
            if (!connected)
                throw new IllegalStateException("must call connect() before waitForResponse()");
            while (response == null && !responseError) {
                try {
                    LOG.debug("waitForResponse() is waiting (for " + method.toUpperCase() + " " + url.toExternalForm() + ")");
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            LOG.debug("getOutputStream()");
            // Every call wraps the same pipe. Closing the returned stream closes the pipe, which
            // is how the reading side sees the end of the body. The pipe is connected in
            // connect(), so it is called first.
            connect();
            return new DebugOutputStream(requestOutputStream);
        }

        @Override
        public Permission getPermission() throws IOException {
            LOG.debug("getPermission()");
            return super.getPermission();
        }

        @Override
        public String getHeaderFieldKey(int position) {
            LOG.debug("getHeaderFieldKey(" + position + ")");
            return super.getHeaderFieldKey(position);
        }

        @Override
        public void setFixedLengthStreamingMode(int contentLength) {
            LOG.debug("setFixedLengthStreamingMode(" + contentLength + ")");
            super.setFixedLengthStreamingMode(contentLength);
        }

        @Override
        public void setFixedLengthStreamingMode(long contentLength) {
            LOG.debug("setFixedLengthStreamingMode(" + contentLength + ")");
            super.setFixedLengthStreamingMode(contentLength);
        }

        @Override
        public void setChunkedStreamingMode(int chunkLength) {
            LOG.debug("setChunkedStreamingMode(" + chunkLength + ")");
            super.setChunkedStreamingMode(chunkLength);
        }

        @Override
        public String getHeaderField(int position) {
            LOG.debug("getHeaderField(" + position + ")");
            return super.getHeaderField(position);
        }

        /**
         * Must be called before connect(), because the client is built from this builder there;
         * only false changes the builder, since following redirects is its default.
         */
        @Override
        public void setInstanceFollowRedirects(boolean follow) {
            LOG.debug("setInstanceFollowRedirects(" + follow + ")");
            super.setInstanceFollowRedirects(follow);

            if (!follow && httpClientBuilder != null) // only special deviation we need, default is to follow
                httpClientBuilder.disableRedirectHandling();
        }

        @Override
        public boolean getInstanceFollowRedirects() {
            LOG.debug("getInstanceFollowRedirects()");
            return super.getInstanceFollowRedirects();
        }

        @Override
        public void setRequestMethod(String requestMethod) throws ProtocolException {
            LOG.debug("setRequestMethod(" + requestMethod + ")");
            super.setRequestMethod(requestMethod);
        }

        @Override
        public String getRequestMethod() {
            LOG.debug("getRequestMethod()");
            return super.getRequestMethod();
        }

        /**
         * Waits for the response; while the request has failed or has no status line it returns -1
         * rather than throwing.
         */
        @Override
        public int getResponseCode() throws IOException {
            LOG.debug("getResponseCode()");
            waitForResponse();
            if (response == null || response.getStatusLine() == null)
                return -1;
            return response.getStatusLine().getStatusCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            LOG.debug("getResponseMessage()");
            waitForResponse();
            if (response == null || response.getStatusLine() == null)
                return null;
            return response.getStatusLine().getReasonPhrase();
        }

        @Override
        public long getHeaderFieldDate(String name, long Default) {
            LOG.debug("getHeaderFieldDate(" + name + ", " + Default + ")");
            return super.getHeaderFieldDate(name, Default);
        }

        /**
         * Waits for completion, but error bodies are always read through getInputStream, which
         * returns the entity for every status code.
         */
        @Override
        public InputStream getErrorStream() {
            LOG.debug("getErrorStream()");
            waitForResponse();
            return null; // no error stream discoverable
        }

        @Override
        public void setConnectTimeout(int timeout) {
            LOG.debug("setConnectTimeout(" + timeout + ")");
            super.setConnectTimeout(timeout);
        }

        @Override
        public int getConnectTimeout() {
            LOG.debug("getConnectTimeout() -> " + super.getConnectTimeout());
            return super.getConnectTimeout();
        }

        @Override
        public void setReadTimeout(int timeout) {
            LOG.debug("setReadTimeout(" + timeout + ")");
            super.setReadTimeout(timeout);
        }

        @Override
        public int getReadTimeout() {
            LOG.debug("getReadTimeout() -> " + super.getReadTimeout());
            return super.getReadTimeout();
        }

        @Override
        public URL getURL() {
            LOG.debug("getURL()");
            return super.getURL();
        }

        @Override
        public String getContentEncoding() {
            LOG.debug("getContentEncoding()");
            return super.getContentEncoding();
        }

        @Override
        public long getExpiration() {
            LOG.debug("getExpiration()");
            return super.getExpiration();
        }

        @Override
        public long getDate() {
            LOG.debug("getDate()");
            return super.getDate();
        }

        @Override
        public long getLastModified() {
            LOG.debug("getLastModified()");
            return super.getLastModified();
        }

        /**
         * Builds a fresh map on each call from all response headers, and returns an empty map when
         * there is no response. Names keep the server's casing, so lookups in the map are
         * case-sensitive.
         */
        @Override
        public Map<String, List<String>> getHeaderFields() {
            LOG.debug("getHeaderFields()");
            waitForResponse();
            if (response == null || response.getAllHeaders() == null)
                return Collections.emptyMap();

            final Map<String, List<String>> res = new HashMap<>();
            for (Header header : response.getAllHeaders()) {
                // Each header gives one value; a repeated header name adds its values in order.
                res.computeIfAbsent(header.getName(), k -> new ArrayList<>()).add(header.getValue());
            }
            // Read-only wrapper; the value lists inside can still be changed.
            return Collections.unmodifiableMap(res);
        }

        @Override
        public int getHeaderFieldInt(String name, int Default) {
            LOG.debug("getHeaderFieldInt(" + name + ", " + Default + ")");
            return super.getHeaderFieldInt(name, Default);
        }

        @Override
        public long getHeaderFieldLong(String name, long Default) {
            LOG.debug("getHeaderFieldLong(" + name + ", " + Default + ")");
            return super.getHeaderFieldLong(name, Default);
        }

        @Override
        public Object getContent() throws IOException {
            LOG.debug("getContent()");
            return super.getContent();
        }

        @Override
        public Object getContent(Class[] classes) throws IOException {
            LOG.debug("getContent(" + classes + ")");
            return super.getContent(classes);
        }

        @Override
        public void setDoInput(boolean doInput) {
            LOG.debug("setDoInput(" + doInput + ")");
            super.setDoInput(doInput);
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            LOG.debug("setDoOutput(" + doOutput + ")");
            super.setDoOutput(doOutput);
        }

        @Override
        public boolean getDoOutput() {
            LOG.debug("getDoOutput()");
            return super.getDoOutput();
        }

        @Override
        public void setAllowUserInteraction(boolean allowUserInteraction) {
            LOG.debug("setAllowUserInteraction(" + allowUserInteraction + ")");
            super.setAllowUserInteraction(allowUserInteraction);
        }

        @Override
        public boolean getAllowUserInteraction() {
            LOG.debug("getAllowUserInteraction()");
            return super.getAllowUserInteraction();
        }

        @Override
        public void setUseCaches(boolean usecaches) {
            super.setUseCaches(usecaches);
        }

        @Override
        public boolean getUseCaches() {
            return super.getUseCaches();
        }

        @Override
        public void setIfModifiedSince(long ifmodifiedsince) {
            LOG.debug("setIfModifiedSince(" + ifmodifiedsince + ")");
            super.setIfModifiedSince(ifmodifiedsince);
        }

        @Override
        public long getIfModifiedSince() {
            LOG.debug("getIfModifiedSince()");
            return super.getIfModifiedSince();
        }

        @Override
        public boolean getDefaultUseCaches() {
            LOG.debug("getDefaultUseCaches()");
            return super.getDefaultUseCaches();
        }

        @Override
        public void setDefaultUseCaches(boolean defaultusecaches) {
            LOG.debug("setDefaultUseCaches(" + defaultusecaches + ")");
            super.setDefaultUseCaches(defaultusecaches);
        }

        @Override
        public void setRequestProperty(String field, String newValue) {
            LOG.debug("setRequestProperty(" + field + ", " + newValue + ")");
            super.setRequestProperty(field, newValue);
        }

        @Override
        public void addRequestProperty(String field, String newValue) {
            LOG.debug("addRequestProperty(" + field + ", " + newValue + ")");
            super.addRequestProperty(field, newValue);
        }

        @Override
        public String getRequestProperty(String field) {
            LOG.debug("getRequestProperty()");
            return super.getRequestProperty(field);
        }

        @Override
        public Map<String, List<String>> getRequestProperties() {
            LOG.debug("getRequestProperties() -> " + super.getRequestProperties());
            return super.getRequestProperties();
        }
    }

    /**
     * Pass-through stream that logs every call before forwarding it. Writes shorter than 200 bytes
     * are logged as UTF-8 text, longer ones only by length, so large bodies do not flood the log.
     */
    private static class DebugOutputStream extends OutputStream {
        private final OutputStream delegate;

        private DebugOutputStream(OutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int b) throws IOException {
            LOG.debug("write(b=" + b + ")");
            delegate.write(b);
        }

        @Override
        public void write(@NotNull byte[] b) throws IOException {
            // For example, a 150-byte form body is logged as text, while a 200-byte upload is
            // logged as its length only.
            if (b.length < 200) {
                final String s = new String(b, StandardCharsets.UTF_8);
                LOG.debug("write(b='" + s + "')");
            } else {
                LOG.debug("write(b[].length=" + b.length + ")");
            }
            delegate.write(b);
        }

        @Override
        public void write(@NotNull byte[] b, int off, int len) throws IOException {
            // Only the slice off..off+len is decoded, so the threshold applies to len and not to
            // the array size.
            if (len < 200) {
                final String s = new String(b, off, len, StandardCharsets.UTF_8);
                LOG.debug("write(b='" + s + "', off=" + off + ", len=" + len + ")");
            } else {
                LOG.debug("write(b[].length=" + b.length + ", off=" + off + ", len=" + len + ")");
            }
            delegate.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            LOG.debug("flush()");
            delegate.flush();
        }

        /**
         * Closing here closes the pipe, which gives the request thread end-of-stream and lets a
         * chunked or fixed-length upload finish.
         */
        @Override
        public void close() throws IOException {
            LOG.debug("close()");
            delegate.close();
        }

    }

    /**
     * URL stream handler that hands out MyURLConnection objects.
     */
    public class MyHttpUrlStreamHandler extends URLStreamHandler {

        /**
         * Creates one new MyURLConnection per URL; the proxy-free signature is the one passed to
         * URLStreamFactoryCustomizer.
         */
        @Override
        protected HttpURLConnection openConnection(URL url) {
            LOG.debug("openConnection(" + url.toExternalForm() + ")");
            return new MyURLConnection(url);
        }
    }



}
