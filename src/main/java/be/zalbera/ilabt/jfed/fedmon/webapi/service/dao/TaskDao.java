/*
 * Maps tasks in the database to Task objects through JDBI SQL-object annotations, and TaskMapper
 * turns each returned task row into a Task. A task's state is a PostgreSQL taskstate enum. Every
 * deadline check compares against a :now argument from the caller, not a database clock. "Active"
 * means CREATED, RUNNING or CANCELLING with the deadline not yet passed. handleExpired moves
 * overdue active tasks to EXPIRED.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.dao.BindPostgressStringArray;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlCall;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(TaskMapper.class)
public abstract class TaskDao {

    @SqlQuery("INSERT INTO task (id,testinstance_id, start, deadline, log, run_info, state) "
            + "VALUES "
            + "(DEFAULT,"
            + ":testInstanceId, :start, :deadline, :log, :runInfo,"
            + " CAST(:state AS taskstate)) "
            + "RETURNING id")
    abstract public Long insert(@BindBean Task task);

    /**
     * Changes only a task that is not EXPIRED, FINISHED or CANCELLED and whose deadline is
     * strictly after now. For example, a RUNNING task with deadline 10:00 and now 10:05 is left as
     * is, and no error is raised.
     */
    @SqlUpdate("UPDATE task"
            + " SET state=CAST(:state AS taskstate)"
            + " WHERE id=:id"
            + "   AND state NOT IN ('EXPIRED','FINISHED','CANCELLED')"
            + "   AND deadline > :now"
    )
    abstract public void updateState(@Bind("id") Long id, @Bind("state") Task.State state, @Bind("now") Timestamp now);

    /**
     * Overwrites all mutable columns under the same guard as updateState. It also matches no row
     * when the new state is EXPIRED or FINISHED, so this method can never move a task into either
     * state.
     */
    @SqlUpdate("UPDATE task "
            + "SET deadline=:deadline"
            + ",log=:log"
            + ",result_id=:resultId"
            + ",run_info=:runInfo"
            + ",stop=:stop"
            + ",state=CAST(:state AS taskstate) "
            + "WHERE id=:id"
            + "   AND state NOT IN ('EXPIRED','FINISHED','CANCELLED')"
            + "   AND :state NOT IN ('EXPIRED','FINISHED')"
            + "   AND deadline > :now"
    )
    abstract public void updateAll(@BindBean Task task, @Bind("now") Timestamp now);

    /**
     * Cancels every CREATED or RUNNING task that is not overdue in one statement; CANCELLING tasks
     * are left untouched.
     */
    @SqlUpdate("UPDATE task SET state='CANCELLED' WHERE state IN ('CREATED','RUNNING') "
            + "  AND deadline > :now"
    )
    abstract public void forceCancelStateAll(@Bind("now") Timestamp now);

    /**
     * Selects the same rows as forceCancelStateAll but moves them to CANCELLING, a state
     * findActive still counts as active.
     */
    @SqlUpdate("UPDATE task SET state='CANCELLING' WHERE state IN ('CREATED','RUNNING') "
            + "  AND deadline > :now"
    )
    abstract public void forceCancellingStateAll(@Bind("now") Timestamp now);

    /**
     * The join limits this to tasks whose test instance uses the given user as its parameter value
     * and is not selftest-immune. The deadline test is >=, so a deadline equal to now still
     * qualifies, unlike the two methods above.
     */
    @SqlUpdate("UPDATE task t SET state='CANCELLING' FROM testinstance ti WHERE t.testinstance_id = ti.id "
            + " AND ti.user_parameter_value = :userId "
            + " AND t.state IN ('CREATED','RUNNING') "
            + " AND ti.selftest_immune IS false "
            + " AND t.deadline >= :now"
    )
    abstract public void forceCancellingStateForUser(@Bind("userId") String userId, @Bind("now") Timestamp now);

    /**
     * Stores the result and sets FINISHED unless the task is CANCELLING or CANCELLED. There is no
     * deadline check, so EXPIRED or already FINISHED tasks are updated too.
     */
    @SqlUpdate("UPDATE task SET result_id=:resultId,state='FINISHED' WHERE id=:id AND (state != 'CANCELLING' AND state != 'CANCELLED')")
    abstract public void setResult(@Bind("id") Long taskId, @Bind("resultId") Long resultId);

    @SqlQuery("SELECT id,testinstance_id,start,deadline,stop,log,result_id,run_info,state FROM task WHERE id = :id")
    abstract public Task findById(@NotNull @Bind("id") Long id);

    /**
     * There is no ORDER BY, so the list order is whatever the database returns.
     */
    @SqlQuery("SELECT id,testinstance_id,start,deadline,stop,log,result_id,run_info,state FROM task WHERE testinstance_id = :testInstanceId")
    abstract public List<Task> findByTestInstanceId(@Bind("testInstanceId") Integer testInstanceId);

    /**
     * Newest ids come first, capped at last rows. A deadline equal to now still counts as active.
     */
    @SqlQuery("SELECT id,testinstance_id,start,deadline,stop,log,result_id,run_info,state FROM task WHERE "
            + "(state = 'CREATED' OR state = 'RUNNING' OR state = 'CANCELLING')"
            + " AND "
            + " deadline >= :now"
            + " "
            + " ORDER BY id DESC "
            + " LIMIT :last")
    abstract public List<Task> findActive(@Bind("last") int last, @Bind("now") Timestamp now);

    /**
     * For rows with non-null state and deadline, this is the exact complement of findActive. For
     * example, an overdue RUNNING task is historic even before handleExpired marks it EXPIRED.
     */
    @SqlQuery("SELECT id,testinstance_id,start,deadline,stop,log,result_id,run_info,state FROM task WHERE "
            + "(NOT (state = 'CREATED' OR state = 'RUNNING' OR state = 'CANCELLING') )"
            + " OR "
            + " deadline < :now"
            + " "
            + " ORDER BY id DESC "
            + " LIMIT :last")
    abstract public List<Task> findHistoric(@Bind("last") int last, @Bind("now") Timestamp now);

    /**
     * @return list of tasks that are/were overdue
     */
    @SqlQuery("SELECT id,testinstance_id,start,deadline,stop,log,result_id,run_info,state FROM task WHERE "
            + "(state = 'CREATED' OR state = 'RUNNING' OR state = 'CANCELLING' OR state = 'EXPIRED')"
            + " AND "
            + " deadline < :now"
            + " "
            + " ORDER BY id DESC "
            + " LIMIT :last")
    abstract public List<Task> findExpired(@Bind("last") int last, @Bind("now") Timestamp now);

    /**
     * Marks overdue active tasks as EXPIRED.
     *
     * @return list of tasks that were marked as expired
     */
    @SqlQuery("UPDATE task SET state = 'EXPIRED' "
            + " WHERE (state = 'CREATED' OR state = 'RUNNING' OR state = 'CANCELLING')"
            + " AND "
            + "      deadline < :now"
            + "  RETURNING id,testinstance_id,start,deadline,stop,log,result_id,run_info,state"
    )
    abstract public List<Task> handleExpired(@Bind("now") Timestamp now);

    @SqlQuery("SELECT id,testinstance_id,start,deadline,stop,log,result_id,run_info,state "
            + " FROM task "
            + " ORDER BY id DESC "
            + " LIMIT :last"
    )
    abstract public List<Task> findAll(@Bind("last") int last);

    @SqlCall("DELETE FROM task WHERE id = :id")
    abstract public void deleteById(@Bind("id") Long id);

    /**
     * Reads only the bean's id property; the other fields play no part in the match.
     */
    @SqlCall("DELETE FROM task WHERE id = :id")
    abstract public void delete(@BindBean Task task);

    /**
     * In one INSERT ... SELECT, creates a CREATED task for each due instance that meets all of
     * these conditions: it is enabled, next_run is null or not after now, its frequency exists and
     * its description does not start with "never", its user has not failed a selftest unless the
     * instance is immune, and it has no open task with deadline at or after now. A null filter
     * argument is switched off because COALESCE falls back to the row's own value. At most
     * maxCount tasks are inserted and returned.
     */
    @SqlQuery("INSERT INTO task (testinstance_id, start, deadline, run_info, state)\n" +
            "SELECT ti.id,:start,:deadline,:runInfo,'CREATED'\n" +
            "FROM testinstance_with_testbed ti\n" +
            " LEFT JOIN frequency f ON f.id = ti.frequency_id \n" +
            " LEFT JOIN sfa_user u ON u.id = ti.user_parameter_value \n" +
            " WHERE ( ti.next_run IS NULL OR ti.next_run <= :now )\n" +
            "      AND ti.enabled \n" +
            "      AND (ti.selftest_immune OR u.selftest_failed IS NULL OR (NOT u.selftest_failed) ) \n" +
            "      AND (ti.test_version_name=COALESCE(:testVersionName,ti.test_version_name)) \n" +
            "      AND (ti.testdefinition_id=ANY(COALESCE(:testDefinitionNameArray,array[ti.testdefinition_id]))) \n" +
            "      AND (ti.id=COALESCE(:testInstanceId,ti.id)) \n" +
            "      AND (ti.name=COALESCE(:testInstanceName,ti.name))\n" +
            "      AND (ti.testbed_id IS NULL OR ti.testbed_id=COALESCE(:testbed,ti.testbed_id)) \n" +
            "      AND (NOT EXISTS (SELECT ta.testinstance_id FROM task ta WHERE " +
            "                              ta.state IN ('CREATED','RUNNING','CANCELLING') AND  " +
            "                               ta.deadline >= :now AND" +
            "                              ta.testinstance_id = ti.id))\n" +
            "      AND f.description NOT ILIKE 'never%' \n" +
            "      AND ti.frequency_id IS NOT NULL \n" +
            " LIMIT :maxCount\n" +
            " RETURNING id,testinstance_id,start,deadline,stop,log,result_id,run_info,state"
    )
    abstract public List<Task> searchAndCreate(@NotNull @Bind("maxCount") Integer maxCount,
                                               @Bind("testInstanceId") Integer testInstanceId,
                                               @Bind("testVersionName") String testVersionName,
                                               @BindPostgressStringArray("testDefinitionNameArray") List<String> testDefinitionNameArray,
                                               @Bind("testbed") String testbed,
                                               @Bind("testInstanceName") String testInstanceName,
                                               @Bind("runInfo") String runInfo,
                                               @Bind("start") Timestamp start,
                                               @Bind("deadline") Timestamp deadline,
                                               @Bind("now") Timestamp now);

    /**
     * Inserts exactly one CREATED task without any of searchAndCreate's eligibility checks and
     * returns it as a one-element list.
     */
    @SqlQuery("INSERT INTO task (testinstance_id, start, deadline, run_info, state)\n"
            + " VALUES (:testInstanceId,:start,:deadline,:runInfo,'CREATED') \n"
            + " RETURNING id,testinstance_id,start,deadline,stop,log,result_id,run_info,state"
    )
    abstract public List<Task> createSingle(@Bind("testInstanceId") int testInstanceId,
                                            @Bind("runInfo") String runInfo,
                                            @Bind("start") Timestamp start,
                                            @Bind("deadline") Timestamp deadline,
                                            @Bind("now") Timestamp now);

    // All tasks are created within a single transaction.
    @Transaction
    public List<Task> createMultiple(@Bind("stressTestCount") int stressTestCount,
                                     @Bind("testInstanceId") int testInstanceId,
                                     @Bind("runInfo") String runInfo,
                                     @Bind("start") Timestamp start,
                                     @Bind("deadline") Timestamp deadline,
                                     @Bind("now") Timestamp now) {
        List<Task> res = new ArrayList<>();

        // A count of zero or less gives an empty list. Under @Transaction, a failing insert also
        // rolls back the earlier ones.
        for (int i = 0; i < stressTestCount; ++i)
            res.addAll(createSingle(testInstanceId, runInfo, start, deadline, now));

        return res;
    }

}
