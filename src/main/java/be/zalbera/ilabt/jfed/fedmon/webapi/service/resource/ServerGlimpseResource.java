/*
 * Exposes server glimpses under /serverglimpse as a JAX-RS singleton. Reads are answered from the
 * server glimpse cache held by SharedResourceCache, and writes go to ServerGlimpseDao. Write
 * methods check access through the configuration, update the DAO, and then drop that server's
 * cache entry while synchronized on the cache object, so the next read reloads it. getV2 is the
 * lookup shared by every single-server read: getV1 converts its result, and getAutoVersion picks
 * between the two.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerGlimpseDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.MaintenanceInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse_v1;

import com.codahale.metrics.annotation.Timed;

import java.util.List;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.NotFoundException;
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
	
	@Context
	UriInfo uriInfo;
	
	private final ServerGlimpseDao serverGlimpseDao;
	private final FedmonWebApiServiceConfiguration configuration;
	private final SharedResourceCache sharedResourceCache;

	/**
	 * The cache object returned by sharedResourceCache also serves as the monitor that every write
	 * method here locks before invalidating.
	 */
	public ServerGlimpseResource(ServerGlimpseDao serverGlimpseDao, FedmonWebApiServiceConfiguration configuration, SharedResourceCache sharedResourceCache) {
		this.serverGlimpseDao = serverGlimpseDao;
		this.configuration = configuration;
		this.sharedResourceCache = sharedResourceCache;
	}

	/**
	 * Updates the specified Server and Server sub-properties
	 *
	 * @param serverId ID of Server for which info is uploaded
	 * @param serverGlimpse Server info
	 * @return updated server info
	 */
	@PUT
	@Path("{serverId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Timed
	public ServerGlimpse upsert(@NotNull @PathParam("serverId") Integer serverId, ServerGlimpse serverGlimpse, @Context HttpServletRequest request) {
		if (serverGlimpse == null) {
			throw new WebApplicationException("no ServerGlimpse provided", Response.Status.BAD_REQUEST);
		}
		// The permission needed depends on which parts the body carries. Advertisement or health
		// info needs CREATE_TASK_AND_RESULT, and reputation or maintenance needs ADMIN. A body
		// with both kinds needs both permissions, and a body with none of the four parts skips
		// both checks.
		final boolean requireCreateTaskPermission = (serverGlimpse.getAdvertisementInfo() != null) || (serverGlimpse.getHealthInfo() != null);
		final boolean requireAdminPermission = (serverGlimpse.getReputation() != null || serverGlimpse.getMaintenance() != null);
		if (requireCreateTaskPermission) {
			configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);
		}
		if (requireAdminPermission) {
			configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
		}

		// The body's serverId must be present and equal the path ID, otherwise the request fails
		// with 400. The four boolean flags tell the DAO which of the parts are present in this
		// body.
		if (serverGlimpse.getServerId() != null && serverGlimpse.getServerId().equals(serverId)) {
			serverGlimpseDao.upsert(serverGlimpse,
					serverGlimpse.getAdvertisementInfo() != null,
					serverGlimpse.getHealthInfo() != null,
					serverGlimpse.getReputation() != null,
					serverGlimpse.getMaintenance() != null);
			// The invalidation and the re-read run under the same lock the other writers use, so
			// no other write here can drop this entry between the two. The returned glimpse is
			// therefore loaded after this upsert.
			synchronized(sharedResourceCache.getServerGlimpseCache()) {
				sharedResourceCache.getServerGlimpseCache().invalidateOnlySingle(serverGlimpse.getServerId());
				return getV2(serverGlimpse.getServerId());
			}
		} else {
			LOG.info("ServerGlimpse.upsert error: serverId of provided ServerGlimpse ({}) differs with ID in request URL path ({})", serverGlimpse.getServerId(), serverId);
			throw new WebApplicationException("serverId of provided ServerGlimpse differs with ID in request URL path", Response.Status.BAD_REQUEST);
		}
	}

	@POST
	@Path("{serverId}/maintenance")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Timed
	public Response addMaintenance(@NotNull @PathParam("serverId") Integer serverId, MaintenanceInfo maintenanceInfo, @Context HttpServletRequest request) {
		// Start and end are mandatory, so a missing body or field gives 400. The 201 response's
		// Location header points at the server's glimpse, not at a separate maintenance entry.
		configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

		if (maintenanceInfo == null) {
			throw new WebApplicationException("no maintenanceInfo provided", Response.Status.BAD_REQUEST);
		}
		if (maintenanceInfo.getStart() == null) {
			throw new WebApplicationException("maintenanceInfo.start is mandatory", Response.Status.BAD_REQUEST);
		}
		if (maintenanceInfo.getEnd() == null) {
			throw new WebApplicationException("maintenanceInfo.end is mandatory", Response.Status.BAD_REQUEST);
		}

		serverGlimpseDao.addMaintenance(serverId, maintenanceInfo);

		synchronized(sharedResourceCache.getServerGlimpseCache()) {
			sharedResourceCache.getServerGlimpseCache().invalidateOnlySingle(serverId);
			return Response.created(
					configuration.getUriTool().getUriUsingFedmonObject(ServerGlimpse.class, serverId))
					.build();
		}
	}


	@PUT
	@Path("{serverId}/maintenance")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Timed
	public Response replaceMaintenances(@NotNull @PathParam("serverId") Integer serverId, List<MaintenanceInfo> maintenanceInfos, @Context HttpServletRequest request) {
		// Every entry is validated before the DAO call, so one entry without start or end rejects
		// the whole list and nothing is replaced. An empty list passes validation and is passed to
		// the DAO. Success returns 204 with no body.
		configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

		if (maintenanceInfos == null) {
			throw new WebApplicationException("no maintenanceInfo provided", Response.Status.BAD_REQUEST);
		}
		for (MaintenanceInfo maintenanceInfo : maintenanceInfos) {
			if (maintenanceInfo.getStart() == null) {
				throw new WebApplicationException("maintenanceInfo.start is mandatory", Response.Status.BAD_REQUEST);
			}
			if (maintenanceInfo.getEnd() == null) {
				throw new WebApplicationException("maintenanceInfo.end is mandatory", Response.Status.BAD_REQUEST);
			}
		}

		serverGlimpseDao.replaceMaintenances(serverId, maintenanceInfos);

		synchronized(sharedResourceCache.getServerGlimpseCache()) {
			sharedResourceCache.getServerGlimpseCache().invalidateOnlySingle(serverId);
			return Response.noContent().build();
		}
	}

	/**
	 * Get all Servers with all sub-properties
	 * 
	 * @return All Servers with all sub-properties
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Timed
	public List<ServerGlimpse> getAll() {
		// Served directly from the cache, with no access check and without taking the cache lock.
		return sharedResourceCache.getServerGlimpseCache().getAll();
	}

	/**
	 * Get a single Server with all sub-properties
	 *
	 * Will guess the API version to return based on the browser header.
	 *
	 * @param serverId ID of Server to fetch
	 * @return single Server with all sub-properties
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{serverId}")
	@Timed
	public Object getAutoVersion(@NotNull @PathParam("serverId") Integer serverId, @HeaderParam("User-Agent") String userAgent) {
		// A missing or blank User-Agent header selects v1 format, and any other value selects v2.
		// Example: "  " trims to empty and gives v1, while "curl" gives v2.
		if (userAgent == null || userAgent.trim().isEmpty()) {
			return getV1(serverId);
		}
		return getV2(serverId);
	}

	/**
	 * Get a single Server with all sub-properties in API v1 format
	 *
	 * @param serverId ID of Server to fetch
	 * @return single Server with all sub-properties
	 */
	public ServerGlimpse_v1 getV1(@NotNull Integer serverId) {
		// Goes through getV2, so an unknown server also results in 404 here.
		return ServerGlimpse_v1.create(getV2(serverId));
	}

	/**
	 * Get a single Server with all sub-properties in API v2 format
	 *
	 * @param serverId ID of Server to fetch
	 * @return single Server with all sub-properties
	 */
	public ServerGlimpse getV2(@NotNull Integer serverId) {
		// The cache returns null for an unknown server, and that null is turned into
		// NotFoundException, which gives 404.
		final ServerGlimpse res = sharedResourceCache.getServerGlimpseCache().getById(serverId);
		if (res == null)
			throw new NotFoundException("No ServerGlimpse for server " + serverId + " found");
		return res;
	}

	/**
	 * Delete a Server (not implemented yet)
	 *
	 * @param serverId ServerId of server to delete
	 */
	@DELETE
	@Path("{serverId}")
	@Timed
	public void delete(@NotNull @PathParam("serverId") Integer serverId, @Context HttpServletRequest request) {
		configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
		synchronized(sharedResourceCache.getServerGlimpseCache()) {
			sharedResourceCache.getServerGlimpseCache().invalidateAllAndSingle(serverId);
			
			//deletion is not supported yet
			throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
		}
	}
	
}
