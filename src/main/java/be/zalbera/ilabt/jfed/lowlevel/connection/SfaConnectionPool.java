/*
 * Maps (user URN, URL, API, proxy) to a pooled connection and returns the existing one until it
 * reports a fatal error, then builds a replacement. Both public lookups work out a URL, a trust
 * store and a proxy, then share one path: reuse, else replace, else build either an SfaConnection
 * for XML-RPC APIs or a builder-made HttpConnection for the four REST API names. Each hand-out
 * stamps the entry's last-use time. A daemon thread started by the constructor runs once a minute
 * and closes entries idle for ten minutes that are not in the middle of a request.
 */
package be.zalbera.ilabt.jfed.lowlevel.connection;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.JFedPasswordManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection pool: one connection per (user, URL, API, proxy), reused while it works. A
 * connection for a testbed server trusts the base trust store plus the certificate chain the
 * testbed directory lists for that server. Connections unused for a while are closed.
 */
@Singleton
public class SfaConnectionPool implements JFedConnectionProvider {
    private static final Logger LOG = LoggerFactory.getLogger(SfaConnectionPool.class);
    /**
     * 10 × 60 × 1000 = 600000 ms, or ten minutes.
     */
    static final long EXPIRE_UNUSED_MS = 10 * 60 * 1000L;

    @Nullable
    private final JFedTrustStore baseTrustStore;
    @Nullable
    private final JFedPreferences jFedPreferences;
    @Nonnull
    private final ConnectionBuilderFactory connectionBuilderFactory;
    @Nullable
    private final JFedPasswordManager passwordManager;
    /**
     * Concurrent, so lookups, inserts and the expiry thread's iteration can overlap; getConnection
     * relies on its atomic two-argument remove and putIfAbsent.
     */
    private final Map<Key, Entry> connections = new ConcurrentHashMap<>();
    @Nullable
    private volatile JFedConnection.ProxyInfo defaultProxy;
    @Nullable
    private ScheduledExecutorService expirer;

    /**
     * @param passwordManager the stored logins: REST APIs that use HTTP basic authentication (GTS)
     *                        log in with the login stored for their service
     */
    @Inject
    public SfaConnectionPool(@Nullable JFedTrustStore baseTrustStore, @Nullable JFedPreferences jFedPreferences,
                             @Nonnull ConnectionBuilderFactory connectionBuilderFactory, @Nullable JFedPasswordManager passwordManager) {
        this.baseTrustStore = baseTrustStore;
        this.jFedPreferences = jFedPreferences;
        this.connectionBuilderFactory = connectionBuilderFactory;
        this.passwordManager = passwordManager;
        startAutoExpire();
    }

