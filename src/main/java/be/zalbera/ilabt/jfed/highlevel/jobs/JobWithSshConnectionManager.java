/*
 * Opens SSH sessions to the nodes of the experiment and keeps one per node in a map keyed by the
 * node's unique id, so the states run by a job reuse the same logged-in client. getSSHClient
 * returns the stored client, or calls setupNewSSHClient when there is none or it has lost its
 * connection or authentication. setupNewSSHClient finds the login for the logged-in user in the
 * slice's manifest and connects, through a proxy socket factory when one is given. The map methods
 * synchronize on the job, so parallel branches can share it, and clients stay open until closeSSH
 * or closeAllSshConnections.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.util.BestNodeLoginFinder;

import java.io.IOException;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.SocketFactory;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.keyprovider.KeyPairWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job that logs in to the nodes of the experiment over SSH (as the logged in user, with its key, at the best
 * login the manifest gives, through the testbed's proxy when needed). Connections are opened once per node and
 * shared by the job's states until {@link #closeAllSshConnections()}.
 */
public abstract class JobWithSshConnectionManager<V> extends AbstractJob<V> {
    private static final Logger LOG = LoggerFactory.getLogger(JobWithSshConnectionManager.class);

    protected final JobStateFactory jobStateFactory;
    protected final ProxySocketFactoryProvider proxySocketFactoryProvider;
    protected final GeniUserProvider geniUserProvider;
    /**
     * Keyed by RspecNode.getUniqueId(), not the client id, and only touched inside the
     * synchronized methods, which keep at most one client per node.
     */
    private final Map<String, SSHClient> connections = new HashMap<>();

    public JobWithSshConnectionManager(String name, Experiment experiment, HighLevelTaskFactory hltf, TaskThread tt,
                                       JobStateFactory jobStateFactory, ProxySocketFactoryProvider proxySocketFactoryProvider,
                                       GeniUserProvider geniUserProvider) {
        super(name, experiment, hltf, tt);
        this.jobStateFactory = jobStateFactory;
        this.proxySocketFactoryProvider = proxySocketFactoryProvider;
        this.geniUserProvider = geniUserProvider;
    }

    /** Failure to reach or log in to a node. */
    public static class SshException extends Exception {
        public SshException(String message) {
            super(message);
        }

        public SshException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Failure while making a new connection. */
    public static class SshSetupException extends SshException {
        public SshSetupException(String message) {
            super(message);
        }

        public SshSetupException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Runs a state that uses the job's SSH connections (the same as any state: they are shared). */
    protected void setAndRunSshUsingState(State state) throws InterruptedException, JFedException {
        // Adds nothing to setAndRunState: connections the state opens stay in the shared map after
        // it ends and are not closed here.
        setAndRunState(state);
    }

    /** Opens a new connection to the node, logged in; the caller closes it. */
    @Nonnull
    public SSHClient setupNewSSHClient(@Nonnull RspecNode node) throws SshSetupException {
        // Both the slice and its manifest must be known before a login can be found; if either is
        // missing this fails before any client is made.
        if (experiment.getSliceOrNull() == null || experiment.getSliceOrNull().getManifestRspec() == null)
            throw new SshSetupException("No manifest known for " + node.getClientId());
        GeniUser user = geniUserProvider.getLoggedInGeniUser();
        BasicStringRspec manifest = experiment.getSliceOrNull().getManifestRspec().getStringRspec();
        BestNodeLoginFinder finder = new BestNodeLoginFinder(manifest, null, user, new BestNodeLoginFinder.Feedback() {
            @Override
            public void info(String s) {
                LOG.info(s);
            }

            @Override
            public void error(String s) {
                LOG.error(s);
            }

            @Override
            public void debug(String s) {
                LOG.debug(s);
            }
        });
        // Looked up by the node's unique id in the manifest; null means the manifest gives no
        // usable login, which fails without opening a socket.
        BasicStringRspec.LoginService login = finder.findBestLogin(node.getUniqueId());
        if (login == null)
            throw new SshSetupException("The manifest gives no SSH login for " + node.getClientId());
        SSHClient ssh = new SSHClient();
        ssh.addHostKeyVerifier(new PromiscuousVerifier());
        try {
            // A null factory leaves the client's default socket factory, so it connects straight
            // to the login host and port.
            SocketFactory socketFactory = proxySocketFactoryProvider.createProxySocketFactory(login.getHostname(), login.getPort());
            if (socketFactory != null)
                ssh.setSocketFactory(socketFactory);
            ssh.connect(login.getHostname(), login.getPort());
            // Authenticates with the logged-in user's own key pair under the username the manifest
            // gives.
            ssh.authPublickey(login.getUsername(), new KeyPairWrapper(new KeyPair(user.getPublicKey(), user.getPrivateKey())));
            return ssh;
        } catch (IOException e) {
            // The partly set up client is closed before rethrowing so its socket is released; a
            // failure while closing is ignored so that the original error is the one reported.
            try {
                ssh.close();
            } catch (IOException ignored) {
            }
            throw new SshSetupException("Could not log in to " + node.getClientId() + " at " + login + ": " + e.getMessage(), e);
        }
    }

    /** The shared connection to the node, opened (or reopened) when needed. owner: who asks (for logging). */
    @Nonnull
    public synchronized SSHClient getSSHClient(@Nonnull RspecNode node, @Nullable Object owner) throws SshException {
        SSHClient ssh = connections.get(node.getUniqueId());
        // A cached client is reused only while it is both connected and authenticated, so a
        // dropped session is reopened on the next call.
        if (ssh == null || !ssh.isConnected() || !ssh.isAuthenticated()) {
            LOG.debug("Opening SSH connection to {} for {}", node.getClientId(), owner);
            // This runs while holding the job's lock, so a slow login holds back every other
            // caller of these methods; if it throws, the old entry stays in the map and the next
            // call tries again.
            ssh = setupNewSSHClient(node);
            connections.put(node.getUniqueId(), ssh);
        }
        return ssh;
    }

    public synchronized void closeSSH(@Nonnull RspecNode node) {
        // Removed before closing, so the entry is gone even when close fails; a node with no entry
        // does nothing.
        SSHClient ssh = connections.remove(node.getUniqueId());
        if (ssh != null) {
            try {
                ssh.close();
            } catch (IOException e) {
                LOG.debug("Closing SSH connection to {}: {}", node.getClientId(), e.getMessage());
            }
        }
    }

    public synchronized void closeAllSshConnections() {
        for (SSHClient ssh : connections.values()) {
            try {
                ssh.close();
            } catch (IOException e) {
                LOG.debug("Closing SSH connection: {}", e.getMessage());
            }
        }
        // Cleared only after the loop, so every client gets a close attempt first; close errors
        // are only logged at debug.
        connections.clear();
    }
}
