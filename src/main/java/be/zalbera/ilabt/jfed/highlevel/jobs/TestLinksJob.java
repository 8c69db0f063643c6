/*
 * Runs a link test on the running resources of an experiment. For each SFA experiment part, it
 * picks the manifest nodes of READY slivers that have a login service. For each such node, it
 * starts a TCP throughput server script over SSH on every node that shares a link with it. It then
 * runs a link tester script on the node and turns the JSON list that script prints into
 * LinkTestReport objects. The reports go to the experiment's link test logger, and the nodes that
 * sent any report other than SUCCESS are gathered in the job-wide failedNodes list.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.espec.util.LimitedLiveLog;
import be.zalbera.ilabt.jfed.espec.util.LimitedLiveLogImpl;
import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.experiment.ExperimentPart;
import be.zalbera.ilabt.jfed.experiment.SfaExperimentPart;
import be.zalbera.ilabt.jfed.experiment.tasks.ExperimentTaskStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.highlevel.jobs.states.JobStateFactory;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.util.InputStreamToLogsThread;
import be.zalbera.ilabt.jfed.highlevel.util.ProxySocketFactoryProvider;
import be.zalbera.ilabt.jfed.highlevel.util.StringMemorySourceFile;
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
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.ProxyServiceUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.TransportException;

import org.jetbrains.annotations.Contract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class TestLinksJob extends JobWithSshConnectionManager<Boolean> {
    private static final Logger LOG = LoggerFactory.getLogger(TestLinksJob.class);

    /**
     * One Jackson mapper serves two purposes: it parses the JSON list printed by link_tester.py,
     * and it pretty-prints each result map into the report debug text.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    private final JFedPreferences jFedPreferences;
    private final ProxyPreferencesManager proxyPreferencesManager;
    private final ProxyServiceUtil proxyServiceUtil;

    /**
     * Shared by every part slice. Each slice appends the source nodes of its non-SUCCESS reports.
     * The synchronized wrapper makes each addAll atomic with respect to other callers of this
     * list.
     */
    private final List<FXRspecNode> failedNodes = Collections.synchronizedList(new ArrayList<>());

    public TestLinksJob(@Nonnull Experiment experiment, @Nonnull HighLevelTaskFactory hltf, @Nonnull TaskThread tt, @Nonnull
            GeniUserProvider geniUserProvider, @Nonnull JFedPreferences jFedPreferences, @Nonnull ProxyPreferencesManager proxyPreferencesManager, @Nonnull ProxyServiceUtil proxyServiceUtil, @Nonnull JobStateFactory jobStateFactory, @Nonnull ProxySocketFactoryProvider proxySocketFactoryProvider) {
        // The title string given to the superclass is the job name; the other shared collaborators
        // are passed up so the inherited SSH connection handling can use them.
        super("Testing Links between Resources", experiment, hltf, tt, jobStateFactory, proxySocketFactoryProvider, geniUserProvider);
        this.jFedPreferences = jFedPreferences;
        this.proxyPreferencesManager = proxyPreferencesManager;
        this.proxyServiceUtil = proxyServiceUtil;
    }

    @Override
    public Boolean execute() throws Exception {
        LOG.trace("Starting connectivity tests to existing resources in experiment {}", experiment.getName());
        final TestLinksExperimentPartsState tcs = new TestLinksExperimentPartsState();
        setAndRunSshUsingState(tcs);
        // The cached SSH clients stay open across all nodes and parts while the state runs,
        // because servers and tests reuse them. They are closed only once the whole state has
        // returned.
        closeAllSshConnections();
        return tcs.getStatus() == ExperimentTaskStatus.SUCCESS;
    }


    /**
     * Groups one slice per SFA experiment part. The status of this state, read by execute, comes
     * from how those slices finish.
     */
    public class TestLinksExperimentPartsState extends SlicedState<TestLinksExperimentPartStateSlice> {
        private final List<TestLinksExperimentPartStateSlice> slices;

        protected TestLinksExperimentPartsState() {
            super("Test connectivity to experiment parts");

            // Slices are built once, at construction. Parts that are not SfaExperimentPart get no
            // slice, so they are never tested and never count as a failure.
            slices = TestLinksJob.this.experiment.getPartsStream()
                    .filter(part -> part instanceof SfaExperimentPart)
                    .map(part -> new TestLinksExperimentPartStateSlice(part))
                    .collect(Collectors.toList());
        }

        @Override
        public Collection<TestLinksExperimentPartStateSlice> getSlices() {
            return slices;
        }

        /**
         * Returns the job-wide list, so it holds failed nodes from every part, not just from one
         * slice.
         */
        public List<FXRspecNode> getFailedNodes() {
            return TestLinksJob.this.failedNodes;
        }
    }

    public class TestLinksExperimentPartStateSlice extends ExperimentPartStateSlice {
        private TestLinksExperimentPartStateSlice(ExperimentPart experimentPart) {
            super(TestLinksJob.this, experimentPart);
        }

        @Override
        public String getName() {
            return "Testing connectivity to resources in " + experimentPart.getName();
        }

        @Override
        public ExperimentTaskStatus statefulRun() throws JFedException, InterruptedException {
            Collection<FXRspecNode> nodesToTest = findTestableResources(this.experimentPart);
            if (!nodesToTest.isEmpty()) {
                TestLinksOfExperimentPartState tcs = new TestLinksOfExperimentPartState(this.experimentPart, nodesToTest);
                setAndRunState(tcs);
                Map<String, FXRspecNode> failedNodesByClientId = tcs.linkReports.stream()
                        .filter(c -> c.getSummary() != LinkTestResult.SUCCESS)
                        .map(LinkTestReport::getFrom)
                        .collect(Collectors.toMap(FXRspecNode::getClientId, Function.identity(), (a, b) -> a));
                failedNodes.addAll(failedNodesByClientId.values());

                // The slice status is simply the nested state's status: FAILED if any link was not
                // SUCCESS or a node could not be tested.
                return tcs.getStatus();
            }
            LOG.debug("Skipping: no testable resources found");
            return ExperimentTaskStatus.SUCCESS;
        }
    }

    @Nonnull
    public Collection<FXRspecNode> findTestableResources(@Nonnull ExperimentPart experimentPart) {
        final Map<String, FXRspecNode> nodesOfAuthorityWithLoginService = new HashMap<>();
        final Set<String> nodeIdsWithoutLoginService = new HashSet<>();

        if (!(experimentPart instanceof SfaExperimentPart)) {
            LOG.debug("Currently no support for connectivity testing of {}", experimentPart.getClass().getName());
            return Collections.emptyList();
        }
        final SfaExperimentPart sfaExperimentPart = (SfaExperimentPart) experimentPart;

        for (Sliver sliver : sfaExperimentPart.getSlivers()) {
            if (sliver.isFake() || sliver.isVirtual())
                continue; //these will be excluded from testing

            if (sliver.getStatus().getGlobalStatus() != StatusDetails.SliverStatus.READY) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Cannot start connectivity test to {} as sliver {} is not READY", experimentPart.getName(), sliver.getUrn());
                }
                continue; //we need READY slivers to be able to test
            }

            if (sliver.getManifestRspec() == null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Cannot start connectivity test to {} as manifest is not available for sliver {}", experimentPart.getName(), sliver.getUrn());
                }
                continue; //the nodes are read from the manifest
            }
            // The FX model type is requested, so the cast to FXModelRspec matches it. The assert
            // is only checked when assertions are enabled.
            FXModelRspec modelRspec = (FXModelRspec) sliver.getManifestRspec().getModelRspec(ModelRspecType.FX);
            assert modelRspec != null;
            // Only nodes managed by this part's connect authority are collected. Nodes that other
            // authorities list in the same manifest are left to their own parts.
            Collection<FXRspecNode> nodes = modelRspec.getNodesByAuthority(sfaExperimentPart.getConnectSfaAuthority());

            for (FXRspecNode node : nodes) {
                if (!node.getLoginServices().isEmpty()) {
                    //this node has a login service. We can use it for testing
                    if (!nodesOfAuthorityWithLoginService.containsKey(node.getUniqueId())) {
                        nodesOfAuthorityWithLoginService.put(node.getUniqueId(), node);
                        nodeIdsWithoutLoginService.remove(node.getUniqueId());
                    }
                } else {
                    //this node has no login service. We'll have to skip it
                    if (!nodesOfAuthorityWithLoginService.containsKey(node.getUniqueId())) {
                        nodeIdsWithoutLoginService.add(node.getUniqueId());
                    }
                }
            }
        }

        if (!nodesOfAuthorityWithLoginService.isEmpty()) {
            // This returns the HashMap's live values view, not a copy. Iterator removal on it in
            // executeState therefore removes entries from the underlying map.
            return nodesOfAuthorityWithLoginService.values();
        } else {
            if (!nodeIdsWithoutLoginService.isEmpty()) {
                //there are nodes, but none have loginServices -> cannot test!
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Cannot start connectivity test for authority {} as no nodes with loginServices are available", experimentPart.getName());
                }
                return Collections.emptyList();
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("No connectivity test will be performed for authority {}, as it isn't responsible for any nodes", experimentPart.getName());
                }
                return Collections.emptyList();
            }

        }
    }

    /**
     * Ordered from best to worst. isWorseThan and the worst helpers use this ordering to pick the
     * report that decides a part's outcome.
     */
    public enum LinkTestResult {
        SUCCESS,
        PARTIAL_FAILURE,
        FAILURE;

        /**
         * This is a strict ordering: SUCCESS, then PARTIAL_FAILURE, then FAILURE. Equal values are
         * never worse than each other; for example, FAILURE.isWorseThan(FAILURE) is false. The
         * worst helpers rely on this to keep the earlier report on ties.
         */
        boolean isWorseThan(@Nonnull LinkTestResult other) {
            switch (this) {
                case SUCCESS:
                    return false; //SUCCESS can never be worse than anything else
                case PARTIAL_FAILURE:
                    return other == LinkTestResult.SUCCESS; //PARTIAL_FAILURE is worse than SUCCESS
                case FAILURE:
                    return other != LinkTestResult.FAILURE; //FAILURE is worse than any other results.
                default:
                    throw new RuntimeException("Unhandled LinkTestResult" + other);
            }
        }
    }

    /**
     * Immutable result of one measurement from a source node to a target node. The four ok flags
     * and the summary are derived once, in the constructor, from the measured values.
     */
    public static class LinkTestReport {
        @Nonnull
        private final FXRspecNode from;
        @Nonnull
        private final FXRspecNode to;
        private final LinkTestResult summary;

        /**
         * testLinksOfNode always passes 1000 here, so the speed setting and throughput checks are
         * done against a 1000 Mbps link.
         */
        private final int expectedLinkSpeed_mbps;
        private final String ifaceDevName;
        private final String debug;

        private final boolean connectivityOk;
        private final boolean linkSpeedSettingOk;
        private final boolean throughputOk;
        private final boolean lossOk;

        private final int actualLinkSpeedSetting_mbps;
        private final double actualThroughput_mbps;
        private final double actualLoss_percent;

        public LinkTestReport(@Nonnull FXRspecNode from, @Nonnull FXRspecNode to, final int expectedLinkSpeed_mbps, boolean connectivityOk, double actualThroughput_mbps, int actualLinkSpeedSetting_mbps, double actualLoss_percent, String ifaceDevName, String debug) {
            this.from = from;
            this.to = to;
            this.expectedLinkSpeed_mbps = expectedLinkSpeed_mbps;
            this.connectivityOk = connectivityOk;
            this.actualThroughput_mbps = actualThroughput_mbps;
            this.actualLinkSpeedSetting_mbps = actualLinkSpeedSetting_mbps;
            this.actualLoss_percent = actualLoss_percent;
            this.ifaceDevName = ifaceDevName;
            this.debug = debug;

            // The check is exact equality, so the -1 default that createFromJson uses for a
            // missing iface_speed never matches a positive expected speed.
            this.linkSpeedSettingOk = (actualLinkSpeedSetting_mbps == expectedLinkSpeed_mbps);

            // Loss must lie within 0 to 0.001 percent. The -1 default for a missing loss value
            // therefore counts as failed loss.
            lossOk = actualLoss_percent >= 0 && actualLoss_percent <= .001;

            // For 10, 100 and 1000 Mbps, throughput must be more than one fifth of the expected
            // speed. For any other speed it must be more than one tenth. For example, 1000
            // expected needs more than 200 Mbps, while 2500 expected needs more than 250.
            if (expectedLinkSpeed_mbps == 10)
                this.throughputOk = actualThroughput_mbps > 2;
            else if (expectedLinkSpeed_mbps == 100)
                this.throughputOk = actualThroughput_mbps > 20;
            else if (expectedLinkSpeed_mbps == 1000)
                this.throughputOk = actualThroughput_mbps > 200;
            else
                this.throughputOk = actualThroughput_mbps > (expectedLinkSpeed_mbps / 10.0);

            // SUCCESS needs all four checks to pass. PARTIAL_FAILURE needs any one of
            // connectivity, throughput or loss. A correct speed setting alone does not count. For
            // example, a ping that works but a speed set to 100 against 1000 expected gives
            // PARTIAL_FAILURE. If only the speed setting is right and the other three fail, the
            // result is FAILURE.
            LinkTestResult summary = LinkTestResult.FAILURE;
            if (connectivityOk && linkSpeedSettingOk && throughputOk && lossOk) {
                summary = LinkTestResult.SUCCESS;
            } else if (connectivityOk || throughputOk || lossOk) {
                summary = LinkTestResult.PARTIAL_FAILURE;
            }
            this.summary = summary;
        }

        @Nonnull
        private static <T> T getFromMapOrDefault(@SuppressWarnings("rawtypes") Map m, String key, @Nonnull T defaultValue) {
            if (!m.containsKey(key))
                return defaultValue;
            Object res = m.get(key);
            if (res == null)
                return defaultValue;
            return (T) res;
        }

        /**
         * Reads ping, measured_bw, iface_speed, loss and iface_dev, with defaults that make the
         * matching checks fail. The raw map is then appended as pretty JSON to any given debug
         * text, after a blank line. The target key is resolved by the caller, not here.
         */
        public static LinkTestReport createFromJson(@Nonnull FXRspecNode from, @Nonnull FXRspecNode to, int expectedLinkSpeed_mbps, @Nonnull @SuppressWarnings("rawtypes") Map linkTestResMap, String debug) {
            boolean ping = getFromMapOrDefault(linkTestResMap, "ping", false);
            double measured_bw = getFromMapOrDefault(linkTestResMap, "measured_bw", -1.0);
            int iface_speed = getFromMapOrDefault(linkTestResMap, "iface_speed", -1);
            double loss = getFromMapOrDefault(linkTestResMap, "loss", -1.0);
            String iface_dev = getFromMapOrDefault(linkTestResMap, "iface_dev", "unknown");

            String extraDebug;
            try {
                extraDebug = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(linkTestResMap);
            } catch (JsonProcessingException e) {
                // If serialization fails, the error message takes the place of the JSON, so a
                // report is still built.
                extraDebug = "Error converting Map to JSON: " + e.getMessage();
            }
            if (debug == null) {
                debug = extraDebug;
            } else {
                debug = debug + "\n\n" + extraDebug;
            }

            return new LinkTestReport(from, to, expectedLinkSpeed_mbps, ping, measured_bw, iface_speed, loss, iface_dev, debug);
        }

        @Nonnull
        public FXRspecNode getFrom() {
            return from;
        }

        @Nonnull
        public FXRspecNode getTo() {
            return to;
        }

        public String getIfaceDevName() {
            return ifaceDevName;
        }

        public String getDebug() {
            return debug;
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
         * Starts from the first report and replaces it only with a strictly worse one, so ties
         * keep the earliest. For example, PARTIAL(A), FAILURE(B), FAILURE(C) gives B. An empty
         * collection gives null.
         */
        @Nullable
        public static LinkTestReport worst(@Nonnull Collection<LinkTestReport> reports) {
            if (reports.isEmpty())
                return null;
            LinkTestReport res = reports.iterator().next();
            for (LinkTestReport cur : reports) {
                if (cur.summary.isWorseThan(res.summary))
                    res = cur;
            }
            return res;
        }

        @Nullable
        @Contract("!null,_ -> !null;_,!null -> !null;null,null -> null")
        public static LinkTestReport worstNonNull(@Nullable LinkTestReport a, @Nullable LinkTestReport b) {
            if (a == null && b == null)
                return null;
            if (a == null)
                return b;
            if (b == null)
                return a;
            return worst(a, b);
        }

        /**
         * On a tie it returns b. In executeState, worstNonNull(curWorst, allTimeWorst) therefore
         * keeps the earlier node's report when the two summaries are equal.
         */
        @Nonnull
        public static LinkTestReport worst(@Nonnull LinkTestReport a, @Nonnull LinkTestReport b) {
            if (a.summary.isWorseThan(b.summary))
                return a;
            else
                return b;
        }

        /**
         * Puts every field on one line and adds the debug text only when it is non-empty.
         */
        @Override
        public String toString() {
            return "LinkTest " + summary +
                    " from=" + from.getClientId() + " to=" + to.getClientId() +
                    " connectivity " + (connectivityOk ? "OK" : "Fail") +
                    " linkSpeed set " + (linkSpeedSettingOk ? "OK" : "Fail") +
                    " throughput " + (throughputOk ? "OK" : "Fail") +
                    " loss " + (lossOk ? "OK" : "Fail") +
                    " expected speed=" + expectedLinkSpeed_mbps + " Mbps" +
                    " iface='" + ifaceDevName + "'" +
                    " set speed=" + actualLinkSpeedSetting_mbps + " Mbps" +
                    " measured bw=" + actualThroughput_mbps + " Mbps" +
                    " loss=" + actualLoss_percent + "%" +
                    (debug != null && !debug.isEmpty() ? " debug='" + debug + "'" : "");
        }

        /**
         * Same as toString, but it leaves out the debug text for SUCCESS reports, which keeps
         * successful results short.
         */
        public String toStringNoSuccessDebug() {
            return "LinkTest " + summary +
                    " from=" + from.getClientId() + " to=" + to.getClientId() +
                    " connectivity " + (connectivityOk ? "OK" : "Fail") +
                    " linkSpeed set " + (linkSpeedSettingOk ? "OK" : "Fail") +
                    " throughput " + (throughputOk ? "OK" : "Fail") +
                    " loss " + (lossOk ? "OK" : "Fail") +
                    " expected speed=" + expectedLinkSpeed_mbps + " Mbps" +
                    " iface='" + ifaceDevName + "'" +
                    " set speed=" + actualLinkSpeedSetting_mbps + " Mbps" +
                    " measured bw=" + actualThroughput_mbps + " Mbps" +
                    " loss=" + actualLoss_percent + "%" +
                    (summary == LinkTestResult.SUCCESS ? "" : (debug != null && !debug.isEmpty() ? " debug='" + debug + "'" : ""));
        }
    }

    /**
     * Tests all links of one experiment part, node by node. It collects every report into
     * linkReports and sends the full set, with the overall worst summary, to the experiment's link
     * test logger.
     */
    public class TestLinksOfExperimentPartState extends State {
        private final ExperimentPart experimentPart;
        private final Collection<FXRspecNode> nodesToTest;
        /**
         * The owning slice reads this list directly after the run to find the failed source nodes.
         */
        private final List<LinkTestReport> linkReports = new ArrayList<>();

        private TestLinksOfExperimentPartState(ExperimentPart experimentPart, Collection<FXRspecNode> nodesToTest) {
            super(String.format("Testing links of %s", experimentPart.getName()));
            this.experimentPart = experimentPart;
            this.nodesToTest = nodesToTest;
        }

        @Nonnull
        @Override
        protected ExperimentTaskStatus executeState(Job<?> job) throws InterruptedException, JFedException {
            assert !nodesToTest.isEmpty();

            assert experimentPart instanceof SfaExperimentPart;
            assert ((SfaExperimentPart) experimentPart).getSlivers() != null;
            for (Sliver sliver : ((SfaExperimentPart) experimentPart).getSlivers()) {
                assert sliver.getStatus().getGlobalStatus() == StatusDetails.SliverStatus.READY;
                assert sliver.isFake() || sliver.getManifestRspec() != null;
            }

            JFedConnection.SshProxyInfo info = null;
            // Only the exact preference value "ALWAYS" triggers this branch. Objects.equals keeps
            // an unset preference from throwing. The proxy is looked up from the logged-in user's
            // user-authority testbed.
            if (Objects.equals(jFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH), "ALWAYS")) {
                GeniUser geniUser = geniUserProvider.getLoggedInGeniUser();
                assert geniUser.getUserAuthorityServer() != null;
                List<Proxy> userAuthProxyInfos = geniUser.getUserAuthorityServer().getTestbed().getProxies();
                info = (JFedConnection.SshProxyInfo) proxyPreferencesManager.getSshProxySettings(userAuthProxyInfos, geniUser);
                if (info == null) {
                    LOG.warn("Connectivity tests to nodes on authority {} are skipped as SSH-proxy is active but proxy info was not found. (this is a jFed bug)", experimentPart.getName());
                    updateMessage("Skipped because proxy for SSH-connections is active but proxy info was not found. (this is a jFed bug)");
                    // No node has been tested yet, so an empty list is fired together with
                    // FAILURE, still telling the logger that this part finished.
                    experiment.getLinkTestLogger().fireAllReports(linkReports, LinkTestResult.FAILURE);
                    return ExperimentTaskStatus.FAILED;
                }
            }


            LOG.debug("Starting nodes connectivity test for {} nodes on {}", nodesToTest.size(), experimentPart.getName());
            // Removal goes through the iterator, so it changes the collection that was passed in,
            // which is the values view from findTestableResources. That method already drops such
            // nodes, so normally nothing is removed.
            Iterator<FXRspecNode> it = nodesToTest.iterator();
            while (it.hasNext()) {
                FXRspecNode node = it.next();
                if (node.getLoginServices().isEmpty()) {
                    LOG.debug("Removing node {} from test because it doesn't have any loginServices available", node.getUniqueId());
                    it.remove();
                }
            }


            // Stays null until some node yields at least one report.
            LinkTestReport allTimeWorst = null;

            for (FXRspecNode node : nodesToTest) {
                final List<LinkTestReport> result;
                try {
                    // Any exception from one node aborts the part. Reports gathered so far are
                    // fired with FAILURE, and the remaining nodes are not tested.
                    result = testLinksOfNode(node, info);
                } catch (Exception e) {
                    LOG.debug("Exception while exceuting link test for node " + node.getUniqueId(), e);
                    updateMessage("Link test failed to run on some nodes.");
                    experiment.getLinkTestLogger().fireAllReports(linkReports, LinkTestResult.FAILURE);
                    return ExperimentTaskStatus.FAILED;
                }
                // This is null when the node produced no reports; worstNonNull then keeps the
                // earlier value.
                final LinkTestReport curWorst = LinkTestReport.worst(result);
                allTimeWorst = LinkTestReport.worstNonNull(curWorst, allTimeWorst);
                for (LinkTestReport r : result) {
                    LOG.debug("Got LinkReport summary=" + r.getSummary() + " from=" + r.getFrom().getClientId() + " to=" + r.getTo().getClientId());
                }
                linkReports.addAll(result);
            }
            if (allTimeWorst != null) {
                LOG.debug("allTimeWorst LinkReport summary=" + allTimeWorst.getSummary() + " from=" + allTimeWorst.getFrom().getClientId() + " to=" + allTimeWorst.getTo().getClientId());
            }
            // A null worst means no reports were produced at all, for example when the nodes have
            // no interfaces. This case is reported as SUCCESS.
            if (allTimeWorst == null || allTimeWorst.getSummary() == LinkTestResult.SUCCESS) {
                experiment.getLinkTestLogger().fireAllReports(linkReports, allTimeWorst == null ? LinkTestResult.SUCCESS : allTimeWorst.summary);
                updateMessage("All links working correctly.");
                return ExperimentTaskStatus.SUCCESS;
            } else {
                experiment.getLinkTestLogger().fireAllReports(linkReports, allTimeWorst.summary);
                LOG.trace("Link Test detected link failures.");
                updateMessage("Link Test detected link failures.");
                return ExperimentTaskStatus.FAILED;
            }
        }

        /**
         * Runs in two phases. First it starts a throughput server on every peer reachable through
         * the links of each of this node's interfaces, then waits 250 ms. Next, for each
         * interface, it runs link_tester.py on this node with its client id, the interface client
         * id and the peer client ids, and turns each printed result map into a report. The servers
         * are stopped in the finally block whatever happens.
         */
        private List<LinkTestReport> testLinksOfNode(FXRspecNode node, JFedConnection.ProxyInfo proxyInfo) throws JFedException, InterruptedException, SshException {
            TestLinksJob.LOG.debug("Testing links from node " + node.getUniqueId());

            // Only the first login service is used, and only for logging and the testbed proxy
            // lookup. The SSH clients themselves come from getSSHClient.
            LoginService loginService = node.getLoginServices().get(0);
            LOG.trace("Going to try to connect to {} by using loginService {}:{}", node.getUniqueId(), loginService.getHostname(), loginService.getPort());
            // The testbed proxy found here is only logged. The proxyInfo argument is used only to
            // raise the warning below.
            JFedConnection.SshProxyInfo info = proxyServiceUtil.findTestbedProxy(node, loginService);
            if (info != null) {
                LOG.trace("Trying to make connection to {} with testbed proxy {}", node.getUniqueId(), info);
            }
            if (proxyInfo != null) {
                if (info != null)
                    LOG.warn("jFed has proxy currently enabled. However, connectivity test will only use testbed proxy {} while trying to connect to {}!", info, node.getUniqueId());
            }

            final String nodeClientId = node.getClientId();

            List<LinkTestReport> res = new ArrayList<>();

            final String tcpServerScript;
            final String linkTestClientScript;
            try {
                // Both scripts are read from the classpath on every call. A read failure becomes a
                // JFedException, and it happens before any remote work starts.
                tcpServerScript = IOUtils.resourceToString("link_test/thoughput_server_tcp.py", TestLinksJob.class);
                linkTestClientScript = IOUtils.resourceToString("link_test/link_tester.py", TestLinksJob.class);
            } catch (IOException e) {
                throw new JFedException("Failed to get link test script from class resources", e);
            }


            // Every started server is recorded here, so the finally block can stop each one even
            // when a later upload or test throws.
            List<Pair<Session, Session.Command>> runningThroughputServers = new ArrayList<>();
            try {

                for (FXRspecInterface iface : node.getInterfaces()) {
                    // A peer linked through several interfaces or links gets the server uploaded
                    // and started again each time. Each start is a separate session that is
                    // tracked for shutdown.
                    for (FXRspecInterface otherIface : iface.getLink().getInterfaces()) {
                        if (otherIface == iface)
                            continue; //skip our own interface, but ALL other interfaces (so no unique-ifaceId filter here)
                        FXRspecNode targetNode = otherIface.getNode();
                        LOG.debug("getSSHClient for node " + targetNode.getUniqueId());

                        SSHClient targetSsh = getSSHClient(targetNode, null);

                        if (!targetSsh.isConnected()) {
                            throw new SshException("SSH connection to " + targetNode.getUniqueId() + " is not connected.");
                        }


                        try {
                            LOG.debug("uploading thoughput_server_tcp.py to node " + targetNode.getUniqueId());
                            try (SFTPClient sftpClient = targetSsh.newSFTPClient()) {
                                // The script is uploaded from an in-memory string into /tmp/ on
                                // the peer, overwriting the same file name each time.
                                sftpClient.getFileTransfer().upload(new StringMemorySourceFile("thoughput_server_tcp.py", tcpServerScript), "/tmp/");
                            }
                            LOG.debug("finished uploading thoughput_server_tcp.py to node");
                        } catch (IOException e) {
                            throw new SshException("Failed to upload thoughput_server_tcp.py to " + targetNode.getUniqueId(), e);
                        }


                        // One bounded log is shared by the stdout and stderr forwarding threads of
                        // this server.
                        LimitedLiveLog log = new LimitedLiveLogImpl(10000);

                        try {
                            final Session session = targetSsh.startSession();
                            Session.Command c;
                            try {
                                // A PTY is allocated so that the byte 3 written later is handled
                                // by the terminal as Ctrl-C, which interrupts the server.
                                session.allocateDefaultPTY();

                                LOG.debug("executing thoughput_server_tcp.py on node " + targetNode.getUniqueId());
                                c = session.exec("python /tmp/thoughput_server_tcp.py");
                            } catch (ConnectionException | TransportException e) {
                                // The session is not yet in runningThroughputServers, so it must
                                // be closed here or it would never be closed.
                                session.close();
                                throw e;
                            }

                            //need to keep session open!
                            runningThroughputServers.add(new Pair<>(session, c));

                            // The forwarding threads drain both streams of the server, at DEBUG
                            // and WARN levels, with a prefix naming the peer.
                            new InputStreamToLogsThread(c.getInputStream(), LOG, Level.DEBUG, "tts-" + targetNode.getUniqueId() + "-OUTPUT: ", log).start();
                            new InputStreamToLogsThread(c.getErrorStream(), LOG, Level.WARN, "tts-" + targetNode.getUniqueId() + "-ERROR: ", log).start();
                        } catch (ConnectionException | TransportException e) {
                            throw new SshException("Failed to start thoughput_server_tcp.py on " + targetNode.getUniqueId(), e);
                        }
                    }
                }

                LOG.debug("finished starting thoughput_server_tcp.py");

                //let servers start
                Thread.sleep(250);

                // Filled while building the commands, across all interfaces, so the target value
                // in each result map can be resolved to a node.
                final Map<String, FXRspecNode> otherNodeByClientId = new HashMap<>();

                for (FXRspecInterface iface : node.getInterfaces()) {
                    final String ifaceClientId = iface.getClientId();

                    // For example, node n0, interface n0:if0 and peers n1 and n2 give the command
                    // "python /tmp/link_tester.py n0 n0:if0 n1 n2".
                    String command = String.format("python /tmp/link_tester.py %s %s", nodeClientId, ifaceClientId);
                    for (FXRspecInterface otherIface : iface.getLink().getInterfaces()) {
                        if (otherIface == iface)
                            continue; //skip our own interface, but ALL other interfaces (so no unique-ifaceId filter here)
                        FXRspecNode targetNode = otherIface.getNode();
                        String targetNodeId = targetNode.getClientId();
                        otherNodeByClientId.put(targetNodeId, targetNode);
                        command += " " + targetNodeId;
                    }

                    LOG.debug("Fetching connection to " + node.getUniqueId());

                    // The tester script runs on the tested node itself and is uploaded again for
                    // each interface.
                    SSHClient ssh = getSSHClient(node, null);

                    if (!ssh.isConnected()) {
                        throw new SshException("SSH connection to " + node.getUniqueId() + " is not connected.");
                    }


                    try {
                        LOG.debug("uploading link_tester.py to node " + node.getUniqueId());
                        try (SFTPClient sftpClient = ssh.newSFTPClient()) {
                            sftpClient.getFileTransfer().upload(new StringMemorySourceFile("link_tester.py", linkTestClientScript), "/tmp/");
                        }
                    } catch (IOException e) {
                        throw new SshException("Failed to upload link_tester.py to " + node.getUniqueId(), e);
                    }

                    // Collects every stderr line of one tester run. The whole text is attached as
                    // debug to every report from that run.
                    final StringBuilder stdErrString = new StringBuilder();
                    List<Map> linkTestRes;

                    LOG.debug("executing link_tester.py on node " + node.getUniqueId());

                    // Stdout is read in full as a JSON list of maps before stderr is read. A parse
                    // failure is held back, so stderr is still drained and logged and the command
                    // is joined before rethrowing. Every failure here, including a non-zero exit
                    // status, is wrapped in an SshException.
                    try (Session session = ssh.startSession()) {
                        Session.Command c = session.exec(command);
                        Exception inputStreamEx = null;
                        try (InputStream inputStream = c.getInputStream()) {
                            linkTestRes = MAPPER.readValue(inputStream, MAPPER.getTypeFactory().constructCollectionType(List.class, Map.class));
                            LOG.debug("processed output of link_tester.py");
                        } catch (Exception e) {
                            inputStreamEx = e;
                            linkTestRes = null;
                            LOG.warn("Delaying exception in link_tester.py inputstream read", e);
                        }
                        try (InputStream errStream = c.getErrorStream()) {
                            //STDERR is also passed on in the debug string of the reports
                            final BufferedReader stdErr = new BufferedReader(new InputStreamReader(errStream));
                            String line;
                            while ((line = stdErr.readLine()) != null) {
                                LOG.warn("link_tester.py on " + node.getUniqueId() + " STDERR: " + line);
                                stdErrString.append(line).append("\n");
                            }
                        }
                        LOG.debug("waiting for link_tester.py");
                        c.join();
                        LOG.debug("link_tester.py finished with exit status " + c.getExitStatus());
                        if (inputStreamEx != null)
                            throw inputStreamEx;
                        if (c.getExitStatus() != 0) {
                            throw new SshException("Exit status " + c.getExitStatus() + " for link_tester.py on " + node.getUniqueId());
                        }
                    } catch (Exception e) {
                        throw new SshException("Failure in link_tester.py on " + node.getUniqueId(), e);
                    }

                    // Each result map is expected to carry a target client id that matches one of
                    // the peers passed on the command line.
                    for (Map linkTestResMap : linkTestRes) {
                        String targetClientId = (String) linkTestResMap.get("target");
                        FXRspecNode targetNode = otherNodeByClientId.get(targetClientId);

                        try {
                            // Every report is measured against 1000 Mbps, so iface_speed must be
                            // exactly 1000 and throughput must exceed 200 Mbps. Each report is
                            // fired at once, and executeState later fires the full list again.
                            LinkTestReport report = LinkTestReport.createFromJson(node, targetNode, 1000, linkTestResMap, stdErrString.toString());
                            res.add(report);
                            experiment.getLinkTestLogger().fireReport(report);
                        } catch (Exception e) {
                            // A conversion failure becomes a RuntimeException, which the catch in
                            // executeState turns into FAILED for the whole part.
                            throw new RuntimeException("Failed to process linkTestResMap=" + linkTestResMap, e);
                        }
                    }
                }
            } finally {
                // Servers are stopped in start order. For each, it writes Ctrl-C, waits up to one
                // second and logs the exit status, and the session is always closed. Errors are
                // only logged, so any exception from the test phase still propagates.
                for (Pair<Session, Session.Command> p : runningThroughputServers) {
                    //close all throughput servers

                    final Session session = p.getKey();
                    final Session.Command command = p.getValue();

                    try {
                        LOG.debug("sending SIGINT to thoughput_server_tcp.py");
                        try {
                            command.getOutputStream().write(3);
                            command.getOutputStream().flush();
                        } catch (net.schmizz.sshj.connection.ConnectionException e) {
                            LOG.warn("Ignoring error sending manual CTRL-C", e);
                        }

                        try {
                            // Waits at most one second, so a server that ignores the interrupt
                            // does not hold up the link test.
                            command.join(1, TimeUnit.SECONDS);
                            final int exitStatus = command.getExitStatus();
                            LOG.debug("thoughput_server_tcp.py finished with exitStatus=" + exitStatus);
                        } catch (net.schmizz.sshj.connection.ConnectionException e) {
                            //the command may still be running
                            LOG.warn("Ignoring command.join timeout", e);
                        }

                    } catch (IOException e) {
                        //ignoring as this isn't really critical here
                        LOG.warn("Exception trying to stop thoughput_server_tcp.py -> will be ignored", e);
                    } finally {
                        try {
                            // The session is closed even if sending Ctrl-C or joining failed, so
                            // no server session outlives this call.
                            session.close();
                        } catch (net.schmizz.sshj.transport.TransportException | net.schmizz.sshj.connection.ConnectionException e) {
                            //ignoring as this isn't really critical here
                            LOG.warn("Exception in session.close() while trying to stop thoughput_server_tcp.py -> will be ignored", e);
                        }
                    }
                }
            }

            return res;
        }

        /**
         * Returns the collection as it stands after executeState's pruning of nodes without login
         * services.
         */
        public Collection<FXRspecNode> getNodesToTest() {
            return nodesToTest;
        }

        /**
         * Returns the live list that executeState fills, not a copy.
         */
        public List<LinkTestReport> getLinkReports() {
            return linkReports;
        }
    }
}
