/*
 * Builds and sends calls to a GTS REST service. Each public endpoint method assembles a relative
 * path, a map of all its arguments (methodParams) and a map of the non-token ones (urlParams). The
 * POST and DELETE methods also build a multipart form body. The method then passes these to the
 * inherited internalGet, internalPost or internalDelete, together with an optional X-gts-token
 * header made by addGtsAuthenticationToken. login is the only call that switches on preemptive
 * authentication for the connection; every other endpoint takes a token string instead.
 * GtsRestReply turns an HttpCallDetails result into an ApiCallReply, deriving success and busy
 * flags from the HTTP status code.
 */
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.lowlevel.ApiCallReply;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.ApiMethod;
import be.zalbera.ilabt.jfed.lowlevel.ApiMethodParameter;
import be.zalbera.ilabt.jfed.lowlevel.ApiMethodParameterType;
import be.zalbera.ilabt.jfed.lowlevel.GeniResponseCode;
import be.zalbera.ilabt.jfed.lowlevel.HttpCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.XMLRPCCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import com.google.common.base.Joiner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint method returns RestReply<String> and declares JFedException, which covers both
 * call failures and local failures while building the URL or form body.
 */
public class GtsRest extends RestApi {

	@SuppressWarnings("unused")
	private final static Logger LOG = LoggerFactory.getLogger(GtsRest.class);
	
	
	/**
	 * Class-wide default content type of multipart form data, matching the MultipartEntity bodies
	 * that the POST and DELETE methods below assemble.
	 */
	private static ContentType defaultGtsContentType = ContentType.MULTIPART_FORM_DATA;
	
	//Path prefixes of the GTS services
	private final static String userManagementPrefix = "";
	/**
	 * Each prefix is joined in front of the relative paths of one group of methods, so changing a
	 * prefix moves every endpoint of that group together while the rest of each path stays fixed.
	 */
	private final static String projectManagementPrefix = "";
	private final static String infrastructureManagementPrefix = "";
	private final static String typeManagementPrefix = "";
	private final static String resourceManagementPrefix = "";
	
	/**
	 * Delegates to the static getApiName so that the instance name and the name used without an
	 * instance are always the same string.
	 */
	@Override
	public String getName() {
		return getApiName();
	}

	public static String getApiName() {
		return "GTS REST API";
	}
	

	/**
	 * Reports no XML-RPC reply as busy, whatever its contents; GtsRestReply instead derives busy
	 * from the HTTP status code.
	 */
	@Override
	protected boolean isBusyReply(final XMLRPCCallDetails res) {
		return false;
	}
	
	/**
	 * Adapts one HTTP call result to the ApiCallReply interface: the decoded value is supplied by
	 * the caller, and the status fields are copied from the call details once, at construction.
	 */
	public static class GtsRestReply<T> implements ApiCallReply<T> {
		
		private final T value;
		private final HttpCallDetails httpCallDetails;
		/**
		 * Snapshot of the HTTP status code, read by the anonymous GeniResponseCode for both the
		 * success check and the busy check.
		 */
		private final int httpCode;
		private final String httpCodeDescription;
		private boolean busy;
		
		/**
		 * Reads the status code and status line from httpCallDetails immediately, so a null
		 * httpCallDetails fails here with a NullPointerException rather than later, and any change
		 * to the details object afterwards has no effect on this reply.
		 */
		public GtsRestReply(final HttpCallDetails httpCallDetails, final T value) {
			this.httpCallDetails = httpCallDetails;
			this.httpCode = httpCallDetails.getResultHttpStatusCode();
			this.httpCodeDescription = httpCallDetails.getResultHttpStatusLine();
			this.value = value;
		}
		
