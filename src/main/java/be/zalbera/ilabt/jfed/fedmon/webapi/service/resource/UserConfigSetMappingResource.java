/*
 * Lists, adds and removes the mappings that tie users to GUI config sets, through the DAO. Each
 * method checks access before it touches the DAO. After a successful write, it tells the
 * experimenter GUI config resource to drop its cache, so later config lookups see the change.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserConfigSetMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserConfigSetMapping;

import com.codahale.metrics.annotation.Timed;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/** Which users (by URN authority and name pattern) get which GUI config set; all access needs ADMIN. */
@Path("/userconfigsetmapping")
@Produces(MediaType.APPLICATION_JSON)
public class UserConfigSetMappingResource {
    private final UserConfigSetMappingDao dao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource;

    public UserConfigSetMappingResource(UserConfigSetMappingDao dao, FedmonWebApiServiceConfiguration configuration,
                                        JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource) {
        this.dao = dao;
        this.configuration = configuration;
        this.jFedExperimenterGuiConfigResource = jFedExperimenterGuiConfigResource;
    }

    @GET
    @Timed
    public List<UserConfigSetMapping> getAll(@Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        return dao.findAll();
    }

    @POST
    @Timed
    public void create(@NotNull UserConfigSetMapping mapping, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        dao.insert(mapping);
        // The cache is cleared only after the insert returns, so a failed insert leaves the cache
        // as it was.
        jFedExperimenterGuiConfigResource.invalidateCache();
    }

    /** Deletes the mapping given in the body. */
    @DELETE
    @Timed
    public void delete(@NotNull UserConfigSetMapping mapping, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // The DAO returns the number of rows it removed. Zero becomes a 404, and the cache is then
        // left untouched.
        if (dao.delete(mapping) == 0)
            throw new NotFoundException("No such mapping");
        jFedExperimenterGuiConfigResource.invalidateCache();
    }
}
