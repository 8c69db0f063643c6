/*
 * Embeds a JavaFX WebView whose http and https traffic is fetched through Apache HttpClient, so
 * that pages load with the logged-in user's client certificate and the configured proxy.
 * initialize hands a MyHttpUrlStreamHandler to URLStreamFactoryCustomizer; each connection that
 * handler opens is a MyURLConnection, whose client comes from getHttpClientBuilder. A request
 * without a body runs inline in connect. A request with a body runs on a background executor while
 * the page writes the body into a pipe, and every response getter polls until that call ends. The
 * load worker's state drives the progress indicator and re-registration of a JavaScriptBridge as
 * window.jfed, which a scheduler re-checks with growing delays; errors and console output reach
 * the message label and list through showMessage on the FX thread.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.SceneAwareController;
import be.zalbera.ilabt.jfed.experimenter_gui.util.RemovingInputStream;
import be.zalbera.ilabt.jfed.lowlevel.connection.BasicConnectionBuilderFactory;
import be.zalbera.ilabt.jfed.lowlevel.connection.BasicHttpConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionBuilder;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnectionPool;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.jfed.util.ThreadFactoryUtil;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import com.sun.javafx.webkit.WebConsoleListener;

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
import java.security.Permission;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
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
 * A Web browser that uses SSL-cert if needed
 */
public class JFedBrowser implements SceneAwareController {

    private final static Logger LOG = LoggerFactory.getLogger(JFedBrowser.class);

    ///////// INJECTED ////////
    @Nonnull
    private final GeniUserProvider geniUserProvider;

    @Nonnull
    private final SfaConnectionPool connectionPool;

    /**
     * Trust store handed to each https connection built in getHttpClientBuilder.
     */
    @Nonnull
    private final JFedTrustStore trustStore;

    @Nonnull
    private final JFedTrustStore systemTrustStore;

    @Nonnull
    private final JFedPreferences preferences;

    /**
     * Read both for the header label text and for the proxy settings of every connection built in
     * getHttpClientBuilder.
     */
    @Nonnull
    private final ProxyPreferencesManager proxyPreferencesManager;

    ////////// FXML ////////////
    @FXML
    protected Parent centerBox;
    /**
     * Not marked nullable: initialize dereferences it at once, so the FXML layout must define it.
     */
    @FXML
    protected WebView webView;
    @FXML
    protected Label headerLabel;
    /**
     * The nullable nodes may be absent from the FXML layout; initialize and the message helpers
     * check them for null before touching them.
     */
    @FXML
    @Nullable
    protected Label messageLabel;
    @FXML
    @Nullable
    protected CheckBox useSecureSsl;
    @FXML
    @Nullable
    protected TextField urlField;
    @FXML
    @Nullable
    protected ProgressIndicator loadingPageProgressIndicator;
    @FXML
    @Nullable
    protected ListView<String> messageList;
    @FXML
    @Nullable
    protected Label firebugLabel;

    //////////// OWN ATTRIBUTES ///////
    protected WebEngine webEngine;
    /**
     * Set at the end of the engine setup in initialize; loadPageWhenReady does nothing until it is
     * true, and the message helpers assert it.
     */
    protected boolean initialized;

    /**
     * Stays null until setInitialUrl runs, so no page loads before a URL has been given.
     */
    protected String initialUrl = null;

    /**
     * Both come from registerScene; stage is only the window the scene was attached to at that
     * moment.
     */
    protected Scene scene;
    protected Stage stage;
    /**
     * Exponent for the delay of the next window.jfed check: 1 after a fresh registration or page
     * load, and raised by one each time the check finds the bridge still in place.
     */
    protected int jsBridgeBackoff = 1;

    /**
     * Once true, the message list stays hidden even when new messages arrive, because the list
     * listener also tests this flag.
     */
    protected boolean forceCloseMessages = false;
    /**
     * Bound both ways to urlField when it exists, so typed text and the page location after a load
     * share this one value.
     */
    protected StringProperty urlText = new SimpleStringProperty("");
    /**
     * Starts true because a load is pending right after setup; its value drives the progress
     * indicator's visibility.
     */
    protected BooleanProperty pageLoading = new SimpleBooleanProperty(true);
    /**
     * Guards openFirebug so the script is injected at most once per browser instance.
     */
    protected boolean injectedFirebug = false;

