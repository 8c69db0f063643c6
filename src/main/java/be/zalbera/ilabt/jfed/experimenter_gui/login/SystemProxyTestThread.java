/*
 * Checks, once on a daemon thread, whether the standard Java HTTP/HTTPS proxy system properties
 * actually allow outbound connections. If none of the four properties is set it does nothing;
 * otherwise it runs an HTTP and an HTTPS URL connection test and, for each one that fails, shows a
 * non-blocking error alert on the JavaFX thread.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.login;

import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;
import be.zalbera.ilabt.jfed.connectivity_tester.SafeConnectivityTest;
import be.zalbera.ilabt.jfed.connectivity_tester.URLConnectionTest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start it like any Thread; it does not wait for the alerts, and it has no result the caller can
 * read.
 */
public class SystemProxyTestThread extends Thread {

    private final static Logger LOG = LoggerFactory.getLogger(SystemProxyTestThread.class);

    /**
     * Fixed targets for the two tests, built once in the static block below.
     */
    private final static URL HTTP_TEST_URL;
    private final static URL HTTPS_TEST_URL;

    static {
        // A MalformedURLException is swallowed, which would leave the matching URL null.
        URL httpUrl = null;
        URL httpsUrl = null;

        try {
            httpUrl = new URL("http://jfed.zalbera.be");
            httpsUrl = new URL("https://flsmonitor.fed4fire.eu");
        } catch (MalformedURLException e) {
            // Ignore
        }

        HTTP_TEST_URL = httpUrl;
        HTTPS_TEST_URL = httpsUrl;
    }

    /**
     * Daemon so the check never delays application exit.
     */
    public SystemProxyTestThread () {
        setDaemon(true);
        setName("SystemProxyTest");
    }

    @Override
    public void run () {
        Properties systemProperties = System.getProperties();

        // The tests run if any one of the four properties is present; both tests then run even if
        // only HTTP or only HTTPS is configured.
        if (   systemProperties.getProperty("http.proxyHost") == null
            && systemProperties.getProperty("http.proxyPort") == null
            && systemProperties.getProperty("https.proxyHost") == null
            && systemProperties.getProperty("https.proxyPort") == null) { // No system proxies set
            LOG.debug("No system proxy settings to test.");
            return;
        }

        LOG.debug("Found the following system proxy settings: HTTP: {}:{}, HTTPS: {}:{}",
                systemProperties.getProperty("http.proxyHost"), systemProperties.getProperty("http.proxyPort"),
                systemProperties.getProperty("https.proxyHost"), systemProperties.getProperty("https.proxyPort"));

        // Http test
        SafeConnectivityTest<URLConnectionTest> safeHttpTest = new SafeConnectivityTest<>(new URLConnectionTest(HTTP_TEST_URL, "Http URL Test", ""), 10000);
        // Runs through SafeConnectivityTest, and an empty Optional is treated below as a failure.
        Optional<ConnectivityTest.ConnectivityTestResult> httpTestResult = safeHttpTest.call();

        LOG.info("HttpURLTest result: {}", httpTestResult);

        if (!httpTestResult.isPresent() || httpTestResult.get().getStatus() != ConnectivityTest.Status.SUCCEEDED){
            // show() rather than showAndWait(), so the alert is posted asynchronously and this
            // thread continues straight to the HTTPS test.
            Platform.runLater(() -> {
                final Alert httpProxyAlert = new Alert(Alert.AlertType.ERROR);
                httpProxyAlert.setContentText("The HTTP proxy settings on your system are invalid. Please correct them to prevent connectivity issues.");
                httpProxyAlert.setTitle("Invalid system proxy settings");
                httpProxyAlert.setHeaderText("Invalid system proxy settings");
                httpProxyAlert.setResizable(true);
                httpProxyAlert.show();
            });
        }

        // Https test
        SafeConnectivityTest<URLConnectionTest> safeHttpsTest = new SafeConnectivityTest<>(new URLConnectionTest(HTTPS_TEST_URL, "Https URL Test", ""), 10000);
        Optional<ConnectivityTest.ConnectivityTestResult> httpsTestResult = safeHttpsTest.call();

        LOG.info("HttpsURLTest result: {}", httpsTestResult);

        // Evaluated independently of the HTTP result, so two separate alerts can appear.
        if (!httpsTestResult.isPresent() || httpsTestResult.get().getStatus() != ConnectivityTest.Status.SUCCEEDED){
            Platform.runLater(() -> {
                final Alert httpsProxyAlert = new Alert(Alert.AlertType.ERROR);
                httpsProxyAlert.setContentText("The HTTPS proxy settings on your system are invalid. Please correct them to prevent connectivity issues.");
                httpsProxyAlert.setTitle("Invalid system proxy settings");
                httpsProxyAlert.setHeaderText("Invalid system proxy settings");
                httpsProxyAlert.setResizable(true);
                httpsProxyAlert.show();
            });
        }
    }
}
