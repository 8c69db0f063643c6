/*
 * Computes one aggregate SUCCESS, WARNING or FAILURE status for a server, plus a health
 * percentage, from the latest results of a fixed set of monitoring tests on that server's testbed.
 * runTestCall fetches those results and their test instances, then keeps the newest matching
 * result per tracked test in a SingleTestData. It carries consecutive fail and warn counters
 * forward from the last aggregateTestbedStatus result and compares them with per-test thresholds
 * to choose the status. It writes counters, dates and timing sub-results that the next run reads
 * back, and addHealth then scales a 100% health value by configurable HealthCalcSettings factors.
 * The status, health and explanations are also copied into a ServerGlimpseBuilder, and one email
 * line per test is added.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.testrunners;

import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsService;
import be.zalbera.ilabt.jfed.fedmon.origins_service.BasicOriginsServiceConfigIface;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.LastResultFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.TestInstanceFilter;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result.ResultStatus;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test runner that derives a testbed status and health from other tests' results instead of
 * contacting the server itself; each call to runTestCall is independent apart from the static
 * logger.
 */
public class ResultAggregatorTestRunner extends TestRunner {
    /**
     * Static and reassigned by every runTestCall, so SingleTestData, HealthCalcSettings and
     * addHealth all log to the logger passed to the most recent call on any instance.
     */
    private static Logger LOG = LoggerFactory.getLogger(ResultAggregatorTestRunner.class);

    /**
     * Passes all context to TestRunner; testInstance, testDefinition, fedmonWebApiClient and
     * originsService used below come from there.
     */
    public ResultAggregatorTestRunner(Task task, TestInstance test, Frequency testInstanceFrequency, TestInstanceStatistics testInstanceStatistics, TestDefinition testDefinition, BasicOriginsService originsService) {
        super(task, test, testInstanceFrequency, testInstanceStatistics, testDefinition, originsService);
    }

    /**
     * Per-test state for one run: the newest matching result, its ok and warn flags, and the
     * counters loaded from the last aggregate result; name is both the case-insensitive substring
     * matched against test definition ids and the key under "parts" in stored results.
     */
    private class SingleTestData {
        /**
         * Threshold compared with a strict greater-than, so with maxFailures 2 the counters must
         * reach 3 before the status changes.
         */
        public final long maxFailures;
        @Nonnull
        public final String name;

        public SingleTestData(@Nonnull String name, long maxFailures) {
            this.name = name;
            this.maxFailures = maxFailures;
        }

        /**
         * Null until setResult runs or runTestCall defaults them to true; every accessor below
         * unboxes them, so calling one while they are null throws NullPointerException.
         */
        public Boolean ok = null;
        public Boolean warnOrOk = null;

        /**
         * Id of the chosen result; it is stored as "lastResultId" so the next run can tell whether
         * the same result is being seen again.
         */
        public Long curResultId = null;
        public Result curResult = null;
        public TestInstance curResultTestInstance = null;

        /* id of the Result that the previous aggregate result used for this test */
        public Long prevResultId = null;

        /**
         * Placeholder -1 until runTestCall loads the stored counters or resets them to 0, which
         * always happens before they are read.
         */
        long failCount = -1;
        long warnCount = -1;

        /**
         * True when the last aggregate stored no result id for this test, or stored a different
         * one; for example previous 17 and current 17 gives false, so the same result never
         * increments a counter twice; a stored id with no current result also gives false.
         */
        public boolean isNew() {
            return prevResultId == null || (curResultId != null && !curResultId.equals(prevResultId));
        }

        /**
         * A test with no result, or whose result has no expire time, is never expired; otherwise
         * it is expired once the expire time lies before the current clock time.
         */
        public boolean hasExpired() {
            if (curResult == null) return false;
            if (curResult.getExpire() == null) return false; // null means expire time not set -> "Never"

            return curResult.getExpire().before(new Date());
        }

        /**
         * Returns null both when there is no result and when the result has no expire time.
         */
        public Date getExpire() {
            if (curResult == null) return null;
            return curResult.getExpire();
        }

        /**
         * An expired result never counts as ok, even if its status was SUCCESS.
         */
        public boolean isOk() {
            return ok && !hasExpired();
        }

        public boolean isOkIgnoringExpired() {
            return ok;
        }

        /**
         * Ok always implies warn-or-ok, so a SUCCESS result passes here as well as a WARNING one,
         * unless it has expired.
         */
        public boolean getWarnOrOk() {
            return (ok || warnOrOk) && !hasExpired();
        }

        public boolean getWarnOrOkIgnoringExpired() {
            return ok || warnOrOk;
        }

        /**
         * Uppercases only the first character, e.g. "nodelogin" becomes "Nodelogin"; addHealth
         * finds the nodelogin entry by comparing this value ignoring case.
         */
        public String humanName() {
            if (name.length() == 0) return name; // "".toUpperCase() == ""
            if (name.length() == 1) return name.toUpperCase();
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }

        /**
         * Case-insensitive substring match, so "getVersion" accepts getVersion2, getVersion3 and
         * anyGetVersion, and "nodelogin" accepts both nodelogin and repl_sum_nodelogin.
         */
        public boolean matchesTestDef(@Nullable String testDefinitionName) {
            if (testDefinitionName == null) return false;
            assert(name!=null);
            return testDefinitionName.toLowerCase().contains(name.toLowerCase());
        }

        /**
         * Specified Result should NOT be older than previously seen result
         */
        public void setResult(Result lastRes, TestInstance lastResTestInstance) {
            // These assertions only run with assertions enabled; the caller guarantees the pairing
            // by looking the instance up from the result's own test instance id.
            assert(lastRes != null);
            assert(lastResTestInstance != null);
            assert(lastRes.getTestInstanceId().equals(lastResTestInstance.getId()));
            // The caller decides which result wins, so a later call always overwrites the earlier
            // one; this only logs that it happened.
            if (curResultTestInstance != null)
                LOG.warn("a Result for TestDefinition " + name + " was already seen (ti.id=" + curResultTestInstance.getId() + "). Will ignore it and use this one (ti.id=" + lastResTestInstance.getId() + ").");
            // Ok means SUCCESS only; warnOrOk accepts SUCCESS or WARNING, so a FAILURE or any
            // other status leaves both false.
            ok = lastRes.getSummaryStatus().equals(ResultStatus.SUCCESS);
            warnOrOk = lastRes.getSummaryStatus().equals(ResultStatus.SUCCESS) || lastRes.getSummaryStatus().equals(ResultStatus.WARNING);
            // The name is "listResources", which equalsIgnoreCase matches, so for that test a
            // WARNING sets both flags and never increments a counter.
            if (name.equalsIgnoreCase("ListResources") && warnOrOk && !ok)
                ok = true; // a ListResources warning counts as ok
            curResultId = lastRes.getId();
            curResult = lastRes;
            curResultTestInstance = lastResTestInstance;
            assert(curResultTestInstance != null);
            assert(curResult.getTestInstanceId().equals(curResultTestInstance.getId()));
            LOG.debug("   - Result for " + humanName() + " is " + lastRes.getId() + " " + lastRes.getSummary() + "  ok=" + ok + " warn=" + warnOrOk);
        }
    }

