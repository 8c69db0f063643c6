/*
 * Inserts, finds and updates rows of the service table through JDBI SQL objects; @BindBean fills
 * each :name from the matching getter of the Service, and ServiceMapper turns the prefixed SELECT
 * columns back into a Service. The three update variants differ only in how they treat server_id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RegisterMapper({ServiceMapper.class})
public abstract class ServiceDao implements GetHandle {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceDao.class);

    // This runs as a query, not an update, so RETURNING id hands back the key the database
    // generated for DEFAULT; any id set on the service is not used.
    @SqlQuery("INSERT INTO service (id, server_id, api, api_version, url, urn) VALUES (DEFAULT,:serverId, :api, :apiVersion, :url, :urn) RETURNING id")
    abstract public Integer insert(@BindBean Service service);

    // Uses the id already set on the service instead of a generated one, and returns that id.
    @SqlQuery("INSERT INTO service (id, server_id, api, api_version, url, urn) VALUES (:id,:serverId, :api, :apiVersion, :url, :urn) RETURNING id")
    abstract public Integer insertWithForcedId(@BindBean Service service);

    // The aliases use the service$ prefix that ServiceMapper reads; when no row matches, the
    // result is null.
    @SqlQuery("SELECT s.id AS service$id,\n" +
            "       s.server_id AS service$server_id,\n" +
            "       s.api AS service$api,\n" +
            "       s.api_version AS service$api_version,\n" +
            "       s.urn AS service$urn,\n" +
            "       s.url AS service$url\n" +
            " FROM service s\n" +
            " WHERE s.id = :id")
    abstract public Service findById(@Bind("id") Integer id);







    // Returns the number of rows changed, which is 0 for an unknown id.
    @SqlUpdate("UPDATE service \n"
            + "SET api=:api,\n"
            + "    api_version=:apiVersion,\n"
            + "    url=:url,\n"
            + "    urn=:urn\n"
            + "WHERE id=:id")
    abstract public int updateIgnoreServer(@BindBean Service service);    //ignores server_id field

    // Returns 0 when the id belongs to another server, so callers can tell a cross-server edit
    // apart from a success of 1.
    @SqlUpdate("UPDATE service \n"
            + "SET api=:api,\n"
            + "    api_version=:apiVersion,\n"
            + "    url=:url,\n"
            + "    urn=:urn\n"
            + "WHERE id=:id AND server_id=:serverId")
    abstract public int updateIfSameServer(@BindBean Service service);

    // Also moves the service to serverId; it returns the number of rows changed, which is 0 for an
    // unknown id.
    @SqlUpdate("UPDATE service \n"
            + "SET api=:api,\n"
            + "    api_version=:apiVersion,\n"
            + "    url=:url,\n"
            + "    urn=:urn,"
            + "    server_id=:serverId\n"
            + "WHERE id=:id")
    abstract public int updateIncludingServer(@BindBean Service service);
}
