/*
 * Builds a Server from a row whose columns all carry the server$ prefix, resolving service
 * references, flags and location through DaoCommon helpers. The testbed is linked by id only. The
 * list of services is read only when the query includes the optional server$service_ids column, so
 * one mapper serves queries both with and without it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerMapper implements ResultSetMapper<Server> {
	private static final Logger LOG = LoggerFactory.getLogger(ServerMapper.class);

    @Override
    public Server map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        ServerBuilder builder = new ServerBuilder();
        // JDBC getInt gives 0 when the column is SQL NULL.
        builder.setId(r.getInt("server$id"));
        builder.setBaseUrl(r.getString("server$base_url"));
        builder.setName(r.getString("server$name"));
        builder.setAllowedCertificateAlias(r.getString("server$allowed_certificate_alias"));
        builder.setCertificateChain(r.getString("server$certificate_chain"));
        builder.setServerType(r.getString("server$server_type"));
        builder.setUrnTld(r.getString("server$urn_tld"));
        builder.setScs(DaoCommon.idsToService(r.getString("server$scs")));
        builder.setUserAuth(DaoCommon.idsToService(r.getString("server$user_auth")));

        builder.setDefaultScs(DaoCommon.rowService(r, "server$default_scs"));
        builder.setDefaultUserAuth(DaoCommon.rowService(r, "server$default_user_auth"));
        builder.setDefaultAMService(DaoCommon.rowService(r, "server$default_am"));

        builder.setFlags(DaoCommon.csvToStringArray(r.getString("server$flags")));
        builder.setLocation(DaoCommon.toLocation(r.getString("server$coordinates")));
        builder.setDefaultComponentManagerUrn(r.getString("server$default_urn"));

        final String testbedId = r.getString("server$testbed_id");
        // A NULL testbed id leaves the testbed unset rather than creating a Testbed without an id.
        if(testbedId != null)
            builder.setTestbed(new TestbedBuilder().setId(testbedId).create());

        // An absent column leaves services unset, and a present but empty list is also stored as
        // null, so callers see null in both cases.
        if(hasColumn(r, "server$service_ids")) {
            List<Service> services = DaoCommon.idsToService(r.getString("server$service_ids"));
            if (services == null || services.isEmpty())
                builder.setServices(null);
            else
                builder.setServices(services);
        }

        return builder.create();
    }
    /**
     * Scans the result metadata using JDBC's 1-based indexes and compares names exactly, so the
     * check is case-sensitive; a result with no columns returns false.
     */
    public static boolean hasColumn(ResultSet rs, String columnName) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int columns = rsmd.getColumnCount();
        for (int x = 1; x <= columns; x++) {
            if (columnName.equals(rsmd.getColumnName(x))) {
                return true;
            }
        }
        return false;
    }
}
