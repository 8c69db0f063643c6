/*
 * Serves a JSON description of a user: id, URN, top-level authority, projects, slices and a link
 * back to the same record. The caller is identified through SSL client authentication and may read
 * only their own record unless the configuration grants admin access. A stored speaksfor
 * credential lets the configured server user act for the requested user. That credential and the
 * server's login PEM file build a JFedExperimenterApi, which supplies the projects and slices.
 * Failures along this path become WebApplicationExceptions with FORBIDDEN, BAD_REQUEST or
 * INTERNAL_SERVER_ERROR status.
 */
package be.zalbera.ilabt.jfed.restapi.resource;

import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.CredentialException;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.restapi.JFedRestApiConfiguration;
import be.zalbera.ilabt.jfed.restapi.dao.SpeaksForCredentialDao;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApi;
import be.zalbera.ilabt.jfed.restapi.jfedclient.JFedExperimenterApiImpl;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredential;
import be.zalbera.ilabt.jfed.restapi.json.User;
import be.zalbera.ilabt.jfed.restapi.json.UserBuilder;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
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

@Path("/user")
@Api(value = "user")
@Produces(MediaType.APPLICATION_JSON)
public class UserResource {
	private final static Logger LOG = LoggerFactory.getLogger(UserResource.class);
	
	/**
	 * Injected by JAX-RS; addUri reads its base URI only when no usable base URL is configured.
	 */
	@Context
	UriInfo uriInfo;
	
	/**
	 * Supplies the server's own user URN, the login PEM file, the admin access check and the
	 * optional base URL.
	 */
	private final JFedRestApiConfiguration configuration;
	private final SpeaksForCredentialDao speaksForCredentialDao;
	
	public UserResource(JFedRestApiConfiguration configuration, SpeaksForCredentialDao speaksForCredentialDao) {
		this.configuration = configuration;
		this.speaksForCredentialDao = speaksForCredentialDao;
	}
	
	@GET
	@Path("/")
	@ApiOperation(value = "Request info on yourself")
	@Timed
	public User getUserInfo(@Context HttpServletRequest request) {
		GeniUrn authenticatedUser = JFedRestApiConfiguration.getAuthenticatedUser(request);
		if (authenticatedUser == null)
			throw new WebApplicationException("The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?", Response.Status.FORBIDDEN);
		
		// Delegates with the caller's own encoded authority and name, so the self lookup passes
		// the equality check below and runs the same credential and query steps.
		return getUserInfo(authenticatedUser.getEncodedTopLevelAuthority(), authenticatedUser.getEncodedResourceName(), request);
	}
	
