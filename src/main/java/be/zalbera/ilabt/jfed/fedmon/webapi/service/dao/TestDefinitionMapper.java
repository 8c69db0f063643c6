/*
 * Builds a TestDefinition from one row. Scalar columns are copied, parameters are parsed from a
 * JSON text column, and the server and user parameters are appended when the row's flags ask for
 * them. A single static Jackson ObjectMapper serves every row.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionParameter;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class TestDefinitionMapper implements ResultSetMapper<TestDefinition> {
    /**
     * Jackson's ObjectMapper can be shared for concurrent reads once configured, so one instance
     * serves all map calls.
     */
    private static final ObjectMapper mapper = Jackson.newObjectMapper();

    @Override
    public TestDefinition map(int index, ResultSet r, StatementContext ctx) throws SQLException {

        final String tdName = r.getString("id");

        // max_test_duration_ms goes through getObject so that SQL NULL stays null instead of
        // becoming 0.
        TestDefinitionBuilder td = new TestDefinitionBuilder()
                .setId(tdName)
                .setType(r.getString("test_type"))
                .setMaxTestDurationMs(r.getObject("max_test_duration_ms")==null ? null : r.getLong("max_test_duration_ms"));

        td.setGeniDatastoreMetric(r.getString("geni_datastore_metric"));
        td.setGeniDatastoreDescription(r.getString("geni_datastore_description"));
        td.setGeniDatastoreUnits(r.getString("geni_datastore_units"));

        List<TestDefinitionParameter> paramConstraints;

        String parameterDefinitionJsonText = r.getString("parameter_definition_json_text");
        if (parameterDefinitionJsonText != null) {
            try {
                // The text must be a JSON array of parameter objects. It is copied into an
                // ArrayList so the server and user parameters can be appended below.
                Collection<TestDefinitionParameter> paramCollection = mapper.readValue(parameterDefinitionJsonText,mapper.getTypeFactory().constructCollectionType(List.class, TestDefinitionParameter.class));
                paramConstraints = new ArrayList<>(paramCollection);
            } catch (IOException e) {
                // Malformed JSON fails the whole row mapping with an unchecked exception that
                // wraps Jackson's error.
                throw new RuntimeException("Failed to convert JSON in DB to Map<String, String>", e);
            }
        } else {
            // A NULL column means no stored parameters, leaving an empty mutable list for the
            // appends below.
            paramConstraints = new ArrayList<>();
        }

        // Both flags default to false. The final order is the stored parameters, then the server
        // parameter, then the user parameter.
        if (DaoCommon.rowBoolean(r, "has_server_parameter",false))
            paramConstraints.add(TestDefinition.getServerTestDefinitionParameter());
        if (DaoCommon.rowBoolean(r, "has_user_parameter",false))
            paramConstraints.add(TestDefinition.getUserTestDefinitionParameter());

        // An empty result is replaced by the immutable Collections.emptyList(), while a non-empty
        // one is passed on as the ArrayList.
        if (paramConstraints.isEmpty())
            td.setParameters(Collections.emptyList());
        else
            td.setParameters(paramConstraints);

        return td.create();
    }
}
