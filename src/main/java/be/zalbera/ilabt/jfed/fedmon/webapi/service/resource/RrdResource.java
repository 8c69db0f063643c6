/*
 * Lists descriptions of the round-robin data series recorded for test instances, and returns one
 * series' description or its data by ID. search takes exactly one of a test instance ID or a
 * testbed ID, gathers RawDataInfo objects through getRawDataInfos(TestInstance) and then filters
 * them by the optional query criteria. The ID endpoints parse an ID of the form
 * "testInstanceId-period-function", list that instance's infos again and pick the matching one;
 * the data endpoint then calls fetchRawData on it. Test instances, definitions and frequencies
 * come from the shared cache, while the DAO handles the testbed search.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.rrd.base.RrdManager;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd.RawData;
import be.zalbera.ilabt.jfed.fedmon.rrd.base.TestInstanceRrd.RawDataInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Frequency;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;

import com.codahale.metrics.annotation.Timed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/rrd")
@Produces(APPLICATION_JSON)
public class RrdResource {
    private static final Logger LOG = LoggerFactory.getLogger(RrdResource.class);

    /**
     * Set by the JAX-RS runtime through field injection.
     */
    @Context
    UriInfo uriInfo;
    private final FedmonWebApiServiceConfiguration configuration;
    private final TestInstanceDao testInstanceDao;
    private final SharedResourceCache sharedResourceCache;
    /**
     * Created once per resource instance from the configuration and reused for every request.
     */
    private final RrdManager rrdManager;

    public RrdResource(
            FedmonWebApiServiceConfiguration configuration,
            SharedResourceCache sharedResourceCache,
            TestInstanceDao testInstanceDao) {

        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
        this.testInstanceDao = testInstanceDao;

        this.rrdManager = new RrdManager(configuration);
    }

    /**
     * Exactly one of testinstanceid and testbedid is required; the other four parameters are
     * optional filters, and a null filter matches everything.
     */
    @GET
    @Timed
    public List<RawDataInfo> search(
            @Nullable @QueryParam("testinstanceid") Integer testInstanceId,
            @Nullable @QueryParam("testbedid") String testbedId,
            @Nullable @QueryParam("consolidationFunction") String consolidationFunction,
            @Nullable @QueryParam("periodDescription") String periodDescription,
            @Nullable @QueryParam("periodSeconds") Long periodSeconds,
            @Nullable @QueryParam("metric") String metric) throws SQLException {
        if ( testInstanceId == null && testbedId == null ) {
            throw new BadRequestException("Specify either \"testinstanceid\" or \"testbedid\" in the search string.");
        }
        if ( testInstanceId != null && testbedId != null ) {
            throw new BadRequestException("Specify either \"testinstanceid\" or \"testbedid\" in the search string, but not both.");
        }

        List<RawDataInfo> res = null;

        if ( testInstanceId != null ) {
            // The test instance is looked up in the shared cache, not through the DAO.
            TestInstance testInstance = sharedResourceCache.getTestInstanceCache().getById(testInstanceId);
            res = getRawDataInfos(testInstance);
        }

        if ( testbedId != null ) {
            res = new ArrayList<>();
            // Only the testbed filter is set, as a one-element list among otherwise null or false
            // arguments; disabled instances are then skipped, and the rest are processed one after
            // another.
            List<TestInstance> testInstances = testInstanceDao.search(null, null, null, null, null, null, Arrays.asList(testbedId), null, false, null, null, null, null);
            for (TestInstance testInstance : testInstances) { // this is not done in parallel
                if ( ! testInstance.isEnabled() )
                    continue;
                res.addAll(getRawDataInfos(testInstance));
            }
        }

        // Reached only if neither branch set res, which the two checks above already rule out.
        if ( res==null )
            throw new WebApplicationException("bad request?", Response.Status.BAD_REQUEST);

        res = res.stream()
                .filter(rawDataInfo ->
                        matchesRrdDetails(rawDataInfo, consolidationFunction, periodDescription, periodSeconds, metric)
                ).collect(Collectors.toList());

        return res;
    }

    /**
     * A RawDataInfo passes only if every non-null criterion matches, and an info whose field is
     * null fails any criterion given for that field. The consolidation function compares
     * case-insensitively; the period description also ignores all spaces, so "1 Day" matches
     * "1day". The metric must be in the info's metric collection, and periodSeconds must be equal
     * through Objects.equals.
     */
    private static boolean matchesRrdDetails(
            @Nonnull RawDataInfo rawDataInfo,
            @Nullable String consolidationFunction, @Nullable String periodDescription,
            @Nullable Long periodSeconds,
            @Nullable String metric
    ) {
        if ( consolidationFunction != null ) {
            if (rawDataInfo.getConsolidationFunction() == null || !rawDataInfo.getConsolidationFunction().equalsIgnoreCase(consolidationFunction))
                return false;
        }
        if ( periodDescription != null ) {
            if (rawDataInfo.getPeriodDescription() == null
                    || ! rawDataInfo.getPeriodDescription().replaceAll(" ","").equalsIgnoreCase(periodDescription.replaceAll(" ","")))
                return false;
        }
        if ( metric != null ) {
            if (rawDataInfo.getMetrics() == null || !rawDataInfo.getMetrics().contains(metric))
                return false;
        }
        if ( periodSeconds != null ) {
            if ( !Objects.equals(periodSeconds, rawDataInfo.getPeriodSeconds()) )
                return false;
        }
        return true;
    }

    /**
     * Returns an empty list unless the test definition has a parameter named rrd_enabled; only the
     * name is checked, not its value. Otherwise every series file that rrdManager finds for the
     * instance contributes its infos, with links based on the configured base URL.
     */
    @Nonnull
    public List<TestInstanceRrd.RawDataInfo> getRawDataInfos(@Nonnull TestInstance testInstance) {
        TestDefinition testDefinition = sharedResourceCache.getTestDefinitionCache().getById(testInstance.getTestDefinitionId());
        if (testDefinition.getParameters().stream().noneMatch(p -> p.getName().equals("rrd_enabled"))) {
            return Collections.emptyList();
        }

        Frequency testInstanceFrequency = sharedResourceCache.getFrequencyCache().getById(testInstance.getFrequencyId());

        List<TestInstanceRrd> testInstanceRrds = rrdManager.get(testInstance, testInstanceFrequency, testDefinition, false);
        LOG.debug("getRawDataInfo testInstance={} testInstanceRrds.size()={}", testInstance.getName(), testInstanceRrds.size());
        List<TestInstanceRrd.RawDataInfo> rawDataInfos = new ArrayList<>();
        for (TestInstanceRrd rrd : testInstanceRrds) {
            rawDataInfos.addAll(rrd.getRawDataInfo(configuration.getBaseUrl()));
        }
        return rawDataInfos;
    }

    /**
     * Resolves an ID such as "12-1day-AVERAGE" into test instance 12, period "1day" and function
     * "AVERAGE". Splitting on "-" must give exactly three parts, so a negative number or a period
     * containing "-" is rejected. Every malformed ID gives 404 rather than 400.
     */
    @Nonnull
    private RawDataInfo getRawDataInfos(@Nonnull String id) {
        String[] idParts = id.trim().split("-");
        if (idParts.length != 3)
            throw new NotFoundException("There is no RRD with ID " + id + " (and there can never be one, as this is a malformed ID (bad -))");
        String periodDesc = idParts[1].trim();
        String consFunc = idParts[2].trim();

        LOG.debug("getRawDataInfo id=\"{}\" -> \"{}\" \"{}\" \"{}\"", id, idParts[0], periodDesc, consFunc);


        int tiId;
        try {
            // A non-numeric first part, such as "abc-1day-AVERAGE", cannot name any test instance,
            // so it is reported as not found.
            tiId = Integer.parseInt(idParts[0]);
        } catch (NumberFormatException e) {
            throw new NotFoundException("There is no RRD with ID " + id + " (and there can never be one, as this is a malformed ID (bad ti))");
        }
        TestInstance testInstance = sharedResourceCache.getTestInstanceCache().getById(tiId);
        List<RawDataInfo> rawDataInfos = getRawDataInfos(testInstance);

        LOG.debug("getRawDataInfo rawDataInfos.size()=" + rawDataInfos.size());

        for (RawDataInfo rawDataInfo : rawDataInfos) {
            LOG.debug("getRawDataInfo is checking {} {} <-> {} {}",
                    rawDataInfo.getConsolidationFunction(), rawDataInfo.getPeriodDescription(),
                    consFunc, periodDesc
            );
            // Unlike search, this match is case-sensitive, and spaces are stripped only from the
            // stored description, so the ID must carry the space-free form. The first match wins.
            if (rawDataInfo.getConsolidationFunction().equals(consFunc)
                    && rawDataInfo.getPeriodDescription().replaceAll(" ","").equals(periodDesc)) {
                return rawDataInfo;
            }
        }
        throw new NotFoundException("There is no RRD with ID " + id);
    }

    /**
     * Returns the single series description addressed by the ID, or 404 if the ID is malformed or
     * nothing matches.
     */
    @GET
    @Path("{id}")
    @Timed
    public RawDataInfo getRrdInfo(@NotNull @PathParam("id") String id) throws SQLException {
        return getRawDataInfos(id);
    }

    /**
     * Looks up the series description the same way as getRrdInfo, then fetches its data points
     * through fetchRawData.
     */
    @GET
    @Path("{id}/data")
    @Produces(APPLICATION_JSON)
    @Timed
    public List<RawData> getRrdData(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) throws SQLException {
        RawDataInfo rawDataInfo = getRawDataInfos(id);

        return rawDataInfo.fetchRawData();
    }
}
