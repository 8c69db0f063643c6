/*
 * Reads and writes test definitions: TestDefinitionMapper builds the objects from the selected
 * columns, and @BindBean fills the writers from the bean's getters. The parameter definition lives
 * in a jsonb column. It is read back as text under the alias parameter_definition_json_text and
 * written by casting the :parameterDefinitionJson string to jsonb.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(TestDefinitionMapper.class)
public interface TestDefinitionDao {
    String COLUMNS = "id, test_type, max_test_duration_ms, geni_datastore_metric, geni_datastore_description, geni_datastore_units, "
            + "CAST(parameter_definition AS text) AS parameter_definition_json_text, has_server_parameter, has_user_parameter";

    @SqlQuery("SELECT " + COLUMNS + " FROM testdefinition ORDER BY id")
    List<TestDefinition> findAll();

    @SqlQuery("SELECT " + COLUMNS + " FROM testdefinition WHERE id = :id")
    TestDefinition findById(@Bind("id") String id);

    /**
     * The bean property type fills the test_type column; the ID comes from the bean, so insert
     * needs it set.
     */
    @SqlUpdate("INSERT INTO testdefinition (id, test_type, max_test_duration_ms, geni_datastore_metric, geni_datastore_description, "
            + "geni_datastore_units, parameter_definition, has_server_parameter, has_user_parameter) VALUES (:id, :type, :maxTestDurationMs, "
            + ":geniDatastoreMetric, :geniDatastoreDescription, :geniDatastoreUnits, CAST(:parameterDefinitionJson AS jsonb), "
            + ":hasServerParameter, :hasUserParameter)")
    void insert(@BindBean TestDefinition testDefinition);

    /**
     * Returns the rows changed, which is 0 for an unknown ID; every column but id is overwritten.
     */
    @SqlUpdate("UPDATE testdefinition SET test_type=:type, max_test_duration_ms=:maxTestDurationMs, geni_datastore_metric=:geniDatastoreMetric, "
            + "geni_datastore_description=:geniDatastoreDescription, geni_datastore_units=:geniDatastoreUnits, "
            + "parameter_definition=CAST(:parameterDefinitionJson AS jsonb), has_server_parameter=:hasServerParameter, "
            + "has_user_parameter=:hasUserParameter WHERE id=:id")
    int update(@BindBean TestDefinition testDefinition);
}
