/*
 * Runs one ListResources monitoring test against a single aggregate manager and turns the
 * advertisement RSpec it returns into counts and a server glimpse. runTestCall looks up the target
 * server and calls callListResources. That call builds a user from the test PEM and wires a Guice
 * injector, optionally setting an SSH proxy. It then calls GetVersion to pick an advertisement
 * type and fetches a user credential before calling ListResources. The returned RSpec is pretty
 * printed, stored as a log and walked node by node with the ListResourcesConfig rules to fill
 * summary, raw, VM, OpenFlow and IPv4 counts. Everything logged on the way is gathered in a
 * CallReport, which is attached as XML and HTML logs to the returned TestCallCreatedObjects.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.BasicTestbedInfoModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.DirectUserModule;
import be.zalbera.ilabt.jfed.JFedWebApiClientModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.call_log_output.CallReport;
import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsService;
import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LogBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticAggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnectionPool;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfo;
import be.zalbera.ilabt.jfed.lowlevel.ssh_key_info.SshKeyInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.stitching.VlanRange;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.rspec.model.BasicStringRspec;
import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.HardwareType;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.NodeLocation;
import be.zalbera.ilabt.jfed.rspec.model.OpenflowDataPath;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RspecSource;
import be.zalbera.ilabt.jfed.util.Slf4jHelper;
import be.zalbera.ilabt.jfed.util.TextUtil;
import be.zalbera.ilabt.jfed.util.XmlRpcPrintUtil;
import be.zalbera.ilabt.jfed.util.XmlUtil;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * A TestRunner that performs one ListResources call per run. The services passed to the
 * constructor are kept in final fields and only read by runTestCall. All per-run state lives in
 * locals of runTestCall, so no counters carry over between runs.
 */
public class ListResourcesWrapper extends TestRunner {
    private static final Logger LOG = LoggerFactory.getLogger(ListResourcesWrapper.class);
    private final TestbedInfoSource testbedInfoSource;
    private final AuthorityFinder authorityFinder;
    private final CallReportFactory callReportFactory;
    private final CallReportWriter callReportWriter;
    /**
     * Built once per wrapper. Its constructor reads nothing from the test instance, so the
     * counting rules below are the same for every instance.
     */
    private final ListResourcesConfig listResourcesConfig;

    public ListResourcesWrapper(Task task, TestInstance testInstance, Frequency testInstanceFrequency,
                       TestInstanceStatistics testInstanceStatistics, TestDefinition testDefinition,
                       BasicOriginsService originsService,
                       TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder,
                       CallReportFactory callReportFactory, CallReportWriter callReportWriter) {
        super(task, testInstance, testInstanceFrequency, testInstanceStatistics, testDefinition, originsService);
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        this.callReportFactory = callReportFactory;
        this.callReportWriter = callReportWriter;
        this.listResourcesConfig = new ListResourcesConfig(testInstance);
    }

    /**
     * Rules keyed on hardware type name and target server that decide how each advertised node is
     * counted. For each hardware type of a node, runTestCall first asks mustIgnoreNode, then isVm.
     * For a VM it asks mustCountVmTypeSlots, getTotalVmCountPerNode and includeVmCountInTotal.
     * mustExcludeHardwareTypeFromServerGlimpse only shapes the glimpse and never changes a count.
     */
    private static class ListResourcesConfig {
        public ListResourcesConfig(TestInstance test) {

        }

        /**
         * Matches the name case-insensitively against a fixed list, or checks a lowercase
         * "interconnect" prefix; for example "SwitchPort" and "InterconnectX" both match. A null
         * name is never ignored. The node and server arguments are not consulted. A true result
         * makes the loop turn off all six count flags for the node and record the name as
         * explicitly skipped.
         */
        private boolean mustIgnoreNode(RspecNode n, String hwTypeName, Server targetServer) {
            if (
                    hwTypeName != null && (
                            hwTypeName.equalsIgnoreCase("switch")
                                    || hwTypeName.equalsIgnoreCase("SWITCHPORT")
                                    || hwTypeName.equalsIgnoreCase("ipv4")
                                    || hwTypeName.equalsIgnoreCase("orca-iscsi-luns")
                                    || hwTypeName.equalsIgnoreCase("orca-transit-net-vlan")
                                    || hwTypeName.equalsIgnoreCase("xcvr2450")
                                    || hwTypeName.equalsIgnoreCase("flex900")
                                    || hwTypeName.equalsIgnoreCase("80211")
                                    || hwTypeName.toLowerCase().startsWith("interconnect"))
            ) {
                return true;
            }
            return false;
        }

        /**
         * A null hardware type is always excluded. Other names are only filtered when the server
         * type, trimmed and compared case-insensitively, is "emulab" or "instageni". The name
         * comparisons are case-sensitive after trimming. For example "pc3000-vm" is dropped by the
         * suffix rule and "pcvm-foo" by the prefix rule, while "PC" is kept. When the server type
         * is null, nothing is excluded.
         */
        public boolean mustExcludeHardwareTypeFromServerGlimpse(RspecNode n, String hardwareType, Server server) {
            if (hardwareType == null)
                return true;
            final String hardwareTypeToCheck = hardwareType.trim();

            //some hardware types are an artifact of the Emulab/InstaGENI advertisements
            if (server.getServerType() != null && (
                    server.getServerType().trim().equalsIgnoreCase("emulab")
                            || server.getServerType().trim().equalsIgnoreCase("instageni"))) {

                if (hardwareTypeToCheck.equals("pc"))
                    return true;
                if (hardwareTypeToCheck.equals("vm"))
                    return true;
                if (hardwareTypeToCheck.equals("pcvm"))
                    return true;
                if (hardwareTypeToCheck.equals("delay"))
                    return true;
                if (hardwareTypeToCheck.equals("lan"))
                    return true;
                if (hardwareTypeToCheck.startsWith("pcvm"))
                    return true;
                if (hardwareTypeToCheck.startsWith("delay-"))
                    return true;
                if (hardwareTypeToCheck.startsWith("bridge-"))
                    return true;
                if (hardwareTypeToCheck.endsWith("-vm")) //for example pc3000-vm
                    return true;
            }

            //for all other servers we accept everything
            return false;
        }

        /**
         * Chooses which VM hardware types have their type slots read as a VM count. Most checks
         * ignore case, but the "vmhost" prefix check is case-sensitive, so "VMHOST-x" does not
         * match. Only reached for nodes that isVm accepted and that carry an integer type slot
         * value.
         */
        public boolean mustCountVmTypeSlots(RspecNode n, String hwTypeName, Server targetServer) {
            if (hwTypeName.equalsIgnoreCase("orca-vm-cloud"))
                return true;
            if (hwTypeName.equalsIgnoreCase("pcvm"))
                return true;
            if (hwTypeName.equalsIgnoreCase("vm") && targetServer.getUrnTld().equalsIgnoreCase("ocf:i2cat:vtam"))
                return true; //i2cat vtam hw type "vm"
            if (hwTypeName.startsWith("vmhost"))
                return true; //for example "vmhost-type1-vm"
            if (hwTypeName.equalsIgnoreCase("docker_cluster"))
                return true;

            //by default don't count the type slots
            return false;
        }

