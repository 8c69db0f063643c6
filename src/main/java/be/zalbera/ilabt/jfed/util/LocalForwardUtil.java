package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.known_hosts.OpenSshKnownHostsFile;

import com.hierynomus.sshj.signature.SignatureEdDSA;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.Factory;
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.signature.SignatureDSA;
import net.schmizz.sshj.signature.SignatureRSA;

import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyPairWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage SSH port forwarding. Keeps track of all forwards and closes them
 * when forwarding stops.
 */
@Singleton
public class LocalForwardUtil {
    private static final Logger LOG = LoggerFactory.getLogger(LocalForwardUtil.class);

    private final GeniUserProvider geniUserProvider;
    private final OpenSshKnownHostsFile openSshKnownHostsFile;

    @Inject
    public LocalForwardUtil(GeniUserProvider geniUserProvider, OpenSshKnownHostsFile openSshKnownHostsFile) {
        this.geniUserProvider = geniUserProvider;
        this.openSshKnownHostsFile = openSshKnownHostsFile;
    }

    /**
     * Ports are handed out in sequence from this value: the first forward gets 11111, the next
     * 11112, and so on. The counter only grows, so a port is not handed out again after its
     * forward closes.
     */
    private static final int START_FORWARD_PORT = 11111;
    /**
     * Read and incremented only inside the synchronized forwardOverSshProxy, which keeps two
     * concurrent requests from getting the same port.
     */
    private int nextForwardPort = START_FORWARD_PORT;


    /**
     * A concurrent map because listener threads remove entries outside the synchronized method.
     * Reuse is decided by ForwardKey value equality, not by identity.
     */
    private Map<ForwardKey, Forward> activeForwards = new ConcurrentHashMap<>();

    /**
     * Will forward a local port (local as seen from jFed!) to the given remote host:port over the given sshProxyInfo proxy.
     *
     * If an existing forward is found, with the same parameters, that connection will be reused. (by caching)
     *
     * NOTE: the forward will close itself if it would give an error. It will give an error if the remote side closes it.
     *
     * @return the local port (as seen from jFed) that has been set up to forward
     */
    public synchronized int forwardOverSshProxy(@Nonnull JFedConnection.SshProxyInfo sshProxyInfo, @Nonnull String remoteHostName, int remotePort) throws IOException{
        // A key built from equal proxy info, host and port finds the cached forward, so a second
        // request for the same target returns the same local port without opening a new SSH
        // session.
        ForwardKey forwardKey = new ForwardKey(sshProxyInfo, remoteHostName, remotePort);
        Forward foundForward = activeForwards.get(forwardKey);
        if (foundForward!=null) {
            LOG.debug("Found existing LocalForward: " + foundForward);
            return foundForward.getLocalPort();
        }
        // The port is taken before connecting. If connect, authentication or bind then fails, that
        // number is skipped: a failure on 11113 makes the next call use 11114.
        final int forwardPort = nextForwardPort++;

        // custom config to support RSA, DSA and EdDSA signatures
        DefaultConfig config = new DefaultConfig() {
            @Override
            protected void initSignatureFactories() {
                // Overriding initSignatureFactories replaces the whole list DefaultConfig would
                // install, so any signature algorithm not named here is unavailable to this
                // client.
                setSignatureFactories(new Factory.Named[]{
                        new SignatureRSA.Factory(),
                        new SignatureDSA.Factory(),
                        new SignatureEdDSA.Factory() });
            }
        };

        SSHClient sshClient = new SSHClient(config);

        // The verifier must be registered before connect, because SSHJ checks the server's host
        // key during the connect handshake.
        if (sshProxyInfo.getHostKey()!=null) {
            sshClient.addHostKeyVerifier(new OpenSSHKnownHostsInMemory(sshProxyInfo.getHostKey()));
        } else {
            LOG.warn("No known_hosts-line is specified for proxy host, verifying it against the user's known_hosts files");
            sshClient.loadKnownHosts();
        }

        // 10s connect timeout, 8s read timeout
        sshClient.setTimeout(8000);
        sshClient.setConnectTimeout(10000);

        LOG.debug("Connecting to "+sshProxyInfo.getHostname()+":"+sshProxyInfo.getPort()+" as user "+sshProxyInfo.getUsername()+" with timeout 10000 ms");
        sshClient.connect(sshProxyInfo.getHostname(), sshProxyInfo.getPort());
        LOG.debug("Connect done. Will now authenticate.");

        //the private key must match the public key

        try {
            // These asserts only run with assertions enabled. Without them, the values go straight
            // to authPublickey.
            assert sshProxyInfo.getUsername()!=null;
            assert sshProxyInfo.getSshKeyInfo()!=null;
            assert sshProxyInfo.getSshKeyInfo().getPrivateKey()!=null;
            assert KeyUtil.matchingKeys(sshProxyInfo.getSshKeyInfo().getPublicKey(), sshProxyInfo.getSshKeyInfo().getPrivateKey());
            sshClient.authPublickey(sshProxyInfo.getUsername(), new KeyPairWrapper(sshProxyInfo.getSshKeyInfo().getPublicKey(), sshProxyInfo.getSshKeyInfo().getPrivateKey()));
            LOG.debug("Connected and authenticated to {}:{}", sshProxyInfo.getHostname(), sshProxyInfo.getPort());
        } catch (UserAuthException e) {
            LOG.warn("Connected to {}:{}, but authentication failed", sshProxyInfo.getHostname(), sshProxyInfo.getPort());
            sshClient.close();
            // UserAuthException is a subclass of IOException in SSHJ, so this more specific catch
            // must come first. It rewraps the failure with the user and server in the message.
            throw new IOException("Failed to authenticate user \""+sshProxyInfo.getUsername()+"\" on server "+
                    sshProxyInfo.getHostname()+":"+sshProxyInfo.getPort(), e);
        } catch (IOException e) {
            // Other I/O failures during authentication also close the client before rethrowing, so
            // a failed call leaves no open session and no map entry.
            sshClient.close();
            throw e;
        }

        // Binding to the loopback address means only processes on this machine can reach the
        // forwarded port.
        LocalPortForwarder.Parameters params = new LocalPortForwarder.Parameters(
                "127.0.0.1",
                forwardPort,
                remoteHostName,
                remotePort);

        // The server socket is built here rather than by the forwarder so that SO_REUSEADDR can be
        // set; ServerSocket only honours that option when it is set before bind.
        ServerSocket ss = new ServerSocket();
        try {
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(params.getLocalHost(), params.getLocalPort()));
        } catch (IOException e) {
            // Binding fails, for example, when another process already holds the port. Both the
            // socket and the authenticated client are then closed before the exception propagates.
            ss.close();
            sshClient.close();
            throw e;
        }

