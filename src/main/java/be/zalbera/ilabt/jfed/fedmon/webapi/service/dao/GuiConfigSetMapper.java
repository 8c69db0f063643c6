/*
 * Turns one configset row into a GuiConfigSet. Each server-ID column becomes a list of ID-only
 * Server objects, each JSON text column is parsed with Dropwizard's ObjectMapper, and the
 * description and ID are copied as they are.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.LoginSite;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSetBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/** Maps a row of {@code GuiConfigSetDao.COLUMNS} (JSON columns as text, server ID arrays as CSV). */
public class GuiConfigSetMapper implements ResultSetMapper<GuiConfigSet> {
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

    /**
     * A null list stays null. Each ID is trimmed and parsed as an Integer, so a list of "3" and "
     * 7" gives servers 3 and 7; a non-numeric ID throws NumberFormatException.
     */
    static List<Server> servers(List<String> ids) {
        return ids == null ? null : ids.stream().map(id -> new ServerBuilder().setId(Integer.valueOf(id.trim()))
                .createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY)).collect(Collectors.toList());
    }

    /**
     * A null column gives null. Text that is not valid JSON for the type fails the whole row with
     * a RuntimeException that carries the text.
     */
    static <T> T json(String text, TypeReference<T> type) {
        try {
            return text == null ? null : MAPPER.readValue(text, type);
        } catch (IOException e) {
            throw new RuntimeException("Invalid JSON in configset: " + text, e);
        }
    }

    @Override
    public GuiConfigSet map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        final GuiConfigSetBuilder b = new GuiConfigSetBuilder()
                .setBindableServers(servers(DaoCommon.rowStringArray(r, "bindable_servers_id_csv")))
                .setHideServers(servers(DaoCommon.rowStringArray(r, "hide_servers_id_csv")))
                .setFlags(json(r.getString("flags_jsonstr"), new TypeReference<Map<String, Object>>() { }))
                .setGtsConfig(json(r.getString("gts_jsonstr"), new TypeReference<GtsConfig>() { }))
                .setTriggeredMessages(json(r.getString("triggered_messages_jsonstr"), new TypeReference<List<TriggeredMessage>>() { }))
                .setLoginSites(json(r.getString("login_sites_jsonstr"), new TypeReference<List<LoginSite>>() { }))
                .setDescription(r.getString("description"));
        b.setId(r.getString("id"));
        return b.create();
    }
}
