/*
 * Picks one test instance of a target test definition on one testbed from that definition's latest
 * results, optionally re-runs it, and reports how many of those results succeeded, warned or
 * failed. runTestCall reads its settings from the instance parameters, loads the matching
 * instances and results through webServiceAccess, and sorts the results by status. When replay is
 * on and a candidate exists, TestCallFactory builds a call for that instance, it is run and queued
 * for upload, and its outcome is copied into this call's result. Otherwise the summary status
 * comes from the best status seen, and both paths add the same count sub-results.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testCalls;

import be.zalbera.ilabt.jfed.fedmon.origins_service.WebServiceAccess;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.TestResult;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.Testbed;
import be.zalbera.ilabt.jfed.fedmon.origins_service.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ReplayAndSummarizeTestCall
 *
 * this testcall will re-run the last test found for a testDefinition. It will also summarize the results (success, failure, warning) of the other results
 */
public class ReplayAndSummarizeTestCall extends TestCall {
    private static final Logger LOG = LoggerFactory.getLogger(ReplayAndSummarizeTestCall.class);
    /**
     * Builds the call for the instance chosen for replay.
     */
    private final TestCallFactory testCallFactory;
    /**
     * These three fields are set by processConfig at the start of each run; needsReplay can later
     * be switched off inside that run.
     */
    private String testbedShortname;
    private String targetTestDefinitionName;
    private boolean needsReplay;

    public ReplayAndSummarizeTestCall(TestInstance test, TestDefinition testDefinition, Map<String, Testbed> testbeds,
                                      Map<String, User> users, Properties prop, boolean isLoadTest, WebServiceAccess webServiceAccess,
                                      TestCallFactory testCallFactory) {

        super(test, testDefinition, testbeds, users, prop, isLoadTest, webServiceAccess);

        this.testCallFactory = testCallFactory;
    }

    private void processConfig() {
        this.testbedShortname = testInstance.getParameter("testbed");
        this.targetTestDefinitionName = testInstance.getParameterOrDefault("target_testdefinition_name", testDefinition);
        // Only a value identical to Boolean.TRUE enables replay, so a missing (null) setting means
        // no replay.
        this.needsReplay = (testInstance.getBooleanParameterOrDefault("enable_replay", testDefinition) == Boolean.TRUE);

        // A testbed that is null, empty or only whitespace stops the run before any web service
        // call.
        if (this.testbedShortname == null || this.testbedShortname.trim().isEmpty())
            throw new IllegalStateException("testinstance with invalid testbed: " + this.testbedShortname);

        if (this.targetTestDefinitionName == null || this.targetTestDefinitionName.trim().isEmpty())
            throw new IllegalStateException("testinstance with invalid target_testdefinition_name: " + this.targetTestDefinitionName);
    }

