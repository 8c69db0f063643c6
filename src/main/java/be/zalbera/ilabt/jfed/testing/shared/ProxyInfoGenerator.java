/*
 * Builds the SSH proxy connection info for a test from its Proxy setting, or returns null when
 * nodes are reached directly. The setting is validated first. For the user-authority mode the
 * host, host key and port come from the first proxy listed by the logged-in user's testbed, and
 * the login name comes from the user's URN. For the manual mode the configured values are used
 * together with the test's own key pair.
 */
package be.zalbera.ilabt.jfed.testing.shared;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.BasicSshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.testing.base.ApiTest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns a test's {@link Proxy} setting into the SSH proxy to reach nodes through. NONE gives null; USER_AUTHORITY
 * the first proxy of the user's authority's testbed (logging in with the user's own key, as the user's login name
 * unless the testbed names one); MANUAL the configured host (logging in with the test's key pair, as the configured
 * username or else the node login username).
 */
public class ProxyInfoGenerator {
    private ProxyInfoGenerator() {
    }

    @Nullable
    public static JFedConnection.SshProxyInfo generate(@Nonnull ApiTest test, @Nonnull Proxy proxy, @Nonnull GeniUserProvider geniUserProvider,
                                                       @Nullable String sliceName, @Nonnull SshKeyHelper sshKeyHelper,
                                                       @Nullable String sshUsername) {
        // Throws IllegalArgumentException for a MANUAL setting without hostname or for a port
        // outside 1 to 65535, before any mode is handled.
        proxy.isValid();
        switch (proxy.getMode()) {
            case NONE:
                return null;
            case MANUAL: {
                // A username in the setting takes precedence. Otherwise the node login name passed
                // in is used.
                String username = proxy.getUsername() != null ? proxy.getUsername() : sshUsername;
                test.assertNotNull(username, "No username for the manual proxy " + proxy.getHostname());
                test.note("Will reach the nodes of slice " + sliceName + " through proxy " + username + "@" + proxy.getHostname() + ":" + proxy.getPort());
                // The manual proxy's host key comes from the setting and may be null. The key pair
                // is the same one the test uses on the nodes.
                return new JFedConnection.SshProxyInfo(proxy.getHostname(), proxy.getPort(), username,
                        new BasicSshKeyInfo(sshKeyHelper.getSshPublicKey(), sshKeyHelper.getSshPrivateKey()), proxy.getHostKey(), false);
            }
            case USER_AUTHORITY: {
                test.assertTrue(geniUserProvider.isUserLoggedIn(), "No user logged in, so no user authority proxy");
                GeniUser user = geniUserProvider.getLoggedInGeniUser();
                Server authority = user.getUserAuthorityServer();
                test.assertTrue(authority != null && authority.getTestbed() != null && authority.getTestbed().getProxies() != null
                        && !authority.getTestbed().getProxies().isEmpty(), "The user's authority has no proxy");
                // Only the first proxy in the testbed's list is used, even when several are
                // listed.
                be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy p = authority.getTestbed().getProxies().get(0);
                int port = 22;
                String range = p.getPortRange();
                if (range != null && !range.trim().isEmpty()) {
                    try {
                        // The port is the first number of the range, split at a comma or dash. For
                        // example "2222-2230" gives 2222 and "22,2200" gives 22. Text such as
                        // "ssh" causes a warning, and port 22 is kept.
                        port = Integer.parseInt(range.split("[,-]")[0].trim());
                    } catch (NumberFormatException e) {
                        test.warn("Invalid port range \"" + range + "\" of proxy " + p.getHostname() + ": will use port 22");
                    }
                }
                // The login name is always the resource name of the user's URN.
                String username = user.getUserUrn().getResourceName();
                test.note("Will reach the nodes of slice " + sliceName + " through the user authority proxy " + username + "@" + p.getHostname() + ":" + port);
                // The user's own GENI key is used here, not the test's key pair.
                return new JFedConnection.SshProxyInfo(p.getHostname(), port, username,
                        SshKeyInfoFactory.createGeniUserSshKeyInfo(user), p.getHostKey(), false);
            }
            default:
                // Any ProxyMode constant without a case above ends here.
                throw new IllegalArgumentException("Unsupported proxy mode " + proxy.getMode());
        }
    }
}
