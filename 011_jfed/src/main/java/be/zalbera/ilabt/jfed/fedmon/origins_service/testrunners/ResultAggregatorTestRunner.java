/*
 * Combines the latest results of a testbed's ping, getVersion, internalStatus, listResources and
 * nodelogin tests into one SUCCESS, WARNING or FAILURE Result. Per-test failure and warning
 * counters are carried from one run to the next through sub-results of the previous aggregate
 * result. runTestCall fetches the last results and their TestInstances, assigns each result to a
 * SingleTestData by substring match on its test definition id, and merges the flags, stored
 * counters and per-test thresholds into a status. It then calls addHealth to derive a health
 * percent and explanations, and may send mail under hourly and daily caps. An optional
 * ServerGlimpseBuilder exists only when the testbed has a default server; it receives the status,
 * the health and, through a callback, the stored result.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsService;
import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsServiceConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.LastResultFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.jfed.util.TextUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks at the last Test Instances and their Test Definitions and produces a Result respresenting overall status.
 * This can generate one result for this aggregation.
 */
public class ResultAggregatorTestRunner extends TestRunner {
    /**
     * runTestCall replaces this with the caller's logger at its start, so SingleTestData and
     * HealthCalcSettings log through whichever logger was last handed in.
     */
    private Logger LOG = LoggerFactory.getLogger(ResultAggregatorTestRunner.class);

    /**
     * All arguments go unchanged to TestRunner; the fields used below (testInstance,
     * testDefinition, originsService, fedmonWebApiClient) are read from there.
     */
    public ResultAggregatorTestRunner(Task task, TestInstance test, Frequency testInstanceFrequency, TestInstanceStatistics testInstanceStatistics, TestDefinition testDefinition, BasicOriginsService originsService) {
        super(task, test, testInstanceFrequency, testInstanceStatistics, testDefinition, originsService);
    }
    
    
    /**
     * Working state for one test during one run: its newest matching result, the ok/warning flags
     * derived from it, and the counters restored from the previous aggregate. It is an inner class
     * so it can log through the outer LOG field.
     */
    private class SingleTestData {
        /**
         * Threshold for this test: runTestCall raises WARNING when warnCount exceeds it and
         * FAILURE when failureCount exceeds it.
         */
        public final long maxFailures;
        /**
         * Used both as a case-insensitive substring to match test definition ids and as the prefix
         * of sub-result keys such as "pingFailures" and "pingLastResultId", so renaming a test
         * breaks the link with counters stored by earlier runs.
         */
        public final String name;

        /**
         * @param name short name of the test. Only used for internal lookups.
         * @param allowedExceptions allowed number of failures
         */
        public SingleTestData(String name, long allowedExceptions) {
            if (name == null) throw new IllegalArgumentException("SingleTestData name may not be null");
            this.name = name;
            this.maxFailures = allowedExceptions;
        }
        
        /**
         * Stays null until setResult runs or the defaulting loop in runTestCall sets it; isOk and
         * the other getters unbox these Booleans, so calling them earlier throws
         * NullPointerException.
         */
        public Boolean ok = null;
        public Boolean warnOrOk = null; // a test is OK or warning
        /**
         * Id of the chosen result; written to the "<name>LastResultId" sub-result so the next run
         * can tell whether it sees the same result again.
         */
        public Long curResultId = null;
        public Result curResult = null;
        public TestInstance curResultTestInstance = null;
        /**
         * Id restored from the previous aggregate's "<name>LastResultId" sub-result; null when
         * there was no previous aggregate or the key was absent.
         */
        public Long prevResultId = null;
        /**
         * -1 marks "not loaded"; runTestCall always overwrites both counters, from the previous
         * aggregate or with 0, before it reads them.
         */
        long failureCount = -1;
        long warnCount = -1;
        public boolean isNew() {
            // Decides whether a result is counted again. Example: prev 42 and cur 43 gives true;
            // prev 42 and cur 42 gives false, so rerunning over the same failing result does not
            // raise the counter. A null prevResultId always gives true, even when there is no
            // current result.
            return ((prevResultId == null) || (curResultId != null && !curResultId.equals(prevResultId)));
        }
        
        /**
         * Compares the expiry with the clock at each call, so two calls in one run can give
         * different answers near the expiry moment.
         */
        public boolean hasExpired() {
            if (curResult == null) return false; // can't expire something that does not exist
            if (curResult.getExpire() == null) return false; // can't expire a result that does not expire.
            return curResult.getExpire().before(new Date());
        }
        public Date getExpire() {
            if (curResult == null) return null;
            return curResult.getExpire();
        }
        /**
         * Expired results count as not OK; this unboxes ok, so it needs ok set first.
         */
        public boolean isOk() { 
            return ok && !hasExpired(); 
        }
        /**
         * Same flag without the expiry check; runTestCall uses this form only for internalStatus.
         */
        public boolean isOkIgnoringExpired() { 
            return ok; 
        }
        /**
         * True for SUCCESS or WARNING results that have not expired; an expired result counts as
         * neither.
         */
        public boolean getWarnOrOk() { 
            return ((ok || warnOrOk) && !hasExpired()); 
        }
        public boolean getWarnOrOkIgnoringExpired() { 
            return (ok || warnOrOk); 
        }
        
        /**
         * Capitalises only the first character: "nodelogin" becomes "Nodelogin" and
         * "listResources" becomes "ListResources". addHealth finds the nodelogin entry by
         * comparing this value case-insensitively.
         */
        public String humanName() {
            if (name.length() == 0) return name;
            if (name.length() == 1) return name.toUpperCase();
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        
        /**
         * Will check if the given testDefinitionName contains the name of this SingleTestData (case insensitive)
         * @param testDefinitionName 
         * @return true if they match
         */
        public boolean matchesTestDef(String testDefinitionName) {
            // Matches by substring, so "getVersion" matches "getVersion2", "getVersion3" and
            // "anyGetVersion", and "nodelogin" matches both "nodelogin" and "repl_sum_nodelogin".
            // A definition id that contains several names is assigned to every matching test.
            if (testDefinitionName == null) return false;
            if (name == null) return false;
            return testDefinitionName.toLowerCase().contains(name.toLowerCase());
        }

        /**
         * replaces current result with the given one
         * @param lastRes 
         * @param lastResTestInstance the TestInstance linked to lastRes
         */
        public void setResult(Result lastRes, TestInstance lastResTestInstance) {
            // These checks only run when assertions are enabled; otherwise a null argument fails
            // on the first dereference below.
            assert lastRes != null;
            assert lastResTestInstance != null;
            assert lastRes.getTestInstanceId().equals(lastResTestInstance.getId());
            // The choice of which result wins is made by the caller; this only logs that an
            // earlier one is being replaced.
            if (curResultTestInstance != null) {
                LOG.warn("a Result for TestDefinition "+name+" was already seen (ti.id="+ curResultTestInstance.getId() +"). Will ignore it and use this one (ti.id="+lastResTestInstance.getId()+").");
            }

            // SUCCESS sets both flags, WARNING sets only warnOrOk, and any other status leaves
            // both false.
            ok = lastRes.getSummaryStatus().equals(Result.ResultStatus.SUCCESS);
            warnOrOk = (lastRes.getSummaryStatus().equals(Result.ResultStatus.SUCCESS)) ||
                    (lastRes.getSummaryStatus().equals(Result.ResultStatus.WARNING));
            // The configured name is "listResources", which matches here case-insensitively, so a
            // WARNING from that test is promoted to ok and never adds to its warning counter.
            if (name.equalsIgnoreCase("ListResources")) {
                // ListResources is one of the "bad" tests: anything other than failure will be considered success.
                if (warnOrOk && !ok) {
                    ok = true;
                }
            }
            // The id, result and instance are set together so hasExpired, isNew and addHealth all
            // see the same result.
            curResultId = lastRes.getId();
            curResult = lastRes;
            this.curResultTestInstance = lastResTestInstance;

            assert curResultTestInstance != null;
            assert curResult.getTestInstanceId().equals(curResultTestInstance.getId());
            
            LOG.debug("   - Result for " + humanName() + " is " + lastRes.getId() + " " + lastRes.getSummary()+ "  ok="+ok+" warn="+warnOrOk);            
        }
    }


