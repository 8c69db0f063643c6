/*
 * Holds the settings for one connection. It is built once, for example by BasicConnectionBuilder,
 * and read by HttpConnection when that class sets up its client. All fields are final and set only
 * in the constructor, and none are validated. The list, key store and password references are kept
 * as passed, not copied, so later changes to those objects show through.
 */
package be.zalbera.ilabt.jfed.lowlevel.connection;

import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Everything needed to open a connection: the URL, how to authenticate (client certificate, HTTP
 * basic login or nothing), which server certificates to trust, the proxy, and what the connection
 * is for.
 */
public class ConnectionConfig {
    /**
     * Credentials for each mode are read separately: login for BASIC_HTTP_AUTH, chain and key for
     * SSL_CLIENT_AUTH. HttpConnection ignores the credentials of a mode that is not selected.
     */
    public enum Authentication { NONE, SSL_CLIENT_AUTH, BASIC_HTTP_AUTH }

    /**
     * The trust store and callback only matter for HTTPS; HTTP connections never read them.
     */
    public enum Protocol { HTTP, HTTPS }

    /** SFA: XML-RPC calls (AM, SA, MA...); HTTP: plain HTTP/REST calls. */
    public enum Type { SFA, HTTP }

    /** Username and password for HTTP basic authentication. */
    public static class Login {
        private final String username;
        /**
         * Kept as a char array, not a String, and shared with the caller. HttpConnection turns it
         * into a String only when it registers the credentials.
         */
        private final char[] password;

        public Login(String username, char[] password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public char[] getPassword() {
            return password;
        }
    }

    @Nonnull
    private final URL serverUrl;
    @Nullable
    private final JFedConnection.DebugInfo debugInfo;
    @Nullable
    private final JFedConnection.ProxyInfo proxyInfo;
    private final Authentication authentication;
    @Nullable
    private final Login login;
    @Nullable
    private final List<X509Certificate> clientCertificateChain;
    @Nullable
    private final PrivateKey clientPrivateKey;
    private final Protocol protocol;
    /**
     * A null or empty store trusts nothing by itself, so every server chain is then decided by
     * handleUntrustedCallback alone.
     */
    @Nullable
    private final KeyStore trustStore;
    @Nullable
    private final HandleUntrustedCallback handleUntrustedCallback;
    /**
     * BasicConnectionBuilder always sets HTTP here.
     */
    private final Type type;

    /**
     * @param trustStore the server certificates to trust (HTTPS); null trusts none, unless
     *                   handleUntrustedCallback accepts the certificate
     */
    public ConnectionConfig(@Nonnull URL serverUrl,
                            @Nullable JFedConnection.DebugInfo debugInfo,
                            @Nullable JFedConnection.ProxyInfo proxyInfo,
                            Authentication authentication,
                            @Nullable Login login,
                            @Nullable List<X509Certificate> clientCertificateChain,
                            @Nullable PrivateKey clientPrivateKey,
                            Protocol protocol,
                            @Nullable KeyStore trustStore,
                            @Nullable HandleUntrustedCallback handleUntrustedCallback,
                            Type type) {
        this.serverUrl = serverUrl;
        this.debugInfo = debugInfo;
        this.proxyInfo = proxyInfo;
        this.authentication = authentication;
        this.login = login;
        this.clientCertificateChain = clientCertificateChain;
        this.clientPrivateKey = clientPrivateKey;
        this.protocol = protocol;
        this.trustStore = trustStore;
        this.handleUntrustedCallback = handleUntrustedCallback;
        this.type = type;
    }

    @Nonnull
    public URL getServerUrl() {
        return serverUrl;
    }

    public String getServerUrlString() {
        // toExternalForm gives the URL as text; the connection classes use it in error messages.
        return serverUrl.toExternalForm();
    }

    @Nullable
    public JFedConnection.DebugInfo getDebugInfo() {
        return debugInfo;
    }

    @Nullable
    public JFedConnection.ProxyInfo getProxyInfo() {
        return proxyInfo;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    @Nullable
    public Login getLogin() {
        return login;
    }

    @Nullable
    public List<X509Certificate> getClientCertificateChain() {
        return clientCertificateChain;
    }

    @Nullable
    public PrivateKey getClientPrivateKey() {
        return clientPrivateKey;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    @Nullable
    public KeyStore getTrustStore() {
        return trustStore;
    }

    @Nullable
    public HandleUntrustedCallback getHandleUntrustedCallback() {
        return handleUntrustedCallback;
    }

    public Type getType() {
        return type;
    }
}