    /** Starts closing connections that have not been used for {@link #EXPIRE_UNUSED_MS}. */
    protected void startAutoExpire() {
        // A daemon thread, so a pending expiry never keeps the JVM running.
        expirer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SfaConnectionPool-expire");
            t.setDaemon(true);
            return t;
        });
        // The first run comes one minute in, then each run starts one minute after the last one
        // ends. With the ten-minute limit, a connection can stay open for about eleven minutes
        // after its last hand-out.
        expirer.scheduleWithFixedDelay(() -> expireOlderThan(System.currentTimeMillis() - EXPIRE_UNUSED_MS), 1, 1, TimeUnit.MINUTES);
    }

    void expireOlderThan(long cutoffMs) {
        for (Iterator<Map.Entry<Key, Entry>> it = connections.entrySet().iterator(); it.hasNext(); ) {
            Entry e = it.next().getValue();
            // Age counts from the last hand-out, not the last request, and a connection in the
            // middle of an exchange waits for a later run. Example: an entry stamped at t=0 meets
            // a run at t=10.5 min, whose cutoff is t=0.5 min, so it is closed if idle.
            if (e.lastUsedMs < cutoffMs && !e.connection.isInUse()) {
                // Removed from the map before closing, so later lookups build a new connection
                // instead of finding this one.
                it.remove();
                e.connection.close();
            }
        }
    }

    /** The proxy for connections that do not name one themselves (null: direct). */
    public void setDefaultProxy(@Nullable JFedConnection.ProxyInfo defaultProxy) {
        this.defaultProxy = defaultProxy;
        // Entries made under the old default no longer match new keys; closeAll releases them
        // along with every other pooled connection.
        closeAll();
    }

    @Nullable
    public JFedConnection.ProxyInfo getDefaultProxy() {
        return defaultProxy;
    }

    public void closeAll() {
        for (Entry e : connections.values())
            e.connection.close();
        connections.clear();
    }

    @Nonnull
    @Override
    public JFedConnection getConnectionByAuthority(@Nullable GeniUser user, @Nonnull Server server, @Nonnull ApiInfo.Api api) throws JFedException {
        // Finds the service for the API's name and version on the server; a missing service, a
        // service without a URL or a malformed URL all end in JFedException.
        final Service service = ApiInfo.findService(server, api.getName(), api.getVersion());
        if (service == null || service.getUrl() == null)
            throw new JFedException("Server " + server.getDefaultComponentManagerUrn() + " has no " + api + " service");
        final URL url;
        try {
            url = new URL(service.getUrl());
        } catch (MalformedURLException e) {
            throw new JFedException("Invalid URL for " + api + " of " + server.getDefaultComponentManagerUrn() + ": " + service.getUrl(), e);
        }
        // Builds a new store from the base store for each call and adds the server's own chain
        // when the directory lists one; no untrusted-certificate callback is passed.
        final JFedTrustStore trust = new JFedTrustStore(baseTrustStore);
        if (server.hasCertificateChain())
            trust.addTrustedPemCertificateIfNotAdded(server.getCertificateChain());
        return getConnection(user, url, trust, null, api, defaultProxy, new JFedConnection.DebugInfo(service, user));
    }

    @Nonnull
    @Override
    public JFedConnection getConnectionByUrl(@Nullable JFedTrustStore trustStore, @Nullable GeniUser user, @Nonnull URL url,
                                             @Nullable HandleUntrustedCallback handleUntrustedCallback, @Nonnull ApiInfo.Api api,
                                             @Nullable JFedConnection.ProxyInfo proxyInfo) throws JFedException {
        // With no store given, builds one from the base store; with no proxy given, the current
        // default proxy applies.
        final JFedTrustStore trust = trustStore != null ? trustStore : new JFedTrustStore(baseTrustStore);
        return getConnection(user, url, trust, handleUntrustedCallback, api, proxyInfo != null ? proxyInfo : defaultProxy,
                new JFedConnection.DebugInfo(null, user));
    }

    private JFedConnection getConnection(@Nullable GeniUser user, URL url, JFedTrustStore trust, @Nullable HandleUntrustedCallback callback,
                                         ApiInfo.Api api, @Nullable JFedConnection.ProxyInfo proxyInfo, JFedConnection.DebugInfo debugInfo) throws JFedException {
        // Trust store and callback are not part of the key: a pooled connection keeps the trust it
        // was first built with, whatever later callers pass. All anonymous calls share the null
        // user URN.
        final Key key = new Key(user == null ? null : user.getUserUrnString(), url.toExternalForm(), api, proxyInfo);
        final Entry existing = connections.get(key);
        // Reuse refreshes the idle clock that expireOlderThan checks.
        if (existing != null && !existing.connection.isFatalError()) {
            existing.lastUsedMs = System.currentTimeMillis();
            return existing.connection;
        }
        // The two-argument remove only succeeds while the key still maps to this very entry, so it
        // leaves alone a replacement another thread has already stored, and only the thread that
        // removed the broken connection closes it.
        if (existing != null && connections.remove(key, existing))
            existing.connection.close();
        final boolean https = "https".equalsIgnoreCase(url.getProtocol());
        // Every API that isXmlRpc does not exclude gets an SfaConnection.
        final JFedConnection con = isXmlRpc(api) ? new SfaConnection(sfaConfig(user, url, trust, callback, proxyInfo, debugInfo, https))
                : buildHttpConnection(user, url, trust, callback, api, proxyInfo, debugInfo, https);
        // If another thread stored a connection for the same key in the meantime, this one is
        // closed and theirs returned, so a key never keeps two pooled connections.
        final Entry raced = connections.putIfAbsent(key, new Entry(con));
        if (raced != null) {
            con.close();
            raced.lastUsedMs = System.currentTimeMillis();
            return raced.connection;
        }
        return con;
    }

    private HttpConnection buildHttpConnection(@Nullable GeniUser user, URL url, JFedTrustStore trust, @Nullable HandleUntrustedCallback callback,
                                               ApiInfo.Api api, @Nullable JFedConnection.ProxyInfo proxyInfo, JFedConnection.DebugInfo debugInfo,
                                               boolean https) throws JFedException {
        final ConnectionBuilder builder = connectionBuilderFactory.createConnectionBuilder();
        builder.setUrl(url);
        if (https)
            builder.useHttps(trust, callback);
        else
            builder.useHttp();
        // Looks logins up by the API name's id in lower case, using Locale.ROOT so the result does
        // not depend on the default locale.
        final List<JFedPasswordManager.LoginInfo> logins = passwordManager == null ? java.util.Collections.emptyList()
                : passwordManager.getLogins(api.getName().getId().toLowerCase(java.util.Locale.ROOT));
        // The first stored login wins over the certificate, and a null password becomes an empty
        // char array. Certificate authentication needs both a user and HTTPS; anything else goes
        // out without authentication.
        if (!logins.isEmpty())
            builder.useBasicAuthentication(logins.get(0).getUsername(),
                    logins.get(0).getPassword() == null ? new char[0] : logins.get(0).getPassword().toCharArray());
        else if (user != null && https)
            builder.useSslClientAuthentication(user.getClientCertificateChain(), user.getPrivateKey());
        else
            builder.useNoAuthentication();
        builder.setProxy(proxyInfo, false);
        builder.setDebugInfo(debugInfo);
        return builder.buildHttpConnection();
    }

    private static ConnectionConfig sfaConfig(@Nullable GeniUser user, URL url, JFedTrustStore trust, @Nullable HandleUntrustedCallback callback,
                                              @Nullable JFedConnection.ProxyInfo proxyInfo, JFedConnection.DebugInfo debugInfo, boolean https) {
        // Uses SSL client authentication only for a user over HTTPS; over plain HTTP the mode is
        // NONE, although the user's chain and key are still passed.
        return new ConnectionConfig(url, debugInfo, proxyInfo,
                user != null && https ? ConnectionConfig.Authentication.SSL_CLIENT_AUTH : ConnectionConfig.Authentication.NONE,
                null,
                user == null ? null : user.getClientCertificateChain(),
                user == null ? null : user.getPrivateKey(),
                https ? ConnectionConfig.Protocol.HTTPS : ConnectionConfig.Protocol.HTTP,
                trust.getKeyStore(), callback, ConnectionConfig.Type.SFA);
    }

    private static boolean isXmlRpc(ApiInfo.Api api) {
        // Exactly four API names are REST; any other, including one added later, is treated as
        // XML-RPC.
        return api.getName() != ApiInfo.ApiName.GTS_API && api.getName() != ApiInfo.ApiName.GENERIC_HTTPS_CLIENTAUTH
                && api.getName() != ApiInfo.ApiName.SLA_COLLECTOR && api.getName() != ApiInfo.ApiName.REPUTATION_SERVICE;
    }

    private static class Entry {
        final JFedConnection connection;
        /**
         * Set at creation. Volatile because hand-outs write it while the expiry thread reads it.
         */
        volatile long lastUsedMs = System.currentTimeMillis();

        Entry(JFedConnection connection) {
            this.connection = connection;
        }
    }

    private static class Key {
        final String userUrn;
        final String url;
        final ApiInfo.Api api;
        /**
         * Compared with ProxyInfo.equals, so an SSH proxy with a different key or host key leads
         * to a separate pooled connection.
         */
        final JFedConnection.ProxyInfo proxy;

        Key(String userUrn, String url, ApiInfo.Api api, JFedConnection.ProxyInfo proxy) {
            this.userUrn = userUrn;
            this.url = url;
            this.api = api;
            this.proxy = proxy;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) return false;
            Key k = (Key) o;
            // userUrn and proxy may be null and go through Objects.equals; url and api are
            // compared directly.
            return Objects.equals(userUrn, k.userUrn) && url.equals(k.url) && api.equals(k.api) && Objects.equals(proxy, k.proxy);
        }

        @Override
        public int hashCode() {
            return Objects.hash(userUrn, url, api, proxy);
        }
    }
}
