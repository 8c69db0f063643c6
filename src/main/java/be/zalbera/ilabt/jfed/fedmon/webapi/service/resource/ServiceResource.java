/*
 * Serves services of servers as JSON: it reads one by ID straight from the DAO, and lets ADMIN
 * callers create or update one. Each returned service gets its URIs set through the
 * configuration's URI tool. Each write clears the whole shared cache, including the testbed search
 * cache, because other cached objects can carry services. Create and update both build their reply
 * by reading the stored service back through get.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;

import com.codahale.metrics.annotation.Timed;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Services (APIs) of servers; changes need ADMIN. */
@Path("/service")
@Produces(MediaType.APPLICATION_JSON)
public class ServiceResource {
    private final ServiceDao serviceDao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final SharedResourceCache sharedResourceCache;

    public ServiceResource(ServiceDao serviceDao, FedmonWebApiServiceConfiguration configuration, SharedResourceCache sharedResourceCache) {
        this.serviceDao = serviceDao;
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
    }

    @GET
    @Path("{id}")
    @Timed
    public Service get(@NotNull @PathParam("id") Integer id) {
        final Service res = serviceDao.findById(id);
        if (res == null)
            throw new NotFoundException("There is no service with id=" + id);
        // Sets URIs on the loaded service and the objects nested in it before it is returned.
        return configuration.getUriTool().setUriRecursive(res);
    }

    @POST
    @Timed
    public Response create(@NotNull Service service, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // A service cannot be stored on its own; it must name the server it belongs to, or the
        // request gets 400.
        if (service.getServerId() == null)
            throw new BadRequestException("A service needs a server");
        final Integer id = serviceDao.insert(service);
        // This is a full invalidation rather than a single entry, because testbeds with embedded
        // services and other cached objects may include this service.
        sharedResourceCache.invalidateFull();
        // The reply is read back through get, so it holds what the DAO stored plus URIs, and the
        // Location header comes from the URI tool.
        return Response.created(configuration.getUriTool().getUriUsingFedmonObject(Service.class, id)).entity(get(id)).build();
    }

    @PUT
    @Path("{id}")
    @Timed
    public Service update(@NotNull @PathParam("id") Integer id, @NotNull Service service, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // The URL ID always replaces any ID in the body.
        final Service s = new ServiceBuilder(service).setId(id).create();
        // Without a server ID the stored server link is kept, and with one it is replaced. An
        // update count of zero means no row had this ID and gives 404.
        if ((s.getServerId() == null ? serviceDao.updateIgnoreServer(s) : serviceDao.updateIncludingServer(s)) == 0)
            throw new NotFoundException("There is no service with id=" + id);
        sharedResourceCache.invalidateFull();
        return get(id);
    }
}
