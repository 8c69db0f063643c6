/*
 * Reads, updates and creates monitored servers under /server. Reads go straight to ServerDao, fill
 * in URIs on a builder and return a minimized copy. Updates and inserts require ADMIN access,
 * validate the body, write through the DAOs and then invalidate the whole shared cache. An update
 * replies by reading the server again through get, while an insert builds its reply from the
 * request with the generated ids filled in. Services are created only together with a new server;
 * an update must not carry any.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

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

@Path("/server")
@Produces(MediaType.APPLICATION_JSON)
public class ServerResource {
    private static final Logger LOG = LoggerFactory.getLogger(ServerResource.class);
    @Context //instead of constructor injection
    UriInfo uriInfo;

    private final ServerDao serverDao;
    private final ServiceDao serviceDao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final SharedResourceCache sharedResourceCache;

    public ServerResource(ServerDao serverDao, ServiceDao serviceDao, FedmonWebApiServiceConfiguration configuration, SharedResourceCache sharedResourceCache) {
        this.serverDao = serverDao;
        this.serviceDao = serviceDao;
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Server get(@NotNull @PathParam("id") Integer id) {
        // The DAO returns the server together with its services; null means there is no such id
        // and becomes 404.
        Server res = serverDao.findWithServicesById(id);
        if (res == null)
            throw new NotFoundException("There is no object with id=" + id);

        ServerBuilder serverBuilder = new ServerBuilder(res);
        // URIs are filled in on the builder, recursively, before the minimized copy is created
        // from it.
        configuration.getUriTool().setUriRecursive(serverBuilder);

        return serverBuilder.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Server update(@NotNull @PathParam("id") Integer id, Server server,
            @Context final HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        // The body must carry the same id as the path; a missing id also gives 400.
        if (server.getId() == null || !server.getId().equals(id))
            throw new WebApplicationException("ID of provided Server differs with ID in request URL path", Response.Status.BAD_REQUEST);

        //you can't update the services through a server PUT -> need to be handled separately
        if (server.getTestbedId() ==null)
            throw new WebApplicationException("Server must have testbedID for PUT (= update) call", Response.Status.BAD_REQUEST);
        if (server.getServices() != null && !server.getServices().isEmpty())
            throw new WebApplicationException("Server must not have Services for PUT (= update) call. Edit, add and delete Services directly.", Response.Status.BAD_REQUEST);

        serverDao.update(server);

        // Runs after the DAO write; the get below reads through the DAO directly, not through the
        // cache.
        sharedResourceCache.invalidateFull(); //refresh initially loaded state

        return get(id);
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Integer id,
            @Context final HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        throw new WebApplicationException("not yet implemented", Response.Status.NOT_IMPLEMENTED);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Server insert(@NotNull Server server,
            @Context final HttpServletRequest request) {
        LOG.debug("Received server to add: " + server.toStringWithoutMinimize());

        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

        if (server.getTestbedId() ==null)
            throw new WebApplicationException("Server must have testbedID for POST (= create/insert) call", Response.Status.BAD_REQUEST);
        // Every nested service is checked before anything is written, so a single bad service
        // rejects the whole request with 400 and nothing is inserted.
        if (server.getServices() != null && !server.getServices().isEmpty()) {
            for (Service service : server.getServices()) {
                if (service.getId() != null || service.getUri() != null)
                    throw new WebApplicationException("For POST (= create/insert) call, Server must not have Services with an id or @id. These IDs will instead be generated automatically.", Response.Status.BAD_REQUEST);

                if (service.getServer() != null || service.getServerId() != null)
                    throw new WebApplicationException("For POST (= create/insert) call, Server must not have Services with a Server reference.", Response.Status.BAD_REQUEST);

                if (service.getApi() ==null || service.getApiVersion() == null)
                    throw new WebApplicationException("For POST (= create/insert) Server call, any Services must have API and version specified.", Response.Status.BAD_REQUEST);

                if (service.getUrn() == null || service.getUrl() == null)
                    throw new WebApplicationException("For POST (= create/insert) Server call, any Services must have URL and URN specified.", Response.Status.BAD_REQUEST);
            }
        }

        // The server is inserted first because every service row needs the generated server id as
        // its serverId.
        Integer newId = serverDao.insert(server);

        ServerBuilder res = new ServerBuilder(server).setId(newId);

        // Also insert any service
        if (server.getServices() != null) {
            // Services copied from the request are cleared from the reply so it lists only the
            // stored ones with their new ids; a non-null empty list therefore ends with no
            // services set.
            res.setServices(null);
            res.setServiceBuilders(null);
            for (Service service : server.getServices()) {
                ServiceBuilder serviceBuilder = new ServiceBuilder(service);
                serviceBuilder.setServerId(newId); //link to server

                // Each service is inserted with serverId already set; the id it returns is then
                // put on the same builder before a second create for the reply.
                Integer serviceId = serviceDao.insert(serviceBuilder.create());

                serviceBuilder.setId(serviceId);
                res.addService(serviceBuilder.create());
            }
        }

        // Invalidation happens once, after the server and all its services are stored.
        sharedResourceCache.invalidateFull(); //refresh initially loaded state

        // URIs are set only now, once the builder and its services carry their generated ids.
        configuration.getUriTool().setUriRecursive(res);

        Server finalRes = res.createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_MINIMAL_LINK_IDS);
        LOG.debug("Replying with inserted server: " + finalRes.toStringWithoutMinimize());
        return finalRes;
    }
}
