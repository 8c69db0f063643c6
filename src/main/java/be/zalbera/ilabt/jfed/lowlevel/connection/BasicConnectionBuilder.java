/*
 * Collects connection settings through the ConnectionBuilder setters, and buildHttpConnection
 * packs them into a ConnectionConfig for a BasicHttpConnection. The setters can be called in any
 * order and repeatedly; the last call for a setting wins. Nothing is checked until build. The
 * defaults are HTTPS, no authentication and no trust store.
 */
package be.zalbera.ilabt.jfed.lowlevel.connection;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.annotation.Nullable;

/** The {@link ConnectionBuilder} that makes {@link BasicHttpConnection}s. */
public class BasicConnectionBuilder implements ConnectionBuilder {
    /** Trusts every server certificate: never use it outside tests. */
    public static class INSECURE_TRUSTALL_HandleUntrustedCallback implements HandleUntrustedCallback {
        @Override
        public boolean trustServerCertificate(List<X509Certificate> serverCertificateChain) {
            return true;
        }
    }

    @Nullable
    private final String userAgent;
    /**
     * This field is required: buildHttpConnection throws JFedException while it is still null.
     */
    private URL url;
    private ConnectionConfig.Protocol protocol = ConnectionConfig.Protocol.HTTPS;
    private ConnectionConfig.Authentication authentication = ConnectionConfig.Authentication.NONE;
    @Nullable private JFedTrustStore trustStore;
    @Nullable private HandleUntrustedCallback handleUntrustedCallback;
    @Nullable private List<X509Certificate> clientCertificateChain;
    @Nullable private PrivateKey privateKey;
    @Nullable private ConnectionConfig.Login login;
    private boolean allowAll;
    @Nullable private JFedConnection.ProxyInfo proxyInfo;
    @Nullable private JFedConnection.DebugInfo debugInfo;

    public BasicConnectionBuilder(@Nullable String userAgent) {
        this.userAgent = userAgent;
    }

    @Override public void setUrl(URL url) { this.url = url; }
    /**
     * Switching to HTTP keeps any trust store and callback set earlier; they still go into the
     * config but are only used for HTTPS.
     */
    @Override public void useHttp() { protocol = ConnectionConfig.Protocol.HTTP; }

    @Override
    public void useHttps(@Nullable JFedTrustStore trustStore, @Nullable HandleUntrustedCallback handleUntrustedCallback) {
        protocol = ConnectionConfig.Protocol.HTTPS;
        this.trustStore = trustStore;
        this.handleUntrustedCallback = handleUntrustedCallback;
    }

    /**
     * Switching back to no authentication leaves earlier credentials stored. The config still
     * carries them, but HttpConnection only uses them for their matching authentication mode.
     */
    @Override public void useNoAuthentication() { authentication = ConnectionConfig.Authentication.NONE; }

    @Override
    public void useSslClientAuthentication(List<X509Certificate> clientCertificateChain, PrivateKey privateKey) {
        authentication = ConnectionConfig.Authentication.SSL_CLIENT_AUTH;
        this.clientCertificateChain = clientCertificateChain;
        this.privateKey = privateKey;
    }

    @Override
    public void useBasicAuthentication(String username, char[] password) {
        authentication = ConnectionConfig.Authentication.BASIC_HTTP_AUTH;
        // The password array is stored as given and not copied, so clearing it afterwards also
        // clears the login.
        login = new ConnectionConfig.Login(username, password);
    }

    @Override public void setHackAllowAllServerCertificates(boolean allowAll) { this.allowAll = allowAll; }

    @Override
    public void setProxy(@Nullable JFedConnection.ProxyInfo proxyInfo, boolean proxyApiCalls) {
        this.proxyInfo = proxyInfo;
    }

    @Override public void setDebugInfo(@Nullable JFedConnection.DebugInfo debugInfo) { this.debugInfo = debugInfo; }

    @Override
    public HttpConnection buildHttpConnection() throws JFedException {
        if (url == null)
            throw new JFedException("No URL set for connection");
        // Each call builds a new config and connection from the current settings, so the builder
        // can be reused. The trust store is reduced to its KeyStore here, and the type is always
        // HTTP.
        ConnectionConfig config = new ConnectionConfig(url, debugInfo, proxyInfo, authentication, login, clientCertificateChain, privateKey, protocol,
                trustStore == null ? null : trustStore.getKeyStore(),
                allowAll ? new INSECURE_TRUSTALL_HandleUntrustedCallback() : handleUntrustedCallback, ConnectionConfig.Type.HTTP);
        return new BasicHttpConnection(config, userAgent);
    }
}
