/*
 * Converts one row from the testinstance queries into a TestInstance through TestInstanceBuilder.
 * It rebuilds the optional frequency from the frequency$-aliased columns and the parameters from
 * the jsonb text plus the separate user and server columns.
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
     * One Jackson mapper shared by all rows and threads; reading with an ObjectMapper that is
     * already configured is thread-safe.
     */
    private static final ObjectMapper mapper = Jackson.newObjectMapper();
    /**
     * The anonymous subclass keeps the generic type, so Jackson yields HashMap<String,Object>
     * rather than a raw map.
     */
    private static final TypeReference<HashMap<String,Object>> typeRef = new TypeReference<HashMap<String,Object>>() {};

    @Override
    public TestInstance map(int index, ResultSet resultSet, StatementContext context) throws SQLException {
        int tiId = resultSet.getInt("id");
        // getInt returns 0 for SQL NULL, so getObject is checked first to keep a missing frequency
        // as null rather than id 0. When it is null, no Frequency is built and the LEFT-joined
        // description and cron are ignored.
        Integer frequencyId = resultSet.getObject("frequency_id")==null?null:resultSet.getInt("frequency_id");
        TestInstanceBuilder ti = new TestInstanceBuilder().setId(tiId)
                .setName(resultSet.getString("name"))
                .setTestDefinition(resultSet.getString("testdefinition_id"))
                .setTestVersion(resultSet.getString("test_version_name"))
                .setEnabled(resultSet.getBoolean("enabled"))
                .setSelfTestImmune(resultSet.getBoolean("selftest_immune"))
                .setFrequency(frequencyId!=null?
                        new FrequencyBuilder().setId(frequencyId)
                                .setDescription(resultSet.getString("frequency$description"))
                                .setCron(resultSet.getString("frequency$cron"))
                                .create()
                        :null);

        String parameterValuesJsonString = resultSet.getString("parameter_values"); //should contain everything except server and user
        // A NULL column leaves the parameters unset, while malformed JSON aborts the mapping of
        // the whole query with a RuntimeException.
        if (parameterValuesJsonString!=null) {
            try {
                HashMap<String, Object> parameters = mapper.readValue(parameterValuesJsonString, typeRef);
                ti.setParametersExceptServerAndUser(parameters);
            } catch (IOException e) {
                throw new RuntimeException("Failed to convert JSON in DB to Map<String, String>", e);
            }
        }

        String userParameterValue = resultSet.getString("user_parameter_value");
        // Set only when the column is present; the same column value is passed for both of the
        // first two arguments.
        if (userParameterValue != null) {
            ti.setUserParameter(userParameterValue, userParameterValue, null);
        }

        // Read through DaoCommon.rowInteger and set only when that returns non-null.
        Integer serverParameterValue = DaoCommon.rowInteger(resultSet,"server_parameter_value");
        if (serverParameterValue != null)
            ti.setServerParameter(serverParameterValue,null);

        return ti.create();
    }
}
