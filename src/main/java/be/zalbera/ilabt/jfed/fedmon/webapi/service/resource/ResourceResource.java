/*
 * Serves monitored resources as JSON under /resource. Clients can list all resources or those of
 * one server, fetch one by integer id, and insert, update or delete. Read paths build results only
 * after the configuration's URI tool has run setUriRecursive(..., false) on each DAO builder.
 * Writes call the ADMIN access check with the request first and invalidate the shared
 * JFedExperimenterGuiConfigResource cache once the DAO call returns.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceBuilder;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/resource")
@Produces(MediaType.APPLICATION_JSON)
public class ResourceResource {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceResource.class);

    @Context
    UriInfo uriInfo;

    private final ResourceDao resourceDao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource;

    public ResourceResource(ResourceDao resourceDao, FedmonWebApiServiceConfiguration configuration, JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource) {
        this.resourceDao = resourceDao;
        this.configuration = configuration;
        this.jFedExperimenterGuiConfigResource = jFedExperimenterGuiConfigResource;
    }

    @GET
    @Timed
    public List<Resource> search(@Context HttpServletRequest request,
                                 @Nullable @QueryParam("serverId") Integer serverId) {
        // A serverId query parameter switches to the per-server finder; for example, ?serverId=4
        // calls findByServerId(request, 4). Without it, every resource is listed.
        if (serverId != null)
            return findByServerId(request, serverId);
        else
            return all(request);
    }

    public List<Resource> all(HttpServletRequest request) {
        List<ResourceBuilder> resBase = resourceDao.findAll();
        if (resBase == null)
            return Collections.emptyList();

        List<Resource> res = new ArrayList<>();
        for (ResourceBuilder rb : resBase) {
            rb = configuration.getUriTool().setUriRecursive(rb, false);
            res.add(rb.create());
        }

        return res;
    }

    /**
     * Uses the same conversion as all, over the DAO's results for one server, and a null list
     * again becomes empty.
     */
    public List<Resource> findByServerId(HttpServletRequest request, Integer serverId) {
        List<ResourceBuilder> resBase = resourceDao.findByServerId(serverId);
        if (resBase == null)
            return Collections.emptyList();

        List<Resource> res = new ArrayList<>();
        for (ResourceBuilder rb : resBase) {
            rb = configuration.getUriTool().setUriRecursive(rb, false);
            res.add(rb.create());
        }

        return res;
    }

    @GET
    @Path("{id}")
    @Timed
    public Resource get(@NotNull @PathParam("id") Integer id) {
        // An unknown id raises NotFoundException, which JAX-RS reports as a 404.
        ResourceBuilder resBuilder = resourceDao.findById(id);
        if (resBuilder != null) {
            resBuilder = configuration.getUriTool().setUriRecursive(resBuilder, false);
            return resBuilder.create();
        } else {
            throw new NotFoundException("There is no object with id=" + id);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public Resource insert(@NotNull Resource resource, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // The DAO returns the generated id. A null id is treated as a failed insert and raises
        // RuntimeException, in which case the cache is not invalidated.
        Integer newId = resourceDao.insert(resource);
        if (newId == null)
            throw new RuntimeException("Exception inserting resource");

        // The reply is assembled from the submitted resource with the new id set, not re-read from
        // the DAO, and it skips the URI tool step used by get.
        ResourceBuilder res = new ResourceBuilder(resource);
        res.setId(newId);

        // fix allowedSliverTypes
        if (res.getAllowedSliverTypes() == null)
            res.setAllowedSliverTypes(Collections.emptyList());
        // Here a null list has already become empty, and an empty list is filled with the single
        // sliverType when that is set. For example, sliverType x with no allowed types replies
        // [x]. This runs on the builder after the insert call.
        if (res.getAllowedSliverTypes().isEmpty() && (res.getSliverType() != null)) {
            res.setAllowedSliverTypes(Collections.singletonList(res.getSliverType()));
        }

        jFedExperimenterGuiConfigResource.invalidateCache();
        return res.create();
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") Integer id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        resourceDao.delete(id);
        jFedExperimenterGuiConfigResource.invalidateCache();
    }
	
	@PUT
	@Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
	@Timed
	public Resource update(@NotNull @PathParam("id") Integer id, @NotNull Resource resource, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // A null body id, or one that differs from the path id (such as PUT /resource/4 with id
        // 5), gives a 400 before the DAO is touched. The reply then re-reads the row through get.
        if (resource.getId() == null || !resource.getId().equals(id))
			throw new WebApplicationException("ID of provided Resource differs with ID in request URL path", Response.Status.BAD_REQUEST);
		resourceDao.update(resource);
        jFedExperimenterGuiConfigResource.invalidateCache();
        return get(id);
	}
}