    /**
     * Runs one aggregation: fetch server and results, pick a result per test, update counters
     * against the stored previous aggregate, choose the status, write the result, add health and
     * email text, and return the result with the glimpse. A client failure while fetching returns
     * a CANCELLED result instead, while a missing server, missing test instance or empty result
     * list ends in an exception.
     */
    @Override
    @Nonnull
    public TestCallCreatedObjects runTestCall(Logger LOG, PrintWriter outputStream) {
        // Points the shared static logger at this call's logger so helper classes log to the same
        // place.
        ResultAggregatorTestRunner.LOG = LOG;

        LOG.debug("Starting " + testInstance.getName() + " with id" + testInstance.getId() + " at " + new Date().getTime());
        // The server to aggregate comes from this test instance's server parameter; without it no
        // lookup is possible.
        Integer serverId = testInstance.getServerIdParameter();
        if (serverId == null)
            throw new IllegalStateException("testinstance with invalid server: " + serverId);
        Server server;
        List<Result> lastResults;
        try {
            // The lambda throws, so an unknown server ends with a RuntimeException; the catch
            // below only handles FedmonWebApiClientException, so this one leaves the method.
            server = originsService.getFedmonWebApiClient().getById(Server.class, serverId).orElseGet(() -> {
                throw new RuntimeException("testinstance with unknown server \"" + serverId + "\"");
            });
            assert(server!=null);
            String testbedId = server.getTestbedId();
            assert(testbedId!=null);

            // Searches the latest result of each listed test definition for the whole testbed;
            // aggregateTestbedStatus is included so that the previous aggregate state comes back
            // in the same list.
            lastResults = fedmonWebApiClient.search(new LastResultFilter(
                    new TestInstanceFilter(null, null, //SearchArguments, enabled
                            Arrays.asList("ping", "getVersion2", "getVersion3", "anyGetVersion", "listResources", "aggregateTestbedStatus", "internalStatus", "nodelogin", "repl_sum_nodelogin"), //test definitions
                            null, //frequencies
                            null, //tasks
                            null, //servers
                            Collections.singletonList(testbedId), //testbeds
                            null, //crons
                            Optional.of(false) //only auto
                    ), true, //ti filter, status parameter
                    Optional.empty(), //ti ids
                    null //LastResultFilter args
            ));
        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
            // Any client failure here yields a CANCELLED result with no counters, dates or health,
            // so nothing is carried to the next run.
            LOG.error("Caught FedmonWebApiClientException: problem reaching fedmon. Will cancel test", e);
            LOG.debug("Caught FedmonWebApiClientException -> problem reaching fedmon -> cancelling test");
            ResultBuilder res = initResult();
            res.setSummary(ResultStatus.CANCELLED);
            return new TestCallCreatedObjects(res);
        }
        // Later loops look up each result's test instance here, using the same Result objects from
        // lastResults as keys.
        Map<Result, TestInstance> lastResultToTestInstance = new HashMap<>();
        for (Result tr : lastResults) {
            assert(tr.getTestInstanceId() != null) : "Result " + tr.getId() + " has no TestInstance id. " + tr;
            final TestInstance rti;
            try {
                // One extra request per result; a result whose test instance cannot be found
                // throws, and a client failure cancels the whole run as above.
                rti = fedmonWebApiClient
                        .get(TestInstance.class, tr.getTestInstanceId())
                        .orElseThrow(() -> new RuntimeException("TestInstance " + tr.getTestInstanceId() + " not found for Result " + tr.getId()));
                assert(rti!=null) : "TestInstance " + tr.getTestInstanceId() + " not found for Result " + tr.getId();
                assert(rti.getId().equals(tr.getTestInstanceId()));
                lastResultToTestInstance.put(tr, rti);
            } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
                LOG.error("Caught FedmonWebApiClientException: problem reaching fedmon. Will cancel test", e);
                LOG.debug("Caught FedmonWebApiClientException -> problem reaching fedmon -> cancelling test");
                ResultBuilder res = initResult();
                res.setSummary(ResultStatus.CANCELLED);
                return new TestCallCreatedObjects(res);
            }
            // The search filters by testbed only; with assertions enabled this checks that every
            // result's test instance targets serverId.
            assert(rti.getServerIdParameter() != null && rti.getServerIdParameter().equals(serverId))
                    : "Result " + tr.getId() + " for TestInstance " + rti.getName() + " does not contain Server with id=\"" + serverId + "\"  (serverIdParameter="+rti.getServerIdParameter()+")";
        }

        LOG.debug("Result Aggregator - TestInstance " + testInstance.getId() + " for server " + serverId);
        LOG.debug("Result Aggregator - run at: " + new Date().getTime() + " results received: " + lastResults.size());
        for (Result r : lastResults) {
            TestInstance rti = lastResultToTestInstance.get(r);
            assert(rti != null);
            assert(rti.getId().equals(r.getTestInstanceId()));
            LOG.debug("   Result " + r.getId() + ": " + r.getSummary() + " test=" + rti.getName() + " (" + r.getTestInstanceId() + ") task=" + r.getTaskId());
        }

        // An empty result list aborts with an exception rather than producing an aggregate result.
        if (lastResults == null || this.testInstance == null || lastResults.isEmpty()) {
            throw new IllegalStateException("Something went wrong with Result Aggregator prerequisites. " + (lastResults == null) + " " + (this.testInstance == null) + " " + (lastResults != null ? lastResults.isEmpty() : "X"));
        }

        final List<Result> lastTestbedResults = lastResults;
        if (lastTestbedResults == null || lastTestbedResults.isEmpty()) {
            throw new RuntimeException("server with no results, so nothing to aggregate: " + serverId);
        }


