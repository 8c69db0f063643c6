/*
 * Builds java.net sockets whose bytes travel through an SSH proxy instead of over a direct TCP
 * connection. The constructor connects and authenticates one SSHClient, and createSocketImpl then
 * hands that same client to each new SSHSocketImpl. When the Socket connects, the impl opens a
 * direct-tcpip channel to the requested address, or to the forced target if one was given, and the
 * channel's streams become the socket's streams. The nested Socket and SocketFactory subclasses
 * plug this impl factory into the standard socket APIs, so callers need nothing special.
 */
package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import com.hierynomus.sshj.signature.SignatureEdDSA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.SocketFactory;

import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.SSHPacket;
import net.schmizz.sshj.connection.Connection;
import net.schmizz.sshj.connection.channel.direct.AbstractDirectChannel;
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.signature.SignatureDSA;
import net.schmizz.sshj.signature.SignatureRSA;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyPairWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Address;

public class SshProxySocketImplFactory implements SocketImplFactory {

    private static final Logger LOG = LoggerFactory.getLogger(SshProxySocketImplFactory.class);
    /**
     * Connected and authenticated by the constructor, then shared by every SSHSocketImpl; any
     * failure throws from the constructor, so a built factory always has it set.
     */
    protected SSHClient sshClient;

    private static final boolean singleConnectionPerSShConnection = true;

    /**
     * The TCP connect to the proxy gets 1000 ms; the client's general timeout below is eight times
     * that, 8000 ms.
     */
    protected static final int CONNECT_TIMEOUT_MS = 1000;
    protected static final int KEX_TIMEOUT_MS = CONNECT_TIMEOUT_MS * 8;

    /** the host and port every socket connects to (resolved by the proxy), whatever it is asked to connect to; null if none */
    @Nullable
    private final String forcedTargetHostname;
    /**
     * Read only when forcedTargetHostname is non-null; the overloads without a target pass 0 here,
     * and it is then ignored.
     */
    private final int forcedTargetPort;

    /**
     * Each overload opens and authenticates a new SSH connection; they differ only in whether they
     * pass a custom socket factory and a forced target, with null and 0 meaning none.
     */
    public static synchronized SshProxySocketImplFactory getFactory(JFedConnection.SshProxyInfo sshProxyInfo) throws IOException {
        return new SshProxySocketImplFactory(sshProxyInfo, null, null, 0);
    }

    public static synchronized SshProxySocketImplFactory getFactory(JFedConnection.SshProxyInfo sshProxyInfo, @Nullable SocketFactory customSocketFactory) throws IOException {
        return new SshProxySocketImplFactory(sshProxyInfo, customSocketFactory, null, 0);
    }

    /**
     * Pins every socket to one destination: for example, ("node1", 22) turns
     * connect("example.org", 443) into a channel to node1:22.
     */
    public static synchronized SshProxySocketImplFactory getFactory(JFedConnection.SshProxyInfo sshProxyInfo, @Nonnull String targetHostname, int targetPort) throws IOException {
        return new SshProxySocketImplFactory(sshProxyInfo, null, targetHostname, targetPort);
    }

    public static synchronized SshProxySocketImplFactory getFactory(JFedConnection.SshProxyInfo sshProxyInfo, @Nullable SocketFactory customSocketFactory,
                                                                    @Nonnull String targetHostname, int targetPort) throws IOException {
        return new SshProxySocketImplFactory(sshProxyInfo, customSocketFactory, targetHostname, targetPort);
    }

    /**
     * Passes the impl to Socket's protected SocketImpl constructor, so connect, reads and writes
     * all go through the SSH impl instead of the platform socket.
     */
    public static class SocketWithCustomSocketFactory extends Socket {
        public SocketWithCustomSocketFactory(SocketImplFactory socketImplFactory, String host, int port) throws IOException {
            super(socketImplFactory.createSocketImpl());
            // A null host falls back to InetAddress.getByName(null), the loopback address; for
            // example, (null, 80) connects to loopback port 80 as seen from the proxy.
            connect(host != null ? new InetSocketAddress(host, port) : new InetSocketAddress(InetAddress.getByName(null), port));
        }

        /**
         * Leaves the socket unconnected; the caller must call connect before using its streams.
         */
        public SocketWithCustomSocketFactory(SocketImplFactory socketImplFactory) throws SocketException {
            super(socketImplFactory.createSocketImpl());
        }

