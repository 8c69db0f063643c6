/*
 * Builds one Service from a result-set row. It reads only columns prefixed with "service$", so a
 * query can join other tables without column-name clashes.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceMapper implements ResultSetMapper<Service> {

    @SuppressWarnings("unused")
    private static final Logger LOG = LoggerFactory.getLogger(ServiceMapper.class);

    @Override
    public Service map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        ServiceBuilder serviceBuilder = new ServiceBuilder();

        // For a SQL NULL id, getInt returns 0, so a missing id cannot be told apart from zero.
        serviceBuilder.setId(r.getInt("service$id"));
        serviceBuilder.setApi(r.getString("service$api"));
        serviceBuilder.setApiVersion(r.getString("service$api_version"));
        serviceBuilder.setUrl(r.getString("service$url"));
        serviceBuilder.setUrn(r.getString("service$urn"));

        // The server gets only its id from service$server_id; no other server column is read here.
        serviceBuilder.setServer(new ServerBuilder().setId(r.getInt("service$server_id")).create());

        return serviceBuilder.create();
    }
}
