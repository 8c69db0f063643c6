/*
 * Wraps an Apache HttpClient set up from a ConnectionConfig. newClientBuilder configures TLS
 * (client key and trust decision) and an HTTP proxy. The constructor builds the client and, for
 * basic authentication, stores credentials in an HttpClientContext that callers must pass with
 * each request. During the handshake, CallbackTrustManager checks the chain against the trust
 * store and falls back to the callback; PinnedOrDefaultHostnameVerifier checks the host name,
 * falling back to a pinned leaf or the callback. After close the client is gone and the connection
 * reports a fatal error.
 */
package be.zalbera.ilabt.jfed.lowlevel.connection;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HTTP(S) connection: an Apache HttpClient set up from the {@link ConnectionConfig}, with the
 * client certificate as TLS client key (SSL_CLIENT_AUTH) or a basic login (BASIC_HTTP_AUTH).
 * A server certificate is accepted when the trust store trusts it, or when the config's
 * {@link HandleUntrustedCallback} accepts it. A server certificate that is itself in the trust
 * store is accepted whatever host name it names.
 */
public class HttpConnection extends JFedConnection {
    private static final Logger LOG = LoggerFactory.getLogger(HttpConnection.class);
    /**
     * Password of the in-memory key store built for the client key; it only has to match between
     * setKeyEntry and kmf.init.
     */
    private static final char[] KEY_PASS = "jfed".toCharArray();

    @Nullable
    private CloseableHttpClient httpClient;
    /**
     * One context lives as long as the connection. The credentials and the preemptive auth cache
     * are kept here, so requests only authenticate when they are executed with this context.
     */
    @Nonnull
    private final HttpClientContext httpContext = HttpClientContext.create();
    /**
     * Set by close; subclasses can set it as well.
     */
    protected boolean error = false;

    public HttpConnection(@Nonnull ConnectionConfig connectionConfig) throws JFedException {
        this(connectionConfig, null);
    }

