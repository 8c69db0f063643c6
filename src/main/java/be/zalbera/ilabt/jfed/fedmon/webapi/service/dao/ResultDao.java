package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract JDBI SQL object. ResultMapper is registered for the annotated queries; GetHandle gives
 * the hand-built search queries a handle on which they register the mapper themselves.
 */
@RegisterMapper(value = ResultMapper.class)
public abstract class ResultDao implements GetHandle {
	
	private static final Logger LOG = LoggerFactory.getLogger(ResultDao.class);

	public static class ResultInsertException extends Exception {
		public ResultInsertException() {
		}

		public ResultInsertException(String message) {
			super(message);
		}

		public ResultInsertException(String message, Throwable cause) {
			super(message, cause);
		}

		public ResultInsertException(Throwable cause) {
			super(cause);
		}

		public ResultInsertException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}
	
	/**
	 * A SELECT query rather than an update, because RETURNING hands back the new id as a result
	 * set. The INSERT ... SELECT inserts nothing when no testinstance has this id. COALESCE makes
	 * the expire argument win over the result's own expire when it is non-null. prev_result_id is
	 * read before insert() updates the test instance, so it links to the previous result; that
	 * update must stay after this call.
	 */
	@SqlQuery("INSERT INTO result (testinstance_id,created,log_file,log_url,summary,expire,details,prev_result_id) \n" +
			"SELECT :testInstanceId,:created,:logFile,:logUrl,CAST(:summary AS resultstatus),CAST(COALESCE(:overrideExpire,:expire) AS timestamp),CAST(:resultsAsJsonString AS jsonb), ti.last_result_id FROM testinstance ti WHERE ti.id = :testInstanceId \n" +
			"RETURNING result.id") // prev_result_id takes the test instance's current last_result_id
	protected abstract Long insertResult(@BindBean Result result, @Bind("overrideExpire") java.sql.Timestamp expire);

	/**
	 * Moves both pointers to the new result; the cancelled variant below leaves
	 * last_result_id_excluding_cancelled on the last non-cancelled result.
	 */
	@SqlUpdate("UPDATE testinstance \n" +
			"SET last_result_id=:lastResultId,\n" +
			"    last_result_id_excluding_cancelled=:lastResultId,\n" +
			"    last_run=:lastRun,\n" +
			"    next_run=:nextRun\n" +
			"WHERE id=:testInstanceId")
	protected abstract void updateTestInstanceForResult(
			@Bind("testInstanceId") Integer testInstanceId,
			@Bind("lastResultId") Long lastResultId,
			@Bind("lastRun") java.sql.Timestamp lastRun,
			@Bind("nextRun") java.sql.Timestamp nextRun
	);
	
	/**
	 * Same as updateTestInstanceForResult, but does not update last_result_id_excluding_cancelled
	 */
	@SqlUpdate("UPDATE testinstance \n" +
			"SET last_result_id=:lastResultId,\n" +
			"    last_run=:lastRun,\n" +
			"    next_run=:nextRun\n" +
			"WHERE id=:testInstanceId")
	protected abstract void updateTestInstanceForCancelledResult(
			@Bind("testInstanceId") Integer testInstanceId,
			@Bind("lastResultId") Long lastResultId,
			@Bind("lastRun") java.sql.Timestamp lastRun,
			@Bind("nextRun") java.sql.Timestamp nextRun
	);
	
	/**
	 * Returns the row count: 0 when the task is missing, not RUNNING, or its deadline has passed.
	 * stop is set to the result's creation time, not to now.
	 */
	@SqlUpdate("UPDATE task SET state='FINISHED',result_id=:resultId,stop=:stop WHERE id=:id AND state = 'RUNNING' AND deadline > :now")
	protected abstract int finishTask(@Bind("id") Long taskId, @Bind("resultId") Long resultId, @Bind("stop") java.sql.Timestamp stop, @Bind("now") java.sql.Timestamp now);

	/**
	 * LEAST caps stop at the deadline: with a deadline of 10:00 and now at 10:05, stop becomes
	 * 10:00.
	 */
	@SqlUpdate("UPDATE task SET state='CANCELLED',stop=LEAST(:now,deadline) WHERE id=:id AND state='CANCELLING'")
	protected abstract int cancelIfCancelling(@Bind("id") Long taskId, @Bind("now") java.sql.Timestamp now);

