package be.zalbera.ilabt.jfed.experimenter_gui.slice.tasks;

import be.zalbera.ilabt.jfed.connectivity_tester.ConnectivityTest;
import be.zalbera.ilabt.jfed.connectivity_tester.HostAndPortTest;
import be.zalbera.ilabt.jfed.experimenter_gui.bugreporting.BugReportDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.Experiment;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.TextFlowAlert;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.status.TaskStatusIndicator;
import be.zalbera.ilabt.jfed.util.ProxyServiceUtil;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.preferences.GuiPreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.rspec.model.LoginService;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.ssh_key_info.UserSshKeyInfo;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.HostServices;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task that tests a connection to every node assigned to it.
 */
public class AuthorityConnectivityTestTask extends ExperimentTask implements CustomDetailsView {
    private static final Logger LOG = LoggerFactory.getLogger(AuthorityConnectivityTestTask.class);

    /** how many seconds to wait between connectivity checks */
    private static final int WAIT_BETWEEN_TESTS = 10; // seconds
    /** how many retries before we assume a node is not reachable */
    private static final int MAX_TESTS = 12;

    private final SfaAuthority authority;
    private final Collection<FXRspecNode> nodesToTest;
    private final GeniUserProvider geniUserProvider;
    private final JFedPreferences jFedPreferences;
    private final ProxyPreferencesManager proxyPreferencesManager;
    private final Provider<HostServices> hostServicesProvider;
    private final BugReportDialogFactory bugReportDialogFactory;
    private final ProxyServiceUtil proxyServiceUtil;

    private int currentTestCount = 0;
    private final Map<FXRspecNode, ConnectivityTest.Status> nodesConnectivity = new HashMap<>();

    private boolean finished = false;

    /**
     *
     * @param experiment The Experiment we are experimenting on. Or am about to experiment on.
     * @param authority the authority (testbed) these nodes come from.
     * @param nodesToTest the nodes to test. Assumed not empty, assumed to be in READY sliver. All from the same authority of course.
     * @param geniUserProvider needed to test if SSH proxy settings in preferences
     * @param jFedPreferences needed to test if SSH proxy settings in preferences
     * @param proxyPreferencesManager needed to access proxy preferences
     * @param bugReportDialogFactory Used to show a BugReportDialog if the user wants (us).
     */
    AuthorityConnectivityTestTask(Experiment experiment,
                                  SfaAuthority authority,
                                  @Nonnull Collection<FXRspecNode> nodesToTest,
                                  GeniUserProvider geniUserProvider,
                                  JFedPreferences jFedPreferences,
                                  ProxyPreferencesManager proxyPreferencesManager,
                                  Provider<HostServices> hostServicesProvider,
                                  BugReportDialogFactory bugReportDialogFactory,
                                  ProxyServiceUtil proxyServiceUtil) {
        super(experiment);
        this.authority = authority;
        this.nodesToTest = nodesToTest;
        this.geniUserProvider = geniUserProvider;
        this.jFedPreferences = jFedPreferences;
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.hostServicesProvider = hostServicesProvider;
        this.bugReportDialogFactory = bugReportDialogFactory;
        this.proxyServiceUtil = proxyServiceUtil;
        updateTitle(String.format("Testing connectivity to nodes from %s.", authority.getName()));
    }

