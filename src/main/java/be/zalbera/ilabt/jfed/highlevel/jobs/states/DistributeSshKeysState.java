/*
 * Sliced state that logs in over SSH to each node in the slice's manifest and installs the
 * experiment's generated key pairs there. getSlices builds, once, one slice per node for which a
 * login service is found, and caches the list. Each slice connects with the logged-in user's
 * certificate key pair and runs one shell command per key pair. With no logged-in user there are
 * no slices and the whole state reports FAILED.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.states;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SlicedState;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateSlice;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.DistributeSshKeypair;
import be.zalbera.ilabt.jfed.util.BestNodeLoginFinder;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.IOException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.net.SocketFactory;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.keyprovider.KeyPairWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the key pairs the experiment made for its DistributeSshKeypair requests on every node of the slice
 * that can be logged in to: the private key as ~/.ssh/&lt;name&gt; (and .pub), the public key added to
 * ~/.ssh/authorized_keys, so the nodes can log in to each other.
 */
public class DistributeSshKeysState extends SlicedState<DistributeSshKeysState.DistributeSshKeysStateSlice> {
    private static final Logger LOG = LoggerFactory.getLogger(DistributeSshKeysState.class);

    private final Job<?> job;
    private final Experiment experiment;
    private final GeniUserProvider geniUserProvider;
    private final ProxySocketFactoryProvider proxySocketFactoryProvider;
    private List<DistributeSshKeysStateSlice> slices;
    /**
     * Set by getSlices when no user is logged in; executeState then turns the empty run into
     * FAILED.
     */
    private boolean noLoggedInUser;

    protected DistributeSshKeysState(Job<?> job, GeniUserProvider geniUserProvider, ProxySocketFactoryProvider proxySocketFactoryProvider) {
        super("Distribute SSH keys");
        this.job = job;
        this.experiment = job.getExperiment();
        this.geniUserProvider = geniUserProvider;
        this.proxySocketFactoryProvider = proxySocketFactoryProvider;
    }

    @Override
    public synchronized Collection<DistributeSshKeysStateSlice> getSlices() {
        // Built on the first call and cached under the lock, so later changes to the key pairs or
        // the manifest neither add nor drop slices; the same list object is returned each time.
        if (slices == null) {
            slices = new ArrayList<>();
            // No key pairs, or no manifest yet, means nothing to do: the list stays empty and the
            // state's result comes from that empty run, not FAILED.
            if (experiment.getKeypairs().isEmpty() || experiment.requireSlice().getManifestRspec() == null)
                return slices;
            GeniUser user = geniUserProvider.getLoggedInGeniUser();
            if (user == null) {
                LOG.error("DistributeSshKeysStateSlice: no logged in user, cannot log in to nodes");
                noLoggedInUser = true;
                return slices;
            }
            BasicStringRspec manifest = experiment.requireSlice().getManifestRspec().getStringRspec();
            BestNodeLoginFinder finder = new BestNodeLoginFinder(manifest, null, user, new BestNodeLoginFinder.Feedback() {
                @Override
                public void info(String s) {
                    LOG.info("DistributeSshKeysStateSlice: " + s);
                }

                @Override
                public void error(String s) {
                    LOG.error("DistributeSshKeysStateSlice: " + s);
                }

                @Override
                public void debug(String s) {
                    LOG.debug("DistributeSshKeysStateSlice: " + s);
                }
            });
            for (BasicStringRspec.BasicNodeInfo node : manifest.getBasicNodeInfo()) {
                // Nodes for which the finder returns no login get no slice and are skipped; each
                // added slice logs in with the user's certificate key pair.
                BasicStringRspec.LoginService login = finder.findBestLogin(node.getUniqueId());
                if (login != null)
                    slices.add(new DistributeSshKeysStateSlice(node.getClientId(), login, new KeyPair(user.getPublicKey(), user.getPrivateKey())));
            }
        }
        return slices;
    }

    @Override
    protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, be.zalbera.ilabt.jfed.lowlevel.JFedException {
        // The slices run first through the parent; only afterwards is a missing user turned into
        // FAILED, whatever the parent returned.
        ExperimentTaskStatus res = super.executeState(job);
        return noLoggedInUser ? ExperimentTaskStatus.FAILED : res;
    }