        public SocketWithCustomSocketFactory(SocketImplFactory socketImplFactory, InetAddress host, int port) throws IOException {
            super(socketImplFactory.createSocketImpl());
            connect(new InetSocketAddress(host, port));
        }

    }

    /**
     * Adapts a SocketImplFactory to javax.net.SocketFactory, so any library that takes a
     * SocketFactory gets proxied sockets; each createSocket call asks for a fresh impl.
     */
    public static class SocketFactoryWithCustomSocketImplFactory extends SocketFactory {
        private final SocketImplFactory socketImplFactory;

        public SocketFactoryWithCustomSocketImplFactory(SocketImplFactory socketImplFactory) {
            this.socketImplFactory = socketImplFactory;
        }

        @Override
        public Socket createSocket() throws IOException {
            return new SocketWithCustomSocketFactory(socketImplFactory);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return new SocketWithCustomSocketFactory(socketImplFactory, host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            // Both local-address variants throw instead of silently dropping localAddress and
            // localPort.
            throw new UnsupportedOperationException("No support for binding sockets to a local address and port");
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return new SocketWithCustomSocketFactory(socketImplFactory, host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
            throw new UnsupportedOperationException("No support for binding sockets to a local address and port");
        }
    }


    private SshProxySocketImplFactory(@Nonnull JFedConnection.SshProxyInfo sshProxyInfo, @Nullable SocketFactory customSocketFactory,
                                      @Nullable String forcedTargetHostname, int forcedTargetPort) throws IOException {
        this.forcedTargetHostname = forcedTargetHostname;
        this.forcedTargetPort = forcedTargetPort;
        // Registers only the RSA, DSA and EdDSA signature factories, so these are the only
        // signature types this client offers and verifies during the handshake.
        DefaultConfig config = new DefaultConfig() {
            @Override
            protected void initSignatureFactories() {
                setSignatureFactories(
                        new SignatureRSA.Factory(),
                        new SignatureDSA.Factory(),
                        new com.hierynomus.sshj.signature.SignatureEdDSA.Factory());
            }
        };


        sshClient = new SSHClient(config);
        // When one is given, the custom factory makes the TCP connection to the proxy; because
        // SshProxySocketFactory is itself a SocketFactory, this lets proxies be chained.
        if (customSocketFactory != null)
            sshClient.setSocketFactory(customSocketFactory);

        // If sshProxyInfo carries a host key, only that entry verifies the proxy; otherwise sshj
        // loads the user's known_hosts files.
        if (sshProxyInfo.getHostKey() != null) {
            sshClient.addHostKeyVerifier(new OpenSSHKnownHostsInMemory(sshProxyInfo.getHostKey()));
        } else {
            LOG.warn("No known_hosts-line is specified for proxy host, verifying it against the user's known_hosts files");
            sshClient.loadKnownHosts();
        }

        // Both timeouts are set before connect so that they apply to the connection and handshake.
        sshClient.setTimeout(KEX_TIMEOUT_MS);
        sshClient.setConnectTimeout(CONNECT_TIMEOUT_MS);

        LOG.debug("Connecting to "+sshProxyInfo.getHostname()+":"+sshProxyInfo.getPort()+" with timeout "+CONNECT_TIMEOUT_MS);
        // A failure here propagates directly; the try below covers only authentication.
        sshClient.connect(sshProxyInfo.getHostname(), sshProxyInfo.getPort());

        try {
            // Uses public-key authentication with the key pair from sshProxyInfo. A rejected key
            // ends as an IOException naming the user and host, and any other IO failure is
            // rethrown unchanged; in both cases the client is closed first, so no half-open
            // session remains.
            sshClient.authPublickey(sshProxyInfo.getUsername(), new KeyPairWrapper(sshProxyInfo.getSshKeyInfo().getPublicKey(), sshProxyInfo.getSshKeyInfo().getPrivateKey()));

            LOG.debug("Connected and authenticated to {}:{}", sshProxyInfo.getHostname(), sshProxyInfo.getPort());
        } catch (UserAuthException ex) {
            LOG.warn("Connected to {}:{}, but authentication failed", sshProxyInfo.getHostname(), sshProxyInfo.getPort());
            net.schmizz.sshj.common.IOUtils.closeQuietly(sshClient);
            throw new IOException("Failed to authenticate user \"" + sshProxyInfo.getUsername() + "\"" +
                    " on server " + sshProxyInfo.getHostname() + ":" + sshProxyInfo.getPort() + "", ex);
        } catch (IOException ex) {
            net.schmizz.sshj.common.IOUtils.closeQuietly(sshClient);
            throw ex;
        }
    }


    @Override
    public SocketImpl createSocketImpl() {
        if (sshClient == null)
            throw new RuntimeException("The SSH connection is not ready. Cannot create socket over it.");
        // Every impl gets the same shared client but its own channel, which is opened later in
        // connect.
        SSHSocketImpl res =  new SSHSocketImpl(sshClient, forcedTargetHostname, forcedTargetPort);

        LOG.debug("returning new SSHSocketImpl");
        return res;
    }

    // SSH "direct-tcpip" channel to a remote host and port, opened through the proxy connection
    public static class DirectTCPIPChannel
            extends AbstractDirectChannel {

        /**
         * Only the remote host and port name the real destination; SSHSocketImpl fills the local
         * fields with an empty host and port 0.
         */
        protected final LocalPortForwarder.Parameters parameters;

        public DirectTCPIPChannel(Connection conn, LocalPortForwarder.Parameters parameters) {
            super(conn, "direct-tcpip");
            this.parameters = parameters;
        }

        @Override
        protected SSHPacket buildOpenReq() {
            return super.buildOpenReq()
                    .putString(parameters.getRemoteHost())
                    .putUInt32(parameters.getRemotePort())
                    .putString(parameters.getLocalHost())
                    .putUInt32(parameters.getLocalPort());
        }

    }

    /**
     * Tunnels one TCP stream over one direct-tcpip channel. It moves from created, to connected
     * once channel, is and os are set, to closed with all of them and sshConnection nulled.
     */
    private static class SSHSocketImpl extends SocketImpl {

        private SSHClient sshConnection;

        private DirectTCPIPChannel channel;
        /**
         * These are the channel's streams; both are null before connect and after close.
         */
        InputStream is;
        OutputStream os;

        @Nullable
        private final String forcedTargetHostname;
        private final int forcedTargetPort;

        SSHSocketImpl(SSHClient sshConnection, @Nullable String forcedTargetHostname, int forcedTargetPort) {
            this.sshConnection = sshConnection;
            this.forcedTargetHostname = forcedTargetHostname;
            this.forcedTargetPort = forcedTargetPort;
        }


        @Override
        protected void accept(SocketImpl s) throws IOException {
            throw new IOException("SSHSocketImpl does not implement accept");
        }

        @Override
        protected int available() throws IOException {
            // Before connect the stream is null, so this reports "not connected" instead of
            // throwing NullPointerException.
            if (is == null) {
                throw new ConnectException("Not connected");
            }
            return is.available();
        }

        @Override
        protected void bind(InetAddress host, int port) throws IOException {
            // && binds tighter than ||, so this throws for any specific non-wildcard host and for
            // any non-zero port. For example, bind(null, 0) or the wildcard address with port 0 is
            // accepted as a no-op, while bind(null, 8080) throws.
            if (host != null && !host.isAnyLocalAddress() || port != 0) {
                throw new IOException("SSHSocketImpl does not implement bind");
            }
        }

        @Override
        protected void close() throws IOException {
            // Closes the channel first, then the SSH client. That client is the factory's shared
            // sshClient, so closing it ends the session under every socket from the same factory.
            LOG.debug("Closing SSH Proxy socket");

            // The channel is null if connect never ran or failed; in that case only the SSH client
            // is closed.
            if (channel != null) {
                channel.close();
                channel = null;
                is = null;
                os = null;
            }

            // close connection: one connection per channel
            sshConnection.close();
            sshConnection = null;

        }

        @Override
        protected void connect(String host, int port) throws IOException {
            // With a forced target the name is not resolved locally; connect(SocketAddress, int)
            // replaces this unresolved address with the forced one.
            if (forcedTargetHostname != null) {
                connect(InetSocketAddress.createUnresolved(host, port), 5*60*1000);
                return;
            }
            // Otherwise the host is resolved on this side with the dnsjava Address lookup, and the
            // channel is opened to the resulting IP rather than to the name.
            InetAddress addr = Address.getByName(host);
            connect(addr, port);
        }

        @Override
        protected void connect(InetAddress address, int port) throws IOException {
            connect(new InetSocketAddress(address, port), 5*60*1000);
        }

        @Override
        protected void connect(SocketAddress address, int timeout)
                throws IOException {
            if (forcedTargetHostname != null)
                address = InetSocketAddress.createUnresolved(forcedTargetHostname, forcedTargetPort);
            // Addresses must be InetSocketAddress; any other SocketAddress type fails here with
            // ClassCastException.
            LOG.debug("Creating channel to "+((InetSocketAddress)address).getHostName()+":"+((InetSocketAddress)address).getPort());

            // The open request carries an empty originator host and port 0; the destination is the
            // address's host name and port.
            channel = new DirectTCPIPChannel(sshConnection.getConnection(), new LocalPortForwarder.Parameters("", 0,
                    ((InetSocketAddress) address).getHostName(), ((InetSocketAddress) address).getPort()));

            try {
                // If opening fails, the channel is closed and the error rethrown; is and os stay
                // null, so available() still reports not connected.
                channel.open();
            } catch (IOException e) {
                net.schmizz.sshj.common.IOUtils.closeQuietly(channel);
                throw e;
            }
            is = channel.getInputStream();
            os = channel.getOutputStream();
        }

        @Override
        protected void create(boolean stream) throws IOException {
            // A channel can carry only stream (TCP) sockets, so datagram requests are rejected at
            // creation; nothing else needs setting up until connect.
            if (!stream)
                throw new IOException("Cannot handle UDP streams");
            return;
        }

        @Override
        protected InputStream getInputStream() throws IOException {
            // Returns null until connect succeeds, and again after close.
            return is;
        }

        @Override
        protected OutputStream getOutputStream() throws IOException {
            return os;
        }

        @Override
        protected void listen(int backlog) throws IOException {
            throw new IOException("SSHSocketImpl does not implement listen");
        }

        @Override
        protected void sendUrgentData(int data) throws IOException {
            throw new IOException("SSHSocketImpl does not implement sendUrgentData");
        }


        /**
         * Sets the option(s) for the socket referenced by this
         * <code>SocketImpl</code>.
         *
         * @param optID the ID of the option that needs to be set.
         * @param value The parameter of the socket option.
         * @throws java.net.SocketException
         */
        @Override
        public void setOption(int optID, Object value) throws SocketException {
            // options are silently ignored
        }

        /**
         * Fetches the value for the specified socket option.
         *
         * @param optID the ID of the option that needs to be retrieved.
         * @return the value of the option referenced by <code>optID</code> for
         *         this socket.
         * @throws java.net.SocketException
         */
        @Override
        public Object getOption(int optID) throws SocketException {

            // Answers options with fixed values instead of real state: the flags read false,
            // SO_LINGER and SO_TIMEOUT read 0, and options with no fitting fixed value throw
            // SocketException.
            if (optID == java.net.SocketOptions.TCP_NODELAY ) return false;
            if (optID == java.net.SocketOptions.SO_BINDADDR ) throw new SocketException("SSHSocketImpl does not implement getOption for SO_BINDADDR");
            if (optID == java.net.SocketOptions.SO_KEEPALIVE ) return false;
            if (optID == java.net.SocketOptions.SO_REUSEADDR ) return false;
            if (optID == java.net.SocketOptions.IP_MULTICAST_IF ) throw new SocketException("SSHSocketImpl does not implement getOption for IP_MULTICAST_IF");
            if (optID == java.net.SocketOptions.IP_MULTICAST_IF2 ) throw new SocketException("SSHSocketImpl does not implement getOption for IP_MULTICAST_IF2");
            if (optID == java.net.SocketOptions.IP_MULTICAST_LOOP ) throw new SocketException("SSHSocketImpl does not implement getOption for IP_MULTICAST_LOOP");
            if (optID == java.net.SocketOptions.IP_TOS ) throw new SocketException("SSHSocketImpl does not implement getOption for IP_TOS");
            if (optID == java.net.SocketOptions.SO_LINGER ) return 0; // default
            if (optID == java.net.SocketOptions.SO_TIMEOUT ) return 0; // default
            if (optID == java.net.SocketOptions.SO_SNDBUF ) throw new SocketException("SSHSocketImpl does not implement getOption for SO_SNDBUF");
            if (optID == java.net.SocketOptions.SO_RCVBUF ) throw new SocketException("SSHSocketImpl does not implement getOption for SO_RCVBUF");
            if (optID == java.net.SocketOptions.SO_OOBINLINE ) return false; // default
            if (optID == java.net.SocketOptions.SO_BROADCAST ) return false; // default

            // other options need a specific implementation if they are ever relied on
            throw new SocketException("SSHSocketImpl does not implement getOption for "+optID);

        }

    }

}
