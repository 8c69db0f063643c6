/*
 * Chooses whether and how the bug report service calls Jira, and offers admin-only REST routes to
 * list, store and delete per-user Jira access tokens. getJiraClient reads the configuration on
 * every call and builds a fresh basic-auth JiraClient, or returns null when Jira is off or
 * misconfigured. Each route first checks admin access and then works through OAuthDao. Tokens are
 * keyed by username together with the currently configured Jira base URL. As a result, put and
 * delete affect only tokens for the URL that is configured at the time of the call.
 */
package be.zalbera.ilabt.jfed.bugreport.resource;

import be.zalbera.ilabt.jfed.bugreport.JFedBugReportAccess;
import be.zalbera.ilabt.jfed.bugreport.JFedBugReportWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.bugreport.dao.OAuthAccessToken;
import be.zalbera.ilabt.jfed.bugreport.dao.OAuthDao;
import be.zalbera.ilabt.jfed.bugreport.jira.JiraClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfigurationIface;
import be.zalbera.ilabt.jfed.fedmon.origins_service.util.EmailSender;

import com.codahale.metrics.annotation.Timed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Jira access of the bug report service, and the admin routes for the stored Jira access tokens
 * ({@code oauth_access_token}: one per Jira user and Jira base URL).
 * <p>
 * {@code jiraClientMethod} in the configuration picks how Jira is called: {@code basic} (HTTP basic auth with
 * {@code jiraClientUsername}/{@code jiraClientPassword}); anything else (or no {@code jiraBaseUrl}) disables Jira.
 */
@Path("/oauth")
@Produces(MediaType.APPLICATION_JSON)
public class OAuthResource {
    private static final Logger LOG = LoggerFactory.getLogger(OAuthResource.class);

    private final JFedBugReportWebApiConfigurationIface bugReportConfiguration;
    private final AbstractWebApiConfigurationIface webApiConfiguration;
    private final EmailSender emailSender;
    private final OAuthDao oAuthDao;

    public OAuthResource(@Nonnull JFedBugReportWebApiConfigurationIface bugReportConfiguration,
                         @Nonnull AbstractWebApiConfigurationIface webApiConfiguration,
                         @Nonnull EmailSender emailSender,
                         @Nonnull OAuthDao oAuthDao) {
        this.bugReportConfiguration = bugReportConfiguration;
        this.webApiConfiguration = webApiConfiguration;
        this.emailSender = emailSender;
        this.oAuthDao = oAuthDao;
    }

    /** The client to use for Jira, or null if Jira is not configured. */
    @Nullable
    public JiraClient getJiraClient() {
        final String baseUrl = bugReportConfiguration.getJiraBaseUrl();
        final String method = bugReportConfiguration.getJiraClientMethod();
        // Returning null without logging is the normal way to leave Jira off, so callers must
        // check for null.
        if (baseUrl == null || method == null)
            return null;
        // The method name is matched case-insensitively, so "Basic" and "BASIC" also select basic
        // auth.
        if (method.equalsIgnoreCase("basic")) {
            if (bugReportConfiguration.getJiraClientUsername() == null || bugReportConfiguration.getJiraClientPassword() == null) {
                // No client is cached, so every call made while the credentials are missing sends
                // another admin e-mail.
                emailSender.sendToAdmin("Jira not configured", "jiraClientMethod is \"basic\" but jiraClientUsername or jiraClientPassword is missing.");
                return null;
            }
            return new JiraClient(baseUrl, bugReportConfiguration.getJiraClientUsername(), bugReportConfiguration.getJiraClientPassword());
        }
        LOG.warn("Unsupported jiraClientMethod \"" + method + "\": Jira disabled");
        return null;
    }

    /** The stored tokens (without the token values). */
    @GET
    @Timed
    public List<Map<String, String>> getAll(@Context HttpServletRequest request) {
        // The access check runs before any database read, so a rejected request never touches the
        // token table.
        webApiConfiguration.assureAccessAllowed(JFedBugReportAccess.ADMIN, request);
        // Only the username and base URL go into each map, and the token values never leave the
        // server.
        return oAuthDao.getAll().stream().map(t -> {
            final Map<String, String> m = new LinkedHashMap<>();
            m.put("username", t.getUsername());
            m.put("serviceProviderBaseUrl", t.getServiceProviderBaseUrl());
            return m;
        }).collect(Collectors.toList());
    }

    /** Stores (or replaces) the access token of a Jira user for the configured Jira. */
    @PUT
    @Path("{username}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Timed
    public Response put(@NotNull @PathParam("username") String username, @NotNull String accessToken,
                        @Context HttpServletRequest request) {
        webApiConfiguration.assureAccessAllowed(JFedBugReportAccess.ADMIN, request);
        // The token is trimmed so that a trailing newline in the plain-text body is not stored.
        final OAuthAccessToken token = new OAuthAccessToken(username, bugReportConfiguration.getJiraBaseUrl(), accessToken.trim());
        // Works as an upsert: it first updates the row for this user and URL, and inserts only
        // when no row changed. Two concurrent first-time puts could both reach the insert.
        if (oAuthDao.update(token) == 0)
            oAuthDao.insert(token);
        return Response.noContent().build();
    }

    @DELETE
    @Path("{username}")
    @Timed
    public void delete(@NotNull @PathParam("username") String username, @Context HttpServletRequest request) {
        webApiConfiguration.assureAccessAllowed(JFedBugReportAccess.ADMIN, request);
        // The row is matched on both username and the configured base URL. A token stored under a
        // different URL counts as not found and gives a 404.
        if (oAuthDao.delete(username, bugReportConfiguration.getJiraBaseUrl()) == 0)
            throw new NotFoundException("No token stored for " + username);
    }
}
