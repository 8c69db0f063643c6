/*
 * Builds a BugReport from a bugreport row, starting from the decoded JSON content when the query
 * selected it, or from an empty builder for the basics queries. Call ids are added when the
 * aggregated bugreport$call_ids column is present. The id, commit time, reporter URN and email
 * columns are set last, so they override any values the JSON carried.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.bugreport.BugReportBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class BugReportMapper implements ResultSetMapper<BugReport> {
	/**
	 * Strict like the call mapper: unknown JSON properties make decoding fail with an HTTP 500.
	 */
	private static final ObjectMapper MAPPER = Jackson.newObjectMapper();

	static {
		MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
	}

	@Override
	public BugReport map(int index, ResultSet r, StatementContext ctx) throws SQLException {
		BugReportBuilder bugReport;

		if (hasColumn(r, "content_json_text")) {
			String json = r.getString("content_json_text");
			BugReport base;
			try {
				base = MAPPER.readValue(json, BugReport.class);
			} catch (JsonProcessingException e) {
				throw new WebApplicationException("Error converting BugReport from JSON in DB", e, Response.Status.INTERNAL_SERVER_ERROR);
			} catch (IOException e) {
				throw new WebApplicationException("IOException converting BugReport from JSON in DB", e, Response.Status.INTERNAL_SERVER_ERROR);
			}
			bugReport  = new BugReportBuilder(base);
		} else {
			// only the basic columns were selected
			bugReport = new BugReportBuilder();
		}

		// Only the get query produces this column, so results from the basics queries leave the
		// call id list unset in the builder.
		if (hasColumn(r, "bugreport$call_ids")) {
			List<Integer> callIds = DaoCommon.rowIntegerArray(r, "bugreport$call_ids");
			bugReport.setApiCallDetailIds(callIds);
		}

		// commit_time must be non-null, since toInstant is called directly on the returned
		// timestamp.
		bugReport = bugReport
				.setId(r.getInt("id"))
				.setCommitTime(r.getTimestamp("commit_time").toInstant())
				.setReporterUrn(r.getString("reporter_urn"))
				.setMail(r.getString("email"));

		return bugReport.create();
	}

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
