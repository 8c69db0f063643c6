/*
 * Serves resource classes as JSON under /resourceclass, where anyone may list them or fetch one by
 * string id. Insert, update and delete first call the configuration's ADMIN access check with the
 * incoming request. Reads take builders from ResourceClassDao, pass each one through the
 * configuration's URI tool with setUriRecursive(..., false), and only then build the returned
 * objects. Every write ends with invalidateCache on the shared JFedExperimenterGuiConfigResource.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceClassDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClassBuilder;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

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

@Path("/resourceclass")
@Produces(MediaType.APPLICATION_JSON)
public class ResourceClassResource {
	private static final Logger LOG = LoggerFactory.getLogger(ResourceClassResource.class);
	@Context
	UriInfo uriInfo;

	private final ResourceClassDao resourceClassDao;
	private final FedmonWebApiServiceConfiguration configuration;
	private final JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource;

	/**
	 * All three collaborators are supplied by the caller, and the
	 * JFedExperimenterGuiConfigResource given here is the one whose cache is dropped after each
	 * write.
	 */
	public ResourceClassResource(ResourceClassDao resourceClassDao, FedmonWebApiServiceConfiguration configuration, JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource) {
		this.resourceClassDao = resourceClassDao;
		this.configuration = configuration;
		this.jFedExperimenterGuiConfigResource = jFedExperimenterGuiConfigResource;
	}

	@GET
	@Timed
	public List<ResourceClass> all(@Context HttpServletRequest request) {
		// A null from the DAO is passed on as a null response rather than an empty list. A
		// non-null list is rebuilt entry by entry in DAO order.
		List<ResourceClassBuilder> resBase = resourceClassDao.findAll();
		if (resBase == null)
			return null;
		
		List<ResourceClass> res = new ArrayList<>();
		for (ResourceClassBuilder rb : resBase) {
			// The builder returned by setUriRecursive replaces the loop variable, and that
			// returned builder is the one built into the result.
			rb = configuration.getUriTool().setUriRecursive(rb, false);
			res.add(rb.create());
		}

		return res;
	}
	
	@GET
	@Path("{id}")
	@Timed
	public ResourceClass get(@NotNull @PathParam("id") String id) {
		ResourceClassBuilder resBuilder = resourceClassDao.findById(id);
		if (resBuilder != null) {
			resBuilder = configuration.getUriTool().setUriRecursive(resBuilder, false);
			return resBuilder.create();
		} else {
			throw new NotFoundException("There is no object with id=" + id);
		}
	}

	@POST
	@Timed
	public void insert(@NotNull ResourceClass resourceClass, @Context HttpServletRequest request) {
		// The access check runs before the DAO call, so if it throws, nothing is inserted and the
		// cache is left as it was.
		configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
		resourceClassDao.insert(resourceClass);
		jFedExperimenterGuiConfigResource.invalidateCache();
	}

	@DELETE
	@Path("{id}")
	@Timed
	public void delete(@NotNull @PathParam("id") String id, @Context HttpServletRequest request) {
		configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
		resourceClassDao.delete(id);
		jFedExperimenterGuiConfigResource.invalidateCache();
	}
	
	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Timed
	public ResourceClass update(@NotNull @PathParam("id") String id, @NotNull ResourceClass resourceClass, @Context HttpServletRequest request) {
		configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
		// The body's id must equal the path id. A PUT to /resourceclass/abc whose body id is null
		// or xyz is rejected with 400 before any update.
		if (resourceClass.getId() == null || !resourceClass.getId().equals(id)) 
			throw new WebApplicationException("ID of provided ResourceClass differs with ID in request URL path", Response.Status.BAD_REQUEST);
		resourceClassDao.update(resourceClass);
		jFedExperimenterGuiConfigResource.invalidateCache();
		// The stored row is read back through get, so the reply has the same URI processing as
		// reads do. If the id no longer exists, this throws NotFoundException.
		return get(id);
	}
}
