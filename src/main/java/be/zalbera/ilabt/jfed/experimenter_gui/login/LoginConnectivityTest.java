/*
 * Runs a login-time connectivity check on a background thread and reports the outcome through the
 * abstract callbacks that a subclass supplies. It decides whether the user authority has known
 * proxies and whether the proxy is enabled in preferences, and then tests either the proxy first
 * or a direct connection first. When the results disagree with the preferences, it asks the user
 * on the JavaFX thread and may rewrite both proxy preferences. Each route through start ends with
 * exactly one call to connectivityTestFinished, either directly or from the catch block, so a
 * subclass can rely on that call to end its waiting state.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.login;

import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;
import be.zalbera.ilabt.jfed.connectivity_tester.SafeConnectivityTest;
import be.zalbera.ilabt.jfed.connectivity_tester.SslHostAndPortTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses provide the UI side (status messages, dialog owner, final outcome); the callbacks are
 * invoked from the background test thread, not the JavaFX thread, so implementations touching UI
 * controls must marshal themselves.
 */
public abstract class LoginConnectivityTest {

    private final static Logger LOG = LoggerFactory.getLogger(LoginConnectivityTest.class);

    /**
     * Authority whose testbed proxies and service URLs drive every decision; start tolerates null
     * here, but blockingTestConnectivity dereferences it.
     */
    private final Server userAuthority;

    /**
     * Used both to read whether the proxy is enabled and to apply changes after preferences are
     * rewritten or a proxy test finishes.
     */
    private final ProxyPreferencesManager proxyPrefMan;
    private final GeniUserProvider geniUserProvider;
    private final TestbedInfoSource testbedInfoSource;
    private final JFedGuiPreferences jFedPreferences;

    /**
     * Stores the collaborators only; nothing is tested until start is called.
     */
    public LoginConnectivityTest(Server userAuthority, ProxyPreferencesManager proxyPrefMan, GeniUserProvider geniUserProvider, TestbedInfoSource testbedInfoSource, JFedGuiPreferences jFedPreferences) {
        this.userAuthority = userAuthority;
        this.proxyPrefMan = proxyPrefMan;
        this.geniUserProvider = geniUserProvider;
        this.testbedInfoSource = testbedInfoSource;
        this.jFedPreferences = jFedPreferences;
    }

    /**
     * Called while the test is in progress, to report what is being tested.
     * @param message the message to be shown to the user
     */
    protected abstract void busyMessage(String message);

    /**
     * Called when the test succeeded.
     * @param message the message to be shown to the user
     */
    protected abstract void okMessage(String message);

    /**
     * Called when a problem was encountered during the test.
     * @param message the message to be shown to the user
     */
    protected abstract void errorMessage(String message);

    /**
     * Will be called at the end of the test.
     * @param canContinue true if the test ended with a success
     * @param loginHasFailed true if the login cannot continue (regardless of whether the test was a success)
     */
    protected abstract void connectivityTestFinished(boolean canContinue, boolean loginHasFailed);

    /**
     * Will be used for alerts owners
     * @return stage to be used for alerts owners
     */
    protected abstract Stage getDialogStage();

