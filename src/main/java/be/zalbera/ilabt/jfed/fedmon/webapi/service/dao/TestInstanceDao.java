/*
 * Reads and writes test instance rows, using JDBI SQL-object methods for the fixed statements and
 * a hand-built query for filtered search. The fixed queries and search select the same column list
 * joined with frequency. TestInstanceMapper turns every row into a TestInstance; it is registered
 * on the class and again on the handle in search. search adds one parenthesised condition for each
 * filter supplied and picks the source relation and an optional task join from those filters. It
 * then binds each filter list under the same prefix its condition was built with, so the two
 * chains of checks must stay in step.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.DaoCommon;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract so that JDBI generates the annotated methods, while the concrete findById and search
 * run on the handle obtained through GetHandle.
 */
@RegisterMapper({TestInstanceMapper.class})
public abstract class TestInstanceDao implements GetHandle {
    private static final Logger LOG = LoggerFactory.getLogger(TestInstanceDao.class);

    // Returns a list rather than a single object so that findById can tell no row from several.
    // Frequency columns are aliased with a frequency$ prefix that TestInstanceMapper reads back,
    // and the LEFT JOIN keeps instances without a frequency, giving nulls there.
    @SqlQuery("SELECT ti.id,name,testdefinition_id,enabled,selftest_immune,frequency_id,test_version_name,parameter_values,user_parameter_value,server_parameter_value,f.description AS frequency$description,f.cron AS frequency$cron "
            + " FROM testinstance ti "
            + " LEFT JOIN frequency f ON f.id=ti.frequency_id "
            + " WHERE ti.id = :id")
    protected abstract List<TestInstance> findByIdHelper(@NotNull @Bind("id") int id);

    // Same columns and join as findByIdHelper but without a WHERE, so every instance is returned,
    // in no defined order since there is no ORDER BY.
    @SqlQuery("SELECT ti.id,name,testdefinition_id,enabled,selftest_immune,frequency_id,test_version_name,parameter_values,user_parameter_value,server_parameter_value,f.description AS frequency$description,f.cron AS frequency$cron "
            + " FROM testinstance ti "
            + " LEFT JOIN frequency f ON f.id=ti.frequency_id"
    )
    public abstract List<TestInstance> findAll();

    // Declared as a query, not an update, because RETURNING id makes the INSERT yield a row; the
    // result is the id the database assigns through DEFAULT. @BindBean reads the :names from
    // TestInstance getters, and the parameter map must arrive as JSON text, which PostgreSQL casts
    // to jsonb and rejects if malformed.
    @SqlQuery("INSERT INTO testinstance "
            + "     (id, name, testdefinition_id, enabled, selftest_immune, frequency_id, test_version_name, user_parameter_value, server_parameter_value, parameter_values) "
            + "\n VALUES (DEFAULT, :name, :testDefinitionId, :enabled, :selfTestImmune, :frequencyId, :testVersion, :userIdParameter, :serverIdParameter, CAST(:parametersExceptServerAndUserAsJsonString AS jsonb)) "
            + "\n RETURNING id")
    public abstract Integer insert(@BindBean TestInstance testInstance);

    // Overwrites every editable column of the row matching the bean's id, leaving next_run
    // untouched; an id with no row updates zero rows without error.
    @SqlUpdate("UPDATE testinstance "
            + " SET name=:name,enabled=:enabled,selftest_immune=:selfTestImmune,testdefinition_id=:testDefinitionId,frequency_id=:frequencyId,test_version_name=:testVersion,user_parameter_value=:userIdParameter,server_parameter_value=:serverIdParameter,parameter_values=CAST(:parametersExceptServerAndUserAsJsonString AS jsonb) "
            + " WHERE id=:id")
    public abstract void update(@Nonnull @BindBean TestInstance testInstance);

    // Sets only the schedule column; the timestamp is bound as given, with no check that it lies
    // in the future.
    @SqlUpdate("UPDATE testinstance "
            + " SET next_run=:nextRun"
            + " WHERE id=:testInstanceId")
    public abstract void updateNextRun(@Nonnull @Bind("testInstanceId") Integer testInstanceId, @Nonnull @Bind("nextRun") Timestamp nextRun);

    // Deleting an id that does not exist affects no rows and raises nothing here.
    @SqlUpdate("DELETE FROM testinstance WHERE id = :testInstanceId")
    public abstract void deleteById(@Bind("testInstanceId") Integer testInstanceId);

    // Yields null when no row matches and throws when more than one does, since ti.id is expected
    // to be unique; a single row is returned as is.
    public TestInstance findById(int id) {
        List<TestInstance> h = findByIdHelper(id);

        if (h == null || h.isEmpty())
            return null; // not found

        if (h.size() > 1)
            throw new RuntimeException("Implementation error: this query should have returned only a single TestInstance, but it returned " + h.size() + " instead");

        return h.get(0);
    }

