/*
 * Rebuilds the round-robin database files of one test instance from the results stored in
 * PostgreSQL, as a Runnable meant for a thread pool. run first reads the instance's rrd_enabled
 * parameter and may write it as false in parameterinstances. It then reads the instance's results
 * of the last 366 days in time order, loads each result's subresults into a Result and hands it to
 * every TestInstanceRrd in the list. After all inserts each RRD gets copyToRealFile, and
 * rrd_enabled may finally be written as true. Every input is a final constructor field, so run
 * needs no other setup.
 */
package be.zalbera.ilabt.jfed.fedmon.rrd;

import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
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

public class ReplayTask implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ReplayTask.class);

    private final TestInstance ti;
    private final TestDefinition td;
    /**
     * Every result that passes the same-second check is offered to each RRD here, in list order.
     */
    private final List<TestInstanceRrd> rrds;
    private final FedmonWebApiClient fedmonWebApiClient;
    private final DbInfo dbInfo;
    /**
     * When true, the replay also runs for instances whose rrd_enabled is false or unset.
     */
    private final boolean replayForDisabled;
    /**
     * Writes rrd_enabled true at the end, but only when disableFirst is set or the flag was off at
     * start.
     */
    private final boolean enableAfterwards;
    /**
     * When true, no results are replayed at all; only the flag writes before and after can still
     * happen.
     */
    private final boolean replayDisable;
    /**
     * Writes rrd_enabled false before the replay, and only when the flag was on at start.
     */
    private final boolean disableFirst;

    public ReplayTask(TestInstance ti, TestDefinition td, List<TestInstanceRrd> rrds, FedmonWebApiClient fedmonWebApiClient, DbInfo dbInfo, boolean replayForDisabled, boolean enableAfterwards, boolean replayDisable, boolean disableFirst) {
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
        try {

            boolean wasEnabledAtStart;
            {
                // A null answer counts as disabled, the same as false.
                final Boolean res = ti.getBooleanParameterOrDefault("rrd_enabled", td);
                if (res == null || !res) {
                    wasEnabledAtStart = false;
                    if (replayForDisabled) {
                        LOG.warn("Test Instance " + ti.getId() + " is not enabled. Will continue anyway.");
                    } else {
                        LOG.warn("Test Instance " + ti.getId() + " is not enabled. Skipping replay.");
                    }
                } else
                    wasEnabledAtStart = true;
            }

            if (wasEnabledAtStart && disableFirst) {
                final Connection con = dbInfo.getConnection();
                final Statement insertStatement = con.createStatement();
                try {
                    // Tries to add a new parameter row first; if that throws SQLException, the
                    // UPDATE below rewrites the existing row instead.
                    insertStatement.execute("INSERT INTO parameterinstances (testinstanceid, parametername, parametervalue) VALUES (" + ti.getId() + ", 'rrd_enabled', 'false')");
                    LOG.debug("disabled RRD for instance " + ti.getId() + "  (with INSERT)");
                } catch (SQLException e) {
                    LOG.warn("Error disabling RRD for test instance " + ti.getId() + ". INSERT failed: probably already explicitly enabled or disabled. ", e);
                    final Statement updateStatement = con.createStatement();
                    try {
                        updateStatement.execute("UPDATE parameterinstances SET parametervalue = 'false' WHERE parametername = 'rrd_enabled' AND testinstanceid=" + ti.getId() + "");
                        LOG.debug("disabled RRD for instance " + ti.getId() + "  (with UPDATE)");
                    } catch (SQLException e2) {
                        LOG.error("Error disabling RRD for test instance " + ti.getId() + " (UPDATE failed)", e2);
                    } finally {
                        if (updateStatement != null)
                            updateStatement.close();
                    }
                } finally {
                    if (insertStatement != null) {
                        insertStatement.close();
                    }
                    if (con != null)
                        con.close();
                }

            }

            // Replays unless replayDisable is set, and then only for enabled instances or when
            // replayForDisabled allows disabled ones.
            if (!replayDisable && (wasEnabledAtStart || replayForDisabled)) {
                long startTime = System.currentTimeMillis();

                // Missing RRDs are created before any insert. A failure is logged per RRD, and the
                // loop goes on to the others; the failed RRD still stays in the list for the
                // inserts below.
                for (TestInstanceRrd rrd : rrds) {
                    try {
                        if (!rrd.exists()) {
                            rrd.create();
                        }

                        rrd.setDisableInsertDebug(true);
                    } catch (Throwable e) {
                        LOG.error("Problem with RRD create", e);
                    }
                }

                // Loads the PostgreSQL JDBC driver class so a JDBC connection to PostgreSQL can be
                // made.
                Class.forName("org.postgresql.Driver");

                LOG.debug("Accessing DB");
                // now is taken once, so the 366-day window and the second timestamp of every
                // Result share one instant.
                final Date now = new Date();
                Result prevResult = null;
                long skippedResult = 0;
                long resultsInsertedTotal = 0;
                long resultsInsertedCount = 0;
                long resultsInsertedEmptyCount = 0;
                long testResultsCount = 0;
                final Connection con = dbInfo.getConnection();
                try {
                PreparedStatement resStatement = con.prepareStatement("SELECT resultid,timestamp,summary FROM results WHERE testinstanceid = ? AND timestamp > ? ORDER BY timestamp ASC");
                resStatement.setInt(1, ti.getId());
                // Lower bound is now minus 366 days, that is now minus 31,622,400,000 ms; older
                // results are never read.
                resStatement.setTimestamp(2, new Timestamp(now.getTime() - TimeUnit.DAYS.toMillis(366)));

                // The ascending order lets each result be compared with the one read just before
                // it for the same-second check.
                final ResultSet resResultSet = resStatement.executeQuery();
                LOG.debug("... still working. DB answered, will process results.");
                long dbStartTimeMs = System.currentTimeMillis();
                long dbReportTimeMs = dbStartTimeMs;

                // Prepared once and rebound to each resultid inside the loop, rather than prepared
                // anew per result.
                PreparedStatement subresStatement = con.prepareStatement("SELECT returnname,returnvalue FROM subresults WHERE resultid = ?");

                while (resResultSet.next()) {
                    final long resultId = resResultSet.getInt(1);
                    final Date timestamp = resResultSet.getTimestamp(2);

                    final String summaryStr = resResultSet.getString(3);
                    // A null summary, or a name that is not a ResultStatus constant, falls back to
                    // SUCCESS.
                    Result.ResultStatus summary = Result.ResultStatus.SUCCESS;
                    if (summaryStr != null) {
                        try {
                            summary = Result.ResultStatus.valueOf(summaryStr);
                        } catch (IllegalArgumentException e) {
                            // ignore
                        }
                    }

                    subresStatement.setLong(1, resultId);
                    final ResultSet subresResultSet = subresStatement.executeQuery();
                    final Map<String, String> subresults = new HashMap<>();

                    // Detailed logging covers only the first 10 results, because testResultsCount
                    // is raised only after this point.
                    if (testResultsCount < 10)
                        LOG.debug("Read result id=" + resultId + " timestamp=" + RFC3339Util.dateToRFC3339String(timestamp));
                    while (subresResultSet.next()) {
                        String subresName = subresResultSet.getString(1);
                        String subresVal = subresResultSet.getString(2);
                        subresults.put(subresName, subresVal);
                        if (testResultsCount < 10)
                            LOG.debug("   added sub result " + subresName + "=" + subresVal);
                    }

                    // summary + "" passes the enum constant's name as text; the created time is
                    // the stored result time.
                    final Result tr = new Result(resultId, null, new Timestamp(timestamp.getTime()), new Timestamp(now.getTime()), null, null, summary + "", subresults, ti.getId(), ti.getTestDefinitionName(), ti.getTestVersion(), ti.getName(), ti.getEnabled());
                    tr.setTestDefinitionName(ti.getTestDefinitionName());

                    testResultsCount++;

                    // Results are compared at whole-second precision: 12:00:00.200 and
                    // 12:00:00.900 both divide to the same second, so the second one is skipped.
                    if ((prevResult != null) && ((tr.getCreated().getTime() / 1000) == (prevResult.getCreated().getTime() / 1000))) {
                        if (skippedResult < 10)
                            LOG.warn("Skipped result for result " + resultId + " ti " + ti.getId() + " @ " + timestamp);
                        skippedResult++;
                        // prevResult moves to the skipped result too, so each result is compared
                        // only with its direct predecessor.
                        prevResult = tr;
                        continue;
                    }

                    long nowMs = System.currentTimeMillis();
                    // Progress is logged at most about once every 5000 ms.
                    if (nowMs - dbReportTimeMs > 5000) {
                        LOG.debug("... still working. Processed " + testResultsCount + " results already. Working for " + (nowMs - dbStartTimeMs) + " ms. Skipped " + skippedResult + " duplicate results.");
                        dbReportTimeMs = nowMs;
                    }

                    for (TestInstanceRrd rrd : rrds) {
                        // An RRD whose start lies after the result's time gets nothing. The
                        // continue only moves on to the next RRD, so the same result can still go
                        // into the other RRDs.
                        if (rrd.getRrdStartTime().after(tr.getCreated())) {
                            if (skippedResult < 10)
                                LOG.warn("Skipped due to too early result for result " + resultId + " ti " + ti.getId() + " @ " + timestamp + "  rrdStart=" + rrd.getRrdStartTime());
                            skippedResult++;
                            prevResult = tr;
                            continue;
                        }
                        // insert returns how many entries it wrote. A zero is counted as an empty
                        // step, and every call counts as one step.
                        int insertCount = rrd.insert(tr);
                        resultsInsertedTotal += insertCount;
                        if (insertCount == 0)
                            resultsInsertedEmptyCount++;
                        resultsInsertedCount++;
                    }
                    prevResult = tr;
                }
                } finally {
                    // The connection is closed even when reading or inserting throws.
                    con.close();
                }
                LOG.debug("Finished DB access. Processed " + testResultsCount + " results. Skipped " + skippedResult + " results due to duplicate times. (diff=" + (testResultsCount - skippedResult) + ")\n" +
                        "Inserted " + resultsInsertedTotal + " entries in RRD in " + resultsInsertedCount + " steps, of which " + resultsInsertedEmptyCount + " steps inserted no data.");

                // Runs only after all results are inserted. A failing RRD is logged and does not
                // stop the others.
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

            // Re-enables only if this task disabled the flag itself (disableFirst) or it was off
            // at start. An instance that was enabled and never disabled is left untouched.
            if (enableAfterwards && (disableFirst || !wasEnabledAtStart)) {

                final Connection con = dbInfo.getConnection();
                final Statement insertStatement = con.createStatement();
                try {
                    // Same INSERT-then-UPDATE pattern as the disable step, writing 'true'.
                    insertStatement.execute("INSERT INTO parameterinstances (testinstanceid, parametername, parametervalue) VALUES (" + ti.getId() + ", 'rrd_enabled', 'true')");
                    LOG.debug("enabled RRD for instance " + ti.getId() + "  (with INSERT)");
                } catch (SQLException e) {
                    LOG.warn("Error enabling RRD for test instance " + ti.getId() + ". INSERT failed: probably already explicitly enabled of disabled. ", e);
                    final Statement updateStatement = con.createStatement();
                    try {
                        updateStatement.execute("UPDATE parameterinstances SET parametervalue = 'true' WHERE parametername = 'rrd_enabled' AND testinstanceid=" + ti.getId() + "");
                        LOG.debug("enabled RRD for instance " + ti.getId() + "  (with UPDATE)");
                    } catch (SQLException e2) {
                        LOG.error("Error enabling RRD for test instance " + ti.getId() + " (UPDATE failed)", e2);
                    } finally {
                        if (updateStatement != null)
                            updateStatement.close();
                    }
                } finally {
                    if (insertStatement != null) {
                        insertStatement.close();
                    }
                    if (con != null)
                        con.close();
                }
            }
        } catch (Throwable t) {
            // Every failure ends here, so run never throws and the pool thread is free for the
            // next task.
            LOG.error("There was an uncaught error in ReplayTask", t);
            System.err.println("ERROR: There was an uncaught error in ReplayTask:");
            t.printStackTrace();
        }
    }

}
