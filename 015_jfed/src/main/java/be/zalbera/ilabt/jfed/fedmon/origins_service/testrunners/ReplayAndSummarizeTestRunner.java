/*
 * Summarizes the latest results of one target test definition on one testbed, and can optionally
 * re-run one of those test instances. processConfig must run first because it fills the three
 * config fields the rest depends on. runTestCall fetches the last results over the web API and
 * sorts them into success, warning and failure lists. It then either replays the best-ranked
 * instance through a runner built by testRunnerFactory, queueing that run's result and copying it
 * into its own, or sets its own summary to the best status seen. Both paths add per-status counts
 * as sub-results.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.fedmon.origins_service.OriginsService;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonLogic;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayAndSummarizeTestRunner extends TestRunner {
    private static final Logger LOG = LoggerFactory.getLogger(ReplayAndSummarizeTestRunner.class);
    private final TestRunnerFactory testRunnerFactory;

    public ReplayAndSummarizeTestRunner(Task task, TestInstance testInstance, TestDefinition testDefinition, OriginsService originsService, TestRunnerFactory testRunnerFactory) {
        super(task, testInstance, testDefinition, originsService);
        this.testRunnerFactory = testRunnerFactory;
    }


    private String testbedShortname;
    private String targetTestDefinitionName;
    private boolean needsReplay;

    /**
     * Throws IllegalStateException if the testbed or target definition name is null or blank. A
     * missing enable_replay parameter leaves replay off, because null never equals Boolean.TRUE.
     */
    private void processConfig() {
        // read and check testbed
        testbedShortname = testInstance.getParameter("testbed");
        targetTestDefinitionName = testInstance.getParameterOrDefault("target_testdefinition_name", testDefinition);
        needsReplay = (testInstance.getBooleanParameterOrDefault("enable_replay", testDefinition) == Boolean.TRUE);

        if (testbedShortname == null || testbedShortname.trim().isEmpty())
            throw new IllegalStateException("testinstance with invalid testbed: " + testbedShortname);
        if (targetTestDefinitionName == null || targetTestDefinitionName.trim().isEmpty())
            throw new IllegalStateException("testinstance with invalid target_testdefinition_name: " + targetTestDefinitionName);
    }

    @Override
    public Result runTestCall(Logger LOG, PrintStream outputStream) throws InterruptedException {
        LOG.debug("Starting " + testInstance.getName() + " with id" + testInstance.getId() + " at " + new Date().getTime());

        processConfig();

        //get the last n results done over HTTP
        List<Result> lastResults;
        int helpDebugOutputCount = 0;
        try {
            // The lookup fails fast when the testbed is unknown; the returned object is not used
            // afterwards.
            final Testbed testbed = originsService.getFedmonWebApiClient().getTestbed(testbedShortname)
                    .orElseThrow(() -> new IllegalStateException("testinstance with unknown testbed: " + testbedShortname));
            LOG.debug("Target Test Instances must match testbed=" + testbedShortname + " testdefinitionname=" + targetTestDefinitionName);
            // Only results whose definition name and testbed match the config are requested.
            lastResults = fedmonWebApiClient.getLastResults(new TestInstanceFilter(null, null, targetTestDefinitionName, null, null, null, testbedShortname, null, Optional.of(false)), true, Optional.empty(), null);
        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
            // Web API failures become unchecked exceptions, so the checked exception does not
            // reach callers.
            throw new RuntimeException("Error calling web api");
        }
        helpDebugOutputCount = 0;
        for (Result tr : lastResults) {
            // Only the first five results are logged, to limit log volume. The assert runs only
            // when assertions are enabled with -ea.
            if (helpDebugOutputCount++ < 5)
                LOG.debug("Got matching test result: " + tr);
            assert tr.getTestbeds().contains(testbedShortname);
        }

        LOG.debug("ReplayAndSummarizeTestCall - run at: " + new Date().getTime() + " results received: " + lastResults.size());

        if (lastResults == null || testInstance == null || lastResults.isEmpty()) {
            throw new IllegalStateException("Something went wrong with ReplayAndSummarizeTestCall prerequisites. " + (lastResults == null) + " " + (testInstance == null) + " " + (lastResults != null ? lastResults.isEmpty() : "X"));
        }

        // handle lastResults: keep track of results with the same status
        List<Result> successResults = new ArrayList<>();
        List<Result> warningResults = new ArrayList<>();
        List<Result> failedResults = new ArrayList<>();
        for (Result res : lastResults) {
            // Results without a definition name, or whose instance is disabled, are skipped and
            // appear in none of the counts. Results with unknown enabled state are still used.
            if (res.getTestDefinitionName() == null) { //should not occur!
                LOG.error("Received a test result without test definition name (cannot do anything with this): " + res);
                continue;
            }
            if (res.getTestInstanceEnabled() == Boolean.FALSE) {
                LOG.error("Received a test result that is not enabled (will skip it): " + res);
                continue;
            } else if (res.getTestInstanceEnabled() == null) {
                LOG.warn("Received a test result for which it is not know if the test instance is enabled (will use it anyway): " + res);
            }

            // CANCELLED results are logged but land in no list. Any status not listed is treated
            // as a failure.
            switch (res.getSummaryStatus()) {
                case SUCCESS:
                    successResults.add(res);
                    break;
                case WARNING:
                    warningResults.add(res);
                    break;
                case FAILURE:
                    failedResults.add(res);
                    break;
                case CANCELLED:
                    LOG.warn("Got cancelled result: " + res.getId() + "  (this should not occur)");
                    break;
                default:
                    failedResults.add(res);
                    break;
            }
        }

        // The first entry of the best non-empty list is picked in the order the API returned it.
        // For example, given [FAILURE a, SUCCESS b, SUCCESS c], instance b is replayed.
        final Integer rerunTiId;
        if (!successResults.isEmpty()) {
            rerunTiId = successResults.get(0).getTestInstanceId();
        } else if (!warningResults.isEmpty()) {
            rerunTiId = warningResults.get(0).getTestInstanceId();
        } else if (!failedResults.isEmpty()) {
            rerunTiId = failedResults.get(0).getTestInstanceId();
        } else {
            LOG.warn("There are no results, so nothing can be replayed!");
            rerunTiId = null;
        }

        TestInstance rerunTi = null;
        try {
            // An id that the API cannot resolve throws instead of yielding null, so rerunTi is
            // null only when rerunTiId is null.
            rerunTi = rerunTiId == null ?
                    null
                    : fedmonWebApiClient.getTestInstance(rerunTiId)
                    .orElseThrow(() -> new RuntimeException("Could not find testinstance \"" + rerunTiId + "\" to rerun"));
        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
            throw new RuntimeException("Error fetching testinstance \"" + rerunTiId + "\" to rerun");
        }

        // With nothing to replay, the runner falls back to the summary path instead of failing.
        if (needsReplay && (rerunTiId == null || rerunTi == null)) {
            LOG.warn("Need to rerun tests, but there is no test to rerun! rerunTiId=" + rerunTiId + " rerunTi=" + rerunTi);
            needsReplay = false;
        }

        final Result res;
        if (needsReplay) {
            assert rerunTiId != null;
            assert rerunTi != null;
            assert rerunTi.getTestDefinitionName().equals(targetTestDefinitionName);

            LOG.info("Replaying test " + rerunTiId + " (\"" + rerunTi.getName() + "\")");

            TestDefinition targetTestDefinition = null;
            String tdname = rerunTi.getTestDefinitionName();
            try {
                targetTestDefinition = fedmonWebApiClient.getTestDefinition(tdname)
                        .orElseThrow(() -> new RuntimeException("Could not find targetTestDefinition \"" + tdname + "\""));
            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                throw new RuntimeException("Web API error while fetching targetTestDefinition \"" + tdname + "\"");
            }
            assert targetTestDefinition.getName().equals(targetTestDefinitionName);
            assert targetTestDefinition.getName().equals(rerunTi.getTestDefinitionName());

            // The nested runner shares this run's task, logger and output stream. Its wall-clock
            // time is measured around runTestCall and attached as start, stop and duration
            // sub-results.
            final TestRunner automatedTesterTestRunner = testRunnerFactory.makeTest(task, rerunTi, targetTestDefinition);
            long startTime = System.currentTimeMillis();
            final Result rerunRes = automatedTesterTestRunner.runTestCall(LOG, outputStream);
            long stopTime = System.currentTimeMillis();
            long durationMs = stopTime - startTime;
            rerunRes.addSubResult("startTime", startTime + "");
            rerunRes.addSubResult("stopTime", stopTime + "");
            rerunRes.addSubResult("duration", "" + durationMs);

            // The NO_TEST_RESULT sentinel is compared by identity and is never queued for upload.
            if (rerunRes != TestRunner.NO_TEST_RESULT) {
                getResultUploader().addResultToQueue(rerunRes);
            }

            getTestOutputAbsUrlPath();

            // A fresh result for this summarizing instance takes the replayed run's log location,
            // sub-results and summary, so it mirrors that run.
            res = FedmonLogic.initNewResultFromTask(task, testInstance, testDefinition);
            res.setLogFile(rerunRes.getLogFile());
            res.setLogUrl(rerunRes.getLogUrl());
            for (String key : rerunRes.getSubResultKeys())
                res.addSubResult(key, rerunRes.getSubResult(key));
            res.setSummary(rerunRes.getSummary());
        } else {
            LOG.info("Will not rerun a test.");
            res = initResult();

            // summary status is the best status present: success if there are any successes,
            //                   otherwise warning if there are warnings, otherwise failure.
            Result.ResultStatus summary;
            // This is the same precedence used to pick the instance to replay. An empty set of
            // usable results gives WARNING rather than FAILURE.
            if (!successResults.isEmpty()) {
                summary = Result.ResultStatus.SUCCESS;
            } else if (!warningResults.isEmpty()) {
                summary = Result.ResultStatus.WARNING;
            } else if (!failedResults.isEmpty()) {
                summary = Result.ResultStatus.FAILURE;
            } else {
                LOG.warn("There are not tests to summarize!");
                summary = Result.ResultStatus.WARNING;
            }
            res.setSummary(summary);
        }

        // Counts cover only bucketed results. For example, 3 successes, 1 warning and 1 cancelled
        // result give a total of 4.
        res.addSubResult("summarySuccessCount", successResults.size() + "");
        res.addSubResult("summaryWarningCount", warningResults.size() + "");
        res.addSubResult("summaryFailureCount", failedResults.size() + "");
        res.addSubResult("summaryTotalCount", successResults.size() + warningResults.size() + failedResults.size() + "");

        return res;
    }

    @Override
    protected Result initResult() {
        return createBasicTestResult(null);
    }
}
