/*
 * Tests whether a URL's server completes a TLS handshake: it opens a TCP socket through
 * HostAndPortTest.connect, either directly or through a SOCKS proxy, and runs the handshake over
 * it. With an SSH proxy it runs the plain HostAndPortTest against the proxy instead. Certificate
 * problems never fail the test, because every chain is accepted. I/O and security setup failures
 * become a FAILED result that carries the exception.
 */
package be.zalbera.ilabt.jfed.connectivity_tester;

import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Checks that a TLS handshake with the server of a URL succeeds. Only reachability counts: the server certificate
 * is not verified here (that is the job of the real connections).
 */
public class SslHostAndPortTest extends ConnectivityTest {
    private final URL url;
    private final JFedConnection.ProxyInfo proxyInfo;

    public SslHostAndPortTest(URL url, String name, String description, JFedConnection.ProxyInfo proxyInfo, TestbedInfoSource testbedInfoSource) {
        super(name != null ? name : "TLS connection to " + url.getHost(), description, false);
        this.url = url;
        this.proxyInfo = proxyInfo;
    }

    @Override
    public ConnectivityTestResult call() {
        int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
        if (proxyInfo instanceof JFedConnection.SshProxyInfo) {
            // Only the SSH proxy itself is checked in this case; no TLS handshake is attempted.
            return new HostAndPortTest(url.getHost(), port, getName(), getDescription(), proxyInfo).call();
        }
        try (Socket plain = HostAndPortTest.connect(url.getHost(), port, proxyInfo)) {
            SSLContext context = SSLContext.getInstance("TLS");
            // A trust manager whose checks never throw, so any certificate chain passes the
            // handshake.
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            // With autoClose false, the plain socket stays open when the TLS socket closes; the
            // outer try closes it. The URL host is passed on for the TLS session.
            try (SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, url.getHost(), port, false)) {
                // Limits each read during the handshake, so a silent server fails after the same
                // timeout as the connect.
                ssl.setSoTimeout(HostAndPortTest.CONNECT_TIMEOUT_MS);
                ssl.startHandshake();
            }
            return new ConnectivityTestResult(Status.SUCCEEDED, "TLS handshake with " + url.getHost() + ":" + port + " succeeded");
        } catch (IOException | java.security.GeneralSecurityException e) {
            return new ConnectivityTestResult(Status.FAILED, "No TLS connection to " + url.getHost() + ":" + port + ": " + e.getMessage(), e);
        }
    }
}
