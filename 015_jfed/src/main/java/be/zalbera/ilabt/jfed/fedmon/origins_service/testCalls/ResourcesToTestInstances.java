/*
 * Synchronises a testbed's automatically generated node-login test instances with the nodes that
 * testbed currently advertises. runTestCall reads its options from the test instance, with
 * defaults from the definition, and loads the existing "autonodelogin" instances for the testbed
 * from the web service. It then either deletes them all, or fetches a GENI v3 advertisement RSpec
 * through ListResourcesWrapper and creates, updates, disables or deletes instances node by node.
 * Every step logs into one CallReport, which is written to HTML and XML files and also flattened
 * into the text log of the returned TestResult.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testCalls;

import be.zalbera.ilabt.jfed.call_log_output.CallReport;
import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.fedmon.origins_service.WebServiceAccess;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.Frequency;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestResult;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.Testbed;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.User;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityListModel;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test call that converts a Geni List Resources Advertisement RSpec into a list of TestInstances
 *
 * Parameters:
 *   - testbed: String
 *   - use_only_available_resources: boolean
 *   - target_user:  String
 *   - target_frequency: Long
 *   - target_enabled: boolean
 *   - target_context_file: String
 *   - delete_all: Boolean
 *   - delete_non_available: Boolean
 *   - disable_non_available: Boolean
 *
 * Settings in properties file:
 *   - [none]
 *
 */
public class ResourcesToTestInstances extends TestCall {
    private static final Logger LOG = LoggerFactory.getLogger(ResourcesToTestInstances.class);

    /**
     * Not used here; handed to ListResourcesWrapper.callListResources together with
     * authorityFinder to reach the testbed's authority.
     */
    private final AuthorityListModel authorityListModel;
    private final AuthorityFinder authorityFinder;

    /**
     * Creates the single CallReport that collects every log line of one run.
     */
    private final CallReportFactory callReportFactory;
    /**
     * Writes that report as the XML call log; the HTML log is written by the report itself.
     */
    private final CallReportWriter callReportWriter;

    /**
     * Passes the shared arguments to TestCall, in that constructor's own order, and keeps the four
     * collaborators needed for the ListResources call and for report output.
     */
    public ResourcesToTestInstances(TestInstance test, TestDefinition testDefinition, Map<String, Testbed> testbeds, Map<String, User> users, WebServiceAccess webServiceAccess, Properties prop, boolean isLoadTest, AuthorityListModel authorityListModel, AuthorityFinder authorityFinder, CallReportFactory callReportFactory, CallReportWriter callReportWriter) {
        super(test, testDefinition, testbeds, users, prop, isLoadTest, webServiceAccess);
        this.authorityListModel = authorityListModel;
        this.authorityFinder = authorityFinder;
        this.callReportFactory = callReportFactory;
        this.callReportWriter = callReportWriter;
    }

    @Override
    public WebServiceAccess getWebServiceAccess() {
        return webServiceAccess;
    }

