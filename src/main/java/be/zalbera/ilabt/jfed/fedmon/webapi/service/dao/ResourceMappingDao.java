/*
 * Links a resource to a resource class per config set, through rows of three keys. The readers
 * return these rows through ResourceMappingMapper: all of them, those of one resource, or those of
 * every resource on one server via a join on resource.server_id. insert and delete take the three
 * values from the bean's getters through @BindBean.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/** Which resource class a resource has within a GUI config set. */
@RegisterMapper(ResourceMappingDao.ResourceMappingMapper.class)
public interface ResourceMappingDao {
    @SqlQuery("SELECT resource_id, resourceclass_id, configset_id FROM resource_mapping ORDER BY resource_id")
    List<ResourceMapping> findAll();

    @SqlQuery("SELECT resource_id, resourceclass_id, configset_id FROM resource_mapping WHERE resource_id = :resourceId")
    List<ResourceMapping> findByResourceId(@Bind("resourceId") Integer resourceId);

    /**
     * Only mappings whose resource exists and belongs to the server are returned; unlike the other
     * two queries, this one sets no order.
     */
    @SqlQuery("SELECT m.resource_id, m.resourceclass_id, m.configset_id FROM resource_mapping m JOIN resource r ON r.id = m.resource_id "
            + "WHERE r.server_id = :serverId")
    List<ResourceMapping> findByServerId(@Bind("serverId") Integer serverId);

    @SqlUpdate("INSERT INTO resource_mapping (resource_id, resourceclass_id, configset_id) VALUES (:resourceId, :resourceClassId, :configSetId)")
    void insert(@BindBean ResourceMapping resourceMapping);

    /**
     * A row is removed only when all three values match; returns 0 when none does.
     */
    @SqlUpdate("DELETE FROM resource_mapping WHERE resource_id = :resourceId AND resourceclass_id = :resourceClassId AND configset_id = :configSetId")
    int delete(@BindBean ResourceMapping resourceMapping);

    class ResourceMappingMapper implements ResultSetMapper<ResourceMapping> {
        @Override
        public ResourceMapping map(int index, ResultSet r, StatementContext ctx) throws SQLException {
            // Columns are read by name, so every SELECT here must alias them exactly as
            // resource_id, resourceclass_id and configset_id.
            return new ResourceMapping(r.getInt("resource_id"), r.getString("resourceclass_id"), r.getString("configset_id"));
        }
    }
}
