/*
 * Serves GET /debugdata/experiment/{id} as JSON, returning the ExperimentDD that DebugDataManager
 * holds for that id. A caller without an authenticated identity from the request gets 403 before
 * any lookup, and an unknown id gives 404. After that, the experiment's owner may read it, and
 * anyone else needs ADMIN access.
 */
package be.zalbera.ilabt.jfed.restapi.resource;

import be.zalbera.ilabt.jfed.restapi.JFedRestApiConfiguration;
import be.zalbera.ilabt.jfed.restapi.dao.DebugDataDao;
import be.zalbera.ilabt.jfed.restapi.debugdata.DebugDataManager;
import be.zalbera.ilabt.jfed.restapi.debugdata.ExperimentDD;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.codahale.metrics.annotation.Timed;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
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
import org.slf4j.MDC;

@Path("/debugdata/experiment")
@Produces(MediaType.APPLICATION_JSON) //output is JSON
public class DebugDataResource {
    private static final Logger LOG = LoggerFactory.getLogger(DebugDataResource.class);

    @Context
    UriInfo uriInfo;

    private final DebugDataManager debugDataManager;
    private final DebugDataDao debugDataDAO;

    private final JFedRestApiConfiguration configuration;

    public DebugDataResource(DebugDataManager debugDataManager, DebugDataDao debugDataDAO, JFedRestApiConfiguration configuration){
        this.debugDataManager = debugDataManager;
        this.debugDataDAO = debugDataDAO;
        this.configuration = configuration;
    }

    @GET
    @Path("{id}")
    @Timed
    public ExperimentDD getExperimentDD(@NotNull @PathParam("id") Long id, @Context HttpServletRequest request) {
        // This runs before the lookup, so an unauthenticated caller always gets 403 and cannot
        // tell existing ids from missing ones.
        final GeniUrn authenticatedUser = JFedRestApiConfiguration.getAuthenticatedUser(request);
        if (authenticatedUser == null)
            throw new WebApplicationException("The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?", Response.Status.FORBIDDEN);

        // Clears any experimentId from SLF4J's thread-bound MDC, so log lines written on this
        // thread do not carry an id set earlier on it.
        MDC.remove("experimentId");
        final ExperimentDD res = debugDataManager.getExperimentDD(id);
        // A missing record becomes a 404 through NotFoundException.
        if (res == null) {
            throw new NotFoundException("There is no experiment debug data with id="+id);
        }

        // A record with no owner is readable only by ADMIN. The warning is logged for every such
        // request, including admin requests that are then allowed.
        if (res.getUserUrn() == null) {
            LOG.warn("ExperimentDD "+id+ " has userUrn == null. Denying access to "+authenticatedUser);
            if (!configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, request)) {
                throw new WebApplicationException("There is no user info in requested ExperimentDD -> you are denied access.", Response.Status.FORBIDDEN);
            }
        } else if (! res.getUserUrn().equals(authenticatedUser)) {
            if (!configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, request)) {
                LOG.info("Denying user " + authenticatedUser + " access to ExperimentDD " + id + " belonging to " + res.getUserUrn());
                throw new WebApplicationException("Access denied: you may only access DebugData for your own Experiment", Response.Status.FORBIDDEN);
            }
        }

        return res;
    }
}
