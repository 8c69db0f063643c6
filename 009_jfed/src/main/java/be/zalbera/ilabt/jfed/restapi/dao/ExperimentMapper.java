/*
 * Turns one experiment row into an Experiment by copying each column into an ExperimentBuilder and
 * calling create. The URN columns, am_url and status are parsed into GeniUrn, URL and the Status
 * enum. Parse failures are rethrown as SQLException so that JDBI reports them as database errors.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.restapi.json.Experiment;
import be.zalbera.ilabt.jfed.restapi.json.ExperimentBuilder;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ExperimentMapper implements ResultSetMapper<Experiment> {
  @Override
  public Experiment map(int index, ResultSet r, StatementContext ctx) throws SQLException {
    ExperimentBuilder res = new ExperimentBuilder();
    res.setId(r.getLong("id"));
    res.setCreated(r.getTimestamp("created"));
    res.setExpire(r.getTimestamp("expire"));
    res.setRequestRspec(r.getString("request_rspec"));
    res.setManifestRspec(r.getString("manifest_rspec"));
    res.setSpeaksForCredential(r.getString("speaks_for_credential"));

    // setSpeakingFor parses the raw string itself, so its URN parse error is caught here in the
    // same way as for the URN columns below.
    try {
      res.setSpeakingFor(r.getString("speaking_for"));
    } catch (GeniUrn.GeniUrnParseException e) {
      throw new SQLException("Malformed speaking_for URN stored in DB", e);
    }

    res.setProject(r.getString("project"));
    res.setSliceName(r.getString("slice_name"));

    try {
      String sliceUrnString = r.getString("slice_urn");
      // A SQL NULL is kept as null rather than handed to the GeniUrn constructor.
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

    try {
      String ownerString = r.getString("owner");
      res.setOwner(ownerString == null ? null : new GeniUrn(ownerString));
    } catch (GeniUrn.GeniUrnParseException e) {
      throw new SQLException("Malformed owner URN stored in DB", e);
    }

    String statusString = r.getString("status");
    // valueOf needs the stored text to match an enum constant name exactly; any other value throws
    // IllegalArgumentException, which is not wrapped.
    res.setStatus(statusString == null ? null : Experiment.Status.valueOf(statusString));

    return res.create();
  }
}