    @Override
    protected TaskStatusIndicator.Status executeTask() {
        // These asserts only run with assertions enabled. They restate the conditions
        // getNodesToTest checks before it returns any nodes.
        assert(!nodesToTest.isEmpty());

        // ensure all slivers are READY
        for (Sliver sliver : experiment.getSlice().findSlivers(authority)) {
            assert(sliver.getStatus().getGlobalStatus() == StatusDetails.SliverStatus.READY);
            assert(sliver.getManifestRspec() != null);
        }

        JFedConnection.ProxyInfo proxyInfo = null;
        // Only the "ALWAYS" setting makes the user's SSH proxy part of the test. Any other value
        // tests without it unless the node has a testbed proxy. A missing proxy in this mode fails
        // the task before any node is tried.
        if (jFedPreferences.getString(GuiPreferenceKey.PREF_SSHPROXY_USE_FOR_SSH).equals("ALWAYS")) {
            GeniUser geniUser = geniUserProvider.getLoggedInGeniUser();
            UserSshKeyInfo userSshKeyInfo = new UserSshKeyInfo(geniUser);
            List<SfaAuthority.ProxyInfo> userAuthProxyInfos = geniUser.getUserAuthority().getProxies();
            proxyInfo = proxyPreferencesManager.getSshProxySettings(userAuthProxyInfos, geniUser, userSshKeyInfo);

            if (proxyInfo == null) {
                LOG.warn("Connectivity tests to nodes on authority {} are skipped as SSH-proxy is active but proxy info was not found. (this is a jFed bug)", authority.getHrn());
                updateMessage("Skipped because proxy for SSH-connections is active but proxy info was not found. (this is a jFed bug)");
                return TaskStatusIndicator.Status.FAILED;
            }
        }

        LOG.debug("Starting nodes connectivity test for {} nodes on authority {}", nodesToTest.size(), authority.getHrn());

        // skip nodes without loginServices
        Iterator<FXRspecNode> it = nodesToTest.iterator();
        while (it.hasNext()) {
            FXRspecNode node = it.next();
            if (node.getLoginServices().isEmpty()) {
                LOG.debug("Removing node {} from test because it doesn't have any loginServices available", node.getUniqueId());
                it.remove();
            }
        }

        int successCount = 0;
        // successCount is never reset between rounds. Nodes that already succeeded are skipped, so
        // each node is counted once, and reaching nodesToTest.size() means every node answered. At
        // most MAX_TESTS rounds run, with a countdown of up to WAIT_BETWEEN_TESTS seconds between
        // them: 12 rounds give 11 waits of 10 seconds, about 110 seconds plus the time the tests
        // take.
        while (currentTestCount < MAX_TESTS) {
            LOG.trace("Starting connectivity test round {} to {}", currentTestCount + 1, authority.getHrn());

            updateMessage(String.format("Could connect to %d out of %d nodes. Testing... ", successCount, nodesToTest.size()));

            for (FXRspecNode node : nodesToTest) {
                if (nodesConnectivity.containsKey(node) && nodesConnectivity.get(node) == ConnectivityTest.Status.SUCCEEDED) {
                    /* already successfully connected => DONE */
                    continue;
                }

                ConnectivityTest.Status result = testConnectToNode(node, proxyInfo);

                if (result == ConnectivityTest.Status.SUCCEEDED) {
                    successCount++;
                    updateMessage(String.format("Could connect to %d out of %d nodes. Testing... ", successCount, nodesToTest.size()));
                    LOG.trace("Could successfully connect to node {}@{} in test round {}", node.getClientId(), authority.getHrn(), currentTestCount+1);
                } else {
                    LOG.trace("Got result {} when connecting to node {}@{} in test round {}",
                            result, node.getClientId(), authority.getHrn(), currentTestCount+1);
                }
                // Every attempt overwrites the node's entry, so the map keeps the result of the
                // last round in which the node was tried.
                nodesConnectivity.put(node, result);
            }

            updateProgress(successCount, nodesToTest.size());

            if (successCount == nodesToTest.size()) {
                /* all nodes in this authority are reachable => DONE */
                updateMessage("");
                return TaskStatusIndicator.Status.SUCCESS;
            } else {
                LOG.trace("Could connect to {} of {} nodes in round {}", successCount, nodesToTest.size(), currentTestCount+1);
                updateMessage("Could connect to " + successCount + " of " + nodesToTest.size() + " requested nodes.");
            }

            /* wait before next round */
            currentTestCount++;
            int waitLeft = WAIT_BETWEEN_TESTS;
            // The currentTestCount check skips the countdown after the last round, so FAILED is
            // returned without waiting. Each tick sleeps one second, and an interrupt ends the
            // task with FAILED, keeping the thread's interrupt flag set.
            while (currentTestCount < MAX_TESTS && waitLeft > 0) {
                /* update GUI */
                updateMessage(String.format("Could connect to %d out of %d nodes. Trying again in %d seconds... ", successCount, nodesToTest.size(), waitLeft));
                try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return TaskStatusIndicator.Status.FAILED; }
                waitLeft--;
            }
        }

