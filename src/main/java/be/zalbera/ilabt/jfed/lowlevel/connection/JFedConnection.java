/*
 * Holds what every pooled server connection shares: its ConnectionConfig, a process-wide numeric
 * id and an in-use flag, while subclasses supply the transport, the fatal-error test and close. A
 * subclass raises the in-use flag only while a request is running, and the pool's expiry task
 * reads it from its own thread to skip busy connections. The nested value classes carry the
 * call-log details (service, user URN, certificate chain as PEM) and the proxy a connection goes
 * through. The proxy classes define equality, so they can form part of pool keys.
 */
package be.zalbera.ilabt.jfed.lowlevel.connection;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.net.URL;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A connection to one server URL, made with a {@link ConnectionConfig}. Each connection gets a
 * unique id, which the call log records.
 */
public abstract class JFedConnection {
    /**
     * Shared by all subclasses; getAndIncrement gives each new connection the next number (1, then
     * 2, then 3), even when several threads construct connections at once.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    @Nonnull
    protected final ConnectionConfig connectionConfig;
    /**
     * Taken from the counter once at construction and never changed; getConnectionId and toString
     * both show it.
     */
    private final int connectionId = NEXT_ID.getAndIncrement();
    /**
     * Volatile because the thread running a request writes it while the pool's expiry thread reads
     * it; a plain field might not show the change across threads.
     */
    private volatile boolean inUse = false;

    protected JFedConnection(@Nonnull ConnectionConfig connectionConfig) {
        this.connectionConfig = connectionConfig;
    }

    @Nonnull
    public ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    public String getConnectionId() {
        return "" + connectionId;
    }

    @Nullable
    public DebugInfo getDebugInfo() {
        return connectionConfig.getDebugInfo();
    }

    @Nonnull
    public URL getServerUrl() {
        return connectionConfig.getServerUrl();
    }

    /**
     * Callers pair this with markNotInUse in a finally block, as SfaConnection does around each
     * HTTP exchange; a flag left true stops the pool from ever expiring the connection.
     */
    public void markInUse() {
        inUse = true;
    }

    public void markNotInUse() {
        inUse = false;
    }

    public boolean isInUse() {
        return inUse;
    }

    /** True when the connection broke and must not be reused. */
    public abstract boolean isFatalError();

    public abstract void close();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + connectionId + ", url=" + connectionConfig.getServerUrlString() + "}";
    }

    /**
     * What the call log shows about a connection: the service (and so the server) it was made
     * for, and the user whose certificate it authenticates with.
     */
    public static class DebugInfo {
        @Nullable
        private final Service service;
        @Nullable
        private final String geniUserUrnString;
        @Nullable
        private final String geniUserCertificateChainPem;

        /**
         * Reduces the user to two strings up front: the URN via toString and the client
         * certificate chain as PEM. A null user, or a user lacking a URN or a chain, leaves the
         * matching field null instead of failing.
         */
        public DebugInfo(@Nullable Service service, @Nullable GeniUser geniUser) {
            this.service = service;
            this.geniUserUrnString = geniUser == null || geniUser.getUserUrn() == null ? null : geniUser.getUserUrn().toString();
            this.geniUserCertificateChainPem = geniUser == null || geniUser.getClientCertificateChain() == null ? null
                    : KeyUtil.x509certificateChainToPem(geniUser.getClientCertificateChain());
        }

        /**
         * For connections with no known service or user; every getter then returns null.
         */
        public static DebugInfo createWithAllNull() {
            return new DebugInfo(null, null);
        }

        @Nullable
        public Service getService() {
            return service;
        }

        @Nullable
        public Server getServer() {
            // Derived on each call from the service, so it is null whenever the service is.
            return service == null ? null : service.getServer();
        }

        @Nullable
        public String getGeniUserUrnString() {
            return geniUserUrnString;
        }

        @Nullable
        public String getGeniUserCertificateChainPem() {
            return geniUserCertificateChainPem;
        }
    }

    /** A proxy that connections to a server go through. */
    public static class ProxyInfo {
        private final String hostname;
        private final int port;

        public ProxyInfo(String hostname, int port) {
            this.hostname = hostname;
            this.port = port;
        }

        public String getHostname() {
            return hostname;
        }

        public int getPort() {
            return port;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Compares exact classes, so a plain ProxyInfo never equals an SshProxyInfo at the
            // same host and port; SshProxyInfo.equals relies on this check before its cast.
            if (o == null || getClass() != o.getClass()) return false;
            ProxyInfo that = (ProxyInfo) o;
            return port == that.port && Objects.equals(hostname, that.hostname);
        }

        @Override
        public int hashCode() {
            return Objects.hash(hostname, port);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" + hostname + ":" + port + "}";
        }
    }

    /**
     * An SSH jump host: connections are forwarded over an SSH session, logged in as username with
     * the key in sshKeyInfo. hostKey (OpenSSH known_hosts form) pins the proxy's host key.
     * proxyApiCalls tells whether API (SA/AM) calls also go through it, not only SSH logins.
     */
    public static class SshProxyInfo extends ProxyInfo {
        private final String username;
        @Nullable
        private final SshKeyInfo sshKeyInfo;
        @Nullable
        private final String hostKey;
        private final boolean proxyApiCalls;

        public SshProxyInfo(String hostname, int port, String username, @Nullable SshKeyInfo sshKeyInfo, @Nullable String hostKey, boolean proxyApiCalls) {
            super(hostname, port);
            this.username = username;
            this.sshKeyInfo = sshKeyInfo;
            this.hostKey = hostKey;
            this.proxyApiCalls = proxyApiCalls;
        }

        public SshProxyInfo(String hostname, int port, String username, @Nullable SshKeyInfo sshKeyInfo, @Nullable String hostKey) {
            // Leaves proxyApiCalls false; only the six-argument constructor can set it.
            this(hostname, port, username, sshKeyInfo, hostKey, false);
        }

        /** Copy of other, with another key. */
        public SshProxyInfo(@Nonnull SshProxyInfo other, @Nullable SshKeyInfo sshKeyInfo) {
            // Keeps other's host, port, username, host key and proxyApiCalls and swaps only the
            // key, so the copy equals other only when both keys are equal.
            this(other.getHostname(), other.getPort(), other.username, sshKeyInfo, other.hostKey, other.proxyApiCalls);
        }

        public String getUsername() {
            return username;
        }

        @Nullable
        public SshKeyInfo getSshKeyInfo() {
            return sshKeyInfo;
        }

        @Nullable
        public String getHostKey() {
            return hostKey;
        }

        public boolean isProxyApiCalls() {
            return proxyApiCalls;
        }

        @Override
        public boolean equals(Object o) {
            // super.equals has already rejected null and every other class, so the cast below
            // cannot fail.
            if (!super.equals(o)) return false;
            SshProxyInfo that = (SshProxyInfo) o;
            return proxyApiCalls == that.proxyApiCalls && Objects.equals(username, that.username)
                    && Objects.equals(sshKeyInfo, that.sshKeyInfo) && Objects.equals(hostKey, that.hostKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), username, sshKeyInfo, hostKey, proxyApiCalls);
        }

        @Override
        public String toString() {
            // Leaves out the key and the host key, so two unequal proxies can print the same.
            return "SshProxyInfo{" + username + "@" + getHostname() + ":" + getPort() + "}";
        }
    }
}