        // Thresholds come from this test instance's parameters, falling back to the test
        // definition's defaults.
        final SingleTestData ping = new SingleTestData("ping", testInstance.getLongParameterOrDefault("max_allowed_ping_failures", testDefinition));
        final SingleTestData getVersion = new SingleTestData("getVersion", testInstance.getLongParameterOrDefault("max_allowed_getversion_failures", testDefinition));
        final SingleTestData internalStatus = new SingleTestData("internalStatus", testInstance.getLongParameterOrDefault("max_allowed_internal_failures", testDefinition));
        final SingleTestData listResources = new SingleTestData("listResources", testInstance.getLongParameterOrDefault("max_allowed_listresources_failures", testDefinition));
        final SingleTestData nodeLogin = new SingleTestData("nodelogin", Long.MAX_VALUE); // nodelogin does not influence success/warning/fail, so never fail

        // This order sets the order of the stored "parts" entries and of the email lines.
        List<SingleTestData> allTestData = Arrays.asList(ping, getVersion, internalStatus, listResources, nodeLogin);

        // The lookup above throws when the server is missing, so here the glimpse is created,
        // stamped with the current time and bound to the server; status, health and explanations
        // are filled in later.
        final ServerGlimpseBuilder glimpse;
        if (server != null) {
            glimpse = new ServerGlimpseBuilder();
            glimpse.setHealthTimestamp(new java.sql.Timestamp(new Date().getTime()));
            glimpse.setServer(server);
        } else
            glimpse = null;


        // Holds the aggregateTestbedStatus result, which supplies the counters, dates and status
        // of the previous aggregation.
        Result lastAggregateResult = null;
        for (Result lastRes : lastTestbedResults) {
            TestInstance rti = lastResultToTestInstance.get(lastRes);
            assert(rti != null);
            assert(rti.getId().equals(lastRes.getTestInstanceId()));

            // A result whose test instance has no definition id cannot be matched to any test and
            // is skipped after logging.
            if (rti.getTestDefinitionId() == null) {
                LOG.error("Received a test result without test definition name (cannot do anything with this): " + lastRes);
            } else {
                // A newer created time replaces the current choice, so among getVersion2,
                // getVersion3 and anyGetVersion the newest wins; a repl_sum_nodelogin result
                // replaces a nodelogin one whatever their times.
                for (SingleTestData test : allTestData) {
                    if (test.matchesTestDef(rti.getTestDefinitionId()) && (test.curResult == null || test.curResult.getCreated().before(lastRes.getCreated()) ||
                            // a repl_sum_nodelogin result replaces a nodelogin result
                            ((test.curResult != null && test.curResultTestInstance.getTestDefinitionId().equals("nodelogin") && rti.getTestDefinitionId().equals("repl_sum_nodelogin")))
                    ))
                        test.setResult(lastRes, rti);
                }
                // If several are present, the one listed last wins and an error is logged.
                if (rti.getTestDefinitionId().equalsIgnoreCase("aggregateTestbedStatus")) {
                    if (lastAggregateResult != null)
                        LOG.error("Multiple LAST aggregateTestbedStatus for Server " + serverId);
                    lastAggregateResult = lastRes;
                }
            }
        }


        // all test results => build summary
        for (SingleTestData test : allTestData) {
            // A test without any result defaults to ok and warn-or-ok below, so a missing test
            // never lowers the status and its counters are reset.
            if (test.curResult == null) LOG.debug("   -> No result for " + test.humanName());
            if (test.ok == null) test.ok = true;
            if (test.warnOrOk == null) test.warnOrOk = true;
        }


        // check if all tests are ok
        boolean allOk = true;
        boolean allWarn = true;
        String allOkDebug = "";
        String allWarnDebug = "";
        // allOk and allWarn are ANDs over every test except nodeLogin; internalStatus uses the raw
        // flags, all others treat an expired result as not ok.
        for (SingleTestData test : allTestData) {
            if (test == nodeLogin)
                continue; // nodeLogin does NOT count for OK or WARN (just for testbedHealth calculation)
            if (test == internalStatus) {
                allOk = allOk && test.isOkIgnoringExpired(); // for internalStatus we don't care about expiration
                allWarn = allWarn && test.getWarnOrOkIgnoringExpired(); // for internalStatus we don't care about expiration
            } else {
                allOk = allOk && test.isOk();
                allWarn = allWarn && test.getWarnOrOk();
            }
            allOkDebug += "(" + test.name + " " + test.ok + " " + test.hasExpired() + " " + test.getExpire() + ")";
            allWarnDebug += "(" + test.name + " " + test.warnOrOk + " " + test.hasExpired() + " " + test.getExpire() + ")";
        }

        LOG.debug("Result Aggregator -     OK= " + allOk + " = " + allOkDebug);
        LOG.debug("Result Aggregator -   WARN= " + allWarn + " = " + allWarnDebug);

        // Collects date-parsing errors; when not empty it is added to the result as a warning.
        String errorCalculatingAggregate = "";
        // Counters stop growing at this value, so a stored count never exceeds 10 even during a
        // long outage.
        final int MAX_STORED_FAILURE_COUNT = 10;
        Date lastOk;
        Date lastFail;
        final ResultStatus prevAggregateStatus;
        // Missing stored counters fall back to 0, and a missing lastResultId leaves prevResultId
        // null so the current result counts as new.
        if (lastAggregateResult != null) {
            for (SingleTestData test : allTestData) {
                test.failCount = fallbackWhenNull(lastAggregateResult.getNestedLongSubResult("parts", test.name, "failCount"), 0L);
                test.warnCount = fallbackWhenNull(lastAggregateResult.getNestedLongSubResult("parts", test.name, "warnCount"), 0L);
                test.prevResultId = lastAggregateResult.getNestedLongSubResult("parts", test.name, "lastResultId");
            }

            // Dates are stored as RFC 3339 strings; an unparsable value becomes null and its error
            // message is appended to errorCalculatingAggregate.
            final String lastOkString = lastAggregateResult.getStringSubResult("lastOkDate");
            if (lastOkString != null) {
                Date lastOk2;
                try {
                    lastOk2 = RFC3339Util.rfc3339StringToDate(lastOkString);
                } catch (ParseException e) {
                    LOG.error("Error parsing lastOkDate: " + lastOkString, e);
                    errorCalculatingAggregate += "Error parsing lastOkDate: \"" + lastOkString + "\"  err_msg=" + e.getMessage();
                    lastOk2 = null;
                }
                lastOk = lastOk2;
            } else
                lastOk = null;

            final String lastFailString = lastAggregateResult.getStringSubResult("lastFailDate");
            if (lastFailString != null) {
                Date lastFail2;
                try {
                    lastFail2 = RFC3339Util.rfc3339StringToDate(lastFailString);
                } catch (ParseException e) {
                    LOG.error("Error parsing lastFailDate: " + lastFailString, e);
                    errorCalculatingAggregate += "Error parsing lastFailDate: \"" + lastFailString + "\"  err_msg=" + e.getMessage();
                    lastFail2 = null;
                }
                lastFail = lastFail2;
            } else
                lastFail = null;

            // Becomes the starting status below whenever any test is not ok.
            prevAggregateStatus = lastAggregateResult.getSummaryStatus();
        } else {
            for (SingleTestData test : allTestData) {
                test.failCount = 0L;
                test.warnCount = 0L;
                test.prevResultId = null;
            }
            lastOk = null;
            lastFail = null;
            // With no previous aggregate, a run where any test is not ok starts from FAILURE, and
            // since the WARNING check skips FAILURE, the first such run reports FAILURE even below
            // every threshold.
            prevAggregateStatus = allOk ? ResultStatus.SUCCESS : ResultStatus.FAILURE;
        }