        /**
         * Gives the maximum VM count credited to one node. The server checks run first, so a wall
         * or "instageni" server overrides every hardware type rule. For example, an "instageni"
         * node with 12 free slots gets a total of 100, and a "docker_cluster" node elsewhere gets
         * 20. Unmatched types return the slot count unchanged, so their total equals their
         * available count. The caller later raises the total if the slot count is higher.
         */
        public int getTotalVmCountPerNode(int curCountVm, RspecNode n, String hwTypeName, Server targetServer) {
            //the ilabt wall servers always count 40 VMs per node
            if (targetServer.getUrnTld().equals("wall2.ilabt.zalbera.be") || targetServer.getUrnTld().equals("wall1.ilabt.zalbera.be"))
                return 40;

            //instageni: account 100 VMs per node
            if (targetServer.isServerType("instageni"))
                return 100;

            if (hwTypeName.equalsIgnoreCase("orca-vm-cloud"))
                return 52;

            // i2cat vtam "vm" hardwaretype
            if (hwTypeName.equalsIgnoreCase("vm") && targetServer.getUrnTld().equalsIgnoreCase("ocf:i2cat:vtam"))
                return 40;

            if (hwTypeName.equalsIgnoreCase("vmhost-type1-vm"))
                return 70;

            if (hwTypeName.equalsIgnoreCase("docker_cluster"))
                return 20;

            return curCountVm;
        }

        /**
         * Decides whether a slot-counted VM node also adds to the summary count and total. A false
         * result for "emulab" or "instageni" servers makes the loop clear doCount and
         * doCountTotal. Such a node then lands in the implicitly skipped hardware types and adds
         * one to skippedCount, while still feeding the VM counters.
         */
        public boolean includeVmCountInTotal(RspecNode n, String hwTypeName, Server targetServer) {
            //emulab VMs are not included in the total
            if (targetServer.isServerType("emulab"))
                return false;

            //instageni VMs are not included in the total
            if (targetServer.isServerType("instageni"))
                return false;

            //all other servers we also count
            return true;
        }

        /**
         * A node whose exclusive flag is exactly FALSE is a VM whatever its hardware type. With
         * exclusive null or TRUE, only the "orca-vm-cloud" type, compared case-insensitively,
         * makes it a VM. Being a VM stops the node from counting as a raw node.
         */
        public boolean isVm(RspecNode n, String hwTypeName, Server targetServer) {
            if (Objects.equals(n.getExclusive(), Boolean.FALSE)) {
                return true;
            }
            if (hwTypeName.equalsIgnoreCase("orca-vm-cloud")) {
                return true;
            }
            return false;
        }
    }

