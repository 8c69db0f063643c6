/*
 * Serves server glimpses as JSON under /serverglimpse from a single shared instance. Reads come
 * from the shared cache. Writes go to ServerGlimpseDao and then invalidate only that server's
 * cache entry. Each write holds the cache object's monitor while it invalidates and, for upsert,
 * reads the entry back, so other blocks that synchronize on the same cache cannot run between
 * those two steps. The permission an upsert needs depends on which sections the body carries, and
 * a plain GET picks the v1 or v2 shape from the User-Agent header.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerGlimpseDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse_v1;

import com.codahale.metrics.annotation.Timed;

import java.util.List;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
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

@Path("/serverglimpse")
@Produces(MediaType.APPLICATION_JSON)
@Singleton
public class ServerGlimpseResource {
    private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpseResource.class);
    @Context //instead of constructor injection
    UriInfo uriInfo;

    private final ServerGlimpseDao serverGlimpseDao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final SharedResourceCache sharedResourceCache;

    public ServerGlimpseResource(ServerGlimpseDao serverGlimpseDao, FedmonWebApiServiceConfiguration configuration, SharedResourceCache sharedResourceCache) {
        this.serverGlimpseDao = serverGlimpseDao;
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
    }

    @PUT
    @Path("{serverId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public ServerGlimpse upsert(@NotNull @PathParam("serverId") Integer serverId, ServerGlimpse serverGlimpse,
                                @Context final HttpServletRequest request) {
        if (serverGlimpse == null)
            throw new WebApplicationException("no ServerGlimpse provided", Response.Status.BAD_REQUEST);
        // Advertisement and health sections need at least CREATE_TASK_AND_RESULT, while reputation
        // and maintenance need ADMIN; a body with sections from both groups must pass both checks.
        // Example: a body carrying only healthInfo triggers just the first check.
        final boolean requireCreateTaskPermission = serverGlimpse.getAdvertisementInfo() != null || serverGlimpse.getHealthInfo() != null;
        final boolean requireAdminPermission = serverGlimpse.getReputation() != null || serverGlimpse.getMaintenance() != null;

        if (requireCreateTaskPermission) //CreateTaskAndResult is minimum
            configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);
        if (requireAdminPermission)
            configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // The body's serverId must be present and equal to the path id; this check runs after the
        // permission checks.
        if (serverGlimpse.getServerId() == null || !serverGlimpse.getServerId().equals(serverId)) {
            LOG.info("ServerGlimpse.upsert error: serverId of provided ServerGlimpse ({}) differs with ID in request URL path ({})", serverGlimpse.getServerId(), serverId);
            throw new WebApplicationException("serverId of provided ServerGlimpse differs with ID in request URL path", Response.Status.BAD_REQUEST);
        }

        // One flag per section, in the order advertisement, health, reputation, maintenance, tells
        // the DAO which sections the body carries; for example, healthInfo alone gives false,
        // true, false, false.
        serverGlimpseDao.upsert(serverGlimpse
                , (serverGlimpse.getAdvertisementInfo() != null)
                , (serverGlimpse.getHealthInfo() != null)
                , (serverGlimpse.getReputation() != null)
                , (serverGlimpse.getMaintenance() != null)
        );

        synchronized (sharedResourceCache.getServerGlimpseCache()) {
            sharedResourceCache.getServerGlimpseCache().invalidateOnlySingle(serverGlimpse.getServerId());
            // The reply is read back through the cache after invalidation, so it shows the stored
            // glimpse rather than echoing the request body.
            return getV2(serverGlimpse.getServerId());
        }
    }

    @POST
    @Path("{serverId}/maintenance")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Response addMaintenance(@NotNull @PathParam("serverId") Integer serverId, MaintenanceInfo maintenanceInfo,
                                @Context final HttpServletRequest request) {
        // Admin access is checked before the body is validated; start and end are both required,
        // and other fields are passed on unchecked.
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (maintenanceInfo == null)
            throw new WebApplicationException("no maintenanceInfo provided", Response.Status.BAD_REQUEST);
        if (maintenanceInfo.getStart() == null)
            throw new WebApplicationException("maintenanceInfo.start is mandatory", Response.Status.BAD_REQUEST);
        if (maintenanceInfo.getEnd() == null)
            throw new WebApplicationException("maintenanceInfo.end is mandatory", Response.Status.BAD_REQUEST);

        serverGlimpseDao.addMaintenance(serverId, maintenanceInfo);

        synchronized (sharedResourceCache.getServerGlimpseCache()) {
            sharedResourceCache.getServerGlimpseCache().invalidateOnlySingle(serverId);
            // Answers 201 Created with a Location pointing at the glimpse of this server, not at a
            // separate maintenance resource.
            return Response.created(configuration.getUriTool().getUriUsingFedmonObject(ServerGlimpse.class, serverId)).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<ServerGlimpse> getAll() {
        return sharedResourceCache.getServerGlimpseCache().getAll();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{serverId}")
    @Timed
    public Object getAutoVersion(@NotNull @PathParam("serverId") Integer serverId, @HeaderParam("User-Agent") String userAgent) {
        // Any non-blank User-Agent selects v2; a missing or whitespace-only header falls back to
        // the v1 shape.
        if (userAgent != null && !userAgent.trim().isEmpty()) //use version 2 if user-agent set
            return getV2(serverId);
        return getV1(serverId);
    }

    public ServerGlimpse_v1 getV1(@NotNull Integer serverId) {
        // v1 is derived from the cached v2 object, so both versions come from the same cache
        // entry.
        return ServerGlimpse_v1.create(getV2(serverId));
    }

    public ServerGlimpse getV2(@NotNull Integer serverId) {
        return sharedResourceCache.getServerGlimpseCache().getById(serverId);
    }

    @DELETE
    @Path("{serverId}")
    @Timed
    public void delete(@NotNull @PathParam("serverId") Integer serverId,
            @Context final HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        synchronized (sharedResourceCache.getServerGlimpseCache()) {
            sharedResourceCache.getServerGlimpseCache().invalidateAllAndSingle(serverId);

            throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
        }
    }
}