	@GET
	@Path("{tld}/{name}")
	@Timed
	public User getUserInfo(@NotNull @PathParam("tld") String tld, @NotNull @PathParam("name") String name,
		                        @Context HttpServletRequest request) {
		GeniUrn authenticatedUser = JFedRestApiConfiguration.getAuthenticatedUser(request);
		if (authenticatedUser == null)
			throw new WebApplicationException("The SSL connection did not correctly authenticate you as a trusted user. Did you use SSL client authentication?", Response.Status.FORBIDDEN);
		
		// The type is fixed to "user", so the comparison below is always against a user URN built
		// from the path.
		GeniUrn requestedUser = GeniUrn.createGeniUrnFromEncodedParts(tld, "user", name);
		
		// the SSL-authenticated user must be equal to the requested user, or an admin
		if (!authenticatedUser.equals(requestedUser)) {
			// Reached only when the caller asks about someone else; without admin access the
			// request ends here with FORBIDDEN.
			if (!configuration.hasAccess(JFedRestApiConfiguration.Access.ADMIN, request)) {
				LOG.warn("FORBIDDING ACCESS: You are authenticated as user " + authenticatedUser + ". You do not have access to info about " + requestedUser);
				throw new WebApplicationException("You are authenticated as user " + authenticatedUser + ". You do not have access to info about " + requestedUser, Response.Status.FORBIDDEN);
			}
		}
		
		// look up the speaksfor credential registered for the requested user
		SpeaksForCredential speaksForCredentialInfo = speaksForCredentialDao.find(configuration.getUser().getUserUrn(), requestedUser);
		if (speaksForCredentialInfo == null) {
			LOG.warn("NO SPEAKSFOR REGISTERED: You need to register a speaksfor credential to allow " + configuration.getUser().getUserUrn() + " to speak for " + authenticatedUser);
			throw new WebApplicationException("NO SPEAKSFOR REGISTERED: You need to register a speaksfor credential to allow " + configuration.getUser().getUserUrn() + " to speak for " + authenticatedUser, Response.Status.BAD_REQUEST);
		}
		AnyCredential speaksForCredential = null;
		try {
			// The stored XML is parsed with its credential format auto-detected; a parse failure
			// means bad stored data, hence a server error rather than a client error.
			speaksForCredential = AnyCredential.createAutoDetect("speaksfor credential from DB", speaksForCredentialInfo.getCredentialXml());
		} catch (CredentialException e) {
			throw new WebApplicationException("An invalid speaksfor credential is stored for " + configuration.getUser().getUserUrn() + " speaking for " + authenticatedUser, e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		assert(speaksForCredential != null);
		
		JFedExperimenterApi jFedExperimenterApi = null;
		try {
			// The API acts as the requested user through the single speaksfor credential, signed
			// by the server's PEM identity; each setup failure maps to a distinct 500 message.
			jFedExperimenterApi = new JFedExperimenterApiImpl(
					new File(configuration.getSfaUserLoginPemFilename()), null,
					Collections.singletonList(speaksForCredential),
						requestedUser);
		} catch (IOException e) {
			throw new WebApplicationException("Error setting up JFedExperimenterApi: " + e.getMessage(), e, Response.Status.INTERNAL_SERVER_ERROR);
		} catch (SimpleGeniUserWithSpeaksFor.InvalidSpeaksForException e) {
			throw new WebApplicationException("An invalid speaksfor credential is stored for " + configuration.getUser().getUserUrn() + " speaking for " + authenticatedUser, e, Response.Status.INTERNAL_SERVER_ERROR);
		} catch (InvalidLoginException e) {
			throw new WebApplicationException("Server configuration error: speaking user login PEM file not valid", e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		
		List<GeniUrn> projects = jFedExperimenterApi.getProjectsForUser(requestedUser);
		List<GeniUrn> slices = jFedExperimenterApi.getSlicesForUser(requestedUser);
		
		UserBuilder res = new UserBuilder();
		res.setId(requestedUser.getResourceName());
		res.setUrn(requestedUser);
		// Only the top-level authority is kept, dropping any sub-authority.
		res.setAuthorityTld(requestedUser.getTopLevelAuthority_withoutSubAuth());
		
		for (GeniUrn projectUrn : projects)
			res.addProject(projectUrn);
		for (GeniUrn sliceUrn : slices)
			res.addSlice(sliceUrn);

		// A URI failure is logged and the user is still returned, just without a URI.
		try { addUri(res); } catch (Exception e) {LOG.error("Failed to set URI", e);}

		return res.create();
	}

	public UserBuilder addUri(UserBuilder userBuilder) {

		// get configured baseUrl (the request base URI when none is configured)
		String base;
		// A configured base URL counts only if it is non-blank after trimming; a value of spaces
		// falls back to the request's base URI.
		if (configuration != null && configuration.getBaseUrl() != null && ! configuration.getBaseUrl().trim().isEmpty()) {
			base = configuration.getBaseUrl();
		} else {
			base = uriInfo.getBaseUri().toString();
		}

		// ensure it ends with /
		if (base != null && !base.endsWith("/"))
			base = base + "/";

		GeniUrn userUrn = userBuilder.getUrn();
		assert(userUrn != null);

		URI uri = null;
		try {
			// Built from encoded parts without sub-authority, matching the {tld}/{name} route so
			// the URI can be fetched back from this resource.
			uri = new URI(base + "user" + "/" + userUrn.getEncodedTopLevelAuthority_withoutSubAuth() + "/" + userUrn.getEncodedResourceName());

			userBuilder.setUri(uri);
		} catch (URISyntaxException e) {
			// On invalid syntax the builder is returned unchanged, with no URI set.
			LOG.error("Error when adding URI", e);
		}

		return userBuilder;
	}
	
}
