/*
 * Reads and writes rows of the serverglimpse table, where advertisement, health and maintenance
 * data are stored as jsonb and reputation as a plain column. Reads select the jsonb columns cast
 * to text and hand each row to ServerGlimpseMapper, which parses them back into a
 * ServerGlimpseBuilder. Writes go the other way: the shared Jackson mapper turns the value objects
 * into JSON strings, and the SQL casts those strings to jsonb. Upserts build their SQL at run time
 * so that only the columns the caller flags are inserted or overwritten.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Update;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registering the mapper lets the abstract query methods return ServerGlimpseBuilder values, and
 * the GetHandle mixin supplies the handle that the hand-built upsert statements run on.
 */
@RegisterMapper({ServerGlimpseMapper.class})
public abstract class ServerGlimpseDao implements GetHandle {
    private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpseDao.class);


    // Returns one builder per row in no defined order, since there is no ORDER BY; the casts and
    // aliases must match the column names ServerGlimpseMapper reads.
    @SqlQuery("SELECT server_id, "
            + "        CAST(advertisement_info AS text) AS advertisement_info_json_text, "
            + "        CAST(health_info AS text) AS health_info_json_text, "
            + "        CAST(maintenance AS text) AS maintenance_json_text, "
            + "        reputation   "
            + "FROM serverglimpse")
    abstract public Collection<ServerGlimpseBuilder> findAllServerGlimpses();

    // A single-object query like this yields null when no row has the given server id.
    @SqlQuery("SELECT server_id, "
            + "        CAST(advertisement_info AS text) AS advertisement_info_json_text, "
            + "        CAST(health_info AS text) AS health_info_json_text,  "
            + "        CAST(maintenance AS text) AS maintenance_json_text, "
            + "        reputation   "
            + "FROM serverglimpse "
            + " WHERE server_id = :serverId")
    abstract public ServerGlimpseBuilder getServerGlimpse(@Bind("serverId") Integer serverId);

    // Deleting an id that has no row is not an error; the statement just affects zero rows.
    @SqlUpdate("DELETE FROM serverglimpse WHERE server_id = :serverId")
    abstract public void deleteByServerId(@Bind("serverId") Integer serverId);



    // Serializes one MaintenanceInfo as a JSON object so the SQL below can append it to the stored
    // array.
    public void addMaintenance(@Nonnull Integer serverId, @Nonnull MaintenanceInfo maintenanceInfo) {
        addMaintenanceFromJsonString(serverId, maintenanceToJson(maintenanceInfo));
    }
    // Serializes the whole list as one JSON array that overwrites whatever is stored, so an empty
    // list stores [].
    public void replaceMaintenances(@Nonnull Integer serverId, @Nonnull List<MaintenanceInfo> maintenanceInfos) {
        replaceMaintenancesFromJsonString(serverId, maintenanceToJson(maintenanceInfos));
    }

    // COALESCE turns a NULL column into an empty array first, so jsonb || appends the new object
    // as one element: NULL plus {b} gives [{b}], and [a] plus {b} gives [a,{b}]. No row is created
    // when the server id has none.
    @SqlUpdate("UPDATE serverglimpse SET maintenance = COALESCE(maintenance, CAST('[]' AS jsonb)) || CAST(:maintenance AS jsonb) WHERE server_id=:serverId")
    abstract void addMaintenanceFromJsonString(@Bind("serverId") Integer serverId, @Bind("maintenance") String maintenance);

    // A null JSON string makes the cast NULL, which clears the column.
    @SqlUpdate("UPDATE serverglimpse SET maintenance = CAST(:maintenances AS jsonb) WHERE server_id=:serverId")
    abstract void replaceMaintenancesFromJsonString(@Bind("serverId") Integer serverId, @Bind("maintenances") String maintenances);


    // Delegates to the INSERT ... ON CONFLICT variant.
    @SuppressWarnings("JpaQueryApiInspection")
    public void upsert(ServerGlimpse serverGlimpse, boolean updateAdvertisement, boolean updateHealth, boolean updateReputation, boolean updateMaintenance) {
        // Forwards all four flags unchanged, so callers get the ON CONFLICT behaviour described
        // below.
        upsertPostPostgres95(serverGlimpse, updateAdvertisement, updateHealth, updateReputation, updateMaintenance);
    }

    @Transaction
    public void upsertPostPostgres95(ServerGlimpse serverGlimpse, boolean updateAdvertisement, boolean updateHealth, boolean updateReputation, boolean updateMaintenance) {
        // With no column chosen, the DO UPDATE SET clause would be empty, so the call returns
        // without touching the database.
        if(! updateAdvertisement && ! updateHealth && ! updateMaintenance && ! updateReputation)
            return;
        // Each comma flag is true only when its column is chosen and some later column is chosen
        // too, so separators fall only between chosen names. Example: with advertisement and
        // reputation only, has1stComma is true and the other two are false, giving (server_id,
        // advertisement_info, reputation).
        final boolean has1stComma = (updateAdvertisement && (updateHealth || updateMaintenance || updateReputation));
        final boolean has2ndComma = (updateHealth && (updateMaintenance || updateReputation));
        final boolean has3rdComma = (updateMaintenance && updateReputation);

        String upsertString = "INSERT INTO serverglimpse (server_id, "; //if anything else is added after column list for ON CONFLICT DO UPDATE, they also need to be added to values list!
        if(updateAdvertisement)
            upsertString += "advertisement_info";
        if(has1stComma)
            upsertString += ", ";
        if(updateHealth)
            upsertString += "health_info";
        if(has2ndComma)
            upsertString += ", ";
        if(updateMaintenance)
            upsertString += "maintenance";
        if(has3rdComma)
            upsertString += ", ";
        if(updateReputation)
            upsertString += "reputation";
        upsertString += ")";
        // The value list repeats the flag pattern of the column list, so the nth value lands in
        // the nth column; in the example above it becomes (#serverId, CAST(#advertisementInfoJson
        // AS jsonb), #reputation).
        upsertString += " VALUES (#serverId,\n";
        if(updateAdvertisement)
            upsertString += "  CAST(#advertisementInfoJson AS jsonb)";
        if(has1stComma)
            upsertString += ",\n";
        if(updateHealth)
            upsertString += "  CAST(#healthInfoJson AS jsonb)";
        if(has2ndComma)
            upsertString += ",\n";
        if(updateMaintenance)
            upsertString += "  CAST(#maintenance AS jsonb)";
        if(has3rdComma)
            upsertString += ",\n";
        if(updateReputation)
            upsertString += "  #reputation";
        upsertString += ")\n";
        // EXCLUDED holds the row that failed to insert, so an existing row has only the chosen
        // columns overwritten and keeps the others, while a new row gets the column defaults in
        // the unchosen ones.
        upsertString += "   ON CONFLICT (server_id) DO UPDATE SET ";
        if(updateAdvertisement)
            upsertString += "advertisement_info=EXCLUDED.advertisement_info";
        if(has1stComma)
            upsertString += ",";
        if(updateHealth)
            upsertString += "health_info=EXCLUDED.health_info";
        if(has2ndComma)
            upsertString += ",";
        if(updateMaintenance)
            upsertString += "maintenance=EXCLUDED.maintenance";
        if(has3rdComma)
            upsertString += ",";
        if(updateReputation)
            upsertString += "reputation=EXCLUDED.reputation";

        Handle h = getHandle();
        Update upsert = h.createStatement(upsertString);
        upsert.setStatementRewriter(new HashPrefixStatementRewriter());   //  '#' prefix for argument names
        // All five values are bound whatever the flags are. A null object turns into a null JSON
        // string, so a chosen column whose value is null is stored as SQL NULL.
        upsert = upsert.bind("serverId", serverGlimpse.getServer().getId());
        upsert = upsert.bind("advertisementInfoJson", advertisementInfoToJson(serverGlimpse.getAdvertisementInfo()));
        upsert = upsert.bind("healthInfoJson", healthInfoToJson(serverGlimpse.getHealthInfo()));
        upsert = upsert.bind("maintenance", maintenanceToJson(serverGlimpse.getMaintenance()));
        upsert = upsert.bind("reputation", serverGlimpse.getReputation());
        // An insert and a conflict update each count one row; any other count throws, and the
        // exception makes @Transaction roll the statement back.
        int rows = upsert.execute();
        if(rows != 1)
            throw new WebApplicationException("upsert affected " + rows + " rows instead of the expected 1", Response.Status.INTERNAL_SERVER_ERROR);
    }

    // This two-step variant uses no ON CONFLICT: it tries an UPDATE of the chosen JSON columns and
    // inserts only when the update did not hit exactly one row. It handles only advertisement and
    // health, not maintenance or reputation.
    @Transaction
    public void upsertPrePostgres95(ServerGlimpse serverGlimpse, boolean updateAdvertisement, boolean updateHealth) {
        if(! updateAdvertisement && ! updateHealth)
            return;
        // updateBoth decides whether a comma goes between the two SET items; with only health
        // chosen, the SET clause holds just health_info.
        final boolean updateBoth = updateAdvertisement && updateHealth;

        // UPDATE, then INSERT if needed.  (Needs to be in a transaction)

        String updateString = "UPDATE serverglimpse SET \n";
        if(updateAdvertisement)
            updateString += " advertisement_info=CAST(#advertisementInfoJson AS jsonb)";
        if(updateBoth)
            updateString += ",\n";
        if(updateHealth)
            updateString += "    health_info=CAST(#healthInfoJson AS jsonb)\n";
        updateString += " WHERE server_id=#serverId";

        // The insert names no columns, so its three values fill the table's leading columns in
        // their declared order, and it always writes both JSON values even when only one flag is
        // set.
        String insertString = "INSERT INTO serverglimpse VALUES (#serverId,\n" +
                "                               CAST(#advertisementInfoJson AS jsonb),\n" +
                "                               CAST(#healthInfoJson AS jsonb))";

        Handle h = getHandle();

        Update update = h.createStatement(updateString);
        update.setStatementRewriter(new HashPrefixStatementRewriter());   //  '#' prefix for argument names
        update = update.bind("serverId", serverGlimpse.getServer().getId());
        update = update.bind("advertisementInfoJson", advertisementInfoToJson(serverGlimpse.getAdvertisementInfo()));
        update = update.bind("healthInfoJson", healthInfoToJson(serverGlimpse.getHealthInfo()));
        int rowsUpdated = update.execute();
        // Zero updated rows means the server has no glimpse yet, so the insert is tried; if the
        // insert does not add exactly one row, the exception reports both counts.
        if(rowsUpdated != 1) {
            Update insert = h.createStatement(insertString);
            insert.setStatementRewriter(new HashPrefixStatementRewriter());   //  '#' prefix for argument names
            insert = insert.bind("serverId", serverGlimpse.getServer().getId());
            insert = insert.bind("advertisementInfoJson", advertisementInfoToJson(serverGlimpse.getAdvertisementInfo()));
            insert = insert.bind("healthInfoJson", healthInfoToJson(serverGlimpse.getHealthInfo()));
            int rowsInserted = insert.execute();
            if(rowsInserted != 1)
                throw new WebApplicationException("upsert failed both update and insert: affected " + rowsUpdated + " rows on update and " + rowsInserted + " rows on insert instead of the expected 1", Response.Status.INTERNAL_SERVER_ERROR);
        }
    }


    // The shared static mapper starts from Dropwizard's defaults and is configured in the static
    // block before any method can use it; after that it is only read from, which Jackson permits
    // across threads.
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }
    // A null input gives null, which binds as SQL NULL; a serialization failure becomes an HTTP
    // 500.
    private String advertisementInfoToJson(ServerGlimpse.AdvertisementInfo advertisementInfo) {
        if(advertisementInfo == null)
            return null;

        try {
            return MAPPER.writer().writeValueAsString(advertisementInfo);
        } catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting ServerGlimpse.AdvertisementInfo to JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
    private String healthInfoToJson(ServerGlimpse.HealthInfo healthInfo) {
        if(healthInfo == null)
            return null;

        try {
            return MAPPER.writer().writeValueAsString(healthInfo);
        } catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting ServerGlimpse.HealthInfo to JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
    // Writes the whole list as a JSON array, the form that replaceMaintenances and upsert store.
    private String maintenanceToJson(List<MaintenanceInfo> maintenanceInfo) {
        if(maintenanceInfo == null)
            return null;

        try {
            return MAPPER.writer().writeValueAsString(maintenanceInfo);
        } catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting MaintenanceInfo to JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
    // Writes a single entry as a JSON object, the form the append in addMaintenanceFromJsonString
    // expects.
    private String maintenanceToJson(MaintenanceInfo maintenanceInfo) {
        if(maintenanceInfo == null)
            return null;

        try {
            return MAPPER.writer().writeValueAsString(maintenanceInfo);
        } catch (JsonProcessingException e) {
            throw new WebApplicationException("Error converting MaintenanceInfo to JSON", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }


    // Turns each id into a Result minimized to its id only; a null list gives null, and a null id
    // gives a null element.
    private static List<Result> idToResult(List<Long> resultIds) {
        if(resultIds == null)
            return null;
        return resultIds.stream().map(i -> idToResult(i)).collect(Collectors.toList());
    }
    private static Result idToResult(Long resultId) {
        if(resultId == null)
            return null;
        return new ResultBuilder().setId(resultId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }
    // Works like idToResult but for servers: each id becomes an id-only minimized Server, and
    // nulls pass through as null.
    private static List<Server> idToServer(List<Integer> serverIds) {
        if(serverIds == null)
            return null;
        return serverIds.stream().map(i -> idToServer(i)).collect(Collectors.toList());
    }
    private static Server idToServer(Integer serverId) {
        if(serverId == null)
            return null;
        return new ServerBuilder().setId(serverId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
    }
}
