/*
 * Keeps a testbed's automatically generated node login test instances in step with the nodes that
 * the testbed advertises. runTestCall reads its settings from the running test instance, finds the
 * testbed and the server to contact, and loads the existing autonodelogin instances for that
 * testbed from the web API. It then either deletes every generated instance, or calls
 * ListResources, parses the advertisement and creates, updates, disables or deletes instances node
 * by node. All logging goes both to the test log and to a call report, which is attached as HTML
 * and XML logs to the returned result.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.call_log_output.CallReport;
import be.zalbera.ilabt.jfed.call_log_output.CallReportFactory;
import be.zalbera.ilabt.jfed.call_log_output.CallReportWriter;
import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsService;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.ExtendedTestInstanceFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.AdvertisementRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.Slf4jHelper;

import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test definition to
 *  - call ListResources on the testbed to get all its resources
 *  - make sure there is a testinstance for each of those resources, with certain settings
 *  - option to disable or delete the TestInstance if the resource is not present
 *  - option to delete all test instances
 *  - optional parameter to give the target user for the node login test (with default value)
 */
public class ResourcesToTestInstances extends TestRunner {

    /**
     * Class-level logger; inside runTestCall a local LOG of the same name shadows it, so messages
     * there go to the multiplex logger instead.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ResourcesToTestInstances.class);
    /**
     * Collaborators passed in by the constructor: testbed and server lookup, authority lookup for
     * ListResources, and creation and serialisation of the call report.
     */
    private final TestbedInfoSource testbedInfoSource;
    private final AuthorityFinder authorityFinder;
    private final CallReportFactory callReportFactory;
    private final CallReportWriter callReportWriter;

    /**
     * Passes the shared test-runner state to the base class and keeps the four collaborators that
     * only this runner needs.
     */
    public ResourcesToTestInstances(Task task,
                                    TestInstance test,
                                    Frequency testInstanceFrequency,
                                    TestInstanceStatistics testInstanceStatistics,
                                    TestDefinition testDefinition,
                                    BasicOriginsService originsService,
                                    TestbedInfoSource testbedInfoSource,
                                    AuthorityFinder authorityFinder,
                                    CallReportFactory callReportFactory,
                                    CallReportWriter callReportWriter) {

        super(task, test, testInstanceFrequency, testInstanceStatistics, testDefinition, originsService);
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
        this.callReportFactory = callReportFactory;
        this.callReportWriter = callReportWriter;
    }

    @Override
    public FedmonWebApiClient getFedmonWebApiClient() {
        // Returns the web API client used for every search, create, update and delete below; the
        // field is not declared in this class.
        return fedmonWebApiClient;
    }

