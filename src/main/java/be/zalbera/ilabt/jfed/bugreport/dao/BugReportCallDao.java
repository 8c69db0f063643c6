/*
 * Declares JDBI SQL-object queries over the bugreportcall table, where each API call recorded for
 * a bug report is stored as one jsonb content document keyed by bugreport_id and call_id. Rows
 * become SerializableApiCallDetails through BugReportCallMapper, which either decodes the full
 * JSON or builds a partial object, depending on whether the query returns a content_json_text
 * column.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;

import java.util.List;

import javax.annotation.Nonnull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(BugReportCallMapper.class)
public interface BugReportCallDao {

	/**
	 * Casting jsonb to text under the name content_json_text is what makes the mapper deserialize
	 * the whole stored document; JDBI v2 returns null when no row matches the pair.
	 */
	@SqlQuery("SELECT bugreport_id, call_id, CAST(content AS text) AS content_json_text "
			+ "FROM bugreportcall WHERE bugreport_id=:bugReportId AND call_id=:callId")
	SerializableApiCallDetails get(@Bind("bugReportId") int bugReportId, @Bind("callId") int callId);

	@SqlQuery("SELECT bugreport_id, call_id, CAST(content AS text) AS content_json_text "
			+ "FROM bugreportcall WHERE bugreport_id=:bugReportId")
	List<SerializableApiCallDetails> getAllForBugReport(@Bind("bugReportId") int bugReportId);

	/**
	 * The ->> operator returns text, so string values arrive unquoted and unescaped, and a JSON
	 * null arrives as SQL null. With no content_json_text column, the mapper builds a partial object from
	 * these columns only.
	 */
	@SqlQuery("SELECT bugreport_id, call_id," +
			"         content->>'authorityUrn' AS content_authorityUrn," +
			"         content->>'authorityName' AS content_authorityName," +
			"         content->>'callServerUrl' AS content_callServerUrl," +
			"         content->>'apiName' AS content_apiName," +
			"         content->>'geniMethodName' AS content_geniMethodName," +
			"         content->>'javaMethodName' AS content_javaMethodName," +
			"         content->>'startTime' AS content_startTime," +
			"         content->>'stopTime' AS content_stopTime " +
			" FROM bugreportcall WHERE bugreport_id=:bugReportId")
	List<SerializableApiCallDetails> getMinimalAllForBugReport(@Bind("bugReportId") int bugReportId);

	/**
	 * The JSON string is bound from the bean's asJsonString property and cast to jsonb, so invalid
	 * JSON fails in the database. The two ids are bound separately rather than read from the bean.
	 * Returns the number of inserted rows.
	 */
	@SqlUpdate("INSERT INTO bugreportcall (bugreport_id, call_id, content) VALUES " +
			"(:bugReportId, :callId, CAST(:asJsonString AS jsonb))")
	int insert(@Bind("bugReportId") int bugReportId, @Bind("callId") int callId,  @Nonnull @BindBean SerializableApiCallDetails apiCallDetails);
}