		@Override
		public GeniResponseCode getGeniResponseCode() {
			// Builds a new response-code object on each call; it has no state of its own and reads
			// the fields captured by the enclosing reply, so repeated calls give equal answers.
			return new GeniResponseCode() {
				
				@Override
				public boolean isSuccess() {
					// Success covers the whole 2xx range, with 300 excluded. For example, 200 and
					// 204 count as success, while 302 and 404 do not.
					return (httpCode >= 200) && (httpCode < 300);
				}
				
				@Override
				public boolean isBusy() {
					// Only the exact code 503 counts as busy. A 503 is never also a success,
					// because it lies outside 200 to 299.
					return httpCode == 503;
				}
				
				@Override
				public int getCode() {
					return httpCode;
				}

				@Override
				public String getDescription() {
					return httpCodeDescription;
				}
				
			};
		}

		@Override
		public T getValue() {
			return value;
		}

		/**
		 * No textual output is kept for this reply type, so callers get null here and must read
		 * the value or the call details instead.
		 */
		@Override
		public String getOutput() {
			return null;
		}

		/**
		 * No separate raw result is stored. getRawValue below returns the same object as getValue,
		 * so the decoded value doubles as the raw value.
		 */
		@Override
		public Object getRawResult() {
			return null;
		}
		
		@Override
		public Object getRawValue() {
			return value;
		}

		public HttpCallDetails getHttpCallDetails() {
			return httpCallDetails;
		}
	}
	
	/**
	 * Created by dependency injection. It registers as the GTS API, version 1, and passes the
	 * injected logger and preferences on to RestApi.
	 */
	@Inject
	public GtsRest(final @Nonnull be.zalbera.ilabt.jfed.log.Logger logger, final @Nonnull JFedPreferences jFedPreferences) {
		super(logger, new ApiInfo.Api(ApiInfo.ApiName.GTS_API, 1), jFedPreferences);
	}

	
	/**
	 * Sends GET /session/login with empty parameter maps and no token header. Unlike every other
	 * method, it authenticates through the connection itself by switching on preemptive
	 * authentication for the duration of this one call.
	 */
	@ApiMethod(order = 1, hint = "GET /session/login/")
	public RestReply<String> login(final @Nonnull HttpConnection con) throws JFedException {
		final String javaName = "login";
		final String relUrl = "/session/login";
		final Map<String, Object> methodParams = makeMethodParameters();
		final Map<String, Object> urlParams = makeMethodParameters();
		
		// Authentication is turned on just before the request. The finally block turns it off
		// again even when internalGet throws, so later calls made on the same connection do not
		// send preemptive credentials.
		con.enablePreemptiveAuthentication(true);
		try {
			return internalGet(con, javaName, relUrl, methodParams, urlParams);
		} finally {
			con.enablePreemptiveAuthentication(false);
		}
	}
	