    /**
     * Returns immediately and does all work on a new daemon thread. Dialogs are built inside
     * FutureTasks posted with Platform.runLater, and the test thread blocks on get() until the
     * user answers, so the JavaFX thread is never blocked by network tests.
     */
    public void start() {
        Thread cttThread = new Thread( () -> {
            try {
                // A proxy counts as available only if the authority, its testbed and a non-empty
                // proxy list all exist; any null in the chain makes it false.
                boolean proxyAvailable =
                          userAuthority != null
                        && userAuthority.getTestbed() != null
                        && userAuthority.getTestbed().getProxies() != null
                        && !userAuthority.getTestbed().getProxies().isEmpty();
                // Read once here; later preference changes in this method do not update this
                // local.
                boolean proxyActivated = proxyEnabledInPreferences();

                // special case in the situation where no proxy available or not yet downloaded,
                // but proxy is activated in the preferences.
                // This thread will ask user to fix the setting or stop the login
                if (!proxyAvailable && proxyActivated) {
                    // Built as a FutureTask because Alert and showAndWait must run on the JavaFX
                    // thread, while the answer is needed back on this thread.
                    FutureTask<Boolean> alertTask = new FutureTask<>(() -> {
                        Alert noProxyAlert = new Alert(Alert.AlertType.WARNING);
                        noProxyAlert.initOwner(getDialogStage());
                        noProxyAlert.setContentText(
                                String.format("jFed does not know a proxy for your user authority (%s)\n" +
                                        "However, the proxy is activated in the jFed settings\n\n" +
                                        "Do you want to deactivate the proxy in the settings and continue?",
                                        userAuthority != null ? userAuthority.getName() : "null"));
                        noProxyAlert.setTitle("Deactivate Proxy?");
                        noProxyAlert.setHeaderText("Deactivate Proxy?");
                        noProxyAlert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                        noProxyAlert.setResizable(true);

                        // Closing the dialog or choosing NO or CANCEL all yield an empty or
                        // filtered Optional, so only YES gives true.
                        return noProxyAlert.showAndWait()
                                .filter(r -> r == ButtonType.YES)
                                .isPresent();
                    });
                    Platform.runLater(alertTask);
                    // get() blocks until the dialog closes; an exception thrown inside the dialog
                    // code surfaces here as ExecutionException and is handled by the outer catch.
                    if (!alertTask.get()) {
                        // do not attempt to log in
                        connectivityTestFinished(false, true);
                        return;
                    }
                    LOG.info("Deactivating proxy");
                    // Both the connection and SSH proxy preferences are switched off together,
                    // then applied through updateProxySettings. Execution then falls into the else
                    // branch below because proxyAvailable is false, even though the proxyActivated
                    // local is still true.
                    jFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED, "NEVER");
                    jFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, "NEVER");
                    proxyPrefMan.updateProxySettings();
                }

                // in case the proxy is activated in the preferences, test the proxy first
                if (proxyActivated && proxyAvailable) {
                    // Proxy-first route: the direct connection is tried only when the proxy test
                    // fails.
                    busyMessage("Proxy activated. Checking proxy ports...");

                    boolean proxyOk;
                    boolean userAmWithProxyOk;
                    boolean userAmWithoutProxyOk;

                    // Always holds given the enclosing condition; an AssertionError would be
                    // caught by the multi-catch below.
                    assert proxyAvailable; // see "special case"

                    // A successful proxy test is taken as connectivity through the proxy, so no
                    // separate connection test through the proxy is made here.
                    proxyOk = blockingTestProxy();
                    if (proxyOk) {
                        userAmWithProxyOk = true;
                        userAmWithoutProxyOk = false; // no need to test
                    } else {
                        busyMessage("Proxy activated. No reachable proxy ports... Checking connectivity without proxy...");
                        userAmWithoutProxyOk = blockingTestConnectivity(false);
                        userAmWithProxyOk = false; // no need to test
                    }

                    // success in situation that should work
                    if (proxyOk) {
                        // Proxy works as configured, so the login continues with no dialog.
                        okMessage("Successfully connected using proxy.");
                        connectivityTestFinished(true, false);
                        return;
                    }

                    // success, but should not work -> fail
                    if (userAmWithoutProxyOk) {
                        // Reached only when the proxy failed but a direct connection worked; the
                        // user may disable the proxy.
                        FutureTask<Boolean> proxyUnreachableAlertTask = new FutureTask<>(() -> {
                            Alert proxyUnreachableAlert = new Alert(Alert.AlertType.WARNING);
                            proxyUnreachableAlert.initOwner(getDialogStage());
                            proxyUnreachableAlert.setContentText(
                                    "jFed could not contact the server using the proxy, but was able to contact it without proxy.\n" +
                                            "Do you want to deactivate the proxy and continue?");
                            proxyUnreachableAlert.setTitle("Proxy unreachable");
                            proxyUnreachableAlert.setHeaderText("Proxy unreachable");
                            proxyUnreachableAlert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                            proxyUnreachableAlert.setResizable(true);

                            return proxyUnreachableAlert.showAndWait()
                                    .filter(r -> r == ButtonType.YES)
                                    .isPresent();
                        });
                        Platform.runLater(proxyUnreachableAlertTask);
                        boolean deactivateAndContinue = proxyUnreachableAlertTask.get();
                        if (deactivateAndContinue) {
                            LOG.info("Deactivating proxy");
                            jFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED, "NEVER");
                            jFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, "NEVER");
                            proxyPrefMan.updateProxySettings();
                        }

                        // canContinue is true because a direct connection works; loginHasFailed is
                        // true only if the user declined to deactivate the proxy.
                        connectivityTestFinished(true, !deactivateAndContinue);
                        return;
                    }
                } else {
                    // Proxy deactivated in the jFed settings

                    boolean proxyOk;
                    // Direct-first route, taken when the proxy is disabled or no proxy is known.
                    // In the no-proxy case only the direct test runs.
                    boolean userAmWithProxyOk;
                    boolean userAmWithoutProxyOk;

                    if (proxyAvailable) {
                        busyMessage("Proxy not activated. Testing connectivity...");
                    } else {
                        busyMessage("Testing connectivity...");
                    }

                    // Direct connection to the authority's AM, with no proxy info.
                    userAmWithoutProxyOk = blockingTestConnectivity(false);

                    // if that fails, also test with proxy
                    if (!userAmWithoutProxyOk && proxyAvailable) {
                        // Fallback to the proxy only when the direct test failed and proxies
                        // exist; the connection test through the proxy runs only if the proxy
                        // ports themselves were reachable.
                        busyMessage("No connectivity. Checking proxy ports...");
                        proxyOk = blockingTestProxy();
                        if (proxyOk) {
                            busyMessage("No connectivity. Reachable proxy ports. Testing connectivity using proxy...");
                            userAmWithProxyOk = blockingTestConnectivity(true);

                        } else {
                            userAmWithProxyOk = false; // no need to test
                        }
                    } else {
                        proxyOk = false; // no need to test
                        userAmWithProxyOk = false; // no need to test
                    }

                    // success in situation that should work
                    if (userAmWithoutProxyOk) {
                        // Direct connection works, matching the disabled-proxy setting.
                        okMessage("Successfully connected.");
                        connectivityTestFinished(true, false);
                        return;
                    }

                    // success, but should not work -> fail
                    if (proxyOk && userAmWithProxyOk) {
                        // Direct failed but the proxy worked, so the user is offered to enable the
                        // proxy for both connection and SSH.
                        FutureTask<Boolean> activateProxyAlertTask = new FutureTask<>(() -> {
                            Alert enableProxyAlert = new Alert(Alert.AlertType.CONFIRMATION);
                            enableProxyAlert.initOwner(getDialogStage());
                            enableProxyAlert.setContentText(
                                    "jFed could not contact the server without the proxy, but was able to contact it with proxy.");
                            enableProxyAlert.setTitle("Activate Proxy?");
                            enableProxyAlert.setHeaderText("Activate Proxy?");
                            enableProxyAlert.getButtonTypes().setAll(
                                    new ButtonType("Activate and Login", ButtonBar.ButtonData.YES),
                                    new ButtonType("Cancel Login", ButtonBar.ButtonData.CANCEL_CLOSE));
                            enableProxyAlert.setResizable(true);

                            // Buttons are custom, so the match is on ButtonData YES rather than a
                            // ButtonType constant; closing the window counts as cancel.
                            return enableProxyAlert.showAndWait()
                                    .filter(r -> r.getButtonData().equals(ButtonBar.ButtonData.YES))
                                    .isPresent();
                        });
                        Platform.runLater(activateProxyAlertTask);
                        boolean activateAndContinue = activateProxyAlertTask.get();
                        if (activateAndContinue) {
                            LOG.info("Activating proxy");
                            jFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED, "ALWAYS");
                            jFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, "ALWAYS");
                            proxyPrefMan.updateProxySettings();
                        }
                        // As in the proxy-first route, loginHasFailed depends only on whether the
                        // user accepted the preference change.
                        connectivityTestFinished(true, !activateAndContinue);
                        return;
                    }

                }

                // no success -> ask user
                errorMessage("Connectivity Problem");
                boolean continueLogin;

                if (proxyAvailable) {
                    FutureTask<Boolean> continueWithoutProxyAlertTask = new FutureTask<>(() -> {
                        Alert noConnectivityAlert = new Alert(Alert.AlertType.ERROR);
                        noConnectivityAlert.initOwner(getDialogStage());
                        // The message wording depends on the original proxyActivated value, and
                        // the preferences are left unchanged on this path.
                        noConnectivityAlert.setContentText(
                                "jFed could not contact the server with or without using the proxy.\n" +
                                        "Note: The jFed proxy is " +
                                        (proxyActivated ? "activated in your settings and will stay activated."
                                                : "deactivated in your settings and will stay deactivated.") +
                                        "\n\nDo you want to continue anyway? (Most likely, nothing will work)");
                        noConnectivityAlert.setTitle("Connectivity Problem");
                        noConnectivityAlert.setHeaderText("Connectivity Problem");
                        noConnectivityAlert.getButtonTypes().setAll(
                                new ButtonType("Continue", ButtonBar.ButtonData.YES),
                                new ButtonType("Cancel Login", ButtonBar.ButtonData.CANCEL_CLOSE));
                        noConnectivityAlert.setResizable(true);
                        return noConnectivityAlert.showAndWait()
                                .filter(r -> r.getButtonData().equals(ButtonBar.ButtonData.YES))
                                .isPresent();
                    });
                    Platform.runLater(continueWithoutProxyAlertTask);
                    continueLogin = continueWithoutProxyAlertTask.get();
                } else {
                    // No known proxy, so the message names the authority (or "null") and explains
                    // that no proxy was tried.
                    FutureTask<Boolean> continueWithoutConnectivityAlertTask = new FutureTask<>(() -> {
                        Alert noConnectivityAndProxyAlert = new Alert(Alert.AlertType.ERROR);
                        noConnectivityAndProxyAlert.initOwner(getDialogStage());
                        noConnectivityAndProxyAlert.setContentText(
                                String.format("jFed could not contact the server.\n" +
                                        "Note: jFed knows no proxy for your user authority (%s), so no proxy was tried.\n\n" +
                                        "Do you want to continue anyway? (Most likely, nothing will work)",
                                        userAuthority != null ? userAuthority.getName() : "null"));
                        noConnectivityAndProxyAlert.setTitle("Connectivity Problem");
                        noConnectivityAndProxyAlert.setHeaderText("Connectivity Problem");
                        noConnectivityAndProxyAlert.setResizable(true);
                        noConnectivityAndProxyAlert.getButtonTypes().setAll(
                                new ButtonType("Continue", ButtonBar.ButtonData.YES),
                                new ButtonType("Cancel Login", ButtonBar.ButtonData.CANCEL_CLOSE));
                        return noConnectivityAndProxyAlert.showAndWait()
                                .filter(r -> r.getButtonData().equals(ButtonBar.ButtonData.YES))
                                .isPresent();
                    });

                    Platform.runLater(continueWithoutConnectivityAlertTask);
                    continueLogin = continueWithoutConnectivityAlertTask.get();
                }
                // canContinue is always false here; loginHasFailed is false only if the user chose
                // to continue anyway.
                connectivityTestFinished(false, !continueLogin);

            } catch (Exception | AssertionError e) {
                // Covers InterruptedException and ExecutionException from the dialog waits,
                // runtime failures from the tests, and the assertion; the login is then marked as
                // failed.
                LOG.error("Exception while testing connectivity", e);
                errorMessage("Exception while testing connectivity: " + e.getMessage());
                connectivityTestFinished(false, true);
            }
        });
        cttThread.setName("ConnectivityTestThread");
        // Daemon so that a hanging network test never keeps the JVM alive on exit.
        cttThread.setDaemon(true);
        cttThread.start();
    }

    private boolean proxyEnabledInPreferences() {
        return proxyPrefMan.isProxyEnabledForJfed();
    }

    /**
     * Runs the proxy manager's proxy test on its own daemon thread and waits at most 60 seconds.
     * Returns true only if the task finished and reported success; a timeout or a task that ended
     * without finishing counts as failure.
     */
    private boolean blockingTestProxy() {
        busyMessage("Testing connectivity to proxy...");
        ProxyPreferencesManager.TryProxyTask tryProxyTask = proxyPrefMan.getTryProxyTask(userAuthority);
        Thread thread = new Thread(tryProxyTask);
        thread.setName("ProxyTestThread");
        thread.setDaemon(true);
        thread.start();
        try {
            // If this wait is interrupted, the interruption is only logged, and the isAlive check
            // below then decides the result.
            thread.join(60000);
        } catch (InterruptedException e) {
            LOG.error("Thread " + thread.getName() + " was interrupted.", e);
        }
        // On timeout the task thread is left running in the background; it is not cancelled.
        if (thread.isAlive()) {
            errorMessage("Proxy Test Task takes too long. Assuming failure.");
            LOG.error("Proxy Test Task takes too long. Assuming failure. (" + tryProxyTask.getState() + "). " + tryProxyTask.getMessage(), tryProxyTask.getException());
            return false;
        } else {
            // proxyTestTask is finished or has failed
            if (tryProxyTask.isFinished()) {
                boolean res = tryProxyTask.isSuccess();
                // Settings are re-applied after a finished test, whether it succeeded or not,
                // before returning its result.
                proxyPrefMan.updateProxySettings();
                return res;
            } else {
                errorMessage("Proxy Test Task Failed.");
                LOG.error("Proxy Test Task Failed (" + tryProxyTask.getState() + "). " + tryProxyTask.getMessage(), tryProxyTask.getException());
                return false;
            }
        }
    }

    /**
     * Tries an SSL connection to one AM endpoint of the user authority, either directly or through
     * a proxy chosen for the logged-in user. An empty result or any status other than SUCCEEDED
     * yields false.
     */
    private boolean blockingTestConnectivity(boolean useProxy) {
        // With no services there is no URL to test, so this counts as failed connectivity without
        // any network attempt.
        if (userAuthority.getServices() == null || userAuthority.getServices().isEmpty()) {
            LOG.warn("Could not find URL for AM to test connectivity");
            return false;
        }
        // URL preference order is GENI AM version 2, then 3, then 4, then 1, and finally the first
        // listed service URL whatever its API.
        URL url = ApiInfo.findUrl(userAuthority, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM,2));
        if (url == null) {
            url = ApiInfo.findUrl(userAuthority, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 3));
        }
        if (url == null) {
            url = ApiInfo.findUrl(userAuthority, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM,4));
        }
        if (url == null) {
            url = ApiInfo.findUrl(userAuthority, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 1));
        }
        if (url == null) {
            // A malformed first-service URL is turned into an unchecked exception, which start
            // catches as a test exception.
            try {
                url = new URL(userAuthority.getServices().get(0).getUrl());
            } catch (MalformedURLException e) {
                throw new RuntimeException("BasicTestbedInfoSource should have prevented this exception from being possible", e);
            }
        }
        LOG.debug("Trying to contact '{}' for connectivity test.", url.toExternalForm());
        GeniUser currentUser;
        JFedConnection.ProxyInfo proxyInfo;
        if (useProxy) {
            currentUser = geniUserProvider.getLoggedInGeniUser();
            // Needs a logged-in user, because the proxy choice uses the user and SSH key info
            // built from that user.
            proxyInfo = proxyPrefMan.chooseUserProxy(userAuthority.getTestbed().getProxies(), currentUser, SshKeyInfoFactory.createGeniUserSshKeyInfo(currentUser));
            // A null proxyInfo is only logged; the test below then runs with no proxy, so this
            // counts as a direct attempt.
            if (proxyInfo == null) {
                LOG.warn("useProxy=true but proxyInfo=null");
            }
        } else {
            proxyInfo = null;
        }

        SslHostAndPortTest sslHostAndPortTest = new SslHostAndPortTest(url, null, null, proxyInfo, testbedInfoSource);
        // The wrapped test is run through SafeConnectivityTest, and its call result is an
        // Optional, which may be empty.
        SafeConnectivityTest<SslHostAndPortTest> safeSslHostAndPortTest = new SafeConnectivityTest<>(sslHostAndPortTest, 22000);
        Optional<ConnectivityTest.ConnectivityTestResult> testResult = safeSslHostAndPortTest.call();

        if (!testResult.isPresent() || testResult.get().getStatus() != ConnectivityTest.Status.SUCCEEDED) {
            LOG.warn("Could not establish SSL-connection to {} with proxyInfo {}", url, proxyInfo);
            return false;
        }
        LOG.info("Successfully connected to the AM in connectivity test. useProxy=" + useProxy);
        return true;
    }
}
