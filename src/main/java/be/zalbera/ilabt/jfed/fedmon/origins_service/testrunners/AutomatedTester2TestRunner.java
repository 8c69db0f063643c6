/*
 * Runs one configured ApiTest class against one testbed server and turns the outcome into a
 * monitoring result with attached logs. runTestCall reads the test class, JSON config and
 * summary-method lists from the test instance, then builds a Guice injector from the test user's
 * PEM, the web API read base and the target server id. It asks that injector for the test runner,
 * factory, user and target. An AutomatedTesterListener receives each test method's result as the
 * run progresses, records flags and extras, and afterwards decides the summary status in
 * addSummary. runTestCall then wraps that status in a ResultBuilder and adds the config, HTML, XML
 * and large-extra logs.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.BasicTestbedInfoModule;
import be.zalbera.ilabt.jfed.CorePreferencesModule;
import be.zalbera.ilabt.jfed.JFedWebApiClientModule;
import be.zalbera.ilabt.jfed.KeyCertFileUserModule;
import be.zalbera.ilabt.jfed.PostLoginCoreModule;
import be.zalbera.ilabt.jfed.PreLoginCoreModule;
import be.zalbera.ilabt.jfed.call_log_output.LogOutput;
import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsService;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Log;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.testing.base.ApiTest;
import be.zalbera.ilabt.jfed.testing.base.ApiTestConfig;
import be.zalbera.ilabt.jfed.testing.base.ApiTestFactory;
import be.zalbera.ilabt.jfed.testing.base.ApiTestMetaData;
import be.zalbera.ilabt.jfed.testing.base.ApiTestResult;
import be.zalbera.ilabt.jfed.testing.base.AutomatedTestModule;
import be.zalbera.ilabt.jfed.testing.base.AutomatedTestRunner;
import be.zalbera.ilabt.jfed.ui.commandline.ContextFile;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.TargetAuthority;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provides;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No per-run state is kept here: testInstance, testDefinition and originsService come from
 * TestRunner, and each runTestCall builds a fresh injector and a fresh listener.
 */
public class AutomatedTester2TestRunner extends TestRunner {

