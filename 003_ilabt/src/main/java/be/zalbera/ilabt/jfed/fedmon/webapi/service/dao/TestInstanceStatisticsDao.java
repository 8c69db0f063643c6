package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBI generates the annotated query methods; the registered mapper turns each row into a
 * TestInstanceStatisticsBuilder.
 */
@RegisterMapper(TestInstanceStatisticsMapper.class)
public abstract class TestInstanceStatisticsDao implements GetHandle {

    private static final Logger LOG = LoggerFactory.getLogger(TestInstanceStatisticsDao.class);

    // filter that leaves out tasks that have expired
    private final String noExpiredTaskFilter = "((task.stop IS NULL AND :now < task.deadline) OR task.stop < task.deadline)";

    /**
     * The LEFT JOIN keeps instances without an active task; active_task_id is then NULL. A task
     * counts as active only in state RUNNING, CREATED or CANCELLING, and only if it is not stopped
     * and now is before its deadline, or it stopped before its deadline.
     */
    @SqlQuery("SELECT ti.id,next_run,last_run,last_result_id,last_result_id_excluding_cancelled,last_result_date,last_result_excluding_cancelled_date," +
            "CAST(test_statistics AS text) AS test_statistics_text, CAST(summation AS text) AS summation_text, " +
            "task.id AS active_task_id " + // used for running
            // test instances without an active task are returned as well - so we do LEFT JOIN, not a INNER JOIN
            " FROM testinstance ti " + // used for id and next_run
            " LEFT JOIN task task ON task.testinstance_id=ti.id AND " +
            "     (task.state = 'RUNNING' OR task.state = 'CREATED' OR task.state = 'CANCELLING') AND " +
            "    " + noExpiredTaskFilter +
            " WHERE ti.id = :id")
    public abstract TestInstanceStatisticsBuilder getByTestInstanceId(@NotNull @Bind("id") int testInstanceId,
                                                                      @Bind("now") Timestamp now);

    /**
     * Same select and join as getByTestInstanceId, without the WHERE, so every test instance is
     * returned.
     */
    @SqlQuery("SELECT ti.id,next_run,last_run,last_result_id,last_result_id_excluding_cancelled,last_result_date,last_result_excluding_cancelled_date," +
            "CAST(test_statistics AS text) AS test_statistics_text, CAST(summation AS text) AS summation_text, " +
            "task.id AS active_task_id " + // used for running
            // test instances without an active task are returned as well - so we do LEFT JOIN, not a INNER JOIN
            " FROM testinstance ti " + // used for id and next_run
            " LEFT JOIN task task ON task.testinstance_id=ti.id AND " +
            "                           (task.state = 'RUNNING' OR task.state = 'CREATED' OR task.state = 'CANCELLING') AND " +
            "                          " + noExpiredTaskFilter)
    public abstract List<TestInstanceStatisticsBuilder> getAll(@Bind("now") Timestamp now);


    /**
     * The text is cast to jsonb in the database, so text that is not valid JSON makes the update
     * fail.
     */
    @SqlUpdate("UPDATE testinstance SET test_statistics=CAST(:testStatisticsJsonText AS jsonb) WHERE id = :testInstanceId")
    public abstract void updateTestStatistics(@Bind("testInstanceId") Integer testInstanceId, @Bind("testStatisticsJsonText") String testStatisticsJsonText);

    @SqlUpdate("UPDATE testinstance SET summation=CAST(:summationJsonText AS jsonb) WHERE id = :testInstanceId")
    public abstract void updateSummation(@Bind("testInstanceId") Integer testInstanceId, @Bind("summationJsonText") String summationJsonText);

    /**
     * A null nextRun clears the column, and search() with nextRun true then treats the instance as
     * due.
     */
    @SqlUpdate("UPDATE testinstance SET next_run=:nextRun WHERE id = :testInstanceId")
    public abstract void updateNextRun(@Bind("testInstanceId") Integer testInstanceId, @Bind("nextRun") Timestamp nextRun);


