/*
 * Summarizes the latest results of every test instance that uses a given test definition on a
 * given testbed, and can also rerun one of those instances and report its outcome as its own.
 * runTestCall first calls processConfig to read and validate the parameters. It then queries the
 * web API for the last results and their test instances and sorts the results into success,
 * warning and failure lists. With replay on, one instance is picked from the best list, a runner
 * for it is built by the TestRunnerFactory and run, its result is queued for upload, and its
 * status, subresults and logs are copied into this instance's result. Otherwise the summary is the
 * best status seen; either way, four count subresults are added.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsService;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.LastResultFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonLogic;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayAndSummarizeTestRunner extends TestRunner {
    private final static Logger LOG = LoggerFactory.getLogger(ReplayAndSummarizeTestRunner.class);

    /**
     * Used only in replay mode, to build the runner for the chosen test instance.
     */
    private final TestRunnerFactory testRunnerFactory;

    /**
     * Set by processConfig at the start of each runTestCall; these fields are not valid before
     * that call.
     */
    private String testbedShortname;
    private String targetTestDefinitionId;
    private boolean needsReplay;


    public ReplayAndSummarizeTestRunner(Task task, TestInstance testInstance, Frequency testInstanceFrequency, TestInstanceStatistics testInstanceStatistics, TestDefinition testDefinition, BasicOriginsService originsService, TestRunnerFactory testRunnerFactory) {
        super(task, testInstance, testInstanceFrequency, testInstanceStatistics, testDefinition, originsService);
        this.testRunnerFactory = testRunnerFactory;
    }

    /**
     * Throws IllegalStateException when the testbed or target_testdefinition_name is missing or
     * blank. Replay is on only when enable_replay resolves to true; a null value leaves it off.
     */
    private void processConfig() {
        testbedShortname = testInstance.getTestbedIdParameter();
        targetTestDefinitionId = testInstance.getStringParameterOrDefault("target_testdefinition_name", testDefinition);
        needsReplay = (testInstance.getBooleanParameterOrDefault("enable_replay", testDefinition) == Boolean.TRUE);

        if (testbedShortname == null || testbedShortname.trim().isEmpty())
            throw new IllegalStateException("testinstance with invalid testbed: " + testbedShortname);
        if (targetTestDefinitionId == null || targetTestDefinitionId.trim().isEmpty())
            throw new IllegalStateException("testinstance with invalid target_testdefinition_name: " + targetTestDefinitionId);
    }


    @Override
    public TestCallCreatedObjects runTestCall(Logger LOG, PrintWriter outputStream) throws InterruptedException {
        LOG.debug("Starting "+testInstance.getName()+" with id"+testInstance.getId()+" at "+new Date().getTime());

        processConfig();

        int helpDebugOutputCount = 0;

        List<Result> lastResults;
        try {
            // This lookup only checks that the testbed shortname exists; the fetched object is not
            // used further.
            Testbed testbed = originsService.getFedmonWebApiClient().getById(Testbed.class, testbedShortname)
                    .orElseThrow(() -> new IllegalStateException("testinstance with unknown testbed: " + testbedShortname));
            LOG.debug("Target Test Instances must match testbed=" + testbedShortname + " testdefinitionname=" + targetTestDefinitionId);
            // Requests the last results of instances that have the target test definition on this
            // testbed. Web API errors are rethrown as a RuntimeException.
            lastResults = fedmonWebApiClient.search(new LastResultFilter(new TestInstanceFilter(null, null, targetTestDefinitionId, null, null, null, testbedShortname, null, Optional.of(false)), true, Optional.empty(), null));
        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
            throw new RuntimeException("Error calling web api");
        }

        // Each result's test instance is fetched separately and kept by result id, so the
        // classification loop below can check its definition and enabled flag. A result whose
        // instance cannot be found aborts the whole run.
        Map<Long,TestInstance> testInstanceByResultId = new HashMap<>();

        helpDebugOutputCount = 0;
        for(Result r : lastResults){
            Optional<TestInstance> rti = null;
            try {
                rti = fedmonWebApiClient.get(TestInstance.class, r.getTestInstanceId());
                if (!rti.isPresent())
                    throw new RuntimeException("No TestInstance "+r.getTestInstanceId()+" for Result "+r.getId());
                testInstanceByResultId.put(r.getId(), rti.get());
            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                throw new RuntimeException("Could not fetch TestInstance "+r.getTestInstanceId(), e);
            }

            // Only the first five matching results are logged, which keeps the debug output short.
            if (helpDebugOutputCount++ < 5)
                LOG.debug("Got matching test result: " + r);

            assert rti.get().getTestbedIdParameter()!=null;
            assert rti.get().getTestbedIdParameter().equals(testbedShortname);
        }

        LOG.debug("ReplayAndSummarizeTestCall - run at: "+new Date().getTime()+" results received: "+lastResults.size());

        // An empty search result is treated as an error here, not as an empty summary.
        if (lastResults==null || testInstance==null || lastResults.isEmpty() ){
            throw new IllegalStateException("Something went wrong with ReplayAndSummarizeTestCall prerequisites. "+(lastResults==null)+" "+(testInstance==null)+" "+(lastResults!=null?lastResults.isEmpty():"X"));
        }

        List<Result> successResults = new ArrayList<>();
        List<Result> warningResults = new ArrayList<>();
        List<Result> failedResults = new ArrayList<>();

        for(Result res : lastResults){
            TestInstance rti = testInstanceByResultId.get(res.getId());
            assert(rti!=null);

            // Results are dropped when their instance has no test definition id or is explicitly
            // disabled; a null enabled flag counts as enabled. Dropped results and CANCELLED ones
            // go into none of the lists, so they appear in none of the counts.
            if(rti.getTestDefinitionId()==null){
                LOG.error("Received a test result without test definition name (cannot do anything with this): " + res);
                continue;
            }
            if (rti.isEnabled()==Boolean.FALSE){
                LOG.error("Received a test result that is not enabled (will skip it): " + res);
                continue;
            }

            switch(res.getSummaryStatus()){
                case SUCCESS:
                    successResults.add(res);
                    break;
                case WARNING:
                    warningResults.add(res);
                    break;
                case CANCELLED:
                    LOG.warn("Got cancelled result: "+res.getId()+"  (this should not occur)");
                    break;
                default:
                    failedResults.add(res);
                    break;
            }
        }

        // The rerun candidate is the first instance in the best non-empty list, in the order the
        // API returned them. For example, with no successes and two warnings, the first warning's
        // instance is chosen. All lists can be empty when every result was skipped.
        Integer rerunTiId;
        if(!successResults.isEmpty()){
            rerunTiId = successResults.get(0).getTestInstanceId();
        } else if(!warningResults.isEmpty()){
            rerunTiId = warningResults.get(0).getTestInstanceId();
        } else if(!failedResults.isEmpty()){
            rerunTiId = failedResults.get(0).getTestInstanceId();
        } else {
            LOG.warn("There are no results, so nothing can be replayed!");
            rerunTiId = null;
        }

        TestInstance rerunTi = null;
        try {
            rerunTi = rerunTiId==null?null:fedmonWebApiClient.getById(TestInstance.class,rerunTiId)
                    .orElseThrow(() -> new RuntimeException("Could not find testinstance \"" + rerunTiId + "\" to rerun"));
        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
            throw new RuntimeException("Error fetching testinstance \"" + rerunTiId + "\" to rerun");
        }

        // Without a candidate, replay falls back to plain summarizing instead of failing the run.
        if(needsReplay && (rerunTiId==null || rerunTi ==null)){
            LOG.warn("Need to rerun tests, but there is no test to rerun! rerunTiId="+rerunTiId+" rerunTi="+rerunTi );
            needsReplay=false;
        }

        ResultBuilder res;
        TestCallCreatedObjects testCallCreatedObjects;

        if(needsReplay){
            // will re-run the test in rerunTi
            assert(rerunTiId!=null);
            assert(rerunTi !=null);
            assert(rerunTi.getTestDefinitionId().equals(targetTestDefinitionId));
            LOG.info("Replaying test "+rerunTiId+" (\""+rerunTi.getName()+"\")");

            TestDefinition targetTestDefinition = null;

            // The rerun instance's definition, frequency and statistics are fetched so the factory
            // can build a runner set up like a normal run of that instance. A null frequency id
            // yields a null frequency, while a missing definition or missing statistics aborts the
            // run.
            String tdname = rerunTi.getTestDefinitionId();
            try {
                targetTestDefinition = fedmonWebApiClient.getById(TestDefinition.class, tdname)
                        .orElseThrow(() -> new RuntimeException("Could not find targetTestDefinition \"" + tdname + "\""));
            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                throw new RuntimeException("Web API error while fetching targetTestDefinition \""+tdname+"\"");
            }

            assert(targetTestDefinition.getId().equals(targetTestDefinitionId));
            assert(targetTestDefinition.getId().equals(rerunTi.getTestDefinitionId()));


            Frequency targetFrequency;
            try {
                TestInstance finalRerunTi = rerunTi;
                targetFrequency = rerunTi.getFrequencyId() == null ? null :
                        fedmonWebApiClient.get(Frequency.class, rerunTi.getFrequencyId())
                                .orElseThrow(() -> new RuntimeException("Could not find Frequency " + finalRerunTi.getFrequencyId() + ""));
            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                throw new RuntimeException("Web API error while fetching Frequency " + rerunTi.getFrequencyId() + "");
            }

            TestInstanceStatistics targetTestInstanceStatistics;
            try {
                targetTestInstanceStatistics = fedmonWebApiClient.getTestInstanceStatisticsByTestInstanceId(rerunTiId)
                        .orElseThrow(() -> new RuntimeException("Could not find TargetTestInstanceStatistics " + rerunTiId + ""));
            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                throw new RuntimeException("Web API error while fetching TargetTestInstanceStatistics " + rerunTiId + "");
            }


            TestRunner automatedTesterTestRunner = testRunnerFactory.makeTest(task.create(), rerunTi, targetFrequency, targetTestInstanceStatistics, targetTestDefinition);
            // The rerun executes inline on this thread, and its duration is measured around
            // runTestCall.
            long startTime = System.currentTimeMillis();
            TestCallCreatedObjects rerunTestCallCreatedObjects;
            ResultBuilder rerunRes;
            boolean noResult;
            try {
                // NoTestResult from the rerun is caught so this instance still produces a result,
                // though without the rerun's status, subresults or logs.
                rerunTestCallCreatedObjects = automatedTesterTestRunner.runTestCall(LOG, outputStream);
                rerunRes = rerunTestCallCreatedObjects.getResultBuilder();
                noResult = false;
            } catch (NoTestResult e) {
                // the rerun test produced no result
                noResult = true;
                rerunRes = null;
                rerunTestCallCreatedObjects = null; //not used when noResult, but must be assigned
            }
            long stopTime = System.currentTimeMillis();
            long durationMs = stopTime-startTime;

            // queue the rerun test result for upload

            if(!noResult) {
                // Times are epoch milliseconds stored as strings; for example, start 1000 and stop
                // 4500 give a duration of "3500".
                rerunRes.addSubResult("startTime", startTime + "");
                rerunRes.addSubResult("stopTime", stopTime + "");
                rerunRes.addSubResult("duration", "" + durationMs);
                // The rerun's result is uploaded separately, under its own test instance, in
                // addition to the summary result built below.
                getResultUploader().addToQueue(rerunTestCallCreatedObjects);
            }


            // create an overall result for this test instance, taking over everything from the rerun test

            res = FedmonLogic.initNewResultFromTask(task.create(), testInstance, testInstanceFrequency, testDefinition);

            // When the rerun gave no result, this result keeps whatever status
            // initNewResultFromTask set.
            testCallCreatedObjects = new TestCallCreatedObjects(res);
            if(!noResult) {
                testCallCreatedObjects.setLogs(rerunTestCallCreatedObjects.getLogs());


                // report all subresults of the replayed test as well!
                for (String key : rerunRes.create().getSubResultKeys()) {
                    // Every subresult of the rerun is copied under the same key.
                    res.addSubResult(key, rerunRes.getSubResult(key));
                }

                // report same overall status as the replayed test
                res.setSummary(rerunRes.getSummary());
            }

        } else {
            LOG.info("Will not rerun a test.");
            res = initResult();
            testCallCreatedObjects = new TestCallCreatedObjects(res);

            // create a summary of toplevel result based on the known results

            Result.ResultStatus summary;
            // The best status wins: one success among any number of failures gives SUCCESS, and 0
            // successes, 1 warning and 2 failures give WARNING. When every result was skipped, the
            // summary is WARNING rather than FAILURE.
            if(!successResults.isEmpty()){
                summary = Result.ResultStatus.SUCCESS;
            } else if(!warningResults.isEmpty()){
                summary = Result.ResultStatus.WARNING;
            } else if(!failedResults.isEmpty()){
                summary = Result.ResultStatus.FAILURE;
            } else {
                LOG.warn("There are not tests to summarize!");
                summary = Result.ResultStatus.WARNING;
            }
            res.setSummary(summary);
        }

        // include a summary of the subresults in the result

        res.addSubResult("summarySuccessCount", successResults.size()+"");
        res.addSubResult("summaryWarningCount", warningResults.size()+"");
        res.addSubResult("summaryFailureCount", failedResults.size()+"");
        // The counts cover only classified results. With 1 warning and 2 failures they read 0, 1,
        // 2 and a total of 3; skipped and cancelled results are left out of the total.
        res.addSubResult("summaryTotalCount", (successResults.size()+warningResults.size()+failedResults.size())+"");

        return testCallCreatedObjects;
    }


    /**
     * The summary result carries no exit code of its own, so the basic result is built with null.
     */
    @Override
    protected ResultBuilder initResult() {
        return createBasicTestResult(null);
    }

}
