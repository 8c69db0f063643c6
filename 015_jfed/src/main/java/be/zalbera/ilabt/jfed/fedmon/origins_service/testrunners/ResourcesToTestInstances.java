package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.call_log_output.CallReport;
import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.fedmon.origins_service.OriginsService;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.Slf4jHelper;

import java.io.File;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test runner that edits other test instances through the web API instead of testing a testbed
 * directly; its only real work happens in runTestCall.
 */
public class ResourcesToTestInstances extends TestRunner {

    private static final Logger LOG = LoggerFactory.getLogger(ResourcesToTestInstances.class);


    /**
     * Passed unchanged to ListResourcesWrapper.callListResources, together with authorityFinder,
     * to reach the testbed's component manager.
     */
    private final AuthorityListModel authorityListModel;
    private final AuthorityFinder authorityFinder;

    /**
     * Creates the per-run CallReport; callReportWriter later serialises that report to
     * call_log.xml.
     */
    private final CallReportFactory callReportFactory;
    private final CallReportWriter callReportWriter;

    public ResourcesToTestInstances(Task task, TestInstance test, TestDefinition testDefinition,
                             OriginsService originsService,
                             AuthorityListModel authorityListModel,
                             AuthorityFinder authorityFinder,
                             CallReportFactory callReportFactory,
                             CallReportWriter callReportWriter) {
        super(task, test, testDefinition, originsService);
        this.authorityListModel = authorityListModel;
        this.authorityFinder = authorityFinder;
        this.callReportFactory = callReportFactory;
        this.callReportWriter = callReportWriter;
    }


    /**
     * Returns the client held by the TestRunner superclass, so the same client serves both the
     * parameter lookups and the instance edits.
     */
    @Override
    public FedmonWebApiClient getFedmonWebApiClient() {
        return fedmonWebApiClient;
    }

