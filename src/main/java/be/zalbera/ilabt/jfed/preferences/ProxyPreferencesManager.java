package be.zalbera.ilabt.jfed.preferences;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import javafx.concurrent.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The SSH proxy ("jump host") settings: whether jFed API calls and SSH logins go through the proxy of the user's
 * testbed ("ALWAYS"/"NEVER" in the preferences), which of the proxy's ports can be reached, and the proxy to use.
 */
@Singleton
public class ProxyPreferencesManager {
    private static final Logger LOG = LoggerFactory.getLogger(ProxyPreferencesManager.class);
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final JFedPreferences preferences;
    /** reachability of the proxy ports tried so far, in the order they were tried */
    private final Map<ProxyPort, Boolean> reachability = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private volatile boolean proxyForJfed;
    private volatile boolean proxyForSsh;
    private volatile boolean dnsOverProxyForSsh;

    /** One port of a proxy host. */
    public static class ProxyPort {
        private final String hostname;
        private final int port;

        public ProxyPort(String hostname, int port) {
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
            return o instanceof ProxyPort && ((ProxyPort) o).port == port && Objects.equals(((ProxyPort) o).hostname, hostname);
        }

        @Override
        public int hashCode() {
            return Objects.hash(hostname, port);
        }

        @Override
        public String toString() {
            return hostname + ":" + port;
        }
    }

    /** Tries to open a TCP connection to each port of the proxies; succeeds with true if any port answered. */
    public class TryProxyTask extends Task<Boolean> {
        private final List<ProxyPort> ports;

        TryProxyTask(List<ProxyPort> ports) {
            this.ports = ports;
        }

        @Override
        protected Boolean call() {
            boolean any = false;
            for (int i = 0; i < ports.size(); i++) {
                ProxyPort p = ports.get(i);
                updateMessage("Trying proxy " + p + "...");
                boolean ok = isReachable(p);
                reachability.put(p, ok);
                any |= ok;
                updateProgress(i + 1, ports.size());
            }
            updateMessage(ports.isEmpty() ? "The testbed has no proxy." : any ? "Proxy reachable." : "No proxy port reachable.");
            return any;
        }

        /** @return true if the task ran to its end (not failed or cancelled) */
        public boolean isFinished() {
            return getState() == State.SUCCEEDED;
        }

        /** @return true if the task ran to its end and a proxy port was reachable */
        public boolean isSuccess() {
            return isFinished() && Boolean.TRUE.equals(getValue());
        }
    }

    @Inject
    public ProxyPreferencesManager(JFedPreferences preferences) {
        this.preferences = preferences;
        updateProxySettings();
    }

    /** Reads the proxy preferences again (call after they were changed). */
    public void updateProxySettings() {
        proxyForJfed = "ALWAYS".equals(preferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED));
        proxyForSsh = "ALWAYS".equals(preferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH));
        dnsOverProxyForSsh = preferences.getBoolean(CorePreferenceKey.PREF_SSHPROXY_DNS_OVER_PROXY_SSH, false);
    }

    public boolean isProxyEnabledForJfed() {
        return proxyForJfed;
    }

    public boolean isProxyEnabledForSsh() {
        return proxyForSsh;
    }

    /** @return true if host names must be resolved by the proxy (not locally) for SSH connections */
    public boolean isDnsOverProxyRequiredForSsh() {
        return dnsOverProxyForSsh;
    }

    public void resetProxyReachabilityCache() {
        reachability.clear();
    }

    /** @return the proxy ports found reachable so far */
    public List<ProxyPort> getReachableProxies() {
        synchronized (reachability) {
            return reachability.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
        }
    }

    public TryProxyTask getTryProxyTask(GeniUser user) {
        return getTryProxyTask(user.getUserAuthorityServer());
    }

    public TryProxyTask getTryProxyTask(@Nullable Server userAuthority) {
        List<ProxyPort> ports = new ArrayList<>();
        if (userAuthority != null && userAuthority.getTestbed() != null && userAuthority.getTestbed().getProxies() != null)
            for (Proxy p : userAuthority.getTestbed().getProxies())
                ports.addAll(ports(p));
        return new TryProxyTask(ports);
    }

    /** @return the ports of a proxy: its port range is a comma separated list of ports and "from-to" ranges (default 22) */
    static List<ProxyPort> ports(Proxy proxy) {
        List<ProxyPort> res = new ArrayList<>();
        String range = proxy.getPortRange();
        if (range == null || range.trim().isEmpty())
            range = "22";
        for (String part : range.split(",")) {
            String[] fromTo = part.trim().split("-");
            try {
                int from = Integer.parseInt(fromTo[0].trim());
                int to = fromTo.length > 1 ? Integer.parseInt(fromTo[1].trim()) : from;
                for (int port = from; port <= to; port++)
                    res.add(new ProxyPort(proxy.getHostname(), port));
            } catch (NumberFormatException e) {
                LOG.warn("Invalid port range \"" + range + "\" for proxy " + proxy.getHostname());
            }
        }
        return res;
    }

    private static boolean isReachable(ProxyPort p) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(p.getHostname(), p.getPort()), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the proxy to log in to with this user and key: the first port found reachable, else the first port
     * of the first proxy; null if there are no proxies
     */
    @Nullable
    public JFedConnection.ProxyInfo chooseUserProxy(@Nullable List<Proxy> proxies, @Nonnull GeniUser user, @Nullable SshKeyInfo sshKeyInfo) {
        if (proxies == null)
            return null;
        Proxy chosen = null;
        ProxyPort chosenPort = null;
        for (Proxy proxy : proxies) {
            for (ProxyPort p : ports(proxy)) {
                if (chosenPort == null || Boolean.TRUE.equals(reachability.get(p)) && !Boolean.TRUE.equals(reachability.get(chosenPort))) {
                    chosen = proxy;
                    chosenPort = p;
                }
            }
        }
        if (chosen == null)
            return null;
        String username = chosen.transformUsername(user.getUserUrn().getResourceName());
        return new JFedConnection.SshProxyInfo(chosenPort.getHostname(), chosenPort.getPort(), username, sshKeyInfo, chosen.getHostKey(), proxyForJfed);
    }

    /** The SSH proxy for this user, logging in with the user's own key. */
    @Nullable
    public JFedConnection.ProxyInfo getSshProxySettings(@Nullable List<Proxy> proxies, @Nonnull GeniUser user) {
        return chooseUserProxy(proxies, user, SshKeyInfoFactory.createGeniUserSshKeyInfo(user));
    }

    @Nullable
    public JFedConnection.ProxyInfo getSshProxySettings(@Nullable List<Proxy> proxies, @Nonnull GeniUser user, @Nullable SshKeyInfo sshKeyInfo) {
        return chooseUserProxy(proxies, user, sshKeyInfo);
    }

    /**
     * @param useKey the preference ("ALWAYS"/"NEVER") that says whether to use a proxy
     * @param proxies the proxies to choose from; if empty, those of the user's testbed
     * @return the proxy to use, or null if none is to be used
     */
    @Nullable
    public JFedConnection.ProxyInfo getProxySettings(@Nonnull JFedPreferences.PreferenceKey useKey, @Nullable List<Proxy> proxies, @Nullable GeniUser user) {
        if (user == null || !"ALWAYS".equals(preferences.getString(useKey)))
            return null;
        List<Proxy> list = proxies;
        if ((list == null || list.isEmpty()) && user.getUserAuthorityServer() != null && user.getUserAuthorityServer().getTestbed() != null)
            list = user.getUserAuthorityServer().getTestbed().getProxies();
        return getSshProxySettings(list, user);
    }
}
