/*
 * Builds the connectivity checks from two injected sources: the testbed directory
 * (TestbedInfoSource) and the current user (GeniUserProvider). Each check is an inner class that
 * reads those fields only when call() runs, so it uses whatever the sources hold at that moment. A
 * check gathers unique targets and runs one sub-test per target directly in the current thread. It
 * joins their messages one per line and reports FAILED if any sub-test failed, otherwise
 * SUCCEEDED.
 */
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
 * The checks the connectivity tester runs: a TCP connection to every testbed server of the testbed directory, and
 * a TLS connection to every service of the logged-in user's authority (which needs a login).
 */
public class ConnectivityTestSuite {
    private final GeniUserProvider geniUserProvider;
    private final TestbedInfoSource testbedInfoSource;

    @Inject
    public ConnectivityTestSuite(GeniUserProvider geniUserProvider, TestbedInfoSource testbedInfoSource) {
        this.geniUserProvider = geniUserProvider;
        this.testbedInfoSource = testbedInfoSource;
    }

    /**
     * Returns a fresh list with new test instances on each call, with the testbed servers test
     * first.
     */
    public List<ConnectivityTest> getTests() {
        List<ConnectivityTest> tests = new ArrayList<>();
        tests.add(new TestbedServersTest());
        tests.add(new UserAuthorityTest());
        return tests;
    }

    /** A TCP connection to the host and port of each service of the testbed directory (no login needed). */
    private class TestbedServersTest extends ConnectivityTest {
        TestbedServersTest() {
            super("Testbed servers", "Connect to the servers of all known testbeds", false);
        }

        @Override
        public ConnectivityTestResult call() {
            // A LinkedHashSet keeps the order in which targets are first seen while dropping
            // duplicates, so several services on one host and port are tested once.
            Set<String> hostPorts = new LinkedHashSet<>();
            for (Server server : testbedInfoSource.getServers()) {
                if (server.getServices() == null) {
                    continue;
                }
                for (Service service : server.getServices()) {
                    try {
                        URL url = new URL(service.getUrl());
                        hostPorts.add(url.getHost() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()));
                    } catch (MalformedURLException e) {
                        // services without a URL (or with another scheme) are not tested
                    }
                }
            }
            // With nothing to test, the result is a WARNING rather than SUCCEEDED.
            if (hostPorts.isEmpty()) {
                return new ConnectivityTestResult(Status.WARNING, "No testbed servers known");
            }
            StringBuilder messages = new StringBuilder();
            Status status = Status.SUCCEEDED;
            for (String hostPort : hostPorts) {
                // The last colon separates the port, which also works for IPv6 hosts because
                // URL.getHost keeps them in brackets: [::1]:443 splits into [::1] and 443.
                int i = hostPort.lastIndexOf(':');
                ConnectivityTestResult r = new HostAndPortTest(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1)), null, null, null).call();
                messages.append(r.getMessage()).append('\n');
                // Only FAILED changes the overall status; a WARNING or SKIPPED sub-result still
                // leaves it SUCCEEDED.
                if (r.getStatus() == Status.FAILED) {
                    status = Status.FAILED;
                }
            }
            // trim removes the newline after the last message.
            return new ConnectivityTestResult(status, messages.toString().trim());
        }
    }

    /** TLS handshake with each service URL of the user authority. */
    private class UserAuthorityTest extends ConnectivityTest {
        UserAuthorityTest() {
            super("User authority", "Connect to the servers of your user authority", true);
        }

        @Override
        public ConnectivityTestResult call() {
            // A missing provider is treated the same as a user who is not logged in.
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
                    // Each URL is handed to SslHostAndPortTest together with the testbed source
                    // and run right away.
                    r = new SslHostAndPortTest(new URL(url), null, null, null, testbedInfoSource).call();
                } catch (MalformedURLException e) {
                    // A malformed URL counts as a failure of the whole test, but the remaining
                    // URLs are still tried.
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