    @Nonnull
    @Override
    public TestCallCreatedObjects runTestCall(@Nonnull Logger testLog, @Nullable PrintWriter consoleOutput) throws InterruptedException {
        // Collects the "rspecUrl" and "count" entries that end up as the test's results through
        // addResults.
        Map<String, Object> subresults = new HashMap<>();

        CallReport callReport = callReportFactory.createCallReport("ListResources Call Details", "ListResources");
        CallReport.State reportState =  callReport.getCurState();

        //NOTE: LOG now logs into both testLog and the callReport
        final Logger LOG = Slf4jHelper.createMultiplexLogger(new Logger[]{testLog, reportState});

        LOG.debug("Starting ListResources at "+new Date());
        ListResourcesResult listResourcesResult = null;

        // The jFed logger forwards each call result to reportState. This is how the GetVersion,
        // credential and ListResources calls made by the wrappers end up in the CallReport.
        be.zalbera.ilabt.jfed.log.Logger logger = new be.zalbera.ilabt.jfed.log.Logger();
        logger.addResultListener(reportState);

        Integer serverId = testInstance.getServerIdParameter();
        Server server = serverId == null ? null : testbedInfoSource.getServerById(serverId);
        // A missing server id parameter or an unknown id ends the run here with a bare FAILURE
        // result. No subresults and no call report logs are attached.
        if (server == null) {
            ListResourcesWrapper.LOG.error("error: server \""+serverId+"\" not found.");
            ResultBuilder testResult = initResult();
            testResult.setSummary(Result.ResultStatus.FAILURE);
            return new TestCallCreatedObjects(testResult);
        }

        server.getDefaultComponentManagerUrn();
        Boolean useUserProxyOpt = testInstance.getBooleanParameterOrDefault("use-user-proxy", testDefinition);
        // The parameter falls back to the test definition. If neither gives a value, the call
        // connects without a proxy.
        boolean useUserProxy = useUserProxyOpt != null ? useUserProxyOpt : false;

        Server targetServer = server;
        assert targetServer != null;

        LOG.debug("Will connect to server id=" + targetServer.getId() + " name=" + targetServer.getName() + " (allowedCertificateAlias=" + targetServer.getAllowedCertificateAlias() + ")");

        String rspec;

        boolean callFailed;
        // Fixed to true, so the call asks for all resources (available=false). Unavailable nodes
        // are then still counted in the totals, but not in the available counts.
        boolean requestAndCountAll = true;
        try {
            if (requestAndCountAll) { //if we don't request all, this only asks for available resources
                listResourcesResult = callListResources(testInstance, testDefinition, originsService.getConfig().getProperty("webapi_client_url_read_base"), originsService.getFedmonWebApiClient(), testbedInfoSource, authorityFinder, LOG, targetServer, logger, false, useUserProxy);
            } else {
                listResourcesResult = callListResources(testInstance, testDefinition, originsService.getConfig().getProperty("webapi_client_url_read_base"), originsService.getFedmonWebApiClient(), testbedInfoSource, authorityFinder, LOG, targetServer, logger, true, useUserProxy);
            }
            callFailed = false;
        } catch (JFedException e) {
            callFailed = true;
            LOG.error("Caught JFedException", e);
        }  catch (IOException e) {
            callFailed = true;
            LOG.error("Caught IOException", e);
        } catch (InterruptedException e) {
            //don't catch InterruptedException, but immediately interrupt
            throw e;
        } catch (AssertionError e) {
            callFailed = true;
            LOG.error("Caught unexpected \""+e.getClass().getName()+"\":", e);
            ListResourcesWrapper.LOG.error("Caught unexpected \"" + e.getClass().getName() + "\"", e);
        } catch (Exception e) {
            callFailed = true;
            LOG.error("Caught unexpected \"" + e.getClass().getName() + "\":", e);
            ListResourcesWrapper.LOG.error("Caught unexpected \"" + e.getClass().getName() + "\"", e);
        } catch (Throwable t) {
            LOG.error("Caught unexpected \"" + t.getClass().getName() + "\". This is bad, must abort task.", t);
            ListResourcesWrapper.LOG.error("Caught unexpected \"" + t.getClass().getName() + "\". This is bad, must abort task.", t);
            // Any other Error is logged in both places and rethrown, so no result is produced for
            // this run.
            throw t;
        }

        ServerGlimpseBuilder glimpse = null;
        Result.ResultStatus status;

        Log createdRspecLog = null;
        // A cancelled result with no caught exception maps to CANCELLED. A null result or any
        // caught failure maps to FAILURE. Only a normal, uncancelled result reaches the RSpec
        // processing below.
        if (listResourcesResult == null || listResourcesResult.cancelled || callFailed) {
            if (listResourcesResult != null && listResourcesResult.cancelled && !callFailed)
                status = Result.ResultStatus.CANCELLED;
            else
                status = Result.ResultStatus.FAILURE;
        } else {
            status = Result.ResultStatus.SUCCESS;

            try {
                //check for advertisement rspec and count
                rspec = listResourcesResult.rspec;

                TypeAndVersion advRspecTypeAndVersion = listResourcesResult.version;

                // -1 means not counted. The fallback path leaves the raw and VM counters at
                // whatever they had reached. IPv4 and OpenFlow are only reported when a value or
                // its total is at least zero.
                int countTotal = -1;
                int countRaw = -1;
                int countIpv4 = -1;
                int countOpenflow = -1;
                int countVm = -1;
                int countRawTotal = -1;
                int countVmTotal = -1;
                int countIpv4Total = -1;
                int countOpenflowTotal = -1;


                // Counts nodes that were not counted in the summary, one per node, whatever its
                // slot count.
                int skippedCount = -1;
                // geni3.equals ignores case, so "GENI" "3" also matches. The version is never null
                // here, because a successful callListResources always carries the type chosen from
                // GetVersion.
                if (rspec != null && advRspecTypeAndVersion.equals(geni3)) {
                    // Created before parsing. If pretty printing or counting fails later, the
                    // glimpse is still attached, holding whatever was filled in before the
                    // failure.
                    glimpse = new ServerGlimpseBuilder();
                    glimpse.setServer(targetServer);
                    glimpse.setAdvertisementTimestamp(Clock.nowDate());

                    LOG.debug("Found Advertisement RSpec in ListResources reply. size=" + rspec.length());

                    try {
                        //pretty print the RSpec
                        Document document = XmlUtil.parseXmlFromString(rspec, /*namespaceAware*/false);
                        DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
                        DOMImplementationLS impl = (DOMImplementationLS)registry.getDOMImplementation("LS");
                        LSSerializer writer = impl.createLSSerializer();
                        writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
                        writer.getDomConfig().setParameter("xml-declaration", false);
                        rspec = writer.writeToString(document);

                        try {
                            //store the received advertisement RSpec as a log on the server
                            createdRspecLog = fedmonWebApiClient.create(new LogBuilder().setLive(false).setName("rspec.xml").setMediaType(Log.LogMediaType.XML).create());
                            if (createdRspecLog == null || createdRspecLog.getContent() == null) {
                                LOG.error("Something went wrong creating a Log for the rspec at the server");
                            } else {
                                fedmonWebApiClient.appendStringContent(createdRspecLog, rspec);
                                subresults.put("rspecUrl", createdRspecLog.getContent().toASCIIString());
                                glimpse.setRspec(createdRspecLog.getContent());
                            }
                        } catch (Exception e) {
                            String errorDescription = "Caught unexpected Exception \"" + e.getClass().getName() + "\" while trying to store received Advertisement RSpec (of size " + rspec.length() + " bytes) on server. => will not cause this test to fail, but RSpec might not be in logs.";
                            LOG.error(errorDescription, e);
                            ListResourcesWrapper.LOG.error(errorDescription, e);
                        }

                        // These three sets are filled for logging only. The explicit set holds
                        // types matched by mustIgnoreNode, and the implicit set holds all types of
                        // nodes left out of the summary. Because the sets accumulate per node, one
                        // name can appear in both the counted and the implicit set.
                        Set<String> explicitSkippedHwTypes = new HashSet<>();
                        Set<String> implicitSkippedHwTypes = new HashSet<>();
                        Set<String> countedHwTypes = new HashSet<>();

                        // One-shot flags that limit each location debug message to the first node
                        // that triggers it across the whole advertisement.
                        boolean debugReportedNodeWithoutLocation = false;
                        boolean debugReportedNodeWithLocation = false;
                        boolean debugReportedNodeWithLocationError = false;

                        // Both the model view used for detailed counting and the string view used
                        // by the fallback are read from this one source.
                        RspecSource rspecSource = new AdvertisementRspecSource(rspec, ModelRspecType.BASIC);
                        try {
                            //Get the number of nodes
                            int count;
                            {
                                // Counting works in two tiers. The node model gives the detailed
                                // counts. If anything in it throws, the BasicStringRspec path
                                // counts plain nodes. If that also fails, count becomes -1.
                                try { //some errors are runtimeExceptions from jFed...

                                    ModelRspec modelRspec = rspecSource.getModelRspec();
                                    if (modelRspec == null)
                                        throw new RuntimeException("Failed to create modelRspec");

                                    if (modelRspec.getNodes() == null)
                                        throw new RuntimeException("Created modelRspec has null node list");

                                    LOG.debug("Advertisement RSpec node count=" + modelRspec.getNodes().size() + "  link count=" + modelRspec.getLinks().size());

                                    boolean debugHasAvailable = false;
                                    boolean debugExclusive = false;
                                    boolean debugExclusiveTrue = false;
                                    boolean debugExclusiveFalse = false;

                                    // A Throwable inside the node loop does not reach the
                                    // fallback. It sets count and countTotal to the full node list
                                    // size, ignored nodes included, and keeps the raw and VM
                                    // counts reached so far.
                                    try {
                                        count = 0;
                                        countTotal = 0;
                                        skippedCount = 0;
                                        countRaw = 0;
                                        countRawTotal = 0;
                                        countVm = 0;
                                        countVmTotal = 0;

                                        for (RspecNode n : modelRspec.getNodes()) {
                                            // Only taken when available resources were requested.
                                            // Such a node raises the total and is otherwise left
                                            // out of the counts and of the glimpse.
                                            if (!requestAndCountAll && Objects.equals(n.getAvailable(), Boolean.FALSE)) {
                                                LOG.warn("We requested only available nodes, but got a node that was not available. The node will be ignored. component_id=" + n.getComponentId());
                                                countTotal++;
                                                continue;
                                            }

                                            if (n.getComponentManagerId() != null)
                                                glimpse.addComponentManagerId(n.getComponentManagerId().getValue());

                                            //we will use exclusive to count VMs / raw
                                            if (n.getExclusive() != null) {
                                                debugExclusive = true;
                                                if (n.getExclusive())
                                                    debugExclusiveTrue = true;
                                                else
                                                    debugExclusiveFalse = true;
                                            }
                                            if (n.getAvailable() != null)
                                                debugHasAvailable = true;

                                            // Defaults for each node: it counts as one raw node,
                                            // available and in total, with zero VMs. A null
                                            // curCount means the node adds 1 to the summary; a
                                            // slot count replaces that 1.
                                            boolean doCount = true;
                                            boolean doCountTotal = true;
                                            Integer curCount = null;
                                            boolean doCountRaw = true;
                                            boolean doCountRawTotal = true;
                                            boolean doCountVm = true;
                                            boolean doCountVmTotal = true;

                                            int curCountRaw = 1;
                                            int curCountRawTotal = 1;
                                            int curCountVm = 0;
                                            int curCountVmTotal = 0;

                                            // An unavailable node keeps its total flags and loses
                                            // only the available ones. For example, 10 raw nodes
                                            // with 3 marked available=false give countRaw 7 and
                                            // countRawTotal 10.
                                            if (requestAndCountAll && Objects.equals(n.getAvailable(), Boolean.FALSE)) {
                                                doCount = false;
                                                doCountVm = false;
                                                doCountRaw = false;
                                            }

                                            // Flags are updated per hardware type, so one node
                                            // with several types collects the effects of all of
                                            // them. A later type can overwrite curCount, but not a
                                            // total flag that mustIgnoreNode already cleared.
                                            Set<String> hwTypeNames = new HashSet<>();
                                            if (n.getHardwareTypes() != null) {
                                                for (HardwareType hwType : n.getHardwareTypes()) {
                                                    String hwTypeName = hwType.getName();
                                                    if (hwTypeName != null)
                                                        hwTypeNames.add(hwTypeName);

                                                    if (hwTypeName != null && listResourcesConfig.mustIgnoreNode(n, hwTypeName, targetServer)) {
                                                        doCount = false;
                                                        doCountTotal = false;
                                                        doCountVm = false;
                                                        doCountRaw = false;
                                                        doCountVmTotal = false;
                                                        doCountRawTotal = false;
                                                        explicitSkippedHwTypes.add(hwTypeName);
                                                    }

                                                    // VM nodes never count as raw. Their slots are only
                                                    // used as counts when a slot value exists and
                                                    // mustCountVmTypeSlots accepts the type; otherwise
                                                    // curCountVm stays 0.
                                                    if (listResourcesConfig.isVm(n, hwTypeName, targetServer)) {
                                                        doCountRaw = false;
                                                        doCountRawTotal = false;

                                                        //only count the type slots if configured for this hardware type
                                                        if (hwType.hasTypeSlots() && hwType.getTypeSlotsInt() != null && listResourcesConfig.mustCountVmTypeSlots(n, hwTypeName, targetServer)) {
                                                            // When two hardware types of one node carry
                                                            // different slot values, the last one wins and the
                                                            // conflict is logged in both places.
                                                            if (curCount != null && hwType.getTypeSlotsInt().intValue() != curCount.intValue()) {
                                                                ListResourcesWrapper.LOG.warn("Count problem: Already saw a different count for hardware_type with type slots. Will overwrite " + curCount + " with " + hwType.getTypeSlotsInt());
                                                                LOG.warn("Count problem: Already saw a different count for hardware_type with type slots. Will overwrite " + curCount + " with " + hwType.getTypeSlotsInt());
                                                            }
                                                            curCount = hwType.getTypeSlotsInt();
                                                            curCountVm = hwType.getTypeSlotsInt();

                                                            // A negative slot value is counted as 0 and the run
                                                            // drops to WARNING. The later FAILURE checks can
                                                            // still override this.
                                                            if (curCount < 0 || curCountVm < 0) {
                                                                LOG.warn("Count problem: node " + n.getComponentId() + " has typeslot with negative value: " + curCount + "  (will consider this 0!)");
                                                                curCount = 0;
                                                                curCountVm = 0;
                                                                status = Result.ResultStatus.WARNING;
                                                            }
                                                            // Worked example: on an "instageni" server, a
                                                            // non-exclusive "pcvm" node with 12 slots gets
                                                            // curCountVm 12 and curCountVmTotal 100.
                                                            // includeVmCountInTotal is false, so the node adds
                                                            // 12 to countVm and 100 to countVmTotal, and 1 to
                                                            // skippedCount.
                                                            curCountVmTotal = listResourcesConfig.getTotalVmCountPerNode(curCountVm, n, hwTypeName, targetServer);

                                                            // Checking doCountTotal first keeps a node that
                                                            // mustIgnoreNode already excluded out of the summary
                                                            // and total.
                                                            if (doCountTotal && listResourcesConfig.includeVmCountInTotal(n, hwTypeName, targetServer)) {
                                                                doCount = true;
                                                                doCountTotal = true;
                                                            } else {
                                                                doCount = false;
                                                                doCountTotal = false;
                                                            }
                                                        }
                                                    }



                                                    // An exclusive node never counts as a VM. With
                                                    // exclusive null, the VM flags stay on, but
                                                    // curCountVm is only nonzero if slots were read.
                                                    if (Objects.equals(n.getExclusive(), Boolean.TRUE)) {
                                                        //all VMs must be non-exclusive to be counted
                                                        doCountVm = false;
                                                        doCountVmTotal = false;
                                                    }
                                                }
                                            }

                                            Server tServ = targetServer;
                                            // The glimpse gets the node's hardware type names
                                            // minus the advertisement artifacts that
                                            // mustExcludeHardwareTypeFromServerGlimpse filters
                                            // out. The counts still use the full set.
                                            Set<String> hwTypeNamesForServerGlimpse = hwTypeNames.stream().filter(Objects::nonNull).filter(hwTypeName -> !listResourcesConfig.mustExcludeHardwareTypeFromServerGlimpse(n, hwTypeName, tServ)).collect(Collectors.toSet());


                                            {
                                                // Only nodes with a component id get component
                                                // details. A node counts as available unless its
                                                // flag is exactly FALSE, so a missing flag means
                                                // available.
                                                if (n.getComponentId() != null) {
                                                    //node info online status/availability
                                                    boolean unavailable = Objects.equals(n.getAvailable(), Boolean.FALSE);

                                                    //parse location
                                                    ServerGlimpse.AdvertisementInfo.ComponentDetails.Location glimpseLocation;
                                                    if (n.getLocation() != null) {
                                                        NodeLocation rspecLocation = n.getLocation();
                                                        try {
                                                            // A latitude or longitude that does not parse as a
                                                            // double throws NumberFormatException. The whole
                                                            // location, country included, is then dropped for
                                                            // that node.
                                                            glimpseLocation = new ServerGlimpse.AdvertisementInfo.ComponentDetails.Location(rspecLocation.getCountry(),
                                                                    rspecLocation.getLatitude() == null ? null : Double.parseDouble(rspecLocation.getLatitude()),
                                                                    rspecLocation.getLongitude() == null ? null : Double.parseDouble(rspecLocation.getLongitude()));
                                                            if (LOG.isDebugEnabled()) {
                                                                if (!debugReportedNodeWithLocation)
                                                                    LOG.debug("Saw a node with node location id=\"" + n.getComponentId() + "\" (this is only reported once)");
                                                                debugReportedNodeWithLocation = true;
                                                            }
                                                        } catch (NumberFormatException e) {
                                                            if (LOG.isDebugEnabled()) {
                                                                if (!debugReportedNodeWithLocationError)
                                                                    LOG.debug("Failed to parse location from rspec node location lat=\"" + rspecLocation.getLatitude() + "\" lng=\"" + rspecLocation.getLongitude() + "\" id=\"" + n.getComponentId() + "\" (this is only reported once)", e);
                                                                debugReportedNodeWithLocationError = true;
                                                            }
                                                            glimpseLocation = null;
                                                        }
                                                    } else {
                                                        if (LOG.isDebugEnabled()) {
                                                            if (!debugReportedNodeWithoutLocation)
                                                                LOG.debug("Saw a node without node location id=\"" + n.getComponentId() + "\" (this is only reported once)");
                                                            debugReportedNodeWithoutLocation = true;
                                                        }
                                                        glimpseLocation = null;
                                                    }

                                                    ServerGlimpse.AdvertisementInfo.ComponentDetails componentDetails =
                                                            new ServerGlimpse.AdvertisementInfo.ComponentDetails(
                                                                    n.getComponentId().getValue(), new ArrayList<>(hwTypeNamesForServerGlimpse), !unavailable, glimpseLocation);

                                                    glimpse.addComponentDetails(componentDetails);
                                                }
                                            }


                                            //add sliverTypes to set
                                            Set<String> sliverTypeNames = new TreeSet<>();
                                            // Sliver type names are collected in a sorted set.
                                            // Only named sliver types decide whether the node has
                                            // sliver types.
                                            if (n.getSliverTypes() != null) {
                                                for (SliverType sliverType : n.getSliverTypes()) {
                                                    if (sliverType.getName() != null)
                                                        sliverTypeNames.add(sliverType.getName());

                                                    //remembers the last default disk image of this sliver type
                                                    String oneDefaultDiskImageId = null;
                                                    if (sliverType.getDiskImages() != null) {
                                                        // Every disk image is merged into the glimpse under
                                                        // its sliver type, even when the type has no name.
                                                        // If several images are marked default, the last one
                                                        // becomes the sliver type's default.
                                                        for (DiskImage diskImage : sliverType.getDiskImages()) {
                                                            if (diskImage.isDefault() != null && diskImage.isDefault() && diskImage.getName() != null)
                                                                oneDefaultDiskImageId = diskImage.getName();

                                                            glimpse.mergeDiskImage(diskImage.getName(), diskImage.getUrl(), diskImage.getDescription(), diskImage.getVersion(), diskImage.getOs(), sliverType.getName());
                                                        }
                                                    }

                                                    if (sliverType.getName() != null) {
                                                        glimpse.mergeSliverTypeInfo(sliverType.getName(), hwTypeNamesForServerGlimpse, oneDefaultDiskImageId);
                                                    }
                                                }
                                            }

                                            // A node with no named sliver types has its filtered
                                            // hardware types recorded as hardware without a sliver
                                            // type.
                                            if (sliverTypeNames.isEmpty()) {
                                                glimpse.addNoSliverHardwareType(hwTypeNamesForServerGlimpse);
                                            }

                                            try {
                                                // Produces lines such as: Counting "n1" of hwType
                                                // "pc" exc=true, as raw=1/1 vm=0/0. A node with a
                                                // null hardware type list throws here. The catch
                                                // only drops the debug line, and counting goes on.
                                                LOG.debug(String.format("Counting \"%s\" of hwType \"%s\" exc=%s, as raw=%d/%d vm=%d/%d",
                                                        friendlyName(n),
                                                        n.getHardwareTypes().stream().map(HardwareType::getName).collect(Collectors.joining("\" and \"")),
                                                        n.getExclusive(),
                                                        doCountRaw ? curCountRaw : 0,
                                                        doCountRawTotal ? curCountRawTotal : 0,
                                                        doCountVm ? curCountVm : 0,
                                                        doCountVmTotal ? curCountVmTotal : 0
                                                ));
                                            } catch (Exception e) {
                                                LOG.error("Error while printing debug info. Will be ignored. "+e.getMessage());
                                            }

                                            if (doCountRaw)
                                                countRaw += curCountRaw;
                                            if (doCountRawTotal)
                                                countRawTotal += curCountRawTotal;
                                            if (doCountVm)
                                                countVm += curCountVm;

                                            // For example, a "docker_cluster" node advertising 60
                                            // slots against the fixed 20 gets its total raised to
                                            // 60, so the available count never exceeds the total.
                                            if (doCountVmTotal) {
                                                if (curCountVm > curCountVmTotal) {
                                                    LOG.warn("More VMs available (" + curCountVm + ") than supposed maximum (" + curCountVmTotal + ") -> Will fix by updating max");
                                                    curCountVmTotal = curCountVm;
                                                }
                                                countVmTotal += curCountVmTotal;
                                            }

                                            // Counted nodes add their slot count, or 1, to the
                                            // summary. Skipped nodes add exactly 1 to skippedCount
                                            // and record their hardware types as implicitly
                                            // skipped.
                                            if (doCount) {
                                                countedHwTypes.addAll(hwTypeNames);
                                                count += (curCount == null ? 1 : curCount);
                                            } else {
                                                implicitSkippedHwTypes.addAll(hwTypeNames);
                                                skippedCount += 1;
                                            }

                                            if (doCountTotal)
                                                countTotal += (curCount == null ? 1 : curCount);
                                        }
                                    } catch (Throwable e) {
                                        ListResourcesWrapper.LOG.warn("Something went wrong while trying to ignore certain hardware types. This error can be ignored but it might cause a bad count.", e);
                                        LOG.warn("Something went wrong while trying to ignore certain hardware types. This error can be ignored but it might cause a bad count.", e);
                                        count = modelRspec.getNodes().size();
                                        countTotal = modelRspec.getNodes().size();
                                    }

                                    // Example: 40 raw nodes plus a VM node with 10 slots that is
                                    // included in the summary give count 50, countRaw 40 and
                                    // countVm 10. The summary is reset to 40.
                                    if (count > countRaw && countRaw > 0 && countVm > 0) {
                                        //when both raw nodes and VMs are found, the summary count is the raw count
                                        LOG.info("           Automatic summary count fixup: " + count + " -> " + countRaw + " (countRaw=" + countRaw + " countVm=" + countVm + ")");
                                        count = countRaw;
                                    }

                                    // Example: an advertisement where every node is a VM excluded
                                    // from the summary leaves count 0. If countVm is 12, the
                                    // summary becomes 12.
                                    if (count == 0 && countRaw == 0 && countVm > 0) {
                                        //only VMs found: the summary count is the VM count
                                        LOG.info("           Automatic summary count fixup: 0 -> " + countVm);
                                        count = countVm;
                                    }

                                    LOG.info("           Counted Hardware Types: " + countedHwTypes);
                                    LOG.info("Implicitly Skipped Hardware Types: " + implicitSkippedHwTypes);
                                    LOG.info("Explicitly Skipped Hardware Types: " + explicitSkippedHwTypes);

                                    LOG.debug("Advertisement RSpec nodes have available: " + debugHasAvailable);
                                    LOG.debug("Advertisement RSpec nodes have exclusive: " + debugExclusive + (debugExclusive ? (" hasTrue=" + debugExclusiveTrue + " hasFalse=" + debugExclusiveFalse) : ""));

                                    LOG.info("Result count=" + count + " countTotal=" + countTotal + " skippedCount=" + skippedCount);
                                    LOG.info("Result count raw " + countRaw + " of " + countRawTotal);
                                    LOG.info("Result count  VM " + countVm + " of " + countVmTotal);

                                    // openflow
                                    countOpenflow = 0;
                                    countOpenflowTotal = 0;
                                    List<? extends OpenflowDataPath> openflowDataPaths = modelRspec.getOpenflowDataPaths();
                                    for (OpenflowDataPath dp : openflowDataPaths) {
                                        if (dp.getDpid() != null) {
                                            //count the Openflow Datapaths that have a dpid
                                            count++;

                                            countOpenflow += 1;
                                            countOpenflowTotal += 1;
                                        }
                                    }
                                    LOG.info("Result count  openflow " + countOpenflow + " of " + countOpenflowTotal);

                                    // ip-addresses
                                    countIpv4 = -1;
                                    countIpv4Total = -1;
                                    if (modelRspec.getRoutableAddressesAvailable() != null)
                                        countIpv4 = modelRspec.getRoutableAddressesAvailable();
                                    if (modelRspec.getRoutableAddressesConfigured() != null)
                                        countIpv4Total = modelRspec.getRoutableAddressesConfigured();
                                    LOG.info("Result count  IPv4 " + countIpv4 + " of " + countIpv4Total);
                                } catch (Throwable t) {
                                    ListResourcesWrapper.LOG.error("Error counting in Advertisement RSpec. Falling back to BasicStringRspec method.\n", t);
                                    LOG.error("\nError counting in Advertisement RSpec (" + t.getMessage() + "). Falling back to BasicStringRspec method.");

                                    try {
                                        StringRspec stringRspec = rspecSource.getStringRspec();
                                        if (stringRspec == null)
                                            throw new RuntimeException("Failed to create stringRspec");

                                        // The casts rely on the source returning a
                                        // BasicStringRspec. A ClassCastException here is caught
                                        // like any other failure and gives count -1.
                                        if (!((BasicStringRspec) stringRspec).isWellFormed())
                                            throw new RuntimeException("RSpec is not well formed XML");

                                        if (!((BasicStringRspec) stringRspec).isValidRspec())
                                            throw new RuntimeException("RSpec is not valid XML");

                                        List<BasicStringRspec.BasicNodeInfo> nodeInfos = ((BasicStringRspec) stringRspec).getBasicNodeInfo();
                                        if (nodeInfos == null)
                                            throw new RuntimeException("Created stringRspec has null nodeInfos list");

                                        count = nodeInfos.size();
                                        countTotal = nodeInfos.size();
                                    } catch (Throwable t2) {
                                        ListResourcesWrapper.LOG.error("Error counting using fallback, in Advertisement RSpec\n", t2);
                                        LOG.error("\nError counting in Advertisement RSpec (" + t2.getMessage() + "). Both ModelRspec and BasicStringRspec methods failed.");
                                        // countTotal keeps its previous value here, so the summary
                                        // can report -1 available against an older total.
                                        count = -1; //-1 the value used for error in Counting...
                                    }
                                }
                            }

                            {
                                // Writes the "count" subresult as a sorted map of countMap
                                // entries. The two-number setCount calls pass the total first and
                                // the available count second.
                                Map<String, Object> countSubresult = new TreeMap<>();
                                subresults.put("count", countSubresult);
                                LOG.debug("\nCounted " + count + " nodes in Advertisement RSpec");
                                countSubresult.put("summary", countMap(count, countTotal));
                                glimpse.setCount(ServerGlimpse.AdvertisementInfo.CountedObject.ANY, countTotal, count);

                                if (requestAndCountAll) {
                                    countSubresult.put("raw", countMap(countRaw, countRawTotal));
                                    countSubresult.put("vm", countMap(countVm, countVmTotal));

                                    glimpse.setCount(ServerGlimpse.AdvertisementInfo.CountedObject.RAW_PC, countRawTotal, countRaw);
                                    glimpse.setCount(ServerGlimpse.AdvertisementInfo.CountedObject.VM, countVmTotal, countVm);
                                } else {
                                    countSubresult.put("raw", countMap(countRaw, null));
                                    countSubresult.put("vm", countMap(countVm, null));

                                    glimpse.setCount(ServerGlimpse.AdvertisementInfo.CountedObject.RAW_PC, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE, countRaw);
                                    glimpse.setCount(ServerGlimpse.AdvertisementInfo.CountedObject.VM, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE, countVm);
                                }

                                // The IPv4 entry appears when either number is known. The
                                // available value is passed to the glimpse even when it is still
                                // -1 and only the total is known.
                                if (countIpv4 >= 0 || countIpv4Total >= 0) {
                                    countSubresult.put("ipv4", countMap(countIpv4, countIpv4Total >= 0 ? countIpv4Total : null));
                                    glimpse.setCount(ServerGlimpse.AdvertisementInfo.CountedObject.IPV4, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE, countIpv4);
                                    if (countIpv4Total >= 0)
                                        glimpse.setCount(ServerGlimpse.AdvertisementInfo.CountedObject.IPV4, ServerGlimpse.AdvertisementInfo.CountScope.ALL, countIpv4Total);
                                }

                                if (countOpenflow >= 0 || countOpenflowTotal >= 0) {
                                    countSubresult.put("openflow", countMap(countOpenflow, countOpenflowTotal >= 0 ? countOpenflowTotal : null));
                                    glimpse.setCount(ServerGlimpse.AdvertisementInfo.CountedObject.OPENFLOW, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE, countOpenflow);
                                    if (countOpenflowTotal >= 0)
                                        glimpse.setCount(ServerGlimpse.AdvertisementInfo.CountedObject.OPENFLOW, ServerGlimpse.AdvertisementInfo.CountScope.ALL, countOpenflowTotal);
                                }
                            }

                            // A negative summary count, including the -1 from a failed fallback,
                            // turns the run into FAILURE.
                            if (count < 0 || status == null)
                                status = Result.ResultStatus.FAILURE;

                            // Overrides the previous check only when the server id parameter is
                            // 325 and counting failed completely. The parameter is known to be
                            // non-null here because of the check at the start of the method.
                            if (count == -1 && testInstance.getServerIdParameter().equals(325)) {
                                status = Result.ResultStatus.SUCCESS;
                                ListResourcesWrapper.LOG.warn("HARDCODED SPECIAL CASE: Forcing test to SUCCESS for bristol_openflow if count == -1");
                                LOG.debug("HARDCODED SPECIAL CASE: Forcing test to SUCCESS for bristol_openflow if count == -1");
                            }


                            LOG.debug("Interpretted node count as " + status + "");
                        } catch (Exception e) {
                            ListResourcesWrapper.LOG.error("Caught exception while processing advertisement", e);
                            status = Result.ResultStatus.FAILURE;

                            LOG.debug("Caught exception while processing advertisement:\n" + TextUtil.exceptionToString(e) + "");
                        }
                    } catch (Exception e) {
                        ListResourcesWrapper.LOG.error("Caught exception while processing advertisement", e);
                        status = Result.ResultStatus.FAILURE;

                        LOG.debug("Caught exception while processing advertisement:\n" + TextUtil.exceptionToString(e) + "");

                    }
                } else if (advRspecTypeAndVersion.equals(geni3)){
                    Map<String, Object> countSubresult = new TreeMap<>();
                    subresults.put("count", countSubresult);
                    countSubresult.put("summary", countMap(-1, null));

                    status = Result.ResultStatus.FAILURE;
                    LOG.debug("\n\nDid not find Advertisement RSpec in ListResources reply: ListResources " + status + "");
                } else {
                    Map<String, Object> countSubresult = new TreeMap<>();
                    subresults.put("count", countSubresult);
                    countSubresult.put("summary", countMap(-1, null));

                    status = Result.ResultStatus.SUCCESS;
                    LOG.debug("\n\nType of Advertisement RSpec in ListResources reply is not supported ("+advRspecTypeAndVersion+") -> treating ListResources call as " + status + "");
                }
            } catch (Throwable e) {
                status = Result.ResultStatus.FAILURE;
                LOG.error("Caught unexpected \""+e.getClass().getName()+"\":", e);
                ListResourcesWrapper.LOG.error("Caught unexpected \"" + e.getClass().getName() + "\"", e);
            }
            LOG.debug("Finished ListResources at " + new Date() + "");

        }
        if (glimpse != null) {
            // create() is called here only to render the glimpse for logging. The builder itself
            // is what gets attached to the result.
            ListResourcesWrapper.LOG.debug("Will update ServerGlimpse. new glimpse:\n" + glimpse.create().toString());
            LOG.debug("Will update ServerGlimpse. new glimpse:\n" + glimpse.create().toString());
        } else {
            ListResourcesWrapper.LOG.debug("no glimpse to update");
            LOG.debug("no glimpse to update");
        }

        // The reports are rendered after all logging above, so they contain everything written to
        // reportState. A rendering failure only drops that one log.
        String htmlReportContent = null;
        try {
            htmlReportContent = callReport.toHtmlString(false);
        } catch (Throwable e) {
            LOG.error("Error writing HTML report", e);
        }

        String xmlReportContent = null;
        try {
            xmlReportContent = callReportWriter.writeCallReportToString(callReport, false);
        } catch (Throwable e) {
            LOG.error("Error writing XML report", e);
        }

        // The result is built with the status that survived all stages above and with the
        // collected subresults.
        ResultBuilder testResult = initResult();
        testResult.addResults(subresults);
        testResult.setSummary(status);

        TestCallCreatedObjects res = new TestCallCreatedObjects(testResult);
        if (xmlReportContent != null)
            res.addLog("callXmlLogUrl", "call_log.xml", xmlReportContent, Log.LogMediaType.XML, null);
        if (htmlReportContent != null)
            res.addLog("callHtmlLogUrl", "call_log.html", htmlReportContent, Log.LogMediaType.HTML, null);
        if (createdRspecLog != null)
            res.addCreatedLog(createdRspecLog);

        if (glimpse != null) {
            res.addServerGlimpse(glimpse);
            // The copy is needed because glimpse is assigned twice, so it is not effectively final
            // and the lambda cannot capture it. The callback links the glimpse to the stored
            // result once that result's id is known.
            ServerGlimpseBuilder finalGlimpse = glimpse;
            res.addOnResultIdKnownCallback(result -> finalGlimpse.setAdvertisementResult(result));
        }

        return res;
    }