        final LocalPortForwarder localPortForwarder = sshClient.newLocalPortForwarder(params, ss);

        // listen blocks until the server socket closes or fails. Both exits call
        // close(forwardKey), and the second call finds no entry, so the forward is closed only
        // once.
        final Thread listenThread = new Thread(() -> {
            try {
                localPortForwarder.listen(); // returns upon termination
            } catch (IOException e) {
                LOG.warn("Error while forwarding "+forwardKey, e);
                close(forwardKey);
                return;
            } finally {
                // TODO: we probably already removed the key and are closed... so this is probably not needed?
                LOG.warn("Closed forwarding "+forwardKey);
                close(forwardKey);
            }
        });

        final Forward forward = new Forward(
                sshProxyInfo,
                localPortForwarder,
                remoteHostName,
                remotePort,
                forwardPort,
                sshClient,
                listenThread
        );
        // The thread is started before the forward is registered. The caller gets the port number
        // only after the listener is running.
        listenThread.start();

        assert forward.getKey().equals(forwardKey);
        activeForwards.put( forwardKey, forward );
        return forwardPort;
    }

    /**
     * The entry is removed first and only the caller that receives a non-null value closes it.
     * Concurrent or repeated calls therefore close a forward at most once, and a null key does
     * nothing.
     */
    private void close(@Nullable ForwardKey forwardKey) {
        if (forwardKey==null)
            return;
        Forward foundForward = activeForwards.remove(forwardKey);
        if (foundForward!=null) {
            foundForward.close();
        }
    }

    /**
     * Close the forward. Is a NOP if it's not open.
     *
     * @param sshProxyInfo the SshProxyInfo used to create the forward
     */
    public void close(JFedConnection.SshProxyInfo sshProxyInfo,
                      String remoteHostName,
                      int remotePort) {
        // A fresh key with equal fields matches the stored one through equals and hashCode. An
        // unknown key finds nothing, so nothing is closed.
        close(new ForwardKey(sshProxyInfo, remoteHostName, remotePort));
    }

    public void close(int localPort) {
        throw new RuntimeException("Not yet implemented");
    }

    public void close() {
        // Iterates over a copy of the keys taken at this moment, so forwards added while this loop
        // runs are left open.
        Set<ForwardKey> allKeys = new HashSet<>(activeForwards.keySet());
        for (ForwardKey key : allKeys) {
            close(key);
        }
    }


    /**
     * Identity of a forward in the cache. Two requests share a forward only when
     * SshProxyInfo.equals treats their proxies as equal and the host and port match exactly.
     */
    private static class ForwardKey {
        @Nonnull
        private final JFedConnection.SshProxyInfo sshProxyInfo;
        @Nonnull
        private final String remoteHostName;
        private final int remotePort;

        public ForwardKey(@Nonnull JFedConnection.SshProxyInfo sshProxyInfo,
                          @Nonnull String remoteHostName, int remotePort) {
            this.sshProxyInfo = sshProxyInfo;
            this.remoteHostName = remoteHostName;
            this.remotePort = remotePort;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ForwardKey forward = (ForwardKey) o;

            if (remotePort != forward.remotePort) return false;
            if (!sshProxyInfo.equals(forward.sshProxyInfo)) return false;
            return remoteHostName.equals(forward.remoteHostName);
        }

        @Override
        public int hashCode() {
            // Combines the same three fields equals compares, with the usual multiplier of 31, so
            // equal keys always produce equal hashes.
            int result = sshProxyInfo.hashCode();
            result = 31 * result + remoteHostName.hashCode();
            result = 31 * result + remotePort;
            return result;
        }
    }

    /**
     * Owns the forwarder and SSH client of one tunnel. close sets both to null, so toString and
     * later close calls can see that it is shut down.
     */
    private static class Forward {

        @Nonnull
        private final JFedConnection.SshProxyInfo sshProxyInfo;
        @Nullable
        private LocalPortForwarder localPortForwarder;
        @Nullable
        private SSHClient sshClient;

        @Nonnull
        private final String remoteHostName;
        private final int remotePort;
        private final int localPort;

        @Nonnull
        private final Thread listenThread;

        public Forward(@Nonnull JFedConnection.SshProxyInfo sshProxyInfo,
                       @Nullable LocalPortForwarder localPortForwarder,
                       @Nonnull String remoteHostName, int remotePort, int localPort,
                       @Nullable SSHClient sshClient,
                       @Nonnull Thread listenThread) {
            this.sshProxyInfo = sshProxyInfo;
            this.localPortForwarder = localPortForwarder;
            this.sshClient = sshClient;
            this.remoteHostName = remoteHostName;
            this.remotePort = remotePort;
            this.localPort = localPort;
            this.listenThread = listenThread;
        }

        /**
         * Rebuilt from the same three fields the key was made from. The assert in
         * forwardOverSshProxy uses it to check that the map key and the stored forward agree.
         */
        public ForwardKey getKey() {
            return new ForwardKey(sshProxyInfo, remoteHostName, remotePort);
        }

        public int getLocalPort() {
            return localPort;
        }

        /**
         * The forwarder is closed before the client. Each finally block sets its field to null
         * even when close throws, so a repeated call does nothing. An IOException is swallowed
         * here.
         */
        public void close() {
            try {
                if (localPortForwarder!=null) {
                    try {
                        localPortForwarder.close();
                    } finally {
                        localPortForwarder = null;
                    }
                }
                if (sshClient!=null) {
                    try {
                        sshClient.close();
                    } finally {
                        sshClient = null;
                    }
                }
            } catch (IOException e) { //NOP
            }
        }

        @Override
        public String toString() {
            // Prints only whether the client is set, not the client object itself.
            return "Forward{" +
                    "sshProxyInfo=" + sshProxyInfo +
                    ", localPortForwarder=" + localPortForwarder +
                    ", sshClient=" + (sshClient!=null ? "non-null" : "null") +
                    ", remoteHostName='" + remoteHostName + '\'' +
                    ", remotePort=" + remotePort +
                    ", localPort=" + localPort +
                    '}';
        }
    }
}
