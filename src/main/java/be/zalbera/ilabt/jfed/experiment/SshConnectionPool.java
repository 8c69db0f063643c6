/*
 * Manages SSH sessions to the nodes of one experiment's slice, keyed by each node's unique id. The
 * slice's manifest rspec is turned into an FX model, and every node in it gets a NodeInfo holding
 * its chosen login service, testbed proxy, SSH client and state. Connections are opened on
 * background threads, either by initAllConnection or lazily by getConnection, and authenticate
 * with any SSH agent identities plus the user's own key pair. Each node's state change recomputes
 * the four pool-wide connectable/connected flags that observers bind to.
 */
package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;
import be.zalbera.ilabt.jfed.util.ProxyServiceUtil;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.rspec.model.LoginService;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.SshProxySocketFactory;

import com.jcraft.jsch.agentproxy.AgentProxy;
import com.jcraft.jsch.agentproxy.AgentProxyException;
import com.jcraft.jsch.agentproxy.Connector;
import com.jcraft.jsch.agentproxy.ConnectorFactory;
import com.jcraft.jsch.agentproxy.Identity;
import com.jcraft.jsch.agentproxy.sshj.AuthAgent;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.collections.FXCollections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.SocketFactory;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyPairWrapper;
import net.schmizz.sshj.userauth.method.AuthMethod;
import net.schmizz.sshj.userauth.method.AuthPublickey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens SSH connections to the nodes in a Slice.
 * One SshConnectionPool only handles one Experiment.
 */
public class SshConnectionPool implements ExperimentCommand.SshConnectionProvider {
    private static final Logger LOG = LoggerFactory.getLogger(SshConnectionPool.class);

    /**
     * Stays null when no agent connector could be created; authentication then uses only the
     * user's key pair.
     */
    private final AgentProxy agentProxy;

    private final ProxySocketFactoryProvider proxySocketFactoryProvider;
    private final ProxyServiceUtil proxyServiceUtil;
    private final ProxyPreferencesManager proxyPreferencesManager;

    public enum BlockingMode {
        NON_BLOCKING,
        WAIT_FOR_SINGLE,
        /**
         * getConnection throws a RuntimeException when given this mode.
         */
        WAIT_FOR_ALL //not yet implemented
    }

