/*
 * Builds a Frequency from one row's id, description and cron columns through FrequencyBuilder.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FrequencyBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class FrequencyMapper implements ResultSetMapper<Frequency> {
    @Override
    public Frequency map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        return  new FrequencyBuilder()
                .setId(r.getInt("id"))
                .setDescription(r.getString("description"))
                .setCron(r.getString("cron")).create();
    }
}
