package be.zalbera.ilabt.jfed.highlevel.util;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.util.SshProxySocketFactory;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.net.SocketFactory;

/**
 * The socket factory for SSH connections to nodes: through the SSH proxy of the user's testbed when the proxy
 * preferences say so ("use proxy for SSH"), else null (connect directly).
 */
public class ProxySocketFactoryProvider {
    private final ProxyPreferencesManager proxyPreferencesManager;
    private final GeniUserProvider geniUserProvider;

    @Inject
    public ProxySocketFactoryProvider(ProxyPreferencesManager proxyPreferencesManager, GeniUserProvider geniUserProvider) {
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.geniUserProvider = geniUserProvider;
    }

    /**
     * @param hostname the host to reach through the proxy; when the preferences ask for DNS over the proxy, it is
     *                 resolved by the proxy (a null hostname leaves the target to the caller)
     * @return null when no proxy is to be used
     */
    @Nullable
    public SocketFactory createProxySocketFactoryForSsh(@Nullable String hostname, @Nullable Integer port) throws IOException {
        JFedConnection.SshProxyInfo proxy = userProxy();
        if (proxy == null)
            return null;
        if (hostname != null && port != null && proxyPreferencesManager.isDnsOverProxyRequiredForSsh())
            return SshProxySocketFactory.createWithForcedTarget(proxy, hostname, port);
        return SshProxySocketFactory.create(proxy);
    }

    /** Same as {@link #createProxySocketFactoryForSsh(String, Integer)}, for a known target. */
    @Nullable
    public SocketFactory createProxySocketFactory(@Nullable String hostname, int port) throws IOException {
        return createProxySocketFactoryForSsh(hostname, port);
    }

    @Nullable
    private JFedConnection.SshProxyInfo userProxy() {
        if (!proxyPreferencesManager.isProxyEnabledForSsh() || !geniUserProvider.isUserLoggedIn())
            return null;
        GeniUser user = geniUserProvider.getLoggedInGeniUser();
        JFedConnection.ProxyInfo info = proxyPreferencesManager.getProxySettings(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH, null, user);
        return info instanceof JFedConnection.SshProxyInfo ? (JFedConnection.SshProxyInfo) info : null;
    }
}
