/*
 * Serves list, get, create, update and delete of GUI config sets at /guiconfigset, backed by
 * GuiConfigSetDao. Every method first calls assureAccessAllowed with FedmonAccess.ADMIN, before
 * any DAO work. Sets that are returned pass through the URI tool's setUriRecursive. After each
 * successful write, the cache of JFedExperimenterGuiConfigResource is invalidated, so that the
 * next read there recomputes from the changed data.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GuiConfigSetDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserConfigSetMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSetBuilder;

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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** GUI config sets (flags, GTS config, servers to show/hide, messages); all access needs ADMIN. */
@Path("/guiconfigset")
@Produces(MediaType.APPLICATION_JSON)
public class GuiConfigSetResource {
    private final GuiConfigSetDao guiConfigSetDao;
    private final FedmonWebApiServiceConfiguration configuration;
    /**
     * Kept only so that each write can call invalidateCache on it.
     */
    private final JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource;

    public GuiConfigSetResource(GuiConfigSetDao guiConfigSetDao, UserConfigSetMappingDao userConfigSetMappingDao, FedmonWebApiServiceConfiguration configuration,
                                JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource) {
        this.guiConfigSetDao = guiConfigSetDao;
        this.configuration = configuration;
        this.jFedExperimenterGuiConfigResource = jFedExperimenterGuiConfigResource;
    }

    @GET
    @Timed
    public List<GuiConfigSet> getAll(@Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // Each stored set passes through setUriRecursive before it is returned.
        return guiConfigSetDao.findAll().stream().map(s -> configuration.getUriTool().setUriRecursive(s)).collect(Collectors.toList());
    }

    @GET
    @Path("{id}")
    @Timed
    public GuiConfigSet get(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // A lookup that finds no set returns null, and that null is turned into a 404 below.
        final GuiConfigSet res = guiConfigSetDao.findById(id);
        if (res == null)
            throw new NotFoundException("There is no GUI config set with id=" + id);
        return configuration.getUriTool().setUriRecursive(res);
    }

    @POST
    @Timed
    public Response create(@NotNull GuiConfigSet set, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // The id comes from the client and is not generated, so a body without one is rejected
        // with 400 before the insert.
        if (set.getId() == null)
            throw new BadRequestException("A GUI config set needs an id");
        guiConfigSetDao.insert(set);
        // Invalidated only after the insert returns, so a failed insert leaves the cache as it
        // was.
        jFedExperimenterGuiConfigResource.invalidateCache();
        // Answers 201 with a Location built from the set's id. The body is read back through get,
        // which checks access again and returns the stored set with its URIs filled in.
        return Response.created(configuration.getUriTool().getUriUsingFedmonObject(GuiConfigSet.class, set.getId())).entity(get(set.getId(), request)).build();
    }

    @PUT
    @Path("{id}")
    @Timed
    public GuiConfigSet update(@NotNull @PathParam("id") String id, @NotNull GuiConfigSet set, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        get(id, request);
        // The get call just before this throws NotFoundException for an unknown id, so an update
        // never creates a set. The id in the path replaces any id in the body, by copying the set
        // through GuiConfigSetBuilder.
        guiConfigSetDao.update(new GuiConfigSetBuilder(set).setId(id).create());
        jFedExperimenterGuiConfigResource.invalidateCache();
        // Returns the set as stored after the update, with its URIs, not the request body.
        return get(id, request);
    }

    @DELETE
    @Path("{id}")
    @Timed
    public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // delete reports how many rows it removed, and zero means no set had that id; the cache is
        // invalidated only after a delete that succeeded.
        if (guiConfigSetDao.delete(id) == 0)
            throw new NotFoundException("There is no GUI config set with id=" + id);
        jFedExperimenterGuiConfigResource.invalidateCache();
    }
}