    /**
     * Prefers the component name, then the resource name of the component id. It returns null when
     * neither exists, which String.format prints as "null".
     */
    private String friendlyName(RspecNode node) {
        if (node.getComponentName() != null)
            return node.getComponentName();
        if (node.getComponentId() != null)
            return node.getComponentId().getResourceName();
        return null;

    }

    @Nonnull
    @Override
    protected ResultBuilder initResult() {
        return createBasicTestResult(null);
    }

    /**
     * The outcome of one call. The two-argument form carries the RSpec text, which may be null,
     * and the chosen type. The no-argument form marks a cancelled call with both fields null,
     * which runTestCall maps to CANCELLED.
     */
    public static class ListResourcesResult {
        public final String rspec;
        public final TypeAndVersion version;
        public final boolean cancelled;

        public ListResourcesResult(String rspec, TypeAndVersion version) {
            this.rspec = rspec;
            this.version = version;
            this.cancelled = false;
        }

        public ListResourcesResult() {
            this.rspec = null;
            this.version = null;
            this.cancelled = true;
        }
    }

    /**
     * The preferred advertisement type. Matching against it ignores case, as defined in
     * TypeAndVersion.equals.
     */
    public static final TypeAndVersion geni3 = new TypeAndVersion("geni", "3");

    /**
     * Steps run in a fixed order: user from PEM, injector, wrappers, optional proxy, GetVersion,
     * type choice, user credential, ListResources. A credential error or unusable credentials
     * return a cancelled result instead of throwing. The available flag is passed straight to
     * ListResources.
     */
    public static ListResourcesResult callListResources(@Nonnull final TestInstance testInstance,
                                                        @Nonnull final TestDefinition testDefinition,
                                                        @Nonnull final String webApiCLientUrlReadBase,
                                                        @Nonnull final FedmonWebApiClient webApiClient,
                                                        @Nonnull final TestbedInfoSource testbedInfoSource,
                                                        @Nonnull final AuthorityFinder authorityFinder,
                                                        @Nonnull final Logger reportState,
                                                        @Nonnull Server targetServer,
                                                        @Nonnull final be.zalbera.ilabt.jfed.log.Logger logger, boolean available, boolean useUserProxy) throws JFedException, IOException, InterruptedException, FedmonWebApiClient.FedmonWebApiClientException {
        String keyCertContent = getTestUserPem(webApiClient, testInstance);
        {
            char[] keyPass = null;
            GeniUser user;
            try {
                GeniUserFactory geniUserFactory = new GeniUserFactory(authorityFinder);
                // The factory is given a null key password. An InvalidLoginException is wrapped in
                // a RuntimeException, which runTestCall catches as a plain Exception and reports
                // as FAILURE.
                user = geniUserFactory.createGeniUser(keyCertContent, keyPass, null, null);

                // These checks only run when assertions are enabled. If one fails, runTestCall
                // catches the AssertionError and marks the call failed.
                assert user != null;
                assert user.getUserUrn() != null;
                assert user.getUserAuthorityServer() != null;
            } catch (InvalidLoginException e) {
                throw new RuntimeException(e);
            }

            reportState.debug("Will make ListResource read Testbed and Server info from \"" + webApiCLientUrlReadBase + "\"");

            // Each call builds a fresh injector from these modules. The preferences module gets
            // the read base URL, which the debug message above reports as the source of testbed
            // and server info for the wrappers.
            Module preferencesModule = new CorePreferencesModule(webApiCLientUrlReadBase);
            Module webApiClientModule = new JFedWebApiClientModule();
            Injector injector = Guice.createInjector(
                    new BasicTestbedInfoModule(),
                    new DirectUserModule(user),
                    new PreLoginCoreModule(),
                    new PostLoginCoreModule(),
                    preferencesModule,
                    webApiClientModule
            );


            AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory wrapperFactory = injector.getInstance(AutomaticAggregateManagerWrapper.AutomaticAggregateManagerWrapperFactory.class);
            AutomaticAggregateManagerWrapper wrapper = wrapperFactory.create(logger, targetServer);
            AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory credentialWrapperFactory = injector.getInstance(AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory.class);
            AutomaticUserAndSliceApiWrapper credWrapper = credentialWrapperFactory.create(logger);

            // Only the first proxy of the user authority's testbed is used, on the first port of
            // its port range. The login name is the encoded resource name of the user URN. Without
            // an authority testbed, or without proxies, the call goes on without a proxy; only the
            // empty proxy list logs a warning.
            if (useUserProxy) {
                Server userAuth = user.getUserAuthorityServer();
                if (userAuth != null && userAuth.getTestbed() != null) {
                    if (userAuth.getTestbed().getProxies().isEmpty()) {
                        reportState.warn("This logged in user's authority does not have a proxy that jFed can use.");
                    } else {
                        Proxy authProxyInfo = userAuth.getTestbed().getProxies().get(0);

                        VlanRange portRange = new VlanRange(authProxyInfo.getPortRange());

                        Integer port = portRange.getFirst();

                        SshKeyInfo userSshKeyInfo = SshKeyInfoFactory.createGeniUserSshKeyInfo(user);

                        JFedConnection.ProxyInfo proxyInfo = new JFedConnection.SshProxyInfo(
                                authProxyInfo.getHostname(),
                                port,
                                user.getUserUrn().getEncodedResourceName(), //this is what is usually used to log in
                                userSshKeyInfo,
                                authProxyInfo.getHostKey(),
                                true
                        );

                        reportState.info("Using proxy for SA and AM connections: " + proxyInfo);
                        SfaConnectionPool con = injector.getInstance(SfaConnectionPool.class);
                        con.setDefaultProxy(proxyInfo);
                    }
                }
            }

            reportState.debug("Will call GetVersion on server with id=" + wrapper.getAmServer().getId() + " name=" + wrapper.getAmServer().getName() + " urn=" + wrapper.getAmServer().getDefaultComponentManagerUrn() + " (allowedCertificateAlias=" + wrapper.getAmServer().getAllowedCertificateAlias() + " knownCert="+wrapper.getAmServer().getCertificateChain()+")");
            // The raw GetVersion reply is handed unchanged to getBestSupportedAdvertismentVersion,
            // which copes with any shape by falling back to geni3.
            Map getVersionRes = wrapper.getVersion();

            TypeAndVersion advRspecTypeAndVersion = getBestSupportedAdvertismentVersion(getVersionRes, geni3);
            assert advRspecTypeAndVersion != null;

            reportState.debug("  GetVersion geni_ad_rspec_versions parsing -> best matching advertisement RSpec type is: " + advRspecTypeAndVersion + ". It will be used in the ListResources call.");

            reportState.debug("Will get User Credential form user authority");
            List<AnyCredential> cred;
            try {
                // Fetches user credentials, not slice credentials. A JFedException or credentials
                // that hasUsableCredentials rejects end the call as cancelled, so the test is not
                // counted as a failure of the server.
                cred = credWrapper.getUserCredentialsWithRetry(logger, user.getUserUrn()); //don't use UserRequest cred (=slice cred)
                reportState.debug("  Got " + cred.size() + " credential(s) from user authority");
            } catch (JFedException e) {
                LOG.error("Error while fetching credential. Will CANCEL this result.", e);
                reportState.error("Error while fetching credential. Will CANCEL this result.", e);
                return new ListResourcesResult();
            }
            if (!AutomaticUserAndSliceApiWrapper.hasUsableCredentials(cred)) {
                LOG.info("The credentials received from the MA are not usable (missing or too early expire date). Will have to CANCEL this test.");
                reportState.debug("  The credentials received from the MA are not usable (missing or too early expire date). Will have to CANCEL this test.");
                return new ListResourcesResult();
            }

            reportState.debug("Will call ListResources on server with id=" + wrapper.getAmServer().getId() + " name=" + wrapper.getAmServer().getName() + " urn=" + wrapper.getAmServer().getDefaultComponentManagerUrn() + " (allowedCertificateAlias=" + wrapper.getAmServer().getAllowedCertificateAlias() + ")");

            // The RSpec text is returned as received. runTestCall treats a null text with a geni 3
            // type as FAILURE.
            String rspec = wrapper.listResources(cred, available, advRspecTypeAndVersion.getType(), advRspecTypeAndVersion.getVersion());

            return new ListResourcesResult(rspec, advRspecTypeAndVersion);
        }
    }

