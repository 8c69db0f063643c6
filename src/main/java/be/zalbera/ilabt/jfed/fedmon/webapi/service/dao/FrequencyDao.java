/*
 * Reads the rows of the frequency table through FrequencyMapper.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(FrequencyMapper.class)
public interface FrequencyDao {
    @SqlQuery("SELECT id, description, cron FROM frequency ORDER BY id")
    List<Frequency> findAll();

    /**
     * Gives the mapped row, or null when no row has that ID.
     */
    @SqlQuery("SELECT id, description, cron FROM frequency WHERE id = :id")
    Frequency findById(@Bind("id") Integer id);
}
