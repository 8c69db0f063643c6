/*
 * Turns one federation row into a FederationBuilder. The comma-separated columns are split into
 * lists, and each linked testbed becomes a Testbed holding only its id. A URISyntaxException
 * raised while building is rethrown unchecked, with the raw urls_csv text in the message, so it
 * surfaces through the JDBI call.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class FederationMapper implements ResultSetMapper<FederationBuilder> {

    @Override
    public FederationBuilder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        FederationBuilder federation = null;
        try {
            // The catch covers the whole builder chain. The error message reads urls_csv a second
            // time from the same row to show the stored value.
            federation = new FederationBuilder()
                    .setId(r.getString("id"))
                    .setDescription(r.getString("description"))
                    .setLongName(r.getString("long_name"))
                    .setNotes(r.getString("notes"))
                    .setUrlsFromStrings(DaoCommon.rowStringArray(r, "urls_csv"))
                    .setFederatedWith(r.getString("parent_federation_id"))
                    .setTestbeds(idToTestbed(DaoCommon.rowStringArray(r, "federation$testbed_ids")))
            ;
        } catch (URISyntaxException e) {
            throw new RuntimeException("Bad URI in DB: '" + r.getString("urls_csv") + "'", e);
        }

        return federation;
    }

    /**
     * A null list stays null rather than becoming empty. Each id goes through the single-id
     * overload, so a null element stays a null entry.
     */
    private static List<Testbed> idToTestbed(List<String> testbedIds) {
        if (testbedIds == null)
            return null;
        return testbedIds.stream()
                .map(FederationMapper::idToTestbed)
                .collect(Collectors.toList());
    }

    /**
     * MINIMAL_ID_ONLY gives a Testbed that carries nothing but the id, so the federation refers to
     * its testbeds without loading any testbed data.
     */
    private static Testbed idToTestbed(String testbedId) {
        if (testbedId == null)
            return null;
        return new TestbedBuilder()
                .setId(testbedId)
                .createMinimized(JsonLdObjectsMetaData.Minimization.MINIMAL_ID_ONLY);
    }


}
