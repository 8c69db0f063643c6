/*
 * Serves resource mappings as JSON under /resourcemapping. GET filters by serverId or by
 * resourceId, never both, and returns the DAO's list without any URI processing. POST and DELETE
 * first call the configuration's ADMIN access check, and after the DAO write they invalidate the
 * shared JFedExperimenterGuiConfigResource cache. A mapping has no single id, so deletion names it
 * by resource id, resource class id and config set id together.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceMappingBuilder;

import com.codahale.metrics.annotation.Timed;

import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/resourcemapping")
@Produces(MediaType.APPLICATION_JSON)
public class ResourceMappingResource {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceMappingResource.class);

    @Context
    UriInfo uriInfo;

    private final ResourceMappingDao resourceMappingDAO;
    private final FedmonWebApiServiceConfiguration configuration;
    private final JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource;

    public ResourceMappingResource(ResourceMappingDao resourceMappingDAO, FedmonWebApiServiceConfiguration configuration, JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource) {
        this.resourceMappingDAO = resourceMappingDAO;
        this.configuration = configuration;
        this.jFedExperimenterGuiConfigResource = jFedExperimenterGuiConfigResource;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Timed
    public List<ResourceMapping> search(@Context HttpServletRequest request,
                                        @Nullable @QueryParam("serverId") Integer serverId,
                                        @Nullable @QueryParam("resourceId") Integer resourceId) {
        // Giving both filters is a 400. With one filter present, its finder is used; for example,
        // ?resourceId=5 calls findByResourceId(5). With neither, findAll is used.
        if (serverId != null && resourceId != null)
            throw new BadRequestException("Search by serverId OR resourceId, but not both.");

        if (serverId != null)
            return resourceMappingDAO.findByServerId(serverId);

        if (resourceId != null)
            return resourceMappingDAO.findByResourceId(resourceId);

        return resourceMappingDAO.findAll();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    public void insert(@NotNull ResourceMapping resourceMapping, @Context HttpServletRequest request) {
        // The access check comes before the insert, so if it throws, nothing is written and the
        // cache is left alone.
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        resourceMappingDAO.insert(resourceMapping);

        jFedExperimenterGuiConfigResource.invalidateCache();
    }

    @DELETE
    @Path("/{resourceId}/{resourceClassId}/{configSetId}")
    @Timed
    public void delete(@PathParam("resourceId") Integer resourceId,
                       @PathParam("resourceClassId") String resourceClassId,
                       @PathParam("configSetId") String configSetId,
                       @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // The key is packed into a ResourceMapping through its builder because the DAO's delete
        // takes a whole mapping. Only these three fields are set.
        ResourceMappingBuilder resourceMappingBuilder = new ResourceMappingBuilder();
        resourceMappingBuilder.setResourceId(resourceId);
        resourceMappingBuilder.setResourceClassId(resourceClassId);
        resourceMappingBuilder.setConfigSetId(configSetId);
        ResourceMapping resourceMapping = resourceMappingBuilder.create();
        // This is logged before the DAO call, so the requested key is recorded even if the delete
        // throws.
        LOG.info("DELETE resource mapping: " + resourceMapping);

        resourceMappingDAO.delete(resourceMapping);

        jFedExperimenterGuiConfigResource.invalidateCache();
    }
}
