/*
 * Serves run statistics keyed by test instance ID; the DAO returns them as builders, which are
 * turned into objects with URIs. Searches and reads pass the current time from the shared clock to
 * the DAO. The only write, PUT, changes just the next run of a test instance that has statistics,
 * then reads the statistics back.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceStatisticsDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatistics;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceStatisticsBuilder;

import com.codahale.metrics.annotation.Timed;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/** Run statistics per test instance (by test instance ID); PUT changes the next run (CREATE_TASK_AND_RESULT). */
@Path("/testinstancestatistics")
@Produces(MediaType.APPLICATION_JSON)
public class TestInstanceStatisticsResource {
    private final TestInstanceStatisticsDao dao;
    private final FedmonWebApiServiceConfiguration configuration;

    public TestInstanceStatisticsResource(TestInstanceStatisticsDao dao, FedmonWebApiServiceConfiguration configuration) {
        this.dao = dao;
        this.configuration = configuration;
    }

    /** The fedmon clock (which tests may set), as the rest of the service uses. */
    private static Timestamp now() {
        return Clock.nowTimestamp();
    }

    private TestInstanceStatistics withUris(TestInstanceStatisticsBuilder b) {
        // Sets URIs on the builder and then builds the statistics object from it, so the result
        // carries them.
        return configuration.getUriTool().setUriRecursive(b, true).create();
    }

    @GET
    @Timed
    public List<TestInstanceStatistics> search(@QueryParam("testversionname") String versionNames, @QueryParam("testname") String names,
                                               @QueryParam("testdefinitionname") String testDefinitions, @QueryParam("testinstanceid") String ids,
                                               @QueryParam("testbedcategory") String categories, @QueryParam("geni_testbed") String geniTestbeds,
                                               @QueryParam("testbed") String testbeds, @QueryParam("testbed_urn") String testbedUrns,
                                               @QueryParam("nextrun") String nextRun, @QueryParam("disabled") String disabled,
                                               @QueryParam("activeTasks") String activeTasks) {
        // Takes the same filters as the test instance search, but there is no enabled parameter,
        // so disabled alone gives the disabled filter and it is null when absent. nextrun is false
        // when absent.
        return dao.search(SearchParams.strings(versionNames), SearchParams.strings(names), SearchParams.strings(testDefinitions),
                SearchParams.ints(ids), SearchParams.strings(categories), SearchParams.strings(geniTestbeds), SearchParams.strings(testbeds),
                SearchParams.strings(testbedUrns), SearchParams.flag(nextRun), disabled == null ? null : SearchParams.flag(disabled),
                activeTasks == null ? null : SearchParams.flag(activeTasks), now())
                .stream().map(this::withUris).collect(Collectors.toList());
    }

    @GET
    @Path("{testInstanceId}")
    @Timed
    public TestInstanceStatistics get(@NotNull @PathParam("testInstanceId") Integer testInstanceId) {
        // Null from the DAO means there are no statistics for that ID and becomes 404.
        final TestInstanceStatisticsBuilder b = dao.getByTestInstanceId(testInstanceId, now());
        if (b == null)
            throw new NotFoundException("There are no statistics for test instance " + testInstanceId);
        return withUris(b);
    }

    /** Only the next run can be changed (e.g. to "now" to make a test run as soon as possible). */
    @PUT
    @Path("{testInstanceId}")
    @Timed
    public TestInstanceStatistics update(@NotNull @PathParam("testInstanceId") Integer testInstanceId, @NotNull TestInstanceStatistics statistics,
                                         @Context HttpServletRequest request) {
        // The CREATE_TASK_AND_RESULT check runs only when the request has neither right, so an
        // ADMIN caller passes as well; in every other case that check decides.
        if (!configuration.hasAnyAccess(request, FedmonAccess.CREATE_TASK_AND_RESULT, FedmonAccess.ADMIN))
            configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);
        get(testInstanceId);
        // get above gives 404 for an unknown ID before anything is written. Only getNextRun of the
        // body is used, and every other field is ignored.
        dao.updateNextRun(testInstanceId, statistics.getNextRun());
        // Read back so that the reply shows the stored next run.
        return get(testInstanceId);
    }
}
