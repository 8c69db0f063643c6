/*
 * Reads and updates the run-tracking and statistics columns of testinstance rows, returning
 * TestInstanceStatisticsBuilder objects through TestInstanceStatisticsMapper. Every read joins
 * each instance to a task that is running, created or cancelling and not past its deadline
 * relative to a caller-supplied time, exposing that task's id as active_task_id. The fixed queries
 * bind that time as :now. search builds its SQL by hand with #name parameters, so it rewrites the
 * shared filter to #now before binding the same value; its filters follow the scheme of
 * TestInstanceDao.search.
 */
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

@RegisterMapper({TestInstanceStatisticsMapper.class})
public abstract class TestInstanceStatisticsDao implements GetHandle {
    private static final Logger LOG = LoggerFactory.getLogger(TestInstanceStatisticsDao.class);

    // Keeps a task only if it has not stopped and its deadline is still after now, or if it
    // stopped before its deadline. E.g. with deadline 12:00 and now 12:30, an unstopped task is
    // dropped, one stopped at 11:50 is kept and one stopped at 12:10 is dropped. Being final and
    // initialised with a constant expression, it is a compile-time constant and can be
    // concatenated into the annotation SQL.
    private final String noExpiredTaskFilter =
            "(" +
            "(task.stop IS NULL AND :now < task.deadline) "
            + "OR task.stop < task.deadline" + ")";

    // The jsonb columns are cast to text so the mapper receives JSON strings, and now must be
    // supplied because the task join uses it; active_task_id is null when no such task exists.
    @SqlQuery("SELECT ti.id,next_run,last_run,last_result_id,last_result_id_excluding_cancelled,last_result_date,last_result_excluding_cancelled_date,CAST(test_statistics AS text) AS test_statistics_text, CAST(summation AS text) AS summation_text, task.id AS active_task_id "
            + " FROM testinstance ti "
            + " LEFT JOIN task task ON task.testinstance_id=ti.id AND "
                    + "     (task.state = 'RUNNING' OR task.state = 'CREATED' OR task.state = 'CANCELLING') AND "
                    + "    " + noExpiredTaskFilter
            + "  WHERE ti.id = :id")
    public abstract TestInstanceStatisticsBuilder getByTestInstanceId(@NotNull @Bind("id") int id, @Bind("now") Timestamp now);

    // Same statement without the WHERE, so every instance is evaluated against the same now.
    @SqlQuery("SELECT ti.id,next_run,last_run,last_result_id,last_result_id_excluding_cancelled,last_result_date,last_result_excluding_cancelled_date,CAST(test_statistics AS text) AS test_statistics_text, CAST(summation AS text) AS summation_text, task.id AS active_task_id "
            + " FROM testinstance ti "
            + " LEFT JOIN task task ON task.testinstance_id=ti.id AND "
            + "                           (task.state = 'RUNNING' OR task.state = 'CREATED' OR task.state = 'CANCELLING') AND "
            + "                          " + noExpiredTaskFilter
    )
    public abstract List<TestInstanceStatisticsBuilder> getAll(@Bind("now") Timestamp now);



    // PostgreSQL casts the text to jsonb, so malformed JSON makes the update fail; an unknown id
    // updates no row.
    @SqlUpdate("UPDATE testinstance"
            + " SET test_statistics=CAST(:testStatisticsJsonText AS jsonb)"
            + " WHERE id = :testInstanceId")
    public abstract void updateTestStatistics(@Bind("testInstanceId") Integer testInstanceId, @Bind("testStatisticsJsonText") String testStatisticsJsonText);

    // Replaces the summation column in the same way, with the same cast and failure behaviour.
    @SqlUpdate("UPDATE testinstance"
            + " SET summation=CAST(:summationJsonText AS jsonb)"
            + " WHERE id = :testInstanceId")
    public abstract void updateSummation(@Bind("testInstanceId") Integer testInstanceId, @Bind("summationJsonText") String summationJsonText);

