/*
 * Turns a bugreportcall row into SerializableApiCallDetails in one of two ways, chosen per row by
 * looking for a content_json_text column in the result set metadata. When that column is present,
 * the whole stored JSON is decoded with a strict Jackson mapper. Otherwise a partial object is
 * assembled from the separate text columns of the minimal query, with every other constructor
 * argument left null.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

import javax.annotation.Nullable;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class BugReportCallMapper implements ResultSetMapper<SerializableApiCallDetails> {
	/**
	 * Shared by every map call; the static block makes any JSON property that
	 * SerializableApiCallDetails does not know a decoding error instead of being silently dropped.
	 */
	private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
	static {
		MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
	}

	@Override
	public SerializableApiCallDetails map(int index, ResultSet r, StatementContext ctx) throws SQLException {
		if (hasColumn(r, "content_json_text")) {
			String json = r.getString("content_json_text");
			SerializableApiCallDetails serializableApiCallDetails;
			try {
				serializableApiCallDetails = MAPPER.readValue(json, SerializableApiCallDetails.class);
			} catch (JsonProcessingException e) {
				throw new WebApplicationException("Error converting SerializableApiCallDetails from JSON in DB", e, Response.Status.INTERNAL_SERVER_ERROR);
			} catch (IOException e) {
				throw new WebApplicationException("IOException converting SerializableApiCallDetails from JSON in DB", e, Response.Status.INTERNAL_SERVER_ERROR);
			}
			// Checked only when assertions are enabled; ties the id inside the JSON to the row's
			// call_id.
			assert serializableApiCallDetails.getId() == r.getInt("call_id");
			return serializableApiCallDetails;
		} else {
			// only the minimal fields were selected, as text (->>), so the values carry no JSON quotes
			String authorityUrn = r.getString("content_authorityUrn");
			String authorityName = r.getString("content_authorityName");
			String callServerUrl = r.getString("content_callServerUrl");
			String apiName = r.getString("content_apiName");
			String geniMethodName = r.getString("content_geniMethodName");
			String javaMethodName = r.getString("content_javaMethodName");
			String startTime = r.getString("content_startTime");
			String stopTime = r.getString("content_stopTime");

			Date startTimeDate;
			// A missing or unparseable start time yields a null date rather than failing the whole
			// row; stopTime below is handled the same way.
			if (startTime != null) {
				try {
					startTimeDate = RFC3339Util.iso8601StringToDate(startTime);
				} catch (ParseException e) {
					startTimeDate = null;
				}
			} else {
				startTimeDate = null;
			}

			Date stopTimeDate;
			if (stopTime != null) {
				try {
					stopTimeDate = RFC3339Util.iso8601StringToDate(stopTime);
				} catch (ParseException e) {
					stopTimeDate = null;
				}
			} else {
				stopTimeDate = null;
			}

			int id = r.getInt("call_id");

			// Only id, the two authority fields, callServerUrl, apiName, javaMethodName,
			// geniMethodName and the two dates are filled. Argument positions must match the
			// constructor, which takes authorityName before authorityUrn.
			SerializableApiCallDetails serializableApiCallDetails = new SerializableApiCallDetails(
					id, authorityName, authorityUrn, null, callServerUrl, null, null,
					null, null, null, null, null, null, null, null, null, null,
					null, null, apiName, javaMethodName, geniMethodName,
					null, null, null, null, null, null, null, null,
					null, startTimeDate, stopTimeDate, null, null);

			return serializableApiCallDetails;
		}
	}

	@Nullable
	public static String removeQuotes(@Nullable String orig) {
		if (orig==null)
			return null;

		// Strips one pair of surrounding double quotes, e.g. "\"abc\"" becomes abc. A lone quote
		// character is returned unchanged because the length check needs at least two characters.
		if (orig.length()>=2 && orig.startsWith("\"") && orig.endsWith("\"")) {
			return orig.substring(1, orig.length()-1);
		}
		return orig;
	}

	/**
	 * Linear, case-sensitive scan of the column names using 1-based JDBC indexes; map calls it
	 * once per row.
	 */
	public static boolean hasColumn(ResultSet rs, String columnName) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int columns = rsmd.getColumnCount();
		for (int x = 1; x <= columns; x++) {
			if (columnName.equals(rsmd.getColumnName(x))) {
				return true;
			}
		}
		return false;
	}
}
