/*
 * Serves the REST endpoints under /result for monitoring test results. The POST handler checks and
 * stores one incoming result, computes its expiry and next run with FedmonLogic, links it to its
 * task, and then updates the test instance's RRD files and statistics as a best-effort step. The
 * GET handlers read results by id or by query filters: search turns its query parameters into
 * either a "last result" query or a "history" query, and searchExtractedData reuses search to
 * stream one plain-text line per matching result. Each returned result goes through addUris, and
 * embedParentLinks is applied when embed is true; all DAOs and the configuration are shared,
 * injected collaborators.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.AdminDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FrequencyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResultDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDefinitionDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceStatisticsDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdminBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Task;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonLogic;
import be.zalbera.ilabt.jfed.fedmon.origins_service.util.EmailSender;
import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.TextUtil;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.skife.jdbi.v2.exceptions.TransactionFailedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/result")
@Produces(MediaType.APPLICATION_JSON)
public class ResultResource {
    private static final Logger LOG = LoggerFactory.getLogger(ResultResource.class);

    /**
     * Injected by JAX-RS for each request; createResultAndDeleteTask uses its absolute path to
     * build the new result's URI, and get and search pass it on to addUris.
     */
    @Context UriInfo uriInfo;

    private final AdminDao adminDao;
    private final TaskDao taskDao;
    private final ResultDao resultDAO;
    private final TestInstanceDao testInstanceDao;
    private final TestInstanceStatisticsDao testInstanceStatisticsDao;
    private final UserDao userDao;
    private final FrequencyDao frequencyDao;
    private final TestDefinitionDao testDefinitionDao;
    private final TestbedResource testbedResource;
    private final FedmonWebApiServiceConfiguration configuration;
    private final EmailSender emailSender;

    /**
     * Only stores the collaborators it is given and checks none of them for null, so a missing DAO
     * fails only when an endpoint first uses it.
     */
    public ResultResource(TaskDao taskDao, ResultDao resultDAO, TestInstanceDao testInstanceDao,
                          TestInstanceStatisticsDao testInstanceStatisticsDao,
                          FrequencyDao frequencyDao, TestDefinitionDao testDefinitionDao,
                          AdminDao adminDao, UserDao userDao, TestbedResource testbedResource,
                          FedmonWebApiServiceConfiguration configuration, EmailSender emailSender) {
        this.adminDao = adminDao;
        this.taskDao = taskDao;
        this.resultDAO = resultDAO;
        this.testInstanceDao = testInstanceDao;
        this.testInstanceStatisticsDao = testInstanceStatisticsDao;
        this.frequencyDao = frequencyDao;
        this.testDefinitionDao = testDefinitionDao;
        this.userDao = userDao;
        this.testbedResource = testbedResource;
        this.configuration = configuration;
        this.emailSender = emailSender;
    }

    /**
     * Steps run in this order: access check, required-field checks, lookups, self-test gate,
     * expiry calculation, insert, task link, RRD update, response. Everything after the insert
     * cannot undo the stored result.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Result createResultAndDeleteTask(@NotNull Result result, @Context HttpServletRequest request) {
        // Runs before any validation or database access, so a request that is not allowed never
        // reaches the lookups below.
        configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);
        LOG.debug("createResultAndDeleteTask() called with result=" + result);
        // The test instance id, summary and created timestamp are required; if any is missing the
        // request fails with 400 before anything is read or written.
        if (result.getTestInstanceId() == null)
            throw new BadRequestException("Result does not have a testinstanceid");
        if (result.getSummary() == null)
            throw new BadRequestException("Result does not have a summary");
        if (result.getCreated() == null)
            throw new BadRequestException("Result does not have a timestamp");

        // One instant is used both as the cancel timestamp of the task and as the received date
        // passed to FedmonLogic, so both share the same time.
        Date now = Clock.nowDate();

        TestInstance testInstance = testInstanceDao.findById(result.getTestInstanceId());
        if (testInstance == null)
            throw new BadRequestException("Result testinstanceid does not exist");

        // A test instance without a frequency id gets a null frequency, and FedmonLogic receives
        // that null as it is.
        Frequency testInstanceFrequency = (testInstance.getFrequencyId() == null)?null:frequencyDao.findById(testInstance.getFrequencyId());

        TestDefinition testDefinition = testDefinitionDao.findById(testInstance.getTestDefinitionId());
        // The presence check uses getUserParameter while the lookup uses getUserIdParameter; when
        // there is no user parameter, user stays null and the self-test gate below is skipped.
        User user = (testInstance.getUserParameter() == null) ? null : userDao.findById(testInstance.getUserIdParameter());

        // A user whose self test failed blocks the result unless the instance is marked immune; a
        // null immunity flag counts as not immune because only Boolean.TRUE matches. The task is
        // set to CANCELLED and the call ends with 205 RESET_CONTENT, so no result row is written.
        if (user != null && Objects.equals(user.getSelfTestFailed(), Boolean.TRUE)
                && !Objects.equals(testInstance.getSelfTestImmune(), Boolean.TRUE)
        ) {
            taskDao.updateState(result.getTaskId(), Task.State.CANCELLED, new Timestamp(now.getTime()));
            throw new WebApplicationException("Self test for user has failed. Result was not committed.", Response.Status.RESET_CONTENT);
        }

        Date resultReceivedDate = now;

        FedmonLogic.NextRunAndExpire nextRunAndExpire = null;
        try {
            // Returns the expire and next-run dates that are stored with the result; the catch
            // below treats any failure here as serious enough to halt all testing.
            nextRunAndExpire = FedmonLogic.calculateResultNextRunAndExpire(
                    result, testInstance, testInstanceFrequency, testDefinition, resultReceivedDate);
        } catch (Exception e) {
            // Safety brake: the admin record is rewritten with disableAllTests set, the admin gets
            // an email with the stack trace, and the original exception is then rethrown, so the
            // request still fails.
            LOG.error("Exception while calculating expire and nextRun. (This is bad!)", e);

            // safety brake, stop all tests
            {
                Admin adminInfo = adminDao.get();
                // The builder copies the current admin settings, so only the disable-all flag
                // changes when the record is updated.
                adminInfo = new AdminBuilder(adminInfo).setDisableAllTests(true).create();
                LOG.warn("SAFETY BRAKE: will stop ALL tests now.");
                adminDao.update(adminInfo);

                String message =
                        "MAJOR BUG: Stopped all tests!\n" +
                                "\n" +
                                "Exception while calculating expire and nextRun. This is bad! Safety " +
                                "brake activated: stopped all tests." +
                                "\n" +
                                "Stacktrace:\n" +
                                IOUtils.exceptionToStacktraceString(e) + "\n";

                emailSender.sendToAdmin(
                        "MAJOR BUG: Stopped all tests!",
                        message);
            }

            // Rethrows the caught exception unchanged; the brake above has already been persisted
            // and emailed by this point.
            throw e;
        }
        // Note: the test result should have an expire date, which is used to determine if it is too long ago to be used as a result. It it then expired, so the same test can be used to create a new one.

        if (nextRunAndExpire.getExpire() == null) {
            // Fallback when FedmonLogic produced no expire date: the client-supplied expire is
            // used, and the computed next run is kept.
            if (result.getExpire() != null) {
                LOG.debug("Expire could not be calculated, but Result has expire info, so we'll use that.");
                nextRunAndExpire = new FedmonLogic.NextRunAndExpire(result.getExpire(), nextRunAndExpire.getNextRun());
            }
        }


        // The builder is kept because create() is called again for the RRD insert, so the RRD gets
        // a Result built from the same data that was stored.
        ResultBuilder commitedResult = new ResultBuilder(result);
        Long resultId = null;
        try {
            // The result is stored together with the computed expire and next run; the returned id
            // is used for the task link and the response URI.
            resultId = resultDAO.insert(commitedResult.create(), nextRunAndExpire.getExpire(), nextRunAndExpire.getNextRun());
        } catch (TransactionFailedException e) {
            // ResultInsertException can arrive wrapped in jdbi's TransactionFailedException or
            // directly; both map to 409 CONFLICT, and any other transaction failure is rethrown
            // unchanged.
            if (e.getCause() instanceof ResultDao.ResultInsertException) {
                throw new WebApplicationException(e.getMessage(), e, Response.Status.CONFLICT);
            }
            throw e;
        } catch (ResultDao.ResultInsertException e) {
            throw new WebApplicationException(e.getMessage(), e, Response.Status.CONFLICT);
        }
        LOG.debug("createResultAndDeleteTask created result " + resultId);
        // Only results that carry a task id are linked to their task. If the insert returned no id
        // in that case, the method returns null right away and skips the RRD update.
        if (result.getTaskId() != null) {
            if (resultId == null) {
                return null;
            }

            LOG.debug("createResultAndDeleteTask is updating task " + result.getTaskId() + " with result " + resultId);

            taskDao.setResult(result.getTaskId(), resultId);
        }

        // RRD
        {
            // For the two test instance ids listed, the RRD step logs at info level with extra
            // detail; for every other instance the same events are logged at debug level.
            final boolean debugHack = testInstance.getId() != null && (
                    testInstance.getId().equals(7) || testInstance.getId().equals(135));

            // This block runs after the result is committed, and every Throwable is caught and
            // logged, so RRD or statistics failures never change the response.
            try {
                // first version, tries to create the RRD if missing, else just updates
                // possible improvement: only create (and delete files) if test itself was just enabled.

                RrdManager rrdManager = new RrdManager(configuration);

                // A new RrdManager is built from the configuration on each call. get may return
                // null, an empty list or a list that contains null entries, and each of these
                // cases is handled below.
                List<TestInstanceRrd> testInstanceRrds = rrdManager.get(testInstance, testInstanceFrequency, testDefinition, false);
                if (testInstanceRrds != null) {
                    // The start time is taken once before the loop, so each "Handled RRD update"
                    // duration is counted from the loop start. For example, two RRDs taking 5 ms
                    // and 7 ms log about 5 ms and then about 12 ms.
                    long startTime = System.currentTimeMillis();
                    if (testInstanceRrds.isEmpty()) {
                        LOG.debug("testInstanceRrds.isEmpty()");
                        if (debugHack)
                            LOG.info("ResultResource RRD handling debugHack ti={} testInstanceRrds.isEmpty()", testInstance.getId());
                    }
                    for (TestInstanceRrd testInstanceRrd : testInstanceRrds) {

                        if (debugHack)
                            LOG.info("ResultResource RRD handling debugHack ti={} handling TestInstanceRrd type={} class={} enabled={} td.id={} td.type={}",
                                    testInstance.getId(),
                                    (testInstanceRrd == null)?"NULL":testInstanceRrd.getType(),
                                    (testInstanceRrd == null)?"NULL":testInstanceRrd.getClass().getName(),
                                    (testInstanceRrd == null)?"NULL":testInstanceRrd.isEnabled(),
                                    testDefinition.getId(),
                                    testDefinition.getType()
                            );

                        // Only non-null, enabled RRDs are written; disabled and null entries are
                        // just logged.
                        if (testInstanceRrd != null && testInstanceRrd.isEnabled()) {
                            LOG.debug("Handling RRD");

                            // A missing RRD is created first, so the insert always targets an
                            // existing file.
                            if (!testInstanceRrd.exists()) {
                                testInstanceRrd.create();
                            }

                            testInstanceRrd.insert(commitedResult.create());


                            LOG.debug("updating statistics in TestInstance if needed");

                            // Statistics are serialized to JSON with a new ObjectMapper and saved
                            // for the test instance id; a null result leaves the stored statistics
                            // as they were.
                            TestInstanceStatistics.RrdStatistics updatedStatistics = testInstanceRrd.getTestStatistics();
                            if (updatedStatistics != null) {
                                String testStatisticsJsonText = new ObjectMapper().writeValueAsString(updatedStatistics);
                                testInstanceStatisticsDao.updateTestStatistics(testInstance.getId(), testStatisticsJsonText);
                                if (debugHack)
                                    LOG.info("ResultResource RRD handling debugHack ti={} updated statistics: {}", testInstance.getId(), testStatisticsJsonText);
                            } else {
                                if (debugHack)
                                    LOG.info("ResultResource RRD handling debugHack ti={} updatedStatistics == null", testInstance.getId());
                            }

                            LOG.debug("updating summation in TestInstance if needed");

                            // Same pattern for the summation: a non-null summation replaces the
                            // stored JSON, and a null one changes nothing.
                            TestInstanceStatistics.Summation updatedSummation = testInstanceRrd.getSummation();
                            if (updatedSummation != null) {
                                String summationJsonText = new ObjectMapper().writeValueAsString(updatedSummation);
                                testInstanceStatisticsDao.updateSummation(testInstance.getId(), summationJsonText);
                            }

                            long stopTime = System.currentTimeMillis();
                            LOG.debug("Handled RRD update in " + (stopTime - startTime) + " ms");
                            if (debugHack)
                                LOG.info("ResultResource RRD handling debugHack ti={} Handled RRD update in " + (stopTime - startTime) + " ms", testInstance.getId());
                        } else {
                            if (testInstanceRrd != null) {
                                LOG.debug("testInstanceRrd.isEnabled() == " + testInstanceRrd.isEnabled());
                                if (debugHack)
                                    LOG.info("ResultResource RRD handling debugHack ti={} a testInstanceRrd.isEnabled() == {}", testInstance.getId(), testInstanceRrd.isEnabled());
                            } else {
                                LOG.debug("testInstanceRrd == null");
                                if (debugHack)
                                    LOG.info("ResultResource RRD handling debugHack ti={} a testInstanceRrd == null", testInstance.getId());
                            }
                        }
                    }
                } else {
                    if (debugHack)
                        LOG.info("ResultResource RRD handling debugHack ti={} testInstanceRrds == null", testInstance.getId());
                    else
                        LOG.debug("testInstanceRrds == null");
                }
            } catch (Throwable e) {
                // In the debug case this logs at info level without the exception; otherwise it
                // logs at error level with the stack trace. In both cases the request goes on.
                if (debugHack)
                    LOG.info("ResultResource RRD handling debugHack ti={} Something went wrong trying to update RDD. Will ignore that.", testInstance.getId());
                else
                    LOG.error("Something went wrong trying to update RDD. Will ignore that.", e);
            }
        }

        // The new URI is the request's absolute path with the id appended; a POST to .../result
        // with id 42 gives .../result/42.
        UriBuilder ub = uriInfo.getAbsolutePathBuilder();
        URI uri = ub.path("" + resultId).build();
        // The response holds only the new id and its URI, not the stored result's fields.
        return new ResultBuilder().setId(resultId).setUri(uri).create();
    }

    /**
     * Returns null for null input and returns the input unchanged when it has no test instance id
     * or no embedded test instance. Otherwise it rebuilds the embedded test definition and server
     * parameter through their builders and stores the test instance in its FULL-minimized form.
     */
    private Result embedParentLinks(Result orig) {
        if (orig == null)
            return null;
        if (orig.getTestInstanceId() == null)
            return orig;
        ResultBuilder resultBuilder = new ResultBuilder(orig);

        if (resultBuilder.getTestInstance() == null)
            return orig;

        TestInstanceBuilder testInstanceBuilder = new TestInstanceBuilder(resultBuilder.getTestInstance());

        if (testInstanceBuilder.getTestDefinition() != null) {
            TestDefinitionBuilder testDefinitionBuilder = new TestDefinitionBuilder(testInstanceBuilder.getTestDefinition());
            testInstanceBuilder.setTestDefinition(testDefinitionBuilder.create());
        }

        if (testInstanceBuilder.getServerParameter() != null) {
            ServerBuilder serverBuilder = new ServerBuilder(testInstanceBuilder.getServerParameter());
            testInstanceBuilder.setServerParameter(serverBuilder.create());
        }

        resultBuilder.setTestInstance(testInstanceBuilder.create());

        // This replaces the value set just above, so only the minimized test instance ends up in
        // the returned result.
        resultBuilder.setTestInstance(testInstanceBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL));

        return resultBuilder.create();
    }

    /**
     * Looks up one result by id. Because embedParentLinks passes null through, an unknown id gives
     * 404 whether or not embed is set.
     */
    @GET
    @Path("{id}")
    @Timed
    public Result get(@NotNull @PathParam("id") Long id, @QueryParam("embed") Boolean embed) {
        // Only checked when assertions are enabled; @NotNull on the parameter is the check
        // enforced at the request boundary.
        assert id != null;
        Result res = resultDAO.findById(id);

        if (embed != null && embed) {
            res = embedParentLinks(res);
        }


        if (res == null) {
            throw new NotFoundException("There is no object with id=" + id);
        }

        // addUris requires a non-null id, which holds here because the result came from a lookup
        // by id.
        return addUris(uriInfo, res);
    }

    /**
     * Parses last, turns each filter string into a list through ResourceCommon, and settles
     * conflicting flags. It then picks exactly one of two modes: last mode returns the most recent
     * result per match, and history mode returns many results of a single test instance. Any
     * combination that needs both modes is rejected with 400.
     */
    @GET
    @Timed
    public List<Result> search(
            @QueryParam("last") String last,
            @QueryParam("testinstanceid") String testInstanceIds,
            @QueryParam("testversionname") String testVersionNames,
            @QueryParam("testdefinitionname") String testDefinitionNames,
            @QueryParam("testbedcategory") String testbedCategories,
            @QueryParam("testname") String testInstanceNames,
            @QueryParam("testbed") String testbedNames,
            @QueryParam("server") String serverIds,
            @QueryParam("testbed_urn") String testbedUrnNames,
            @QueryParam("geni_testbed") String testbedGeniNames,
            @QueryParam("summary") String summaries,
            @QueryParam("enabled") String enabledParam,
            @QueryParam("disabled") String disabledParam,
            @QueryParam("expired") String expiredParam,
            @QueryParam("cancelled_excluded") String cancelledExcludedParam,
            @QueryParam("cancelled_included") String cancelledIncludedParam,
            @QueryParam("from") Date from,
            @QueryParam("till") Date till,
            @QueryParam("embed") Boolean embed
    ) {
        // Cases for last: absent gives not set and -1; blank gives single-last with 1; text
        // recognised by TextUtil.stringToBoolean gives set and single-last equal to that truth
        // value, with 1 or -1; an integer gives multi-last with that count; anything else gives
        // 400. For example last=5 means multi-last with 5, and a boolean false means not set,
        // which later selects history mode.
        boolean lastParamSet;
        boolean lastParamIsSingleLast;
        boolean lastParamIsMultiLast;
        int lastParamIntValue;
        if (last != null) {
            lastParamSet = true;
            if (last.trim().isEmpty()) {
                lastParamIsSingleLast = true;
                lastParamIsMultiLast = false;
                lastParamIntValue = 1;
            } else {
                Boolean truthRes = TextUtil.stringToBoolean(last);
                if (truthRes != null) {
                    lastParamSet = truthRes;
                    lastParamIsSingleLast = truthRes;
                    lastParamIsMultiLast = false;
                    lastParamIntValue = truthRes ? 1 : -1;
                } else {
                    try {
                        // Any integer is accepted here, zero and negatives included; later only a
                        // value above zero is used as a history limit.
                        lastParamIntValue = Integer.parseInt(last);
                        lastParamIsMultiLast = true;
                        lastParamIsSingleLast = false;
                    } catch (NumberFormatException e) {
                        throw new WebApplicationException("last parameter is not understood: \"" + last + "\"", Response.Status.BAD_REQUEST);
                    }
                }
            }
        } else {
            lastParamSet = false;
            lastParamIsSingleLast = false;
            lastParamIsMultiLast = false;
            lastParamIntValue = -1;
        }

        List<Integer> testInstanceIdFilter = ResourceCommon.parseIntListArg(testInstanceIds);
        List<String> versionNameFilter = ResourceCommon.parseArg(testVersionNames);
        List<String> testInstanceNameFilter = ResourceCommon.parseArg(testInstanceNames);
        List<String> testDefinitionNameFilter = ResourceCommon.parseArg(testDefinitionNames);
        List<String> testbedCategoryFilter = ResourceCommon.parseArg(testbedCategories);
        List<String> testbedGeniNameFilter = ResourceCommon.parseArg(testbedGeniNames);
        List<String> testbedUrnFilter = ResourceCommon.parseArg(testbedUrnNames);
        List<String> testbedNameFilter = ResourceCommon.parseArg(testbedNames);
        List<Integer> serverIdFilter = ResourceCommon.parseIntListArg(serverIds);

        // Both enabled and disabled may be given only when they disagree; giving both as true (or
        // both as false) is a contradiction and fails with 400.
        if (disabledParam != null && enabledParam != null && ResourceCommon.parameterTruth(disabledParam) == ResourceCommon.parameterTruth(enabledParam)) {
            throw new WebApplicationException("disabled and enabled query parameter conflict", Response.Status.BAD_REQUEST);
        }

        // disabled is the filter that is actually used. When only enabled is given, it is
        // inverted, so enabled=true means disabled=false; null means no filter on enabled state.
        Boolean disabled;
        if (disabledParam == null) {
            Boolean tmp = ResourceCommon.parameterTruthOrNull(enabledParam);
            disabled = (tmp == null) ? null : !tmp;
        } else {
            disabled = ResourceCommon.parameterTruthOrNull(disabledParam);
        }

        // Cancelled results are included by default. The two parameters conflict only when their
        // raw strings are identical; otherwise cancelled_included is applied second, so its value
        // decides the outcome.
        ResultDao.CancelledTestResultIncluded cancelledIncluded = ResultDao.CancelledTestResultIncluded.INCLUDED;
        if (cancelledExcludedParam != null && cancelledIncludedParam != null && Objects.equals(cancelledExcludedParam, cancelledIncludedParam)) {
            LOG.error("cancelled_excluded (" + cancelledExcludedParam + ") contradicts cancelled_included (" + cancelledIncludedParam + ")");
            throw new WebApplicationException("cancelled_excluded contradicts cancelled_included", Response.Status.BAD_REQUEST);
        }
        if (cancelledExcludedParam != null)
            cancelledIncluded = ResourceCommon.parameterTruth(cancelledExcludedParam) ? ResultDao.CancelledTestResultIncluded.EXCLUDED : ResultDao.CancelledTestResultIncluded.INCLUDED;
        if (cancelledIncludedParam != null)
            cancelledIncluded = ResourceCommon.parameterTruth(cancelledIncludedParam) ? ResultDao.CancelledTestResultIncluded.INCLUDED : ResultDao.CancelledTestResultIncluded.EXCLUDED;

        Boolean expired = ResourceCommon.parameterTruthOrNull(expiredParam);

        List<String> summary = ResourceCommon.parseArg(summaries);

        // Each filter below votes for last mode, history mode or both. noSummary marks filters
        // that cannot be combined with the summary filter.
        boolean mustBeHistory = false;
        boolean mustBeLast = false;

        // a bit more strict, to make sure code does not branch to wrong result when missing an indicator here.
        boolean noSummary = false;

        // History mode works on exactly one test instance, so having no id filter, or two or more
        // ids, forces last mode.
        if (testInstanceIdFilter == null || testInstanceIdFilter.size() != 1) {
            // history mode only supports 1 test instance id at a time
            mustBeLast = true;
        }

        // Each of these filters, plus a disabled filter and the exclusion of cancelled results,
        // exists only in the general last query, so each forces last mode and rules out the
        // summary filter.
        if (!ResourceCommon.empty(versionNameFilter)) {
            mustBeLast = true;
            noSummary = true;
        }
        if (!ResourceCommon.empty(testInstanceNameFilter)) {
            mustBeLast = true;
            noSummary = true;
        }
        if (!ResourceCommon.empty(testDefinitionNameFilter)) {
            mustBeLast = true;
            noSummary = true;
        }
        if (!ResourceCommon.empty(testbedCategoryFilter)) {
            mustBeLast = true;
            noSummary = true;
        }
        if (!ResourceCommon.empty(testbedGeniNameFilter)) {
            mustBeLast = true;
            noSummary = true;
        }
        if (!ResourceCommon.empty(testbedUrnFilter)) {
            mustBeLast = true;
            noSummary = true;
        }
        if (!ResourceCommon.empty(testbedNameFilter)) {
            mustBeLast = true;
            noSummary = true;
        }
        if (!ResourceCommon.empty(serverIdFilter)) {
            mustBeLast = true;
            noSummary = true;
        }
        if (disabled != null) {
            mustBeLast = true;
            noSummary = true;
        }
        if (cancelledIncluded == ResultDao.CancelledTestResultIncluded.EXCLUDED) {
            mustBeLast = true;
            noSummary = true;
        }

        // expired and summary force last mode but leave noSummary unset, because the summary query
        // also accepts an expired filter.
        if (expired != null) {
            mustBeLast = true;
        }
        if (!ResourceCommon.empty(summary)) {
            mustBeLast = true;
        }

        // Date ranges exist only in the history query, so from or till forces history mode.
        if (from != null) {
            mustBeHistory = true;
            noSummary = true;
        }
        if (till != null) {
            mustBeHistory = true;
            noSummary = true;
        }
        // A missing or false last, or an integer last, selects history, for example last=10 with
        // one test instance id gives its ten newest results.
        if (!lastParamSet || lastParamIsMultiLast) {
            // If last is not set, assume history is wanted (rather then "last of 1 testinstance by id filter")
            mustBeHistory = true;
        }

        // Example: no last parameter with testinstanceid=1,2 votes for both history (last not set)
        // and last (two ids), and fails with 400.
        if (mustBeHistory && mustBeLast) {
            LOG.error("illegal combination of parameters. (last=\"" + last + "\") mustBeHistory=" + mustBeHistory + " mustBeLast=" + mustBeLast + " testInstanceIdFilter=" + testInstanceIdFilter + " cancelledIncluded=" + cancelledIncluded);
            throw new WebApplicationException("illegal combination of parameters. (last=\"" + last + "\")", Response.Status.BAD_REQUEST);
        }
        // Example: last=true with one test instance id and no other filters votes for neither
        // mode, so it defaults to last mode.
        if (!mustBeHistory && !mustBeLast) {
            mustBeLast = true;
        }

        assert (mustBeHistory != mustBeLast);

        List<Result> baseRes;
        if (mustBeLast) {
            // The summary values are uppercased and trimmed, and each must be a ResultStatus name.
            // This path needs exactly one test instance id and no noSummary filter; otherwise it
            // fails with 400.
            if (!ResourceCommon.empty(summary)) {
                List<String> summaryUpper = summary.stream().map(String::toUpperCase).map(String::trim).collect(Collectors.toList());
                List<String> acceptableSummaryNames = Arrays.stream(Result.ResultStatus.values()).map(Object::toString).collect(Collectors.toList());

                if (!acceptableSummaryNames.containsAll(summaryUpper)) {
                    throw new WebApplicationException("illegal value in summary: " + String.join(", ", summary) + " (acceptable values: " + String.join(", ", acceptableSummaryNames) + ")", Response.Status.BAD_REQUEST);
                }

                if (testInstanceIdFilter == null || testInstanceIdFilter.size() != 1 || noSummary) {
                    throw new WebApplicationException("illegal combination of parameters. " +
                            "(summary filter can only be used with: last, single testinstanceid filter and optionally expired)", Response.Status.BAD_REQUEST);
                }
                baseRes = resultDAO.searchLastSummaryFiltered(testInstanceIdFilter.get(0), expired, summaryUpper);
            } else {
                // General last query: every filter is passed through, and null or empty lists are
                // left for the DAO to interpret.
                baseRes = resultDAO.searchLast(versionNameFilter, testInstanceNameFilter,
                        testDefinitionNameFilter, testInstanceIdFilter, testbedCategoryFilter, testbedGeniNameFilter,
                        testbedUrnFilter, testbedNameFilter, serverIdFilter, disabled, cancelledIncluded, expired);
            }
        } else {
            // These assertions hold because history mode is rejected above unless there is exactly
            // one test instance id.
            assert testInstanceIdFilter != null;
            assert testInstanceIdFilter.size() == 1 : "testInstanceIdFilter.size() == " + testInstanceIdFilter.size() + " != 1";
            // The limit is passed only when lastParamIntValue is above zero; an absent last gives
            // -1, which becomes null (no limit), and last=10 gives 10.
            int testInstanceId = testInstanceIdFilter.get(0); // history mode only supports 1 test instance id at a time
            //noinspection ConstantConditions
            baseRes = resultDAO.searchHistory(testInstanceId, (lastParamIntValue > 0) ? lastParamIntValue : null, from, till);
        }

        // Each result may be embedded and then gets its URIs; embedParentLinks never turns a
        // non-null result into null, so addUris always gets a result.
        List<Result> res = new ArrayList<>(baseRes.size());
        for (Result r : baseRes) {

            if (embed != null && embed) {
                r = embedParentLinks(r);
            }

            res.add(addUris(uriInfo, r));
        }

        return res;
    }

    /**
     * Runs the same search with the same parameters, so the same 400 errors apply. It then writes
     * one line "node,summary,value" for each result whose results map holds an "extract" map with
     * the requested name and a String "fixed_node_name"; every other result is skipped silently.
     */
    @GET
    @Path("results/extract/{name}")
    @Produces("*/*")
    @Timed
    public Response searchExtractedData(
            @NotNull @PathParam("name") final String extractName,
            @QueryParam("last") String last,
            @QueryParam("testinstanceid") String testInstanceIds,
            @QueryParam("testversionname") String testVersionNames,
            @QueryParam("testdefinitionname") String testDefinitionNames,
            @QueryParam("testbedcategory") String testbedCategories,
            @QueryParam("testname") String testInstanceNames,
            @QueryParam("testbed") String testbedNames,
            @QueryParam("server") String serverIds,
            @QueryParam("testbed_urn") String testbedUrnNames,
            @QueryParam("geni_testbed") String testbedGeniNames,
            @QueryParam("summary") String summaries,
            @QueryParam("enabled") String enabledParam,
            @QueryParam("disabled") String disabledParam,
            @QueryParam("expired") String expiredParam,
            @QueryParam("cancelled_excluded") String cancelledExcludedParam,
            @QueryParam("cancelled_included") String cancelledIncludedParam,
            @QueryParam("from") Date from,
            @QueryParam("till") Date till,
            @QueryParam("embed") Boolean embed
    ) {
        List<Result> res = search(last, testInstanceIds,
                testVersionNames, testDefinitionNames, testbedCategories, testInstanceNames,
                testbedNames, serverIds, testbedUrnNames, testbedGeniNames, summaries,
                enabledParam, disabledParam, expiredParam, cancelledExcludedParam, cancelledIncludedParam,
                from, till, embed);

        // No matching results gives 204 No Content instead of an empty text body.
        if (res == null || res.isEmpty()) {
            return Response.noContent().build();
        }

        final List<Result> results = res;

        StreamingOutput stream = new StreamingOutput() {
            @Override
            public void write(OutputStream os) throws IOException, WebApplicationException {
                // write runs only when the response body is sent, after search has already
                // finished. Try-with-resources closes the PrintWriter, which also closes the
                // response stream.
                try (PrintWriter pw = new PrintWriter(os)) {
                    for (Result r : results) {
                        Map<String, Object> subresults = r.getResults();
                        Object extract = subresults.get("extract");
                        if (extract == null)
                            continue;
                        if (!(extract instanceof Map))
                            continue;
                        //noinspection unchecked
                        Map<String, Object> extractMap = (Map<String, Object>) extract;
                        Object c = extractMap.get(extractName);
                        if (c == null)
                            continue;
                        Object nodeName = subresults.get("fixed_node_name");
                        if (nodeName == null)
                            continue;
                        if (!(nodeName instanceof String))
                            continue;

                        String status = r.getSummary();

                        // Each value is written using its string form with no quoting, so a line
                        // looks like nodeA,SUCCESS,12 when the extract value is 12.
                        pw.println(nodeName + "," + status + "," + c);
                    }
                }
            }
        };

        // The body is declared as text/plain no matter what media type the client asked for.
        return Response.ok(stream, MediaType.TEXT_PLAIN_TYPE).build();
    }

    /**
     * Assertions check the inputs only when they are enabled; the uriInfo argument is not used
     * otherwise, and the URI tool from the configuration does the work.
     */
    public Result addUris(UriInfo uriInfo, Result orig) {
        assert (uriInfo != null);
        assert (orig != null);
        assert (orig.getId() != null);

        return configuration.getUriTool().setUriRecursive(orig);
    }

}
