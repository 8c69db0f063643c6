package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.rspec.model.LoginService;
import be.zalbera.ilabt.jfed.rspec.model.ProxyService;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Finds the proxy (jump host) a testbed names in a manifest for logging in to a node: a proxy service whose
 * "for" is the node's login host (and port), with "proxy" written as [user@]host[:port].
 */
public class ProxyServiceUtil {
    private final GeniUserProvider geniUserProvider;

    @Inject
    public ProxyServiceUtil(GeniUserProvider geniUserProvider) {
        this.geniUserProvider = geniUserProvider;
    }

    /** @return the testbed proxy for this login of the node (logging in with the user's key), or null if there is none */
    @Nullable
    public JFedConnection.SshProxyInfo findTestbedProxy(RspecNode node, LoginService loginService) {
        if (node.getProxyServices() == null)
            return null;
        for (ProxyService ps : node.getProxyServices()) {
            if (ps.getProxy() == null || !isFor(ps.getFor(), loginService))
                continue;
            String proxy = ps.getProxy().trim();
            String username = loginService.getUsername();
            int at = proxy.indexOf('@');
            if (at >= 0) {
                username = proxy.substring(0, at);
                proxy = proxy.substring(at + 1);
            }
            int port = 22;
            int colon = proxy.lastIndexOf(':');
            if (colon > 0 && proxy.indexOf(']') < colon) {
                port = Integer.parseInt(proxy.substring(colon + 1));
                proxy = proxy.substring(0, colon);
            }
            return new JFedConnection.SshProxyInfo(proxy, port, username,
                    geniUserProvider.isUserLoggedIn() ? SshKeyInfoFactory.createGeniUserSshKeyInfo(geniUserProvider.getLoggedInGeniUser()) : null,
                    null, false);
        }
        return null;
    }

    private static boolean isFor(@Nullable String forTarget, LoginService loginService) {
        if (forTarget == null || forTarget.trim().isEmpty())
            return true;
        String t = forTarget.trim();
        int colon = t.lastIndexOf(':');
        String host = colon > 0 ? t.substring(0, colon) : t;
        if (colon > 0 && !t.substring(colon + 1).equals(String.valueOf(loginService.getIntPort())))
            return false;
        return host.equalsIgnoreCase(loginService.getHostname());
    }
}
