/*
 * Builds a Task from one row using the column names that every TaskDao task query selects.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class TaskMapper implements ResultSetMapper<Task> {

    @Override
    public Task map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        // valueOf throws IllegalArgumentException for an enum label with no matching Task.State
        // constant; a null state stays null.
        final String state = r.getString("state");
        // result_id is checked with getObject first because getLong would turn SQL NULL into 0.
        return new TaskBuilder().setId(r.getLong("id"))
                .setTestInstance(r.getInt("testinstance_id"))
                .setStart(r.getTimestamp("start"))
                .setDeadline(r.getTimestamp("deadline"))
                .setStop(r.getTimestamp("stop"))
                .setLog(r.getString("log"))
                .setResult((r.getObject("result_id")==null)?null:r.getLong("result_id"), null)
                .setRunInfo(r.getString("run_info"))
                .setState((state == null) ? null : Task.State.valueOf(state))
                .create();
    }

}
