/*
 * Tests the links from each SFA part's own nodes to their link peers and records the nodes whose
 * tests did not fully succeed. execute runs one sliced state with one slice per SFA part. Each
 * slice first runs FindTestableResourcesState, which gathers from the slivers' manifests the nodes
 * of the part's authority that have a login service. It then runs TestLinksOfExperimentPartState,
 * which builds a LinkTestReport for every IP-addressed peer on each shared link. A non-SUCCESS
 * report makes the part FAILED and adds its source node to the job's shared failedNodes list; the
 * job returns true only if the whole sliced state ends in SUCCESS.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.jobs;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.AbstractJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.ExperimentPartStateSlice;
import be.zalbera.ilabt.jfed.highlevel.jobs.Job;
import be.zalbera.ilabt.jfed.highlevel.jobs.SlicedState;
import be.zalbera.ilabt.jfed.highlevel.jobs.State;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.rspec.model.LoginService;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.util.ProxyServiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job that tests the links between existing resources in the SFA experiment parts of an experiment.
 * <p>
 * For each SFA experiment part, the nodes managed by the authority of that part that have a loginService are
 * determined from the manifests of its READY slivers. Then, for each of these nodes, a link test report is made
 * for every other node reachable over a shared link with an IP address.
 * Nodes with failed link tests are collected in the job.
 */
@SuppressWarnings({"SimplifiableIfStatement", "WeakerAccess"})
public class TestLinksJob extends AbstractJob<Boolean> {

    private static final Logger LOG = LoggerFactory.getLogger(TestLinksJob.class);

    // The user provider, preferences and proxy manager are only used to work out SSH proxy
    // settings. proxyServiceUtil is only used to look up a testbed proxy per node. Both uses are
    // in TestLinksOfExperimentPartState.
    private final GeniUserProvider geniUserProvider;
    private final JFedPreferences jFedPreferences;
    private final ProxyPreferencesManager proxyPreferencesManager;
    private final ProxyServiceUtil proxyServiceUtil;
    // Shared by every slice of the job, and the synchronized wrapper makes each slice's addAll a
    // single locked step. It is never cleared here, so it gathers failed source nodes from all
    // parts, and a node can appear more than once if it fails in several parts.
    private final List<FXRspecNode> failedNodes = Collections.synchronizedList(new ArrayList<>());


    // Package-private; the job title given to the superclass is fixed, and the experiment, task
    // factory and task thread are passed on unchanged.
    TestLinksJob(Experiment experiment, HighLevelTaskFactory hltf, TaskThread tt, GeniUserProvider geniUserProvider, JFedPreferences jFedPreferences, ProxyPreferencesManager proxyPreferencesManager, ProxyServiceUtil proxyServiceUtil) {
        super("Test connectivity to resources", experiment, hltf, tt);
        this.geniUserProvider = geniUserProvider;
        this.jFedPreferences = jFedPreferences;
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.proxyServiceUtil = proxyServiceUtil;
    }

    @Override
    public Boolean execute() throws Exception {
        LOG.trace("Starting connectivity tests to existing resources in experiment {}", experiment.getName());

        final TestLinksExperimentPartsState tcs = new TestLinksExperimentPartsState();
        setAndRunState(tcs);

        return tcs.getStatus()==ExperimentTaskStatus.SUCCESS;
    }

    public class TestLinksExperimentPartsState extends SlicedState<TestLinksExperimentPartStateSlice> {

        private final List<TestLinksExperimentPartStateSlice> slices;

        protected TestLinksExperimentPartsState() {
            super("Test connectivity to experiment parts");
            // Slices are fixed when the state is constructed, and only parts that are
            // SfaExperimentPart instances get one, so an experiment without SFA parts yields no
            // slices at all.
            slices=experiment.getPartsStream()
                    .filter(part -> part instanceof SfaExperimentPart )
                    .map(part -> new TestLinksExperimentPartStateSlice(part))
                    .collect(Collectors.toList());
        }

        @Override
        public Collection<TestLinksExperimentPartStateSlice> getSlices() {
            return slices;
        }

        /**
         * Returns the job's live shared list rather than a copy, so its content grows as slices
         * finish.
         */
        public List<FXRspecNode> getFailedNodes() {
            return TestLinksJob.this.failedNodes;
        }
    }

