/*
 * Reports whether a TCP connection can be opened, as a ConnectivityTest result. The static connect
 * helper picks the socket and target for the kind of proxy and is shared with SslHostAndPortTest,
 * which runs TLS over the socket it returns. Its timeout constant is reused by the TLS and URL
 * tests. call opens the socket only to prove reachability and closes it right away.
 */
package be.zalbera.ilabt.jfed.connectivity_tester;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks that a TCP connection to host:port can be made. With an SSH proxy, the proxy itself must be reachable
 * (the hop behind it is not tried); with another proxy, the connection goes through it as a SOCKS proxy.
 */
public class HostAndPortTest extends ConnectivityTest {
    /**
     * Limit in milliseconds for the TCP connect; the TLS and URL tests reuse it for their own
     * timeouts.
     */
    static final int CONNECT_TIMEOUT_MS = 10000;

    private final String hostname;
    private final int port;
    private final JFedConnection.ProxyInfo proxyInfo;

    public HostAndPortTest(String hostname, int port, String name, String description, JFedConnection.ProxyInfo proxyInfo) {
        // Without a name, hostname "node1" and port 22 give the name "Connect to node1:22".
        super(name != null ? name : "Connect to " + hostname + ":" + port, description, false);
        this.hostname = hostname;
        this.port = port;
        this.proxyInfo = proxyInfo;
    }

    /**
     * Returns a connected socket that the caller must close; if the connect fails, the socket is
     * closed before the exception is rethrown, so nothing is left open.
     */
    static Socket connect(String hostname, int port, JFedConnection.ProxyInfo proxyInfo) throws IOException {
        Socket socket;
        InetSocketAddress target;
        if (proxyInfo instanceof JFedConnection.SshProxyInfo) {
            socket = new Socket();
            target = new InetSocketAddress(proxyInfo.getHostname(), proxyInfo.getPort());
        } else if (proxyInfo != null) {
            socket = new Socket(new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress(proxyInfo.getHostname(), proxyInfo.getPort())));
            // Left unresolved so the name is handed to the SOCKS proxy to resolve, rather than to
            // the local resolver.
            target = InetSocketAddress.createUnresolved(hostname, port);
        } else {
            socket = new Socket();
            target = new InetSocketAddress(hostname, port);
        }
        try {
            socket.connect(target, CONNECT_TIMEOUT_MS);
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    @Override
    public ConnectivityTestResult call() {
        // The socket is only needed to prove the connect worked, so try-with-resources closes it
        // at once.
        try (Socket ignored = connect(hostname, port, proxyInfo)) {
            return new ConnectivityTestResult(Status.SUCCEEDED, "Connected to " + hostname + ":" + port + (proxyInfo == null ? "" : " via proxy " + proxyInfo.getHostname()));
        } catch (IOException e) {
            return new ConnectivityTestResult(Status.FAILED, "Could not connect to " + hostname + ":" + port + ": " + e.getMessage(), e);
        }
    }
}