    @Override
    public TestResult runTestCall() {
        CallReport callReport = callReportFactory.createCallReport("ResourcesToTestInstances Call Details", "ResourcesToTestInstances");
        CallReport.State reportState = callReport.getCurState();

        reportState.debug("Starting ResourcesToTestInstances with id" + testInstance.getId() + " at " + new Date());

        // Nothing puts entries into this map, so the copy loop near the end of this method adds no
        // sub-results from it.
        Map<String, String> subresults = new HashMap<>();

        TestResult.ResultStatus status;

        try {
            // Comparing against Boolean.TRUE makes a missing (null) parameter count as false for
            // this flag and the next three.
            boolean deleteNonAvailable = testInstance.getBooleanParameterOrDefault("delete_non_available", testDefinition) == Boolean.TRUE;
            boolean disableNonAvailable = testInstance.getBooleanParameterOrDefault("disable_non_available", testDefinition) == Boolean.TRUE;
            boolean deleteAll = testInstance.getBooleanParameterOrDefault("delete_all", testDefinition) == Boolean.TRUE;

            boolean targetEnabled = testInstance.getBooleanParameterOrDefault("target_enabled", testDefinition) == Boolean.TRUE;
            // Uses "!= Boolean.FALSE", so this option defaults to true when the parameter is
            // unset.
            boolean useOnlyAvailableResources = testInstance.getBooleanParameterOrDefault("use_only_available_resources", testDefinition) != Boolean.FALSE;

            Long targetFrequencyId = testInstance.getLongParameterOrDefault("target_frequency", testDefinition);
            String targetContextFile = testInstance.getParameterOrDefault("target_context_file", testDefinition);
            // The Frequency is fetched only when an id is configured; otherwise targetFrequency
            // stays null and is later copied into every instance that is created or rewritten.
            Frequency targetFrequency = targetFrequencyId == null ? null : webServiceAccess.getFrequency(targetFrequencyId);
            String targetUser = testInstance.getParameterOrDefault("target_user", testDefinition);


            String testbedShortname = testInstance.getParameter("testbed");
            // A missing "testbed" parameter is fatal; the exception is caught below, logged and
            // rethrown.
            if (testbedShortname == null)
                throw new IllegalStateException("testinstance with invalid testbed: "+testbedShortname);
            Testbed testbed = testbeds.get(testbedShortname);
            if (testbed == null)
                throw new IllegalStateException("testinstance with unknown testbed: "+testbedShortname);


            // Index the testbed's existing instances by node URN. Only instances whose name starts
            // with "auto" and that have a non-blank fixed_node_urn are kept. If two instances
            // share a URN, the one seen later in the map's iteration replaces the earlier one.
            Map<Integer, TestInstance> alreadyExistingTestInstances = webServiceAccess.getTestInstances("autonodelogin", testbedShortname);
            Map<String, TestInstance> existingTestInstancesByNode = new HashMap<>();
            for (TestInstance ti : alreadyExistingTestInstances.values()) {
                if (!ti.getTestname().startsWith("auto"))
                    continue;
                String nodeUrnString = ti.getParameter("fixed_node_urn");
                if (nodeUrnString == null || nodeUrnString.trim().isEmpty())
                    continue;
                existingTestInstancesByNode.put(nodeUrnString, ti);
            }

            reportState.debug("Found " + alreadyExistingTestInstances.size()+" TestInstances for testbed "+testbedShortname+" of which "+existingTestInstancesByNode.size()+" are automaticly generated node login tests.");


            if (deleteAll) {
                reportState.warn("delete_all set: Deleting "+existingTestInstancesByNode.size()+" existing tests");
                for (TestInstance ti: existingTestInstancesByNode.values())
                    webServiceAccess.deleteTestInstance(ti);
                status = TestResult.ResultStatus.SUCCESS;
            } else {
                // The jFed logger forwards its results to reportState, so output from the
                // ListResources call lands in the same call report.
                be.zalbera.ilabt.jfed.log.Logger logger = new be.zalbera.ilabt.jfed.log.Logger();
                logger.addResultListener(reportState);

                ListResourcesWrapper.ListResourcesResult listResourcesResult = ListResourcesWrapper.callListResources(this.testInstance, testDefinition, users, authorityListModel, authorityFinder, reportState, testbed.getUrn(), logger, useOnlyAvailableResources, false);
                reportState.debug("Got Advertisement RSpec of all resources. size="+(listResourcesResult.rspec == null ? 0 : listResourcesResult.rspec.length()));

                // Only a GENI v3 advertisement can be parsed. When the RSpec is null, the
                // short-circuit skips the version check and the run is marked FAILURE.
                if (listResourcesResult.rspec == null || !listResourcesResult.version.equals(ListResourcesWrapper.geni3)) {
                   reportState.warn("Unsupported Advertisement RSpec type. Can do nothing: "+listResourcesResult.version);
                   status = TestResult.ResultStatus.FAILURE;
                } else {

                    AdvertisementRspecSource advertisementRspecSource = new AdvertisementRspecSource(listResourcesResult.rspec, ModelRspecType.BASIC);
                    ModelRspec modelRspec = advertisementRspecSource.getModelRspec();
                    reportState.debug("Advertisement RSpec has "+modelRspec.getNodes().size()+" nodes");

                    // Collects every advertised node URN so that the second loop can find existing
                    // instances whose node has disappeared.
                    Map<String, RspecNode> listResourcesNodes = new HashMap<>();

                    for (RspecNode node: modelRspec.getNodes()) {
                        GeniUrn componentId = node.getComponentId();
                        // Nodes without a component id cannot be matched to an instance, so they
                        // are neither indexed nor given a test.
                        if (componentId == null)
                            continue;

                        listResourcesNodes.put(componentId.toString(), node);

                        if (existingTestInstancesByNode.containsKey(componentId.toString())) {
                            //node already has corresponding Test Instances
                            boolean changed=false;
                            TestInstance nodeTestInstance = existingTestInstancesByNode.get(componentId.toString());
                            // An existing instance is rewritten when it differs from the targets
                            // in enabled state, frequency, test version or context file. Frequency
                            // is compared only when target_frequency is set.
                            if (nodeTestInstance.isEnabled() != targetEnabled) {
                                changed=true;
                            }
                            if (targetFrequencyId != null) {
                                if (nodeTestInstance.getFrequency() == null || nodeTestInstance.getFrequency().getId() != targetFrequencyId)
                                    changed=true;
                            }
                            // Detects a version name that is set on only one of the two instances;
                            // the next check compares the names when both are set.
                            if ((nodeTestInstance.getTestVersionName() == null) != (testInstance.getTestVersionName() == null)) {
                                //on explicit version change
                                changed=true;
                            }
                            if ((nodeTestInstance.getTestVersionName() != null) && (testInstance != null)) {
                                if (!nodeTestInstance.getTestVersionName().equals(testInstance.getTestVersionName())) {
                                    //on explicit version change
                                    changed=true;
                                }
                            }
                            // Same pattern for the context file: one check for presence on only
                            // one side, a second for different values when both are present.
                            if ((targetContextFile != null) != (nodeTestInstance.getParameter("context-file") != null)) {
                                //on context-file change
                                changed=true;
                            }
                            if (targetContextFile != null && nodeTestInstance.getParameter("context-file") != null) {
                                if (!nodeTestInstance.getParameter("context-file").equals(targetContextFile)) {
                                    //on context-file change
                                    changed = true;
                                }
                            }

                            if (changed) {
                                reportState.debug("Found test for existing node that needs update: " + componentId);
                                // A new TestInstance is built with the same id, names, run times
                                // and parameters, but with the target frequency, enabled flag and
                                // this instance's version. updateTestInstance then stores it under
                                // that id.
                                nodeTestInstance = new TestInstance(nodeTestInstance.getId(), nodeTestInstance.getTestname(), nodeTestInstance.getTestDefinitionName(), targetFrequency, targetEnabled, nodeTestInstance.getLastrun(), nodeTestInstance.getNextrun(), nodeTestInstance.getParameters(), testInstance.getTestVersionName());
                                if (targetContextFile != null)
                                    nodeTestInstance.setParameter("context-file", targetContextFile);
                                webServiceAccess.updateTestInstance(nodeTestInstance);
                            } else {
                                reportState.debug("Found test for existing node: " + componentId);
                            }
                        } else {
                            //node needs new test instance
                            reportState.debug("Add test for missing node: " + componentId);
                            // A new instance is named "auto" plus the URN's resource name, for
                            // example a URN ending in "+node+n1" gives "auton1". The prefix and
                            // fixed_node_urn are exactly what the indexing loop above needs to
                            // find it on the next run.
                            HashMap<String, String> parameters = new HashMap<>();
                            parameters.put("user", targetUser);
                            parameters.put("testbed", testbedShortname);
                            parameters.put("fixed_node_urn", componentId.toString());
                            TestInstance nodeTestInstance = new TestInstance("auto"+componentId.getResourceName(), "autonodelogin", targetFrequency, targetEnabled, parameters, testInstance.getTestVersionName());
                            if (targetContextFile != null)
                                nodeTestInstance.setParameter("context-file", targetContextFile);
                            webServiceAccess.addTestInstance(nodeTestInstance);
                        }

                    }
                    // Handles indexed instances whose node is no longer advertised. Disabled
                    // instances are left alone. For enabled ones, disable_non_available takes
                    // precedence over delete_non_available when both are set, and with neither set
                    // nothing changes.
                    for (Map.Entry<String, TestInstance> e : existingTestInstancesByNode.entrySet()) {
                        String nodeUrnString = e.getKey();
                        TestInstance ti = e.getValue();
                        if (!listResourcesNodes.containsKey(nodeUrnString)) {
                            if (ti == null)
                                continue;

                            if (!ti.isEnabled()) {
                                reportState.debug("Found disabled test for node that no longer is available. Will leave as is.");
                            } else {
                                if (disableNonAvailable) {
                                    reportState.info("Found enabled test for node that no longer is available: will disable it: " + nodeUrnString);
                                    // Keeps the instance's own frequency and version and changes
                                    // only the enabled flag, plus the context file when one is
                                    // configured.
                                    TestInstance nodeTestInstance = new TestInstance(ti.getId(), ti.getTestname(), ti.getTestDefinitionName(), ti.getFrequency(), false, ti.getLastrun(), ti.getNextrun(), ti.getParameters(), ti.getTestVersionName());
                                    if (targetContextFile != null)
                                        nodeTestInstance.setParameter("context-file", targetContextFile);
                                    webServiceAccess.updateTestInstance(nodeTestInstance);
                                } else if (deleteNonAvailable) {
                                    reportState.info("Found enabled test for node that no longer is available: will DELETE it: " + nodeUrnString);
                                    webServiceAccess.deleteTestInstance(ti);

                                } else {
                                    reportState.info("Found enabled test for node that no longer is available: \"" + nodeUrnString + "\" delete_non_available is not set, so will do nothing.");
                                }
                            }
                        }
                    }
                    reportState.info("Processed all nodes.");

                    status = TestResult.ResultStatus.SUCCESS;
                }
            }
        } catch (Throwable t) {
            // The error is logged and then rethrown wrapped. Because of that, the report files
            // below are not written and no TestResult is returned for this run.
            reportState.error("Caught unexpected error", t);
            status = TestResult.ResultStatus.FAILURE;
            throw new RuntimeException(t);
        }

        reportState.debug("Finished ResourcesToTestInstances at " + new Date() + "");


        // Both file and URL paths are plain concatenations onto the per-test output directory and
        // its absolute URL path.
        String callsOutputXmlFileName = makeTestOutputDir() + "call_log.xml";
        String callsOutputHtmlFileName = makeTestOutputDir() + "call_log.html";
        String callsOutputXmlUrl = makeTestOutputAbsUrlPath() + "call_log.xml";
        String callsOutputHtmlUrl = makeTestOutputAbsUrlPath() + "call_log.html";

        File callsOutputXmlFile = new File(callsOutputXmlFileName);
        File callsOutputHtmlFile = new File(callsOutputHtmlFileName);
        // Each report write is guarded on its own. A failure is logged into reportState, so it
        // still shows up in the text log built below, and the other file is still attempted.
        try {
            callReport.toHtmlFile(callsOutputHtmlFile, false);
        } catch (Throwable e) {
            reportState.error("Error writing HTML report to \""+callsOutputHtmlFileName+"\"", e);
        }
        try {
            callReportWriter.writeCallReport(callReport, callsOutputXmlFile, false);
        } catch (Throwable e) {
            reportState.error("Error writing XML report to \""+callsOutputXmlFileName+"\"", e);
        }


        // Flattens the report into text, one "TYPE  message" line per entry, each followed by its
        // stack trace when one is recorded.
        String resultLog = "";

        for (LogOutput.LogEntry logLine : reportState.getLogLines()) {
            resultLog += logLine.getType() + "  " + logLine.getText() + "\n";
            if (logLine.getExceptionStackTrace() != null)
                resultLog += logLine.getExceptionStackTrace() + "\n";
        }

        // A return value of 0 is passed because no external command runs. The real outcome is
        // applied afterwards through setSummary(status).
        TestResult testResult = handleResults(resultLog, 0);
        for (Map.Entry<String, String> e: subresults.entrySet())
            testResult.addSubResult(e.getKey(), e.getValue());

        // Records where the XML and HTML call logs were written and the URLs under which they are
        // served.
        testResult.addSubResult("callXmlLogFile", callsOutputXmlFileName);
        testResult.addSubResult("callXmlLogUrl", callsOutputXmlUrl);
        testResult.addSubResult("callHtmlLogFile", callsOutputHtmlFileName);
        testResult.addSubResult("callHtmlLogUrl", callsOutputHtmlUrl);
        testResult.setSummary(status);
        return testResult;
    }

    @Override
    protected TestResult handleResults(String consoleOutput, int returnValue) {
        // Builds the result entirely through the superclass helper and adds nothing of its own.
        TestResult testResult = createBasicTestResult(consoleOutput, returnValue);
        return testResult;
    }

    public void handleCommandOutput(String commandOutput) {
        //not used
    }

}
