/*
 * Stores per-experiment debug data as one JSON document in experiment_debug_data, keyed by
 * experiment id. JDBI implements the abstract SQL methods. The concrete overloads take an
 * ExperimentDD or its builder, serialize it with a shared Jackson mapper, and pass the object's
 * own id and the JSON to the raw insert or update. Reads go through ExperimentDDMapper, which
 * parses the JSON back.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.restapi.debugdata.ExperimentDD;
import be.zalbera.ilabt.jfed.restapi.debugdata.ExperimentDDBuilder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(ExperimentDDMapper.class)
public abstract class DebugDataDao {
  /**
   * One static mapper serves all instances and is configured once in the static block before any
   * use.
   */
  private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

  static {
    MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  @SqlQuery("SELECT experiment_id,json " +
          " FROM experiment_debug_data" +
          " WHERE experiment_id=:id")
  public abstract ExperimentDDBuilder getExperimentDD(@NotNull @Bind("id") Long id);


  /**
   * Returns the affected row count, so 0 means no debug data row exists for that id.
   */
  @SqlUpdate("UPDATE experiment_debug_data SET json=:json "
          + " WHERE experiment_id=:id")
  public abstract int update(
          @NotNull @Bind("id") Long id,
          @NotNull @Bind("json") String json
  );

  @SqlUpdate("INSERT INTO experiment_debug_data (experiment_id,json)" +
          "VALUES (:id,:json)")
  public abstract int insert(
          @NotNull @Bind("id") Long id,
          @NotNull @Bind("json") String json
  );

  /**
   * The builder is turned into an ExperimentDD first, so both input forms share one serialization
   * path.
   */
  public int insert(@NotNull ExperimentDDBuilder experimentDDBuilder) {
    return insert(experimentDDBuilder.create());
  }

  /**
   * The stored key is experimentDD.getId(), the same id the mapper later checks against the JSON.
   * A serialization failure becomes an unchecked RuntimeException, and the assert runs only when
   * assertions are enabled.
   */
  public int insert(@NotNull ExperimentDD experimentDD) {
    assert experimentDD != null;
    String json;
    try {
      json = MAPPER.writeValueAsString(experimentDD);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Failed to convert ExperimentDD to JSON", e);
    }
    return insert(
            experimentDD.getId(),
            json
    );
  }


  public int update(@NotNull ExperimentDDBuilder experimentDDBuilder) {
    return update(experimentDDBuilder.create());
  }

  public int update(@NotNull ExperimentDD experimentDD) {
    assert experimentDD != null;
    String json;
    try {
      json = MAPPER.writeValueAsString(experimentDD);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Failed to convert ExperimentDD to JSON", e);
    }
    return update(
            experimentDD.getId(),
            json
    );
  }


}
