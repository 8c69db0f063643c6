/*
 * Serves test definitions at /testdefinition: reads come from the shared test definition cache,
 * and writes go to TestDefinitionDao. Writes require ADMIN access and hold the cache object's
 * monitor while the database changes, so each database write and its cache update or invalidation
 * happen together. After a write the cache is refreshed or invalidated even when the DAO call
 * fails.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDefinitionDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinition;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestDefinitionBuilder;

import com.codahale.metrics.annotation.Timed;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * API
 * get all testdefinitions GET /testdefinition
 * get a testdefinition GET /testdefinition/:id
 * create a testdefinition POST /testdefinition
 */

@Path("/testdefinition")
@Produces(MediaType.APPLICATION_JSON)
public class TestDefinitionResource {
    @Context
    UriInfo uriInfo;

    private final TestDefinitionDao testDefinitionDAO;
    private final FedmonWebApiServiceConfiguration configuration;
    /**
     * Holds the test definition cache that getAll and get read and that update and insert lock on.
     */
    private final SharedResourceCache sharedResourceCache;


    public TestDefinitionResource(TestDefinitionDao testDefinitionDAO, FedmonWebApiServiceConfiguration configuration, SharedResourceCache sharedResourceCache) {
        this.testDefinitionDAO = testDefinitionDAO;
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
    }


    /**
     * Checks the ids, type and maxTestDurationMs, saves the definition, and then reads it back
     * through the cache.
     */
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public TestDefinition update(@NotNull @PathParam("id") String id, @NotNull TestDefinition testDefinition, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (id == null)
            throw new BadRequestException("Path ID cannot be null");
        if (testDefinition.getId() == null)
            throw new BadRequestException("Provided TestDefinition ID may not be null");
        // Example: a PUT to /testdefinition/a whose body has id "b" is answered with 400.
        if (!id.equals(testDefinition.getId()))
            throw new BadRequestException("Path ID (" + id + ") does not match ID of provided TestDefinition (" + testDefinition.getId() + ")");

        if (testDefinition.getType() == null)
            throw new BadRequestException("You need to specify a type for the testdefinition");
        if (testDefinition.getMaxTestDurationMs() == null)
            throw new BadRequestException("You need to specify maxTestDurationMs for the testdefinition");

        // Locking the cache object keeps update and insert calls in this class from interleaving
        // their database and cache steps.
        synchronized (sharedResourceCache.getTestDefinitionCache()) {
            try {
                testDefinitionDAO.update(testDefinition);
            } finally {
                // Runs in finally, so the single entry and the full list are dropped even when
                // update throws, and the next read reloads them.
                sharedResourceCache.getTestDefinitionCache().invalidateAllAndSingle(id);
            }
        }

        // Reading through get refills the cache and answers 404 if the definition is still not
        // found.
        return get(id);
    }

    /**
     * Requires an id, type and maxTestDurationMs, inserts the definition, and puts the copy with
     * URIs into the cache instead of invalidating it.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public TestDefinition insert(@NotNull TestDefinition testDefinition, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (testDefinition.getId() == null)
            throw new BadRequestException("You need to specify an ID for the testdefinition (a unique String)");
        if (testDefinition.getType() == null)
            throw new BadRequestException("You need to specify a type for the testdefinition");
        if (testDefinition.getMaxTestDurationMs() == null)
            throw new BadRequestException("You need to specify maxTestDurationMs for the testdefinition");

        synchronized (sharedResourceCache.getTestDefinitionCache()) {
            try {
                testDefinitionDAO.insert(testDefinition);
                TestDefinitionBuilder res = new TestDefinitionBuilder(testDefinition);
                configuration.getUriTool().setUriRecursive(res);

                TestDefinition r = res.create();
                // The object placed in the cache is the same one returned to the client.
                sharedResourceCache.getTestDefinitionCache().update(r);
                return r;
            } catch (Throwable t) {         // on Exception or Error: clear full cache
                sharedResourceCache.getTestDefinitionCache().invalidateFull();
                throw t;
            }
        }
    }


    @GET
    @Timed
    public List<TestDefinition> getAll() {
        // Answered from the cache alone; any loading from the database happens inside the cache.
        return sharedResourceCache.getTestDefinitionCache().getAll();
    }

    @GET
    @Path("{id}")
    @Timed
    public TestDefinition get(@NotNull @PathParam("id") String id) {
        final TestDefinition res = sharedResourceCache.getTestDefinitionCache().getById(id);
        // A null from the cache becomes a 404.
        if (res == null)
            throw new NotFoundException("No TestDefinition with id " + id + " found");
        return res;
    }

    @DELETE
    @Path("{name}")
    @Timed
    public void delete(@NotNull @PathParam("name") String name, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        sharedResourceCache.getTestDefinitionCache().invalidateAllAndSingle(name);

        throw new WebApplicationException("not yet implemented (and probably will never be implemented)", Response.Status.NOT_IMPLEMENTED);
    }

}