    // Writes only next_run; binding null clears the schedule, and search with nextRun then treats
    // that instance as due.
    @SqlUpdate("UPDATE testinstance"
            + " SET next_run=:nextRun"
            + " WHERE id = :testInstanceId")
    public abstract void updateNextRun(@Bind("testInstanceId") Integer testInstanceId, @Bind("nextRun") Timestamp nextRun);


    // Unlike TestInstanceDao.search, it has no user or server filters, always joins the task
    // table, and uses the caller's now both for task expiry and for the next-run check, so each
    // call judges every time comparison at one instant.
    public List<TestInstanceStatisticsBuilder> search(
            List<String> versionNameFilter,
            List<String> testInstanceNameFilter,
            List<String> testDefinitionNameFilter,
            List<Integer> testInstanceIdFilter,
            List<String> testbedCategoryFilter,
            List<String> testbedGeniNameFilter,
            List<String> testbedNameFilter,
            List<String> testbedUrnFilter,
            boolean nextRun,
            @SuppressWarnings("SameParameterValue") Boolean disabled,
            Boolean activeTask,
            @Nonnull Timestamp now) {
        // Set by any of the four testbed filters, because only their conditions reference the
        // ti.testbed_* columns read from testinstance_with_testbed.
        boolean hasTestbedFilter = false;
        List<String> whereParts = new ArrayList<>();

        if (versionNameFilter != null && !versionNameFilter.isEmpty())
            whereParts.add(DaoCommon.makeWherePart("ti.test_version_name", "ver", versionNameFilter.size()));
        if (testInstanceNameFilter != null && !testInstanceNameFilter.isEmpty())
            whereParts.add(DaoCommon.makeWherePart("ti.name", "name", testInstanceNameFilter.size()));
        if (testDefinitionNameFilter != null && !testDefinitionNameFilter.isEmpty())
            whereParts.add(DaoCommon.makeWherePart("ti.testdefinition_id", "td", testDefinitionNameFilter.size()));
        if (testInstanceIdFilter != null && !testInstanceIdFilter.isEmpty())
            whereParts.add(DaoCommon.makeWherePart("ti.id", "id", testInstanceIdFilter.size()));
        if (testbedCategoryFilter != null && !testbedCategoryFilter.isEmpty()) {
            // Array overlap: an instance matches if any of its categories appears in the filter,
            // e.g. [a, b] against stored {b, c}.
            whereParts.add("ARRAY[" + DaoCommon.makeWherePartList("tbcat", testbedCategoryFilter.size()) + "]::varchar[] && ti.testbed_categories");
            hasTestbedFilter = true;
        }
        if (testbedGeniNameFilter != null && !testbedGeniNameFilter.isEmpty()) {
            whereParts.add(DaoCommon.makeWherePart("ti.testbed_geni_id", "tbgeni", testbedGeniNameFilter.size()));
            hasTestbedFilter = true;
        }
        if (testbedUrnFilter != null && !testbedUrnFilter.isEmpty()) {
            whereParts.add(DaoCommon.makeWherePart("ti.testbed_default_urn", "tburn", testbedUrnFilter.size()));
            hasTestbedFilter = true;
        }
        if (testbedNameFilter != null && !testbedNameFilter.isEmpty()) {
            whereParts.add(DaoCommon.makeWherePart("ti.testbed_id", "tb", testbedNameFilter.size()));
            hasTestbedFilter = true;
        }
        // Uses #now rather than NOW() so that due-ness is judged at the same instant as task
        // expiry; the parentheses added later keep this OR inside its own condition.
        if (nextRun)
            whereParts.add("ti.next_run IS NULL OR ti.next_run <= #now");
        if (disabled != null) {
            if (disabled)
                whereParts.add("ti.enabled = FALSE");
            else
                whereParts.add("ti.enabled = TRUE");
        }
        // Always valid here because the task join is unconditional; true keeps instances with an
        // active, unexpired task and false those without one.
        if (activeTask != null) {
            if (activeTask)
                whereParts.add("task.id IS NOT NULL");
            else
                whereParts.add("task.id IS NULL");
        }


        // Same select list as the fixed queries, so the same mapper reads the rows of both.
        String queryString = "SELECT ti.id,next_run,last_run,last_result_id,last_result_id_excluding_cancelled,last_result_date,last_result_excluding_cancelled_date,CAST(test_statistics AS text) AS test_statistics_text, CAST(summation AS text) AS summation_text, task.id AS active_task_id ";

        // Testbed filters switch the source to testinstance_with_testbed under the same alias ti,
        // so the task join and the other conditions work unchanged.
        if (hasTestbedFilter)
            queryString += " " + "FROM testinstance_with_testbed ti ";
        else
            queryString += " " + "FROM testinstance ti ";

        // the search query uses the hash prefix syntax for named parameters
        queryString += " "
                + "LEFT JOIN task task ON task.testinstance_id=ti.id AND "
                + "                            (task.state = 'RUNNING' OR task.state = 'CREATED' OR task.state = 'CANCELLING') AND "
                + "                            " + noExpiredTaskFilter.replaceAll(Pattern.quote(":now"), "#now");


        // Same assembly as in TestInstanceDao.search: AND between the parts, each wrapped in
        // parentheses.
        if (!whereParts.isEmpty()) {
            queryString += " WHERE ";
            boolean first = true;
            for (String wherePart : whereParts) {
                if (!first)
                    queryString += " AND ";
                queryString += "(" + wherePart + ")";
                first = false;
            }
            queryString += " ";
        }

        LOG.debug("search() queryString=\"" + queryString + "\"");

        Handle h = getHandle();

        // Registered on the handle so that mapTo(TestInstanceStatisticsBuilder.class) below can
        // convert rows of this hand-built query.
        h.registerMapper(new TestInstanceStatisticsMapper());
        Query<Map<String, Object>> query = h.createQuery(queryString);
        // Makes #now in the rewritten expiry filter and next-run condition parse as a named
        // parameter.
        query.setStatementRewriter(new HashPrefixStatementRewriter());

        // Each binding mirrors the check and prefix used when its condition was added, so a filter
        // that adds a condition also binds its values.
        if (versionNameFilter != null && !versionNameFilter.isEmpty())
            query = DaoCommon.setVars(query, "ver", versionNameFilter);
        if (testInstanceNameFilter != null && !testInstanceNameFilter.isEmpty())
            query = DaoCommon.setVars(query, "name", testInstanceNameFilter);
        if (testDefinitionNameFilter != null && !testDefinitionNameFilter.isEmpty())
            query = DaoCommon.setVars(query, "td", testDefinitionNameFilter);
        if (testInstanceIdFilter != null && !testInstanceIdFilter.isEmpty())
            query = DaoCommon.setVars(query, "id", testInstanceIdFilter);
        if (testbedCategoryFilter != null && !testbedCategoryFilter.isEmpty())
            query = DaoCommon.setVars(query, "tbcat", testbedCategoryFilter);
        if (testbedGeniNameFilter != null && !testbedGeniNameFilter.isEmpty())
            query = DaoCommon.setVars(query, "tbgeni", testbedGeniNameFilter);
        if (testbedUrnFilter != null && !testbedUrnFilter.isEmpty())
            query = DaoCommon.setVars(query, "tburn", testbedUrnFilter);
        if (testbedNameFilter != null && !testbedNameFilter.isEmpty())
            query = DaoCommon.setVars(query, "tb", testbedNameFilter);

        // Bound unconditionally because the task join always contains #now, even when no filter is
        // given.
        query = query.bind("now", now);


        List<TestInstanceStatisticsBuilder> res = query
                .mapTo(TestInstanceStatisticsBuilder.class).list();

        // An empty result becomes the immutable Collections.emptyList(), so callers must not add
        // to it.
        if (res.isEmpty())
            return Collections.emptyList();

        return res;
    }
}