    /**
     * Filled lazily by getNodeInfo and never pruned, so a node id stays here even after it leaves
     * the manifest.
     */
    private final Map<String /* node id */, NodeInfo> nodeInfoByUniqueId = new HashMap<>();
    private final Experiment experiment;
    private final ObjectProperty<FXModelRspec> modelRspecValue = new SimpleObjectProperty<>();
    // list of all node ids
    private final ReadOnlyListWrapper<String> nodeIds = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());
    // slice is readable -> all nodes are connectable
    private final BooleanProperty allConnectable = new SimpleBooleanProperty(false);
    // slice is readable + ssh connection is alive -> all nodes are connected
    private final BooleanProperty allConnected = new SimpleBooleanProperty(false);
    // at least one node is connectable
    private final BooleanProperty anyConnectable = new SimpleBooleanProperty(false);
    // at least one node is connected
    private final BooleanProperty anyConnected = new SimpleBooleanProperty(false);

    // Current ssh user
    private final GeniUser sshUser;


    /**
     * All collaborators are kept as given; agent setup failures are logged rather than thrown, so
     * construction succeeds without an SSH agent.
     */
    public SshConnectionPool(Experiment experiment, GeniUser sshUser, ProxySocketFactoryProvider proxySocketFactoryProvider, ProxyPreferencesManager proxyPreferencesManager, ProxyServiceUtil proxyServiceUtil) {
        this.experiment = experiment;
        this.sshUser = sshUser;
        this.proxySocketFactoryProvider = proxySocketFactoryProvider;
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.proxyServiceUtil = proxyServiceUtil;

        // An InvalidationListener fires again only after the value has been read; updateModel
        // reads it with get(), which keeps later manifest changes reaching it.
        modelRspecValue.addListener(observable -> updateModel());

        new ExecuteOnNotNull<Slice>(experiment.sliceProperty()) {
            @Override
            public void run() {
                // The binding depends on the slice's manifest property, so a new manifest
                // recomputes the FX model, which in turn triggers updateModel through the listener
                // above.
                SshConnectionPool.this.modelRspecValue.bind(new ObjectBinding<FXModelRspec>() {
                    {
                        // The run body relies on the slice being present at this point.
                        assert experiment.getSliceOrNull() != null;
                        bind(experiment.getSliceOrNull().manifestRspecProperty());
                    }

                    @Override
                    protected FXModelRspec computeValue() {
                        assert experiment.getSliceOrNull() != null;
                        if (experiment.getSliceOrNull().getManifestRspec() != null)
                            //noinspection unchecked
                            return (FXModelRspec) experiment.getSliceOrNull().getManifestRspec().getModelRspec(ModelRspecType.FX);
                        else
                            return null;
                    }
                });
                // Processes the manifest that may already be present, since binding alone does not
                // invoke an InvalidationListener.
                SshConnectionPool.this.updateModel();
            }
        };


        AgentProxy agentProxy = null;
        try {
            Connector agentConnector = ConnectorFactory.getDefault().createConnector();
            agentProxy = new AgentProxy(agentConnector);
        } catch (AgentProxyException ee) {
            //ignore for now
            LOG.error("Could not initialize agent connector");
        }
        this.agentProxy = agentProxy;
    }

    /**
     * Kept as a field so the same listener instance is attached to each node's state in
     * getNodeInfo.
     */
    private final InvalidationListener updateAllConnectionStateListener = observable -> {
        updateAllConnectionState();
    };

    /**
     * Starts the all-flags at true and the any-flags at false, and lets each node's state clear or
     * raise them. Example with two nodes, one CONNECTED and one CONNECTABLE: allConnectable stays
     * true, allConnected becomes false, and both any-flags become true.
     */
    private void updateAllConnectionState() {
        boolean newAllConnectable = true;
        boolean newAllConnected = true;
        boolean newAnyConnectable = false;
        boolean newAnyConnected = false;

        for (NodeInfo nodeInfo : nodeInfoByUniqueId.values()) {
            switch (nodeInfo.state.get()) {
                case NO_INFO:
                    newAllConnectable = false;
                    newAllConnected = false;
                    break;
                case CONNECTABLE:
                    newAnyConnectable = true;
                    newAllConnected = false;
                    break;
                case CONNECTING:
                    newAnyConnectable = true;
                    newAllConnected = false;
                    break;
                case CONNECTED:
                    newAnyConnectable = true;
                    newAnyConnected = true;
                    break;
                // A failed node clears allConnected but leaves allConnectable untouched and does
                // not count towards anyConnectable.
                case FAILCONNECT:
                    newAllConnected = false;
                    break;
            }
        }

        allConnectable.setValue(newAllConnectable);
        allConnected.setValue(newAllConnected);
        anyConnectable.setValue(newAnyConnectable);
        anyConnected.setValue(newAnyConnected);
    }

    private void updateModel() {
        // Nothing to do until a manifest with an FX model is available.
        if (modelRspecValue.get() == null)
            return;

        for (FXRspecNode n : modelRspecValue.get().getNodes()) {
            String nodeId = n.getUniqueId();
            NodeInfo nodeInfo = getNodeInfo(nodeId);
            // Only refreshes login information; update never starts a connection.
            nodeInfo.update(n);
        }
    }

    private void closeAll() {
        nodeInfoByUniqueId.values().forEach(NodeInfo::close);
    }


    public ReadOnlyListProperty<String> getNodeIds() {
        return nodeIds.getReadOnlyProperty();
    }

    /**
     * Creates the NodeInfo on first use, registers the shared state listener and appends the id to
     * nodeIds, so each id is added to that list once.
     */
    private NodeInfo getNodeInfo(String nodeId) {
        NodeInfo ni = nodeInfoByUniqueId.get(nodeId);
        if (ni == null) {
            ni = new NodeInfo(nodeId);
            ni.state.addListener(updateAllConnectionStateListener);
            nodeInfoByUniqueId.put(nodeId, ni);
            nodeIds.get().add(nodeId);
        }
        assert Objects.equals(ni.nodeId, nodeId);
        return ni;
    }

    /**
     * Callers can ask for ids not yet in the manifest; such a node starts in NO_INFO.
     */
    public ObservableObjectValue<NodeState> getNodeState(String nodeId) {
        return getNodeInfo(nodeId).state;
    }

    public ObservableBooleanValue isNodeConnectable(String nodeId) {
        // Every state except NO_INFO counts as connectable here, including FAILCONNECT.
        return getNodeInfo(nodeId).state.isEqualTo(NodeState.NO_INFO).not();
    }

    public ObservableBooleanValue isNodeConnected(String nodeId) {
        return getNodeInfo(nodeId).state.isEqualTo(NodeState.CONNECTED);
    }

    public ObservableBooleanValue allConnectableProperty() {
        return allConnectable;
    }

    public ObservableBooleanValue allConnectedProperty() {
        return allConnected;
    }

    public BooleanProperty anyConnectableProperty() {
        return anyConnectable;
    }

    public BooleanProperty anyConnectedProperty() {
        return anyConnected;
    }

    /**
     * get the SSHClient to given unique node id
     *
     * @param nodeId
     * @param blockingMode could block the current thread until ready, depending on this mode
     * @return null if no SSH is possible or not started yet.
     */
    @Nullable
    /** For experiment commands (timeline): the same, with the command's blocking mode. */
    @Override
    public SSHClient getConnection(@Nonnull String nodeId, @Nonnull ExperimentCommand.BlockingMode blockingMode) {
        // Maps the command's mode to this class's enum by constant name, so both enums must share
        // names or valueOf throws IllegalArgumentException.
        return getConnection(nodeId, BlockingMode.valueOf(blockingMode.name()));
    }

    public SSHClient getConnection(@Nonnull String nodeId, @Nonnull BlockingMode blockingMode) {
        NodeInfo ni = getNodeInfo(nodeId);
        // A client that has dropped its link is closed first; close resets the state to
        // CONNECTABLE (or NO_INFO), so the switch below can start a fresh connect.
        if (ni.connection != null)
            if (!ni.connection.isConnected()) {
                //connection no longer usable, close + reset
                ni.close();
            }
        switch (blockingMode) {
            case NON_BLOCKING:
                switch (ni.state.get()) {
                    case NO_INFO:
                    case FAILCONNECT:
                        return null;
                    case CONNECTABLE:
                        // Starts a background connect but does not wait; a later call returns the
                        // client once the state is CONNECTED.
                        ni.startConnect();
                        return null;
                    case CONNECTING:
                        return null;
                    case CONNECTED:
                        return ni.connection;
                    default:
                        throw new RuntimeException("unsupported case " + ni.state.get());
                }
            case WAIT_FOR_SINGLE:
                switch (ni.state.get()) {
                    case NO_INFO:
                    case FAILCONNECT:
                        return null;
                    case CONNECTABLE:
                        ni.startConnect();
                    // INTENTONALLY NO BREAK
                    case CONNECTING:
                        // Joins the connector thread. The state is set via Platform.runLater and
                        // may still read CONNECTING here, so the client itself is checked for a
                        // live, authenticated session; after a failed attempt the field still
                        // holds the closed client.
                        ni.waitForConnect();
                        SSHClient client = ni.connection;
                        return (client != null && client.isConnected() && client.isAuthenticated()) ? client : null;
                    case CONNECTED:
                        return ni.connection;
                    default:
                        throw new RuntimeException("unsupported case " + ni.state.get());
                }
            case WAIT_FOR_ALL:
                throw new RuntimeException("WAIT_FOR_ALL not yet implemented");
            default:
                throw new RuntimeException("unsupported blockingMode " + blockingMode);
        }

    }

    /**
     * when slice manifest is known, this will call startConnect on all known nodes
     * this is not done automatically!
     */
    public void initAllConnection() {
        // Reads the model without a null check, so it must run only after a manifest has produced
        // an FX model.
        for (FXRspecNode node : modelRspecValue.get().getNodes()) {
            String nodeID = node.getUniqueId();
            NodeInfo nodeInfo = getNodeInfo(nodeID);

            NodeState state = nodeInfo.state.get();
            // Starts FAILCONNECT nodes again as well as CONNECTABLE ones; startConnect itself
            // skips nodes whose connector thread is still running.
            if (!Objects.equals(state, NodeState.NO_INFO) && !Objects.equals(state, NodeState.CONNECTED)) {
                nodeInfo.startConnect();
            }
        }
    }


    public enum NodeState {
        /**
         * No Info has been received for FXRspecNode, for example because no manifest was received yet,
         * or because the manifest does not specify an SSH address.
         * <p>
         * no connect possible.
         */
        NO_INFO,
        /**
         * The ssh login of a FXRspecNode is known
         * but no connect has been attempted yet.
         * <p>
         * connect can be started
         */
        CONNECTABLE,
        /**
         * An SSH connection is being attempted.
         */
        CONNECTING,
        /**
         * An SSH connection is connected.
         */
        CONNECTED,
        /**
         * An SSH connection failed.
         */
        FAILCONNECT
    }

    /**
     * Per-node connection record. The connector thread writes connection and posts state changes
     * to the JavaFX thread, while getConnection and close read and reset them.
     */
    private class NodeInfo {
        final String nodeId;
        SSHClient connection;
        Thread connectionCreatorThread;
        final ObjectProperty<NodeState> state = new SimpleObjectProperty<>(NodeState.NO_INFO);
        private LoginService loginService;
        private JFedConnection.SshProxyInfo proxyService;

        private NodeInfo(String nodeId) {
            this.nodeId = nodeId;
        }

        /**
         * when a login is known and the state is NO_INFO, this will change state to CONNECTABLE;
         * when no login is known, any active connection is closed and the state becomes NO_INFO
         * <p>
         * nodeInfo does not try to connect automatically after calling update
         * this needs to be done explicitly with nodeInfo.startConnect
         *
         * @param rspecNode node info about login to accept
         */
        public void update(FXRspecNode rspecNode) {
            List<LoginService> loginServices = rspecNode.getLoginServices();
            // When the list is empty the old login and proxy are cleared; when chooseLoginService
            // rejects the entries the old proxy is kept, but loginService becomes null.
            if (!loginServices.isEmpty()) {
                loginService = chooseLoginService(rspecNode.getLoginServices());
                if (loginService != null) {
                    proxyService = proxyServiceUtil.findTestbedProxy(rspecNode, loginService);
                }
            } else {
                loginService = null;
                proxyService = null;
            }

            if (loginService == null) {
                // Without a usable login any open client is closed and the node drops back to
                // NO_INFO.
                close();
                state.setValue(NodeState.NO_INFO);
            } else if (Objects.equals(state.get(), NodeState.NO_INFO)) {
                state.set(NodeState.CONNECTABLE);
            }
        }

        /**
         * Close errors are ignored because the client is discarded anyway; the state afterwards
         * depends only on whether a login service is known.
         */
        public void close() {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    //nothing to do;
                }
                connection = null;
            }
            if (loginService != null) {
                state.set(NodeState.CONNECTABLE);
            } else {
                state.setValue(NodeState.NO_INFO);
            }
        }

        public void startConnect() {
            // Both guards prevent starting a second connector thread for a node with no login or
            // one that is still connecting.
            if (state.get() == NodeState.NO_INFO) return;
            if (connectionCreatorThread != null && connectionCreatorThread.isAlive()) return;
            connectionCreatorThread = new Thread(this::blockingConnect, "ConnectionThread#" + nodeId);
            connectionCreatorThread.start();
        }

        public void waitForConnect() {
            if (connectionCreatorThread != null) {
                try {
                    connectionCreatorThread.join();
                    // The reference is cleared only after a completed join; on interruption it is
                    // kept and the thread's interrupt flag is restored.
                    connectionCreatorThread = null;
                } catch (InterruptedException e) {
                    LOG.debug("connectionCreatorThread.join() interrupted", e);
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Makes at most two attempts: attemptCount starts at 1 and the loop runs while it is below
         * 3. Each attempt builds a fresh client, picks a socket factory, connects, authenticates
         * and enables keep-alive, then returns the last client, which after a failure has been
         * closed.
         */
        public SSHClient blockingConnect() {
            int attemptCount = 1;
            boolean success = false;
            safeSetState(NodeState.CONNECTING);
            while (attemptCount < 3 && !success) {
                this.connection = new SSHClient();
                // Socket read timeout of 8 seconds and connect timeout of 10 seconds.
                this.connection.setTimeout(8000); //(milliseconds)
                this.connection.setConnectTimeout(10000); //(milliseconds)
                this.connection.addHostKeyVerifier(new PromiscuousVerifier());
                try {
                    SshKeyInfo sshKeyInfo = SshKeyInfoFactory.createGeniUserSshKeyInfo(sshUser);
                    assert (sshUser.getUserAuthorityServerId() != null);

                    LOG.debug("Creating SSH connection to " + loginService.getHostname() + ":" + loginService.getIntPort());

                    // The host and port are passed only when there is no testbed proxy; with a
                    // testbed proxy both are null and the result is wrapped below.
                    SocketFactory socketFactory = proxySocketFactoryProvider.createProxySocketFactoryForSsh(proxyService != null ? null : loginService.getHostname(), proxyService != null ? null : loginService.getIntPort());

                    if (socketFactory != null) {
                        LOG.debug("Using user-authority proxy for  SSH connection");
                    }

                    if (proxyService != null) {
                        LOG.info("Wrapping SSH connection into proxy defined by testbed: {}", proxyService);
                        // With DNS over proxy required, the login host and port are fixed as the
                        // target inside the wrapping factory.
                        if (proxyPreferencesManager.isDnsOverProxyRequiredForSsh()) {
                            socketFactory = SshProxySocketFactory.createWithForcedTarget(proxyService, socketFactory, loginService.getHostname(), loginService.getIntPort());
                        } else {
                            socketFactory = SshProxySocketFactory.create(proxyService, socketFactory);
                        }
                    }

                    if (socketFactory != null) {
                        connection.setSocketFactory(socketFactory);
                    }

                    try {
                        this.connection.connect(loginService.getHostname(), loginService.getIntPort());
                        LOG.debug("Connected to server.");
                    } catch (IOException ex) {
                        LOG.debug("Connection to server seems to have failed.");
                        throw ex;
                    }

                    List<AuthMethod> authMethods = new ArrayList<>();

                    // sshj tries these methods in list order, so agent identities are offered
                    // before the user's own key pair.
                    if (agentProxy != null)
                        authMethods.addAll(getAuthMethods(agentProxy));
                    KeyPairWrapper keypair = new KeyPairWrapper(sshKeyInfo.getPublicKey(), sshKeyInfo.getPrivateKey());
                    authMethods.add(new AuthPublickey(keypair));
                    try {
                        this.connection.auth(loginService.getUsername(), authMethods);
                    } catch (UserAuthException ex) {
                        LOG.warn("Could not authenticate connection for FXRspecNode: {}, for username {}", nodeId, loginService.getUsername(), ex);
                        throw ex;
                    }
                    // Keep-alive interval of 30 seconds keeps an idle session open.
                    this.connection.getConnection().getKeepAlive().setKeepAliveInterval(30);
                    success = true;
                    safeSetState(NodeState.CONNECTED);
                } catch (AssertionError ae) {
                    LOG.error("Could not setup a connection to node {} due to AssertionError", nodeId, ae);
                    safeSetState(NodeState.FAILCONNECT);
                    break;
                } catch (Exception e) {
                    try {
                        this.connection.close();
                    } catch (IOException ce) {
                        //nothing to do;
                    }
                    attemptCount++;
                    // Only a socket timeout is retried. Example: first attempt times out,
                    // attemptCount becomes 2, which is below 3, so it sleeps 100 ms and loops; a
                    // second timeout makes it 3 and the node goes to FAILCONNECT.
                    if (attemptCount < 3 && e instanceof SocketTimeoutException) {
                        //will retry
                        //slight delay before retry
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ie) {
                            LOG.debug("InterruptedException while waiting for next connect attempt. Will cancel connecting.", ie);
                            safeSetState(NodeState.FAILCONNECT);
                            // Interruption during the retry delay abandons connecting and returns
                            // null instead of the closed client.
                            return null;
                        }
                        LOG.info("Connection for FXRspecNode " + nodeId + " gave a SocketTimeoutException. Retrying once more..");
                    } else {
                        LOG.error("Could not setup a connection to node {}", nodeId, e);
                        safeSetState(NodeState.FAILCONNECT);
                    }
                }

            }

            return connection;
        }

        public void safeSetState(NodeState newState) {
            // Posts the change to the JavaFX application thread so bound UI properties and
            // listeners update there; the new state is visible only after that thread runs it.
            Platform.runLater(() -> state.setValue(newState));
        }
    }

    @Nullable
    private LoginService chooseLoginService(@Nullable List<LoginService> loginServices) {
        if ((loginServices == null) || loginServices.isEmpty()) return null;
        LoginService chosenLoginService = loginServices.get(0);
        for (int i = 1; i < loginServices.size(); i++) {
            LoginService otherLoginService = loginServices.get(i);
            if (Objects.equals(otherLoginService.getUsername(), sshUser.getUserUrn().getEncodedResourceName())) {
                chosenLoginService = otherLoginService;
            }
        }
        if ((chosenLoginService == null)
                || (chosenLoginService.getHostname() == null)
                || (chosenLoginService.getIntPort() <= 0)) {
            LOG.error(" invalid chosenLoginService skipped: " + chosenLoginService);
            return null;
        }
        return chosenLoginService;
    }


    /**
     * Wraps each identity the agent reports as a separate agent-backed auth method; any agent
     * error propagates to blockingConnect, where it ends the attempt.
     */
    private static List<AuthMethod> getAuthMethods(AgentProxy agent) throws Exception {
        Identity[] identities = agent.getIdentities();
        List<AuthMethod> result = new ArrayList<>();
        for (Identity identity : identities) {
            result.add(new AuthAgent(agent, identity));
        }
        return result;
    }

}
