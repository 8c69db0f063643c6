/*
 * Turns one experiment row into an Experiment through ExperimentBuilder. It reads the column
 * aliases that ExperimentDao's SELECTs produce. Stored text is parsed back into URNs, a URL, the
 * status enum and a status-details object. Failed URN, URL and JSON parses are rethrown as
 * SQLException with the column named and the cause attached.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.restapi.json.ExperimentBuilder;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ExperimentMapper implements ResultSetMapper<Experiment> {
    /**
     * Shared by all mappings and configured once at class load. Rejecting unknown properties means
     * stored status JSON with a field that StatusDetails lacks fails the row instead of being
     * dropped silently.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }

    @Override
    public Experiment map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        ExperimentBuilder res = new ExperimentBuilder();
        // getLong returns 0 for SQL NULL, and no NULL check is made here.
        res.setId(r.getLong("id"));
        res.setCreated(r.getTimestamp("created"));
        res.setExpire(r.getTimestamp("expire"));
        res.setRequestRspec(r.getString("request_rspec"));
        res.setManifestRspec(r.getString("manifest_rspec"));
        res.setSpeaksForCredential(r.getString("speaks_for_credential"));
        try {
            // The raw text is handed to the builder, which parses it itself, and that is why a URN
            // parse error can come from this call.
            res.setSpeakingFor(r.getString("speaking_for"));
        } catch (GeniUrn.GeniUrnParseException e) {
            throw new SQLException("Malformed speaking_for URN stored in DB", e);
        }
        res.setProject(r.getString("project"));
        res.setSliceName(r.getString("slice_name"));
        try {
            String sliceUrnString = r.getString("slice_urn");
            res.setSliceUrn(sliceUrnString == null ? null : new GeniUrn(sliceUrnString));
        } catch (GeniUrn.GeniUrnParseException e) {
            throw new SQLException("Malformed slice URN stored in DB", e);
        }
        try {
            String amUrl = r.getString("am_url");
            res.setAm(amUrl == null ? null : new URL(amUrl));
        } catch (MalformedURLException e) {
            throw new SQLException("Malformed URL stored in DB", e);
        }

        // Matches the array_to_string(..., ' ') alias in the DAO. Empty tokens are skipped, so an
        // empty array, which comes back as "", gives an empty list. A NULL array gives an empty
        // list rather than null.
        String sharedWithSpaceSepValues = r.getString("shared_with_ssv");
        if (sharedWithSpaceSepValues != null) {
            try {
                List<GeniUrn> sharedWith = new ArrayList<>();
                for (String sw: Arrays.asList(sharedWithSpaceSepValues.split(" "))) {
                    if (sw.isEmpty()) continue;
                    sharedWith.add(new GeniUrn(sw));
                }
                res.setSharedWith(sharedWith);
            } catch (GeniUrn.GeniUrnParseException e) {
                throw new SQLException("Malformed shared_with URN stored in DB", e);
            }
        } else  {
            res.setSharedWith(Collections.emptyList());
        }

        try {
            String ownerString = r.getString("owner");
            res.setOwner(ownerString == null ? null : new GeniUrn(ownerString));
        } catch (GeniUrn.GeniUrnParseException e) {
            throw new SQLException("Malformed owner URN stored in DB", e);
        }

        String statusString = r.getString("status");
        // valueOf needs the exact enum constant name. An unknown value throws
        // IllegalArgumentException, which is not wrapped like the other parse errors.
        res.setStatus(statusString == null ? null : Experiment.Status.valueOf(statusString));

        try {
            String statusDetailsJson = r.getString("status_details_text");
            // Both NULL and empty text give no status details, so the JSON parser is never given
            // empty input.
            if (statusDetailsJson == null || statusDetailsJson.isEmpty()) {
                res.setStatusDetails(null);
            } else {
                Experiment.StatusDetails statusDetails = MAPPER.readValue(statusDetailsJson, Experiment.StatusDetails.class);
                res.setStatusDetails(statusDetails);
            }
        } catch (IOException e) {
            throw new SQLException("Malformed status_details json stored in DB", e);
        }

        return res.create();
    }

}