        for (SingleTestData test : allTestData) {
            LOG.debug("Result Aggregator -     old failCount of " + test.name + " = " + test.failCount + "  (warnCount=" + test.warnCount + ")");
        }
        LOG.debug("Result Aggregator -      dates: ok=" + lastOk + " fail=" + lastFail);

        // calculate aggregate status
        ResultStatus aggregateStatus;
        // Any test not ok keeps the previous status, so a FAILURE persists until every test is ok
        // again, while a single failure below threshold leaves a SUCCESS in place.
        if (allOk) {
            aggregateStatus = ResultStatus.SUCCESS;
        } else {
            aggregateStatus = prevAggregateStatus; // however this Aggregator was before
        }

        // A new FAILURE result increments both counters, a new WARNING only warnCount, and an ok
        // result resets both; for example a stored failCount of 2 plus a new failing ping result
        // gives 3, which exceeds maxFailures 2 and sets FAILURE. The raw flags are used, so expiry
        // does not affect the counters.
        for (SingleTestData test : allTestData) {
            // update failCount
            if (test.ok) {
                test.failCount = 0L;
                test.warnCount = 0L;
            }

            if (test.warnOrOk) {
                test.failCount = 0L;
            }

            // counts are capped at MAX_STORED_FAILURE_COUNT
            if (test.isNew() && !test.ok && !test.warnOrOk && test.failCount < MAX_STORED_FAILURE_COUNT)
                test.failCount += 1L;
            if (test.isNew() && !test.ok && test.warnCount < MAX_STORED_FAILURE_COUNT)
                test.warnCount += 1L;

            // Counters for nodeLogin are still updated above so they are stored, but it never
            // changes the status.
            if (test == nodeLogin)
                continue; // nodeLogin does not influence testbed happiness. It is just used for testbedHealth calculation

            // check for aggregate FAILURE and WARNING
            if (aggregateStatus != ResultStatus.FAILURE   &&   test.warnCount > test.maxFailures) {
                aggregateStatus = ResultStatus.WARNING;
            }
            if (test.failCount > test.maxFailures) {
                aggregateStatus = ResultStatus.FAILURE;
            }

            // An expired internalStatus raises the status to at least WARNING, even though its raw
            // flags still counted as ok.
            if (test == internalStatus  &&  test.hasExpired()) {
                LOG.info("internalStatus test has expired => aggregateStatus WARNING");
                if (aggregateStatus != ResultStatus.FAILURE)
                    aggregateStatus = ResultStatus.WARNING;
            }
            // Expiry of these tests still affected allOk through isOk, which keeps the previous
            // status instead of SUCCESS; here it only adds a log line.
            if (test != internalStatus  &&  test.hasExpired())
                LOG.info(test.humanName() + " test has expired => ignoring this for aggregateStatus" );
        }

        // in case something has gone SERIOUSLY wrong with the checks above...
        if (aggregateStatus == null && !allOk) {
            // Reached only when the previous aggregate's summary status was null, because every
            // other path has assigned a status by now; allWarn then separates WARNING from
            // FAILURE.
            if (allWarn) aggregateStatus = ResultStatus.WARNING;
            else aggregateStatus = ResultStatus.FAILURE;
        }

        // The status is never null here: allOk gives SUCCESS and the fallback above covers the
        // rest.
        boolean newAggregateStatus = !aggregateStatus.equals(prevAggregateStatus);

        for (SingleTestData test : allTestData) {
            LOG.debug("Result Aggregator -     new failCount of " + test.name + " = " + test.failCount + "   new warnCount = " + test.warnCount);
        }
        LOG.debug("Result Aggregator -      " + aggregateStatus + " new: " + newAggregateStatus + "    (prev=" + (lastAggregateResult == null ? "lastAggregateResult==null" : lastAggregateResult.getSummary()) + ")");
        // WARNING updates neither date, so lastOkDate and lastFailDate keep marking the most
        // recent SUCCESS and FAILURE runs.
        if (aggregateStatus.equals(ResultStatus.FAILURE))
            lastFail = new Date();
        if (aggregateStatus.equals(ResultStatus.SUCCESS))
            lastOk = new Date();

        // Counters and expiry are written under "parts" per test name, the same keys the next run
        // reads back.
        ResultBuilder testResult = initResult();
        for (SingleTestData test : allTestData) {
            testResult.setNestedSubResult(test.hasExpired(), "parts", test.name, "expired");
            testResult.setNestedSubResult(test.failCount, "parts", test.name, "failCount");
            testResult.setNestedSubResult(test.warnCount, "parts", test.name, "warnCount");
        }
        testResult.addSubResult("newAggregateStatus", newAggregateStatus);
        if (errorCalculatingAggregate != null && !errorCalculatingAggregate.isEmpty())
            addWarningToResult(testResult, errorCalculatingAggregate);

        assert(aggregateStatus!=null);
        testResult.setSummary(aggregateStatus);
        if (glimpse != null)
            glimpse.setHealthStatus(aggregateStatus.name());
        // Only affects thisFailTimeMs below.
        boolean isInMaintenance = checkPlannedMaintenance(serverId);

        if (lastOk != null)
            testResult.addSubResult("lastOkDate", RFC3339Util.dateToRFC3339String(lastOk));

