/*
 * Checks SSH reachability of the nodes in the experiment's manifest. It reads the manifest both as
 * a string and as an FX model, and uses BestNodeLoginFinder to pick each node's best login for the
 * logged in user. It then tries a public key login on each node in turn, inside one state. Nodes
 * with a login go to the success or the failure list, while nodes without one are in neither. The
 * state is SUCCESS only if no node failed, and the job returns copies of both lists.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.util.ProxyServiceUtil;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.BestNodeLoginFinder;

import java.io.IOException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.keyprovider.KeyPairWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests whether every node of the experiment's manifest can be logged in to over SSH (as the logged in user, at
 * the best login the manifest gives). The result lists the nodes that could and could not be reached.
 */
public class TestConnectivityJob extends AbstractJob<TestConnectivityJob.TestConnectivityJobResult> {
    private static final Logger LOG = LoggerFactory.getLogger(TestConnectivityJob.class);

    /**
     * Supplies the logged in user whose key pair is used for every login attempt.
     */
    private final GeniUserProvider geniUserProvider;
    private final JFedPreferences jFedPreferences;
    private final ProxyPreferencesManager proxyPreferencesManager;
    private final ProxyServiceUtil proxyServiceUtil;

    public TestConnectivityJob(Experiment experiment, HighLevelTaskFactory hltf, TaskThread tt, GeniUserProvider geniUserProvider,
                               JFedPreferences jFedPreferences, ProxyPreferencesManager proxyPreferencesManager, ProxyServiceUtil proxyServiceUtil) {
        super("Test connectivity to the resources of " + experiment.getName(), experiment, hltf, tt);
        this.geniUserProvider = geniUserProvider;
        this.jFedPreferences = jFedPreferences;
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.proxyServiceUtil = proxyServiceUtil;
    }

    /** The nodes that could and could not be logged in to. */
    public static class TestConnectivityJobResult {
        private final List<FXRspecNode> successfulNodes;
        private final List<FXRspecNode> failedNodes;

        /**
         * The given lists are wrapped, not copied. execute passes fresh copies, so the result does
         * not change when the job's own lists do.
         */
        public TestConnectivityJobResult(@Nonnull List<FXRspecNode> successfulNodes, @Nonnull List<FXRspecNode> failedNodes) {
            this.successfulNodes = Collections.unmodifiableList(successfulNodes);
            this.failedNodes = Collections.unmodifiableList(failedNodes);
        }

        /**
         * This is also true when no node was tested at all, for example when no node in the
         * manifest has a login service.
         */
        public boolean isAllSuccessFull() {
            return failedNodes.isEmpty();
        }

        @Nonnull
        public List<FXRspecNode> getSuccessfulNodes() {
            return successfulNodes;
        }

        @Nonnull
        public List<FXRspecNode> getFailedNodes() {
            return failedNodes;
        }
    }

    /**
     * Synchronized lists, filled by the test state and read when the result is built.
     */
    private final List<FXRspecNode> successfulNodes = Collections.synchronizedList(new ArrayList<>());
    private final List<FXRspecNode> failedNodes = Collections.synchronizedList(new ArrayList<>());

    @Override
    public TestConnectivityJobResult execute() throws Exception {
        // If there is no slice, or the slice has no manifest, the job ends with
        // IllegalStateException before any state runs.
        if (experiment.getSliceOrNull() == null || experiment.getSliceOrNull().getManifestRspec() == null)
            throw new IllegalStateException("No manifest known for experiment " + experiment.getName());
        BasicStringRspec manifest = experiment.getSliceOrNull().getManifestRspec().getStringRspec();
        // The FX model supplies the list of nodes to test, while the string form of the same
        // manifest feeds the login finder.
        FXModelRspec model = (FXModelRspec) experiment.getSliceOrNull().getManifestRspec().getModelRspec(ModelRspecType.FX);
        GeniUser user = geniUserProvider.getLoggedInGeniUser();
        // The second argument is passed as null. The feedback only forwards the finder's messages
        // to this class's logger at the matching level.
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
        State test = new State("Log in to each node") {
            @Override
            protected ExperimentTaskStatus executeState(Job<?> job) {
                for (FXRspecNode node : model.getNodes()) {
                    // The login is looked up by the node's unique id in the manifest.
                    BasicStringRspec.LoginService login = finder.findBestLogin(node.getUniqueId());
                    if (login == null)
                        continue; // nothing to log in to (e.g. a node without SSH)
                    // Each node gets a new KeyPair built from the user's public and private key. A
                    // node counts as reachable only when canLogIn reports authentication.
                    if (canLogIn(login, new KeyPair(user.getPublicKey(), user.getPrivateKey()), node))
                        successfulNodes.add(node);
                    else
                        failedNodes.add(node);
                }
                // One failed node makes the state FAILED, and skipped nodes do not count. For
                // example, 3 nodes where 2 have logins and both logins work gives SUCCESS.
                return failedNodes.isEmpty() ? ExperimentTaskStatus.SUCCESS : ExperimentTaskStatus.FAILED;
            }
        };
        setAndRunState(test);
        // Copies are passed, so the result holds a snapshot of the lists at this point.
        return new TestConnectivityJobResult(new ArrayList<>(successfulNodes), new ArrayList<>(failedNodes));
    }

    /**
     * Returns false on any IOException, such as a refused connection, a connect timeout or a
     * rejected key. The client is closed by try-with-resources on every path.
     */
    private static boolean canLogIn(BasicStringRspec.LoginService login, KeyPair keyPair, FXRspecNode node) {
        try (SSHClient ssh = new SSHClient()) {
            ssh.addHostKeyVerifier(new PromiscuousVerifier());
            // The connect timeout is in milliseconds, so 20_000 is 20 seconds. Because nodes are
            // tried one after another, 5 unreachable nodes can take about 100 seconds.
            ssh.setConnectTimeout(20_000);
            ssh.connect(login.getHostname(), login.getPort());
            ssh.authPublickey(login.getUsername(), new KeyPairWrapper(keyPair));
            // The result is the client's own authenticated flag, read after authPublickey returns.
            return ssh.isAuthenticated();
        } catch (IOException e) {
            // The failure is logged at info level with the node's client id and the login, and the
            // node is counted as unreachable.
            LOG.info("Could not log in to {} at {}: {}", node.getClientId(), login, e.getMessage());
            return false;
        }
    }
}