	/**
	 * If result is foreignhandled (Result.taskId != null) then a running Task must exist with id == Result.taskId !
	 * 
	 * That task will be updated to set the result_id as well.
	 * If that task was cancelling, it is set to cancelled and the result is not inserted.
	 * If taskId not found or task not running -> ResultInsertException
	 * 
	 * TestInstance will also be updated.
	 * 
	 * @param result result object to insert
	 * @param expire moment the result expires
	 * @param nextRun next scheduled run (null if no more runs are scheduled)
	 * @return id of created result in DB, or null if the task was cancelled
	 * @throws ResultInsertException thrown if the referred task did not exist or was not running
	 */
	@Transaction // used to rollback if exception is thrown
	public Long insert(@BindBean Result result, java.sql.Timestamp expire, java.sql.Timestamp nextRun) throws ResultInsertException {
		// The cancel check runs before any insert, so a cancelled task never gets a result and the
		// test instance is left untouched.
		if (result.getTaskId() != null) {
			// cancel foreign task if it was cancelling
			int rowsChangedByCancel = cancelIfCancelling(result.getTaskId(), Clock.nowTimestamp());
			if (rowsChangedByCancel > 0) {
				// succeeded in setting status CANCELLING to CANCELLED -> we can not use this result, Task was cancelled!
				LOG.info("Insert Result Cancelled: Succeeded in setting CANCELLING Task to CANCELLED. Will not insert result.");
				return null;
			}

		}
		// Must precede finishTask, which needs the new id. If finishTask then fails, the exception
		// makes @Transaction roll this insert back.
		Long resultId = insertResult(result, expire);
		if (result.getTaskId() != null) {
			final int rowsChangedByFinishTask = finishTask(result.getTaskId(), resultId, result.getCreated(), Clock.nowTimestamp()); // connect result to task + set to "FINISHED"
			if (rowsChangedByFinishTask != 1) {
				LOG.error("Task referred to by result (id=" + result.getTaskId() + ") did not exist, or was not running.");
				throw new ResultInsertException("Task referred to by result (id=" + result.getTaskId() + ") did not exist, or was not running.");
			}
		}

		// Compared case-insensitively; a null summary counts as not cancelled.
		boolean cancelled = result.getSummary() != null && result.getSummary().equalsIgnoreCase("CANCELLED");
		if (cancelled) {
			updateTestInstanceForCancelledResult(result.getTestInstanceId(), resultId, result.getCreated(), nextRun);
		} else {
			updateTestInstanceForResult(result.getTestInstanceId(), resultId, result.getCreated(), nextRun);
		}
		return resultId;
	}
	
	@SqlQuery("SELECT r.id,log_file,created,log_url,summary,expire,r.testinstance_id,CAST(r.details AS text) AS details_json_text \n" +
			",ti.testdefinition_id AS testdefinition_id\n" +
			" FROM result r \n" +
			"LEFT JOIN testinstance ti ON ti.id = r.testinstance_id \n" +
			"WHERE r.id=:id")
	public abstract Result findById(@Bind(value="id") Long id);

	
	/**
	 * Upper bound for the limit argument of searchHistory.
	 */
	public static int MAX_HISTORY = 500;

