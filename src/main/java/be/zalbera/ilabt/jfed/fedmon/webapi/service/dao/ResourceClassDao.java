/*
 * Stores each resource class as one jsonb document keyed by its ID. The abstract queries move the
 * JSON as text, and the public methods convert it with JsonColumns. Reads wrap the parsed
 * ResourceClass in a builder, and writes serialize a copy with the URI cleared, so the stored JSON
 * never holds a URI.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;

import java.util.List;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;

/** Resource classes (GUI toolbox entries), kept as JSON with their ID as column. */
public abstract class ResourceClassDao {
    @SqlQuery("SELECT CAST(data AS text) FROM resourceclass ORDER BY id")
    abstract List<String> findAllJson();

    @SqlQuery("SELECT CAST(data AS text) FROM resourceclass WHERE id = :id")
    abstract String findJsonById(@Bind("id") String id);

    @SqlUpdate("INSERT INTO resourceclass (id, data) VALUES (:id, CAST(:data AS jsonb))")
    abstract void insertRow(@Bind("id") String id, @Bind("data") String data);

    @SqlUpdate("UPDATE resourceclass SET data = CAST(:data AS jsonb) WHERE id = :id")
    abstract int updateRow(@Bind("id") String id, @Bind("data") String data);

    @SqlUpdate("DELETE FROM resourceclass WHERE id = :id")
    public abstract int delete(@Bind("id") String id);

    /**
     * A null string, which the single-row query gives for an unknown ID, becomes null rather than
     * an empty builder.
     */
    private static ResourceClassBuilder builder(String json) {
        return json == null ? null : new ResourceClassBuilder(JsonColumns.fromJson(json, ResourceClass.class));
    }

    public List<ResourceClassBuilder> findAll() {
        return findAllJson().stream().map(ResourceClassDao::builder).collect(Collectors.toList());
    }

    public ResourceClassBuilder findById(String id) {
        return builder(findJsonById(id));
    }

    public String insert(ResourceClass resourceClass) {
        // The ID goes both into the id column and, inside the JSON, into data; update keeps the
        // two in step by taking the key and the document from the same object.
        insertRow(resourceClass.getId(), JsonColumns.toJson(new ResourceClassBuilder(resourceClass).setUri(null).create()));
        return resourceClass.getId();
    }

    public int update(ResourceClass resourceClass) {
        return updateRow(resourceClass.getId(), JsonColumns.toJson(new ResourceClassBuilder(resourceClass).setUri(null).create()));
    }
}