    public class TestLinksExperimentPartStateSlice extends ExperimentPartStateSlice {

        private TestLinksExperimentPartStateSlice(ExperimentPart experimentPart) {
            super(TestLinksJob.this, experimentPart);
        }

        public String getName() {
            // The slice name embeds the part's name, so slices of different parts can be told
            // apart.
            return "Testing connectivity to resources in "+experimentPart.getName();
        }

        /**
         * Runs two states in a fixed order: discovery first, because the link test needs the
         * discovered nodes and asserts there is at least one.
         */
        public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
            // first find all nodes in this part that we can test
            final FindTestableResourcesState findTestableResourcesState = new FindTestableResourcesState(experimentPart);
            setAndRunState(findTestableResourcesState);
            // The status test must come first, because the early WARNING returns of
            // FindTestableResourcesState leave nodesToTest null and calling isEmpty on it would
            // throw. A part that cannot be tested, or has no testable nodes, still counts as
            // SUCCESS for this slice.
            if (findTestableResourcesState.getStatus() != ExperimentTaskStatus.SUCCESS || findTestableResourcesState.getNodesToTest().isEmpty()) {
                LOG.debug("Skipping: no testable resources found");
                return ExperimentTaskStatus.SUCCESS; // nothing to test, only log output
            }

            // found some nodes on that authority...
            final TestLinksOfExperimentPartState tcs = new TestLinksOfExperimentPartState(experimentPart, findTestableResourcesState.getNodesToTest());
            setAndRunState(tcs);

            // Only the source side of each non-SUCCESS report counts as failed. Reports from the
            // same source share its client id, and the merge function keeps the first node, so
            // each failing node is added once per part. For example, node A with one
            // PARTIAL_FAILURE and one FAILURE report yields a single entry for A.
            Map<String,FXRspecNode> failedNodesByClientId= tcs.linkReports.stream()
                    .filter(c -> c.getSummary() != LinkTestResult.SUCCESS)
                    .map(LinkTestReport::getFrom)
                    .collect(Collectors.toMap(FXRspecNode::getClientId, Function.identity(), (first, second) -> first));
            // add all failed nodes to list in job
            TestLinksJob.this.failedNodes.addAll(failedNodesByClientId.values());

