/*
 * Rebuilds the RRD data of one test instance from stored results. It reads that instance's results
 * from the last 366 days, oldest first, with their subresults, and feeds each one as a Result into
 * every given RRD; afterwards it copies each RRD to its real file. Around the replay it can turn
 * the instance's "rrd_enabled" parameter off before and on after, by writing to
 * parameterinstances. The constructor flags choose which of these steps run, and run() does them
 * in the order disable, replay, enable. Every failure ends up logged inside run(), so nothing
 * propagates out of it.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd.replay;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public class ReplayTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(ReplayTask.class);
    private final TestInstance ti;
    private final TestDefinition td;
    private final List<TestInstanceRrd> rrds;
    private final FedmonWebApiClient fedmonWebApiClient;
    private final DbInfo dbInfo;
    // When true, the replay runs even if "rrd_enabled" is not true at the start.
    private final boolean replayForDisabled;
    // When true, "rrd_enabled" is set to true at the end, but only if this task disabled it or it
    // was not enabled at the start.
    private final boolean enableAfterwards;
    // When true, the replay step is skipped and only the parameter steps can run.
    private final boolean replayDisable;
    // When true and the instance starts enabled, "rrd_enabled" is set to false before the replay.
    private final boolean disableFirst;

    @SuppressWarnings("unused")
    public ReplayTask(TestInstance ti,
               TestDefinition td,
               List<TestInstanceRrd> rrds,
               FedmonWebApiClient fedmonWebApiClient,
               DbInfo dbInfo,
               boolean replayForDisabled,
               boolean enableAfterwards,
               boolean replayDisable,
               boolean disableFirst) {
        this.td = td;
        this.ti = ti;
        this.rrds = rrds;
        this.fedmonWebApiClient = fedmonWebApiClient;
        this.dbInfo = dbInfo;
        this.replayForDisabled = replayForDisabled;
        this.enableAfterwards = enableAfterwards;
        this.replayDisable = replayDisable;
        this.disableFirst = disableFirst;
    }

    @Override
    public void run() {
        // A Throwable from any step is caught at the bottom, logged and printed to stderr. A
        // failure therefore also skips all later steps, such as the final re-enable.
        try {
            // A null or false value counts as disabled.
            Boolean res = ti.getBooleanParameterOrDefault("rrd_enabled", td);
            //noinspection SimplifiableIfStatement
            boolean wasEnabledAtStart;
            if (res != null && res) {
                wasEnabledAtStart = true;
            } else {
                wasEnabledAtStart = false;
                if (replayForDisabled) {
                    LOG.warn("Test Instance " + ti.getId() + " is not enabled. Will continue anyway.");
                } else {
                    LOG.warn("Test Instance " + ti.getId() + " is not enabled. Skipping replay.");
                }
            }

            // The instance is disabled only if it was enabled, so the enable step at the end can
            // restore the original state.
            if (wasEnabledAtStart && disableFirst) {
                Connection con = dbInfo.getConnection();
                final Statement insertStatement = con.createStatement();
                try {
                    // INSERT is tried first. If it throws, which is expected when a row for this
                    // parameter already exists, the same value is written with UPDATE instead.
                    insertStatement.execute("INSERT INTO parameterinstances (testinstanceid, parametername, parametervalue) VALUES ("
                            + ti.getId() + ", 'rrd_enabled', 'false')");
                    LOG.debug("disabled RRD for instance " + ti.getId() + "  (with INSERT)");
                } catch (SQLException e) {
                    LOG.warn("Error disabling RRD for test instance " + ti.getId() + ". INSERT failed: probably already explicitly enabled or disabled. ", e);
                    final Statement updateStatement = con.createStatement();
                    try {
                        updateStatement.execute("UPDATE parameterinstances SET parametervalue = 'false' WHERE parametername = 'rrd_enabled' AND testinstanceid=" + ti.getId());
                        LOG.debug("disabled RRD for instance " + ti.getId() + "  (with UPDATE)");
                    } catch (SQLException e2) {
                        LOG.error("Error disabling RRD for test instance " + ti.getId() + " (UPDATE failed)", e2);
                    } finally {
                        if (updateStatement != null) {
                            updateStatement.close();
                        }
                    }
                } finally {
                    // Both statements and the connection are closed whether the INSERT or the
                    // UPDATE succeeded or failed.
                    if (insertStatement != null) {
                        insertStatement.close();
                    }
                    if (con != null) {
                        con.close();
                    }
                }
            }
            // Replays only if replayDisable is off and the instance was enabled at the start or
            // replayForDisabled is on.
            if (!replayDisable && (wasEnabledAtStart || replayForDisabled)) {
                long startTime = System.currentTimeMillis();

                // Missing RRDs are created first. A failure for one RRD is logged and the other
                // RRDs are still prepared.
                for (TestInstanceRrd rrd : rrds) {
                    try {
                        if (!rrd.exists()) {
                            rrd.create();
                        }
                        rrd.setDisableInsertDebug(true); // handled differently here: log only at ReplayTask level
                    } catch (Throwable e) {
                        LOG.error("Problem with RRD create", e);
                    }
                }

                // bind JDBC driver
                Class.forName("org.postgresql.Driver");

                // The rest of the replay uses one connection, which is closed in the finally block
                // after the result loop.
                LOG.debug("Accessing DB");
                // The same instant sets the lower bound of the query window and the expire time of
                // each Result built below.
                final Date now = new Date();
                Result prevResult = null;
                // This counts both same-second duplicates and results older than an RRD's start
                // time; the latter are counted once per RRD that rejects the result.
                long skippedResult = 0;
                long resultsInsertedTotal = 0;
                long resultsInsertedCount = 0;
                long resultsInsertedEmptyCount = 0;
                // This counts every result row read, including skipped ones.
                long testResultsCount = 0;
                Connection con = dbInfo.getConnection();
                try {

                // Ascending order is required: the RRDs are fed forward in time, and the duplicate
                // check compares each row with the row before it.
                final PreparedStatement resStatement = con.prepareStatement("SELECT resultid,timestamp,summary FROM results WHERE testinstanceid = ? AND timestamp > ? ORDER BY timestamp ASC");
                resStatement.setInt(1, ti.getId());
                resStatement.setTimestamp(2, new Timestamp(now.getTime() - TimeUnit.DAYS.toMillis(366)));
                final ResultSet resResultSet = resStatement.executeQuery();
                LOG.debug("... still working. DB answered, will process results.");
                final long dbStartTimeMs = System.currentTimeMillis();
                long dbReportTimeMs = dbStartTimeMs;
                // Prepared once and reused for every result, with only the resultid parameter
                // changed.
                final PreparedStatement subresStatement = con.prepareStatement("SELECT returnname,returnvalue FROM subresults WHERE resultid = ?");
                while (resResultSet.next()) {
                    final long resultId = resResultSet.getInt(1);
                    final Date timestamp = resResultSet.getTimestamp(2);
                    final String summaryStr = resResultSet.getString(3);
                    // A null or unrecognised summary string leaves the status as SUCCESS.
                    Result.ResultStatus summary = Result.ResultStatus.SUCCESS;
                    if (summaryStr != null) {
                        try {
                            summary = Result.ResultStatus.valueOf(summaryStr);
                        } catch (IllegalArgumentException e) {
                            // unknown status: keep SUCCESS
                        }
                    }
                    subresStatement.setLong(1, resultId);
                    final ResultSet subresResultSet = subresStatement.executeQuery();

                    Map<String, String> subresults = new HashMap<>();
                    // Only the first 10 results are logged in detail, because testResultsCount is
                    // incremented only after the Result is built.
                    if (testResultsCount < 10) {
                        LOG.debug("Read result id=" + resultId + " timestamp=" + RFC3339Util.dateToRFC3339String(timestamp));
                    }
                    while (subresResultSet.next()) {
                        String subresName = subresResultSet.getString(1);
                        String subresVal = subresResultSet.getString(2);
                        subresults.put(subresName, subresVal);
                        if (testResultsCount < 10) {
                            LOG.debug("   added sub result " + subresName + "=" + subresVal);
                        }
                    }

                    Result tr = new ResultBuilder()
                            .setId(resultId)
                            .setCreated(new Timestamp(timestamp.getTime()))
                            .setExpire(new Timestamp(now.getTime()))
                            .setSummary(summary)
                            .setResults(subresults)
                            .setTestInstance(ti)
                            .create();
                    testResultsCount++;

                    // Times are compared in whole seconds. For example, created values of 1500 ms
                    // and 1999 ms both divide to 1, so the second result is skipped. prevResult
                    // still moves forward, so a run of results within the same second keeps only
                    // the first.
                    if (prevResult != null && tr.getCreated().getTime() / 1000 == prevResult.getCreated().getTime() / 1000) {
                        if (skippedResult < 10) {
                            LOG.warn("Skipped result for result " + resultId + " ti " + ti.getId() + " @ " + timestamp);
                        }
                        skippedResult++;
                        prevResult = tr;
                        continue;
                    }
                    {
                        // A progress line is logged at most once every 5 seconds.
                        long nowMs = System.currentTimeMillis();
                        if (nowMs - dbReportTimeMs > 5000) {
                            LOG.debug("... still working. Processed " + testResultsCount + " results already. Working for " + (nowMs - dbStartTimeMs) + " ms. Skipped " + skippedResult + " duplicate results.");
                            dbReportTimeMs = nowMs;
                        }
                    }
                    // Each RRD is checked on its own. The continue inside this loop skips only the
                    // current RRD, and the result is still inserted into the others.
                    for (TestInstanceRrd rrd : rrds) {
                        if (rrd.getRrdStartTime().after(tr.getCreated())) {
                            if (skippedResult < 10) {
                                LOG.warn("Skipped due to too early result for result " + resultId + " ti " + ti.getId() + " @ " + timestamp + "  rrdStart=" + rrd.getRrdStartTime());
                            }
                            skippedResult++;
                            prevResult = tr;
                            continue;
                        }

                        // The return value is the number of entries written. A zero counts as an
                        // empty step, while resultsInsertedCount counts every insert call.
                        int insertCount = rrd.insert(tr);
                        resultsInsertedTotal += insertCount;
                        if (insertCount == 0) {
                            resultsInsertedEmptyCount++;
                        }
                        resultsInsertedCount++;
                    }
                    // prevResult is set after all RRDs have had the result, so the next duplicate
                    // check compares with this row.
                    prevResult = tr;
                }
                } finally {
                    con.close();
                }
                LOG.debug("Finished DB access. Processed " + testResultsCount + " results. Skipped " + skippedResult + " results due to duplicate times. (diff=" + (testResultsCount - skippedResult) + ")\n" +
                        "Inserted " + resultsInsertedTotal + " entries in RRD in " + resultsInsertedCount + " steps, of which " + resultsInsertedEmptyCount + " steps inserted no data.");
                // Runs only after every result has been inserted. A failure for one RRD is logged
                // and the remaining RRDs are still copied.
                for (TestInstanceRrd rrd : rrds) {
                    try {
                        rrd.copyToRealFile();
                    } catch (Throwable e) {
                        LOG.error("Problem with RRD copyToRealFile", e);
                    }
                }
                long stopTime = System.currentTimeMillis();
                LOG.debug("Handled RRD in " + (stopTime - startTime) + " ms.");
            }
            // Also true when disableFirst is set but the instance started disabled, since then no
            // disable happened but the instance was not enabled at the start either.
            if (enableAfterwards && (disableFirst || !wasEnabledAtStart)) {
                Connection con = dbInfo.getConnection();
                final Statement insertStatement = con.createStatement();
                try {
                    // Same INSERT-then-UPDATE fallback as the disable step, writing 'true'.
                    insertStatement.execute("INSERT INTO parameterinstances (testinstanceid, parametername, parametervalue) VALUES ("
                            + ti.getId() + ", 'rrd_enabled', 'true')");
                    LOG.debug("enabled RRD for instance " + ti.getId() + "  (with INSERT)");
                } catch (SQLException e) {
                    LOG.warn("Error enabling RRD for test instance " + ti.getId() + ". INSERT failed: probably already explicitly enabled of disabled. ", e);
                    final Statement updateStatement = con.createStatement();
                    try {
                        updateStatement.execute("UPDATE parameterinstances SET parametervalue = 'true' WHERE parametername = 'rrd_enabled' AND testinstanceid=" + ti.getId());
                        LOG.debug("enabled RRD for instance " + ti.getId() + "  (with UPDATE)");
                    } catch (SQLException e2) {
                        LOG.error("Error enabling RRD for test instance " + ti.getId() + " (UPDATE failed)", e2);
                    } finally {
                        if (updateStatement != null) {
                            updateStatement.close();
                        }
                    }
                } finally {
                    if (insertStatement != null) {
                        insertStatement.close();
                    }
                    if (con != null) {
                        con.close();
                    }
                }
            }

        } catch (Throwable t) {
            // Logged through SLF4J and also written to stderr with its stack trace.
            LOG.error("There was an uncaught error in ReplayTask", t);
            System.err.println("ERROR: There was an uncaught error in ReplayTask:");
            t.printStackTrace();
        }

    }
}
