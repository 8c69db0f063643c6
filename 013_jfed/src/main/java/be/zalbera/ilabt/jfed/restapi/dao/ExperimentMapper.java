/*
 * Converts one experiment result row into an Experiment through ExperimentBuilder, parsing the
 * URN, URL and enum columns on the way. A URN or URL that fails to parse is rethrown as an
 * SQLException with the cause attached, so bad stored data shows up as the same exception type as
 * other database failures. Null columns become null fields, except shared_with, which becomes an
 * empty list.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.restapi.json.ExperimentBuilder;
import be.zalbera.ilabt.jfed.util.GeniUrn;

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
    @Override
    public Experiment map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        ExperimentBuilder res = new ExperimentBuilder();
        // getLong yields 0 for a SQL NULL.
        res.setId(r.getLong("id"));
        res.setCreated(r.getTimestamp("created"));
        res.setExpire(r.getTimestamp("expire"));
        res.setRequestRspec(r.getString("request_rspec"));
        res.setManifestRspec(r.getString("manifest_rspec"));
        res.setSpeaksForCredential(r.getString("speaks_for_credential"));
        try {
            // The raw string is passed on as it is, because the builder's setter parses the URN,
            // which is why its parse exception is caught here.
            res.setSpeakingFor(r.getString("speaking_for"));
        } catch (GeniUrn.GeniUrnParseException e){
                throw new SQLException("Malformed speaking_for URN stored in DB", e);
        }
        res.setProject(r.getString("project"));
        res.setSliceName(r.getString("slice_name"));

        try {
            String sliceUrnString=r.getString("slice_urn");
            res.setSliceUrn(sliceUrnString == null ? null : new GeniUrn(sliceUrnString));
        } catch (GeniUrn.GeniUrnParseException e){
            throw new SQLException("Malformed slice URN stored in DB", e);
        }

        try {
            String amUrl=r.getString("am_url");
            res.setAm(amUrl == null ? null : new URL(amUrl));
        } catch (MalformedURLException e){
            throw new SQLException("Malformed URL stored in DB", e);
        }

        // This is the alias from ExperimentDao's SELECT: an empty array arrives as an empty
        // string, and a NULL array arrives as null.
        String sharedWithSpaceSepValues = r.getString("shared_with_ssv");
        if (sharedWithSpaceSepValues!=null) {
            try {
                List<GeniUrn> sharedWith = new ArrayList<>();
                for (String sw : Arrays.asList(sharedWithSpaceSepValues.split(" "))) {
                    // Splitting can produce blank tokens, so they are skipped. An empty string
                    // splits to one empty token, and "a  b" gives a, an empty token and b, so only
                    // two URNs are added.
                    if (sw.isEmpty())
                        continue;
                    sharedWith.add(new GeniUrn(sw));
                }
                res.setSharedWith(sharedWith);
            } catch (GeniUrn.GeniUrnParseException e) {
                throw new SQLException("Malformed shared_with URN stored in DB", e);
            }
        } else
            res.setSharedWith(Collections.emptyList());

        try {
            String ownerString = r.getString("owner");
            res.setOwner(ownerString == null ? null : new GeniUrn(ownerString));
        } catch (GeniUrn.GeniUrnParseException e){
            throw new SQLException("Malformed owner URN stored in DB", e);
        }
        String statusString = r.getString("status");
        // valueOf needs the exact constant name and throws IllegalArgumentException otherwise, and
        // that exception is not wrapped like the URN errors.
        res.setStatus(statusString==null ? null : Experiment.Status.valueOf(statusString));
        return res.create();
    }
}