        // Counts the time since the previous aggregate result only when this run is FAILURE and
        // the previous was not SUCCESS; for example a previous aggregate created 300000 ms earlier
        // records 300000, while the first FAILURE after a SUCCESS records 0.
        if (aggregateStatus == ResultStatus.FAILURE && prevAggregateStatus!=ResultStatus.SUCCESS && lastAggregateResult != null) {
            long failTime = testResult.getCreated().getTime() - lastAggregateResult.getCreated().getTime();
            if (isInMaintenance) {
                LOG.info("Ignoring failure ({} ms failTime), because testbed is in maintenance. (This is just a safety, the webapi should not save this data anyway, due to the maintenance)", failTime);
                failTime = 0;
            } else {
                LOG.debug("thisFailTimeMs == {}", failTime);
            }
            testResult.addSubResult("thisFailTimeMs", failTime);
        } else {
            LOG.debug("thisFailTimeMs == 0 -> status=" + aggregateStatus + " prevStatus=" + prevAggregateStatus + " lastRes="+(lastAggregateResult==null ? "null" : "non-null") );
            testResult.addSubResult("thisFailTimeMs", 0);
        }

        // On SUCCESS okTimeMs is the time since the last failure, e.g. a last failure 600000 ms
        // ago gives 600000; with no failure recorded it is 1000.
        if (lastFail != null) {
            testResult.addSubResult("lastFailDate", RFC3339Util.dateToRFC3339String(lastFail));
            long okTimeMs = testResult.getCreated().getTime() - lastFail.getTime();
            if (aggregateStatus == ResultStatus.SUCCESS)
                testResult.addSubResult("okTimeMs", okTimeMs);
        } else {
            testResult.addSubResult("okTimeMs", 1000); // 1 second of success if nothing was set yet
        }
        // For WARNING or FAILURE this is added after the value above under the same key.
        if (aggregateStatus != ResultStatus.SUCCESS) {
            testResult.addSubResult("okTimeMs", 0); // if this is not a success, we just had an ok-period of 0 ms (careful: not necessarily a FAILURE, may also be a  WARNING)
        }

        // A test with no result stores no lastResultId, so on the next run its result is treated
        // as new.
        for (SingleTestData test : allTestData) {
            if (test.curResultId != null)
                testResult.setNestedSubResult(test.curResultId, "parts", test.name, "lastResultId");
        }

        // add health percentage and detailed explanation, so we can display the HEALTH separately from SUCCESS/FAILURE
        try {
            // Health is optional: any failure here is logged and the result is still returned
            // without health data.
            addHealth(testResult, allTestData, aggregateStatus, glimpse);
        } catch (FedmonWebApiClient.FedmonWebApiClientException e) {
            LOG.error("Caught FedmonWebApiClientException: problem reaching fedmon. Will not add health.", e);
            LOG.debug("Caught FedmonWebApiClientException -> problem reaching fedmon ->  Will not add health.");
        } catch (Throwable t) {
            LOG.error("There was an error calculating the testbed health. Will not add any health.", t);
        }


        // Adds one line per test except nodeLogin, each as a separate call; expiry is checked
        // first, and a test without a result reports OK because its flags defaulted to true.
        try {
            String extraEmailDetails = "Date: " + testResult.getCreated() + "  (= " + RFC3339Util.dateToRFC3339String(testResult.getCreated()) + ")\n";
            for (SingleTestData test : allTestData) {
                if (test == nodeLogin)
                    continue;
                if (!test.hasExpired()) {
                    if (test.ok) {
                        extraEmailDetails += test.humanName() + " test: OK";
                    } else if (test.warnOrOk) {
                        extraEmailDetails += test.humanName() + " test: WARNING " + test.warnCount + " consecutive warnings (and " + test.failCount + " consecutive failures)";
                    } else {
                        extraEmailDetails += test.humanName() + " test: FAIL " + test.failCount + " consecutive failures";
                    }
                } else {
                    extraEmailDetails += test.humanName() + " test: TIMEOUT = FAIL (there was no test result within the expected time, so considering this test a failure)";
                }
                extraEmailDetails += "\n";
                this.addCustomEmailContent(extraEmailDetails);
                extraEmailDetails = "";
            }
        } catch (Throwable t) {
            LOG.error("Exception while preparing email body. (Will probably send only partial email body, but will certainly continue storing result) ", t);
        }

