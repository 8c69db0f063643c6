/*
 * Stores each resource as one jsonb document, with its generated ID and its server ID also kept as
 * columns for lookup and filtering. Reads parse the JSON text into builders through JsonColumns,
 * and writes serialize a copy with the URI cleared.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;

import java.util.List;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;

/** Resources (kinds of nodes a server offers), kept as JSON with their ID and server ID as columns. */
public abstract class ResourceDao {
    @SqlQuery("SELECT CAST(data AS text) FROM resource ORDER BY id")
    abstract List<String> findAllJson();

    @SqlQuery("SELECT CAST(data AS text) FROM resource WHERE id = :id")
    abstract String findJsonById(@Bind("id") Integer id);

    @SqlQuery("SELECT CAST(data AS text) FROM resource WHERE server_id = :serverId ORDER BY id")
    abstract List<String> findJsonByServerId(@Bind("serverId") Integer serverId);

    /**
     * Declared as a query rather than an update because RETURNING id hands back the new key; the
     * placeholder '{}' fills data until insert writes the real document.
     */
    @SqlQuery("INSERT INTO resource (server_id, data) VALUES (:serverId, CAST('{}' AS jsonb)) RETURNING id")
    abstract Integer insertRow(@Bind("serverId") Integer serverId);

    @SqlUpdate("UPDATE resource SET server_id = :serverId, data = CAST(:data AS jsonb) WHERE id = :id")
    abstract int updateRow(@Bind("id") Integer id, @Bind("serverId") Integer serverId, @Bind("data") String data);

    @SqlUpdate("DELETE FROM resource WHERE id = :id")
    public abstract int delete(@Bind("id") Integer id);

    private static ResourceBuilder builder(String json) {
        return json == null ? null : new ResourceBuilder(JsonColumns.fromJson(json, Resource.class));
    }

    public List<ResourceBuilder> findAll() {
        return findAllJson().stream().map(ResourceDao::builder).collect(Collectors.toList());
    }

    public ResourceBuilder findById(Integer id) {
        return builder(findJsonById(id));
    }

    public List<ResourceBuilder> findByServerId(Integer serverId) {
        return findJsonByServerId(serverId).stream().map(ResourceDao::builder).collect(Collectors.toList());
    }

    /** Stores a new resource (its ID is ignored) and returns the new ID. */
    public Integer insert(Resource resource) {
        // Two steps are needed because the database generates the ID and that ID must also be
        // written inside the JSON: the row is created first, then rewritten with the ID set in the
        // document.
        final Integer id = insertRow(resource.getServerId());
        updateRow(id, resource.getServerId(), JsonColumns.toJson(new ResourceBuilder(resource).setId(id).setUri(null).create()));
        return id;
    }

    public int update(Resource resource) {
        // Returns the rows changed, which is 0 for an unknown ID; the server ID is overwritten
        // too, so this can move the resource to another server.
        return updateRow(resource.getId(), resource.getServerId(), JsonColumns.toJson(new ResourceBuilder(resource).setUri(null).create()));
    }
}
