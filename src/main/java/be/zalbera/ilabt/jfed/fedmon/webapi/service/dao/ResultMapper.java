/*
 * Turns one row of a result query into a Result. Columns are read by label, a non-null test
 * instance id is wrapped in a TestInstance holding only that id, and the details text is parsed
 * into the result's map. ResultDao's queries register this mapper and select these labels, casting
 * the details to text as details_json_text.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ResultMapper implements ResultSetMapper<Result> {

	private static final ObjectMapper mapper = Jackson.newObjectMapper();
	/**
	 * The type token keeps the generic Map<String,Object> target, which a plain class literal
	 * would lose to erasure.
	 */
	private static final TypeReference<Map<String,Object>> typeRef = new TypeReference<Map<String,Object>>(){};
	
	@Override
	public Result map(int index, ResultSet r, StatementContext ctx) throws SQLException {
		// getLong yields a primitive, so a NULL id column would arrive as 0, not null.
		final Long id = r.getLong("id");
		assert id != null;
		final java.sql.Timestamp timestamp = r.getTimestamp("created");
		final Timestamp expire = r.getTimestamp("expire");
		final String logFile = r.getString("log_file");
		final String logUrl = r.getString("log_url");
		final String summary = r.getString("summary");
		// getInt would turn SQL NULL into 0, so getObject is checked first to keep an absent test
		// instance id as null.
		final Integer testinstanceId = (r.getObject("testinstance_id") == null) ? null : r.getInt("testinstance_id");
		final String testDefinitionId = r.getString("testdefinition_id");
		final String detailsJsonText = r.getString("details_json_text");

		final TestInstance testInstance;
		if (testinstanceId != null) {
			TestInstanceBuilder testInstanceBuilder = new TestInstanceBuilder();
			testInstanceBuilder.setId(testinstanceId);
			testInstance = testInstanceBuilder.create();
		} else {
			testInstance = null;
		}

		// Results start as an empty map, so a row whose details_json_text is NULL still gets a
		// non-null map.
		ResultBuilder res = new ResultBuilder()
				.setId(id)
				.setCreated(timestamp)
				.setExpire(expire)
				.setLogFile(logFile)
				.setLogUrl(logUrl)
				.setSummary(summary)
				.setResults(new HashMap<>())
				.setTestInstance(testInstance)
				.setTestDefinitionId(testDefinitionId);
		
		if (detailsJsonText != null) {
			try {
				// Jackson builds a LinkedHashMap for this type, so the cast holds. A stored JSON
				// null gives null, replacing the empty map. Result stores no sub-results as "{}".
				HashMap<String, Object> detailedResults = (HashMap<String, Object>) mapper.readValue(detailsJsonText, typeRef);
				res.setResults(detailedResults);
			} catch (IOException e) {
				// JSON in one row that is not an object (e.g. a "[]" stored by an older version) fails
				// the whole query.
				throw new RuntimeException("Failed to convert JSON in DB to Map<String, Object>", e);
			}
		}
		
		return res.create();
	}
	
}
