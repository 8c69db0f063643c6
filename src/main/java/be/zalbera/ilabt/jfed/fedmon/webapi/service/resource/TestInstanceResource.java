/*
 * Exposes test instances as JSON: a search over many comma separated filters, a read by ID and,
 * for ADMIN callers, create, replace and delete. Searches go straight to the DAO, while single
 * reads go through the shared test instance cache, whose objects already hold URIs. Each write
 * first checks access, then changes the DAO, then drops both the cached entry and the cached list.
 * Because of that order, the reply read back through get and later list reads come from the
 * database.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstance;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestInstanceBuilder;

import com.codahale.metrics.annotation.Timed;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Test instances (a test definition with parameters and a frequency); changes need ADMIN. */
@Path("/testinstance")
@Produces(MediaType.APPLICATION_JSON)
public class TestInstanceResource {
    private final TestInstanceDao testInstanceDao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final SharedResourceCache sharedResourceCache;

    public TestInstanceResource(TestInstanceDao testInstanceDao, FedmonWebApiServiceConfiguration configuration, SharedResourceCache sharedResourceCache) {
        this.testInstanceDao = testInstanceDao;
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
    }

    @GET
    @Timed
    public List<TestInstance> search(@QueryParam("testversionname") String versionNames, @QueryParam("testname") String names,
                                     @QueryParam("testdefinitionname") String testDefinitions, @QueryParam("testinstanceid") String ids,
                                     @QueryParam("testbedcategory") String categories, @QueryParam("geni_testbed") String geniTestbeds,
                                     @QueryParam("testbed") String testbeds, @QueryParam("testbed_urn") String testbedUrns,
                                     @QueryParam("nextrun") String nextRun, @QueryParam("disabled") String disabled,
                                     @QueryParam("enabled") String enabled, @QueryParam("activeTasks") String activeTasks) {
        // Builds a three-way disabled filter: disabled wins when given, and otherwise enabled is
        // inverted, so enabled=true asks for disabled=false. With neither parameter the filter is
        // null and both kinds are returned.
        final Boolean disabledFilter = disabled != null ? (Boolean) SearchParams.flag(disabled) : enabled != null ? (Boolean) !SearchParams.flag(enabled) : null;
        // nextrun becomes false when absent, while activeTasks stays null when absent. Blank
        // string lists stay null, meaning no filter on that field, and a non-numeric
        // testinstanceid list fails with 400 in SearchParams.ints.
        return testInstanceDao.search(SearchParams.strings(versionNames), SearchParams.strings(names), SearchParams.strings(testDefinitions),
                SearchParams.ints(ids), SearchParams.strings(categories), SearchParams.strings(geniTestbeds), SearchParams.strings(testbeds),
                SearchParams.strings(testbedUrns), SearchParams.flag(nextRun), disabledFilter,
                activeTasks == null ? null : SearchParams.flag(activeTasks), null, null)
                .stream().map(ti -> configuration.getUriTool().setUriRecursive(ti)).collect(Collectors.toList());
    }

    @GET
    @Path("{id}")
    @Timed
    public TestInstance get(@NotNull @PathParam("id") Integer id) {
        // Read through the shared cache, so the result can be up to MAX_AGE_MS old if the database
        // was changed elsewhere.
        final TestInstance res = sharedResourceCache.getTestInstanceCache().getById(id);
        if (res == null)
            throw new NotFoundException("There is no test instance with id=" + id);
        return res;
    }

    @POST
    @Timed
    public Response create(@NotNull TestInstance testInstance, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        final Integer id = testInstanceDao.insert(testInstance);
        // The entry and list are dropped before get, so the reply is loaded fresh and the cached
        // list includes the new instance.
        sharedResourceCache.getTestInstanceCache().invalidateAllAndSingle(id);
        return Response.created(configuration.getUriTool().getUriUsingFedmonObject(TestInstance.class, id)).entity(get(id)).build();
    }

    @PUT
    @Path("{id}")
    @Timed
    public TestInstance update(@NotNull @PathParam("id") Integer id, @NotNull TestInstance testInstance, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // The body may leave out its ID, but if it gives one it must equal the URL ID. The get
        // that follows gives 404 for an unknown ID before anything is written.
        if (testInstance.getId() != null && !testInstance.getId().equals(id))
            throw new BadRequestException("Test instance id " + testInstance.getId() + " does not match URL id " + id);
        get(id);
        // The URL ID is forced onto the stored instance.
        testInstanceDao.update(new TestInstanceBuilder(testInstance).setId(id).create());
        // Invalidated before reading back, because otherwise get could return the cached version
        // from before the update.
        sharedResourceCache.getTestInstanceCache().invalidateAllAndSingle(id);
        return get(id);
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        get(id);
        // get above has already thrown 404 for an unknown ID. The cache is cleared afterwards so
        // that later reads miss the deleted instance.
        testInstanceDao.deleteById(id);
        sharedResourceCache.getTestInstanceCache().invalidateAllAndSingle(id);
    }
}