    /**
     * A null argument leaves its key out. For example countMap(7, 10) gives {available=7,
     * total=10} and countMap(-1, null) gives {available=-1}.
     */
    private static Map<String, Integer> countMap(Integer available, Integer total) {
        Map<String, Integer> res = new HashMap<>();
        if (available != null)
            res.put("available", available);
        if (total != null)
            res.put("total", total);
        return res;
    }


    /**
     * An advertisement RSpec type and version pair whose equality ignores case in both fields.
     */
    public static class TypeAndVersion {
        private final String type;
        private final String version;

        public TypeAndVersion(String type, String version) {
            this.type = type;
            this.version = version;
        }

        public String getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            // Quotes both parts, so geni3 prints as "geni" "3" in the debug logs.
            return "\""+type+"\" \""+version+"\"";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TypeAndVersion that = (TypeAndVersion) o;

            if (type != null ? !type.equalsIgnoreCase(that.type) : that.type != null) return false;
            if (version != null ? !version.equalsIgnoreCase(that.version) : that.version != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Lowercasing before hashing keeps hashCode consistent with the case-insensitive
            // equals. For example "GENI" "3" and "geni" "3" hash alike.
            int result = type != null ? type.toLowerCase().hashCode() : 0;
            result = 31 * result + (version != null ? version.toLowerCase().hashCode() : 0);
            return result;
        }
    }