    protected HttpConnection(@Nonnull ConnectionConfig connectionConfig, @Nullable String userAgent) throws JFedException {
        super(connectionConfig);
        try {
            HttpClientBuilder builder = newClientBuilder(connectionConfig);
            if (userAgent != null)
                builder.setUserAgent(userAgent);
            httpClient = builder.build();
        } catch (Exception e) {
            // Any setup failure, from the key store to the TLS context, is reported as
            // JFedException with the server URL.
            throw new JFedException("Could not set up connection to " + connectionConfig.getServerUrlString() + ": " + e.getMessage(), e);
        }
        // Basic credentials apply to any host and realm (AuthScope.ANY). A BASIC_HTTP_AUTH config
        // without a login sends no credentials, and a null password becomes a null password
        // string.
        if (connectionConfig.getAuthentication() == ConnectionConfig.Authentication.BASIC_HTTP_AUTH && connectionConfig.getLogin() != null) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            ConnectionConfig.Login login = connectionConfig.getLogin();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(login.getUsername(),
                    login.getPassword() == null ? null : new String(login.getPassword())));
            httpContext.setCredentialsProvider(credentialsProvider);
        }
    }

    /** An HttpClient builder set up from config: TLS client key, trusted certificates, proxy. */
    protected static HttpClientBuilder newClientBuilder(ConnectionConfig config) throws Exception {
        // System properties such as proxy and TLS settings are honoured, and cookies are never
        // kept between requests.
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties().disableCookieManagement();
        if (config.getProtocol() == ConnectionConfig.Protocol.HTTPS) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyManagerFactory kmf = null;
            PrivateKey key = config.getClientPrivateKey();
            List<X509Certificate> chain = config.getClientCertificateChain();
            // A client key is installed only when SSL_CLIENT_AUTH is chosen and both a key and a
            // non-empty chain exist. Otherwise the handshake offers no client certificate, and no
            // error is raised here.
            if (config.getAuthentication() == ConnectionConfig.Authentication.SSL_CLIENT_AUTH && key != null && chain != null && !chain.isEmpty()) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                // load(null, null) initialises an empty in-memory key store; setKeyEntry fails on
                // a store that was never loaded.
                keyStore.load(null, null);
                keyStore.setKeyEntry("client", key, KEY_PASS, chain.toArray(new Certificate[0]));
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, KEY_PASS);
            }
            TrustManager tm = new CallbackTrustManager(config.getTrustStore(), config.getHandleUntrustedCallback());
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default source.
            sslContext.init(kmf == null ? null : kmf.getKeyManagers(), new TrustManager[]{tm}, null);
            builder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, new PinnedOrDefaultHostnameVerifier(config.getTrustStore(), config.getHandleUntrustedCallback())));
        }
        JFedConnection.ProxyInfo proxyInfo = config.getProxyInfo();
        // Only a non-SSH proxy becomes the HTTP proxy. An SSH proxy is logged and ignored, so the
        // client connects directly.
        if (proxyInfo != null && !(proxyInfo instanceof JFedConnection.SshProxyInfo))
            builder.setProxy(new HttpHost(proxyInfo.getHostname(), proxyInfo.getPort()));
        else if (proxyInfo != null)
            LOG.warn("SSH proxies are not used for HTTP connections; connecting directly to {}", config.getServerUrlString());
        return builder;
    }

    @Nonnull
    public HttpClient getHttpClient() {
        // After close the client is null, and any use fails at once instead of reusing a closed
        // client.
        if (httpClient == null)
            throw new IllegalStateException("Connection is closed");
        return httpClient;
    }

    @Nonnull
    public HttpClientContext getHttpContext() {
        return httpContext;
    }

    /** With preemptive authentication the basic login is sent with the first request, unasked. */
    public void enablePreemptiveAuthentication(boolean enable) {
        // Caching a BasicScheme for the server host makes the client send the login with the first
        // request instead of waiting for a 401 challenge; disabling removes the cache. It only has
        // an effect when basic credentials were set in the constructor.
        if (enable) {
            AuthCache authCache = new BasicAuthCache();
            authCache.put(new HttpHost(getServerUrl().getHost(), getServerUrl().getPort(), getServerUrl().getProtocol()), new BasicScheme());
            httpContext.setAuthCache(authCache);
        } else {
            httpContext.setAuthCache(null);
        }
    }

    @Override
    public boolean isFatalError() {
        return error;
    }

    @Override
    public void close() {
        // close can be called repeatedly, since a second call finds httpClient null. Errors while
        // closing are only logged.
        error = true;
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                LOG.debug("Error closing connection", e);
            }
            httpClient = null;
        }
    }

    /**
     * Pinned means this exact certificate is an entry in the trust store (getCertificateAlias
     * finds it), not merely one signed by a trusted entry. A key store error counts as not pinned.
     */
    private static boolean isPinned(@Nullable KeyStore trustStore, X509Certificate cert) {
        if (trustStore == null || cert == null)
            return false;
        try {
            return trustStore.getCertificateAlias(cert) != null;
        } catch (KeyStoreException e) {
            return false;
        }
    }

    private static class CallbackTrustManager implements X509TrustManager {
        @Nullable
        private final X509TrustManager trustStoreManager;
        @Nullable
        private final HandleUntrustedCallback callback;

        CallbackTrustManager(@Nullable KeyStore trustStore, @Nullable HandleUntrustedCallback callback) throws Exception {
            this.callback = callback;
            X509TrustManager tm = null;
            // A null or empty store yields no manager, so checkServerTrusted sends every chain to
            // the callback.
            if (trustStore != null && trustStore.size() > 0) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                // If the factory returns several X509 managers, the last one is used.
                for (TrustManager t : tmf.getTrustManagers())
                    if (t instanceof X509TrustManager)
                        tm = (X509TrustManager) t;
            }
            this.trustStoreManager = tm;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            CertificateException failure;
            try {
                // Without a store, this exception becomes the failure that is rethrown when the
                // callback declines.
                if (trustStoreManager == null)
                    throw new CertificateException("No trusted certificates configured");
                trustStoreManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                failure = e;
            }
            // The callback gets the whole chain. If it declines or is absent, the original
            // validation error is rethrown, so the handshake fails with that cause.
            if (callback != null && callback.trustServerCertificate(Arrays.asList(chain))) {
                LOG.info("Untrusted server certificate {} accepted by callback", chain.length > 0 ? chain[0].getSubjectX500Principal() : "");
                return;
            }
            throw failure;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // This manager only serves outgoing connections, so any client chain is refused.
            throw new CertificateException("Client side only");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Accepted issuers come from the store only; chains approved by the callback add none.
            return trustStoreManager == null ? new X509Certificate[0] : trustStoreManager.getAcceptedIssuers();
        }
    }

    private static class PinnedOrDefaultHostnameVerifier implements HostnameVerifier {
        private final DefaultHostnameVerifier defaultVerifier = new DefaultHostnameVerifier();
        @Nullable
        private final KeyStore trustStore;
        @Nullable
        private final HandleUntrustedCallback callback;

        PinnedOrDefaultHostnameVerifier(@Nullable KeyStore trustStore, @Nullable HandleUntrustedCallback callback) {
            this.trustStore = trustStore;
            this.callback = callback;
        }

        @Override
        public boolean verify(String host, SSLSession session) {
            // The fallbacks are tried only on a name mismatch, so a correctly named certificate
            // never reaches the callback here.
            if (defaultVerifier.verify(host, session))
                return true;
            try {
                Certificate[] peer = session.getPeerCertificates();
                // Only the leaf, peer[0], is checked for pinning; a leaf stored in the trust store
                // passes whatever host name it names.
                if (peer.length > 0 && peer[0] instanceof X509Certificate && isPinned(trustStore, (X509Certificate) peer[0]))
                    return true;
                List<X509Certificate> chain = new java.util.ArrayList<>();
                for (Certificate c : peer)
                    chain.add((X509Certificate) c);
                // The callback can be asked a second time here, after the trust manager, now about
                // a host name mismatch. It gets the same chain and cannot tell which check is
                // asking.
                return callback != null && callback.trustServerCertificate(chain);
            } catch (SSLPeerUnverifiedException e) {
                // Without verified peer certificates there is nothing to pin or show the callback,
                // so the name is refused.
                return false;
            }
        }
    }
}
