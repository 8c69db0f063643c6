/*
 * Exposes tasks over a JAX-RS JSON API at /task: filtered listing, lookup by id, state-checked
 * updates, bulk creation of tasks for matching test instances, and processing of expired tasks.
 * Each endpoint leaves storage to TaskDao. Every task it returns first goes through addUris, which
 * sets implicit state and URIs, and is then minimized with FULL_WITH_MINIMAL_LINK_IDS. Every
 * endpoint that changes data first calls assureAccessAllowed with CREATE_TASK_AND_RESULT. Task
 * creation reads the AdminDao switches both before and after creating, so disabling tests can
 * suppress a batch or cancel it.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.AdminDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TaskBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * API
 * get all available tasks GET /task
 * get a task GET /task/:id
 * update a task PUT /task/:id
 * remove a task DELETE /task/:id
 * create a task POST /task
 */

@Path("/task")
@Produces(MediaType.APPLICATION_JSON)
public class TaskResource {
    /**
     * Request URI context injected by JAX-RS and passed along to addUris.
     */
    @Context
    UriInfo uriInfo;

    private final TaskDao taskDao;
    private final AdminDao adminDao;
    private final TestInstanceDao testinstanceDAO;


    /**
     * Supplies the access check used by the writing endpoints and the URI tool that addUris
     * applies.
     */
    private final FedmonWebApiServiceConfiguration configuration;


    public TaskResource(TaskDao taskDao, AdminDao adminDao, TestInstanceDao testinstanceDAO,
                        FedmonWebApiServiceConfiguration configuration
    ) {
        this.taskDao = taskDao;
        this.adminDao = adminDao;
        this.testinstanceDAO = testinstanceDAO;
        this.configuration = configuration;
    }


    /**
     * Replaces a stored task only after checking that the path id equals the body id, that a
     * deadline is present, and that stop time and result fit the state. Only CREATED, CANCELLING,
     * RUNNING and CANCELLED pass. FINISHED and EXPIRED are refused, whether they are the new state
     * or the old one. The checked builder is saved with the current timestamp, then given URIs and
     * returned.
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Task update(@NotNull @PathParam("id") Long id, @NotNull Task task, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

        // A body without an id also fails this check, because Long.equals of null is false, so it
        // gets a 400.
        if (!id.equals(task.getId()))
            throw new WebApplicationException("path ID does not match provided JSON id", Response.Status.BAD_REQUEST);

        // The builder is made before the state checks so the CANCELLED case can fill in a missing
        // stop time on the copy that is saved and returned.
        TaskBuilder taskBuilder = new TaskBuilder(task);

        if (task.getDeadline() == null)
            throw new WebApplicationException("Task must always have deadline", Response.Status.BAD_REQUEST);

        switch (task.getState()) {
        case CREATED:
        // States that are not yet done must carry neither a stop time nor a result.
        case CANCELLING:
        case RUNNING:
            if (task.getStop() != null)
                throw new WebApplicationException("Task in state " + task.getState() + " cannot have a stop time set", Response.Status.BAD_REQUEST);
            if (task.getResultId() != null)
                throw new WebApplicationException("Task in state " + task.getState() + " cannot have a result", Response.Status.BAD_REQUEST);
            break;
        case CANCELLED:
            // Example: a client sends CANCELLED with no stop, and the saved and returned task gets
            // stop = now. A stop the client did send is kept.
            if (task.getStop() == null) {
                taskBuilder.setStop(Clock.nowDate());
            }
            if (task.getResultId() != null)
                throw new WebApplicationException("Task set to state " + task.getState() + " cannot have a result set", Response.Status.BAD_REQUEST);
            break;
        case FINISHED:
            throw new WebApplicationException("Cannot change Task to FINISHED, or change FINISHED Task", Response.Status.BAD_REQUEST);
        case EXPIRED:
            throw new WebApplicationException("Cannot change Task to EXPIRED, or change EXPIRED Task", Response.Status.BAD_REQUEST);
        default:
            throw new WebApplicationException("Server implementation bug: Unhandled state: " + task.getState(), Response.Status.INTERNAL_SERVER_ERROR);
        }

        // Saved before addUris runs, so the stored copy is minimized without the URIs added for
        // the response. The second argument is the update time.
        taskDao.updateAll(taskBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS), Clock.nowTimestamp());

        return addUris(uriInfo, taskBuilder).createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }

    /**
     * Both the upper bound and the default for the 'last' parameter of getAll.
     */
    private static int MAX_REQUESTED_TASKS = 100;