            // The slice ends with the link state's status: FAILED if any report is not SUCCESS, or
            // if SSH proxy settings were required but could not be found.
            return tcs.getStatus();
        }
    }

    public class FindTestableResourcesState extends State {
        private final ExperimentPart experimentPart;

        /**
         * Stays null until executeState assigns it. The early WARNING returns for a non-READY
         * sliver or a missing manifest leave it null, which is why callers must check the status
         * first.
         */
        private Collection<FXRspecNode> nodesToTest = null;

        private FindTestableResourcesState(ExperimentPart experimentPart) {
            super(String.format("Determining testable resources on %s", experimentPart.getName()));
            this.experimentPart = experimentPart;
        }

        @Nonnull
        protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
            // Keyed by unique id so that a node appearing in the manifests of several slivers is
            // kept once. The id set only decides which trace message is written when nothing
            // testable is found.
            Map<String,FXRspecNode> nodesOfAuthorityWithLoginService = new HashMap<>();
            Set<String> nodeIdsWithoutLoginService = new HashSet<>();

            // Parts of other kinds get an empty node list and WARNING, which the slice treats as
            // nothing to test.
            if (! (experimentPart instanceof SfaExperimentPart)) {
                LOG.debug("Currently no support for connectivity testing of {}",experimentPart.getClass().getName());
                nodesToTest = Collections.emptyList();
                return ExperimentTaskStatus.WARNING;
            }
            // SFA experimentPart below
            SfaExperimentPart sfaExperimentPart = (SfaExperimentPart) experimentPart;

            assert sfaExperimentPart.getSlivers() != null;

            // check the slivers in that part, look for nodes that are managed by the authority of that part, and that have a login-service
            for (Sliver sliver : sfaExperimentPart.getSlivers()) {
                // Fake and virtual slivers are skipped before the status check, so they never
                // block testing and their manifests are not read.
                if (sliver.isFake()) {
                    // skip fake slivers
                    continue;
                }
                if (sliver.isVirtual()) {
                    continue;
                }
                // A single remaining sliver that is not READY, or that lacks a manifest, makes the
                // whole part untestable. The method returns WARNING at once and discards nodes
                // already gathered from earlier slivers.
                if (sliver.getStatus().getGlobalStatus() != StatusDetails.SliverStatus.READY) {
                    // if slivers are in some weird state, we can't let this part up for testing
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Cannot start connectivity test to {} as sliver {} is not READY", experimentPart.getName(), sliver.getUrn());
                    }
                    return ExperimentTaskStatus.WARNING;
                }
                if (sliver.getManifestRspec() == null) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Cannot start connectivity test to {} as manifest is not available for sliver {}", experimentPart.getName(), sliver.getUrn());
                    }
                    return ExperimentTaskStatus.WARNING; // just skip current authority
                }
                // The FX model supplies the FXRspecNode objects whose interfaces and links the
                // link test later walks.
                FXModelRspec modelRspec = (FXModelRspec) sliver.getManifestRspec().getModelRspec(ModelRspecType.FX);
                assert modelRspec != null;

                //find all nodes managed by the authority in the part being expanded:
                Collection<FXRspecNode> nodes = modelRspec.getNodesByAuthority(sfaExperimentPart.getConnectSfaAuthority());
                assert  (nodes != null);
                for (FXRspecNode node : nodes) {
                    // For nodes with the same unique id, the first one that has a login service
                    // wins and is never replaced. An id stays in the no-login set only while no
                    // such node has been seen, and it is removed once one is. For example,
                    // manifests listing X without, then X with, then X with again keep the second
                    // X.
                    if (node.getLoginServices().isEmpty()) {
                        // node without loginservice: not usable for connectivity tests,
                        // just do not register it as can't test
                        if (!nodesOfAuthorityWithLoginService.containsKey(node.getUniqueId())) {
                            nodeIdsWithoutLoginService.add(node.getUniqueId()); // may not be added if we encounter another incarnation of same node with loginService
                        }
                    } else {
                        // has loginService!
                        if (!nodesOfAuthorityWithLoginService.containsKey(node.getUniqueId())) {
                            // if a previous node (with same uniqueId) was added, keep that one!
                            nodesOfAuthorityWithLoginService.put(node.getUniqueId(), node);
                            nodeIdsWithoutLoginService.remove(node.getUniqueId()); // remove no-loginService node that we previously encountered
                        }
                    }
                }
            }

            // Both fallbacks give an empty list and SUCCESS, so the slice skips the link test.
            // They differ only in the trace message: either the authority had nodes but none with
            // a login service, or it had no nodes at all.
            if (!nodesOfAuthorityWithLoginService.isEmpty()) {
                // This is a live values view of the map, not a copy, so removing through its
                // iterator later also removes the entry from the map.
                this.nodesToTest = nodesOfAuthorityWithLoginService.values();
            } else if (!nodeIdsWithoutLoginService.isEmpty()){
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Cannot start connectivity test for authority {} as no nodes with loginServices are available", experimentPart.getName());
                }
                this.nodesToTest = Collections.emptyList();
            }else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("No connectivity test will be performed for authority {}, as it isn't responsible for any nodes", experimentPart.getName());
                }
                this.nodesToTest = Collections.emptyList();
            }

            return ExperimentTaskStatus.SUCCESS;
        }

        public Collection<FXRspecNode> getNodesToTest() {
            return nodesToTest;
        }
    }

    public enum LinkTestResult{
        SUCCESS, // everything ok
        PARTIAL_FAILURE, // better than total failure
        FAILURE; // complete failure

        /**
         * Orders the results strictly as SUCCESS, then PARTIAL_FAILURE, then FAILURE. Equal values
         * are never worse than each other, so FAILURE.isWorseThan(FAILURE) is false, which lets
         * worst() keep the earliest of equally bad reports.
         */
        boolean isWorseThan(@Nonnull LinkTestResult other) {
            // keep this implementation right, so order of enum doesn't matter...
            switch (this) {
                case SUCCESS:
                    return false; // nothing can be worse than success
                case PARTIAL_FAILURE:
                    return other == SUCCESS;
                case FAILURE:
                    return other != FAILURE; // everything is better than a complete failure...
                default:
                    throw new RuntimeException("Unhandled LinkTestResult" + other);
            }
        }
    }

    // Result of testing one node towards one peer. The four checks and the summary are computed
    // once in the constructor from the measured values and never change afterwards.
    public static class LinkTestReport {
        @Nonnull
        private final FXRspecNode from;
        @Nonnull
        private final FXRspecNode to;

        private final LinkTestResult summary;

        /**
         * Nominal link speed in Mbit/s. It selects the throughput threshold and must match the
         * configured speed setting exactly.
         */
        private final int expectedLinkSpeed_mbps;

        private final boolean connectivityOk;
        private final boolean linkSpeedSettingOk;
        private final boolean throughputOk;
        private final boolean lossOk;

        private final int actualLinkSpeedSetting_mbps;
        private final double actualThroughput_mbps;
        private final double actualLoss_percent;

        public LinkTestReport(@Nonnull FXRspecNode from, @Nonnull FXRspecNode to, int expectedLinkSpeed_mbps, boolean connectivityOk, double actualThroughput_mbps, int actualLinkSpeedSetting_mbps, double actualLoss_percent) {
            this.from = from;
            this.to = to;
            this.expectedLinkSpeed_mbps = expectedLinkSpeed_mbps;
            this.connectivityOk = connectivityOk;
            this.actualThroughput_mbps = actualThroughput_mbps;
            this.actualLinkSpeedSetting_mbps = actualLinkSpeedSetting_mbps;
            this.actualLoss_percent = actualLoss_percent;


            // The configured speed must equal the expected speed exactly. Loss passes only up to
            // 0.001 percent, so 0.002 percent already fails.
            this.linkSpeedSettingOk = actualLinkSpeedSetting_mbps == expectedLinkSpeed_mbps;
            this.lossOk = actualLoss_percent <= 0.001;
            // Throughput must strictly exceed 20% of 10, 100 or 1000 Mbit/s, so 200.0 on a 1000
            // link fails and 200.1 passes. Any other expected speed needs more than 10%: 40 needs
            // over 4.0, and an expected 0 accepts any positive throughput.
            if (expectedLinkSpeed_mbps == 10) {
                this.throughputOk = actualThroughput_mbps > 2.0; // verry bad link
            } else if (expectedLinkSpeed_mbps == 100) {
                this.throughputOk = actualThroughput_mbps > 20.0; // 20% ...
            } else if (expectedLinkSpeed_mbps == 1000) {
                this.throughputOk = actualThroughput_mbps > 200.0; // verry bad gbit link
            } else {
                // some non-standard value... just check it's 10%...
                this.throughputOk = actualThroughput_mbps > expectedLinkSpeed_mbps / 10.0;
            }

            // SUCCESS needs all four checks. Otherwise a passing connectivity, throughput or loss
            // check gives PARTIAL_FAILURE, but a correct speed setting alone does not. For
            // example, expected 1000 with setting 100, connectivity, throughput 300 and loss 0 is
            // PARTIAL_FAILURE; no connectivity with throughput 50 and loss 5 is FAILURE even with
            // setting 1000.
            LinkTestResult summary = LinkTestResult.FAILURE;
            if (connectivityOk && linkSpeedSettingOk && throughputOk && lossOk) {
                summary = LinkTestResult.SUCCESS;
            } else if (connectivityOk || throughputOk || lossOk) {
                // some connectivity or good impression that link is fine --> at least partial failure
                summary = LinkTestResult.PARTIAL_FAILURE;
            }

            this.summary = summary;
        }

        @Nonnull
        public FXRspecNode getFrom() {
            return from;
        }

        @Nonnull
        public FXRspecNode getTo() {
            return to;
        }

        public LinkTestResult getSummary() {
            return summary;
        }

        public int getExpectedLinkSpeed_mbps() {
            return expectedLinkSpeed_mbps;
        }

        public boolean isConnectivityOk() {
            return connectivityOk;
        }

        public boolean isLinkSpeedSettingOk() {
            return linkSpeedSettingOk;
        }

        public boolean isThroughputOk() {
            return throughputOk;
        }

        public boolean isLossOk() {
            return lossOk;
        }

        public int getActualLinkSpeedSetting_mbps() {
            return actualLinkSpeedSetting_mbps;
        }

        public double getActualThroughput_mbps() {
            return actualThroughput_mbps;
        }

        public double getActualLoss_percent() {
            return actualLoss_percent;
        }

        /**
         * returns the test done that went worst
         * @return null if the collection is empty, or worst report in it
         */
        @Nullable
        public static LinkTestReport worst(@Nonnull Collection<LinkTestReport> reports) {
            // Starts from the first element, which is compared with itself on the first pass
            // without effect. A later report replaces it only if strictly worse, so ties keep the
            // earliest report.
            if (reports.isEmpty()) {
                return null;
            }
            LinkTestReport res = reports.iterator().next();
            for (LinkTestReport cur : reports) {
                if (cur.summary.isWorseThan(res.summary)) {
                    res = cur;
                }
            }
            return res;
        }
    }

    public class TestLinksOfExperimentPartState extends State {

        private final ExperimentPart experimentPart;

        /**
         * The same collection instance handed over by FindTestableResourcesState, so the removal
         * loop in executeState changes that collection too.
         */
        private final Collection<FXRspecNode> nodesToTest;

        /**
         * Filled during executeState with every report of every tested node, in node order.
         * statefulRun reads this field directly to collect failed nodes.
         */
        private final List<LinkTestReport> linkReports = new ArrayList<>();

        private TestLinksOfExperimentPartState(ExperimentPart experimentPart, Collection<FXRspecNode> nodesToTest) {
            super(String.format("Testing links of %s", experimentPart.getName()));
            this.experimentPart = experimentPart;
            this.nodesToTest = nodesToTest;
        }

        @Nonnull
        protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
            // These checks only run when assertions are enabled; with them off, nothing here
            // re-examines the slivers or the node list.
            assert !nodesToTest.isEmpty();
            assert experimentPart instanceof SfaExperimentPart;

            assert (((SfaExperimentPart)experimentPart).getSlivers()!=null);
            for (Sliver sliver : ((SfaExperimentPart)experimentPart).getSlivers()) {
                assert sliver.getStatus().getGlobalStatus() == StatusDetails.SliverStatus.READY;
                assert sliver.isFake() || sliver.getManifestRspec()!=null;
            }

            JFedConnection.ProxyInfo proxyInfo = null;
            // When the SSH proxy preference is ALWAYS, proxy settings are built from the proxies
            // of the logged-in user's authority testbed. If none can be derived, the part fails
            // before any node is tested. Any other preference value leaves proxyInfo null.
            if (Objects.equals(jFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH), "ALWAYS")) {
                final GeniUser geniUser = geniUserProvider.getLoggedInGeniUser();
                assert(geniUser.getUserAuthorityServer() != null);
                // assume user authority has proxy info
                final List<Proxy> userAuthProxyInfos = geniUser.getUserAuthorityServer().getTestbed().getProxies();
                proxyInfo= proxyPreferencesManager.getSshProxySettings(userAuthProxyInfos, geniUser);
                if (proxyInfo == null) {
                    LOG.warn("Connectivity tests to nodes on authority {} are skipped as SSH-proxy is active but proxy info was not found. (this is a jFed bug)", experimentPart.getName());
                    updateMessage("Skipped because proxy for SSH-connections is active but proxy info was not found. (this is a jFed bug)");
                    return ExperimentTaskStatus.FAILED;
                }
            }



            LOG.debug("Starting nodes connectivity test for {} nodes on {}", nodesToTest.size(), experimentPart.getName());

            // first remove nodes we cannot test...
            Iterator<FXRspecNode> it=nodesToTest.iterator();
            while (it.hasNext()) {
                final FXRspecNode node = it.next();
                if (node.getLoginServices().isEmpty()) {
                    LOG.debug("Removing node {} from test because it doesn't have any loginServices available", node.getUniqueId());
                    it.remove();
                }
            }


            // Stays null when no node has a link to an addressed peer, and that case ends in
            // SUCCESS.
            LinkTestReport allTimeWorst=null;

            // now test the links of each remaining node, and keep the worst result
            for (FXRspecNode node : nodesToTest) {

                final List<LinkTestReport> result = testLinksOfNode(node, proxyInfo);

                LinkTestReport curWorst = LinkTestReport.worst(result);
                // worst returns null for a node without addressed peers, which leaves allTimeWorst
                // unchanged. Otherwise the two-element comparison keeps curWorst on ties, which is
                // harmless because only the summary is read afterwards.
                if (curWorst != null) {
                    // some test done
                    if (allTimeWorst == null) {
                        // no worst yet? current one is worst :-)
                        allTimeWorst = curWorst;
                    } else {
                        // take worst of current and worst all time
                        allTimeWorst = LinkTestReport.worst(Arrays.asList(curWorst,allTimeWorst));
                    }
                }

                // Reports are kept whether good or bad, so linkReports covers every tested pair.
                linkReports.addAll(result);
            }

            // A single non-SUCCESS report anywhere in the part is enough to make it FAILED.
            if (allTimeWorst != null && allTimeWorst.getSummary() != LinkTestResult.SUCCESS) {
                // failed test
                LOG.trace("Link test failed.");
                updateMessage("Link test failed.");
                return ExperimentTaskStatus.FAILED;
            }

            updateMessage(""); // clear the message
            return ExperimentTaskStatus.SUCCESS;
        }

        /**
         * Uses only the first login service of the node, which the removal loop ensures exists.
         * The proxy settings from executeState only decide whether a warning is logged when a
         * testbed proxy was also found for this node.
         */
        private List<LinkTestReport> testLinksOfNode(FXRspecNode node, JFedConnection.ProxyInfo proxyInfo) {
            LoginService loginService = node.getLoginServices().get(0);


            LOG.trace("Going to try to connect to {} by using loginService {}:{}", node.getUniqueId(), loginService.getHostname(), loginService.getPort());
            final JFedConnection.ProxyInfo testbedProxyInfo = proxyServiceUtil.findTestbedProxy(node, loginService);
            if (testbedProxyInfo != null) {
                LOG.trace("Trying to make connection to {} with testbed proxy {}", node.getUniqueId(), testbedProxyInfo);
            }

            if (proxyInfo != null && testbedProxyInfo != null) {
                LOG.warn("jFed has proxy currently enabled. However, connectivity test will only use testbed proxy {} while trying to connect to {}!",
                        testbedProxyInfo, node.getUniqueId()
                );
            }





            // find all (direct) other nodes from current node
            List<Pair<FXRspecNode, String>> targetIPsByNode = new ArrayList<>();
            // Collects one target per other interface on each link of this node, using that
            // interface's first IP address; interfaces without addresses are skipped. A peer
            // sharing two links is listed twice, giving two reports.
            for (FXRspecInterface iface : node.getInterfaces()) {
                for(FXRspecInterface otherIface : iface.getLink().getInterfaces()) {
                    // Identity comparison skips this node's own interface on the link.
                    if (otherIface == iface) {
                        continue;
                    }
                    final FXRspecNode otherNode = otherIface.getNode();
                    if (otherIface.getIpAddresses() != null && !otherIface.getIpAddresses().isEmpty()) {
                        final String ip = otherIface.getIpAddresses().get(0).getAddress();
                        targetIPsByNode.add(new Pair<>(otherNode, ip));
                    }
                }
            }



            final String fromNodeName = node.getClientId();
            // One report is made per collected pair, always with this node as the source.
            final List<LinkTestReport> res =  new ArrayList<>();
            for (Pair<FXRspecNode, String> pair : targetIPsByNode) {
                final FXRspecNode targetNode = pair.getKey();
                final String ip = pair.getValue();
                final String toNodeName = targetNode.getClientId();
                LinkTestReport rep;
                // fake link test results for now
                if (Math.random() < 0.5) {
                    rep = new LinkTestReport(node, targetNode, 1000, false, 32.589, 100,50.0);

                } else {
                    rep = new LinkTestReport(node, targetNode, 1000, true, 698.65, 1000,0.0);
                }
                res.add(rep);
            }
            return res;
        }

        /**
         * Read after executeState, this reflects the removal loop and so lists the nodes actually
         * tested.
         */
        public Collection<FXRspecNode> getNodesToTest() {
            return nodesToTest;
        }

        /**
         * Returns the live list rather than a copy.
         */
        public List<LinkTestReport> getLinkReports() {
            return linkReports;
        }
    }
}