    /**
     * This method checks whether a preferred TypeAndVersion is present in the getversion result
     * and return it if available. Otherwise, it returns the last valid TypeAndVersion found.
     * If no valid TypeAndVersion is present, the preferred one is given as result.
     */
    @Nonnull
    private static TypeAndVersion getBestSupportedAdvertismentVersion(@Nullable Map getVersionReply, @Nonnull TypeAndVersion preferred) {
        LOG.debug("getBestSupportedAdvertismentVersion getVersionReply");
        TypeAndVersion fallback = preferred;

        if (getVersionReply == null) {
            LOG.debug("   RET getVersionReply == null");
            return fallback;
        }

        // Expects the XML-RPC shape: a "value" Hashtable holding a "geni_ad_rspec_versions" Vector
        // of Hashtables. Any mismatch in that chain returns the preferred pair.
        Object valueO = getVersionReply.get("value");
        if (valueO == null) {
            LOG.debug("   RET valueO == null   -> "+ XmlRpcPrintUtil.xmlRpcObjectToString(getVersionReply));
            return fallback;
        }
        if (! (valueO instanceof Hashtable)) {
            LOG.debug("   RET  ! (valueO instanceof Hashtable) -> "+ XmlRpcPrintUtil.xmlRpcObjectToString(getVersionReply));
            return fallback;
        }

        Hashtable valueHt = (Hashtable) valueO;
        Object adRspecVersions = valueHt.get("geni_ad_rspec_versions");
        if (adRspecVersions == null) {
            LOG.debug("   RET adRspecVersions == null   -> "+ XmlRpcPrintUtil.xmlRpcObjectToString(getVersionReply));
            return fallback;
        }
        if (! (adRspecVersions instanceof Vector)) {
            LOG.debug("   RET  ! (adRspecVersions instanceof Vector) -> "+ XmlRpcPrintUtil.xmlRpcObjectToString(getVersionReply));
            return fallback;
        }
        Vector adRspecVersionsV = (Vector) adRspecVersions;
        LOG.debug("    -> " + adRspecVersionsV.size() + " advertised");

        if (adRspecVersionsV.size() == 0) {
            //nothing advertised => keep default
            return fallback;
        } else {
            TypeAndVersion valid = null;
            for (Object o : adRspecVersionsV) {
                if (o != null && o instanceof Hashtable) {
                    Hashtable e = (Hashtable) o;
                    // Concatenating with "" turns a missing entry into the text "null". That is
                    // why validity is checked on the raw map values below and not on these
                    // strings.
                    String type = e.get("type")+"";
                    String namespace = e.get("namespace")+"";
                    String version = e.get("version")+"";

                    LOG.debug("     -> type="+type+" version="+version);

                    if (e.get("type") != null && e.get("version") != null) {
                        LOG.debug("     -> found valid");
                        valid = new TypeAndVersion(type, version);
                        // Example: entries [{type=A, version=2}, {type=GENI, version=3}] return
                        // geni3 itself at the second entry. Entries [{type=A, version=2}] alone
                        // return A 2, which runTestCall later treats as an unsupported type and
                        // reports as SUCCESS with summary -1.
                        if (valid.equals(preferred)) {
                            LOG.debug("     -> returning matched preferred");
                            return preferred;
                        }
                    } else
                        LOG.debug("     -> found invalid");
                    continue;
                }
            }

            // no match => return any found for which type + version != null
            if (valid != null) {
                LOG.debug("   -> returning valid");
                return valid;
            } else {
                LOG.debug("   -> returning fallback");
                return fallback;
            }
        }
    }
}