    @Override
    public TestResult runTestCall() throws InterruptedException {

        LOG.debug("Starting " + testInstance.getTestname() + " with id" + testInstance.getId() + " at " + new Date().getTime());

        processConfig();

        // The name must also be a key of the known testbeds map, which is checked separately from
        // being non-blank.
        Testbed testbed = testbeds.get(testbedShortname);
        if (testbed == null)
            throw new IllegalStateException("testinstance with unknown testbed: " + testbedShortname);

        LOG.debug("Target Test Instances must match testbed=" + this.testbedShortname + " testdefinitionname=" + targetTestDefinitionName);

        // testinstance id
        int helpDebugOutputCount = 0;
        // Instances are keyed by int id; later lookups convert each result's Long instance id with
        // intValue to match.
        Map<Integer, TestInstance> testInstances = webServiceAccess.getTestInstances(this.targetTestDefinitionName, this.testbedShortname);
        for (Map.Entry<Integer, TestInstance> e : testInstances.entrySet())
            if (helpDebugOutputCount++ < 5)
                LOG.debug("Got matching test instance: " + e.getKey() + "->" + e.getValue());

        // Results for the target definition on this testbed are fetched with cancelled results
        // excluded, so cancelled entries should not normally reach the switch below.
        List<TestResult> lastResults = webServiceAccess.getTestResults(true, this.targetTestDefinitionName, null, this.testbedShortname, WebServiceAccess.CancelledTestResultIncluded.EXCLUDED, true);
        helpDebugOutputCount = 0;
        for (TestResult tr : lastResults) {
            if (helpDebugOutputCount++ < 5)
                LOG.debug("Got matching test result: " + tr);

            // These checks run only when assertions are enabled, so a mismatched result goes
            // through unnoticed otherwise.
            assert (tr.getTestbeds().contains(this.testbedShortname));
            assert (testInstances.containsKey(tr.getTestInstanceId().intValue()));
        }
        LOG.debug("ReplayAndSummarizeTestCall - run at: " + new Date().getTime()
                + " results received: " + lastResults.size()
                + "  testInstance count: " + testInstances.size());
        // An empty result list throws here, so the later "no results" branches are reached only
        // when every result was skipped or cancelled.
        if (testbeds == null || lastResults == null || testInstance == null || testbeds.isEmpty() || lastResults.isEmpty())
            throw new IllegalStateException("Something went wrong with ReplayAndSummarizeTestCall prerequisites. " + (testbeds == null) + " " + (lastResults == null) + " " + (testInstance == null) + " " + (testbeds != null ? testbeds.isEmpty() : "X") + " " + (lastResults != null ? lastResults.isEmpty() : "X"));

        List<TestResult> successResults = new ArrayList<>();
        List<TestResult> warningResults = new ArrayList<>();
        List<TestResult> failedResults = new ArrayList<>();

        for (TestResult res : lastResults) {
            if (res.getTestDefinitionName() == null) {
                LOG.error("Received a test result without test definition name (cannot do anything with this): " + res.toJson());
                continue;
            }

            // Only an explicit FALSE skips a result; a null enabled flag is logged and the result
            // is still counted.
            if (res.isTestInstanceEnabled() == Boolean.FALSE) {
                LOG.error("Received a test result that is not enabled (will skip it): " + res.toJson());
                continue;
            }

            if (res.isTestInstanceEnabled() == null) {
                LOG.warn("Received a test result for which it is not know if the test instance is enabled (will use it anyway): " + res.toJson());
            }

            // Any status other than SUCCESS, WARNING or CANCELLED, including failure, lands in
            // failedResults.
            switch (res.getSummary()) {
                case SUCCESS:
                    successResults.add(res);
                    break;
                case WARNING:
                    warningResults.add(res);
                    break;
                // Cancelled results go into no list, so they are left out of every count,
                // including the total.
                case CANCELLED:
                    LOG.warn("Got cancelled result: " + res.getId() + "  (this should not occur)");
                    break;
                default:
                    failedResults.add(res);
                    break;
            }
        }

        Long rerunTiId;

        // Success beats warning, which beats failure, and within a list the first result in the
        // fetched order wins; with no success and two warnings, the first warning's instance is
        // chosen.
        if (!successResults.isEmpty())
            rerunTiId = successResults.get(0).getTestInstanceId();
        else if (!warningResults.isEmpty())
            rerunTiId = warningResults.get(0).getTestInstanceId();
        else if (!failedResults.isEmpty())
            rerunTiId = failedResults.get(0).getTestInstanceId();
        else {
            LOG.warn("There are no results, so nothing can be replayed!");
            rerunTiId = null;
        }

        // The chosen id can have no matching instance in the map, which the next check also
        // handles.
        TestInstance rerunTi = rerunTiId == null ? null : testInstances.get(rerunTiId.intValue());
        // Turning replay off here sends the run into the summary branch instead of failing.
        if (this.needsReplay && (rerunTiId == null || rerunTi == null)) {
            LOG.warn("Need to rerun tests, but there is no test to rerun! rerunTiId=" + rerunTiId + " rerunTi=" + rerunTi);
            needsReplay = false;
        }

        TestResult res;

        if (this.needsReplay) {
            assert (rerunTiId != null);
            assert (rerunTi != null);
            assert (rerunTi.getTestDefinitionName().equals(this.targetTestDefinitionName));

            LOG.debug("Replaying test " + rerunTiId + " (\"" + rerunTi.getTestname() + "\")");
            TestDefinition targetTestDefinition = webServiceAccess.getTestDefinition(rerunTi.getTestDefinitionName());
            if (targetTestDefinition == null)
                throw new RuntimeException("Could not find targetTestDefinition \"" + rerunTi.getTestDefinitionName() + "\"");
            assert (targetTestDefinition.getName().equals(this.targetTestDefinitionName));
            assert (targetTestDefinition.getName().equals(rerunTi.getTestDefinitionName()));

            // The replayed call keeps this call's load-test flag but uses the target instance and
            // its own test definition.
            TestCall automatedTesterTestCall = testCallFactory.makeTest(rerunTi, targetTestDefinition, this.isLoadTest());

            // The timing is wall clock around the whole replayed run; for example start 1000 and
            // stop 4500 give a duration of 3500.
            long startTime = System.currentTimeMillis();
            TestResult rerunRes = automatedTesterTestCall.runTestCall();
            long stopTime = System.currentTimeMillis();

            long durationMs = stopTime - startTime;

            rerunRes.addSubResult("startTime", "" + startTime);
            rerunRes.addSubResult("stopTime", "" + stopTime);
            rerunRes.addSubResult("duration", "" + durationMs);

            // The replayed result is queued for upload as its own result, apart from the result
            // this method returns.
            if (rerunRes != TestResult.NO_TEST_RESULT) // some testcalls do not have a result (or an update log)
                getResultUploader().addResultToQueue(rerunRes);

            makeTestOutputAbsUrlPath();

            // The returned result belongs to this instance and definition; the log file, log URL,
            // every sub-result (the timing ones included) and the summary are copied from the
            // replayed result.
            res = new TestResult(testInstance, testDefinition, loadTest);

            // copy fields:
            res.setLogFile(rerunRes.getLogFile());
            res.setLogUrl(rerunRes.getLogUrl());
            for (String key : rerunRes.getSubResultKeys())
                res.addSubResult(key, rerunRes.getSubResult(key));

            res.setSummary(rerunRes.getSummary());
        } else { // no need to replay
            LOG.debug("Will not rerun a test.");

            // Without replay the result is a basic one holding a fixed message and return value 0.
            res = super.createBasicTestResult("ReplayAndSummarizeTestCall needed no reply call.", 0);

            TestResult.ResultStatus summary;
            // The same order is used as for choosing the replay instance; if every list is empty
            // the status is WARNING, not failure.
            if (!successResults.isEmpty())
                summary = TestResult.ResultStatus.SUCCESS;
            else if (!warningResults.isEmpty())
                summary = TestResult.ResultStatus.WARNING;
            else if (!failedResults.isEmpty())
                summary = TestResult.ResultStatus.FAILURE;
            else {
                LOG.warn("There are not tests to summarize!");
                summary = TestResult.ResultStatus.WARNING;
            }
            res.setSummary(summary);
        }

        // add summary
        res.addSubResult("summarySuccessCount", "" + successResults.size());
        res.addSubResult("summaryWarningCount", "" + warningResults.size());
        res.addSubResult("summaryFailureCount", "" + failedResults.size());
        res.addSubResult("summaryTotalCount", "" + (successResults.size() + warningResults.size() + failedResults.size()));

        return res;
    }

    /**
     * Returns a basic result built from the given output and return value, without running
     * anything again.
     */
    @Override
    protected TestResult handleResults(String consoleOutput, int returnValue) {
        // this method cannot do anything without calling runTestCall again, so not test results for the consoleOutput and returnValue can really be given
        // this method should probably never be called from runTestCall();

        return createBasicTestResult(consoleOutput, returnValue);
    }

}