    @Override
    public Result runTestCall(Logger testLog, PrintStream outputStream) {
        // The report's current state is the sink for everything logged in this run, through both
        // the multiplex logger and the jFed logger's result listener.
        final CallReport callReport = callReportFactory.createCallReport("ResourcesToTestInstances Call Details", "ResourcesToTestInstances");
        final CallReport.State reportState = callReport.getCurState();

        // This local LOG shadows the static one, so every message in this method reaches both the
        // test log and the call report.
        Logger LOG = Slf4jHelper.createMultiplexLogger(testLog, reportState);
        LOG.debug("Starting ResourcesToTestInstances with id"+testInstance.getId()+" at "+new Date());

        final Map<String,String> subresults = new HashMap<>();

        Result.ResultStatus status;

        try {
            //input params
            final boolean deleteNonAvailable = testInstance.getBooleanParameterOrDefault("delete_non_available", testDefinition) == Boolean.TRUE;
            final boolean disableNonAvailable = testInstance.getBooleanParameterOrDefault("disable_non_available", testDefinition) == Boolean.TRUE;
            final boolean deleteAll = testInstance.getBooleanParameterOrDefault("delete_all", testDefinition) == Boolean.TRUE;
            final boolean targetEnabled = testInstance.getBooleanParameterOrDefault("target_enabled", testDefinition) == Boolean.TRUE;
            // Unlike the flags above, this one defaults to true, because only an explicit FALSE
            // turns it off.
            boolean useOnlyAvailableResources = testInstance.getBooleanParameterOrDefault("use_only_available_resources", testDefinition) != Boolean.FALSE;

            final Integer targetFrequencyId = testInstance.getIntegerParameterOrDefault("target_frequency", testDefinition);
            // Optional.get throws when the frequency id is unknown; the Throwable catch below
            // turns that into a FAILURE result.
            final Frequency targetFrequency = fedmonWebApiClient.getFrequency(targetFrequencyId).get();

            final String targetUser = testInstance.getParameterOrDefault("target_user", testDefinition);
            final String testbedShortname = testInstance.getParameter("testbed");
            // A null testbed parameter aborts the run, and the message then prints "null"; this is
            // caught below and ends as FAILURE.
            if (testbedShortname == null) {
                throw new IllegalStateException("testinstance with invalid testbed: "+testbedShortname);
            }

            final Testbed testbed = originsService.getTestbeds().get(testbedShortname);
            if (testbed == null) {
                throw new IllegalStateException("testinstance with unknown testbed: "+testbedShortname);
            }

            // Only instances matching "autonodelogin" and this testbed's shortname come back; the
            // following loop narrows them further.
            List<TestInstance> alreadyExistingTestInstances = fedmonWebApiClient.getTestInstances(new TestInstanceFilter(null, null, "autonodelogin", null, null, null, testbedShortname, null, Optional.empty()), Optional.empty(), Optional.empty());

            //for fast node existence lookup
            final Map<String,TestInstance> existingTestInstancesByNode = new HashMap<>();
            // Only instances whose name starts with "auto" and whose fixed_node_urn is non-blank
            // are indexed. The key is the untrimmed URN, and if two instances share a URN the
            // later one replaces the earlier, so the earlier is neither updated nor removed.
            for (TestInstance ti : alreadyExistingTestInstances) {
                if (ti.getName().startsWith("auto")) { //only handle auto nodes
                    String nodeUrnString = ti.getParameter("fixed_node_urn");
                    if (nodeUrnString != null) {
                        if (!nodeUrnString.trim().isEmpty())
                            existingTestInstancesByNode.put(nodeUrnString, ti);
                    }
                }
            }

            LOG.debug("Found "+alreadyExistingTestInstances.size()+" TestInstances for testbed "+testbedShortname+" of which "+existingTestInstancesByNode.size()+" are automaticly generated node login tests.");

            // delete_all skips ListResources entirely and deletes only the indexed auto instances,
            // so other instances returned by the query stay.
            if (deleteAll) {
                LOG.warn("delete_all set: Deleting "+existingTestInstancesByNode.size()+" existing tests");
                for (TestInstance ti : existingTestInstancesByNode.values()) {
                    fedmonWebApiClient.deleteTestInstance(ti);
                }
                status = Result.ResultStatus.SUCCESS;

            } else {
                // jFed's own logger, whose call results are fed into the report state so the
                // ListResources call appears in the call log.
                be.zalbera.ilabt.jfed.log.Logger gemiLogger = new be.zalbera.ilabt.jfed.log.Logger();
                gemiLogger.addResultListener(reportState);

                // The use_only_available_resources flag is passed straight through here; the
                // returned rspec may be null.
                ListResourcesWrapper.ListResourcesResult listResourcesResult = ListResourcesWrapper.callListResources(
                        testInstance,
                        testDefinition,
                        fedmonWebApiClient,
                        authorityListModel,
                        authorityFinder,
                        LOG, testbed.getComponentManager(), gemiLogger,
                        useOnlyAvailableResources, false
                );
                LOG.debug("Got Advertisement RSpec of all resources. size="+(listResourcesResult.rspec == null ? "null" : listResourcesResult.rspec.length()));

                String rspec = listResourcesResult.rspec;

                // A null rspec or any version other than geni3 ends in FAILURE, and nothing is
                // added, updated or removed.
                if (rspec != null && listResourcesResult.version.equals(ListResourcesWrapper.geni3)) { //only geni3 advertisement RSpecs are handled
                    AdvertisementRspecSource advertisementRspecSource = new AdvertisementRspecSource(rspec, ModelRspecType.BASIC);
                    ModelRspec modelRspec = advertisementRspecSource.getModelRspec();

                    LOG.debug("Advertisement RSpec has "+modelRspec.getNodes().size()+" nodes");

                    // Every advertised node with a component id, keyed by the URN's string form;
                    // the stale-instance pass below relies on exact string equality with the
                    // stored fixed_node_urn.
                    Map<String,RspecNode> listResourcesNodes = new HashMap<>();
                    for (RspecNode node : modelRspec.getNodes()) {
                        GeniUrn componentId = node.getComponentId();
                        // Nodes without a component id are ignored: they get no test instance and
                        // are not added to the lookup map.
                        if (componentId != null) {
                            listResourcesNodes.put(componentId.toString(), node);

                            if (existingTestInstancesByNode.containsKey(componentId.toString())) {
                                boolean changed = false;

                                TestInstance nodeTestInstance = existingTestInstancesByNode.get(componentId.toString());

                                // An instance needs an update if its enabled state, frequency id
                                // or test version differs from the targets. For example, a
                                // disabled instance with target_enabled=true is marked changed,
                                // and so is one with no frequency at all.
                                if (nodeTestInstance.isEnabled() != targetEnabled) {
                                    changed = true;
                                }

                                if (nodeTestInstance.getFrequency() == null || nodeTestInstance.getFrequency().getId() != targetFrequencyId) {
                                    changed = true;
                                }

                                // Covers the case where exactly one side has a test version, which
                                // the equals check below cannot catch when the node's version is
                                // null.
                                if ((nodeTestInstance.getTestVersion() == null) != (testInstance.getTestVersion() == null)) {
                                    changed = true;
                                }

                                if (nodeTestInstance.getTestVersion() != null && (testInstance != null && !nodeTestInstance.getTestVersion().equals(testInstance.getTestVersion())))
                                    changed = true;

                                if (changed) {
                                    LOG.debug("Found test for existing node that needs update: " + componentId);

                                    //do update. Should keep ID to be recognized
                                    nodeTestInstance = new TestInstance(
                                            nodeTestInstance.getId(), nodeTestInstance.getName(), nodeTestInstance.getTestDefinitionName(),
                                            testInstance.getTestVersion(),
                                            targetEnabled,
                                            nodeTestInstance.getAllowRestart(), targetFrequency,
                                            nodeTestInstance.getNextRun(), nodeTestInstance.getLastRun(),
                                            nodeTestInstance.getParameters(), nodeTestInstance.getLastResultId(), nodeTestInstance.getLastResultIdExcludingCancelled(), nodeTestInstance.getActiveTaskId()
                                    );
                                    // The rebuilt instance keeps the id, name, parameters, run
                                    // times and result ids, and replaces only test version,
                                    // enabled state and frequency, so the server updates the same
                                    // record.
                                    fedmonWebApiClient.updateTestInstance(nodeTestInstance);
                                } else {
                                    LOG.debug("Found test for existing node: " + componentId);
                                }
                            } else {
                                LOG.debug("Add test for missing node: " + componentId);

                                // fixed_node_urn is what makes this instance show up in the index
                                // on the next run, so that it is updated instead of added again.
                                Map<String, String> parameters = new HashMap<>();
                                parameters.put("user", targetUser);
                                parameters.put("testbed", testbedShortname);
                                parameters.put("fixed_node_urn", componentId.toString());

                                // The "auto" prefix lets the next run's startsWith check index
                                // this instance; it starts with restarts disallowed and with no
                                // run or result history.
                                TestInstance nodeTestInstance = new TestInstance(
                                        "auto" + componentId.getResourceName(),
                                        "autonodelogin",
                                        testInstance.getTestVersion(),
                                        targetEnabled,
                                        false,
                                        targetFrequency,
                                        null, null,
                                        parameters,
                                        null, null, null);

                                fedmonWebApiClient.addTestInstance(nodeTestInstance);
                            }
                        }
                    }

                    //find old existing tests for non-existing nodes

                    for (Map.Entry<String,TestInstance> e : existingTestInstancesByNode.entrySet()) {
                        String nodeUrnString = e.getKey();
                        TestInstance ti = e.getValue();

                        if (!listResourcesNodes.containsKey(nodeUrnString)) {
                            if (ti != null) {
                                // Disabled instances for missing nodes are always left as they
                                // are, whatever the disable or delete flags say.
                                if (!ti.isEnabled()) {
                                    LOG.debug("Found disabled test for node that no longer is available. Will leave as is.");
                                } else {
                                    // disable_non_available wins when both flags are set. The
                                    // disabling update also resets the test version and frequency
                                    // to the current targets.
                                    if (disableNonAvailable) {
                                        LOG.info("Found enabled test for node that no longer is available: will disable it: "+nodeUrnString);
                                        TestInstance nodeTestInstance = new TestInstance(
                                                ti.getId(),
                                                ti.getName(),
                                                ti.getTestDefinitionName(),
                                                testInstance.getTestVersion(),
                                                false,
                                                ti.getAllowRestart(), targetFrequency,
                                                ti.getNextRun(), ti.getLastRun(),
                                                ti.getParameters(), ti.getLastResultId(), ti.getLastResultIdExcludingCancelled(), ti.getActiveTaskId()
                                        );
                                        fedmonWebApiClient.updateTestInstance(nodeTestInstance);


                                    } else if (deleteNonAvailable) {
                                        LOG.info("Found enabled test for node that no longer is available: will DELETE it: "+nodeUrnString);
                                        fedmonWebApiClient.deleteTestInstance(ti);

                                    } else {
                                        // With neither flag set the instance stays enabled and
                                        // keeps running against the missing node.
                                        LOG.info("Found enabled test for node that no longer is available: \""+nodeUrnString+"\" delete_non_available is not set, so will do nothing.");
                                        //do nothing
                                    }
                                }
                            }
                        }

                    }

                    LOG.info("Processed all nodes.");

                    // SUCCESS is reported even when individual adds, updates or deletes changed
                    // nothing, provided no call threw.
                    status = Result.ResultStatus.SUCCESS;
                } else {
                    LOG.warn("Unsupported Advertisement RSpec type. Can do nothing: "+listResourcesResult.version);
                    status = Result.ResultStatus.FAILURE;
                }
            }
        } catch (Throwable t) {
            LOG.error("Caught unexpected error", t);
            status = Result.ResultStatus.FAILURE;
        }

        LOG.debug("Finished ResourcesToTestInstances at "+new Date()+"");

        // File paths and URLs are plain string concatenations of the same two base names onto the
        // output directory and its URL path.
        String callsOutputXmlFileName = getTestOutputDir() + "call_log.xml";
        String callsOutputHtmlFileName = getTestOutputDir() + "call_log.html";
        String callsOutputXmlUrl = getTestOutputAbsUrlPath() + "call_log.xml";
        String callsOutputHtmlUrl = getTestOutputAbsUrlPath() + "call_log.html";
        File callsOutputXmlFile = new File(callsOutputXmlFileName);
        File callsOutputHtmlFile = new File(callsOutputHtmlFileName);

        // Each report write has its own catch, so a failed HTML write neither stops the XML write
        // nor changes the status.
        try {
            callReport.toHtmlFile(callsOutputHtmlFile, false);
        } catch (Throwable e) {
            LOG.error("Error writing HTML report to \""+callsOutputHtmlFileName+"\"",e);
        }

        try {
            callReportWriter.writeCallReport(callReport, callsOutputXmlFile, false);
        } catch (Throwable e) {
            LOG.error("Error writing XML report to \""+callsOutputXmlFileName+"\"",e);
        }

        // initResult supplies the base Result; its sub-results are then the report locations, and
        // the summary is set last from status.
        Result testResult = initResult();
        for (Map.Entry<String,String> e : subresults.entrySet())
            testResult.addSubResult(e.getKey(), e.getValue());

        testResult.addSubResult("callXmlLogFile", callsOutputXmlFileName);
        testResult.addSubResult("callXmlLogUrl", callsOutputXmlUrl);
        testResult.addSubResult("callHtmlLogFile", callsOutputHtmlFileName);
        testResult.addSubResult("callHtmlLogUrl", callsOutputHtmlUrl);
        testResult.setSummary(status);
        return testResult;
    }

    @Override
    protected Result initResult() {
        return createBasicTestResult(null);
    }

    public void handleCommandOutput(String commandOutput) {

    }

}
