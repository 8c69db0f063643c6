/*
 * Turns one database row into a TestInstanceStatisticsBuilder for a JDBI query. Plain id and
 * timestamp columns are copied directly. Two text columns hold JSON, which is parsed into the
 * nested summation and statistics objects. The nullable id columns decide whether last-result and
 * active-task info is set at all. A JSON parse failure is rethrown as an SQLException that carries
 * the raw text, so the mapper keeps the interface's signature.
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
        final TestInstanceStatisticsBuilder res = new TestInstanceStatisticsBuilder();
        
        res.setTestInstanceId(r.getInt("id"));
        
        // A NULL column leaves summation null, and the setter is still called so the builder
        // explicitly holds null rather than an earlier value.
        String summationJson = r.getString("summation_text");
        TestInstanceStatistics.Summation summation = null;
        if (summationJson != null) {
            try {
                summation = new TestInstanceStatisticsBuilder.SummationBuilder(summationJson).create();
            } catch (IOException e) {
                // IOException cannot leave map, so it is wrapped; the message includes the stored
                // JSON so the bad row can be found.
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
        
        // The getObject check is needed because getLong returns 0 for SQL NULL, which could not be
        // told apart from a real id of 0.
        if (r.getObject("last_result_id") != null)
            res.setLastResultInfo("any",
                    r.getLong("last_result_id"),
                    r.getTimestamp("last_result_date"));
    
        // Stored under a second key, "anyButCancelled", so both the overall last result and the
        // last non-cancelled one can be present for the same row.
        if (r.getObject("last_result_id_excluding_cancelled") != null)
            res.setLastResultInfo("anyButCancelled",
                    r.getLong("last_result_id_excluding_cancelled"),
                    r.getTimestamp("last_result_excluding_cancelled_date"));
    
        // getLong is only reached for a non-NULL id; a NULL column passes null instead of 0.
        res.setActiveTask(
                (r.getObject("active_task_id") == null)?null: r.getLong("active_task_id"), null);
        
        return res;
    }
}
