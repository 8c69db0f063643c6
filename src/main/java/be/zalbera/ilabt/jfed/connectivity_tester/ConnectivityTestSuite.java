package be.zalbera.ilabt.jfed.connectivity_tester;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * The checks the connectivity tester runs: a TLS connection to every service of the logged-in user's authority
 * (which needs a login).
 */
public class ConnectivityTestSuite {
    private final GeniUserProvider geniUserProvider;
    private final TestbedInfoSource testbedInfoSource;

    @Inject
    public ConnectivityTestSuite(GeniUserProvider geniUserProvider, TestbedInfoSource testbedInfoSource) {
        this.geniUserProvider = geniUserProvider;
        this.testbedInfoSource = testbedInfoSource;
    }

    public List<ConnectivityTest> getTests() {
        List<ConnectivityTest> tests = new ArrayList<>();
        tests.add(new UserAuthorityTest());
        return tests;
    }

    /** TLS handshake with each service URL of the user authority. */
    private class UserAuthorityTest extends ConnectivityTest {
        UserAuthorityTest() {
            super("User authority", "Connect to the servers of your user authority", true);
        }

        @Override
        public ConnectivityTestResult call() {
            if (geniUserProvider == null || !geniUserProvider.isUserLoggedIn()) {
                return new ConnectivityTestResult(Status.SKIPPED, "Not logged in");
            }
            Server server = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer();
            if (server == null || server.getServices() == null) {
                return new ConnectivityTestResult(Status.WARNING, "The user authority is unknown");
            }
            Set<String> urls = new LinkedHashSet<>();
            for (Service service : server.getServices()) {
                urls.add(service.getUrl());
            }
            StringBuilder messages = new StringBuilder();
            Status status = Status.SUCCEEDED;
            for (String url : urls) {
                ConnectivityTestResult r;
                try {
                    r = new SslHostAndPortTest(new URL(url), null, null, null, testbedInfoSource).call();
                } catch (MalformedURLException e) {
                    r = new ConnectivityTestResult(Status.FAILED, "Invalid URL " + url, e);
                }
                messages.append(r.getMessage()).append('\n');
                if (r.getStatus() == Status.FAILED) {
                    status = Status.FAILED;
                }
            }
            return new ConnectivityTestResult(status, messages.toString().trim());
        }
    }
}