    @Override
    public TestCallCreatedObjects runTestCall(Logger testLog, PrintWriter outputStream) {
        // A new call report for each run; its current state collects everything logged during the
        // run and is serialised at the end.
        CallReport callReport = callReportFactory.createCallReport("ResourcesToTestInstances Call Details", "ResourcesToTestInstances");
        CallReport.State reportState = callReport.getCurState();
        // Every message on this logger reaches both the caller's test log and the call report, so
        // the HTML and XML logs hold the same trace as the test log.
        Logger LOG = Slf4jHelper.createMultiplexLogger(testLog, reportState);

        LOG.debug("Starting ResourcesToTestInstances with id" + testInstance.getId() + " at " + new Date());
        // Its entries are copied into the result as sub-results after the main work.
        Map<String, String> subresults = new HashMap<>();

        Result.ResultStatus status;

        try {
            // These four flags are on only when the parameter, or the test definition's default,
            // resolves to TRUE.
            boolean deleteNonAvailable = (testInstance.getBooleanParameterOrDefault("delete_non_available", testDefinition) == Boolean.TRUE);
            boolean disableNonAvailable = (testInstance.getBooleanParameterOrDefault("disable_non_available", testDefinition) == Boolean.TRUE);
            boolean deleteAll = (testInstance.getBooleanParameterOrDefault("delete_all", testDefinition) == Boolean.TRUE);
            boolean targetEnabled = (testInstance.getBooleanParameterOrDefault("target_enabled", testDefinition) == Boolean.TRUE);
            // Unlike the flags above, this one is on unless the value resolves to FALSE, so a
            // missing value leaves it on.
            boolean useOnlyAvailableResources = testInstance.getBooleanParameterOrDefault("use_only_available_resources", testDefinition) != Boolean.FALSE;
            
            Integer targetFrequencyId = testInstance.getIntegerParameterOrDefault("target_frequency", testDefinition);
            // Optional.get() throws if no frequency has this id; the catch below then turns the
            // run into a FAILURE.
            Frequency targetFrequency = fedmonWebApiClient.getById(Frequency.class, targetFrequencyId).get();
            String targetUser = testInstance.getStringParameterOrDefault("target_user", testDefinition);

            String testbedId = testInstance.getTestbedIdParameter();
            if (testbedId == null) {
                throw new IllegalStateException("testinstance with invalid testbed: " + testbedId);
            }
            Testbed testbed = testbedInfoSource.getTestbedById(testbedId);
            if (testbed == null) {
                throw new IllegalStateException("testinstance with unknown testbed: " + testbedId);
            }

            // The testbed's default server is tried first; only if it is missing or unknown does
            // the code fall back to an exact URN match on the default component manager URN.
            Server targetServer = testbed.getDefaultServer() == null ? null : testbedInfoSource.getServerById(testbed.getDefaultServer().getId());
            if (targetServer == null) {
                String testbedUrn = testbed.getDefaultComponentManagerUrn();

                LOG.warn("Could not find server with testbed.getDefaultServer() for testbedId=\"" + testbedId + "\" urn=\"" + testbedUrn + "\". Will fall back to URN search.");

                targetServer = testbedInfoSource.getByUrnExact(testbedUrn);
                // Without a server ListResources cannot be called, so the run stops here and ends
                // as a FAILURE through the catch below.
                if (targetServer == null) {
                    //no server found at all: throw exception now!
                    LOG.error("Fatal error: Could not find server by urn either urn=\"" + testbedUrn + "\"");
                    throw new RuntimeException("Fatal error: Could not find server by default for testbed or urn, for urn=\"" + testbedUrn + "\"");
                }
                LOG.debug("Will connect to server id=" + targetServer.getId() + " name=" + targetServer.getName() + " (allowedCertificateAlias=" + targetServer.getAllowedCertificateAlias() + ")");
            } else {
                LOG.debug("Will connect to server id=" + targetServer.getId() + " name=" + targetServer.getName() + " (allowedCertificateAlias=" + targetServer.getAllowedCertificateAlias() + ")");
            }

            // Finds every instance of the autonodelogin test definition for this testbed, leaving
            // the other filter criteria empty; manual ones are removed by the loop below.
            List<TestInstance> alreadyExistingTestInstances = fedmonWebApiClient.search(new ExtendedTestInstanceFilter(
                    null,
                    null,
                    "autonodelogin",
                    null,
                    null,
                    null,
                    testbedId,
                    null,
                    Optional.empty(),
                    Optional.empty(),
                    Optional.empty()
            ));

            // Keyed by the fixed_node_urn parameter. If two generated instances share one URN, the
            // later one in the search result replaces the earlier one, so only that one is
            // compared, updated or deleted.
            Map<String, TestInstance> existingTestInstancesByNode = new HashMap<>();
            for (TestInstance ti : alreadyExistingTestInstances) {
                // Generated instances are named "auto" plus the node's resource name, as built
                // further down, so this prefix tells them apart from hand-made tests.
                if (!ti.getName().startsWith("auto")) {
                    // this is a "manual" test: skip it
                    continue;
                }
                String nodeUrnString = ti.getStringParameter("fixed_node_urn");
                if (nodeUrnString == null || nodeUrnString.trim().isEmpty()) {
                    continue;
                }
                // automatically generated test with a node: add it!
                existingTestInstancesByNode.put(nodeUrnString, ti);
            }

            LOG.debug("Found " + alreadyExistingTestInstances.size() + " TestInstances for testbed " +
                    testbedId + " of which " + existingTestInstancesByNode.size() + " are automaticly generated node login tests.");

            // delete_all skips ListResources entirely and removes only the instances collected in
            // the map, so manual tests and those without a node URN stay.
            if (deleteAll) {
                LOG.warn("delete_all set: Deleting " + existingTestInstancesByNode.size() + " existing tests");

                for (TestInstance ti : existingTestInstancesByNode.values()) {
                    fedmonWebApiClient.delete(ti);
                }
                status = Result.ResultStatus.SUCCESS;
            } else {

                // The jFed logger forwards call results to the report state, so the ListResources
                // call itself shows up in the call report.
                be.zalbera.ilabt.jfed.log.Logger logger = new be.zalbera.ilabt.jfed.log.Logger();
                logger.addResultListener(reportState);

                ListResourcesWrapper.ListResourcesResult listResourcesResult = ListResourcesWrapper.callListResources(
                        testInstance,
                        testDefinition,
                        originsService.getConfig().getProperty("webapi_client_url_read_base"),
                        fedmonWebApiClient,
                        testbedInfoSource,
                        authorityFinder,
                        LOG,
                        targetServer, logger, useOnlyAvailableResources, false);

                LOG.debug("Got Advertisement RSpec of all resources. size=" + (listResourcesResult.rspec == null ? "null" : String.valueOf(listResourcesResult.rspec.length())));
                // Only the version equal to ListResourcesWrapper.geni3 is parsed; a null RSpec or
                // any other version makes the run a FAILURE without touching any test instance.
                if (listResourcesResult.rspec == null || !listResourcesResult.version.equals(ListResourcesWrapper.geni3)) {
                    //warn, cannot process rspec and do nothing
                    LOG.warn("Unsupported Advertisement RSpec type. Can do nothing: " + listResourcesResult.version);
                    status = Result.ResultStatus.FAILURE;
                } else {
                    AdvertisementRspecSource advertisementRspecSource = new AdvertisementRspecSource(listResourcesResult.rspec, ModelRspecType.BASIC);
                    ModelRspec modelRspec = advertisementRspecSource.getModelRspec();

                    LOG.debug("Advertisement RSpec has " + modelRspec.getNodes().size() + " nodes");
                    // Collects every advertised node by component id string, which is compared
                    // later with the map keys to find tests whose node has gone.
                    Map<String, RspecNode> listResourcesNodes = new HashMap<>();
                    for (RspecNode node : modelRspec.getNodes()) {
                        GeniUrn componentId = node.getComponentId();
                        // Nodes without a component id cannot be tied to a test instance, so they
                        // get no test and are not counted as present.
                        if (componentId != null) {
                            listResourcesNodes.put(componentId.toString(), node);

                            if (existingTestInstancesByNode.containsKey(componentId.toString())) {
                                //there is an existing testinstance, so we don't need to add one. however, does properties match?
                                boolean changed = false;
                                TestInstance nodeTestInstance = existingTestInstancesByNode.get(componentId.toString());
                                // An instance counts as changed when its enabled flag, its
                                // frequency or its test version differs from the target; for
                                // example, one disabled while target_enabled is true is updated.
                                if (nodeTestInstance.isEnabled() != targetEnabled) {
                                    changed = true;
                                }
                                if (nodeTestInstance.getFrequencyId() != targetFrequencyId) {
                                    changed = true;
                                }
                                // is only one of the test versions set?
                                if ((nodeTestInstance.getTestVersion() == null) != (testInstance.getTestVersion() == null)) {
                                    changed = true;
                                }
                                // are both test versions set but different?
                                if (nodeTestInstance.getTestVersion() != null && testInstance != null &&
                                        (!nodeTestInstance.getTestVersion().equals(testInstance.getTestVersion()))) {
                                    changed = true;
                                }

                                if (!changed) {
                                    LOG.debug("Found test for existing node: " + componentId);
                                } else {
                                    LOG.debug("Found test for existing node that needs update: " + componentId);
                                    // The builder starts from the existing instance so its name,
                                    // parameters and id carry over, and only version, enabled flag
                                    // and frequency are overwritten.
                                    TestInstanceBuilder updatedTodeTestInstance = new TestInstanceBuilder(nodeTestInstance);
                                    updatedTodeTestInstance.setTestVersion(testInstance.getTestVersion());
                                    updatedTodeTestInstance.setEnabled(targetEnabled);
                                    updatedTodeTestInstance.setFrequency(targetFrequency);

                                    fedmonWebApiClient.update(updatedTodeTestInstance.create());
                                }

                            } else {
                                LOG.debug("Add test for missing node: " + componentId);

                                HashMap<String, Object> parameters = new HashMap<>();
                                // The user is sent reduced to its id only, taken from the
                                // target_user parameter.
                                parameters.put("user", new be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserBuilder().setId(targetUser)
                                        .createMinimized(be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY));
                                parameters.put("testbed", testbedId);
                                // This is the parameter read back into existingTestInstancesByNode
                                // on later runs, so the new instance is matched there instead of
                                // being created again.
                                parameters.put("fixed_node_urn", componentId.toString());

                                TestInstanceBuilder newNodeTestInstance = new TestInstanceBuilder();
                                // The "auto" prefix is required for the instance to be picked up
                                // by the name filter on the next run.
                                newNodeTestInstance.setName("auto" + (componentId.getResourceName()));
                                newNodeTestInstance.setTestDefinition("autonodelogin", null);
                                newNodeTestInstance.setTestVersion(testInstance.getTestVersion());
                                newNodeTestInstance.setEnabled(targetEnabled);
                                // (allowRestart is no part of the new test instance model: no column, no reader)
                                newNodeTestInstance.setFrequency(targetFrequency);
                                newNodeTestInstance.setParameters(parameters);

                                fedmonWebApiClient.create(newNodeTestInstance.create());
                            }
                        }
                    }

                    //now let's check if there is now a test for a node that doesn't exist anymore!
                    for (Map.Entry<String, TestInstance> e : existingTestInstancesByNode.entrySet()) {
                        String nodeUrnString = e.getKey();
                        TestInstance ti = e.getValue();
                        if (!listResourcesNodes.containsKey(nodeUrnString) && ti != null) {
                            // Disabled instances are never changed here. For an enabled one,
                            // disable_non_available wins over delete_non_available: with both set,
                            // the test is only disabled.
                            if (!ti.isEnabled()) {
                                LOG.debug("Found disabled test for node that no longer is available. Will leave as is.");
                            } else if (disableNonAvailable) {
                                LOG.info("Found enabled test for node that no longer is available: will disable it: " + nodeUrnString);

                                TestInstanceBuilder updatedNodeTestInstance = new TestInstanceBuilder(ti);
                                // Besides disabling, the test version and frequency are also set
                                // to the target values, as in the update above.
                                updatedNodeTestInstance.setTestVersion(testInstance.getTestVersion());
                                updatedNodeTestInstance.setEnabled(false);
                                updatedNodeTestInstance.setFrequency(targetFrequency);

                                fedmonWebApiClient.update(updatedNodeTestInstance.create());
                            } else if (deleteNonAvailable) {
                                LOG.info("Found enabled test for node that no longer is available: will DELETE it: " + nodeUrnString);

                                fedmonWebApiClient.delete(ti);
                            } else {
                                LOG.info("Found enabled test for node that no longer is available: \"" + nodeUrnString + "\" delete_non_available is not set, so will do nothing.");
                            }
                        }
                    }

                    LOG.info("Processed all nodes.");
                    // Reached only when both passes finish without an exception; any create,
                    // update or delete failure jumps to the catch.
                    status = Result.ResultStatus.SUCCESS;
                }
            }

        } catch (Throwable t) {
            LOG.error("Caught unexpected error", t);
            status = Result.ResultStatus.FAILURE;
        }

        LOG.debug("Finished ResourcesToTestInstances at " + new Date() + "");

        // The result is built after the work, whatever its outcome, so a failed run still returns
        // a result with the logs attached.
        ResultBuilder testResult = initResult();
        for (Map.Entry<String, String> e : subresults.entrySet())
            testResult.addSubResult(e.getKey(), e.getValue());

        TestCallCreatedObjects testCallCreatedObjects = new TestCallCreatedObjects(testResult);

        // HTML and XML are serialised in separate try blocks, so a failure in one still lets the
        // other log and the result be returned.
        try {
            String html = callReport.toHtmlString(false);
            testCallCreatedObjects.addLog("callHtmlLogUrl", "call_log.html", html, Log.LogMediaType.HTML, null);
        } catch (Throwable e) {
            LOG.error("Error writing HTML report", e);
        }
        try {
            String xml = callReportWriter.writeCallReportToString(callReport, false);
            testCallCreatedObjects.addLog("callXmlLogUrl", "call_log.xml", xml, Log.LogMediaType.XML, null);
        } catch (Throwable e) {
            LOG.error("Error writing XML report", e);
        }

        // The summary is the status set by whichever branch ran: SUCCESS for delete_all or a
        // completed sync, FAILURE for an unusable advertisement or a caught error.
        testResult.setSummary(status);

        return testCallCreatedObjects;
    }

    @Override
    protected ResultBuilder initResult() {
        // A basic result with null passed in; runTestCall adds sub-results and the summary to it.
        return createBasicTestResult(null);
    }

    public void handleCommandOutput(String commandOutput) {
    }
}