	/**
	 * searches History for given testInstanceId
	 * only the last "limit" results are searched
	 *
	 * Note that if you have a testinstance that ran 1M times (not that unusual...),
	 * you will NOT always find the results you wanted!
	 *
	 * So this filter is just a kludge to avoid harming the database...
	 *
	 * @param testInstanceId testInstance to get history from
	 * @param limit limit on results array size (maximum 500)
	 * @param after filter on after time
	 * @param before filter on before time
	 * @return last results
	 */
	public List<Result> searchHistory(Integer testInstanceId, Integer limit, Date after, Date before) {
		final List<String> whereParts = new ArrayList<>();
		// A null limit means the maximum, 500.
		if (limit == null) {
			limit = MAX_HISTORY;
		}
		if (limit > MAX_HISTORY) {
			throw new RuntimeException("Too many results requested at once (" + MAX_HISTORY + " maximum).");
		}
		// These time filters apply in the outer query, after the inner LIMIT. With limit 500 and
		// 1000 stored results, a before-time older than the 500th newest result returns nothing.
		if (after != null) whereParts.add("rr.created >= #after");
		if (before != null) whereParts.add("rr.created <= #before");
		String where = "";
		if (!whereParts.isEmpty()) {
			where += " WHERE ";
			boolean first = true;
			for (String wherePart : whereParts) {
				if (!first) where += " AND ";
				where += "(" + wherePart + ")";
				first = false;
			}
			where += " ";
		}
		// limit is an Integer, so it is inlined as digits; every other value is bound as a
		// parameter.
		String queryString = "SELECT rr.id, " +
				"      rr.log_file, " +
				"      rr.created, " +
				"      rr.log_url, " +
				"      rr.summary, " +
				"      rr.expire, " +
				"      CAST(rr.details AS text) AS details_json_text, " +
				"      rr.testinstance_id \n" +
				"       ,ti.testdefinition_id AS testdefinition_id " +
				" FROM (SELECT r.id,log_file,r.created,log_url,r.summary,r.expire,\n" +
				"             r.testinstance_id,r.details\n" +
				"      FROM result r \n" +
				"      WHERE testinstance_id=#testInstanceId\n" +
				"      ORDER BY created DESC\n" +
				"      LIMIT " + limit + " \n" +
				"      ) rr\n" +
				" LEFT JOIN testinstance ti ON ti.id = rr.testinstance_id \n " +
			where +
				"\n ORDER BY created DESC";
		LOG.debug("searchHistory() queryString=\""+queryString+"\"");
		Handle h = this.getHandle();
		// Registered on the handle so mapTo(Result.class) below finds a mapper for Result.
		h.registerMapper(new ResultMapper());
		Query<Map<String, Object>> query = h.createQuery(queryString);
		// Parameters use #name, so the :: casts that appear in these queries are not read as named
		// parameters.
		query.setStatementRewriter(new HashPrefixStatementRewriter());
		query = query.bind("testInstanceId", testInstanceId);
		if (after != null) query = query.bind("after",after);
		if (before != null) query = query.bind("before",before);
		List<Result> res = query.mapTo(Result.class).list();
		// An empty result is returned as the immutable Collections.emptyList().
		if (res.isEmpty()) {
			return Collections.emptyList();
		} else {
			return res;
		}
	}

	/**
	 * Chooses which testinstance pointer searchLast joins on: last_result_id (INCLUDED) or
	 * last_result_id_excluding_cancelled (EXCLUDED).
	 */
	public static enum CancelledTestResultIncluded {
		EXCLUDED, INCLUDED;
	}

