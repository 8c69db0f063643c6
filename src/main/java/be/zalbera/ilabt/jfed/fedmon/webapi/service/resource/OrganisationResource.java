/*
 * Organisations keyed by a string id that the client chooses. Reads need no access check, while
 * create and update require ADMIN. Every organisation returned passes through setUriRecursive, and
 * successful updates clear the shared resource cache so data derived from organisations is
 * rebuilt.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.OrganisationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.OrganisationBuilder;

import com.codahale.metrics.annotation.Timed;

import java.util.List;
import java.util.stream.Collectors;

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

/** Organisations that run testbeds; changes need ADMIN. */
@Path("/organisation")
@Produces(MediaType.APPLICATION_JSON)
public class OrganisationResource {
    private final OrganisationDao organisationDao;
    private final FedmonWebApiServiceConfiguration configuration;
    private final SharedResourceCache sharedResourceCache;

    public OrganisationResource(OrganisationDao organisationDao, FedmonWebApiServiceConfiguration configuration, SharedResourceCache sharedResourceCache) {
        this.organisationDao = organisationDao;
        this.configuration = configuration;
        this.sharedResourceCache = sharedResourceCache;
    }

    @GET
    @Timed
    public List<Organisation> getAll() {
        return organisationDao.findAll().stream().map(o -> configuration.getUriTool().setUriRecursive(o)).collect(Collectors.toList());
    }

    @GET
    @Path("{id}")
    @Timed
    public Organisation get(@NotNull @PathParam("id") String id) {
        final Organisation res = organisationDao.findById(id);
        if (res == null)
            throw new NotFoundException("There is no organisation with id=" + id);
        return configuration.getUriTool().setUriRecursive(res);
    }

    @POST
    @Timed
    public Response create(@NotNull Organisation organisation, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // The id is not generated by the server, so a body without one is rejected with 400 before
        // any insert.
        if (organisation.getId() == null)
            throw new BadRequestException("An organisation needs an id");
        organisationDao.insert(organisation);
        // Replies 201 with a Location header for the new id, and the body is the organisation read
        // back through get.
        return Response.created(configuration.getUriTool().getUriUsingFedmonObject(Organisation.class, organisation.getId()))
                .entity(get(organisation.getId())).build();
    }

    @PUT
    @Path("{id}")
    @Timed
    public Organisation update(@NotNull @PathParam("id") String id, @NotNull Organisation organisation, @Context HttpServletRequest request) {
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        // The path id replaces any id in the body. The DAO's return value is treated as a row
        // count, and 0 means no organisation had that id, which gives 404.
        if (organisationDao.update(new OrganisationBuilder(organisation).setId(id).create()) == 0)
            throw new NotFoundException("There is no organisation with id=" + id);
        // Runs only after a successful update, because a missing id has already thrown.
        sharedResourceCache.invalidateFull();
        return get(id);
    }
}
