/*
 * Reads and writes server rows, turning them into Server objects through the registered
 * ServerMapper. The finders select COLUMNS, and the two that list services add one more column
 * built from the service table. The writers bind Server getters by name through @BindBean, so each
 * placeholder, such as :scsIdsCsv or :locationEncodedAsString, needs a getter of that name on
 * Server.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/** Servers; scs and user_auth are comma separated service IDs, flags comma separated, coordinates a JSON {@code Location}. */
@RegisterMapper(ServerMapper.class)
public interface ServerDao {
    /**
     * Every alias carries the server$ prefix, which the service_ids column below repeats; new
     * aliases should keep that form.
     */
    String COLUMNS = "s.id AS server$id, s.base_url AS server$base_url, s.name AS server$name, "
            + "s.allowed_certificate_alias AS server$allowed_certificate_alias, s.certificate_chain AS server$certificate_chain, "
            + "s.server_type AS server$server_type, s.urn_tld AS server$urn_tld, s.scs AS server$scs, s.user_auth AS server$user_auth, "
            + "s.default_scs AS server$default_scs, s.default_user_auth AS server$default_user_auth, s.default_am AS server$default_am, "
            + "s.flags AS server$flags, s.coordinates AS server$coordinates, s.default_urn AS server$default_urn, s.testbed_id AS server$testbed_id";

    @SqlQuery("SELECT " + COLUMNS + " FROM server s WHERE s.id = :id")
    Server findById(@Bind("id") Integer id);

    /**
     * server$service_ids lists the IDs of the server's services, joined by commas in ID order, for
     * example "4,7". A server without services gets NULL, because string_agg over no rows is NULL.
     * findById leaves this column out.
     */
    @SqlQuery("SELECT " + COLUMNS + ", (SELECT string_agg(CAST(v.id AS text), ',' ORDER BY v.id) FROM service v WHERE v.server_id = s.id) AS server$service_ids "
            + "FROM server s WHERE s.id = :id")
    Server findWithServicesById(@Bind("id") Integer id);

    @SqlQuery("SELECT " + COLUMNS + ", (SELECT string_agg(CAST(v.id AS text), ',' ORDER BY v.id) FROM service v WHERE v.server_id = s.id) AS server$service_ids "
            + "FROM server s WHERE s.testbed_id = :testbedId ORDER BY s.id")
    List<Server> findByTestbedId(@Bind("testbedId") String testbedId);

    @SqlQuery("INSERT INTO server (base_url, name, allowed_certificate_alias, certificate_chain, server_type, urn_tld, scs, user_auth, "
            + "default_scs, default_user_auth, default_am, flags, coordinates, default_urn, testbed_id) VALUES (:baseUrl, :name, "
            + ":allowedCertificateAlias, :certificateChain, :serverType, :urnTld, :scsIdsCsv, :userAuthIdsCsv, :defaultScsId, "
            + ":defaultUserAuthId, :defaultAMServiceId, :flagsAsString, :locationEncodedAsString, :defaultComponentManagerUrn, :testbedId) RETURNING id")
    Integer insert(@BindBean Server server);

    /**
     * Returns the rows changed, which is 0 for an unknown ID.
     */
    @SqlUpdate("UPDATE server SET base_url=:baseUrl, name=:name, allowed_certificate_alias=:allowedCertificateAlias, certificate_chain=:certificateChain, "
            + "server_type=:serverType, urn_tld=:urnTld, scs=:scsIdsCsv, user_auth=:userAuthIdsCsv, default_scs=:defaultScsId, "
            + "default_user_auth=:defaultUserAuthId, default_am=:defaultAMServiceId, flags=:flagsAsString, coordinates=:locationEncodedAsString, "
            + "default_urn=:defaultComponentManagerUrn, testbed_id=:testbedId WHERE id=:id")
    int update(@BindBean Server server);

    @SqlUpdate("DELETE FROM server WHERE id = :id")
    int delete(@Bind("id") Integer id);
}
