/*
 * Serves RRD information about test instances as JSON under /rrd. A search collects RawDataInfo
 * entries either for one test instance or for every enabled instance of a testbed, then narrows
 * them with optional filters. An id path finds a single entry by parsing the id and matching it
 * against the same list. Every lookup goes through getRawDataInfos(TestInstance), which resolves
 * the instance's definition and frequency from the shared cache, asks RrdManager for its RRDs and
 * joins their info entries. The data endpoint finds the entry first and only then fetches its raw
 * data.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.rrd.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import com.codahale.metrics.annotation.Timed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/rrd")
@Produces(MediaType.APPLICATION_JSON)
public class RrdResource {
    private static final Logger LOG = LoggerFactory.getLogger(RrdResource.class);
    @Context //instead of constructor injection
    UriInfo uriInfo;

    private final FedmonWebApiServiceConfiguration configuration;
    private final TestInstanceDao testInstanceDao;
    private final SharedResourceCache sharedResourceCache;
    private final RrdManager rrdManager;

    public RrdResource(FedmonWebApiServiceConfiguration configuration, SharedResourceCache sharedResourceCache, TestInstanceDao testInstanceDao) {
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
        this.testInstanceDao = testInstanceDao;
        // One RrdManager per resource instance, built from the same configuration that later
        // supplies the base URL given to each RRD.
        rrdManager = new RrdManager(configuration);
    }

    @GET
    @Timed
    public List<TestInstanceRrd.RawDataInfo> search(
            @Nullable @QueryParam("testinstanceid") Integer testInstanceId
            , @Nullable @QueryParam("testbedid") String testbedId
            , @Nullable @QueryParam("consolidationFunction") String consolidationFunction
            , @Nullable @QueryParam("periodDescription") String periodDescription
            , @Nullable @QueryParam("periodSeconds") Long periodSeconds
            , @Nullable @QueryParam("metric") String metric
            ) throws SQLException {
        // Exactly one of the two selectors must be given; this check and the next reject both none
        // and both with 400 before any lookup.
        if (testInstanceId == null && testbedId == null)
            throw new BadRequestException("Specify either \"testinstanceid\" or \"testbedid\" in the search string.");

        if (testInstanceId != null && testbedId != null)
            throw new BadRequestException("Specify either \"testinstanceid\" or \"testbedid\" in the search string, but not both.");

        List<TestInstanceRrd.RawDataInfo> res = null;
        // An instance looked up by id is used whether or not it is enabled; only the testbed
        // branch below skips disabled ones.
        if (testInstanceId != null) {
            TestInstance testInstance = sharedResourceCache.getTestInstanceCache().getById(testInstanceId);
            res = getRawDataInfos(testInstance);
        }

        if (testbedId != null) {
            res = new ArrayList<>();
            List<TestInstance> testInstances = testInstanceDao.search(null, null, null, null, null, null, Arrays.asList(testbedId), null, false, null, null);
            for (TestInstance testInstance : testInstances) {
                // Disabled instances add nothing, so a testbed with no enabled instance gives an
                // empty list, not an error.
                if (testInstance.isEnabled())
                    res.addAll(getRawDataInfos(testInstance));
            }
        }

        if (res == null)
            throw new WebApplicationException("bad request?", Response.Status.BAD_REQUEST);

        // Filters run after all entries are collected; a null filter parameter sets no constraint,
        // so with no filters the full list is returned.
        res = res.stream().filter(rawDataInfo -> matchesRrdDetails(rawDataInfo, consolidationFunction, periodDescription, periodSeconds, metric)).collect(Collectors.toList());

        return res;
    }

    /**
     * True only if the entry passes every filter that was given. The consolidation function is
     * compared ignoring case, the period description ignoring case and all spaces, the metric must
     * be contained in the entry's metrics, and periodSeconds must be equal. An entry that lacks
     * the field a given filter checks is rejected. Example: periodDescription "1Day" matches an
     * entry described as "1 day", since both reduce to "1day" before the case-insensitive compare.
     */
    private static boolean matchesRrdDetails(TestInstanceRrd.RawDataInfo rawDataInfo, String consolidationFunction, String periodDescription, Long periodSeconds, String metric) {
        if (consolidationFunction != null && (rawDataInfo.getConsolidationFunction() == null || !rawDataInfo.getConsolidationFunction().equalsIgnoreCase(consolidationFunction)))
            return false;
        if (periodDescription != null && (rawDataInfo.getPeriodDescription() == null || !rawDataInfo.getPeriodDescription().replaceAll(" ", "").equalsIgnoreCase(periodDescription.replaceAll(" ", ""))))
            return false;
        if (metric != null && (rawDataInfo.getMetrics() == null || !rawDataInfo.getMetrics().contains(metric)))
            return false;
        if (periodSeconds != null && !Objects.equals(periodSeconds, rawDataInfo.getPeriodSeconds()))
            return false;

        return true;
    }

    @Nonnull
    public List<TestInstanceRrd.RawDataInfo> getRawDataInfos(@Nonnull TestInstance testInstance) {
        TestDefinition testDefinition = sharedResourceCache.getTestDefinitionCache().getById(testInstance.getTestDefinitionId());
        Frequency testInstanceFrequency = sharedResourceCache.getFrequencyCache().getById(testInstance.getFrequencyId());
        // The returned RRDs are walked in order below, and each one adds its own info entries to
        // the result.
        List<TestInstanceRrd> testInstanceRrds = rrdManager.get(testInstance, testInstanceFrequency, testDefinition, false);
        LOG.debug("getRawDataInfo "
                + "testInstance={} "
                + "testInstanceRrds.size()={}", testInstance.getName(), testInstanceRrds.size());
        List<TestInstanceRrd.RawDataInfo> rawDataInfos = new ArrayList<>();
        for (TestInstanceRrd rrd : testInstanceRrds) {
            rawDataInfos.addAll(rrd.getRawDataInfo(configuration.getBaseUrl()));
        }
        return rawDataInfos;
    }

    /**
     *
     * @param id RrdId encoding the test instance id, the period and the consolidation function, separated by "-".
     */
    @Nonnull
    private TestInstanceRrd.RawDataInfo getRawDataInfos(@Nonnull String id) {
        // The whole id is trimmed and split on "-", so a period description or function containing
        // a hyphen can never be addressed: it gives more than three parts and a 404.
        String[] idParts = id.trim().split("-");
        if (idParts.length != 3)
            throw new NotFoundException("There is no RRD with ID " + id + " (and there can never be one, as this is a malformed ID (bad -))");
        // Parts one and two are trimmed again, but part zero is parsed as is, so "12 -x-y" fails
        // the integer parse and ends in 404.
        final String periodDesc = idParts[1].trim();
        final String consFunc = idParts[2].trim();
        LOG.debug("getRawDataInfo id=\"{}\" -> \"{}\" \"{}\" \"{}\"", id, idParts[0], periodDesc, consFunc);

        final int tiId;
        try {
            tiId = Integer.parseInt(idParts[0]);
        } catch (NumberFormatException e) {
            throw new NotFoundException("There is no RRD with ID " + id + " (and there can never be one, as this is a malformed ID (bad ti))");
        }
        final TestInstance testInstance = sharedResourceCache.getTestInstanceCache().getById(tiId);

        List<TestInstanceRrd.RawDataInfo> rawDataInfos = getRawDataInfos(testInstance);
        LOG.debug("getRawDataInfo rawDataInfos.size()=" + rawDataInfos.size());

        for (TestInstanceRrd.RawDataInfo rawDataInfo : rawDataInfos) {
            LOG.debug("getRawDataInfo is checking {} {} <-> {} {}", rawDataInfo.getConsolidationFunction(), rawDataInfo.getPeriodDescription(), consFunc, periodDesc);
            // Unlike search, this match is case-sensitive, and only the stored period description
            // loses its spaces. Example: an entry with function AVERAGE and period "1 day" matches
            // id parts "1day" and "AVERAGE", but not "average".
            if (rawDataInfo.getConsolidationFunction().equals(consFunc) && rawDataInfo.getPeriodDescription().replaceAll(" ", "").equals(periodDesc)) {
                return rawDataInfo;
            }
        }

        // Reached when no entry of the instance matches; a malformed id and an unknown combination
        // both end in 404.
        throw new NotFoundException("There is no RRD with ID " + id);
    }

    @GET
    @Path("{id}")
    @Timed
    public TestInstanceRrd.RawDataInfo getRrdInfo(
            @NotNull @PathParam("id") String id
    ) throws SQLException {
        TestInstanceRrd.RawDataInfo res = getRawDataInfos(id);
        return res;
    }

    @GET
    @Path("{id}/data")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<TestInstanceRrd.RawData> getRrdData(
            @NotNull @PathParam("id") String id
            , @Context final HttpServletRequest request
    ) throws SQLException {
        // The id is resolved first, so a bad or unknown id gives the same 404 as the info endpoint
        // before any raw data is read.
        TestInstanceRrd.RawDataInfo rawDataInfo = getRawDataInfos(id);
        return rawDataInfo.fetchRawData();
    }
}