    private static final Logger LOG = LoggerFactory.getLogger(AutomatedTester2TestRunner.class);
    /**
     * Shared by every call: it converts the raw config map into the test's config class, and
     * serializes that same map back to JSON for the test factory and the logs.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    public AutomatedTester2TestRunner(Task task, TestInstance test, Frequency testInstanceFrequency, TestInstanceStatistics testInstanceStatistics, TestDefinition testDefinition, BasicOriginsService originsService) {
        super(task, test, testInstanceFrequency, testInstanceStatistics, testDefinition, originsService);
    }

    @Nonnull
    @Override
    protected ResultBuilder initResult () {
        // Gives an empty basic result with no status; the two-argument overload fills it in from
        // the listener.
        return createBasicTestResult(null);
    }

    @Nonnull
    protected ResultBuilder initResult (ApiTestResult result, AutomatedTesterListener automatedTesterListener) {
        ResultBuilder res = initResult();

        // One map per method the listener saw, in the order reported, each holding "name" and
        // "state".
        res.addSubResult("steps", automatedTesterListener.getMethodStates());

        automatedTesterListener.addSummary(res);
        // Keeps the result from leaving without a status; FAILURE is used when addSummary left it
        // unset.
        if (res.getSummaryStatus() == null) {
            LOG.error("BUG: automatedTesterListener.addSummary did not set a status");
            res.setSummary(Result.ResultStatus.FAILURE);
        }

        @SuppressWarnings("ConstantConditions")
        @Nullable
        String fixedNode = testInstance.getStringParameter("fixed_node_urn");
        // The raw value is always copied; the short resource name is only added when GeniUrn.parse
        // returns an URN for it.
        if (fixedNode != null) {
            res.addSubResult("fixed_node_urn", fixedNode);
            GeniUrn fixedNodeUrn = GeniUrn.parse(fixedNode);
            if (fixedNodeUrn != null)
                res.addSubResult("fixed_node_name", fixedNodeUrn.getResourceName());
        }

        return res;
    }



    @Nonnull
    @Override
    public TestCallCreatedObjects runTestCall(Logger LOG, PrintWriter outputStream) {
        LOG.info("Starting " + testInstance.getName() + " with id " + testInstance.getId() + " at " + new Date().getTime() + "\n");
        LOG.debug("Starting " + testInstance.getName() + " with id " + testInstance.getId() + " at " + new Date().getTime() + "\n");

        String testUserPem = getTestUserPem(originsService.getFedmonWebApiClient(), testInstance);
        // The PEM is the only source of the test user; the other three arguments are passed as
        // null.
        KeyCertFileUserModule module = new KeyCertFileUserModule(testUserPem, null, null, null);

        boolean isFailure = false;

        // Every parameter in this method is looked up on the test instance, with testDefinition
        // passed as the second argument.
        String testClassName = testInstance.getStringParameterOrDefault("test_class", testDefinition);
        String testGroup = testInstance.getStringParameterOrDefault("test_group", testDefinition);

        // A missing or all-whitespace class name aborts before any injector or test is built.
        if (testClassName == null || testClassName.trim().isEmpty())
            throw new RuntimeException("no test_class specified");

        @SuppressWarnings("unchecked")
        Class<? extends ApiTest> testClass;
        try {
            //noinspection unchecked
            testClass = (Class<? extends ApiTest>) Class.forName(testClassName);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Test init failed: class \"" + testClassName + "\" not found", e);
        }

        // The metadata supplies the config class that the JSON map is converted into below.
        ApiTestMetaData apiTestMetaData = ApiTest.getMetaData(testClass);

        // The config must be a JSON object: null throws, and so does a list or a string; an empty
        // object {} is accepted.
        Object automatedTesterConfigObj = testInstance.getParameterOrDefault("automated_tester_config", testDefinition);
        if (automatedTesterConfigObj == null)
            throw new RuntimeException("No configuration specified in automated_tester_config (must at least be empty object)");
        if (! (automatedTesterConfigObj instanceof Map))
            throw new RuntimeException("Non Map configuration specified in automated_tester_config (must be json object)");
        @SuppressWarnings("unchecked")
        Map automatedTesterConfigMap = (Map) automatedTesterConfigObj;

        // Jackson's convertValue maps the keys onto the config class's properties and throws
        // IllegalArgumentException when they do not fit.
        ApiTestConfig automatedTesterConfig = (ApiTestConfig) MAPPER.convertValue(automatedTesterConfigMap, apiTestMetaData.getConfigClass());

        // Passed to the XML overview as showSecurityRisks, so the overview is always written
        // without them here.
        boolean showCredentials = false ;

        Module authoritiesModule = new BasicTestbedInfoModule();
        // Read from the origins service's config and given to CorePreferencesModule, so testbed
        // and server info come from this web API base.
        String webapiReadBase = originsService.getConfig().getProperty("webapi_client_url_read_base");
        LOG.debug("Will make Automated tester read Testbed and Server info from \"" + webapiReadBase + "\"");
        Module preferencesModule = new CorePreferencesModule(webapiReadBase);
        // The server id picks the TargetAuthority through TestTargetFromServerModule; with no id,
        // the authority provided is null.
        Module testTargetFromServerModule = new TestTargetFromServerModule(testInstance.getServerIdParameter());
        // AutomatedTestModule goes in as an extra module, ahead of the fixed ones in
        // createInjector.
        Injector injector = createInjector(LOG, module, preferencesModule, authoritiesModule, testTargetFromServerModule, new AutomatedTestModule());
        assert(injector != null);

        TestbedInfoSource testbedInfoSource =  injector.getInstance(TestbedInfoSource.class);
        // Forces the testbed info to load now, so a failure to read servers shows up before the
        // test is built.
        LOG.debug("Got info on " + testbedInfoSource.getServers().size() + " servers.");

        TargetAuthority targetAuthority = injector.getInstance(TargetAuthority.class);
        // These asserts only run when the JVM has assertions enabled; otherwise a null target
        // fails later with a NullPointerException.
        assert(targetAuthority != null);
        //noinspection ConstantConditions
        Server testedServerToConnect = targetAuthority.getServerToConnect();
        //noinspection ConstantConditions
        Server testedServerForRspec = targetAuthority.getServerForRspecComponentManager();

        assert(testedServerToConnect != null);
        assert(testedServerForRspec != null);

        // This is the jFed call logger, named in full to keep it apart from the SLF4J Logger; it
        // is handed to the test factory.
        be.zalbera.ilabt.jfed.log.Logger callLogger = injector.getInstance(be.zalbera.ilabt.jfed.log.Logger.class);

        // The literal "null", an empty value or whitespace all mean no group, e.g. "  " becomes
        // null before runTest.
        if (testGroup == null || testGroup.equals("null") || testGroup.trim().isEmpty())
            testGroup = null;


        LOG.debug("   Tested Server:" + testedServerToConnect.getName());
        LOG.debug("      URN (connect):" + testedServerToConnect.getDefaultComponentManagerUrn());
        LOG.debug("      URN (rspec):" + testedServerForRspec.getDefaultComponentManagerUrn());
        LOG.debug("      Hrn:" + testedServerToConnect.getName());
        LOG.debug("      Server certificates:" + testedServerToConnect.getCertificateChain());
        LOG.debug("      Allowed server certificate hostname alias:" + testedServerToConnect.getAllowedCertificateAlias());


        // The user comes from the PEM module, and checkUser from TestRunner must accept it before
        // anything is sent to the server.
        GeniUser user = injector.getInstance(GeniUser.class);
        if (user == null)
            throw new RuntimeException("User PEM specified, but user is null");
        if (!checkUser(user, LOG))
            throw new RuntimeException("Test user failed validity check");
        LOG.debug("   User:" + user.getUserUrnString());
        // A user without an authority server is logged with a placeholder, not dereferenced.
        LOG.debug("      Authority URN:" + (user.getUserAuthorityServer() == null ? "*null AUTH*" : user.getUserAuthorityServer().getDefaultComponentManagerUrn()));


        try {
            // The pretty-printed copy is only for the debug log, so a failure to write it is just
            // a warning.
            LOG.debug("  \"automated_tester_config\" content: \n" + MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(automatedTesterConfigMap) + "\n");
        } catch (JsonProcessingException e) {
            LOG.warn("Failed to convert \"automated_tester_config\" to String for debugging");
        }

        String configJsonString;
        try {
            // The compact JSON is what the factory gets, so failing to write it aborts the call.
            configJsonString = MAPPER.writeValueAsString(automatedTesterConfigMap);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Could not convert", e);
        }

        AutomatedTestRunner autmatedTestRunner = injector.getInstance(AutomatedTestRunner.class);
        ApiTestFactory testFactory = injector.getInstance(ApiTestFactory.class);

        ApiTest test = null;
        try {
            // The test is built from the call logger, the target, the class and the compact JSON
            // config; an invalid test ends the call with a RuntimeException.
            test = testFactory.createApiTest(callLogger, targetAuthority, testClass, configJsonString);
        } catch (ApiTestFactory.InvalidApiTestException e) {
            LOG.error("InvalidApiTestException", e);
            throw new RuntimeException("Failed to create test", e);
        }
        assert(test != null);

        // Each value is a comma-separated list, e.g. "CreateSlice, , Login" becomes
        // ["createslice", "login"].
        String successMethod = testInstance.getStringParameterOrDefault("method_required_for_success", testDefinition);
        String warningMethod = testInstance.getStringParameterOrDefault("method_required_for_warning", testDefinition);
        String prerequisiteMethodsProp = testInstance.getStringParameterOrDefault("prerequisite_methods", testDefinition);

        List<String> successMethodNames = extractMethodNames(successMethod, true);
        List<String> warningMethodNames = extractMethodNames(warningMethod, true);
        List<String> prerequisiteMethodNames = extractMethodNames(prerequisiteMethodsProp, true);

        // Passed as given; the listener trims and lowercases both values.
        String notEnoughFreeResourcesDetectionString = testInstance.getStringParameterOrDefault("not_enough_free_resources_detection_string", testDefinition);
        String notEnoughFreeResourcesDetectionMethod = testInstance.getStringParameterOrDefault("not_enough_free_resources_detection_method", testDefinition);

        AutomatedTesterListener automatedTesterListener = new AutomatedTesterListener(successMethodNames, warningMethodNames, prerequisiteMethodNames,
                notEnoughFreeResourcesDetectionString, notEnoughFreeResourcesDetectionMethod);
        ApiTestResult result = null;
        try {
            // Any Throwable, including ThreadDeath from a stopped thread, marks the run as failed
            // and leaves result null; the listener keeps whatever it recorded before the throw.
            result = autmatedTestRunner.runTest(test, testGroup, automatedTesterListener, false);
        } catch (ThreadDeath ex) {
            isFailure = true;
            LOG.error("AutomatedTesterTestCall caught ThreadDeath while running test. " +
                    "Must have hanged! Will not retrow ThreadDeath but handle it as test FAILURE.", ex);
        } catch (Throwable t) {
            isFailure = true;
            LOG.error("An exception occured while running the Test. Will consider it a failure.", t);
        }

        // The listener decides first, then a thrown run forces FAILURE over whatever status it
        // chose.
        ResultBuilder resultBuilder = initResult(result, automatedTesterListener);
        if (isFailure)
            resultBuilder.setSummary(Result.ResultStatus.FAILURE);
        // The result builder already holds the small extras, placed there by addSummary in
        // initResult; the large ones go in as logs next.
        TestCallCreatedObjects testCallCreatedObjects  = new TestCallCreatedObjects(resultBuilder);

        // Must follow initResult, because the small extras from the same list went in as
        // sub-results there.
        automatedTesterListener.addExtraResultLogs(testCallCreatedObjects);

        // add the automatedTesterConfig as JSON log
        try {
            // The config log is added even when the run failed or returned nothing.
            testCallCreatedObjects.addLog("automatedTesterConfig", "automatedTesterConfig.json",
                    MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(automatedTesterConfigMap), Log.LogMediaType.TEXT, null);
        } catch (JsonProcessingException e) {
            LOG.error("Failed to write config to log automatedTesterConfig.json", e);
        }

        // The HTML and XML logs need the runner's result, so they are skipped when the run threw.
        if(result != null) {

            LOG.debug("Saving detailed results as HTML Log");
            //add a detailed results as HTML Log.
            try {
                // Any exception here is only logged, without its stack trace, and a null HTML
                // string adds no log.
                String htmlString = result.toHtmlString(false);
                if (htmlString != null)
                    testCallCreatedObjects.addLog("resultHtml", "result.html", htmlString, Log.LogMediaType.HTML, null);
            } catch (Exception e) {
                LOG.error("Failed to generate resultHtml Log");
            }

            // A null overview, from an IOException, adds no XML log.
            String resultXmlOverviewString = resultToXmlOverviewString(result, showCredentials);
            if (resultXmlOverviewString != null) {
                LOG.debug("Saving detailed results as XML Log");
                testCallCreatedObjects.addLog("resultXml", "result-overview.xml", resultXmlOverviewString, Log.LogMediaType.XML, null);
            }
        }

        LOG.debug("AutomatedTesterTestCall finished");

        return testCallCreatedObjects;
    }

    @Nullable
    private static String resultToXmlOverviewString(ApiTestResult result, boolean showSecurityRisks) {
        //noinspection Duplicates
        try(StringWriter writer = new StringWriter()) {
            result.toXmlOverview(writer, showSecurityRisks);
            return writer.getBuffer().toString();
        } catch (IOException e){
            LOG.error("IOException writing to string", e);
            return null;
        }
    }


    /**
     * Module order: the extra modules first, then the fixed seven, then the two optional
     * high-level modules when both can be loaded. Any error from Guice is logged and rethrown as a
     * RuntimeException.
     */
    private static Injector createInjector(Logger LOG, Module userModule, Module preferencesModule, Module authoritiesModule,
                                           Module testTargetFromServerModule,
                                           Module... extraModules) {
        List<Module> mods = new ArrayList<>();
        mods.addAll(Arrays.asList(extraModules));
        mods.addAll(Arrays.asList(
                userModule,
                authoritiesModule,
                testTargetFromServerModule,
                new PreLoginCoreModule(),
                new PostLoginCoreModule(),
                preferencesModule,
                new JFedWebApiClientModule()
        ));
        final Injector injector ;

        // optional modules: only added when they can be loaded from the classpath
        String highLevelModuleClassname = "be.zalbera.ilabt.jfed.highlevel.HighLevelModule";
        String sfaOnlyExperimentModuleClassname = "be.zalbera.ilabt.jfed.highlevel.SfaOnlyExperimentModule";
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Module> highLevelModuleClass =
                    (Class<? extends Module>) Class.forName(highLevelModuleClassname);
            // newInstance needs an accessible no-argument constructor; otherwise the warning below
            // is logged and both modules are left out.
            Module highLevelModule = highLevelModuleClass.newInstance();


            @SuppressWarnings("unchecked")
            Class<? extends Module> sfaOnlyExperimentModuleClass =
                    (Class<? extends Module>) Class.forName(sfaOnlyExperimentModuleClassname);
            Module sfaOnlyExperimentModule = sfaOnlyExperimentModuleClass.newInstance();

            // Both modules are added together or not at all; if the second class is missing, the
            // first one built is dropped.
            if (highLevelModule != null && sfaOnlyExperimentModule != null) {
                LOG.debug("Adding HighLevelModule to injector");
                mods.add(highLevelModule);
                LOG.debug("Adding SfaOnlyExperimentModule to injector");
                mods.add(sfaOnlyExperimentModule);
            }
        } catch (ClassNotFoundException e){
            //happens if jfedhighlevel is not on classpath
            LOG.debug("HighLevelModule and/or SfaOnlyExperimentModule is not available: will not be added to injector");
        } catch (InstantiationException | IllegalAccessException e){
            LOG.warn("Unexpected exception while loading HighLevelModule or SfaOnlyExperimentModule. Will try to continue without them.", e);
        }