        /* FAILED: we tried for MAX_TESTS times, and we failed */
        finished = true;
        return TaskStatusIndicator.Status.FAILED;
    }

    private ConnectivityTest.Status testConnectToNode(FXRspecNode node, JFedConnection.ProxyInfo proxyInfo) {
        // Only the first login service is tested, even if the node lists several. Its port must
        // parse as an int, or Integer.parseInt throws NumberFormatException.
        LoginService loginService = node.getLoginServices().get(0); //Pick first one

        LOG.trace("Going to try to connect to {} by using loginService {}:{}", node.getUniqueId(),loginService.getHostname(), loginService.getPort());

        // A testbed proxy takes precedence over the user's SSH proxy passed in. The user proxy is
        // used only when the node has no testbed proxy.
        JFedConnection.ProxyInfo testbedProxyInfo = proxyServiceUtil.findTestbedProxy(node, loginService);
        if(testbedProxyInfo != null){
            LOG.trace("Trying to make connection to {} with testbed proxy {}" , node.getUniqueId(), testbedProxyInfo);
        }

        if (proxyInfo != null && testbedProxyInfo != null) {
            // both ssh (user) and testbed proxy are equally valid, however only the testbed proxy will be used
            // during connectivity test.
            LOG.warn("jFed has proxy currently enabled. However, connectivity test will only use testbed proxy {} while trying to connect to {}!", testbedProxyInfo, node.getUniqueId());
        }

        HostAndPortTest hostAndPortTest = new HostAndPortTest(loginService.getHostname(), loginService.getPort() == null ? 22 : Integer.parseInt(loginService.getPort()),
                null, null, testbedProxyInfo == null ? proxyInfo : testbedProxyInfo);
        ConnectivityTest.ConnectivityTestResult result = hostAndPortTest.call();
        if (result.getStatus() != ConnectivityTest.Status.SUCCEEDED) {
            return result.getStatus();
        }

        /* all OK */
        return ConnectivityTest.Status.SUCCEEDED;
    }

    public Map<FXRspecNode, ConnectivityTest.Status> getNodesConnectivity() {
        return nodesConnectivity;
    }

    @Override
    @Nullable
    public EventHandler<Event> getCustomDetailsView() {
        if (!finished)
            return null;

        // Only nodes whose last result was FAILED are listed. Other non-success statuses don't
        // appear, and if none failed no details view is returned.
        List<String> failedNodes = nodesConnectivity.entrySet()
                .stream()
                .filter(entry -> entry.getValue() == ConnectivityTest.Status.FAILED)
                .map(entry -> entry.getKey().getClientId())
                .collect(Collectors.toList());

        if(failedNodes.size() > 0) {
            return event -> {
                Text introText = new Text(String.format("jFed detected that node(s) %s cannot be reached.\nYou can take the following steps to resolve the problem:\n\n", failedNodes.stream().collect(Collectors.joining(", "))));
                introText.setStyle("-fx-font-weight: bold");

                Hyperlink text1 = new Hyperlink("1. Try enabling the proxy for SSH connections\n");
                text1.setOnAction((actionEvent -> {
                    hostServicesProvider.get().showDocument("http://docs.example/documentation/advancedfeatures.html#proxy-settings");
                }));
                Hyperlink text2 = new Hyperlink("2. Check the support forum");
                text2.setOnAction((actionEvent -> {
                    hostServicesProvider.get().showDocument("http://support.example/support.html");
                }));
                Hyperlink text3 = new Hyperlink("3. Request assistance by submitting a bug report");
                text3.setOnAction((actionEvent -> {
                    bugReportDialogFactory.showDialog();
                }));
                TextFlow errorMessageTextFlow = new TextFlow(introText, text1, new Text("\n"), text2, new Text("\n"), text3);
                TextFlowAlert textFlowAlert = new TextFlowAlert(Alert.AlertType.WARNING, errorMessageTextFlow);
                textFlowAlert.setHeaderText("Experiment connectivity issues");
                textFlowAlert.setTitle("Experiment connectivity issues");
                textFlowAlert.show();
            };
        }
        return null;
    }


    @Override
    public String toString() {
        return "AuthorityConnectivityTestTask{" +
                "authority=" + authority +
                ", nodesToTest=" + nodesToTest +
                '}';
    }

    /**
     * Get a list with nodes that are at this authority.
     * Will only return nodes which have at least one loginService.
     * Returns null if a sliver on this authority is not READY or has no manifest yet, or if no nodes with
     * loginServices can be found.
     * @param slice contains the Slice with the slivers, and the Slivers with manifest (as the tests happen AFTER RSpec
     *              manifests are retrieved)
     * @param authority from which authority to select the nodes
     * @return null or a list of nodes that are at slice on authority
     */
    public static Collection<FXRspecNode> getNodesToTest(@Nonnull Slice slice,
                                                         @Nonnull SfaAuthority authority) {
        // Nodes are keyed by unique id, so a node seen in several slivers' manifests is tested
        // once. An id listed without login services in one manifest and with them in another ends
        // up only in the first map.
        Map<String,FXRspecNode> nodesOfAuthorityWithLoginService = new HashMap<>();
        Set<String> nodeIdsWithoutLoginService = new HashSet<>();

        for (Sliver sliver : slice.findSlivers(authority)) {
            // only look at this sliver if it is READY
            if (sliver.getStatus().getGlobalStatus() != StatusDetails.SliverStatus.READY) {
                if (LOG.isTraceEnabled())
                    LOG.trace("Cannot start connectivity test to {} as sliver {} is not READY", authority.getHrn(), sliver.getUrn());
                return null;
            }

            if (sliver.getManifestRspec()  == null) {
                if (LOG.isTraceEnabled())
                    LOG.trace("Cannot start connectivity test to {} as manifest is not available for sliver {}", authority.getHrn(), sliver.getUrn());
                return null;
            }

            FXModelRspec modelRspec = (FXModelRspec) sliver.getManifestRspec().getModelRspec(ModelRspecType.FX);
            assert (modelRspec != null);
            Collection<FXRspecNode> nodes = modelRspec.getNodesByAuthority(authority);
            assert (nodes != null);

            /* iterate to check for nodeId's with loginServices, and for nodeId's WITHOUT loginServices */
            for (FXRspecNode node : nodes) {
                if (!node.getLoginServices().isEmpty()) {
                    if (!nodesOfAuthorityWithLoginService.containsKey(node.getUniqueId())) {
                        /* add the FXRspecNode with loginServices */
                        nodesOfAuthorityWithLoginService.put(node.getUniqueId(), node);
                        nodeIdsWithoutLoginService.remove(node.getUniqueId());
                    }
                } else {
                    if (!nodesOfAuthorityWithLoginService.containsKey(node.getUniqueId()))
                        nodeIdsWithoutLoginService.add(node.getUniqueId());
                }
            }
        }

        /* nodesOfAuthorityWithLoginService only contains FXRspecNodes with loginServices */
        if(!nodesOfAuthorityWithLoginService.isEmpty()) {
            return nodesOfAuthorityWithLoginService.values();
        }
        else if (!nodeIdsWithoutLoginService.isEmpty()) {
            if (LOG.isTraceEnabled())
                LOG.trace("Cannot start connectivity test for authority {} as no nodes with loginServices are available", authority.getHrn());
            return null;
        }
        else {
            /* this authority is in slice, but perhaps it is responsible for the top-level sliver only */
            if (LOG.isTraceEnabled())
                LOG.trace("No connectivity test will be performed for authority {}, as it isn't responsible for any nodes", authority.getHrn());
            return null;
        }
    }
}