	/**
	 * Searches last results
	 *
	 * @param versionNameFilter May be null (treated as empty list)
	 * @param testInstanceNameFilter May be null (treated as empty list)
	 * @param testDefinitionNameFilter May be null (treated as empty list)
	 * @param testInstanceIdFilter May be null (treated as empty list)
	 * @param cancelledIncluded Never null. Are cancelled tests (as latest result) included?
	 * @param expired If true: only expired ones. If false: only non-expired ones. If null: any.
	 * @return results matching search
	 */
	public List<Result> searchLast(List<String> versionNameFilter,
								   List<String> testInstanceNameFilter,
								   List<String> testDefinitionNameFilter,
								   List<Integer> testInstanceIdFilter,

								   List<String> testbedCategoryFilter,
								   List<String> testbedGeniNameFilter,
								   List<String> testbedUrnFilter,
								   List<String> testbedNameFilter,

								   List<Integer> serverIdFilter,

								   Boolean disabled,

								   CancelledTestResultIncluded cancelledIncluded,
								   Boolean expired) {
		// Asserts only run with -ea. A null otherwise compares unequal to INCLUDED, so it behaves
		// as EXCLUDED.
		assert cancelledIncluded != null;

		boolean hasTestbedFilter = false;

		final List<String> whereTiTdParts = new ArrayList<>();
		if (versionNameFilter != null && !versionNameFilter.isEmpty()) {
			// Each prefix ("ver", "name", ...) must match the prefix passed to setVars further
			// down, or parameters stay unbound.
			whereTiTdParts.add(DaoCommon.makeWherePart("ti.test_version_name", "ver", versionNameFilter.size()));
		}
		if (testInstanceNameFilter != null && !testInstanceNameFilter.isEmpty()) {
			whereTiTdParts.add(DaoCommon.makeWherePart("ti.name", "name", testInstanceNameFilter.size()));
		}
		if (testDefinitionNameFilter != null && !testDefinitionNameFilter.isEmpty()) {
			whereTiTdParts.add(DaoCommon.makeWherePart("ti.testdefinition_id", "td", testDefinitionNameFilter.size()));
		}
		if (testInstanceIdFilter != null && !testInstanceIdFilter.isEmpty()) {
			whereTiTdParts.add(DaoCommon.makeWherePart("ti.id", "id", testInstanceIdFilter.size()));
		}

		if (testbedCategoryFilter != null && !testbedCategoryFilter.isEmpty()) {
			// Array overlap (&&): an instance matches when it has any one of the given categories.
			whereTiTdParts.add("ARRAY[" + DaoCommon.makeWherePartList("tbcat", testbedCategoryFilter.size()) + "]::varchar[] && ti.\"testbed_categories\"");
			hasTestbedFilter = true;
		}
		if (testbedGeniNameFilter != null && !testbedGeniNameFilter.isEmpty()) {
			whereTiTdParts.add(DaoCommon.makeWherePart("ti.\"testbed_geni_id\"", "tbgeni", testbedGeniNameFilter.size()));
			hasTestbedFilter = true;
		}
		if (testbedUrnFilter != null && !testbedUrnFilter.isEmpty()) {
			whereTiTdParts.add(DaoCommon.makeWherePart("ti.\"testbed_default_urn\"", "tburn", testbedUrnFilter.size()));
			hasTestbedFilter = true;
		}
		if (testbedNameFilter != null && !testbedNameFilter.isEmpty()) {
			whereTiTdParts.add(DaoCommon.makeWherePart("ti.testbed_id", "tb", testbedNameFilter.size()));
			hasTestbedFilter = true;
		}

		if (serverIdFilter != null && !serverIdFilter.isEmpty()) {
			whereTiTdParts.add(DaoCommon.makeWherePart("ti.server_parameter_value", "srv", serverIdFilter.size()));
			hasTestbedFilter = true;
		}

		// disabled=true selects instances with enabled = FALSE; null applies no filter.
		if (disabled != null) {
			if (disabled) {
				whereTiTdParts.add("ti.enabled = FALSE");
			} else {
				whereTiTdParts.add("ti.enabled = TRUE");
			}
		}

		final String whereTiTd = DaoCommon.joinWhereParts(whereTiTdParts);

		final List<String> whereResultParts = new ArrayList<>();
		// Applied in the outer query, after the inner LIMIT 500, so this filter can only narrow
		// those rows.
		if (expired != null) {
			if (expired) {
				whereResultParts.add("rr.expire < #now");
			} else {
				whereResultParts.add("rr.expire >= #now");
			}
		}
		final String whereResult = DaoCommon.joinWhereParts(whereResultParts);

		// Joining on the last-result pointer yields at most one row per test instance: its latest
		// result. The inner query has no ORDER BY, so when more than 500 instances match, the
		// database decides which 500 are kept.
		final String queryString = "SELECT rr.id," +
				"rr.log_file," +
				"rr.created," +
				"rr.log_url," +
				"rr.summary," +
				"rr.expire," +
				"CAST(rr.details AS text) AS details_json_text \n" +
				"       ,rr.testinstance_id " +
				",rr.testdefinition_id AS testdefinition_id\n" +
				" FROM (SELECT r.id,log_file,r.created,log_url,r.summary,r.expire,r.details,\n" +
				"             ti.id AS testinstance_id, ti.testdefinition_id AS testdefinition_id,ti.server_id AS server_id,ti.testbed_id AS testbed_id,ti.name AS testinstance_name\n" +
				"       FROM result r \n" +
				"       INNER JOIN testinstance_with_testbed ti ON ti." + ((cancelledIncluded == CancelledTestResultIncluded.INCLUDED) ? "last_result_id" : "last_result_id_excluding_cancelled") + "=r.id\n" +
				"      " + whereTiTd + " LIMIT 500 \n" +
				"      ) rr\n " + whereResult;
		LOG.debug("search() queryString=\"" + queryString + "\"");
		Handle h = this.getHandle();
		h.registerMapper(new ResultMapper());
		Query<Map<String, Object>> query = h.createQuery(queryString);
		query.setStatementRewriter(new HashPrefixStatementRewriter());
		// Each condition must mirror the one that added the matching where part, so that exactly
		// the placeholders present in the SQL get bound.
		if (versionNameFilter != null && !versionNameFilter.isEmpty()) {
			query = DaoCommon.setVars(query, "ver", versionNameFilter);
		}
		if (testInstanceNameFilter != null && !testInstanceNameFilter.isEmpty()) {
			query = DaoCommon.setVars(query, "name", testInstanceNameFilter);
		}
		if (testDefinitionNameFilter != null && !testDefinitionNameFilter.isEmpty()) {
			query = DaoCommon.setVars(query, "td", testDefinitionNameFilter);
		}
		if (testInstanceIdFilter != null && !testInstanceIdFilter.isEmpty()) {
			query = DaoCommon.setVars(query, "id", testInstanceIdFilter);
		}
		if (testbedCategoryFilter != null && !testbedCategoryFilter.isEmpty()) {
			query = DaoCommon.setVars(query, "tbcat", testbedCategoryFilter);
		}
		if (testbedGeniNameFilter != null && !testbedGeniNameFilter.isEmpty()) {
			query = DaoCommon.setVars(query, "tbgeni", testbedGeniNameFilter);
		}
		if (testbedUrnFilter != null && !testbedUrnFilter.isEmpty()) {
			query = DaoCommon.setVars(query, "tburn", testbedUrnFilter);
		}
		if (testbedNameFilter != null && !testbedNameFilter.isEmpty()) {
			query = DaoCommon.setVars(query, "tb", testbedNameFilter);
		}
		if (serverIdFilter != null && !serverIdFilter.isEmpty()) {
			query = DaoCommon.setVars(query, "srv", serverIdFilter);
		}
		// #now appears in the SQL only when expired is non-null, so it is bound only then.
		if (expired != null) query = query.bind("now",Clock.nowTimestamp());
		List<Result> res = query.mapTo(Result.class).list();
		if (res.isEmpty()) {
			return Collections.emptyList();
		} else {
			return res;
		}
	}

