/*
 * Builds socket factories whose sockets route connections through an SSH proxy, by handing a
 * SocketImplFactory from SshProxySocketImplFactory.getFactory to the superclass. The constructor
 * is private, so instances come only from the static create methods. The create methods take the
 * proxy details, optionally a custom SocketFactory for the connection to the proxy, and optionally
 * a forced target host and port. Each overload passes its arguments straight through to the
 * matching getFactory overload, and any IOException it raises propagates to the caller.
 */
package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.io.IOException;
import java.net.SocketImplFactory;

import javax.annotation.Nonnull;
import javax.net.SocketFactory;

public class SshProxySocketFactory extends SshProxySocketImplFactory.SocketFactoryWithCustomSocketImplFactory {

    private SshProxySocketFactory(SocketImplFactory socketImplFactory) {
        super(socketImplFactory);
    }

    public static SshProxySocketFactory create(@Nonnull JFedConnection.SshProxyInfo sshProxyInfo) throws IOException {
        return new SshProxySocketFactory(SshProxySocketImplFactory.getFactory(sshProxyInfo));
    }

    public static SshProxySocketFactory create(@Nonnull JFedConnection.SshProxyInfo sshProxyInfo,
                                               SocketFactory customSocketFactory) throws IOException {
        return new SshProxySocketFactory(SshProxySocketImplFactory.getFactory(sshProxyInfo, customSocketFactory));
    }

    public static SshProxySocketFactory createWithForcedTarget(@Nonnull JFedConnection.SshProxyInfo sshProxyInfo,
                                                               @Nonnull String targetHostname,
                                                               int targetPort) throws IOException {
        return new SshProxySocketFactory(SshProxySocketImplFactory.getFactory(sshProxyInfo, targetHostname, targetPort));
    }

    public static SshProxySocketFactory createWithForcedTarget(@Nonnull JFedConnection.SshProxyInfo sshProxyInfo,
                                                               SocketFactory customSocketFactory,
                                                               @Nonnull String targetHostname,
                                                               int targetPort) throws IOException {
        return new SshProxySocketFactory(SshProxySocketImplFactory.getFactory(sshProxyInfo, customSocketFactory, targetHostname, targetPort));
    }
}