        // The glimpse is returned with the result and receives the stored result once its id is
        // known through the callback.
        TestCallCreatedObjects res = new TestCallCreatedObjects(testResult);
        if (glimpse != null) {
            res.addServerGlimpse(glimpse);
            res.addOnResultIdKnownCallback((result) -> glimpse.setHealthResult(result));
        }
        return res;
    }

    /**
     * Shared Jackson mapper used by mostlyTheSame to turn result maps into JSON trees.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * This determines if a result is basically equal to a previous result.
     * Doing a deep equals using ObjectMapper, while ignoring lastOkDate and lastFailDate
     */
    private static boolean mostlyTheSame(Result a, Result b) {
        // Compares the results maps as JSON trees after dropping lastOkDate and lastFailDate, then
        // compares summaries, so two results that differ only in those dates are reported as the
        // same.
        if (Objects.equals(a, b))
            return true;
        if (b==null)
            return false;
        if (!Objects.equals(a.getClass(), b.getClass()))
            return false;

        Map<String,Object> aRes = a.getResults();
        Map<String,Object> bRes = b.getResults();
        if (aRes == null && bRes != null)
            return false;
        if (aRes != null) {
            // Copies are taken so that removing the date keys leaves both results unchanged.
            HashMap<String, Object> aresults = new HashMap<>(aRes);
            HashMap<String, Object> bresults = new HashMap<>(bRes);
            aresults.remove("lastOkDate");
            aresults.remove("lastFailDate");
            bresults.remove("lastOkDate");
            bresults.remove("lastFailDate");

            final ObjectNode aObjectNode;
            final ObjectNode bObjectNode;
            try {
                // Writing to JSON and parsing back makes values of different Java types
                // comparable, e.g. an Integer 5 and a Long 5 both become the same numeric node,
                // and ObjectNode equality compares the trees field by field.
                String aJsonString = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(aresults);
                String bJsonString = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(bresults);
                aObjectNode = MAPPER.readValue(aJsonString, ObjectNode.class);
                bObjectNode = MAPPER.readValue(bJsonString, ObjectNode.class);
            } catch (IOException e) {
                // should never happen
                throw new RuntimeException("failed to compare old result with new (should never happen, so probably bug in ResultAggregatorTestRunner.mostlyTheSame)", e);
            }
            if (!aObjectNode.equals(bObjectNode))
                return false;
        }

        if (!a.getSummary().equals(b.getSummary()))
            return false;
        return true;
    }

    @Override
    @Nonnull
    protected ResultBuilder initResult() {
        // Every result built here, including the CANCELLED ones, starts from this basic result
        // with no extra argument.
        return createBasicTestResult(null);
    }


    /**
     * Health factors read from the service configuration; each is a percentage applied as
     * totalPercent * factor / 100 with integer arithmetic, and -1 switches a factor off. For
     * example 100 with factor 70 gives 70, and a further 60 gives 42.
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

        private final BasicOriginsServiceConfigIface originsServiceConfig;

        public HealthCalcSettings(BasicOriginsServiceConfigIface originsServiceConfig) {
            this.originsServiceConfig = originsServiceConfig;

            // With the default aggNowDownMulti of 0, a FAILURE status drops health to 0, and no
            // later step raises it again.
            this.aggNowDownMulti = helper(0, "aggNowDownMulti");
            this.aggNowWarnMulti = helper(95, "aggNowWarnMulti");
            this.aggDayDownMulti = helper(70, "aggDayDownMulti");
            this.aggWeekDownMulti = helper(-1, "aggWeekDownMulti");
            this.aggMonthDownMulti = helper(-1, "aggMonthDownMulti");

            this.loginNowDownMulti = helper(-1, "loginNowDownMulti");
            this.loginDayDownMulti = helper(60, "loginDayDownMulti");
            this.loginWeekDownMulti = helper(80, "loginWeekDownMulti");
            this.loginMonthDownMulti = helper(90, "loginMonthDownMulti");

            this.bothNowDownMulti = helper(-1, "bothNowDownMulti");
        }

        /**
         * A missing property or one that does not parse as an int after trimming yields the
         * default; only the parse failure is logged.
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
            }
            return defaultValue;
        }
    }

    /**
     * Zero or negative counts read "never", and 3 or more read like "3 times".
     */
    private static String makeTimesString(int times) {
        if (times <= 0)
            return "never";
        if (times == 1)
            return "once";
        if (times == 2)
            return "twice";
        return times + " times";
    }

    /**
     * Starts from 100% and applies current-status factors, then the nodelogin RRD factors or a
     * simple nodelogin fallback, then this instance's RRD factors or a simple status fallback, and
     * finally writes the percent and explanations. Factors multiply in sequence, so one 0 keeps
     * the total at 0.
     */
    private void addHealth(ResultBuilder testResult, List<SingleTestData> allTestData, ResultStatus aggregateStatus, ServerGlimpseBuilder glimpse) throws IOException, FedmonWebApiClient.FedmonWebApiClientException {
        assert(aggregateStatus!=null);

        HealthCalcSettings healthCalcSettings = new HealthCalcSettings(originsService.getConfig());

        int totalPercent = 100;
        LOG.debug("addHealth() init totalPercent=" + totalPercent);
        List<String> explanationShort = new ArrayList<>();
        List<String> explanationFull = new ArrayList<>();



        // Only the nodelogin entry has this human name; its result may come from
        // repl_sum_nodelogin, and a result whose summary is null is skipped.
        Result nodeLoginResult = null;
        TestInstance nodeLoginResultTestInstance = null;
        for (SingleTestData test : allTestData) {
            if (test.humanName().equalsIgnoreCase("nodelogin") && test.curResult!=null && test.curResult.getSummary()!=null) {
                nodeLoginResult = test.curResult;
                assert(test.curResultTestInstance!=null);
                nodeLoginResultTestInstance = test.curResultTestInstance;
            }
        }
        // With no nodelogin result the login is never considered down, so every login-based factor
        // is skipped.
        final boolean loginDownNow = nodeLoginResult!=null && nodeLoginResult.getSummaryStatus() == ResultStatus.FAILURE;
        final boolean aggStatusDownNow = aggregateStatus==ResultStatus.FAILURE;
        final boolean aggStatusWarnNow = aggregateStatus==ResultStatus.WARNING;


        if (nodeLoginResult != null) {
            if (loginDownNow) {
                String explanation = "The last login test failed.";
                explanationShort.add(explanation);
                explanationFull.add(explanation);
            } else {
                explanationFull.add("The last login test succeeded.");
            }
            // Each enabled factor applies only while its condition holds now; bothNowDownMulti
            // needs both the AM status and the login to be failing.
            if (loginDownNow  &&  healthCalcSettings.loginNowDownMulti != -1) {
                totalPercent *= healthCalcSettings.loginNowDownMulti;
                totalPercent /= 100;
                LOG.debug("addHealth() post loginNowDownMulti totalPercent=" + totalPercent);
            }
            if (aggStatusDownNow  &&  loginDownNow  &&  healthCalcSettings.bothNowDownMulti != -1) {
                totalPercent *= healthCalcSettings.bothNowDownMulti;
                totalPercent /= 100;
                LOG.debug("addHealth() post bothNowDownMulti totalPercent=" + totalPercent);
            }
        }
        if (aggStatusDownNow) {
            String explanation = "The AM is down right now.";
            explanationShort.add(explanation);
            explanationFull.add(explanation);
        } else if (aggStatusWarnNow) {
            String explanation = "The AM is currently up, but the AM's internal monitoring has stopped reporting.";
            explanationShort.add(explanation);
            explanationFull.add(explanation);
        } else {
            explanationFull.add("The AM is currently up.");
        }
        if (aggStatusWarnNow  &&  healthCalcSettings.aggNowWarnMulti != -1) {
            totalPercent *= healthCalcSettings.aggNowWarnMulti;
            totalPercent /= 100;
            LOG.debug("addHealth() post aggNowWarnMulti totalPercent=" + totalPercent);
        }
        if (aggStatusDownNow  &&  healthCalcSettings.aggNowDownMulti != -1) {
            totalPercent *= healthCalcSettings.aggNowDownMulti;
            totalPercent /= 100;
            LOG.debug("addHealth() post aggNowDownMulti totalPercent=" + totalPercent);
        }


        Optional<TestInstanceStatistics> nodeLoginTestInstanceStatistics = Optional.empty();
        if (nodeLoginResult!=null  &&  nodeLoginResult.getTestInstanceId()!=null  &&  nodeLoginResult.getTestInstanceId()!=null) {
            // Statistics are looked up by the nodelogin result's test instance id and may be
            // absent.
            nodeLoginTestInstanceStatistics = fedmonWebApiClient.getTestInstanceStatisticsByTestInstanceId(nodeLoginResult.getTestInstanceId());
        }
        if (nodeLoginTestInstanceStatistics.isPresent()  &&  nodeLoginTestInstanceStatistics.get().getRrdStatistics()!=null) {
            TestInstanceStatistics testInstanceStatistics = nodeLoginTestInstanceStatistics.get();
            assert(Objects.equals(testInstanceStatistics.getTestInstanceId(), nodeLoginResult.getTestInstanceId())) : "TestInstance id mismatch -> " + testInstanceStatistics.getTestInstanceId() + " != " + nodeLoginResult.getTestInstanceId();
            final TestInstanceStatistics.RrdStatistics testStatistics = testInstanceStatistics.getRrdStatistics();
            LOG.debug("addHealth() Got NodeLogin TestInstanceStatistics: " + testInstanceStatistics);

            // The day total is used as a failure count; when the login fails now but the
            // statistics still show 0, it is raised to 1 so the current failure applies the day
            // factor.
            double dayTotal = testStatistics.getDayTotal();
            if (loginDownNow  &&  dayTotal==0.0D) {
                dayTotal = 1.0D;
                LOG.debug("addHealth() login  loginDownNow && dayTotal == 0 -> dayTotal = 1");
            }
            LOG.debug("addHealth() login totalLoginDownTimesDay=" + dayTotal);
            LOG.debug("addHealth() login totalLoginDownTimesWeek=" + testStatistics.getWeekTotal());
            LOG.debug("addHealth() login totalLoginDownTimesMonth=" + testStatistics.getMonthTotal());

            boolean warnNow = nodeLoginResult != null && nodeLoginResult.getSummaryStatus() == ResultStatus.WARNING;

            LOG.debug("addHealth() login loginDownNow=" + loginDownNow);
            LOG.debug("addHealth() login warnNow=" + warnNow);

            LOG.debug("addHealth() start totalPercent=" + totalPercent);

            if (healthCalcSettings.loginDayDownMulti != -1) {
                if (dayTotal > 0) {
                    totalPercent *= healthCalcSettings.loginDayDownMulti;
                    totalPercent /= 100;
                    LOG.debug("addHealth() post loginDayDownMulti totalPercent=" + totalPercent);
                    // Counts are floored before wording, e.g. 2.7 becomes 2 and reads "twice".
                    String explanation = "The login test failed at least " + makeTimesString((int) Math.floor(dayTotal)) + " in the last 24 hour.";
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else if (!loginDownNow) {
                    explanationFull.add("The login test has not failed in the last 24 hours.");
                }
            }

            if (healthCalcSettings.loginWeekDownMulti != -1) {
                if (testStatistics.getWeekTotal() > 0) {
                    totalPercent *= healthCalcSettings.loginWeekDownMulti;
                    totalPercent /= 100;
                    LOG.debug("addHealth() post loginWeekDownMulti totalPercent=" + totalPercent);
                    String explanation = "The login test failed at least " + makeTimesString((int) Math.floor(testStatistics.getWeekTotal())) + " in the last 7 days";
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else if (dayTotal > 0 || loginDownNow) {
                    // The wording here reflects that the day total or current failure was already
                    // reported by the day check.
                    explanationFull.add("The login test did not fail in the last 7 days (excluding last 24 hours).");
                } else {
                    explanationFull.add("The login test did not fail in the last 7 days.");
                }
            }

            if (healthCalcSettings.loginMonthDownMulti != -1) {
                if (testStatistics.getMonthTotal() > 0) {
                    totalPercent *= healthCalcSettings.loginMonthDownMulti;
                    totalPercent /= 100;
                    LOG.debug("addHealth() post loginMonthDownMulti totalPercent=" + totalPercent);
                    String explanation = "The login test failed at least " + makeTimesString((int) Math.floor(testStatistics.getMonthTotal())) + " in the last 31 days";
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else if (testStatistics.getWeekTotal() > 0 || dayTotal > 0 || loginDownNow ) {
                    explanationFull.add("The login test did not fail (except as mentioned above) in the last 31 days.");
                } else {
                    explanationFull.add("The login test did not fail in the last 31 days.");
                }
            }

            LOG.debug("addHealth() login totalPercent=" + totalPercent);
            LOG.debug("addHealth() login explanationShort=" + explanationShort);
            LOG.debug("addHealth() login explanationFull=" + explanationFull);
        } else {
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

            // Replaces totalPercent with 100 for SUCCESS, 50 for WARNING and 0 otherwise, unless
            // it is already 0; for example a WARNING status factor of 95 followed by a WARNING
            // login result yields 50.
            if (nodeLoginResult != null) {
                // just use latest nodelogin result
                final int loginPercent;
                switch (nodeLoginResult.getSummaryStatus()) {
                    case SUCCESS:
                        loginPercent = 100;
                        break;
                    case WARNING:
                        loginPercent = 50;
                        break;
                    // dont't ignore other possible return values, even if it's dirty code to just throw error or something
                    default:
                    case FAILURE:
                        loginPercent = 0;
                }
                if (totalPercent != 0)
                    totalPercent = loginPercent;
                LOG.debug("addHealth() post { if (totalPercent != 0) totalPercent = loginPercent; }  totalPercent=" + totalPercent + "   loginPercent=" + loginPercent);
            }
        }


        Optional<TestInstanceStatistics> aggStatusTestInstanceStatistics = Optional.empty();
        if (this.testInstance.getId() != null) {
            // Uses this aggregator's own test instance statistics; the totals are treated as down
            // time in milliseconds.
            aggStatusTestInstanceStatistics = fedmonWebApiClient.getTestInstanceStatisticsByTestInstanceId(this.testInstance.getId());
        }
        if (aggStatusTestInstanceStatistics.isPresent()  &&  aggStatusTestInstanceStatistics.get().getRrdStatistics()!=null) {
            final TestInstanceStatistics.RrdStatistics testStatistics = aggStatusTestInstanceStatistics.get().getRrdStatistics();
            LOG.debug("addHealth() Got aggStatus TestInstanceStatistics: " + this.testInstanceStatistics);

            double totalDownTimeDay = testStatistics.getDayTotal();
            double totalDownTimeWeek = testStatistics.getWeekTotal();
            double totalDownTimeMonth = testStatistics.getMonthTotal();
            LOG.debug("addHealth() agg totalAggStatusDownTimeDay=" + totalDownTimeDay);
            LOG.debug("addHealth() agg totalAggStatusDownTimeWeek=" + totalDownTimeWeek);
            LOG.debug("addHealth() agg totalAggStatusDownTimeMonth=" + totalDownTimeMonth);

            boolean downNow = aggregateStatus == ResultStatus.FAILURE;
            LOG.debug("addHealth() agg aggStatusDownNow=" + downNow);

            if (healthCalcSettings.aggDayDownMulti != -1) {
                if (totalDownTimeDay > 0) {
                    totalPercent *= healthCalcSettings.aggDayDownMulti;
                    totalPercent /= 100;
                    LOG.debug("addHealth() post aggDayDownMulti totalPercent=" + totalPercent);
                    // Milliseconds are rounded to whole seconds, e.g. 90000 ms becomes 90 s and
                    // reads "1.50m".
                    String explanation = "The AM has been down in the last 24 hours for " + makeTimePrettyForUser(Math.round(totalDownTimeDay / 1000.0f));
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else if (downNow) {
                    explanationFull.add("In the last 24 hours, the AM was has not been down before.");
                } else {
                    explanationFull.add("The AM has not been down the last 24 hours.");
                }
            }
            if (healthCalcSettings.aggWeekDownMulti != -1) {
                if (totalDownTimeWeek > 0) {
                    totalPercent *= healthCalcSettings.aggWeekDownMulti;
                    totalPercent /= 100;
                    LOG.debug("addHealth() post aggWeekDownMulti totalPercent=" + totalPercent);
                    // The week message adds the day total to the week total, and the month message
                    // below adds all three.
                    String explanation = "The AM has been down in the last 7 days for " + makeTimePrettyForUser(Math.round((totalDownTimeWeek + totalDownTimeDay) / 1000.0f));
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else if (totalDownTimeDay > 0 || downNow) {
                    explanationFull.add("The AM has not been down in the last 7 days (excluding last 24 hours).");
                } else {
                    explanationFull.add("The AM has not been down in the last 7 days.");
                }
            }
            if (healthCalcSettings.aggMonthDownMulti != -1) {
                if (totalDownTimeMonth > 0) {
                    totalPercent *= healthCalcSettings.aggMonthDownMulti;
                    totalPercent /= 100;
                    LOG.debug("addHealth() post aggMonthDownMulti totalPercent=" + totalPercent);
                    String explanation = "The AM has been down in the last 31 days for " + makeTimePrettyForUser(Math.round((totalDownTimeMonth + totalDownTimeWeek + totalDownTimeDay) / 1000.0f));
                    explanationShort.add(explanation);
                    explanationFull.add(explanation);
                } else if (totalDownTimeWeek > 0 || totalDownTimeDay > 0 || downNow) {
                    explanationFull.add("The AM has not been down (except as mentioned above) in the last 31 days.");
                } else {
                    explanationFull.add("The AM has not been down in the last 31 days.");
                }
            }

            LOG.debug("addHealth() agg totalPercent=" + totalPercent);
            LOG.debug("addHealth() agg explanationShort=" + explanationShort);
            LOG.debug("addHealth() agg explanationFull=" + explanationFull);
        } else {
            if (!aggStatusTestInstanceStatistics.isPresent()) {
                LOG.debug("test instance not found (bug!): falling back to simple aggregateStatus health calculation");
            } else {
                LOG.warn("RRD activated, but did not find statistics in TestInstance: falling back to simple aggregateStatus health calculation");
            }
            // just use latest aggregateStatus result
            int aggPercent = aggregateStatus == ResultStatus.SUCCESS ? 100 : 0;
            totalPercent = (aggPercent + totalPercent) / 2;
            LOG.debug("addHealth() post ((aggPercent + totalPercent) / 2)  totalPercent=" + totalPercent + "   aggPercent=" + aggPercent);
        }

        LOG.debug("addHealth() FINAL totalPercent=" + totalPercent);


        // The percent is always written; the glimpse receives the same value.
        testResult.setNestedSubResult(totalPercent, "testbedHealth", "percent");
        if (glimpse != null)
            glimpse.setHealth(totalPercent);

        // The full explanation is never empty, since the AM state line is always added; the short
        // one only lists notable problems and is omitted when there are none.
        if (!explanationFull.isEmpty()) {
            String explanation = "";
            for (String e : explanationFull)
                explanation += e + "\n";
            testResult.setNestedSubResult(explanation, "testbedHealth", "fullExplanation");
            if (glimpse != null)
                glimpse.setHealthExplanationFull(explanation);
        }
        if (!explanationShort.isEmpty()) {
            String explanation = "";
            for (String e : explanationShort)
                explanation += e + "\n";
            testResult.setNestedSubResult(explanation, "testbedHealth", "explanation");
            if (glimpse != null)
                glimpse.setHealthExplanation(explanation);
        }
    }

    /**
     * Exact values such as 60, 3600, 86400, one week, 31 days and 366 days get short names; other
     * values pick a unit by range and format with two decimals under the default locale, e.g. 45
     * gives "45s", 5400 gives "1.50h" and 691200 gives "8.00days".
     */
    public static String makeTimePrettyForUser(long timeS) {
        // special cases for nice pretty strings
        if (timeS == 60) return "1m";
        if (timeS == 60 * 60) return "1h";
        if (timeS == 60 * 60 * 24) return "1day";
        if (timeS == 60 * 60 * 24 * 7) return "1week";
        if (timeS == 60 * 60 * 24 * 31) return "1month";
        if (timeS == 60 * 60 * 24 * 366) return "1year";

        // Months are counted as 31 days and years as 366 days, matching the exact-value checks
        // above.
        if (timeS < 60) {
            return String.format("%ds", timeS);
        } else if (timeS < 60 * 60) {
            return String.format("%.2fm", timeS / 60.0);
        } else if (timeS < 60 * 60 * 24) {
            return String.format("%.2fh", timeS / (60 * 60.0));
        } else if (timeS < 60 * 60 * 24 * 31) {
            return String.format("%.2fdays", timeS / (60 * 60 * 24.0));
        } else if (timeS < 60 * 60 * 24 * 366) {
            return String.format("%.2fmonths", timeS / (60 * 60 * 24 * 31.0));
        } else {
            return String.format("%.2fyears", timeS / (60 * 60 * 24 * 366.0));
        }
    }
}