        try {
            injector = Guice.createInjector(mods);
        } catch (AssertionError e){
            LOG.error("Error creating injector", e);
            throw new RuntimeException("Error creating injector", e);
        } catch (Exception e){
            LOG.error("Error creating injector", e);
            throw new RuntimeException("Error creating injector", e);
        }

        return injector;
    }

    /**
     * Provides the TargetAuthority of the server with the given serverId.
     * If serverId is null, a null TargetAuthority is provided.
     */
    private static class TestTargetFromServerModule extends AbstractModule {
        /**
         * Null when the test instance has no server id; then the provider returns null.
         */
        private final Integer serverId;

        public TestTargetFromServerModule(Integer serverId) {
            this.serverId = serverId;
        }


        @Override
        protected void configure() {
        }

        @SuppressWarnings("UnusedDeclaration")
        @Provides
        public
        @Nullable
        TargetAuthority provideTargetAuthority(TestbedInfoSource testbedInfoSource) throws ContextFile.ContextFileException {
            if (serverId != null) {
                Server targetServer = testbedInfoSource.getServerById(serverId);
                assert (targetServer != null);
                return new TargetAuthority(targetServer.getDefaultComponentManagerAsGeniUrn(), targetServer, targetServer);
            }
            return null;
        }
    }


    /**
     * The runner calls onResult once per test method and then onAllTestDone; after the run,
     * addSummary and addExtraResultLogs read the flags and extras gathered. addSummary must come
     * after onAllTestDone, because that call settles a skipped warning method.
     */
    private static class AutomatedTesterListener implements AutomatedTestRunner.TestListener{

        /**
         * Set when any prerequisite method ends in a state other than SUCCESS, WARN or SKIPPED; it
         * outranks every other rule in addSummary.
         */
        private boolean sawPreRequisiteFailure = false;
        private boolean sawAnyFailure = false;
        private boolean sawAnyWarning = false;
        /**
         * Null until a success method reports a result; its first SUCCESS sets true, and any WARN
         * or failure sets false, even after true.
         */
        private Boolean successMethodSuccessful = null;
        /**
         * Set true only while still null, by SUCCESS or WARN on a warning method or WARN on a
         * success method; a failure of a warning method sets false at any time.
         */
        private Boolean warningMethodSuccessful = null;
        /**
         * Sticky: once any matching log line is found it stays true.
         */
        private boolean notEnoughResourcesDetected = false;
        /**
         * Lets onAllTestDone turn a skipped warning method that never reported into a failed one.
         */
        private boolean warningMethodSkippedSeen = false;

        @Nonnull
        private final List<ApiTestResult.ApiTestMethodResult.FedmonResultExtra> fedmonResultExtras = new ArrayList<>();

        List<Map<String, Object>> methodStates = new ArrayList<>();

        @Nonnull
        private final List<String> successMethodNames;
        @Nonnull
        private final List<String> warningMethodNames;
        @Nonnull
        private final List<String> prerequisiteMethodNames;
        @Nullable
        private final String notEnoughFreeResourcesDetectionString;
        @Nullable
        private final String notEnoughFreeResourcesDetectionMethod;

        /**
         * Chooses between the success/warning-method rules and the default any-warning/any-failure
         * rule in addSummary.
         */
        private final boolean alternativeSummaryMethod;

        public AutomatedTesterListener(@Nonnull List<String> successMethodNames,
                                       @Nonnull List<String> warningMethodNames,
                                       @Nonnull List<String> prerequisiteMethodNames,
                                       @Nullable String notEnoughFreeResourcesDetectionString,
                                       @Nullable String notEnoughFreeResourcesDetectionMethod) {
            // lower case and trim all names, so match is easier:
            this.successMethodNames = successMethodNames.stream().map(String::trim).map(String::toLowerCase).collect(Collectors.toList());
            this.warningMethodNames = warningMethodNames.stream().map(String::trim).map(String::toLowerCase).collect(Collectors.toList());
            this.prerequisiteMethodNames = prerequisiteMethodNames.stream().map(String::trim).map(String::toLowerCase).collect(Collectors.toList());
            // Lowercased so it matches the lowercased log lines in onResult.
            this.notEnoughFreeResourcesDetectionString = notEnoughFreeResourcesDetectionString == null ? null : notEnoughFreeResourcesDetectionString.trim().toLowerCase();
            this.notEnoughFreeResourcesDetectionMethod = notEnoughFreeResourcesDetectionMethod == null ? null : notEnoughFreeResourcesDetectionMethod.trim().toLowerCase();

            // the summary methods are only used when at least one success method name is given
            alternativeSummaryMethod = (!successMethodNames.isEmpty() && !warningMethodNames.isEmpty()) || !successMethodNames.isEmpty();
            LOG.debug("AutomatedTesterListener ready. successMethodNames={} warningMethodNames={} prerequisiteMethodNames={}", successMethodNames, warningMethodNames, prerequisiteMethodNames);
        }

        @Override
        public void onStart(String testname, int testNr, int testCount) {
        }

        @Override
        public void onResult(ApiTestResult.ApiTestMethodResult result, int testNr, int testCount) {
            // A TreeMap keeps the keys sorted, so "name" always comes before "state".
            Map<String, Object> methodInfoMap = new TreeMap<>();
            methodInfoMap.put("name", result.getMethodName());
            // A null state is stored as the string "null" and skips every flag update below.
            methodInfoMap.put("state", result.getState() == null ? "null": result.getState().toString());
            methodStates.add(methodInfoMap);

            // Normalized like the configured names, so " CreateSlice " matches "createslice".
            String methodName = result.getMethodName().trim().toLowerCase();

            boolean isSuccesMethod = successMethodNames.contains(methodName);
            boolean isWarnMethod = warningMethodNames.contains(methodName);
            boolean isPrerequisiteMethod = prerequisiteMethodNames.contains(methodName);

            if (result.getState() != null) {
                // Any state other than SUCCESS, WARN or SKIPPED falls to default and counts as a
                // failure.
                switch (result.getState()) {
                    case SUCCESS:
                        if (isSuccesMethod && successMethodSuccessful == null)
                            successMethodSuccessful = true;
                        if (isWarnMethod && warningMethodSuccessful == null)
                            warningMethodSuccessful = true;
                        break;
                    case WARN:
                        // For a warning method, its first WARN counts as the warning method
                        // passing. A WARN on a success method sets successMethodSuccessful to false,
                        // whatever order the methods report in.
                        if ((isSuccesMethod || isWarnMethod) && warningMethodSuccessful == null)
                            warningMethodSuccessful = true;

                        if (isSuccesMethod)
                            successMethodSuccessful = false;

                        sawAnyWarning = true;
                        break;
                    // Only warning methods react to SKIPPED; a skipped success method leaves
                    // successMethodSuccessful unchanged.
                    case SKIPPED:
                        if (isWarnMethod)
                            warningMethodSkippedSeen = true;
                        break;
                    default:
                        sawAnyFailure = true;

                        if (isPrerequisiteMethod)
                            sawPreRequisiteFailure = true;

                        if (isSuccesMethod)
                            successMethodSuccessful = false;
                        if (isWarnMethod)
                            warningMethodSuccessful = false;
                        break;
                }

                // special case of detection of not enough free resources
                if (notEnoughFreeResourcesDetectionMethod != null && notEnoughFreeResourcesDetectionString != null && methodName.equals(notEnoughFreeResourcesDetectionMethod)
                        && result.getState() == LogOutput.TestResultState.FAILED) {
                    notEnoughResourcesDetected = notEnoughResourcesDetected
                            || result.getLogLines().stream()
                            .map(LogOutput.LogEntry::getText)
                            .filter(Objects::nonNull)
                            .map(String::trim)
                            .map(String::toLowerCase)
                            .filter(t -> t.contains(notEnoughFreeResourcesDetectionString))
                            .findAny().isPresent();
                }
            }

            // Extras are kept from every method, whatever its state, including a null one.
            fedmonResultExtras.addAll(result.getFedmonResultExtras());
        }

        @Override
        public void onAllTestDone(ApiTestResult result, int testCount) {
            // A warning method that was skipped and never reported SUCCESS, WARN or a failure
            // counts as failed.
            if (warningMethodSkippedSeen && warningMethodSuccessful == null)
                warningMethodSuccessful = false;
        }

        public List<Map<String, Object>> getMethodStates() {
            return methodStates;
        }

        /**
         * Status by precedence: a failed prerequisite gives CANCELLED, detected lack of resources
         * gives WARNING, a decided success method gives a status from the method flags, and
         * otherwise the default rule applies. The small extras are added as nested sub-results
         * afterwards.
         */
        public void addSummary(ResultBuilder res) {
            // Warns when summary methods were configured but the success method, or a listed
            // warning method, never settled.
            if (alternativeSummaryMethod && (
                    (!warningMethodNames.isEmpty() && warningMethodSuccessful == null)
                            || (successMethodSuccessful == null) ) ) {
                LOG.warn("WARNING handling results. successMethodNames=" + successMethodNames
                        + " warningMethodNames=" + warningMethodNames
                        + " BUT warningMethodSuccessful=" + warningMethodSuccessful
                        + " successMethodSuccessful=" + successMethodSuccessful);
                TestRunner.addWarningToResult(res, "At least one \"summary method\" not found. warn (" + warningMethodNames + ")=>"
                        + warningMethodSuccessful + " success (" + successMethodNames
                        + ")=>" + successMethodSuccessful);
            }

            if (sawPreRequisiteFailure) {
                LOG.debug("Handling prerequitiste failure");
                addNoteToResult(res,
                        "Detected that prerequitiste method failed. No reliable status can be derived from this test result. Will set status to \"cancelled\"");
                res.setSummary(Result.ResultStatus.CANCELLED);
            } else if (notEnoughResourcesDetected) {
                addNoteToResult(res, "Detected that not enough free resources are available. Will force WARN.");
                res.setSummary(Result.ResultStatus.WARNING);
            } else if (alternativeSummaryMethod
                    && successMethodSuccessful != null) {
                addNoteToResult(res, "successMethodNames=" + successMethodNames
                        + " warningMethodNames=" + warningMethodNames
                        + " warningMethodSuccessful=" + warningMethodSuccessful
                        + " successMethodSuccessful=" + successMethodSuccessful);
                // ok, so we have a summary method. Take status from summary method:
                if(successMethodSuccessful != null && successMethodSuccessful)
                    res.setSummary(Result.ResultStatus.SUCCESS);
                else if (warningMethodSuccessful != null)
                    res.setSummary(warningMethodSuccessful ? Result.ResultStatus.WARNING : Result.ResultStatus.FAILURE);
                else
                    res.setSummary(Result.ResultStatus.FAILURE);
            } else {
                // Default rule: SUCCESS, overwritten by WARNING and then by FAILURE, so any
                // failure wins over any warning.
                if(alternativeSummaryMethod) {
                    LOG.warn("WARNING handling results. Falling back to default summary method");
                    TestRunner.addWarningToResult(res, "Falling back to default \"summary method\"");
                }
                res.setSummary(Result.ResultStatus.SUCCESS);
                if(sawAnyWarning)
                    res.setSummary(Result.ResultStatus.WARNING);
                if (sawAnyFailure)
                    res.setSummary(Result.ResultStatus.FAILURE);
            }
            assert(res.getSummaryStatus() != null);

            for (ApiTestResult.ApiTestMethodResult.FedmonResultExtra extra : fedmonResultExtras) {
                if (!extra.isLarge()) {
                    // A key path containing null is skipped with an error instead of being
                    // written.
                    if (!extra.getNestedKey().stream().anyMatch(Objects::isNull)) {
                        // toArray with a one-element array still returns an array sized to the
                        // whole key list.
                        res.setNestedSubResult(extra.getValue(), extra.getNestedKey().toArray(new String[1]));
                    } else {
                        LOG.error("Skipped adding subresult: There was a null in the nested keys: " + extra.getNestedKey());
                    }
                }
            }
        }

        /**
         * Each large extra becomes a log named by the last element of its key path, so the path
         * must hold at least one element; the value is stored via toString with the current time.
         */
        public void addExtraResultLogs(TestCallCreatedObjects testCallCreatedObjects) {
            // add extra results as Log
            for (ApiTestResult.ApiTestMethodResult.FedmonResultExtra extra : fedmonResultExtras) {
                if (extra.isLarge()) {
                    String lastName = extra.getNestedKey().get(extra.getNestedKey().size() - 1);
                    String value = extra.getValue().toString();
                    testCallCreatedObjects.addLog(extra.getNestedKey(),
                            lastName,
                            value,
                            Log.LogMediaType.byHttpMediaType(extra.getHttpMediaType()),
                            new Timestamp(System.currentTimeMillis()));
                }
            }
        }
    }


    /**
     * Extracts a list of methodNames from propertyValue.
     * The names are trimmed and empty names are left out.
     * If propertyValue is null, an empty list is returned.
     *
     * @param propertyValue a comma separated list of method names (if makeLowerCase: will be made lowercase)
     * @param makeLowerCase if true: method names are made lower case
     * @return <code>propertyValue</code> converted to a List
     */
    @Nonnull
    private static List<String> extractMethodNames(@Nullable String propertyValue, boolean makeLowerCase) {

        // Lowercasing happens before the split; e.g. ",a,,B " becomes ["a", "b"], since the empty
        // pieces are dropped after trimming.
        if (propertyValue == null)
            return Collections.emptyList();
        if(makeLowerCase)
            propertyValue = propertyValue.toLowerCase();
        return Arrays.asList(propertyValue.trim().split(","))
                .stream()
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

}
