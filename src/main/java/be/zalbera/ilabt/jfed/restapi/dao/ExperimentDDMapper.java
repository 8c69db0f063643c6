/*
 * Rebuilds an ExperimentDDBuilder from an experiment_debug_data row by parsing its json column
 * with Jackson, ignoring unknown JSON fields. It then checks that the id inside the JSON agrees
 * with the experiment_id column.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.restapi.debugdata.ExperimentDD;
import be.zalbera.ilabt.jfed.restapi.debugdata.ExperimentDDBuilder;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ExperimentDDMapper implements ResultSetMapper<ExperimentDDBuilder> {
  private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

  static {
    MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  @Override
  public ExperimentDDBuilder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
    long id = r.getLong("experiment_id");
    String json = r.getString("json");
    ExperimentDD experimentDD = null;
    try {
      experimentDD = MAPPER.readValue(json, ExperimentDD.class);
    } catch (IOException e) {
      throw new SQLException("Bad JSON in DB: " + json);
    }
    // The JSON must carry an id equal to the row key. A row with experiment_id 5 whose JSON has id
    // 7, or has no id at all, is rejected with SQLException rather than returned under the wrong
    // experiment.
    if (experimentDD.getId() == null) {
      throw new SQLException("ExperimentDD for " + id + " in  DB has no ID: " + json);
    }
    if (experimentDD.getId().longValue() != id) {
      throw new SQLException("ExperimentDD for " + id + " has other id (" + experimentDD.getId() + ") in JSON: " + json);
    }

    return new ExperimentDDBuilder(experimentDD);
  }
}
