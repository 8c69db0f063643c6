/*
 * Serves users as JSON under /user: listing, fetching, replacing and creating them through
 * UserDao. Each endpoint first passes the request to configuration.assureAccessAllowed, with
 * CREATE_TASK_AND_RESULT access for reads and ADMIN for writes. Every returned user is rebuilt
 * with UserBuilder so it carries a URI. Update also asks TaskDao to cancel the user's tasks when
 * the self-test-failed flag is TRUE, then answers through get.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserBuilder;

import com.codahale.metrics.annotation.Timed;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/user")
@Produces(MediaType.APPLICATION_JSON)
public class UserResource {
	private static final Logger LOG = LoggerFactory.getLogger(UserResource.class);

	/**
	 * Injected by JAX-RS and used to derive each user's URI from the path of the current request.
	 */
	@Context
	UriInfo uriInfo;

	private final UserDao userDAO;
	private final TaskDao taskDAO;
	private final FedmonWebApiServiceConfiguration configuration;

	public UserResource(UserDao userDAO, TaskDao taskDAO, FedmonWebApiServiceConfiguration configuration) {
		this.userDAO = userDAO;
		this.taskDAO = taskDAO;
		this.configuration = configuration;
	}

	@GET
	@Timed
	public List<User> all(
			@Context HttpServletRequest request
	) {
		configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

		List<User> resBase = userDAO.findAll();
		// A null result from the DAO is passed on as null, not as an empty list.
		if (resBase == null)
			return null;
		List<User> res=new ArrayList<>();

		for (User base : resBase) {
			// A fresh builder is taken per user because path() appends to the builder, so reusing
			// one would give /user/1/2 instead of /user/2.
			UriBuilder ub=uriInfo.getAbsolutePathBuilder();
			assert ub!=null;
			// For a request to /user and id 7 this yields the absolute URI ending in /user/7.
			URI uri=ub.path(base.getId()+"").build();
			assert uri!=null;

			UserBuilder userBuilder=new UserBuilder(base);
			userBuilder.setUri(uri);
			res.add(userBuilder.create());
		}

		return res;
	}

	@GET
	@Path("{id}")
	@Timed
	public User get(@NotNull @PathParam("id") String id,
					@Context HttpServletRequest request) {
		configuration.assureAccessAllowed(FedmonAccess.CREATE_TASK_AND_RESULT, request);

		User res = userDAO.findById(id);

		if (res == null)
			throw new NotFoundException("There is no object with id="+id);

		UserBuilder userBuilder=new UserBuilder(res);
		// The request path is already /user/{id}, so it is used as is; update reaches this through
		// the same path.
		userBuilder.setUri(uriInfo.getAbsolutePathBuilder().build());
		return userBuilder.create();
	}


	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Timed
	public User update(
			@NotNull @PathParam("id") String id,
			@NotNull User user,
			@Context HttpServletRequest request
	) {
		// Writes need ADMIN, a stricter level than the reads above.
		configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

		if (id == null)
			throw new BadRequestException("Path ID cannot be null");

		if (user.getId() == null)
			throw new BadRequestException("Provided User ID may not be null");

		// A PUT to /user/abc with a body id of xyz is rejected here with 400.
		if (!id.equals(user.getId()))
			throw new BadRequestException("Path ID ("+id+") does not match ID of provided User ("+user.getId()+")");

		if (user.getAuthorityUrn()==null) {
			throw new BadRequestException("You need to specify authorityUrn");
		}
		if (user.getUsername()==null) {
			throw new BadRequestException("You need to specify username");
		}
		if (user.getPrivateKeyAndCertPem()==null) {
			throw new BadRequestException("You need to specify privateKeyAndCertPem");
		}

        // The row is stored before any tasks are cancelled and before the re-read below.
        userDAO.update(user);

		// Objects.equals treats a null flag as not failed, so no tasks are cancelled then.
		if (Objects.equals(user.getSelfTestFailed(), Boolean.TRUE)) {
			LOG.info("User had self test failed set to TRUE. Will cancel all currently running tests for the user.");
			// force the tasks of this user into the cancelling state, stamped with the current time
			taskDAO.forceCancellingStateForUser(user.getId(), Clock.nowTimestamp());
		}
		// Re-reads the stored user, so the reply shows what the DAO holds and is 404 if the row
		// cannot be found.
		return get(id, request);
	}



	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Timed
	public User insert(
			@NotNull User user,
			@Context HttpServletRequest request
	) {
		configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);

		// The client must choose the id; none is generated here.
		if (user.getId()==null) {
			throw new BadRequestException("You need to specify an ID for the testdefinition (a unique String)");
		}
		if (user.getAuthorityUrn()==null) {
			throw new BadRequestException("You need to specify authorityUrn");
		}
		if (user.getUsername()==null) {
			throw new BadRequestException("You need to specify username");
		}
		if (user.getPrivateKeyAndCertPem()==null) {
			throw new BadRequestException("You need to specify privateKeyAndCertPem");
		}

		userDAO.insert(user);
		UserBuilder res = new UserBuilder(user);

		// The reply is built from the submitted object rather than re-read, and its URI comes from
		// the configuration's URI tool.
		configuration.getUriTool().setUriRecursive(res);

		return res.create();
	}
}