    @Override
    public TestCallCreatedObjects runTestCall(Logger LOG, PrintWriter outputStream) {
        // Assigned first so SingleTestData and HealthCalcSettings, which read the outer field, log
        // to the logger passed in for this call.
        this.LOG = LOG;
        
        LOG.debug("Starting " + testInstance.getName() + " with id" + testInstance.getId() + " at " + (new Date().getTime()));

        // A test instance without a testbed parameter cannot be aggregated, so the whole run
        // aborts before any web API call.
        String testbedId = testInstance.getTestbedIdParameter();
        if (testbedId == null) {
            throw new IllegalStateException("testinstance with invalid testbed: " + testbedId);
        }
        Testbed testbed;

        List<Result> lastResults;
        try {
            // getById returns an Optional; the supplier throws, which turns an unknown testbed id
            // into a RuntimeException instead of a null testbed.
            testbed = originsService.getFedmonWebApiClient().getById(Testbed.class, testbedId)
                    .orElseGet(()->{
                        throw new RuntimeException("testinstance with unknown testbed \"" + testbedId + "\"");
                    });
            assert testbed != null;

            // Fetches the last results for the listed test definitions together with this testbed
            // id. The list includes "aggregateTestbedStatus", so the previous output of this
            // runner comes back too and supplies the stored counters.
            lastResults = fedmonWebApiClient.search(new LastResultFilter(
                    new TestInstanceFilter(
                            null,
                            null,
                            Arrays.asList("ping", "getVersion2", "getVersion3", "anyGetVersion", "listResources",
                                    "aggregateTestbedStatus", "internalStatus",
									"nodelogin", "repl_sum_nodelogin"), // note: results from both tests (with same name) are fetched for nodelogin
                            null,
                            null,
                            null,
                            Arrays.asList(testbedId),
                            null,
                            Optional.of(false)
                    ),
                    true, Optional.empty(), null
            ));
        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
            // The checked client exception is wrapped, so a failed fetch aborts the run without
            // storing a result.
            throw new RuntimeException("Something went wrong in the Result Aggregator web API call.", e);
        }

        // Each result is mapped to its TestInstance with one web API call per result; the later
        // loops need the instance's test definition id.
        Map<Result, TestInstance> lastResultToTestInstance = new HashMap<>();
        for (Result tr : lastResults) {
            assert tr.getTestInstanceId() != null : "Result "+tr.getId()+" has no TestInstance id. "+    tr.toString();
            TestInstance rti = null;
            try {
                // Optional.get throws NoSuchElementException when the instance is absent, and that
                // exception is not caught here.
                rti = fedmonWebApiClient.get(TestInstance.class, tr.getTestInstanceId()).get();
                assert rti != null: "TestInstance "+tr.getTestInstanceId()+" not found for Result "+tr.getId();
                assert rti.getId().equals(tr.getTestInstanceId());
                lastResultToTestInstance.put(tr, rti);
            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                throw new RuntimeException(
                        "Something went wrong fetching TestInstance "+tr.getTestInstanceId()+" for Result "+tr.getId(), e);
            }
            // The testbed check is enforced only through the assertion below, which runs only when
            // assertions are enabled.
            boolean hasTb = ((rti.getTestbedIdParameter() != null) && rti.getTestbedIdParameter().equals(testbedId));
            assert hasTb : "Result "+tr.getId()+" for TestInstance "+rti.getName()+" does not contain Testbed with id=\""+testbedId+"\"  (testbedIdParameter="+rti.getTestbedIdParameter()+")";
        }
        LOG.debug("Result Aggregator - TestInstance " + testInstance.getId() + " for " + testbedId);
        LOG.debug("Result Aggregator - run at: " + (new Date().getTime()) + " results received: " + lastResults.size() + "");
        for (Result r : lastResults) {
            TestInstance rti = lastResultToTestInstance.get(r);
            assert rti != null;
            assert rti.getId().equals(r.getTestInstanceId());
            LOG.debug("   Result " + r.getId() + ": " + r.getSummary() + " test=" + rti.getName() + " (" + r.getTestInstanceId() + ") task=" + r.getTaskId());
        }
        
        // An empty result list aborts the run with IllegalStateException, so at least one last
        // result must exist for the testbed before anything is stored.
        if ((lastResults == null) || (testInstance == null) || (lastResults.isEmpty())) {
            throw new IllegalStateException("Something went wrong with Result Aggregator prerequisites. " + (lastResults == null) + " " + (testInstance == null) + " " + (lastResults != null ? lastResults.isEmpty() : "X"));
        }
        
        // Holds the same list under a final name.
        final List<Result> lastTestbedResults = lastResults;
        
        if ((lastTestbedResults == null) || (lastTestbedResults.isEmpty())) {
            throw new RuntimeException("testbed with no results, so nothing to aggregate: " + testbedId);
        }

        // Each threshold comes from the test instance parameter, falling back to the test
        // definition's value through getLongParameterOrDefault.
        SingleTestData ping = new SingleTestData("ping", 
                testInstance.getLongParameterOrDefault("max_allowed_ping_failures", testDefinition));
        SingleTestData getVersion = new SingleTestData("getVersion", 
                testInstance.getLongParameterOrDefault("max_allowed_getversion_failures", testDefinition));
        SingleTestData internalStatus = new SingleTestData("internalStatus", 
                testInstance.getLongParameterOrDefault("max_allowed_internal_failures", testDefinition));
        SingleTestData listResources = new SingleTestData("listResources", 
                testInstance.getLongParameterOrDefault("max_allowed_listresources_failures", testDefinition));
        // Long.MAX_VALUE means no counter can exceed the threshold; nodelogin is also skipped
        // explicitly in the status loops.
        SingleTestData nodeLogin = new SingleTestData("nodelogin", Long.MAX_VALUE); // we do not include NodeLogin in aggregate, so max failures is irrelevant)
        // The order of this list sets the order of the debug strings and of the per-test lines in
        // mail details.
        List<SingleTestData> allTestData = Arrays.asList(ping, getVersion, internalStatus, listResources, nodeLogin);


        

        ServerGlimpseBuilder glimpse;
        // The glimpse records health for the testbed's default server; without one, every later
        // glimpse update is skipped.
        if (testbed.getDefaultServer() != null) {
            glimpse = new ServerGlimpseBuilder();
            glimpse.setHealthTimestamp(new Date());
            glimpse.setServer(testbed.getDefaultServer());
        } else {
            glimpse = null;
        }



        // Previous aggregate result for this testbed, taken from the fetched results; it supplies
        // counters, dates and the previous status.
        Result lastAggregateResult = null;
        for (Result lastRes : lastTestbedResults) {
            TestInstance rti = lastResultToTestInstance.get(lastRes);
            assert rti != null;
            assert rti.getId().equals(lastRes.getTestInstanceId());

            // Results whose TestInstance has no test definition id cannot be matched to any test
            // and are skipped.
            if (rti.getTestDefinitionId() == null) {
                LOG.error("Received a test result without test definition name (cannot do anything with this): " + lastRes);
                continue;
            }

            // Each test keeps the newest matching result by creation date, with one exception for
            // nodelogin described below.
            for (SingleTestData test : allTestData) {
                if (test.matchesTestDef(rti.getTestDefinitionId())) {

                    // A result replaces the current one when there is none, when it is strictly
                    // newer, or when the current one comes from "nodelogin" and this one from
                    // "repl_sum_nodelogin". Example: nodelogin at 10:05 then repl_sum_nodelogin at
                    // 10:00 keeps the 10:00 result. A newer nodelogin result processed later can
                    // still replace it by date.
                    if ((test.curResult == null) || (test.curResult.getCreated().before(lastRes.getCreated())) ||
                            // if test.curResult!=null, then (testDefName will match for query on "nodelogin")
                            ((test.curResult != null) &&
                                    (test.curResultTestInstance.getTestDefinitionId().equals("nodelogin")) &&
                                    (rti.getTestDefinitionId().equals("repl_sum_nodelogin")))
                    ) {
                        test.setResult(lastRes, rti);
                    }
                }
            }

            // If several aggregate results come back, the one latest in list order is used and an
            // error is logged.
            if (rti.getTestDefinitionId().equalsIgnoreCase("aggregateTestbedStatus")) {
                if (lastAggregateResult != null) {
                    LOG.error("Multiple LAST aggregateTestbedStatus for testbed " + testbedId);
                }
                lastAggregateResult = lastRes;
            }
        }
        
        // if no result found then assume OK?
        for (SingleTestData test : allTestData) {
            // A test with no result defaults to ok and warning-or-ok, and hasExpired is false
            // without a result, so a missing test never lowers the aggregate.
            if (test.curResult == null) {
                LOG.debug("   -> No result for " + test.humanName());
            }
            if (test.ok == null) {
                test.ok = true; // assume OK if no results
            }
            if (test.warnOrOk == null) {
                test.warnOrOk = true; // assume OK if no results
            }
        }

        // allOk needs every test except nodelogin OK; allWarn needs every such test OK or WARNING.
        // allWarn only decides the status when there is no previous status.
        boolean allOk = true;
        boolean allWarn = true;
        // some old debug code, used for logging below
        String allOkDebug = "";
        String allWarnDebug = "";

        for (SingleTestData test : allTestData) {
            if (test == nodeLogin) continue; // we ignore NodeLogin for aggregation
            // internalStatus expiry is ignored here because the status loop below turns its expiry
            // into WARNING.
            if (test == internalStatus) {
                // we ignore expire for internalStatus: if it times out, then we do the timeout-specific warning.
                allOk = allOk && test.isOkIgnoringExpired();
                allWarn = allWarn && test.getWarnOrOkIgnoringExpired();
            } else {
                allOk = allOk && test.isOk();
                allWarn = allWarn && test.getWarnOrOk();
            }
            // The debug strings list name, flag, expired state and expiry date for each aggregated
            // test.
            allOkDebug += "(" + test.name + " " + test.ok + " " + test.hasExpired() + " " + test.getExpire() + ")";
            allWarnDebug += "(" + test.name + " " + test.warnOrOk + " " + test.hasExpired() + " " + test.getExpire() + ")";
        }

        LOG.debug("Result Aggregator -     OK= " + allOk + " = " + allOkDebug);
        LOG.debug("Result Aggregator -   WARN= " + allWarn + " = " + allWarnDebug);

        String errorCalculatingAggregate = "";

        // Counters stop at 10. Because thresholds are compared with ">", a threshold of 10 or more
        // can never be exceeded by a stored counter.
        int MAX_STORED_FAILURE_COUNT = 10; // no use to keep increasing failure count: to keep DB small and not grow insanely large, just cap it.

        // Mail counters, restored from the previous aggregate and written back at the end so
        // limits hold across runs.
        long emailCountDay;
        long emailCountHour;
        Date lastOk;
        Date lastFail;
        

        // Status of the previous aggregate; it is the starting point for this run's status.
        Result.ResultStatus prevAggregateStatus;
        if (lastAggregateResult != null) {
            for (SingleTestData test : allTestData) {
                // Counters are read from sub-results keyed by test name; missing keys give 0
                // failures, 0 warnings and a null previous result id.
                test.failureCount = lastAggregateResult.getLongSubResult(test.name + "Failures", 0L);
                test.warnCount = lastAggregateResult.getLongSubResult(test.name + "Warnings", 0L);
                test.prevResultId = lastAggregateResult.getLongSubResult(test.name + "LastResultId", null);
            }
            emailCountDay = lastAggregateResult.getLongSubResult("emailCountDay", 0L);
            emailCountHour = lastAggregateResult.getLongSubResult("emailCountHour", 0L);

            // Dates are stored as RFC 3339 strings; a parse error leaves the date null and is
            // recorded in errorCalculatingAggregate, which is stored with the new result.
            String lastOkString = lastAggregateResult.getSubResult("lastOkDate");
            if (lastOkString != null) {
                try {
                    lastOk = RFC3339Util.rfc3339StringToDate(lastOkString);
                } catch (ParseException e) {
                    lastOk = null;
                    LOG.error("Error parsing lastOkDate: " + lastOkString, e);
                    errorCalculatingAggregate += "Error parsing lastOkDate: \"" + lastOkString + "\"  err_msg=" + e.getMessage();
                }
            } else {
                lastOk = null;
            }

            String lastFailString = lastAggregateResult.getSubResult("lastFailDate");
            if (lastFailString != null) {
                try {
                    lastFail = RFC3339Util.rfc3339StringToDate(lastFailString);
                } catch (ParseException e) {
                    lastFail = null;
                    LOG.error("Error parsing lastFailDate: " + lastFailString, e);
                    errorCalculatingAggregate += "Error parsing lastFailDate: \"" + lastFailString + "\"  err_msg=" + e.getMessage();
                }
            } else {
                lastFail = null;
            }
            
            // The previous status may be null when the stored result has none; that case is
            // resolved after the status loop.
            prevAggregateStatus = lastAggregateResult.getSummaryStatus();
        } else {
            // With no previous aggregate every counter starts at 0 and prevResultId is null, so
            // isNew is true for every test in this first run.
            for (SingleTestData test : allTestData) {
                test.failureCount = 0;
                test.warnCount = 0;
                test.prevResultId = null;
            }
            lastOk = null;
            lastFail = null;
            emailCountDay = 0;
            emailCountHour = 0;

            // The first run derives a previous status from allOk, so a first all-OK run gives
            // SUCCESS equal to SUCCESS and is not flagged as a change.
            prevAggregateStatus = (allOk ? Result.ResultStatus.SUCCESS: Result.ResultStatus.FAILURE);
        }
        for (SingleTestData test : allTestData) {
            LOG.debug("Result Aggregator -     old failCount of "+test.name+" = "+test.failureCount+"  (warnCount="+test.warnCount+")");
        }
        LOG.debug("Result Aggregator -      dates: ok=" + lastOk + " fail=" + lastFail);


        // The status is sticky: it starts from the previous one, only allOk resets it to SUCCESS,
        // and the counters can only raise it to WARNING or FAILURE. Example: previous FAILURE,
        // ping now WARNING with warnCount 1 and threshold 2 stays FAILURE.
        Result.ResultStatus aggregateStatus = prevAggregateStatus;

        if (allOk) { // this is the only quick way to get success...
            aggregateStatus = Result.ResultStatus.SUCCESS;
        }

        // An OK result clears both counters; a WARNING clears only the failure counter, so
        // consecutive warnings keep accumulating.
        for (SingleTestData test : allTestData) {
            // if ok, reset fail count
            if (test.ok) {
                test.failureCount = 0;
                test.warnCount = 0;
            }
            if (test.warnOrOk) {
                test.failureCount = 0;
            }

            // only count failure if it really is a new one
            if (test.isNew() && !test.ok && !test.warnOrOk && (test.failureCount < MAX_STORED_FAILURE_COUNT)) {
                test.failureCount++;
            }
            // warnCount rises for any new non-OK result, failures included, so it counts WARNING
            // and FAILURE results alike.
            if (test.isNew() && !test.ok && (test.warnCount < MAX_STORED_FAILURE_COUNT)) {
                test.warnCount++;
            }
            
            // nodelogin counters are still updated and stored above; only its effect on the status
            // is skipped.
            if (test == nodeLogin) continue; // we do not support Failure for NodeLogin, ever.
            // Once FAILURE is set, later tests in this loop cannot lower it to WARNING.
            if ((aggregateStatus != Result.ResultStatus.FAILURE) && (test.warnCount > test.maxFailures)) {
                aggregateStatus = Result.ResultStatus.WARNING; // only warn if not failure
            }
            if (test.failureCount > test.maxFailures) {
                aggregateStatus = Result.ResultStatus.FAILURE;
            }
            
            // An expired internalStatus result gives WARNING unless the status is already FAILURE.
            if ((test == internalStatus) && test.hasExpired()) {
                // this is sort of one of the "BAD" tests: if it expired, report an issue as WARNING
                LOG.info("internalStatus test has expired => aggregateStatus WARNING");
                if (aggregateStatus != Result.ResultStatus.FAILURE) {
                    aggregateStatus = Result.ResultStatus.WARNING;
                }
            }
            // Other expired tests do not change the status here, but they already made allOk
            // false, so they block the reset to SUCCESS.
            if ((test != internalStatus) && test.hasExpired()) {
                LOG.info("" + test.humanName() + " test has expired => ignoring this for aggregateStatus");
            }
        }
        
        // Reached only when the previous aggregate carried no status and not everything is OK;
        // allWarn then chooses between WARNING and FAILURE.
        if (aggregateStatus == null && !(allOk)) { // unknown yet?
            if (allWarn) {
                aggregateStatus = Result.ResultStatus.WARNING;
            } else {
                aggregateStatus = Result.ResultStatus.FAILURE;
            }
        }
        
        // Compared with the previous status; when that is null the result is true. This flag is
        // the only trigger for sending mail.
        boolean newAggregateStatus = !(aggregateStatus.equals(prevAggregateStatus));
        
        for (SingleTestData test : allTestData) {
            LOG.debug("Result Aggregator -     new failCount of "+test.name+" = "+test.failureCount+ "   new warnCount = " + test.warnCount);
        }
        LOG.debug("Result Aggregator -      " + aggregateStatus + " new: " + newAggregateStatus + "    (prev=" + (lastAggregateResult == null ? "lastAggregateResult==null" : lastAggregateResult.getSummary()) + ")");

        // Each run moves exactly one of the two dates to now: lastFail for FAILURE or WARNING,
        // lastOk for SUCCESS.
        if (aggregateStatus.equals(Result.ResultStatus.FAILURE) || aggregateStatus.equals(Result.ResultStatus.WARNING)) {
            lastFail = new Date();
        }
        if (aggregateStatus.equals(Result.ResultStatus.SUCCESS)) {
            lastOk = new Date();
        }

        // This timestamp sets the hour and day windows used to reset the mail counters.
        Date now = new Date();

        // Built through initResult, which passes null to createBasicTestResult.
        ResultBuilder testResult = initResult();

        // The Failures and Warnings keys are read back by the next run; the Expired key is written
        // for every test, nodelogin included.
        for (SingleTestData test : allTestData) {
            testResult.addSubResult(test.name + "Expired", "" + (test.hasExpired()));
            testResult.addSubResult(test.name + "Failures", test.failureCount+"");
            testResult.addSubResult(test.name + "Warnings", test.warnCount+"");
        }
        testResult.addSubResult("newAggregateStatus", ""+newAggregateStatus);
        // Date parse errors from the previous aggregate are stored only when there was at least
        // one.
        if ((errorCalculatingAggregate != null) && !(errorCalculatingAggregate.isEmpty())) {
            testResult.addSubResult("errorCalculatingAggregate", ""+errorCalculatingAggregate);
        }

        assert aggregateStatus != null;
        // The asserted non-null status becomes the summary of the stored result.
        testResult.setSummary(aggregateStatus);
        
        if (glimpse != null) {
            glimpse.setHealthStatus(aggregateStatus.name());
        }


        // thisFailTimeMs is the gap between the previous aggregate and this one when both are
        // non-SUCCESS, otherwise "0". Example: previous FAILURE created 10:00, this one FAILURE at
        // 10:05 gives 300000. It is written only when a lastOk date is known.
        if (lastOk != null) {
            testResult.addSubResult("lastOkDate", RFC3339Util.dateToRFC3339String(lastOk));
            if ((aggregateStatus != Result.ResultStatus.SUCCESS) && (prevAggregateStatus != Result.ResultStatus.SUCCESS) && (lastAggregateResult != null)) {
                long failTime = testResult.getCreated().getTime() - lastAggregateResult.getCreated().getTime();
                testResult.addSubResult("thisFailTimeMs", "" + failTime);
            } else {
                testResult.addSubResult("thisFailTimeMs", "0");
            }
        }
        // For SUCCESS, lastFail still holds the stored date, so okTimeMs measures time since the
        // last failure. Example: lastFail 09:00, now 10:00 gives 3600000.
        if (lastFail != null) {
            testResult.addSubResult("lastFailDate", RFC3339Util.dateToRFC3339String(lastFail));
            long okTimeMs = testResult.getCreated().getTime() - lastFail.getTime();
            if (aggregateStatus == Result.ResultStatus.SUCCESS) {
                testResult.addSubResult("okTimeMs", okTimeMs + "");
            }
        }
        // Non-SUCCESS writes okTimeMs as 0; the SUCCESS branch above is the only other writer, so
        // the key is never added twice.
        if (aggregateStatus != Result.ResultStatus.SUCCESS) {
            testResult.addSubResult("okTimeMs", "" + 0);
        }
        // Tests without a current result write no id, so the next run sees a null prevResultId for
        // them and treats their next result as new.
        for (SingleTestData test : allTestData) {
            if (test.curResultId != null) {
                testResult.addSubResult(test.name + "LastResultId", "" + test.curResultId);
            }
        }
        // add health data
        try {
            // Any error in health calculation is logged and swallowed so the aggregate result is
            // still returned.
            addHealth(testResult, allTestData, aggregateStatus, glimpse);
        } catch (Throwable t) {
            LOG.error("There was an error calculating the testbed health. Will not add any health.", t);
        }


        
        try {
            // Both formats use the default time zone; a change of calendar day or clock hour since
            // the previous aggregate resets the matching counter. Example: previous at 09:59, now
            // 10:01 gives different hour strings, so emailCountHour becomes 0.
            DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
            if (lastAggregateResult != null) {
                String lastDay = dayFormat.format(lastAggregateResult.getCreated());
                String lastHour = hourFormat.format(lastAggregateResult.getCreated());
                String curDay = dayFormat.format(now);
                String curHour = hourFormat.format(now);
                
                // reset limit counters if needed
                if (!lastDay.equals(curDay)) {
                    emailCountDay = 0;
                }
                if (!lastHour.equals(curHour)) {
                    emailCountHour = 0;
                }
            }
            
            // Mail is considered only when the status differs from the previous one; repeated
            // failures do not resend.
            if (newAggregateStatus) {
                // A missing parameter counts as false, so neither kind of mail is sent unless it
                // is enabled.
                Boolean emailOnFailure = testInstance.getBooleanParameterOrDefault("email_on_failure", testDefinition);
                if (emailOnFailure == null) {
                    emailOnFailure = false;
                }
                Boolean emailOnRecover = testInstance.getBooleanParameterOrDefault("email_on_recover", testDefinition);
                if (emailOnRecover == null) {
                    emailOnRecover = false;
                }
                boolean sendEmails = emailOnFailure || emailOnRecover;
                // we only send emails if admin config tells us to use alt_email_addresses or normal email_addresses (but never both!)
                Boolean useAltEmailAddresses = null;
                try {
                    useAltEmailAddresses = useAltEmailAddresses();
                } catch (Throwable t) {
                    LOG.error("Exception while fetching admin config before handling email. Will ignore this. Mail might be disabled however.", t);
                    testResult.addSubResult("preMailError", "Exception while fetching admin config before handling email. Will ignore this. Mail might be disabled however.\n" + TextUtil.exceptionToString(t));
                    useAltEmailAddresses = true;
                }
                if (useAltEmailAddresses == null) {
                    LOG.info("Skipping sending emails.");
                    sendEmails = false;
                }
                
                // get actual list of addresses
                String emailAdresses;
                // There is no fallback to "emails" when alt addresses are selected, so an empty
                // alt_emails means no mail.
                if (Boolean.TRUE.equals(useAltEmailAddresses)) {
                    // do NOT fallback to normal email field: then it is not possible to use "don't email" option for alt emails
                    emailAdresses = testInstance.getStringParameterOrDefault("alt_emails", testDefinition);
                } else {
                    emailAdresses = testInstance.getStringParameterOrDefault("emails", testDefinition);
                }
                
                LOG.debug("Email settings: emailOnFailure=" + emailOnFailure + " emailOnRecover=" + emailOnRecover + " emailAdresses=" + emailAdresses + " sendEmails=" + sendEmails);
                // only actually send emails if enabled.
                if ((emailAdresses == null) || (emailAdresses.isEmpty())) {
                    // nothing to do: no mail addresses specified: no emails to send
                } else {
                    // Entries are not trimmed. String.split drops trailing empty strings, so an
                    // input of "," gives an empty list and the check below turns sending off.
                    List<String> emailAdressesList = Arrays.asList(emailAdresses.split(","));
                    if (emailAdressesList.isEmpty()) {
                        LOG.warn("Will skip sending emails, because no emails specified: \"" + emailAdresses + "\"");
                        // nothing to do: no mail addresses specified:  no emails to send
                        sendEmails = false;
                    }
                    
                    if (!sendEmails) {
                        LOG.debug("Skipping sending emails.");
                    } else {
                        // The details text starts with the creation date of the new result, both
                        // in Date.toString form and as RFC 3339.
                        String details = "Date: " + testResult.getCreated() + "  (= " + RFC3339Util.dateToRFC3339String(testResult.getCreated()) + ")\n";

                        // An expired test is reported as TIMEOUT whatever its flags; otherwise the
                        // line shows OK, WARNING with both counters, or FAIL with the failure
                        // counter.
                        for (SingleTestData test : allTestData) {
                            if (test == nodeLogin) continue; // we are not sending mail because of NodeLogin
                            if (!(test.hasExpired())) {
                                if (test.ok) {
                                    details += test.humanName() + " test: OK";
                                } else if (test.warnOrOk) {
                                    details += test.humanName() + " test: WARNING " + test.warnCount + " consecutive warnings (and " + test.failureCount + " consecutive failures)";
                                } else {
                                    details += test.humanName() + " test: FAIL " + test.failureCount + " consecutive failures";
                                }
                            } else {
                                details += test.humanName() + " test: TIMEOUT = FAIL (there was no test result within the expected time, so considering this test a failure)";
                            }
                            details += "\n";
                        }


                        // A limit of 0 disables that cap, since both checks below require a limit
                        // greater than 0.
                        long maxEmailsPerHour = getLongHelper(testInstance.getLongParameterOrDefault("email_max_per_hour", testDefinition), 0L);
                        long maxEmailsPerDay = getLongHelper(testInstance.getLongParameterOrDefault("email_max_per_day", testDefinition), 0L);
                        
                        boolean limitExceeded = false;
                        boolean limitAlmostExceeded = false;

                        // The limit is exceeded when the counter already equals the maximum; it is
                        // almost exceeded one below. Example: hourly max 3 and count 2 marks
                        // almost-exceeded, sends and raises the count to 3; the next change finds
                        // it exceeded and sends nothing.
                        if ((maxEmailsPerHour > 0) && (emailCountHour >= maxEmailsPerHour)) {
                            limitExceeded = true;
                        }
                        if ((maxEmailsPerDay > 0) && (emailCountDay >= maxEmailsPerDay)) {
                            limitExceeded = true;
                        }
                        if ((maxEmailsPerHour > 0) && (emailCountHour == maxEmailsPerHour-1)) {
                            limitAlmostExceeded = true;
                        }
                        if ((maxEmailsPerDay > 0) && (emailCountDay == maxEmailsPerDay-1)) {
                            limitAlmostExceeded = true;
                        }
                        // Counters rise only when a mail of the enabled kind is due; they are
                        // raised before sending, so they stay raised if sendMail throws.
                        if (!limitExceeded && (((emailOnFailure == Boolean.TRUE) && (aggregateStatus.equals(Result.ResultStatus.FAILURE) || aggregateStatus.equals(Result.ResultStatus.WARNING))) ||
                                ((emailOnRecover == Boolean.TRUE) && aggregateStatus.equals(Result.ResultStatus.SUCCESS)))) {
                            emailCountHour++;
                            emailCountDay++;
                        }
                        // The note is added both on the last allowed mail and when the limit is
                        // already reached; in the second case the mail is not sent, so the note is
                        // not delivered.
                        if (limitAlmostExceeded || limitExceeded) {
                            details += "\nNOTE: The number of emails alerts sent by this service is limited to "+maxEmailsPerHour + " per hour and "+maxEmailsPerDay + " per day. (0 means no limit)\n"+
                                    "This is email "+emailCountHour + " this hour, and email "+emailCountDay + " today.\n" +
                                    "As at least one of these limits has been reached, no further mails will be sent this hour and/or day.\n";
                        }

                        // Failure mail covers both FAILURE and WARNING; default subject and body
                        // are used when the parameters are absent.
                        if ((emailOnFailure == Boolean.TRUE) && (aggregateStatus.equals(Result.ResultStatus.FAILURE) || aggregateStatus.equals(Result.ResultStatus.WARNING))) {
                            String subject = testInstance.getStringParameterOrDefault("email_fail_subject", testDefinition);
                            String body = testInstance.getStringParameterOrDefault("email_fail_body", testDefinition);
                            if (subject == null) {
                                subject = "[Federation Monitor *] "+aggregateStatus+" on <testbed.urn>";
                            }
                            if (body == null) {
                                body = "The Federation Monitor* detected a failure on testbed <testbed.urn>.\n\n<details>\n";
                            }
                            // Both the "<detail>" and "<details>" placeholders take the details
                            // text in the body.
                            body = body.replace("<detail>", details);
                            body = body.replace("<details>", details);
                            
                            // In the subject the placeholders become an error marker, so the
                            // multi-line details never go into a subject line.
                            subject = subject.replace("<detail>", "ERR details in subject");
                            subject = subject.replace("<details>", "ERR details in subject");
                            subject = replaceVariables(subject, true);
                            body = replaceVariables(body, true);
                            
                            if (!(limitExceeded)) {
                                sendMail(emailAdressesList, subject, body);
                            } else {
                                LOG.debug("Did not send mail because limit exceeded: "+subject);
                            }
                        }
                        // Recovery mail is sent only when the new status is SUCCESS; the subject
                        // and body are handled the same way as for failure mail.
                        if ((emailOnRecover == Boolean.TRUE) && (aggregateStatus.equals(Result.ResultStatus.SUCCESS))) {
                            String subject = testInstance.getStringParameterOrDefault("email_recover_subject", testDefinition);
                            String body = testInstance.getStringParameterOrDefault("email_recover_body", testDefinition);
                            if (subject == null) {
                                subject = "[Federation Monitor *] RECOVER on <testbed.urn>";
                            }
                            if (body == null) {
                                body = "The Federation Monitor* detected a recover from failure on testbed <testbed.urn>.\n\n<details>\n";
                            }
                            body = body.replace("<detail>", details);
                            body = body.replace("<details>", details);
                            
                            subject = subject.replace("<detail>", "ERR details in subject");
                            subject = subject.replace("<details>", "ERR details in subject");
                            subject = replaceVariables(subject, true);
                            body = replaceVariables(body, true);
                            
                            if (!(limitExceeded)) {
                                sendMail(emailAdressesList, subject, body);
                            } else {
                                LOG.debug("Did not send mail because limit exceeded: "+subject);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any error while mailing ends mail handling but still stores the result, including
            // counters already raised.
            LOG.error("Exception while sending email. (Will abort sending email and continue storing result.) ", t);
        }

        // Zero counters are left out; the next run reads a missing key back as 0.
        if (emailCountDay != 0) {
            testResult.addSubResult("emailCountDay", ""+emailCountDay);
        }
        if (emailCountHour != 0) {
            testResult.addSubResult("emailCountHour", ""+emailCountHour);
        }
        
        

        // The returned object carries the new result and, when present, the glimpse.
        TestCallCreatedObjects res = new TestCallCreatedObjects(testResult);

        if (glimpse != null) {
            res.addServerGlimpse(glimpse);
            ServerGlimpseBuilder finalGlimpse = glimpse;
            // Once the stored result's id is known, the callback links that result to the glimpse.
            res.addOnResultIdKnownCallback((result)->{
                finalGlimpse.setHealthResult(result);
            });
        }

        return res;
    }
    
    /**
     * Compares two results ignoring the lastOkDate and lastFailDate sub-results. Same reference
     * gives true; a null b or a different class gives false. Otherwise the remaining sub-result
     * maps must be equal, then the summaries. Example: two results differing only in lastOkDate
     * give true.
     */
    private static boolean mostlyTheSame(Result a, Result b) {
        if (a == b) {
            return true;
        }
        if ((b == null) || (a.getClass() != b.getClass())) {
            return false;
        }
        Map<String, String> aRes = a.getResults();
        Map<String, String> bRes = b.getResults();
        if ((aRes == null) && (bRes != null)) {
            return false;
        }
        if (aRes != null) {
            // Copies are made so removing the date keys does not change the results' own maps.
            Map<String, String> aresults = new HashMap<>(aRes);
            Map<String, String> bresults = new HashMap<>(bRes);
            aresults.remove("lastOkDate");
            aresults.remove("lastFailDate");
            bresults.remove("lastOkDate");
            bresults.remove("lastFailDate");
            if (!aresults.equals(bresults)) {
                return false;
            }
        }
        if (!a.getSummary().equals(b.getSummary())) {
            return false;
        }

        return true;
    }

    @Override
    protected ResultBuilder initResult() {
        return createBasicTestResult(null);
    }
    
    /**
     * Percentage multipliers for addHealth, each read from the origins service config under its
     * field name. A value of -1 disables that step; any other value multiplies the running percent
     * and then divides it by 100.
     */
    public class HealthCalcSettings {
        public final int aggNowDownMulti;
        public final int aggNowWarnMulti;
        public final int aggDayDownMulti;
        public final int aggWeekDownMulti;
        public final int aggMonthDownMulti;
        public final int loginNowDownMulti;
        public final int loginDayDownMulti;
        public final int loginWeekDownMulti;
        public final int loginMonthDownMulti;
        public final int bothNowDownMulti;

        private final BasicOriginsServiceConfig originsServiceConfig;

        public HealthCalcSettings(BasicOriginsServiceConfig originsServiceConfig) {
            this.originsServiceConfig = originsServiceConfig;
            // each value is a percentage multiplier, overridable in the config. -1 disables it.

            // when the AM is down, set health to 0%:
            aggNowDownMulti = helper(0, "aggNowDownMulti");

            // when result has WARNING, reduce health by 5%
            aggNowWarnMulti = helper(95,"aggNowWarnMulti");

            // if fails occasionally: reduce health by 30%
            aggDayDownMulti = helper(70,"aggDayDownMulti");

            // The week and month steps for the aggregate test, and the loginNow and bothNow steps,
            // are disabled unless configured.
            aggWeekDownMulti = helper(-1,"aggWeekDownMulti");

            aggMonthDownMulti = helper(-1,"aggMonthDownMulti");

            loginNowDownMulti = helper(-1,"loginNowDownMulti");

            // Login defaults stack when failures fall in all three windows: 100 becomes 60, then
            // 48, then 43 with integer division.
            loginDayDownMulti = helper(60,"loginDayDownMulti");

            loginWeekDownMulti = helper(80,"loginWeekDownMulti");

            loginMonthDownMulti = helper(90,"loginMonthDownMulti");

            bothNowDownMulti = helper(-1,"bothNowDownMulti");
        }

        /**
         * Reads the trimmed property as an int; a missing value returns the default, and an
         * unparseable one logs an error and returns the default.
         */
        private int helper(int defaultValue, String propKey) {
            String propVal = originsServiceConfig.getProperty(propKey, null);
            if (propVal != null) {
                try {
                    return Integer.parseInt(propVal.trim());
                } catch (NumberFormatException e) {
                    LOG.error("Invalid int in properties: " + propKey + "=\"" + propVal + "\" (will fall back to default of " + defaultValue + ")");
                    return defaultValue;
                }
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * Turns a count into words for explanations: 0 or less gives "never", 1 "once", 2 "twice", 3
     * "3 times".
     */
    private static final String makeTimesString(int times) {
        if (times <= 0) {
            return "never";
        } else if (times == 1) {
            return "once";
        } else if (times == 2) {
            return "twice";
        } else {
            return(times + " times");
        }
    }
    
    /**
     * Adds current health percent and information based on past results.
     * Also sends that directly to the glimpse builder.
     * 
     * Adds multiple subresults to testResult
     *  - testbed_health_percent with an integer percent.
     *  - testbed_health_explanation with a human readable and understandable description of the most relevant things done to calculate the health.
     *  - testbed_health_explanation_full with a very verbose human readable and understandable description of the most relevant things done to calculate the health.
     * 
     * @param testResult result under construction, new subresults will be added. No value will be removed or overwritten.
     * @param allTestData 
     * @param aggregateStatus aggregate status now
     * @param glimpse glimpse that is being constructed. New data will be added.
     * @throws java.io.IOException if an exception occurs
     * @throws be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient.FedmonWebApiClientException if an exception occurs
     */
    private void addHealth(ResultBuilder testResult, List<SingleTestData> allTestData, Result.ResultStatus aggregateStatus, ServerGlimpseBuilder glimpse) throws IOException, FedmonWebApiClient.FedmonWebApiClientException {
        // The percent starts at 100 and each enabled step multiplies it; explanationShort keeps
        // problems only, explanationFull also records good states.
        assert aggregateStatus != null; // any status now will do but must be known!
        HealthCalcSettings healthCalcSettings = new HealthCalcSettings(originsService.getConfig());
        
        // Integer arithmetic truncates at each step. Example: 100 times 95 over 100 gives 95, then
        // times 70 over 100 gives 66, not 66.5.
        int totalPercent = 100;
        LOG.debug("addHealth() init totalPercent=" + totalPercent);
        List<String> explanationShort = new ArrayList<>();
        List<String> explanationFull = new ArrayList<>();

        Result nodeLoginResult = null;
        TestInstance nodeLoginResultTestInstance = null;
        // The nodelogin entry is found through humanName "Nodelogin"; it counts only when it has a
        // result with a summary.
        for (SingleTestData test : allTestData) {
            if (test.humanName().equalsIgnoreCase("nodelogin")) {
                if ((test.curResult != null) && (test.curResult.getSummary() != null)) {
                    nodeLoginResult = test.curResult;
                    assert test.curResultTestInstance != null;
                    nodeLoginResultTestInstance = test.curResultTestInstance;
                }
            }
        }

        // Only a login FAILURE counts as down; a WARNING does not.
        boolean loginDownNow = (nodeLoginResult != null) && (nodeLoginResult.getSummaryStatus() == Result.ResultStatus.FAILURE);
        boolean aggStatusDownNow = (aggregateStatus == Result.ResultStatus.FAILURE);
        boolean aggStatusWarnNow = (aggregateStatus == Result.ResultStatus.WARNING);
        
        if (nodeLoginResult != null) {
            if (loginDownNow) {
                String explanation = "The last login test failed.";
                explanationShort.add(explanation);
                explanationFull.add(explanation);
            } else {
                explanationFull.add("The last login test succeeded.");
            }
            
            // loginNowDownMulti defaults to -1, so this step does nothing unless configured.
            if (loginDownNow && (healthCalcSettings.loginNowDownMulti != -1)) {
                totalPercent = totalPercent * healthCalcSettings.loginNowDownMulti / 100;
                LOG.debug("addHealth() post loginNowDownMulti totalPercent=" + totalPercent);
            }
            
            // Applied only when both the aggregate and the login are failing now; also disabled by
            // default.
            if (aggStatusDownNow && loginDownNow && (healthCalcSettings.bothNowDownMulti != -1)) {
                totalPercent = totalPercent * healthCalcSettings.bothNowDownMulti / 100;
                LOG.debug("addHealth() post bothNowDownMulti totalPercent=" + totalPercent);
            }
        }
        {
            // The current aggregate state always adds a line to the full explanation; DOWN and
            // WARNING also add it to the short one.
            if (aggStatusDownNow) {
                String explanation = "The AM is down right now.";
                explanationShort.add(explanation);
                explanationFull.add(explanation);
            } else {
                if (aggStatusWarnNow) {
                    String explanation = "The AM is currently up, but the AM's internal monitoring has stopped reporting.";
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else {
                    explanationFull.add("The AM is currently up.");
                }
            }
            // Default 95: a WARNING status costs 5 percent.
            if (aggStatusWarnNow && (healthCalcSettings.aggNowWarnMulti != -1)) {
                totalPercent = totalPercent * healthCalcSettings.aggNowWarnMulti / 100;
                LOG.debug("addHealth() post aggNowWarnMulti totalPercent=" + totalPercent);
            }
            // Default 0: a FAILURE status sets the percent to 0, and every later multiplier keeps
            // it at 0.
            if (aggStatusDownNow && (healthCalcSettings.aggNowDownMulti != -1)) {
                totalPercent = totalPercent * healthCalcSettings.aggNowDownMulti / 100;
                LOG.debug("addHealth() post aggNowDownMulti totalPercent=" + totalPercent);
            }
        }

        // 
        // Now check past login failures
        //
        
        Optional<TestInstanceStatistics> nodeLoginTestInstanceStatistics = Optional.empty();
        // Statistics are fetched only when a nodelogin result with an instance id was found;
        // otherwise the simple path below runs.
        if ((nodeLoginResult != null) && (nodeLoginResult.getTestInstanceId() != null) &&
                (nodeLoginResult.getTestInstanceId() != null))
            nodeLoginTestInstanceStatistics = fedmonWebApiClient.getTestInstanceStatisticsByTestInstanceId(nodeLoginResult.getTestInstanceId());
        
        // RRD statistics present: the login counts for the last day, week and month each apply
        // their own multiplier.
        if (nodeLoginTestInstanceStatistics.isPresent() &&
                (nodeLoginTestInstanceStatistics.get().getRrdStatistics()!= null)) {
            // RRD health use is activated: use the nodelogin test for fine-grained health

            TestInstanceStatistics.RrdStatistics testStatistics = nodeLoginTestInstanceStatistics.get().getRrdStatistics();

            double dayTotal;
            dayTotal = testStatistics.getDayTotal();
            // A login failing now with no failures counted in the day is treated as one failure so
            // the day step still applies; floor of 1.0 gives "once".
            if (loginDownNow && (dayTotal == 0.0)) {
                dayTotal = 1.0;
            }
            LOG.debug("addHealth() login totalDownTimeDay=" + dayTotal);
            LOG.debug("addHealth() login totalDownTimeWeek=" + testStatistics.getWeekTotal());
            LOG.debug("addHealth() login totalDownTimeMonth=" + testStatistics.getMonthTotal());

            // warnNow is only logged; it does not change the percent.
            boolean warnNow = nodeLoginResult.getSummaryStatus() == Result.ResultStatus.WARNING;
            LOG.debug("addHealth() login downNow="+loginDownNow);
            LOG.debug("addHealth() login warnNow="+warnNow);

            LOG.debug("addHealth() start totalPercent=" + totalPercent);
            // A day count above 0 applies the day multiplier and an explanation; with no failures
            // the full explanation says so only when the login is not down now.
            if (healthCalcSettings.loginDayDownMulti != -1) {
                if (dayTotal > 0.0) {
                    totalPercent = totalPercent * healthCalcSettings.loginDayDownMulti / 100;
                    LOG.debug("addHealth() post loginDayDownMulti totalPercent=" + totalPercent);
                    String explanation = "The login test failed at least " + makeTimesString((int) Math.floor(dayTotal)) + " in the last 24 hour.";
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else {
                    if (!loginDownNow) {
                        explanationFull.add("The login test has not failed in the last 24 hours.");
                    }
                }
            }

            
            if (healthCalcSettings.loginWeekDownMulti != -1) {
                // The week step uses the week total; when it is 0 the wording notes the last 24
                // hours were excluded if there was a day failure or a current failure.
                if (testStatistics.getWeekTotal() > 0) {
                    totalPercent = totalPercent * healthCalcSettings.loginWeekDownMulti / 100;
                    LOG.debug("addHealth() post loginWeekDownMulti totalPercent=" + totalPercent);
                    String explanation = "The login test failed at least " + makeTimesString((int) Math.floor(testStatistics.getWeekTotal())) + " in the last 7 days";
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else {
                    if (!(dayTotal > 0) && !loginDownNow) {
                        explanationFull.add("The login test did not fail in the last 7 days.");
                    } else {
                        explanationFull.add("The login test did not fail in the last 7 days (excluding last 24 hours).");
                    }
                }
            }

            
            if (healthCalcSettings.loginMonthDownMulti != -1) {
                // The month step works the same way, with wording that points back to failures
                // already reported above.
                if (testStatistics.getMonthTotal() > 0.0) {
                    totalPercent = totalPercent * healthCalcSettings.loginMonthDownMulti / 100;
                    LOG.debug("addHealth() post loginMonthDownMulti totalPercent=" + totalPercent);
                    String explanation = "The login test failed at least " + makeTimesString((int) Math.floor(testStatistics.getMonthTotal())) + " in the last 31 days";
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else {
                    if (!(testStatistics.getWeekTotal() > 0.0) && !(dayTotal > 0.0) && !loginDownNow) {
                        explanationFull.add("The login test did not fail in the last 31 days.");
                    } else {
                        explanationFull.add("The login test did not fail (except as mentioned above) in the last 31 days.");
                    }
                }
            }
            
            LOG.debug("addHealth() login totalPercent=" + totalPercent);
            LOG.debug("addHealth() login explanationShort=" + explanationShort);
            LOG.debug("addHealth() login explanationFull=" + explanationFull);
        } else {
            // RRD health use is NOT activated: use the nodelogin test as 0% or 100% health only, like the others
            
            if (!nodeLoginTestInstanceStatistics.isPresent()) {
                if (nodeLoginResult == null) {
                    LOG.debug("No nodelogin found: will ignore nodelogin for health calculation");
                } else {
                    LOG.debug("No nodelogin TestInstance found (bug!): falling back to simple nodelogin health calculation");
                }
            } else {
                LOG.warn("RRD activated, but nodelogin TestInstance does not have testStatistics: falling back to simple nodelogin health calculation");
            }
            LOG.debug("RRD statistics not available for this nodelogin instance: falling back to simple nodelogin health calculation.");
            
            if (nodeLoginResult != null) {
                final int loginPercent;
                switch (nodeLoginResult.getSummaryStatus()) {
                    case SUCCESS:
                        loginPercent = 100;
                        break;
                    case WARNING:
                        loginPercent = 50;
                        break;
                    default:
                        loginPercent = 0;
                        break;
                }
                if (totalPercent != 0) {
                    totalPercent = loginPercent;
                }
                LOG.debug("addHealth() post { if (totalPercent != 0) totalPercent = loginPercent; }  totalPercent="+totalPercent+"   loginPercent="+loginPercent);
            }
        }
        
        //
        // Now check past aggregateTestbedStatus failures
        //

        Optional<TestInstanceStatistics> aggStatusTestInstanceStatistics = Optional.empty();
        // The statistics of this aggregate test instance drive the second half of the calculation.
        if (testInstance != null && testInstance.getId() != null) {
            aggStatusTestInstanceStatistics = fedmonWebApiClient.getTestInstanceStatisticsByTestInstanceId(testInstance.getId());
        }
        if (aggStatusTestInstanceStatistics.isPresent() &&
                (aggStatusTestInstanceStatistics.get().getRrdStatistics()!= null)) {
            // RRD health use is activated: use the aggregate status test for fine-grained health
            
            TestInstanceStatistics.RrdStatistics testStatistics = aggStatusTestInstanceStatistics.get().getRrdStatistics();

            double totalDownTimeDay;
            double totalDownTimeWeek;
            double totalDownTimeMonth;

            // The totals are divided by 1000 before being passed to makeTimePrettyForUser, so they
            // are handled as milliseconds. Example: a day total of 90000 gives 90 seconds, shown
            // as "1.50m".
            totalDownTimeDay = testStatistics.getDayTotal();
            totalDownTimeWeek = testStatistics.getWeekTotal();
            totalDownTimeMonth= testStatistics.getMonthTotal();
            LOG.debug("addHealth() agg totalDownTimeDay=" + totalDownTimeDay);
            LOG.debug("addHealth() agg totalDownTimeWeek=" + totalDownTimeWeek);
            LOG.debug("addHealth() agg totalDownTimeMonth=" + totalDownTimeMonth);

            // downNow only changes explanation wording here; the current FAILURE was already
            // applied above.
            boolean downNow = (aggregateStatus == Result.ResultStatus.FAILURE);
            LOG.debug("addHealth() agg downNow="+downNow);

            // Day default 70; the week and month steps are disabled by default.
            if (healthCalcSettings.aggDayDownMulti != -1) {
                if (totalDownTimeDay > 0) {
                    totalPercent = totalPercent * healthCalcSettings.aggDayDownMulti / 100;
                    LOG.debug("addHealth() post aggDayDownMulti totalPercent=" + totalPercent);
                    String explanation = "The AM has been down in the last 24 hours for " + makeTimePrettyForUser(Math.round(totalDownTimeDay / 1000.0));
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else {
                    if (downNow) {
                        explanationFull.add("In the last 24 hours, the AM was has not been down before.");
                    } else {
                        explanationFull.add("The AM has not been down the last 24 hours.");
                    }
                }
            }

            if (healthCalcSettings.aggWeekDownMulti != -1) {
                if (totalDownTimeWeek > 0) {
                    totalPercent = totalPercent * healthCalcSettings.aggWeekDownMulti / 100;
                    LOG.debug("addHealth() post aggWeekDownMulti totalPercent=" + totalPercent);
                    // The week text sums the week and day totals, and the month text sums all
                    // three, so the shown durations grow with each window.
                    String explanation = "The AM has been down in the last 7 days for " + makeTimePrettyForUser(Math.round((totalDownTimeWeek + totalDownTimeDay) / 1000.0));
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else {
                    if (!(totalDownTimeDay > 0) && !downNow) {
                        explanationFull.add("The AM has not been down in the last 7 days.");
                    } else {
                        explanationFull.add("The AM has not been down in the last 7 days (excluding last 24 hours).");
                    }
                }
            }

            if (healthCalcSettings.aggMonthDownMulti != -1) {
                if (totalDownTimeMonth > 0) {
                    totalPercent = totalPercent * healthCalcSettings.aggMonthDownMulti / 100;
                    LOG.debug("addHealth() post aggMonthDownMulti totalPercent=" + totalPercent);
                    String explanation = "The AM has been down in the last 31 days for " + makeTimePrettyForUser(Math.round((totalDownTimeMonth + totalDownTimeWeek + totalDownTimeDay) / 1000.0));
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else {
                    if (!(totalDownTimeWeek > 0) && !(totalDownTimeDay > 0) && !downNow) {
                        explanationFull.add("The AM has not been down in the last 31 days.");
                    } else {
                        explanationFull.add("The AM has not been down (except as mentioned above) in the last 31 days.");
                    }
                }
            }

            LOG.debug("addHealth() agg totalPercent=" + totalPercent);
            LOG.debug("addHealth() agg explanationShort=" + explanationShort);
            LOG.debug("addHealth() agg explanationFull=" + explanationFull);

        } else {
            // RRD health use is NOT activated: use the aggregate test as 0% or 100% health only, like the others
            if (!aggStatusTestInstanceStatistics.isPresent()) {
                LOG.debug("test instance not found (bug!): falling back to simple aggregateStatus health calculation");
            } else {
                LOG.warn("RRD activated, but did not find statistics in TestInstance: falling back to simple aggregateStatus health calculation");
            }

            // Without RRD statistics the aggregate counts as 100 or 0 and is averaged with the
            // running percent. Example: WARNING with 95 gives 0 and 95 averaged to 47; SUCCESS
            // with 100 stays 100.
            int aggPercent = ((aggregateStatus == Result.ResultStatus.SUCCESS) ? 100 : 0);

            totalPercent = (aggPercent+totalPercent)/2;
            LOG.debug("addHealth() post ((aggPercent + totalPercent) / 2)  totalPercent="+totalPercent+"   aggPercent="+aggPercent);
        }
        
        //
        // Final processing of the health values (includes sending to glimpse)
        //
        LOG.debug("addHealth() FINAL totalPercent="+totalPercent);
        // The final percent goes into the result and, when present, the glimpse.
        testResult.addSubResult("testbed_health_percent", "" + totalPercent);
        if (glimpse != null) {
            glimpse.setHealth(totalPercent);
        }
        
        // Each explanation line ends with a newline; empty lists add no sub-result and leave the
        // glimpse unchanged.
        if (!explanationFull.isEmpty()) {
            String explanation = "";
            for (String e : explanationFull) {
                explanation += e + "\n";
            }
            testResult.addSubResult("testbed_health_explanation_full", explanation);
            if (glimpse != null) {
                glimpse.setHealthExplanationFull(explanation);
            }
        }
        if (!explanationShort.isEmpty()) {
            String explanation = "";
            for (String e : explanationShort) {
                explanation += e + "\n";
            }
            testResult.addSubResult("testbed_health_explanation", explanation);
            if (glimpse != null) {
                glimpse.setHealthExplanation(explanation);
            }
        }

    }
    
    
    
    @Override
    public void handleCommandOutput(String commandOutput) {

    }
    
    
    
    
    /**
     * Exact values map to short names: 60 gives "1m", 3600 "1h", and 31 and 366 days give "1month"
     * and "1year". Other values use two decimals in the largest unit whose limit they are under.
     * Example: 90 gives "1.50m" and 5400 "1.50h". String.format uses the default locale, so the
     * decimal separator can differ.
     */
    public static String makeTimePrettyForUser(long timeS) {
        if (timeS == 60) return ("1m");
        if (timeS == 3600) return ("1h");
        if (timeS == 24*60*60) return ("1day");
        if (timeS == 7*24*60*60) return ("1week");
        if (timeS == 31*24*60*60) return ("1month");
        if (timeS == 366*24*60*60) return ("1year");
        // Values under a minute are shown as seconds, so 45 gives "45.00s".
        if (timeS < 60) return(String.format("%.2fs",(double) timeS));
        if (timeS < 60*60) return(String.format("%.2fm",timeS/60.0));
        if (timeS < 24*60*60) return(String.format("%.2fh",timeS/3600.0));
        if (timeS < 31*24*60*60) return(String.format("%.2fdays",timeS/(24*60*60.0)));
        if (timeS < 366*24*60*60) return(String.format("%.2fmonths",timeS/(31*24*60*60.0)));
        return(String.format("%.2fyears",timeS/(366*24*60*60.0)));
    }

}
