/*
 * Manages federations under /federation. Reads go through the shared resource cache, not straight
 * to the DAO. Writes need admin access: they go to the federation DAO and the federation-testbed
 * mapping DAO, then invalidate caches so the get that update and create both end with reads fresh
 * data. Update invalidates only this federation's entry plus the testbed resource's search cache.
 * Create with testbeds invalidates the whole shared cache. Delete checks access and then always
 * answers 501.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FederationTestbedMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Federation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.FederationBuilder;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.codahale.metrics.annotation.Timed;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/federation")
@Produces(MediaType.APPLICATION_JSON)
@Singleton
public class FederationResource {
    private static final Logger LOG = LoggerFactory.getLogger(FederationResource.class);

    @Context
    UriInfo uriInfo;

    private final FederationDao federationDao;
    private final FederationTestbedMappingDao ftMappingDao;

    private final FedmonWebApiServiceConfiguration configuration;

    private final SharedResourceCache sharedResourceCache;

    /**
     * Only used to invalidate its search cache when a federation's testbed links change.
     */
    private final TestbedResource testbedResource;

    public FederationResource(FederationDao federationDao, FederationTestbedMappingDao ftMappingDao, SharedResourceCache sharedResourceCache, TestbedResource testbedResource, FedmonWebApiServiceConfiguration configuration) {
        this.federationDao = federationDao;
        this.ftMappingDao = ftMappingDao;
        this.sharedResourceCache = sharedResourceCache;
        this.testbedResource = testbedResource;
        this.configuration = configuration;
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Federation update(@NotNull @PathParam("id") String id, @NotNull Federation federation, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // The body ID must be present and equal the path ID. For example, PUT /federation/fedA
        // with body ID "fedB" gets 400 before anything is written.
        if (federation.getId() == null || !federation.getId().equals(id)) {
            throw new WebApplicationException("ID of provided Federation differs with ID in request URL path", Response.Status.BAD_REQUEST);
        }
        federationDao.update(federation);
        // A null testbed list leaves the mappings untouched. An empty list is still passed on with
        // no IDs, and the search cache is then invalidated.
        if (federation.getTestbeds() != null) {
            // Only the ID of each nested testbed object is used here; its other fields are
            // ignored.
            ftMappingDao.updateTestbedsForFederation(
                    federation.getId(),
                    federation.getTestbeds().stream()
                            .map(PrimaryIdObject::getId)
                            .collect(Collectors.toList())
            );
            testbedResource.invalidateSearchCache();
        }
        // This runs after both writes, so the get below loads the updated federation. The path ID
        // is used, which equals the body ID after the check above.
        sharedResourceCache.getFederationCache().invalidateOnlySingle(id);
        return get(id, request);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Federation create(@NotNull Federation newFederation, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // -----------------------------------------------------------------------------------------
        // assure Federation does not already exist
        // -----------------------------------------------------------------------------------------
        if (newFederation.getId() == null) {
            // IDs are chosen by the client, not generated here, so a create without one is
            // rejected with 400.
            throw new WebApplicationException("Provided federation must have an (new and non existing) ID", Response.Status.BAD_REQUEST);
        }
        // Existence is checked against the DAO directly rather than the cache.
        FederationBuilder existingFederation = federationDao.findById(newFederation.getId());
        if (existingFederation != null) {
            // A duplicate ID gives 409 Conflict, and nothing is inserted.
            throw new WebApplicationException("A Federation with that ID (" + newFederation.getId() + ") already exists.",
                    Response.Status.CONFLICT);
        }

        LOG.debug("Federation.create: Federation \"" + newFederation.getId() + "\" does not exist yet.");

        // -----------------------------------------------------------------------------------------
        // create Federation
        // -----------------------------------------------------------------------------------------
        LOG.debug("Federation.create: Creating Federation \"" + newFederation.getId() + "\".");

        federationDao.insert(newFederation);

        // -----------------------------------------------------------------------------------------
        // add ids for Testbeds linking to this Federation
        // -----------------------------------------------------------------------------------------
        if (newFederation.getTestbeds() != null && !newFederation.getTestbeds().isEmpty()) {
            // Unlike update, a null or empty testbed list skips both the mapping write and the
            // cache invalidation.
            ftMappingDao.updateTestbedsForFederation(
                    newFederation.getId(),
                    newFederation.getTestbeds().stream()
                            .map(PrimaryIdObject::getId)
                            .collect(Collectors.toList())
            );
            // Here the whole shared cache is cleared, not just the federation entry as in update.
            sharedResourceCache.invalidateFull();
        }

        // -----------------------------------------------------------------------------------------
        // return newly created object
        // -----------------------------------------------------------------------------------------
        return get(newFederation.getId(), request);
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Federation get(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        // A null from the cache becomes a 404. Both create and update rely on this lookup for
        // their reply.
        Federation res = sharedResourceCache.getFederationCache().getById(id);
        if (res == null)
            throw new NotFoundException("No Federation with id " + id + " found");
        return res;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<Federation> getAll(@Context HttpServletRequest request) {
        // No access check is made, and the cache's list is returned as it comes.
        return sharedResourceCache.getFederationCache().getAll();
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        // Because the access check runs before the 501, a caller without admin access gets the
        // access-check outcome instead.
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // TODO: delete federation
        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);

        // TODO: can only delete if no (recently) running tasks on testbeds of this Federation

    }
}