    /**
     * Single-threaded timer used only to delay bridge checks; close shuts it down, which ends the
     * check cycle.
     */
    protected final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, ThreadFactoryUtil.getFactory("JFedBrowser"));
    /**
     * Handle of the pending bridge check, so a newer check can cancel an older one before
     * scheduling its own.
     */
    protected Future nextRegisterJsBridge = null;

    /**
     * Created lazily once and reused, so registerJsBridge can compare window.jfed to it by
     * identity.
     */
    protected Object jFedBridge = null;

    /**
     * Single thread that runs HttpClient.execute for requests with a body; such calls therefore
     * run one after another, not in parallel.
     */
    private final Executor myHttpCLientExecutor = Executors.newSingleThreadExecutor();

    private static final boolean logAll = false;

    /**
     * Takes the stage from the scene's window, so the scene must already be attached to a window
     * for stage to be non-null.
     */
    @Override
    public void registerScene(final Scene scene) {
        this.scene = scene;
        this.stage = (Stage) scene.getWindow();

        LOG.debug("Loaded accelerators");

        // F12 anywhere in the scene injects the script through openFirebug.
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F12), this::openFirebug);
    }

    /**
     * May be called before or after initialize: both paths end in loadPageWhenReady, which loads
     * only when both the URL and the initialized flag are set.
     */
    public void setInitialUrl(@Nullable String initialUrl) {
        // A null argument falls back to the fixed default URL below.
        if(initialUrl == null)
            this.initialUrl = "https://portal.testbed.example:12369/api/1.0/userprojects.php";
        else
            this.initialUrl = initialUrl;

        loadPageWhenReady();
    }

    /**
     * Hides only the label; entries already in the message list stay.
     */
    private void clearMessage() {
        assert initialized;
        if (messageLabel == null)
            return;
        // Deferred to the FX thread, since this is also reached from loadPage and navigation calls
        // that may run elsewhere.
        Platform.runLater(() -> messageLabel.setVisible(false));
    }

    /**
     * Shows the latest message in the label and appends it to the list; with neither node present
     * it only logs.
     */
    private void showMessage(@Nonnull String message) {
        assert initialized;
        if (messageLabel == null && messageList == null) {
            LOG.debug("No label in this browser to show message: " + message);
            return;
        }
        // Callers include the HttpClient background thread in connect, so all node updates are
        // queued onto the FX thread.
        Platform.runLater(() -> {
            assert initialized;
            if (messageLabel != null) {
                messageLabel.setText(message);
                messageLabel.setVisible(true);
            }
            if (messageList != null) {
                messageList.getItems().add(message);
            }
            // Re-evaluated after each message because the checkbox's visibility depends on the
            // label text just set.
            if (useSecureSsl != null) {
                updateUseSecureSsl();
            }
        });
    }

    /**
     * Appends the throwable's message after the text, separated by one space; a throwable with no
     * message adds the word null.
     */
    private void showMessage(@Nonnull String message, @Nonnull Throwable e) {
        showMessage(message + " " + e.getMessage());
    }

    /**
     * Prefixes the throwable's message with "Error: " before showing it.
     */
    private void showMessage(@Nonnull Throwable e) {
        showMessage("Error: " + e.getMessage());
    }

    /**
     * Keeps the checkbox visible while it is ticked, so it can be unticked again; when unticked,
     * it is shown only if the label text contains the certification path phrase below.
     */
    private void updateUseSecureSsl() {
        assert initialized;
        assert useSecureSsl != null;
        Platform.runLater(() -> {
            if (useSecureSsl.isSelected()) {
                useSecureSsl.setVisible(true);
            } else {
                if (messageLabel != null && messageLabel.getText() != null && messageLabel.getText().contains("unable to find valid certification path")) {
                    useSecureSsl.setVisible(true);
                } else {
                    useSecureSsl.setVisible(false);
                }
            }
        });

    }

    /**
     * Receives the shared services by injection; systemTrustStore is the one dependency created
     * here instead of injected.
     */
    @Inject
    public JFedBrowser(@Nonnull GeniUserProvider geniUserProvider,
                       @Nonnull SfaConnectionPool connectionPool,
                       @Nonnull JFedTrustStore trustStore,
                       @Nonnull JFedPreferences preferences,
                       @Nonnull ProxyPreferencesManager proxyPreferencesManager) {
        this.geniUserProvider = geniUserProvider;
        this.connectionPool = connectionPool;
        this.trustStore = trustStore;
        this.systemTrustStore = new JFedTrustStore();
        this.preferences = preferences;
        this.proxyPreferencesManager = proxyPreferencesManager;
    }

    /**
     * Called once by the FXML loader after the annotated fields are filled; later steps rely on
     * webView being present.
     */
    @FXML
    protected void initialize() {
        webEngine = webView.getEngine();

        // Hands a new MyHttpUrlStreamHandler to URLStreamFactoryCustomizer with the scheme list
        // "https,http", so each connection that handler opens is a MyURLConnection configured by
        // getHttpClientBuilder.
        URLStreamFactoryCustomizer.useDedicatedProxyForWebkit(new MyHttpUrlStreamHandler(), "https,http");

        // Set before loadPageWhenReady below, otherwise a URL given earlier through setInitialUrl
        // would never load.
        initialized = true;

        if (headerLabel != null) {
            // Requires a logged-in user here: getLoggedInGeniUser is dereferenced without a check.
            headerLabel.setText("JFed browser with SSL-client authentication for user " + geniUserProvider.getLoggedInGeniUser().getUserUrn().getEncodedResourceName() + (proxyPreferencesManager.isProxyEnabledForJfed() ? " using jFed proxy" : ""));
        }

        if (urlField != null)
            urlField.textProperty().bindBidirectional(urlText);

        urlText.addListener((observable, oldValue, newValue) -> {
            LOG.debug("urlText changed from \"" + oldValue + "\" to \"" + newValue + "\"");
        });

        // The indicator is shown exactly while pageLoading is true, through the binding;
        // setProgress makes it spin instead of showing a fraction.
        if (loadingPageProgressIndicator != null) {
            loadingPageProgressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
            loadingPageProgressIndicator.visibleProperty().bind(pageLoading);
        }

        if (messageList != null) {
            messageList.setItems(FXCollections.observableArrayList());
            // The list shows itself on its first entry and hides when emptied, unless
            // closeMessages has forced it closed.
            messageList.getItems().addListener((ListChangeListener<String>) (c) -> {
                messageList.setVisible(!c.getList().isEmpty() && !forceCloseMessages);
            });
        }

        // SUCCEEDED ends the loading state and re-registers the bridge; RUNNING, SCHEDULED and
        // READY mark loading; FAILED and CANCELLED end it without touching the bridge.
        webEngine.getLoadWorker().stateProperty().addListener(
                (observable, oldState, newState) -> {

                    if (newState == Worker.State.SUCCEEDED) {
                        LOG.debug("Webengine successfully loaded site.");
                        // The engine's location after a load can differ from what was typed, for
                        // example after a redirect, so it replaces the URL text.
                        final String webEnLoc = webEngine.getLocation();
                        Platform.runLater(() -> {
                            pageLoading.setValue(false);
                            // A null or blank location would otherwise wipe the address the user
                            // entered.
                            if (webEnLoc != null && !webEnLoc.isBlank())
                                urlText.setValue(webEnLoc);
                        });
                        // A new page has a new window object, so checks restart at the shortest
                        // delay.
                        jsBridgeBackoff = 1;
                        registerJsBridge();
                    }
                    if (newState == Worker.State.RUNNING ||
                            newState == Worker.State.SCHEDULED ||
                            newState == Worker.State.READY) {
                        pageLoading.setValue(true);
                    }
                    if (newState == Worker.State.FAILED ||
                            newState == Worker.State.CANCELLED) {
                        pageLoading.setValue(false);
                    }
                });

        // Sets the process-wide default console listener: page console output is logged and
        // mirrored into the message list with its line number.
        WebConsoleListener.setDefaultListener((webView, message, lineNumber, sourceId) -> {

            LOG.debug("[Webengine message] " + message + "[at " + lineNumber + "]");
            if (messageList != null) {
                Platform.runLater(() -> messageList.getItems().add(message + "[at " + lineNumber + "]"));
            }

        });

        // Covers the case where setInitialUrl ran before initialize, when its own call returned
        // early.
        loadPageWhenReady();

        if (useSecureSsl != null) {
            // Toggling reloads the current URL, so the new connections read the checkbox state
            // again in getHttpClientBuilder.
            useSecureSsl.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (!oldValue.equals(newValue))
                    onUrlAction(); //redo http call with different cert authentication
            });
        }
    }

    /**
     * Hides the message list for good for this browser; later messages are still added but stay
     * hidden.
     */
    public void closeMessages() {
        assert initialized;
        forceCloseMessages = true;
        if (messageList == null)
            return;
        messageList.setVisible(!messageList.getItems().isEmpty() && !forceCloseMessages);
    }

    /**
     * Loads the script resource next to this class and runs it in the current page.
     */
    protected void openFirebug() {
        if (injectedFirebug) {
            LOG.warn("Not injecting firebug again.");
            return;
        }

        String firebugScript;
        try {
            // Failure to read the resource is shown to the user and then rethrown unchecked, so
            // the flag below stays false and F12 may retry.
            firebugScript = IOUtils.resourceToString("firebug-lite.js", getClass());
        } catch (IOException e) {
            showMessage("Error loading firebug-lite.js", e);
            throw new RuntimeException("Error loading firebug-lite.js", e);
        }

        LOG.debug("Injecting firebug");
        showMessage("Injecting firebug...");
        webEngine.executeScript(firebugScript);
        // Set only after executeScript returns, so a script that throws can be injected again.
        injectedFirebug = true;
        showMessage("Injected firebug.");
        if (firebugLabel != null)
            firebugLabel.setVisible(false);
    }

    /**
     * Loads whatever text the URL field currently holds.
     */
    public void onUrlAction() {
        loadPage(urlText.getValue());
    }

    /**
     * Cancels a running load and stops the scheduler; registerJsBridgeLater returns early once the
     * scheduler is shut down, which ends bridge polling.
     */
    public void close() {
        webEngine.getLoadWorker().cancel();
        scheduler.shutdownNow();
    }

    protected void loadPageWhenReady() {
        if (!initialized)
            return;
        if (initialUrl == null)
            return;
        // Queued on the FX thread because setInitialUrl may be called from elsewhere and both
        // urlText and the engine belong to that thread.
        Platform.runLater(() -> {
            urlText.setValue(initialUrl);
            onUrlAction();
        });
    }

    /**
     * Starts a load and queues an immediate bridge attempt; if the document is not ready yet,
     * registerJsBridge falls back to delayed retries.
     */
    protected void loadPage(@Nonnull String urlString) {
        clearMessage();
        pageLoading.setValue(true);
        webEngine.load(urlString);
        // Reset so the first retries after a new load come after 250 ms rather than a delay left
        // over from the old page.
        jsBridgeBackoff = 1;
        Platform.runLater(this::registerJsBridge); //do it anyway at once.
    }

    /**
     * Navigates through the page's own history in JavaScript; the load listener then updates the
     * URL and the bridge.
     */
    public void back() {
        clearMessage();
        webEngine.executeScript("history.back()");
    }

    public void forward() {
        clearMessage();
        webEngine.executeScript("history.forward()");
    }

    /**
     * Tries the bridge at once; during the reload the document is usually not ready, which
     * triggers the delayed retry cycle.
     */
    public void reload() {
        clearMessage();
        pageLoading.setValue(true);
        webEngine.reload();
        registerJsBridge();
    }

    /**
     * if we could not register jsBridge, make it so we try it again real soon
     */
    protected synchronized void registerJsBridgeLater() {
        final Future snapshotOfFuture = nextRegisterJsBridge; //use snapshot: may be overwritten, but we manipulate local var
        // cancel(false) drops a check that has not started but does not interrupt one already
        // running.
        if (snapshotOfFuture != null)
            snapshotOfFuture.cancel(false);

        // After close, scheduling would throw, so polling stops here.
        if (scheduler.isShutdown())
            return;
        // The exponent is clamped to 1..4 and turned into 1, 2, 4 or 8, giving delays of 250, 500,
        // 1000 or 2000 ms; for example a backoff of 6 clamps to 4, giving 8 × 250 = 2000 ms.
        int multi = jsBridgeBackoff;
        //at least once
        if (multi < 1)
            multi = 1;
        //have a maximum
        if (multi > 4)
            multi = 4;
        //take power 2
        multi = 1 << (multi - 1); //power(2, mult-1)

        // The timer thread only queues the check; registerJsBridge itself runs on the FX thread,
        // where executeScript must be called.
        nextRegisterJsBridge = scheduler.schedule(() -> Platform.runLater(this::registerJsBridge), 250 * multi, TimeUnit.MILLISECONDS);
    }

    /**
     * Registers the javascript bridge as "jfed" in the page's window once the document is ready,
     * and schedules a later check.
     */
    protected void registerJsBridge() {
        final Future snapshotOfFuture = nextRegisterJsBridge; //use snapshot: may be overwritten, but we manipulate local var
        if (snapshotOfFuture != null)
            snapshotOfFuture.cancel(false);

        // Until a document object exists the page cannot take a window member, so the attempt is
        // postponed.
        final JSObject document = (JSObject) webEngine.executeScript("document");
        if (document == null) {
            //we are too early.
            registerJsBridgeLater();
            return;
        }
        // Only "interactive" and "complete" pass; "loading" or a missing value reschedules the
        // check.
        final String readyState = (String) (document.getMember("readyState"));
        if (readyState == null) {
            //we are too early
            registerJsBridgeLater();
            return;
        }
        if (!(readyState.equals("complete") || readyState.equals("interactive"))) {
            //we are too early
            registerJsBridgeLater();
            return;
        }

        //if we reach here, we know document exists and is in a state that we can assume defineProperty methods exist.
        if (jFedBridge == null)
            jFedBridge = makeJavascriptBridge();

        final JSObject win = (JSObject) webEngine.executeScript("window"); //must use webEngine.executeScript to get window!
        // The bridge is compared by identity, so a window.jfed set by the page or lost on
        // navigation triggers a new registration.
        final Object existing = win.getMember("jfed");
        // Registering resets the backoff to the 250 ms delay; finding the same object raises it,
        // so a stable page is checked every 250, 500, 1000 ms and then every 2000 ms.
        if (existing != jFedBridge) {
            LOG.debug("registerJsBridge() -> Registering jFed in javascript");
            win.setMember("jfed", jFedBridge);
            jsBridgeBackoff = 1;
            registerJsBridgeLater(); //since our object reference may or may not have changed, we need to check again later to registerit again
        } else {
            jsBridgeBackoff++;
            registerJsBridgeLater(); //try again also later, if it has disappeared
        }
    }

    /**
     * Hook for the bridge object placed in window.jfed, called once per browser because the result
     * is cached in jFedBridge.
     */
    protected Object makeJavascriptBridge() {
        return new JavaScriptBridge(this);
    }

    /**
     * Object exposed to page JavaScript as window.jfed; each public method logs the call and
     * appends a line describing it to the browser's message list on the FX thread.
     */
    public static class JavaScriptBridge {
        @Nonnull
        protected final JFedBrowser browser;

        public JavaScriptBridge(@Nonnull JFedBrowser browser) {
            this.browser = browser;
        }

        /**
         * Only records the call; the message list is checked for null first.
         */
        public void approve() {
            LOG.debug("JavaScriptBridge.approve");
            Platform.runLater(() -> {
                if (browser.messageList != null)
                    browser.messageList.getItems().add("-> jfed.approve called");
            });
        }

        public void approveWithDateInMillisecondsSinceEpoch(long dateInMsSinceEpoch) {
            // Example: 0 becomes the epoch instant, which is formatted as RFC 3339 text and shown
            // in the list next to the raw number.
            final Instant instant = Instant.ofEpochMilli(dateInMsSinceEpoch);
            final String dateAsString = RFC3339Util.instantToRFC3339String(instant, true, false, true);
            LOG.debug("GDPRDialogJavaScriptBridge.approveWithDateInMillisecondsSinceEpoch(" + dateInMsSinceEpoch + ") -> " + dateAsString);
            Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.approveWithDateInMillisecondsSinceEpoch(" + dateInMsSinceEpoch + ") -> processed date: " + dateAsString));
        }

        public void approveDaysFromNow(int daysFromNow) {
            // Adds whole days to the current instant; a negative count yields a date in the past.
            final Instant instant = Instant.now().plus(Duration.ofDays(daysFromNow));
            final String dateAsString = RFC3339Util.instantToRFC3339String(instant, true, false, true);
            LOG.debug("GDPRDialogJavaScriptBridge.approveDaysFromNow(" + daysFromNow + ") -> " + dateAsString);
            Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.approveDaysFromNow(" + daysFromNow + ") -> processed date: " + dateAsString));
        }

        public void approveWithDateISO8601(@Nullable String dateString) {
            try {
                // new Date("null") gives invalid date. Double null check needed...
                //noinspection ConstantConditions
                final Instant date = dateString == null || dateString.trim().isEmpty() || dateString.trim().equals("null") || dateString.trim().equals("undefined") ? null : RFC3339Util.iso8601StringToDate(dateString).toInstant();
                final String dateAsString = date == null ? null : RFC3339Util.instantToRFC3339String(date, true, false, true);
                LOG.debug("GDPRDialogJavaScriptBridge.approveWithDateISO8601(\"" + dateString + "\") -> " + dateAsString);
                Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.approveWithDateISO8601(" + (dateString == null ? dateString : ("\"" + dateString + "\"")) + ") -> processed date: " + dateAsString));
            } catch (ParseException e) {
                LOG.warn("GDPRDialogJavaScriptBridge.approveWithDateISO8601(\"" + dateString + "\") date parse failed ", e);
                Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.approveWithDateISO8601(\"" + dateString + "\") -> DATE PARSE FAILED"));
            }
        }

        /**
         * Records the call only.
         */
        public void decline() {
            LOG.debug("JavaScriptBridge.decline");
            Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.decline called"));
        }

        /**
         * Records the call only; it does not close the window.
         */
        public void close() {
            LOG.debug("JavaScriptBridge.close");
            Platform.runLater(() -> browser.messageList.getItems().add("-> jfed.close called"));
        }
    }

    /**
     * Get an HttpClientBuilder that will use authentication and proxy settings according to the URL and this app's settings.
     *
     * @param url The URL to build for.
     * @return An HttpClientBuilder, or null if it could not be built
     */
    public HttpClientBuilder getHttpClientBuilder(@Nonnull URL url) {
        // A fresh builder per URL, so the checkbox, login state and proxy settings are read again
        // on every connection.
        final BasicConnectionBuilderFactory connectionBuilderFactory = new BasicConnectionBuilderFactory();
        final ConnectionBuilder connectionBuilder = connectionBuilderFactory.createConnectionBuilder();

        // Only the exact lowercase "https" protocol takes this branch; anything else is treated as
        // plain http below.
        if (Objects.equals(url.getProtocol(), "https")) {
            // Each https connection gets its own JFedTrustStore built from the shared one.
            final JFedTrustStore conTrustStore = new JFedTrustStore(trustStore);
            connectionBuilder.useHttps(conTrustStore, null); //added client authentication below

            // Without a logged-in user the request goes out with no client certificate at all.
            if (!geniUserProvider.isUserLoggedIn()) {
                //not logged in: no authentication
                connectionBuilder.useNoAuthentication();
            } else {
                //logged in: we add client authentication
                final GeniUser user = geniUserProvider.getLoggedInGeniUser();
                // The user's certificate chain and private key serve as the TLS client identity.
                connectionBuilder.useSslClientAuthentication(user.getClientCertificateChain(), user.getPrivateKey());
            }

            // When the checkbox exists and is ticked, the builder is told to accept every server
            // certificate; the checkbox listener reloads the page so this takes effect.
            if (useSecureSsl != null && useSecureSsl.isSelected()) {
                LOG.warn("Allowing all SSL certificates");
                connectionBuilder.setHackAllowAllServerCertificates(true);
            }

        } else {
            // Only checked with assertions enabled; otherwise any non-https protocol reaches
            // useHttp.
            assert Objects.equals(url.getProtocol(), "http");
            //no ssl
            connectionBuilder.useHttp();
            connectionBuilder.useNoAuthentication();
        }

        // Proxy settings depend on the jFed proxy preference and, when someone is logged in, on
        // that user.
        connectionBuilder.setProxy(proxyPreferencesManager.getProxySettings(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED, Collections.emptyList(), geniUserProvider.isUserLoggedIn() ? geniUserProvider.getLoggedInGeniUser() : null), false);

        connectionBuilder.setDebugInfo(JFedConnection.DebugInfo.createWithAllNull());

        // The URL must be set last, before building, as the other builder settings apply to this
        // one connection.
        connectionBuilder.setUrl(url);
        final HttpConnection con;
        try {
            // A build failure is shown to the user and turned into a null result;
            // MyURLConnection.connect then reports it as an IOException.
            con = connectionBuilder.buildHttpConnection();
        } catch (JFedException e) {
            showMessage("Error building connection", e);
            LOG.error("Error building connection", e);
            return null;
        }

        final HttpClientBuilder httpClientBuilder = ((BasicHttpConnection) con).getClientBuilder(); //cast should be safe at this point

        return httpClientBuilder;
    }

    /**
     * Handler given to WebKit; every URL it is asked to open becomes a MyURLConnection, so each
     * page request goes through HttpClient.
     */
    public class MyHttpUrlStreamHandler extends URLStreamHandler {

        @Override
        protected HttpURLConnection openConnection(URL u)  {
            // The constructor already builds the HttpClientBuilder, so a connection object exists
            // even when no client could be built.
            final MyURLConnection connection = new MyURLConnection(u);
            return connection;
        }
    }

    /**
     * Wraps the request pipe that getOutputStream returns, logging each call before passing it on
     * unchanged.
     */
    private static class DebugOutputStream extends OutputStream {

        private final OutputStream delegate;

        private DebugOutputStream(OutputStream delegate) {
            this.delegate = delegate;
        }

        // request bodies may carry credentials: only sizes are logged, never the content

        @Override
        public void write(int value) throws IOException {
            LOG.debug("write(int)");
            delegate.write(value);
        }

        @Override
        public void write(@NotNull byte[] b) throws IOException {
            LOG.debug("write(b[].length=" + b.length + ")");
            delegate.write(b);
        }

        @Override
        public void write(@NotNull byte[] b, int off, int len) throws IOException {
            LOG.debug("write(b[].length=" + b.length + ", off=" + off + ", len=" + len + ")");
            delegate.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            LOG.debug("flush()");
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            LOG.debug("close()");
            delegate.close();
        }
    }

    /**
     * HttpURLConnection backed by Apache HttpClient. connect builds the client and request; the
     * response arrives in the volatile response field, either inline or from the executor thread,
     * and every response getter first waits for it through waitForResponse.
     */
    public class MyURLConnection extends HttpURLConnection {

        /**
         * Null when getHttpClientBuilder failed; connect checks this before use.
         */
        private final HttpClientBuilder httpClientBuilder;
        private HttpClient httpClient;
        private HttpUriRequest httpCall;
        /**
         * Written by the executor thread and read by the caller's thread, so the field is volatile
         * for visibility.
         */
        private volatile HttpResponse response;
        /**
         * The page writes the request body into requestOutputStream; HttpClient reads it from
         * requestInternalPipedInputStream. They are joined only in connect, and only for requests
         * with a body.
         */
        private final PipedOutputStream requestOutputStream;
        private final PipedInputStream requestInternalPipedInputStream;
        private final URI uri;

        /**
         * Set when execute throws, so waitForResponse stops waiting and getInputStream can report
         * the failure.
         */
        private volatile boolean responseError = false;

        /**
         * Converts the URL to a URI up front; a URL that is not a valid URI is shown to the user
         * and aborts construction with an unchecked exception.
         */
        protected MyURLConnection(URL url) {
            super(url);

            try {
                this.uri = url.toURI();
            } catch (URISyntaxException e) {
                showMessage("Error creating URI from URL for \"" + url.toExternalForm() + "\"");
                throw new RuntimeException("Error creating URI from URL for \"" + url.toExternalForm() + "\"", e);
            }
            // Building here fixes the authentication and proxy choice when the connection is
            // created, before WebKit sets any request properties.
            this.httpClientBuilder = getHttpClientBuilder(url);
            this.requestOutputStream = new PipedOutputStream();
            this.requestInternalPipedInputStream = new PipedInputStream();
        }

        /**
         * Aborts the call, then closes response, client and both pipe ends, each in its own try
         * block so one failing close does not skip the rest.
         */
        @Override
        public void disconnect() {
            try {
                if (httpCall != null)
                    httpCall.abort();
            } catch (Exception e) {
                //ignore abort exceptions
            }
            try {
                if (response != null && (response instanceof CloseableHttpResponse))
                    ((CloseableHttpResponse) response).close();
            } catch (Exception e) {
                //ignore close exceptions
            }
            try {
                if (httpClient != null && (httpClient instanceof CloseableHttpClient))
                    ((CloseableHttpClient) httpClient).close();
            } catch (Exception e) {
                //ignore close exceptions
            }
            try {
                requestInternalPipedInputStream.close();
            } catch (IOException e) {
                //ignore close exceptions
            }
            try {
                requestOutputStream.close();
            } catch (IOException e) {
                //ignore close exceptions
            }
        }

        @Override
        public boolean usingProxy() {
            return false; //as far as I can see... we don't tunnel. -- Actually: we are using a proxy, just not one known to this method.
        }

        /**
         * Safe to repeat: a second call returns at once because connected is already set.
         */
        @Override
        public void connect() throws IOException {
            if (this.connected) {
                //yes, you may try to connect more than once... but that should be harmless.
                return;
            }

            // The client is built only here, so timeouts and redirect settings made on this
            // connection beforehand are all applied.
            if (httpClientBuilder == null)
                throw new IOException("Could not build HTTP client for " + url.toExternalForm());
            // Timeouts come from HttpURLConnection's values, which default to 0; in RequestConfig
            // 0 means no timeout.
            httpClientBuilder.setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(getConnectTimeout())
                    .setSocketTimeout(getReadTimeout())
                    .build());
            httpClient = httpClientBuilder.build();

            //since ProtocolException is IOException, we can use directly here
            switch (method.toUpperCase()) {
                // The method name is matched in upper case, so "get" and "GET" both give an
                // HttpGet.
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

            // True only for POST and PUT here, whose body must be read by HttpClient while the
            // page is still writing it.
            boolean onThread = false;
            if (httpCall instanceof HttpEntityEnclosingRequestBase) {
                final BasicHttpEntity requestEntity = new BasicHttpEntity();
                // Later sources win: the int fixed length, then the long one, then an explicit
                // Content-Length property. Example: fixed length 10 with a "Content-Length: 20"
                // property gives 20; nothing set gives 0.
                long contentLenToSet = 0;
                if (fixedContentLength != -1)
                    contentLenToSet = fixedContentLength;
                if (fixedContentLengthLong != -1)
                    contentLenToSet = fixedContentLengthLong;
                if (super.getRequestProperties().containsKey("Content-Length")) {
                    contentLenToSet = Long.parseLong(super.getRequestProperty("Content-Length"));
                }
                requestEntity.setContentLength(contentLenToSet);
                // A positive length or chunked mode streams the body from the pipe; chunkLength is
                // -1 unless setChunkedStreamingMode was called.
                if (contentLenToSet > 0 || chunkLength != -1) {
                    requestEntity.setContent(requestInternalPipedInputStream);
                    requestEntity.setChunked(chunkLength != -1);
                } else {
                    //setting no content does not work. the setEntity() gives error objectneedsentity
                    //so instead, we simulate getting 0 bytes: if content-length is 0
                    requestEntity.setContent(new ByteArrayInputStream(new byte[0]));
                }
                // Joined here so bytes written through getOutputStream reach the entity read by
                // HttpClient.
                requestOutputStream.connect(requestInternalPipedInputStream);
                ((HttpEntityEnclosingRequestBase) httpCall).setEntity(requestEntity);
                // Marks that execute must run on the executor: both pipe ends are used from one
                // thread only at a time, and writing the body while the same thread waits in
                // execute could block.
                onThread = true;
                //NOTE: this means we connect the output from the httpClient to the input of the URLConnection, but we read from them at the same time on different threads.
                //As typical streams, we expect either the outputstream or inputstream will be filled with a decent buffer, and will transfer to the other side in bigger chunks...
            }

            // A positive value is sent in RFC 1123 form in UTC; 0, the default, sends no header.
            if (ifModifiedSince > 0) {
                Instant sinceDate = Instant.ofEpochMilli(ifModifiedSince);
                httpCall.setHeader("If-Modified-Since", DateTimeFormatter.RFC_1123_DATE_TIME.format(sinceDate.atOffset(ZoneOffset.UTC)));
            }

            // Request properties are read before connected is set below, because URLConnection
            // refuses to hand them out once connected.
            final Map<String, List<String>> requestHeaders = getRequestProperties();
            if (requestHeaders != null) {
                for (Map.Entry<String, List<String>> requestHeader : requestHeaders.entrySet()) {
                    if (requestHeader.getKey().equalsIgnoreCase("Content-length")) {//(or Content-Length...)
                        //an explicit content-length header may differ from the automatically set value, so it is not passed on
                        LOG.warn("Skipping explicitly set content-length header: " + requestHeader.getValue().stream().collect(Collectors.joining(",")));
                    } else {
                        // Several values for one header are joined with commas into a single
                        // header.
                        httpCall.setHeader(requestHeader.getKey(), requestHeader.getValue().stream().collect(Collectors.joining(",")));
                    }
                }
            }

            // we *must* set the connected flag to say we are connected...
            this.connected = true;

            // Without a body the request runs inline: failures mark responseError, are shown and
            // rethrown, so the caller sees the exception.
            if (onThread == false) {
                try {
                    response = httpClient.execute(httpCall);
                } catch (Throwable e) {
                    responseError = true;
                    LOG.debug("connect() failed for " + httpCall.getURI().toASCIIString(), e);
                    showMessage(e);
                    throw e;
                }
            } else {
                // The background failure cannot reach the caller, so it only sets responseError,
                // which makes getInputStream throw and the other getters return their defaults.
                Runnable exRun = () -> {
                    try {
                        response = httpClient.execute(httpCall);
                        LOG.debug("connect() finished in background thread");
                    } catch (Throwable e) {
                        responseError = true;
                        showMessage(e);
                        LOG.error("connect() in background thread: Error calling httpClient.execute(httpCall)  (will mark connection as failed and ignore)", e);
                        return;
                    }
                };
                myHttpCLientExecutor.execute(exRun);
                LOG.debug("finishing connect() in background thread");
            }
        }

        /**
         * When the header is repeated, the value of its last occurrence is returned; missing
         * headers and failed calls give null.
         */
        @Override
        public String getHeaderField(String name) {
            waitForResponse();
            if (response != null && response.containsHeader(name)) {
                return response.getLastHeader(name).getValue();
            }
            return null;
        }

        /**
         * Returns the last Content-Type value, or null when the response lacks one or failed.
         */
        @Override
        public String getContentType() {
            waitForResponse();
            if (response != null && response.containsHeader("Content-Type")) {
                final String contentType = response.getLastHeader("Content-Type").getValue();
                return contentType;
            }
            return null;
        }

        /**
         * Returns the entity's length narrowed to int; HttpClient reports an unknown length as a
         * negative value, and a missing response or entity gives -1.
         */
        @Override
        public int getContentLength() {
            waitForResponse();
            if (response != null && response.getEntity() != null) {
                int res = (int) response.getEntity().getContentLength();
                return res;
            }
            return -1;
        }

        /**
         * Same as getContentLength without narrowing to int.
         */
        @Override
        public long getContentLengthLong() {
            waitForResponse();
            if (response != null && response.getEntity() != null) {
                long res = response.getEntity().getContentLength();
                return res;
            }
            return -1;
        }

        @Override
        public boolean getDoInput() {
            return super.getDoInput();
        }

        /**
         * Connects if needed and waits for the response; a failed call throws, and a response
         * without a body yields an empty stream instead of null.
         */
        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            waitForResponse(); //not 100% sure if we need it or not...
            if (responseError)
                throw new IOException("Request failed for " + url.toExternalForm());
            // Response bodies are read through UnsupportedIntegrityRemovingInputStream rather than
            // directly.
            if (response != null && response.getEntity() != null && response.getEntity().getContent() != null) {
                return new UnsupportedIntegrityRemovingInputStream(response.getEntity().getContent());
            }
            LOG.debug("getInputStream() for " + httpCall.getURI().toASCIIString() + "  -> empty InputStream");
            return new ByteArrayInputStream(new byte[0]); //dammit. we need something that's not null.
        }

        /**
         * Polls every 100 ms until a response or an error is recorded; calling it before connect
         * is a programming error and throws.
         */
        private void waitForResponse() {
            if (!this.connected)
                throw new IllegalStateException("must call connect() before waitForResponse() (for " + this.method.toUpperCase() + " " + url.toExternalForm() + ")");
            while (this.response == null && responseError == false) {
                LOG.debug("waitForResponse() is waiting (for " + this.method.toUpperCase() + " " + url.toExternalForm() + ")");
                try {
                    // An interrupt ends the wait early, and the getters then return their defaults
                    // for a missing response.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    //stop waiting when interrupted
                    break;
                }
            }
        }

        /**
         * Connecting first makes sure the pipe is joined before the body is written; the returned
         * stream logs each write.
         */
        @Override
        public OutputStream getOutputStream() throws IOException {
            connect();
            return new DebugOutputStream(requestOutputStream);
        }

        @Override
        public Permission getPermission() throws IOException {
            return super.getPermission();
        }

        @Override
        public String getHeaderFieldKey(int index) {
            return super.getHeaderFieldKey(index);
        }

        @Override
        public void setFixedLengthStreamingMode(int contentLength) {
            super.setFixedLengthStreamingMode(contentLength);
        }

        @Override
        public void setFixedLengthStreamingMode(long contentLength) {
            super.setFixedLengthStreamingMode(contentLength);
        }

        @Override
        public void setChunkedStreamingMode(int chunkLength) {
            super.setChunkedStreamingMode(chunkLength);
        }

        @Override
        public String getHeaderField(int index) {
            return super.getHeaderField(index);
        }

        /**
         * Must be called before connect, as the builder is turned into a client there; a later
         * call with true does not re-enable redirects already disabled on the builder.
         */
        @Override
        public void setInstanceFollowRedirects(boolean followRedirects) {
            super.setInstanceFollowRedirects(followRedirects);
            if (!followRedirects && httpClientBuilder != null)
                httpClientBuilder.disableRedirectHandling();
        }

        @Override
        public boolean getInstanceFollowRedirects() {
            return super.getInstanceFollowRedirects();
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            super.setRequestMethod(method);
        }

        @Override
        public String getRequestMethod() {
            return super.getRequestMethod();
        }

        /**
         * Waits for the response; a failed call or an interrupted wait gives -1.
         */
        @Override
        public int getResponseCode() throws IOException {
            waitForResponse();
            if (response != null && response.getStatusLine() != null) {
                return response.getStatusLine().getStatusCode();
            }
            return -1;
        }

        /**
         * Returns the reason phrase of the status line, or null when no response arrived.
         */
        @Override
        public String getResponseMessage() throws IOException {
            waitForResponse();
            if (response != null && response.getStatusLine() != null) {
                return response.getStatusLine().getReasonPhrase();
            }
            return null;
        }

        @Override
        public long getHeaderFieldDate(String name, long Default) {
            return super.getHeaderFieldDate(name, Default);
        }

        @Override
        public InputStream getErrorStream() {
            waitForResponse();
            return null; //TODO: should be non-null only if we didn't get correct response!
        }

        @Override
        public void setConnectTimeout(int timeoutMillis) {
            super.setConnectTimeout(timeoutMillis);
        }

        @Override
        public int getConnectTimeout() {
            return super.getConnectTimeout();
        }

        @Override
        public void setReadTimeout(int timeoutMillis) {
            super.setReadTimeout(timeoutMillis);
        }

        @Override
        public int getReadTimeout() {
            return super.getReadTimeout();
        }

        @Override
        public URL getURL() {
            return super.getURL();
        }

        @Override
        public String getContentEncoding() {
            return super.getContentEncoding();
        }

        @Override
        public long getExpiration() {
            return super.getExpiration();
        }

        @Override
        public long getDate() {
            return super.getDate();
        }

        @Override
        public long getLastModified() {
            return super.getLastModified();
        }

        /**
         * Groups header values by name in the order received, in a read-only map; a missing
         * response gives an empty map. Names are matched case-sensitively here.
         */
        @Override
        public Map<String, List<String>> getHeaderFields() {
            waitForResponse();
            if (response != null && response.getAllHeaders() != null) {
                final Map<String, List<String>> res = new HashMap<>();
                for (Header header : response.getAllHeaders()) {
                    res.computeIfAbsent(header.getName(), k -> new ArrayList<>()).add(header.getValue());
                }
                return Collections.unmodifiableMap(res);
            }
            return Collections.emptyMap();

        }

        @Override
        public int getHeaderFieldInt(String name, int Default) {
            return super.getHeaderFieldInt(name, Default);
        }

        @Override
        public long getHeaderFieldLong(String name, long Default) {
            return super.getHeaderFieldLong(name, Default);
        }

        @Override
        public Object getContent() throws IOException {
            return super.getContent();
        }

        @Override
        public Object getContent(Class[] classes) throws IOException {
            return super.getContent(classes);
        }

        @Override
        public void setDoInput(boolean doinput) {
            super.setDoInput(doinput);
        }

        @Override
        public void setDoOutput(boolean dooutput) {
            super.setDoOutput(dooutput);
        }

        @Override
        public boolean getDoOutput() {
            return super.getDoOutput();
        }

        @Override
        public void setAllowUserInteraction(boolean allowuserinteraction) {
            super.setAllowUserInteraction(allowuserinteraction);
        }

        @Override
        public boolean getAllowUserInteraction() {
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
            super.setIfModifiedSince(ifmodifiedsince);
        }

        @Override
        public long getIfModifiedSince() {
            return super.getIfModifiedSince();
        }

        @Override
        public boolean getDefaultUseCaches() {
            return super.getDefaultUseCaches();
        }

        @Override
        public void setDefaultUseCaches(boolean defaultusecaches) {
            super.setDefaultUseCaches(defaultusecaches);
        }

        @Override
        public void setRequestProperty(String field, String newValue) {
            super.setRequestProperty(field, newValue);
        }

        @Override
        public void addRequestProperty(String field, String newValue) {
            super.addRequestProperty(field, newValue);
        }

        @Override
        public String getRequestProperty(String field) {
            return super.getRequestProperty(field);
        }

        @Override
        public Map<String, List<String>> getRequestProperties() {
            return super.getRequestProperties();
        }

        /**
         * Passes the attribute prefix text, a double quote as end character and the number 100 to
         * RemovingInputStream for every response body.
         */
        private class UnsupportedIntegrityRemovingInputStream extends RemovingInputStream {

            public UnsupportedIntegrityRemovingInputStream(InputStream in) {
                super(in, "integrity=\"sha384", '\"', 100);
            }
        }

        private class DebugInputStream extends InputStream {
            private final URI uri;
            private final InputStream delegate;

            public DebugInputStream(URI uri, InputStream delegate) {
                this.uri = uri;
                this.delegate = delegate;
            }

            @Override
            public int read() throws IOException {
                try {
                    int res = delegate.read();
                    LOG.debug("inputstream.read() for " + uri.toASCIIString() + " returns " + res);
                    return res;
                } catch (IOException e) {
                    LOG.debug("Exception in inputstream.read() for " + uri.toASCIIString(), e);
                    throw e;
                }
            }

            @Override
            public int read(@NotNull byte[] b) throws IOException {
                try {
                    int res = delegate.read(b);
                    LOG.debug("inputstream.read(byte[] b (length=" + b.length + ") ) for " + uri.toASCIIString() + " returns " + res);
                    return res;
                } catch (IOException e) {
                    LOG.debug("Exception in inputstream.read(byte[] b (length=" + b.length + ") ) for " + uri.toASCIIString(), e);
                    throw e;
                }
            }

            @Override
            public int read(@NotNull byte[] b, int off, int len) throws IOException {
                try {
                    int res = delegate.read(b, off, len);
                    LOG.debug("inputstream.read(byte[] b, int off=" + off + ", int len=" + len + ") for " + uri.toASCIIString() + " returns " + res);
                    return res;
                } catch (IOException e) {
                    LOG.debug("Exception in inputstream.read(byte[] b, int off=" + off + ", int len=" + len + ") for " + uri.toASCIIString(), e);
                    throw e;
                }
            }

            @Override
            public byte[] readAllBytes() throws IOException {
                try {
                    byte[] res = delegate.readAllBytes();
                    LOG.debug("inputstream.readAllBytes() for " + uri.toASCIIString() + " returns byte[] with len " + res.length);
                    return res;
                } catch (IOException e) {
                    LOG.debug("Exception in inputstream.readAllBytes() for " + uri.toASCIIString(), e);
                    throw e;
                }
            }

            @Override
            public byte[] readNBytes(int len) throws IOException {
                try {
                    byte[] res = delegate.readNBytes(len);
                    LOG.debug("inputstream.readNBytes(int len=" + len + ") for " + uri.toASCIIString() + " returns byte[] with len " + res.length);
                    return res;
                } catch (IOException e) {
                    LOG.debug("Exception in inputstream.readNBytes(int len=" + len + ") for " + uri.toASCIIString(), e);
                    throw e;
                }
            }

            @Override
            public int readNBytes(byte[] b, int off, int len) throws IOException {
                try {
                    int res = delegate.readNBytes(b, off, len);
                    LOG.debug("inputstream.readNBytes(byte[] b, int off=" + off + ", int len=" + len + ") for " + uri.toASCIIString() + " returns " + res);
                    return res;
                } catch (IOException e) {
                    LOG.debug("Exception in inputstream.readNBytes(byte[] b, int off=" + off + ", int len=" + len + ") for " + uri.toASCIIString(), e);
                    throw e;
                }
            }

            @Override
            public long skip(long n) throws IOException {
                try {
                    long res = delegate.skip(n);
                    LOG.debug("inputstream.skip(long n=" + n + ") for " + uri.toASCIIString() + " returns " + res);
                    return res;
                } catch (IOException e) {
                    LOG.debug("Exception in inputstream.skip(long n=" + n + ") for " + uri.toASCIIString(), e);
                    throw e;
                }
            }

            @Override
            public int available() throws IOException {
                try {
                    int res = delegate.available();
                    LOG.debug("inputstream.available() for " + uri.toASCIIString() + " returns " + res);
                    return res;
                } catch (IOException e) {
                    LOG.debug("Exception in inputstream.available() for " + uri.toASCIIString(), e);
                    throw e;
                }
            }

            @Override
            public void close() throws IOException {
                try {
                    LOG.debug("inputstream.close() for " + uri.toASCIIString());
                    delegate.close();
                    return;
                } catch (IOException e) {
                    LOG.debug("Exception in inputstream.close() for " + uri.toASCIIString(), e);
                    throw e;
                }
            }

            @Override
            public synchronized void mark(int readlimit) {
                LOG.debug("inputstream.mark(" + readlimit + ") for " + uri.toASCIIString());
                delegate.mark(readlimit);
            }

            @Override
            public synchronized void reset() throws IOException {
                try {
                    LOG.debug("inputstream.reset() for " + uri.toASCIIString());
                    delegate.reset();
                    return;
                } catch (IOException e) {
                    LOG.debug("Exception in inputstream.reset() for " + uri.toASCIIString(), e);
                    throw e;
                }
            }

            @Override
            public boolean markSupported() {
                return delegate.markSupported();
            }

            @Override
            public long transferTo(OutputStream out) throws IOException {
                try {
                    long res = delegate.transferTo(out);
                    LOG.debug("inputstream.transferTo(OutputStream out) for " + uri.toASCIIString() + " returns " + res);
                    return res;
                } catch (IOException e) {
                    LOG.debug("Exception in inputstream.transferTo(OutputStream out) for " + uri.toASCIIString(), e);
                    throw e;
                }
            }
        }
    }

}