    // Every filter is optional: a null or empty list adds no condition, nextRun false adds none,
    // and a null Boolean leaves that dimension open, so passing nothing returns all instances. The
    // supplied conditions are combined with AND, and DaoCommon turns each list's values into its
    // condition.
    public List<TestInstance> search(
            List<String> versionNameFilter,
            List<String> testInstanceNameFilter,
            List<String> testDefinitionNameFilter,
            List<Integer> testInstanceIdFilter,
            List<String> testbedCategoryFilter,
            List<String> testbedGeniNameFilter,
            List<String> testbedNameFilter,
            List<String> testbedUrnFilter,
            boolean nextRun,
            Boolean disabled,
            @SuppressWarnings("SameParameterValue") Boolean activeTask,
            List<String> usernameIdFilter,
            List<Integer> serverIdFilter) {
        // Set by any of the four testbed filters, because only those conditions reference the
        // ti.testbed_* columns, which the search reads from testinstance_with_testbed.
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
            // PostgreSQL's && array-overlap operator: an instance matches when it shares at least
            // one category with the filter, e.g. filter [a, b] matches stored categories {b, c}
            // but not {c}. The cast gives the bound values a varchar[] type to compare against.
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
        if (usernameIdFilter != null && !usernameIdFilter.isEmpty()) {
            whereParts.add(DaoCommon.makeWherePart("ti.user_parameter_value", "usr", usernameIdFilter.size()));
        }
        if (serverIdFilter != null && !serverIdFilter.isEmpty()) {
            whereParts.add(DaoCommon.makeWherePart("ti.server_parameter_value", "sid", serverIdFilter.size()));
        }
        // Selects instances that are due: never scheduled, or scheduled at or before the database
        // clock's current time. The OR stays local only because each part is wrapped in
        // parentheses later.
        if (nextRun)
            whereParts.add("ti.next_run IS NULL OR ti.next_run <= NOW()");
        // true keeps only disabled instances, false only enabled ones, null both.
        if (disabled != null) {
            if (disabled)
                whereParts.add("ti.enabled = FALSE");
            else
                whereParts.add("ti.enabled = TRUE");
        }
        // These conditions refer to the task alias, which exists only because the join below is
        // added under the same activeTask != null check.
        if (activeTask != null) {
            if (activeTask)
                whereParts.add("task.id IS NOT NULL");
            else
                whereParts.add("task.id IS NULL");
        }


        String queryString = "SELECT ti.id,name,testdefinition_id,enabled,selftest_immune,frequency_id,test_version_name,parameter_values,user_parameter_value,server_parameter_value,f.description AS frequency$description,f.cron AS frequency$cron ";

        // Testbed filters switch the source to testinstance_with_testbed under the same alias ti,
        // so the select list and the other conditions stay unchanged.
        if (hasTestbedFilter)
            queryString += " " + "FROM testinstance_with_testbed ti ";
        else
            queryString += " " + "FROM testinstance ti ";

        queryString += " "
                + "LEFT JOIN frequency f ON f.id=ti.frequency_id ";
        // An instance counts as having an active task when a task in one of these three states
        // points at it; with no match the LEFT JOIN leaves task.id null, which the IS NULL
        // condition picks up.
        if (activeTask != null)
            queryString += " "
                    + "LEFT JOIN task task ON task.testinstance_id=ti.id AND "
                    + "(task.state = 'RUNNING' OR task.state = 'CREATED' OR task.state = 'CANCELLING') ";
        queryString += " ";


        // Joins the conditions with AND and wraps each one in parentheses so an inner OR cannot
        // bind across them, e.g. parts A and X OR Y become (A) AND (X OR Y).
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

        // Registered on the handle so that mapTo(TestInstance.class) below can convert rows of
        // this hand-built query.
        h.registerMapper(new TestInstanceMapper());
        Query<Map<String, Object>> query = h.createQuery(queryString);
        // Parameters in this query string are parsed in the #name form of
        // HashPrefixStatementRewriter, not the :name form the annotated statements use.
        query.setStatementRewriter(new HashPrefixStatementRewriter());

        // Each binding repeats the exact check and prefix used when its condition was added; a
        // condition added without its binding would leave the query with an unbound parameter.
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
        if (usernameIdFilter != null && !usernameIdFilter.isEmpty())
            query = DaoCommon.setVars(query, "usr", usernameIdFilter);
        if (serverIdFilter != null && !serverIdFilter.isEmpty())
            query = DaoCommon.setVars(query, "sid", serverIdFilter);


        List<TestInstance> res = query
                .mapTo(TestInstance.class).list();

        // An empty result becomes Collections.emptyList(), which is immutable, so callers must not
        // add to the returned list in that case.
        if (res.isEmpty())
            return Collections.emptyList();

        return res;
    }
}
