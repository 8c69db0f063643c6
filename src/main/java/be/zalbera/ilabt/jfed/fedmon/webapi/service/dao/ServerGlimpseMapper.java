/*
 * Converts one row of the glimpse queries into a ServerGlimpseBuilder, parsing the three text-cast
 * jsonb columns back into value objects with a strict Jackson mapper. For the server, only its id
 * is loaded, so the builder holds a ServerBuilder that carries just that id. A parse failure in
 * any JSON column aborts the row with an HTTP 500 WebApplicationException.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGlimpseMapper implements ResultSetMapper<ServerGlimpseBuilder> {
    private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpseMapper.class);

    @Override
    public ServerGlimpseBuilder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        ServerGlimpseBuilder builder = new ServerGlimpseBuilder();

        ServerGlimpse.AdvertisementInfo advertisementInfo = advertisementInfoFromJson(r.getString("advertisement_info_json_text"));
        ServerGlimpse.HealthInfo healthInfo = healthInfoFromJson(r.getString("health_info_json_text"));
        builder.setAdvertisementInfo(advertisementInfo);
        builder.setHealthInfo(healthInfo);


        // JDBC getInt returns 0 for a SQL NULL, so a missing server_id would show up as id 0.
        builder.setServerBuilder(new ServerBuilder().setId(r.getInt("server_id") ));

        builder.setReputation(DaoCommon.rowInteger(r, "reputation"));
        builder.setMaintenance(maintenanceFromJson(r.getString("maintenance_json_text")));

        return builder;
    }




    /**
     * FAIL_ON_UNKNOWN_PROPERTIES makes reading throw when stored JSON holds a field the target
     * class does not know, instead of dropping it silently.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }
    /**
     * A null column yields null. JsonProcessingException is a subclass of IOException, so it has
     * to be caught first to get its own message.
     */
    public static ServerGlimpse.AdvertisementInfo advertisementInfoFromJson(String json) {
        if(json == null)
            return null;

        try {
            return MAPPER.readValue(json, ServerGlimpse.AdvertisementInfo.class);
        } catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting AdvertisementInfo from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            throw new WebApplicationException("IOException converting AdvertisementInfo from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
    private static ServerGlimpse.HealthInfo healthInfoFromJson(String json) {
        if(json == null)
            return null;

        try {
            return MAPPER.readValue(json, ServerGlimpse.HealthInfo.class);
        } catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting HealthInfo from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            throw new WebApplicationException("IOException converting HealthInfo from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
    private static List<MaintenanceInfo> maintenanceFromJson(String json) {
        if(json == null)
            return null;

        try {
            // The constructed collection type tells Jackson to build MaintenanceInfo elements;
            // reading with List.class alone would give plain maps.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, MaintenanceInfo.class));
        } catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting maintenance from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        } catch (IOException e) {
            throw new WebApplicationException("IOException converting maintenance from JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
