/*
 * Turns one row from the test instance statistics queries into a TestInstanceStatisticsBuilder
 * rather than a finished object. The summation_text and test_statistics_text columns hold jsonb
 * cast to text, and each is parsed into its nested object only when non-null. The two last-result
 * pairs are recorded under the keys "any" and "anyButCancelled" only when their id is set.
 * active_task_id is null when the LEFT JOIN found no running, created or cancelling task.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class TestInstanceStatisticsMapper implements ResultSetMapper<TestInstanceStatisticsBuilder> {
    @Override
    public TestInstanceStatisticsBuilder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        TestInstanceStatisticsBuilder res = new TestInstanceStatisticsBuilder();
        res.setTestInstanceId(r.getInt("id"));

        String summationJson = r.getString("summation_text");
        TestInstanceStatistics.Summation summation = null;
        if (summationJson != null) {
            try {
                summation = new TestInstanceStatisticsBuilder.SummationBuilder(summationJson).create();
            } catch (IOException e) {
                // The JSON error is rethrown as SQLException to fit map()'s signature, and the raw
                // JSON is kept in the message.
                throw new SQLException("Error processing JSON in DB: " + summationJson, e);
            }
        }
        res.setSummation(summation);

        String testStatisticsJson = r.getString("test_statistics_text");
        TestInstanceStatistics.RrdStatistics rrdStatistics = null;
        if (testStatisticsJson != null) {
            try {
                rrdStatistics = new TestInstanceStatisticsBuilder.RrdStatisticsBuilder(testStatisticsJson).create();
            } catch (IOException e) {
                throw new SQLException("Error processing JSON in DB: " + testStatisticsJson, e);
            }
        }
        res.setRrdStatistics(rrdStatistics);

        res.setNextRun(r.getTimestamp("next_run"));

        res.setLastRun(r.getTimestamp("last_run"));

        // getLong returns 0 for SQL NULL, so getObject checks for a missing result before it is
        // recorded.
        if (r.getObject("last_result_id") != null) {
            res.setLastResultInfo(
                    "any",
                    r.getLong("last_result_id"), // value
                    r.getTimestamp("last_result_date")); // valueDate
        }

        if (r.getObject("last_result_id_excluding_cancelled") != null) {
            res.setLastResultInfo(
                    "anyButCancelled",
                    r.getLong("last_result_id_excluding_cancelled"), // value
                    r.getTimestamp("last_result_excluding_cancelled_date")); // valueDate
        }

        // State is passed as null because the queries select only the task id, not its state.
        res.setActiveTask(
                r.getObject("active_task_id") == null ? null : r.getLong("active_task_id"),
                null // state
        );


        return res;
    }
}