    /**
     *
     * @param versionNameFilter
     * @param testInstanceNameFilter
     * @param testDefinitionNameFilter
     * @param testInstanceIdFilter
     * @param testbedCategoryFilter
     * @param testbedGeniNameFilter
     * @param testbedNameFilter
     * @param testbedUrnFilter
     * @param nextRun
     *      false: no filtering
     *      true: only if next_run is not set or is not in the future
     * @param disabled
     *      null: no filtering
     *      false: only if enabled
     *      true: only if disabled
     *
     * @param activeTask
     *      null: no filtering
     *      false: only if no active task
     *      true: only if active task
     *
     * @return matching TestInstance
     */
    public List<TestInstanceStatisticsBuilder> search(List<String> versionNameFilter,
                                         List<String> testInstanceNameFilter,
                                         List<String> testDefinitionNameFilter,
                                         List<Integer> testInstanceIdFilter,
                                         List<String> testbedCategoryFilter,
                                         List<String> testbedGeniNameFilter,
                                         List<String> testbedNameFilter,
                                         List<String> testbedUrnFilter,
                                         boolean nextRun,
                                         Boolean disabled,
                                         Boolean activeTask,
                                         @Nonnull Timestamp now) {
        // NOTE that for version we'll filter only on the text (test_version_name) and not on the ID

        // TOO COMPLEX QUERY TO DO WITH JDBI API...

        boolean hasTestbedFilter = false;

        // Each collected condition is wrapped in parentheses and ANDed below. A null or empty
        // filter list adds no condition, so it means "no filtering" and not "match nothing".
        List<String> whereParts = new ArrayList<>();
        if (versionNameFilter != null && !versionNameFilter.isEmpty()) {
            // The placeholder prefix ("ver" here) must match the prefix passed to setVars further
            // down, or the placeholders stay unbound.
            whereParts.add (DaoCommon.makeWherePart("ti.test_version_name", "ver", versionNameFilter.size()));
        }
        if (testInstanceNameFilter != null && !testInstanceNameFilter.isEmpty()) {
            whereParts.add (DaoCommon.makeWherePart("ti.name", "name", testInstanceNameFilter.size()));
        }
        if (testDefinitionNameFilter != null && !testDefinitionNameFilter.isEmpty()) {
            whereParts.add (DaoCommon.makeWherePart("ti.testdefinition_id", "td", testDefinitionNameFilter.size()));
        }
        if (testInstanceIdFilter != null && !testInstanceIdFilter.isEmpty()) {
            whereParts.add (DaoCommon.makeWherePart("ti.id", "id", testInstanceIdFilter.size()));
        }
        // Uses PostgreSQL array overlap, so an instance matches if it has at least one of the
        // requested categories.
        if (testbedCategoryFilter != null && !testbedCategoryFilter.isEmpty()) {
            // select the ones that share at least one category
            //  e.g. '(testbed_categories && Array["a","b"])'

            whereParts.add ("ARRAY[" + DaoCommon.makeWherePartList("tbcat", testbedCategoryFilter.size()) + "]::varchar[] && ti.testbed_categories");
            // The testbed columns used by these filters are read from testinstance_with_testbed,
            // so any testbed filter switches the FROM table.
            hasTestbedFilter = true;
        }
        if (testbedGeniNameFilter != null && !testbedGeniNameFilter.isEmpty()) {
            whereParts.add (DaoCommon.makeWherePart("ti.testbed_geni_id", "tbgeni", testbedGeniNameFilter.size()));
            hasTestbedFilter = true;
        }
        if (testbedUrnFilter != null && !testbedUrnFilter.isEmpty()) {
            whereParts.add (DaoCommon.makeWherePart("ti.testbed_default_urn", "tburn", testbedUrnFilter.size()));
            hasTestbedFilter = true;
        }
        if (testbedNameFilter != null && !testbedNameFilter.isEmpty()) {
            whereParts.add (DaoCommon.makeWherePart("ti.testbed_id", "tb", testbedNameFilter.size()));
            hasTestbedFilter = true;
        }
        if (nextRun) { // only nextRun true is used. Perhaps this should be changed to allow nextRun false...?
            // The OR is safe next to other filters only because every part gets its own
            // parentheses. #now is the rewriter's placeholder syntax.
            whereParts.add ("ti.next_run IS NULL OR ti.next_run <= #now");
        }
        if (disabled != null) {
            if (disabled) whereParts.add ("ti.enabled = FALSE");
            else whereParts.add ("ti.enabled = TRUE");
        }

        if (activeTask != null) {
            // task.id comes from the LEFT JOIN, so it is NULL exactly when no active task matched.
            if (activeTask) whereParts.add ("task.id IS NOT NULL"); // only active tasks
            else whereParts.add ("task.id IS NULL"); // only inactive tasks
        }

        // replaceAll binds tighter than +, so only noExpiredTaskFilter is rewritten. The rest of
        // this string must therefore contain no ":" placeholders.
        String queryString = "SELECT ti.id,next_run,last_run,last_result_id,last_result_id_excluding_cancelled,last_result_date,last_result_excluding_cancelled_date," +
                "CAST(test_statistics AS text) AS test_statistics_text, CAST(summation AS text) AS summation_text, " +
                "task.id AS active_task_id " + // used for running
                // test instances without an active task are returned as well - so we do LEFT JOIN, not a INNER JOIN
                (hasTestbedFilter ? " FROM testinstance_with_testbed ti " : " FROM testinstance ti ") +
                " LEFT JOIN task task ON task.testinstance_id=ti.id AND " +
                "                            (task.state = 'RUNNING' OR task.state = 'CREATED' OR task.state = 'CANCELLING') AND " +
                "                            " + noExpiredTaskFilter
                        .replaceAll(Pattern.quote(":now"), "#now"); // :now -> #now as our query string will be used in a HashPrefixStatementRewriter

        // Example: two parts a and b give " WHERE (a) AND (b) ".
        if (!whereParts.isEmpty()) {
            queryString += " WHERE ";
            boolean first = true;
            for (String wherePart: whereParts) {
                if (!first) queryString += " AND ";
                queryString += "(" + wherePart + ")";
                first = false;
            }
            queryString += " ";
        }

        LOG.debug("search() queryString=\"" + queryString + "\"");

        // TODO: make Query as follows:
        // * "SELECT serializedjson WHERE ....." + no need for expensive and loooong "SELECT ti.id,,etc"

        Handle h = getHandle();
        // This query is built by hand rather than through an annotated method, so the row mapper
        // is registered on the handle directly.
        h.registerMapper(new TestInstanceStatisticsMapper());

        Query<Map<String, Object>> query = h.createQuery(queryString);
        // Placeholders are written as #name and bound by the bare name, as in bind("now", ...).
        query.setStatementRewriter(new HashPrefixStatementRewriter());

        // These blocks must use the same conditions and prefixes as the WHERE parts above, so that
        // every placeholder is bound exactly once.
        if (versionNameFilter != null && !versionNameFilter.isEmpty()) {
            query = DaoCommon.setVars (query, "ver", versionNameFilter);
        }
        if (testInstanceNameFilter != null && !testInstanceNameFilter.isEmpty()) {
            query = DaoCommon.setVars (query, "name", testInstanceNameFilter);
        }
        if (testDefinitionNameFilter != null && !testDefinitionNameFilter.isEmpty()) {
            query = DaoCommon.setVars (query, "td", testDefinitionNameFilter);
        }
        if (testInstanceIdFilter != null && !testInstanceIdFilter.isEmpty()) {
            query = DaoCommon.setVars (query, "id", testInstanceIdFilter);
        }
        if (testbedCategoryFilter != null && !testbedCategoryFilter.isEmpty()) {
            query = DaoCommon.setVars (query, "tbcat", testbedCategoryFilter);
        }
        if (testbedGeniNameFilter != null && !testbedGeniNameFilter.isEmpty()) {
            query = DaoCommon.setVars (query, "tbgeni", testbedGeniNameFilter);
        }
        if (testbedUrnFilter != null && !testbedUrnFilter.isEmpty()) {
            query = DaoCommon.setVars (query, "tburn", testbedUrnFilter);
        }
        if (testbedNameFilter != null && !testbedNameFilter.isEmpty()) {
            query = DaoCommon.setVars (query, "tb", testbedNameFilter);
        }

        // now is always bound, because the expiry filter in the join uses it even when nextRun is
        // false.
        query = query.bind("now", now);

        List<TestInstanceStatisticsBuilder> res = query
                .mapTo(TestInstanceStatisticsBuilder.class)
                .list();

        // On no match the caller gets an immutable empty list; otherwise it gets the list JDBI
        // returned.
        if (res.isEmpty()) return Collections.emptyList();

        return res;
    }
}
