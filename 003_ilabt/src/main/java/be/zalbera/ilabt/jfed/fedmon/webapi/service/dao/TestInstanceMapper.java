/*
 * Turns one JDBC row into a TestInstance by filling a TestInstanceBuilder column by column and
 * calling create() at the end. A nested frequency is built only when frequency_id is non-null. The
 * parameter_values JSON text is decoded into a map. The user and server parameter columns are
 * attached only when they hold a value.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FrequencyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class TestInstanceMapper implements ResultSetMapper<TestInstance> {

    /**
     * One static Jackson mapper is reused for every row instead of being built on each call.
     */
    private static final ObjectMapper mapper = Jackson.newObjectMapper();
    /**
     * The anonymous subclass captures the generic HashMap<String,Object> type, so readValue
     * returns that map type instead of a raw one.
     */
    private static final TypeReference<HashMap<String,Object>> typeRef = new TypeReference<HashMap<String,Object>>() {};

    @Override
    public TestInstance map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        int tiId = r.getInt("id");
        // getInt returns 0 for SQL NULL, so getObject is checked first to keep "no frequency"
        // distinct from id 0.
        Integer frequencyId = r.getObject("frequency_id") == null ? null : r.getInt("frequency_id");

        TestInstanceBuilder ti = new TestInstanceBuilder()
                .setId(tiId)
                .setName(r.getString("name"))
                .setTestDefinition(r.getString("testdefinition_id"))
                .setTestVersion(r.getString("test_version_name"))
                .setEnabled(r.getBoolean("enabled"))
                .setSelfTestImmune(r.getBoolean("selftest_immune"))
                .setFrequency((frequencyId == null) ? null // no frequency
                        : new FrequencyBuilder()
                        .setId(frequencyId)
                        .setDescription(r.getString("frequency$description"))
                        .setCron(r.getString("frequency$cron"))
                        .create()
                );

        String parameterValuesJsonString = r.getString("parameter_values");
        if (parameterValuesJsonString != null) {
            try {
                // JSON object keys become map keys with untyped values, e.g. {"a":1,"b":"x"} gives
                // {a=1, b=x}.
                HashMap<String,Object> parameters = mapper.readValue(parameterValuesJsonString, typeRef);
                ti.setParametersExceptServerAndUser(parameters);
            } catch (IOException e) {
                // map() may only throw SQLException, so a parse failure is wrapped in an unchecked
                // exception.
                throw new RuntimeException("Failed to convert JSON in DB to Map<String, String>", e);
            }
        }

        String userParameterValue = r.getString("user_parameter_value");
        if (userParameterValue != null) {
            ti.setUserParameter(userParameterValue, userParameterValue, null);
        }

        // When rowInteger yields null, no server parameter is set on the builder.
        Integer serverParameterValue = DaoCommon.rowInteger(r, "server_parameter_value");
        if (serverParameterValue != null) {
            ti.setServerParameter(serverParameterValue, null);
        }

        return ti.create();
    }
}