	/**
	 * Search latest Results according to filters.
	 * 
	 * If summary is null or empty list -> summary is not used!
	 * If expired is null -> expired is not used.
	 * If testInstanceId null -> testInstanceId is not used.
	 * 
	 * @return last 1 result (empty list if not found)
	 */
	public List<Result> searchLastSummaryFiltered(Integer testInstanceIdFilter, Boolean expired, List<String> summary) {

		final List<String> whereResultParts = new ArrayList<>();
		if (testInstanceIdFilter != null) {
			whereResultParts.add("r.testinstance_id = #tid");
		}
		if (expired != null) {
			if (expired) {
				whereResultParts.add("r.expire < #now");
			} else {
				whereResultParts.add("r.expire >= #now");
			}
		}
		// Values are cast to the resultstatus enum type in SQL.
		if (summary != null && !summary.isEmpty()) {
			whereResultParts.add(DaoCommon.makeCastWherePart("r.\"summary\"", "sum", summary.size(), "resultstatus"));
		}
		final String whereResult = DaoCommon.joinWhereParts(whereResultParts);

		// The inner JOIN drops results whose test instance row does not exist. LIMIT 1 means the
		// list holds zero or one result.
		final String queryString = "SELECT r.id,r.log_file,r.created,r.log_url,r.summary,r.expire,\n" +
				"       CAST(r.details AS text) AS details_json_text,\n" +
				"       r.testinstance_id, t.testdefinition_id AS testdefinition_id\n" +
				" FROM result r\n" +
				" JOIN testinstance t on r.testinstance_id = t.id\n " +
				whereResult + "\n" +
				" ORDER BY created DESC\n" +
				" LIMIT 1";
		LOG.debug("search() queryString=\"" + queryString + "\"");
		Handle h = this.getHandle();
		h.registerMapper(new ResultMapper());
		Query<Map<String, Object>> query = h.createQuery(queryString);
		query.setStatementRewriter(new HashPrefixStatementRewriter());
		if (testInstanceIdFilter != null) query = query.bind("tid",testInstanceIdFilter);
		if (summary != null && !summary.isEmpty()) {
			query = DaoCommon.setVars(query, "sum", summary);
		}
		if (expired != null) query = query.bind("now",Clock.nowTimestamp());
		List<Result> res = query.mapTo(Result.class).list();
		if (res.isEmpty()) {
			return Collections.emptyList();
		} else {
			return res;
		}
	}
}
