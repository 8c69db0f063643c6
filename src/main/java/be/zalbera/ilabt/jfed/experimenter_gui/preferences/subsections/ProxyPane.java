/*
 * Preferences pane for when an SSH proxy is used, once for jFed's own connections and once for SSH
 * sessions, each stored as the string NEVER, AUTO or ALWAYS. initialize loads both choices into
 * the radio buttons, and save writes them back, rebuilds PuTTY key files on Windows, then asks the
 * proxy manager and the main GUI to refresh. The Try button runs two stages: a port scan task from
 * the proxy manager on a daemon thread, then, once that succeeds, an SSL host-and-port test
 * through the chosen proxy on its own thread with a time limit. Results return to the FX thread
 * through Platform.runLater in processProxyLoginTestResults, which enables or disables the AUTO
 * and ALWAYS buttons, lists reachable proxies and clears the per-run fields. Those four fields
 * must be null before a new run starts, which the assertions check.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;
import be.zalbera.ilabt.jfed.connectivity_tester.SslHostAndPortTest;
import be.zalbera.ilabt.jfed.experimenter_gui.ExperimenterGUI;
import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.PuTTYFilesKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.util.OSDetector;
import be.zalbera.ilabt.jfed.util.tmp_file_helpers.TmpFile;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.BorderPane;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyPane extends AbstractPreferencesSubPane {
    private static final Logger LOG = LoggerFactory.getLogger(ProxyPane.class);

    @FXML
    protected RadioButton neverProxyForJFedRadioButton, autoProxyForJFedRadioButton, alwaysProxyForJFedRadioButton;
    @FXML
    protected RadioButton neverProxyForSshRadioButton, autoProxyForSshRadioButton, alwaysProxyForSshRadioButton;
    @FXML
    protected Button tryProxyButton;
    @FXML
    protected Label tryProxyResultLabel;
    @FXML
    protected ProgressIndicator proxyProgressBar;
    @FXML
    private BorderPane root;

    private final ExperimenterGUI experimenterGUI;
    private final GeniUserProvider geniUserProvider;
    private final ProxyPreferencesManager proxyPreferencesManager;
    private final TestbedInfoSource testbedInfoSource;
    private final JFedGuiPreferences jFedPreferences;

    /**
     * State of one Try run: all four fields are null between runs and are cleared together at the
     * end of processProxyLoginTestResults, so a second run can pass the assertions in
     * onTryButtonAction and doProxyLoginTest.
     */
    private Task<Boolean> tryProxyTask;
    private Thread sslHostAndPortTestThread;
    private SslHostAndPortTest sslHostAndPortTest;
    /**
     * Written from the background test threads and read by the outer test thread after its join;
     * the FX thread gets only the derived boolean.
     */
    private ConnectivityTest.ConnectivityTestResult sslHostAndPortTestResult;

    @Override
    public Node getRoot() {
        return root;
    }

    @Inject
    ProxyPane(ExperimenterGUI experimenterGUI,
             GeniUserProvider geniUserProvider,
             ProxyPreferencesManager proxyPreferencesManager,
             TestbedInfoSource testbedInfoSource,
             JFedGuiPreferences jFedPreferences) {
        super("Proxy", false);
        this.experimenterGUI = experimenterGUI;
        this.geniUserProvider = geniUserProvider;
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.testbedInfoSource = testbedInfoSource;
        this.jFedPreferences = jFedPreferences;
    }

    @FXML
    private void initialize() {
        // Matching is case-insensitive, so "auto" selects the AUTO button; a stored value matching
        // none of the three leaves that group with no selection.
        String useProxyForJFed = jFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED);
        String useProxyForSsh = jFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH);

        if (useProxyForJFed.equalsIgnoreCase("NEVER"))
            neverProxyForJFedRadioButton.setSelected(true);
        if (useProxyForJFed.equalsIgnoreCase("AUTO"))
            autoProxyForJFedRadioButton.setSelected(true);
        if (useProxyForJFed.equalsIgnoreCase("ALWAYS"))
            alwaysProxyForJFedRadioButton.setSelected(true);

        if (useProxyForSsh.equalsIgnoreCase("NEVER"))
            neverProxyForSshRadioButton.setSelected(true);
        if (useProxyForSsh.equalsIgnoreCase("AUTO"))
            autoProxyForSshRadioButton.setSelected(true);
        if (useProxyForSsh.equalsIgnoreCase("ALWAYS"))
            alwaysProxyForSshRadioButton.setSelected(true);
    }

    private void convertPuttyKeysIfNeeded() {
        // Proxy keys are built whenever the saved SSH proxy setting is anything other than NEVER,
        // so both AUTO and ALWAYS count; it reads the stored preference, not the radio buttons.
        convertPuttyKeysIfNeeded(!jFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH).equalsIgnoreCase("NEVER"));
    }

    /**
     * Makes sure the ppk file is available for the user's keys,
     * if needed.
     * @param makeProxyKeys If true, ensure existence of the ppk files of the user's ssh keys, else only custom SSH keys.
     */
    private void convertPuttyKeysIfNeeded(boolean makeProxyKeys) {
        // On any other OS this does nothing.
        if (OSDetector.os == OSDetector.OS.WIN) {
            // Create the user ssh keys as putty keys only when used.
            PuTTYFilesKeyInfo sshKeyInfo;

            sshKeyInfo = jFedPreferences.getCustomSshKeyInfo();
            if (sshKeyInfo != null) {
                // The PuTTY key file is written, checked to exist (only when assertions are
                // enabled), and deleted again straight away.
                TmpFile puttyKeyFile = sshKeyInfo.getPuttyKeyFile();

                puttyKeyFile.store();
                assert puttyKeyFile.getFile().exists();
                puttyKeyFile.delete();
            }

            if (makeProxyKeys) {
                // Needs a logged-in user; onTryButtonAction asserts this before calling with true.
                GeniUser geniUser = geniUserProvider.getLoggedInGeniUser();
                sshKeyInfo = SshKeyInfoFactory.createGeniUserSshKeyInfo(geniUser);

                TmpFile puttyKeyFile = sshKeyInfo.getPuttyKeyFile();

                puttyKeyFile.store();
                assert puttyKeyFile.getFile().exists();
                puttyKeyFile.delete();
            }
        }
    }

    /**
     * Starts the first stage of the proxy test; it must not be called while a run is active,
     * because tryProxyTask is only reset to null when the run finishes.
     */
    @FXML
    protected void onTryButtonAction() {
        assert(tryProxyTask == null);
        assert(geniUserProvider.isUserLoggedIn());

        tryProxyButton.setDisable(true);
        // Moves focus onto a radio button so it does not stay on the button that was just
        // disabled.
        neverProxyForJFedRadioButton.requestFocus();

        // Clearing the cache means getReachableProxies, read later in
        // processProxyLoginTestResults, reflects this scan only.
        proxyPreferencesManager.resetProxyReachabilityCache();

        tryProxyResultLabel.setText("Proxy port scan in progress...");
        proxyProgressBar.setProgress(0);
        proxyProgressBar.setVisible(true);

        tryProxyTask = proxyPreferencesManager.getTryProxyTask(geniUserProvider.getLoggedInGeniUser());

        // While bound, the task drives the progress bar and label. Both must be unbound before
        // they are set directly, as done in doProxyLoginTest and processProxyLoginTestResults,
        // since setting a bound property throws.
        proxyProgressBar.progressProperty().bind(tryProxyTask.progressProperty());
        tryProxyResultLabel.textProperty().bind(tryProxyTask.messageProperty());

        // The login test follows only a succeeded scan; a failed or cancelled task never reaches
        // doProxyLoginTest.
        tryProxyTask.setOnSucceeded(event -> Platform.runLater(this::doProxyLoginTest));

        Thread t = new Thread(tryProxyTask, "Try-Proxy");
        // As a daemon thread, the scan does not keep the JVM alive if the application exits during
        // it.
        t.setDaemon(true);
        t.start();

        // make sure ppk files are up to date
        convertPuttyKeysIfNeeded(true);
    }

    /**
     * Second stage, run on the FX thread after the scan task has succeeded.
     */
    private void doProxyLoginTest() {
        assert(Platform.isFxApplicationThread());
        assert(tryProxyTask != null);
        assert(sslHostAndPortTest == null);
        assert(sslHostAndPortTestThread == null);
        assert(sslHostAndPortTestResult == null);

        boolean portsAvailableHelper = false;
        try {
            // The task has already finished, so get() returns at once; if it throws,
            // portsAvailable stays false and the no-proxy branch is taken.
            portsAvailableHelper = tryProxyTask.get();
        } catch (InterruptedException | ExecutionException e) {
            LOG.error("An error occured while trying the proxies");
        }

        // Final copy so the background lambda can capture it.
        final boolean portsAvailable = portsAvailableHelper;

        GeniUser user = geniUserProvider.getLoggedInGeniUser();
        Server userAuthority = user.getUserAuthorityServer();
        GeniUser geniUser = user;
        // The proxy comes from the proxies of the user authority's testbed, with the user's own
        // SSH key.
        JFedConnection.ProxyInfo proxyInfo = proxyPreferencesManager.chooseUserProxy(
                userAuthority.getTestbed().getProxies(),
                user,
                SshKeyInfoFactory.createGeniUserSshKeyInfo(geniUser));

        if (portsAvailable) {
            // Preferred endpoint order is AM v2, then v3, v4, v1, and finally the first service
            // URL. For example, an authority offering only AM v3 and v1 is tested on its v3 URL.
            URL url = ApiInfo.findUrl(userAuthority, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 2));
            if (url == null)
                url = ApiInfo.findUrl(userAuthority, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 3));
            if (url == null)
                url = ApiInfo.findUrl(userAuthority, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 4));
            if (url == null)
                url = ApiInfo.findUrl(userAuthority, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 1));
            if (url == null)
                try {
                    url = new URL(userAuthority.getServices().get(0).getUrl());
                } catch (MalformedURLException e) {
                    throw new RuntimeException("BasicTestbedInfoSource should have prevented this exception from being possible", e);
                }

            LOG.debug("Trying to contact '{}' for connectivity test.", url.toExternalForm());

            // The test runs in its own thread and is abandoned if it takes longer than the timeout
            sslHostAndPortTest = new SslHostAndPortTest(url, null, null, proxyInfo, testbedInfoSource);

            // The outer thread runs the test on an inner thread, waits a bounded time for it,
            // turns a missing result into FAILED, and hands the outcome back to the FX thread.
            sslHostAndPortTestThread = new Thread(() -> {
                    sslHostAndPortTestResult = null;
                    try {

                        Runnable run = () -> {
                            try {
                                // Exceptions and assertion errors from the test are logged and
                                // leave the result null, which the outer thread later turns into a
                                // FAILED result.
                                sslHostAndPortTestResult = sslHostAndPortTest.call();
                            } catch (Exception | AssertionError e) {
                                LOG.error("Exception in sslHostAndPortTest.call()", e);
                                sslHostAndPortTestResult = null;
                            }
                        };
                        Thread conTestThread = new Thread(run);

                        Date startTime = new Date();
                        conTestThread.start();
                        Date stopTime; // used for logging purposes
                        try {
                            // Waits at most 12 000 + 10 000 = 22 000 ms; join returns earlier if
                            // the test finishes.
                            conTestThread.join(12 * 1000 + 10 * 1000);
                            stopTime = new Date();
                        } catch (InterruptedException e1) {
                            LOG.warn("conTestThread.join(12*1000); was interrupted", e1);
                            stopTime = new Date();
                        }
                        long duration_ms = stopTime.getTime() - startTime.getTime();
                        LOG.info("sslHostAndPortTest.call() took " + duration_ms + "ms. alive=" + conTestThread.isAlive() + " result=" + sslHostAndPortTestResult);
                        if (conTestThread.isAlive()) {
                            LOG.warn("sslHostAndPortTest.call() did not end in time.");
                            // The test thread is only asked to stop; it is not waited on again,
                            // and the result read here stays null unless the test had already set
                            // it.
                            conTestThread.interrupt();
                        }
                    } catch (AssertionError | Exception ex) {
                        LOG.error("Exception trying to setup SSL connection through proxy SSH connection", ex);
                        // A result already produced by the test is kept; only a missing one is
                        // replaced with this FAILED result.
                        if (sslHostAndPortTestResult == null) {
                            sslHostAndPortTestResult = new ConnectivityTest.ConnectivityTestResult(ConnectivityTest.Status.FAILED,
                                    "sslHostAndPortTest.call(): " + ex.getMessage(), ex);
                        }
                    }

                    // Covers both a timeout and an exception inside the test, since each leaves
                    // the result null.
                    if (sslHostAndPortTestResult == null) {
                        // test did not get any result
                        sslHostAndPortTestResult = new ConnectivityTest.ConnectivityTestResult(ConnectivityTest.Status.FAILED,
                                "connectivity test failed for unknown reason");
                    }
                    LOG.info("Final proxy SSL over SSH test result: " + sslHostAndPortTestResult);
                // The login counts as working only when the final status is SUCCEEDED.
                Platform.runLater(() -> processProxyLoginTestResults(portsAvailable, sslHostAndPortTestResult.getStatus() == ConnectivityTest.Status.SUCCEEDED));
            });

            // Unbinds from the finished scan task before the label and progress bar are set by
            // hand.
            proxyProgressBar.progressProperty().unbind();
            tryProxyResultLabel.textProperty().unbind();

            // 0.9 shows that the scan stage is done and the login test is what remains.
            proxyProgressBar.setProgress(0.9);
            proxyProgressBar.setVisible(true);
            tryProxyResultLabel.setText("Proxy login test in progress...");

            sslHostAndPortTestThread.start();
        } else {
            proxyProgressBar.progressProperty().unbind();
            tryProxyResultLabel.textProperty().unbind();
            proxyProgressBar.setProgress(1);
            proxyProgressBar.setVisible(true);
            tryProxyResultLabel.setText("No proxies reachable.");
            // Called directly because this method already runs on the FX thread.
            processProxyLoginTestResults(portsAvailable, false);
        }
    }

    /**
     * Final step of a run, on the FX thread: applies the outcome to the radio buttons and label,
     * then resets the run state.
     */
    private void processProxyLoginTestResults(boolean portsAvailable, boolean loginWorks) {
        assert(Platform.isFxApplicationThread());

        tryProxyResultLabel.textProperty().unbind();

        // AUTO and ALWAYS are usable only when some proxy port was reachable; the NEVER buttons
        // are never disabled here.
        if (portsAvailable) {
            autoProxyForSshRadioButton.setDisable(false);
            autoProxyForJFedRadioButton.setDisable(false);
            alwaysProxyForSshRadioButton.setDisable(false);
            alwaysProxyForJFedRadioButton.setDisable(false);

            String proxies = "";
            String prevHostname = "";
            // Consecutive entries with the same hostname are merged: the first appears in its
            // string form and later ones add only ",port". Entries for host A with ports 22 then
            // 443 give " <A entry>,443". A host that appears again after another host starts a new
            // group.
            for (ProxyPreferencesManager.ProxyPort pi : proxyPreferencesManager.getReachableProxies()) {
                if (Objects.equals(pi.getHostname(), prevHostname))
                    proxies += "," + pi.getPort();
                else
                    proxies += " " + pi;
                prevHostname = pi.getHostname();
            }

            if (loginWorks)
                tryProxyResultLabel.setText("Proxy reachable:" + proxies + "");
            else
                tryProxyResultLabel.setText("Proxy reachable:" + proxies + "");
        } else {
            autoProxyForSshRadioButton.setDisable(true);
            autoProxyForJFedRadioButton.setDisable(true);
            alwaysProxyForSshRadioButton.setDisable(true);
            alwaysProxyForJFedRadioButton.setDisable(true);

            tryProxyResultLabel.setText("No proxies reachable.");

        }

        // Resetting these lets the next Try pass the null assertions, and re-enabling the button
        // allows that next run.
        tryProxyTask = null;
        sslHostAndPortTest = null;
        sslHostAndPortTestThread = null;
        sslHostAndPortTestResult = null;
        tryProxyButton.setDisable(false);
        proxyProgressBar.setProgress(1);
        proxyProgressBar.setVisible(false);
    }

    @Override
    public boolean check() {
        // Nothing on this pane needs validation.
        return true;
    }

    @Override
    public boolean save() {
        // Each group writes the value of whichever button is selected; if none is selected, the
        // stored value is left unchanged.
        if (neverProxyForJFedRadioButton.isSelected()) {
            jFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED, "NEVER");
        }
        if (autoProxyForJFedRadioButton.isSelected()) {
            jFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED, "AUTO");
        }
        if (alwaysProxyForJFedRadioButton.isSelected()) {
            jFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED, "ALWAYS");
        }

        if (neverProxyForSshRadioButton.isSelected()) {
            jFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, "NEVER");
        }
        if (autoProxyForSshRadioButton.isSelected()) {
            jFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, "AUTO");
        }
        if (alwaysProxyForSshRadioButton.isSelected()) {
            jFedPreferences.setString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, "ALWAYS");
        }
        // Must come after the preferences are set, because the no-argument version reads the saved
        // SSH setting.
        convertPuttyKeysIfNeeded();

        // The proxy manager updates first, so the status label refresh that follows sees the new
        // settings.
        proxyPreferencesManager.updateProxySettings();

        experimenterGUI.updateConnectivityStatusLabel();
        return true;
    }

}