	/**
	 * Wraps a token as the single X-gts-token request header in an immutable one-entry map. A null
	 * token gives null rather than an empty map, and that null is handed unchanged to the internal
	 * call.
	 */
	private Map<String, String> addGtsAuthenticationToken(final String gtsAuthenticationToken) {
		if (gtsAuthenticationToken != null) {
			return Collections.singletonMap("X-gts-token", gtsAuthenticationToken);
		} else {
			return null;
		}
	}
	
	
	/**
	 * Fetches one user. The login value is appended to the path exactly as given, with no URL
	 * encoding, so it must already be valid as a single path segment.
	 */
	@ApiMethod(order = 1, hint = "GET /query/taasUser/{login}")
	public RestReply<String> queryUser(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "login", parameterType = ApiMethodParameterType.STRING, hint = "Login identifier of the user") String login
	) throws JFedException {
		final String javaName = "queryUser";
		final String relUrl = userManagementPrefix + "/query/taasUser/"+login;
		// methodParams holds every argument, including the token; urlParams holds only the values
		// that end up in the request, which here is just the login. The same split is repeated by
		// every endpoint below.
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "login", login);
		final Map<String, Object> urlParams = makeMethodParameters("login", login);
		
		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}	
	
	/**
	 * Lists users with a fixed path. The token is the only argument, so urlParams stays empty and
	 * the token travels solely in the X-gts-token header.
	 */
	@ApiMethod(order = 2, hint = "GET /query/taasUsers")
	public RestReply<String> queryUsers(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken
	) throws JFedException {
		final String javaName = "queryUsers";
		final String relUrl = userManagementPrefix + "/query/taasUsers";
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken);
		final Map<String, Object> urlParams = makeMethodParameters();
		
		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}	
	
	
	/******************************************/
	/* PROJECT MANAGEMENT                     */
	/******************************************/

	@ApiMethod(order = 10, hint = "GET /query/taasProject/{id}")
	public RestReply<String> queryProject(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "id", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String id
	) throws JFedException {
		// Fetches one project by id. As in queryUser, the id is concatenated into the path without
		// URL encoding.
		final String javaName = "queryProject";
		final String relUrl = projectManagementPrefix + "/query/taasProject/"+id;
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "id", id);
		final Map<String, Object> urlParams = makeMethodParameters("id", id);
		
		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	
	@ApiMethod(order = 11, hint = "GET /query/taasProject")
	public RestReply<String> queryProjects(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken
	) throws JFedException {
		// Lists projects with a fixed path and no arguments besides the token, which is sent as a
		// header.
		final String javaName = "queryProjects";
		final String relUrl = projectManagementPrefix + "/query/taasProjects";
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken);
		final Map<String, Object> urlParams = makeMethodParameters();
		
		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	
	/**
	 * Creates a project by POSTing a multipart form. Only the project name must be given; each
	 * optional field becomes a form part only when it is non-null, so the server sees a missing
	 * part rather than an empty one.
	 */
	@ApiMethod(order = 12, hint = "POST /add/taasProject")
	public RestReply<String> addProject(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "project", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String projectName,
			final @ApiMethodParameter(name = "VPNUserName", parameterType = ApiMethodParameterType.STRING, required = false, hint = "VPN user name (for Host types only)") String vpnUserName,
			final @ApiMethodParameter(name = "VPNPassword", parameterType = ApiMethodParameterType.STRING, required = false, hint = "VPN user name (for Host types only)") String vpnPassword,
			final @ApiMethodParameter(name = "users", parameterType = ApiMethodParameterType.LIST_OF_STRING, required = false, hint = "Users") List<String> users,
			final @ApiMethodParameter(name = "icon", parameterType = ApiMethodParameterType.URL, required = false, hint = "Users") String icon
	) throws JFedException {
		final String javaName = "addProject";
		final String relUrl = projectManagementPrefix + "/add/taasProject";
		// The annotation names the project argument "project", but both maps record it under the
		// key "projectName", which is also the form part name used below.
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "projectName", projectName, "VPNUserName", vpnUserName, "VPNPassword", vpnPassword, "users", users, "icon", icon);
		final Map<String, Object> urlParams = makeMethodParameters("projectName", projectName, "VPNUserName", vpnUserName, "VPNPassword", vpnPassword, "users", users, "icon", icon);

		// The form body is filled in a fixed order: projectName first, then VPNUserName,
		// VPNPassword, users and icon, each subject to its own null check.
		final MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("projectName", new StringBody(projectName));
			if (vpnUserName != null) {
				reqEntity.addPart("VPNUserName", new StringBody(vpnUserName));
			}
			if (vpnPassword != null) {
				reqEntity.addPart("VPNPassword", new StringBody(vpnPassword));
			}
			if (users != null) {
				// Users are sent as one part with one name per line. For example, a list of "u1"
				// and "u2" becomes "u1\nu2", and an empty list still adds the part with an empty
				// body. Guava's Joiner throws NullPointerException if the list contains a null
				// element.
				reqEntity.addPart("users", new StringBody(Joiner.on("\n").join(users)));
			}
			if (icon != null) {
				reqEntity.addPart("icon", new StringBody(icon));
			}
		} catch (UnsupportedEncodingException e) {
			// A failure from a StringBody constructor is wrapped in JFedException, so callers only
			// have to handle the one exception type declared by this method.
			throw new JFedException("Unexpected exception creating MultipartEntity", e);
		}

		return internalPost(con, javaName, relUrl, methodParams, urlParams, reqEntity, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	
	
	/**
	 * Updates a project. The name appears twice: URL-encoded as the last path segment, and
	 * unencoded as the projectName form part. The remaining form parts follow the same
	 * null-skipping rules as addProject.
	 */
	@ApiMethod(order = 12, hint = "POST /update/taasProject/{projectName}")
	public RestReply<String> updateProject(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "project", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String projectName,
			final @ApiMethodParameter(name = "VPNUserName", parameterType = ApiMethodParameterType.STRING, required = false, hint = "VPN user name (for Host types only)") String vpnUserName,
			final @ApiMethodParameter(name = "VPNPassword", parameterType = ApiMethodParameterType.STRING, required = false, hint = "VPN user name (for Host types only)") String vpnPassword,
			final @ApiMethodParameter(name = "users", parameterType = ApiMethodParameterType.LIST_OF_STRING, required = false, hint = "Users") List<String> users,
			final @ApiMethodParameter(name = "icon", parameterType = ApiMethodParameterType.URL, required = false, hint = "Users") String icon
	) throws JFedException {
		final String javaName = "updateProject";
		final String relUrl;
		try {
			// URLEncoder applies form encoding, so a space becomes "+" and "/" becomes "%2F". A
			// name such as "my project/x" therefore yields the path
			// "/update/taasProject/my+project%2Fx" after the prefix and stays a single path
			// segment. UTF-8 is a charset every Java platform must support, so this catch is not
			// reached in practice.
			relUrl = projectManagementPrefix + "/update/taasProject/"+URLEncoder.encode(projectName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Unable to encode project id", e);
		}
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "projectName", projectName, "VPNUserName", vpnUserName, "VPNPassword", vpnPassword, "users", users, "icon", icon);
		final Map<String, Object> urlParams = makeMethodParameters("projectName", projectName, "VPNUserName", vpnUserName, "VPNPassword", vpnPassword, "users", users, "icon", icon);

		final MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("projectName", new StringBody(projectName));
			if (vpnUserName != null) {
				reqEntity.addPart("VPNUserName", new StringBody(vpnUserName));
			}
			if (vpnPassword != null) {
				reqEntity.addPart("VPNPassword", new StringBody(vpnPassword));
			}
			if (users != null) {
				reqEntity.addPart("users", new StringBody(Joiner.on("\n").join(users)));
			}
			if (icon != null) {
				reqEntity.addPart("icon", new StringBody(icon));
			}
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Unexpected exception creating MultipartEntity", e);
		}

		return internalPost(con, javaName, relUrl, methodParams, urlParams, reqEntity, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	
	/**
	 * Deletes a project. The project name is URL-encoded into the path and is also sent again in a
	 * multipart body under the part name "id".
	 */
	@ApiMethod(order = 14, hint = "DELETE /remove/taasProject/{id}")
	public RestReply<String> removeProject(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "project", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String project
	) throws JFedException {
		final String javaName = "removeProject";
		final String relUrl;
		try {
			relUrl = projectManagementPrefix + "/remove/taasProject/"+URLEncoder.encode(project, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Unable to encode project id", e);
		}
		// The same value is recorded three times: under "project" and "id" in methodParams, and
		// only under "id" in urlParams, which matches the form part name used below.
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "project", project, "id", project);
		final Map<String, Object> urlParams = makeMethodParameters("id", project);

		final MultipartEntity reqEntity = new MultipartEntity();
		try {
			// The DELETE request carries a body; the entity is passed to internalDelete in the
			// same position that the POST methods use for theirs.
			reqEntity.addPart("id", new StringBody(project));
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Unexpected exception creating MultipartEntity", e);
		}

		return internalDelete(con, javaName, relUrl, methodParams, urlParams, reqEntity, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	

	/******************************************/
	/* INFRASTRUCTURE MANAGEMENT              */
	/******************************************/
	
	@ApiMethod(order = 20, hint = "GET /query/infrastructure/{id}")
	public RestReply<String> queryRCA(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "id", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the infrastructure") String id
	) throws JFedException {
		// Fetches one infrastructure entry. The id is URL-encoded, so characters such as "/" or
		// spaces cannot split or break the path segment.
		final String javaName = "queryRCA";
		final String relUrl;
		try {
			relUrl = infrastructureManagementPrefix + "/query/infrastructure/"+URLEncoder.encode(id, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new JFedException("Could not encode url", ex);
		}
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "id", id);
		final Map<String, Object> urlParams = makeMethodParameters("id", id);
		
		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	
	@ApiMethod(order = 21, hint = "GET /query/infrastructures")
	public RestReply<String> queryRCAs(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken
	) throws JFedException {
		// Lists infrastructures with a fixed path; the token header is the only input.
		final String javaName = "queryRCAs";
		final String relUrl = infrastructureManagementPrefix + "/query/infrastructures";
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken);
		final Map<String, Object> urlParams = makeMethodParameters();
		
		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	

	/******************************************/
	/* TYPE MANAGEMENT                        */
	/******************************************/
	
	@ApiMethod(order = 30, hint = "GET /query/types/{type}/{project}")
	public RestReply<String> queryType(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "project", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String project,
			final @ApiMethodParameter(name = "type", parameterType = ApiMethodParameterType.STRING, hint = "Name of the type (DSL)") String type
	) throws JFedException {
		// Fetches one type within a project. The path puts the type before the project, which is
		// the reverse of the argument order.
		final String javaName = "queryType";
		final String relUrl;
		try {
			// Each value is encoded on its own before the "/" between them is added, so only that
			// separator divides the two segments. For example, type "a/b" and project "p 1" give
			// "/query/types/a%2Fb/p+1".
			relUrl = typeManagementPrefix + "/query/types/"+ URLEncoder.encode(type, "UTF-8")+"/"+URLEncoder.encode(project, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Could not encode request url", e);
		}
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "project", project, "type", type);
		final Map<String, Object> urlParams = makeMethodParameters("project", project, "type", type);
		
		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}	
	
	@ApiMethod(order = 31, hint = "GET /query/types/{project}")
	public RestReply<String> queryTypes(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "project", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String project
	) throws JFedException {
		// Lists the types of one project. The project is URL-encoded into the path, in the
		// position where queryType puts the type name.
		final String javaName = "queryTypes";
		final String relUrl;
		try {
			relUrl = typeManagementPrefix + "/query/types/"+URLEncoder.encode(project, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Could not encode request url", e);
		}
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "project", project);
		final Map<String, Object> urlParams = makeMethodParameters("project", project);
		
		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	
	@ApiMethod(order = 32, hint = "POST /define")
	public RestReply<String> addType(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "project", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String project,
			final @ApiMethodParameter(name = "script", parameterType = ApiMethodParameterType.STRING_MULTILINE, hint = "DSL script") String script
	) throws JFedException {
		// Defines a type by POSTing the script text and the project as two form parts to a fixed
		// path. Neither value appears in the URL, and both are required because neither has a null
		// check.
		final String javaName = "addType";
		final String relUrl = typeManagementPrefix + "/define";
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "project", project, "script", script);
		final Map<String, Object> urlParams = makeMethodParameters("project", project, "script", script);
		
		final MultipartEntity reqEntity = new MultipartEntity();
		try {
			// The script goes in as one StringBody part, so a multiline script keeps its line
			// breaks inside that single part.
			reqEntity.addPart("script", new StringBody(script));
			reqEntity.addPart("project", new StringBody(project));
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Unexpected exception creating MultipartEntity", e);
		}
		
		return internalPost(con, javaName, relUrl, methodParams, urlParams, reqEntity, addGtsAuthenticationToken(gtsAuthenticationToken));
	}	
	
	@ApiMethod(order = 33, hint = "POST /undefine")
	public RestReply<String> removeType(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "project", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String project,
			final @ApiMethodParameter(name = "type", parameterType = ApiMethodParameterType.STRING, hint = "Name of the type (DSL)") String type
	) throws JFedException {
		// Removes a type definition by POST rather than DELETE. The type and the project travel
		// only as form parts, so the path stays fixed.
		final String javaName = "removeType";
		final String relUrl = typeManagementPrefix + "/undefine";
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "project", project, "type", type);
		final Map<String, Object> urlParams = makeMethodParameters("project", project, "type", type);
		
		final MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("type", new StringBody(type));
			reqEntity.addPart("project", new StringBody(project));
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Unexpected exception creating MultipartEntity", e);
		}
		
		return internalPost(con, javaName, relUrl, methodParams, urlParams, reqEntity, addGtsAuthenticationToken(gtsAuthenticationToken));
	}		
	

	/******************************************/
	/* RESOURCE MANAGEMENT                    */
	/******************************************/
	
	@ApiMethod(order = 40, hint = "GET /query/{ldap}/{project}")
	public RestReply<String> queryLdapResources(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "ldap", parameterType = ApiMethodParameterType.STRING, hint = "Structured LDAP query to identify required resources") String ldap,
			final @ApiMethodParameter(name = "project", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String project
	) throws JFedException {
		// Looks up resources matching an LDAP-style query within a project. Both values are
		// inserted into the path as given, with no encoding step here, and the ldap value comes
		// before the project.
		final String javaName = "queryLdapResources";
		final String relUrl = resourceManagementPrefix + "/query/"+ldap+"/"+project;
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "project", project, "ldap", ldap);
		final Map<String, Object> urlParams = makeMethodParameters("project", project, "ldap", ldap);

		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}	
	
	@ApiMethod(order = 41, hint = "GET /query/reservations/{project}")
	public RestReply<String> queryReservations(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "project", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String project
	) throws JFedException {
		// Lists the reservations of one project. The project is appended to the path without URL
		// encoding.
		final String javaName = "queryReservations";
		final String relUrl = resourceManagementPrefix + "/query/reservations/"+project;
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "project", project);
		final Map<String, Object> urlParams = makeMethodParameters("project", project);

		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}	
	
	@ApiMethod(order = 42, hint = "GET /query/resources/{project}")
	public RestReply<String> queryProjectResources(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "project", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String project
	) throws JFedException {
		// Lists the resources of one project, building its path the same way as queryReservations
		// but under /query/resources.
		final String javaName = "queryProjectResources";
		final String relUrl = resourceManagementPrefix + "/query/resources/"+project;
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "project", project);
		final Map<String, Object> urlParams = makeMethodParameters("project", project);

		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}	

	@ApiMethod(order = 43, hint = "GET /query/all-resources")
	public RestReply<String> queryAllResources(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken
	) throws JFedException {
		// Lists all resources with a fixed path and no arguments besides the token header.
		final String javaName = "queryAllResources";
		final String relUrl = resourceManagementPrefix + "/query/all-resources";
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken);
		final Map<String, Object> urlParams = makeMethodParameters();

		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}	

	@ApiMethod(order = 44, hint = "GET /query/resource/{id}")
	public RestReply<String> queryResource(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "id", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the resource") String id
	) throws JFedException {
		// Fetches one resource by id, with the id appended to the path without URL encoding.
		final String javaName = "queryResource";
		final String relUrl = resourceManagementPrefix + "/query/resource/"+id;
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "id", id);
		final Map<String, Object> urlParams = makeMethodParameters("id", id);

		return internalGet(con, javaName, relUrl, methodParams, urlParams, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	
	@ApiMethod(order = 45, hint = "POST /reserve/resource")
	public RestReply<String> reserveResource(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "id", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the resource") String id,
			final @ApiMethodParameter(name = "project", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String project
	) throws JFedException {
		// Reserves one resource for a project. The resource id and the project are sent as the
		// form parts "id" and "project", while the path stays fixed.
		final String javaName = "reserveResource";
		final String relUrl = resourceManagementPrefix + "/reserve/resource";
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "project", project, "id", id);
		final Map<String, Object> urlParams = makeMethodParameters("project", project, "id", id);
		
		final MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("id", new StringBody(id));
			reqEntity.addPart("project", new StringBody(project));
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Unexpected exception creating MultipartEntity", e);
		}
		
		return internalPost(con, javaName, relUrl, methodParams, urlParams, reqEntity, addGtsAuthenticationToken(gtsAuthenticationToken));
	}

	@ApiMethod(order = 50, hint = "POST /reserve/type")
	public RestReply<String> reserveType(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "type", parameterType = ApiMethodParameterType.STRING, hint = "Type name") String type,
			final @ApiMethodParameter(name = "project", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the project") String project
	) throws JFedException {
		// Reserves a type for a project, following the same fixed-path, two-part form layout as
		// reserveResource but with a "type" part in place of "id".
		final String javaName = "reserveType";
		final String relUrl = resourceManagementPrefix + "/reserve/type";
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "project", project, "type", type);
		final Map<String, Object> urlParams = makeMethodParameters("project", project, "type", type);
		
		final MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("type", new StringBody(type));
			reqEntity.addPart("project", new StringBody(project));
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Unexpected exception creating MultipartEntity", e);
		}
		
		return internalPost(con, javaName, relUrl, methodParams, urlParams, reqEntity, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	
	@ApiMethod(order = 51, hint = "POST /activate/reservation")
	public RestReply<String> activateReservation(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "id", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the reservation") String id
	) throws JFedException {
		// Activates a reservation by POSTing its id as the single form part. activateReservation,
		// deactivateReservation and releaseReservation differ only in their path and their
		// javaName.
		final String javaName = "activateReservation";
		final String relUrl = resourceManagementPrefix + "/activate/reservation";
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "id", id);
		final Map<String, Object> urlParams = makeMethodParameters("id", id);
		
		final MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("id", new StringBody(id));
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Unexpected exception creating MultipartEntity", e);
		}
		
		return internalPost(con, javaName, relUrl, methodParams, urlParams, reqEntity, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	
	@ApiMethod(order = 52, hint = "POST /deactivate/reservation")
	public RestReply<String> deactivateReservation(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "id", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the reservation") String id
	) throws JFedException {
		// Deactivates a reservation. As in activateReservation, the reservation id travels only in
		// the form body and never in the URL.
		final String javaName = "deactivateReservation";
		final String relUrl = resourceManagementPrefix + "/deactivate/reservation";
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "id", id);
		final Map<String, Object> urlParams = makeMethodParameters("id", id);
		
		final MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("id", new StringBody(id));
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Unexpected exception creating MultipartEntity", e);
		}
		
		return internalPost(con, javaName, relUrl, methodParams, urlParams, reqEntity, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	
	@ApiMethod(order = 53, hint = "POST /release/reservation")
	public RestReply<String> releaseReservation(
			final @Nonnull HttpConnection con,
			final @ApiMethodParameter(name = "gtsAuthenticationToken", parameterType = ApiMethodParameterType.STRING, hint = "GTS Authentication token") String gtsAuthenticationToken,
			final @ApiMethodParameter(name = "id", parameterType = ApiMethodParameterType.STRING, hint = "Unique identifier of the reservation") String id
	) throws JFedException {
		// Releases a reservation, sending its id as the single "id" form part. This is the last
		// endpoint and follows the same build-then-post order as the other reservation calls.
		final String javaName = "releaseReservation";
		final String relUrl = resourceManagementPrefix + "/release/reservation";
		final Map<String, Object> methodParams = makeMethodParameters("gtsAuthenticationToken", gtsAuthenticationToken, "id", id);
		final Map<String, Object> urlParams = makeMethodParameters("id", id);
		
		final MultipartEntity reqEntity = new MultipartEntity();
		try {
			reqEntity.addPart("id", new StringBody(id));
		} catch (UnsupportedEncodingException e) {
			throw new JFedException("Unexpected exception creating MultipartEntity", e);
		}
		
		return internalPost(con, javaName, relUrl, methodParams, urlParams, reqEntity, addGtsAuthenticationToken(gtsAuthenticationToken));
	}
	

}