    /**
     * Lists at most 'last' tasks: all of them, active ones (active=true), historic ones
     * (active=false) or expired ones (expired=true). Active, historic and expired are judged by
     * the DAO against the current time.
     */
    @GET
    @Timed
    public List<Task> getAll(@QueryParam("active") Boolean active,
                             @QueryParam("expired") Boolean expired,
                             @QueryParam("last") Integer last) {

        if ((active != null) && (expired != null))
            throw new WebApplicationException("The 'active' and 'expired' parameters are mutually exclusive", Response.Status.BAD_REQUEST);

        // Example: last=150 is refused with 400, last=50 passes, and an absent last becomes 100.
        if (
                ((last != null) && (last > MAX_REQUESTED_TASKS))
        )
            throw new WebApplicationException("Maximum " + MAX_REQUESTED_TASKS + " last tasks can be requested. You requested " + last + ".", Response.Status.BAD_REQUEST);

        if (last == null)
            last = MAX_REQUESTED_TASKS;

        List<Task> baseRes;
        // expired=false is rejected rather than read as "not expired"; use active instead.
        if (expired != null) {
            if (!expired)
                throw new WebApplicationException("The 'expired' parameters must either be missing, or set to 'true'", Response.Status.BAD_REQUEST);

            baseRes = taskDao.findExpired(last, Clock.nowTimestamp());
        } else {
            if (active == null) {
                baseRes = taskDao.findAll(last);
            } else {
                if (active) {
                    baseRes = taskDao.findActive(last, Clock.nowTimestamp());
                } else {
                    baseRes = taskDao.findHistoric(last,
                            Clock.nowTimestamp()
                    );
                }
            }
        }

        List<Task> res = new ArrayList<>(baseRes.size());

        for (Task task : baseRes) {
            TaskBuilder taskBuilder = new TaskBuilder(task);
            addUris(uriInfo, taskBuilder);

            res.add(
                    taskBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS)
            );
        }
        return res;
    }


    /**
     * Creates tasks and returns them, in one of two modes. With a positive stresstestCount, that
     * many tasks are requested for each given test instance id, and the other filters are
     * forbidden. Otherwise maxCount is required, and the DAO searches for test instances matching
     * the filters and creates tasks for them, up to maxCount in total.
     */
    @POST
    @Timed
    public List<Task> findAndCreate(@QueryParam("maxCount") Integer maxCount,
                                    @NotNull @QueryParam("runInfo") String runInfo,
                                    @QueryParam("testinstanceid") String testInstanceIdArg,
                                    @QueryParam("testversionname") String testVersionName,
                                    @QueryParam("testdefinitionname") String testDefinitionName,
                                    @QueryParam("testbed") String testbed,
                                    @QueryParam("testname") String testInstanceName,
                                    @QueryParam("stresstestCount") Integer stressTestCount,
                                    @Context HttpServletRequest request
    ) {
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);


        // One start time is shared by every task of this call, and deadlines are derived from it.
        // Each DAO call still gets its own current timestamp as its last argument.
        Timestamp start = Clock.nowTimestamp();

        List<Task> res;

        // The client sends several ids comma-joined, e.g. "17,31"; tasks are created for each of
        // them. Absent, the list holds one null: no id filter.
        List<Integer> testInstanceIds = new ArrayList<>();
        try {
            // Example: "17,31" gives [17, 31]. "17, 31" fails on " 31", and so does "17,,31" on
            // its empty part; both are answered with 400.
            for (String id : (testInstanceIdArg == null) ? new String[] { null } : testInstanceIdArg.split(","))
                testInstanceIds.add((id == null) ? null : Integer.valueOf(id));
        } catch (NumberFormatException e) {
            throw new BadRequestException("testinstanceid must be one or more comma separated integers");
        }

        // A zero or negative stresstestCount falls through to normal mode.
        if ((stressTestCount != null) && (stressTestCount > 0)) {
            // If stressTest is specified, we create N extra tasks for the same test as the test instance specified

            if (testInstanceIdArg == null)
                throw new BadRequestException("stresstestCount requires testinstanceid");

            if ((maxCount != null) || (testVersionName != null) || (testDefinitionName != null) || (testbed != null) || (testInstanceName != null))
                throw new BadRequestException("maxCount, testversionname, testdefinitionname, testbed and testname are not allowed with stresstestcount");

            Admin currentAdmin = adminDao.get();
            // Only the global switch is consulted here; the production switch is not checked for
            // stress tests.
            if (currentAdmin.getDisableAllTests())
                return Collections.emptyList();

            // Stress tasks get their own deadline, start plus
            // STRESSTEST_CREATED_TASK_DEADLINE_MILLIS.
            Timestamp deadline = new Timestamp(start.getTime() + Task.STRESSTEST_CREATED_TASK_DEADLINE_MILLIS);

            List<Task> resBase = new ArrayList<>();
            // Example: stresstestCount=3 with ids 17,31 makes two createMultiple calls, each
            // asking for 3 tasks.
            for (Integer testInstanceId : testInstanceIds)
                resBase.addAll(taskDao.createMultiple(stressTestCount, testInstanceId,
                        runInfo,
                        start,
                        deadline,
                        Clock.nowTimestamp()));

            res = new ArrayList<>(resBase.size());

            for (Task task : resBase) {
                TaskBuilder taskBuilder = new TaskBuilder(task);
                addUris(uriInfo, taskBuilder);

                res.add(
                        taskBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS)
                );
            }
        } else {
            // If not specified, normal behaviour is used.

            if (maxCount == null)
                throw new BadRequestException("maxCount is required");

            // Comma-separated definition names become a list, e.g. "a,b" becomes [a, b]. When
            // absent it stays null.
            List<String> testDefinitionNameArray = (testDefinitionName == null) ? null : Arrays.asList(testDefinitionName.split(","));

            // Any version name that begins with "prod", such as "production", counts as a
            // production request for the admin switch.
            boolean requestedProdTests = (testVersionName != null) && (testVersionName.startsWith("prod"));

            Admin currentAdmin = adminDao.get();
            // Returns before anything is created.
            if (currentAdmin.getDisableAllTests() || (currentAdmin.getDisableProductionTests() && requestedProdTests))
                return Collections.emptyList();

            Timestamp deadline = new Timestamp(start.getTime() + Task.CREATED_TASK_DEADLINE_MILLIS);

            // maxCount caps the tasks created for all ids together.
            List<Task> resBase = new ArrayList<>();
            // Each call may create only what remains of maxCount. Example: maxCount=10 with two
            // ids; if the first call creates 4, the second is asked for 6. Without ids, the single
            // null entry gives one call with the full maxCount.
            for (Integer testInstanceId : testInstanceIds)
                resBase.addAll(taskDao.searchAndCreate(maxCount - resBase.size(),
                        testInstanceId, testVersionName, testDefinitionNameArray, testbed, testInstanceName,
                        runInfo,
                        start,
                        deadline,
                        Clock.nowTimestamp()));

            // check again, in case tests were disabled while the tasks were being created
            currentAdmin = adminDao.get();
            // If all tests were disabled meanwhile, forceCancelStateAll is also called with the
            // wall-clock time. If only production tests were disabled, the created tasks are left
            // as they are. Either way the caller receives an empty list.
            if (currentAdmin.getDisableAllTests() || (currentAdmin.getDisableProductionTests() && requestedProdTests)) {
                if (currentAdmin.getDisableAllTests()) {
                    // force all tasks into the cancel state
                    taskDao.forceCancelStateAll(new Timestamp(System.currentTimeMillis()));
                }
                return Collections.emptyList();
            }

            res = new ArrayList<>(resBase.size());

            for (Task task : resBase) {
                TaskBuilder taskBuilder = new TaskBuilder(task);
                addUris(uriInfo, taskBuilder);

                res.add(
                        taskBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS)
                );
            }
        }


        return res;
    }

    /**
     * The DAO processes tasks that are expired at the current time and returns them, and each is
     * then given URIs and minimized like the other endpoints do.
     */
    @POST
    @Path("expired")
    @Timed
    public List<Task> handleExpired(@Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

        List<Task> resBase = taskDao.handleExpired(Clock.nowTimestamp());

        List<Task> res = new ArrayList<>(resBase.size());

        for (Task task : resBase) {
            TaskBuilder taskBuilder = new TaskBuilder(task);
            addUris(uriInfo, taskBuilder);

            res.add(taskBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS));
        }
        return res;
    }


    @GET
    @Path("{id}")
    @Timed
    public Task get(@NotNull @PathParam("id") Long id) {
        Task resBase = taskDao.findById(id);

        if (resBase == null) {
            // A missing id is answered with 404 rather than an empty body.
            throw new NotFoundException("There is no object with id=" + id);
        }

        return addUris(uriInfo, resBase).createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }


    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Long id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

        // A void JAX-RS method, so the response is 204 No Content when deleteById returns
        // normally.
        taskDao.deleteById(id);
    }

    /**
     * Wraps the task in a new builder, then sets implicit state and URIs on it. The asserts only
     * take effect when Java assertions are enabled.
     */
    public TaskBuilder addUris(UriInfo uriInfo, Task orig) {
        assert orig != null;
        assert orig.getId() != null;

        TaskBuilder res = new TaskBuilder(orig);

        res.useImplicitState();

        res = configuration.getUriTool().setUriRecursive(res);

        return res;
    }

    /**
     * Changes the given builder and returns what setUriRecursive returns. getAll, findAndCreate
     * and handleExpired discard that return value and keep using the builder they passed in, while
     * update uses the returned one.
     */
    public TaskBuilder addUris(UriInfo uriInfo, TaskBuilder orig) {
        assert orig != null;
        assert orig.getId() != null;

        orig.useImplicitState();

        return configuration.getUriTool().setUriRecursive(orig);
    }

}