    public class DistributeSshKeysStateSlice extends StateSlice {
        private final String nodeName;
        private final BasicStringRspec.LoginService login;
        private final KeyPair loginKeyPair;

        public DistributeSshKeysStateSlice(String nodeName, BasicStringRspec.LoginService login, KeyPair loginKeyPair) {
            // Inner class: the slice uses the outer state's job and experiment.
            super(DistributeSshKeysState.this.job);
            this.nodeName = nodeName;
            this.login = login;
            this.loginKeyPair = loginKeyPair;
        }

        @Override
        public String getName() {
            return "Distribute SSH keys to " + nodeName;
        }

        @Override
        public ExperimentTaskStatus statefulRun() throws be.zalbera.ilabt.jfed.lowlevel.JFedException, InterruptedException {
            State state = new State("Installing SSH keys on " + nodeName) {
                @Override
                protected ExperimentTaskStatus executeState(Job<?> job) {
                    return installKeys() ? ExperimentTaskStatus.SUCCESS : ExperimentTaskStatus.FAILED;
                }
            };
            // The slice's status is exactly the status of this one inner state.
            setAndRunState(state);
            return state.getStatus();
        }

        private boolean installKeys() {
            try (SSHClient ssh = new SSHClient()) {
                ssh.addHostKeyVerifier(new PromiscuousVerifier());
                // A proxy socket factory is used only when the provider returns one for this host
                // and port; otherwise the client connects in its default way.
                SocketFactory socketFactory = proxySocketFactoryProvider.createProxySocketFactory(login.getHostname(), login.getPort());
                if (socketFactory != null)
                    ssh.setSocketFactory(socketFactory);
                ssh.connect(login.getHostname(), login.getPort());
                ssh.authPublickey(login.getUsername(), new KeyPairWrapper(loginKeyPair));
                for (Map.Entry<DistributeSshKeypair, KeyPair> e : experiment.getKeypairs().entrySet()) {
                    // Key pairs with no generated value are skipped, and a DistributeSshKeypair
                    // without a name is written as id_rsa.
                    if (e.getValue() == null)
                        continue;
                    String name = e.getKey().getName() == null ? "id_rsa" : e.getKey().getName();
                    String priv = new String(KeyUtil.privateKeyToPem(e.getValue().getPrivate()));
                    String pub = KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(e.getValue().getPublic());
                    // One command per key. It creates ~/.ssh with mode 700, writes the private key
                    // as PEM with mode 600 and the public key beside it. It then appends the
                    // public key to authorized_keys only when grep finds no line exactly equal to
                    // it. A missing authorized_keys makes grep fail quietly, and the append then
                    // creates the file. The && chain stops at the first failing step.
                    String cmd = "mkdir -p ~/.ssh && chmod 700 ~/.ssh"
                            + " && printf '%s\\n' '" + priv + "' > ~/.ssh/" + name + " && chmod 600 ~/.ssh/" + name
                            + " && printf '%s\\n' '" + pub + "' > ~/.ssh/" + name + ".pub"
                            + " && (grep -qxF '" + pub + "' ~/.ssh/authorized_keys 2>/dev/null || printf '%s\\n' '" + pub + "' >> ~/.ssh/authorized_keys)";
                    try (Session session = ssh.startSession()) {
                        Session.Command c = session.exec(cmd);
                        // Waits at most 60 seconds. A command still running then has no exit
                        // status, which counts as failure just like a non-zero status. The first
                        // failing key ends installKeys, so later keys are not installed.
                        c.join(60, TimeUnit.SECONDS);
                        if (c.getExitStatus() == null || c.getExitStatus() != 0) {
                            LOG.error("Installing key {} on {} failed with exit status {}", name, nodeName, c.getExitStatus());
                            return false;
                        }
                    }
                }
                return true;
            } catch (IOException ex) {
                LOG.error("Could not distribute SSH keys to {}: {}", nodeName, ex.getMessage(), ex);
                return false;
            }
        }
    }
}
