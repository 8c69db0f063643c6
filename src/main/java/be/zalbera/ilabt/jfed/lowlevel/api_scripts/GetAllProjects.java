/*
 * Lists the URN of every project returned by a Common Federation API v2 slice-authority project
 * lookup made with the logged-in user's credentials. The constructor checks that a user is logged
 * in and that the user's authority server advertises both slice- and member-authority v2 services,
 * then builds the API clients and a credential-fetching wrapper. getAllProjects gets the
 * credentials through the wrapper, opens a slice-authority connection to the user's authority
 * server, calls lookupProject and reduces the reply to URN strings; getAllProjectsAsJson
 * pretty-prints that list as JSON. Each call reads the logged-in user from the provider again, so
 * a user must still be logged in when the methods run.
 */
package be.zalbera.ilabt.jfed.lowlevel.api_scripts;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.ApiMethod;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractFederationApi;
import be.zalbera.ilabt.jfed.lowlevel.api.FederationMemberAuthorityApi2;
import be.zalbera.ilabt.jfed.lowlevel.api.FederationSliceAuthorityApi2;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.dropwizard.jackson.Jackson;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class GetAllProjects {
    /**
     * SLF4J logger for progress messages, separate from the injected jFed logger that is handed to
     * the API clients and the wrapper.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GetAllProjects.class);

    @Nonnull
    private final be.zalbera.ilabt.jfed.log.Logger logger;
    /**
     * Built once by the injected factory at the end of the constructor, after all checks pass; it
     * supplies the user credentials for every lookup.
     */
    @Nonnull
    private final UserAndSliceApiWrapper samaWrapper;
    @Nonnull
    private final JFedConnectionProvider connectionProvider;
    @Nonnull
    private final FederationMemberAuthorityApi2 ma;
    @Nonnull
    private final FederationSliceAuthorityApi2 sa;
    @Nonnull
    private final GeniUserProvider geniUserProvider;

    /**
     * Each check guards the next dereference: the server is null-checked before getServices, and
     * the services before hasService. A failing check throws IllegalArgumentException, so the
     * object is never built for a user without a v2 authority.
     */
    @Inject
    @SuppressWarnings("UnstableApiUsage")
    public GetAllProjects(@Nonnull be.zalbera.ilabt.jfed.log.Logger logger,
                         @Nonnull AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory automaticUserAndSliceApiWrapperFactory,
                         @Nonnull GeniUserProvider geniUserProvider,
                         @Nonnull JFedPreferences jFedPreferences,
                         @Nonnull JFedConnectionProvider connectionProvider) {
        this.logger = logger;
        this.geniUserProvider = geniUserProvider;
        this.connectionProvider = connectionProvider;
        if (!geniUserProvider.isUserLoggedIn()) {
            throw new IllegalArgumentException("GetProjectsForUsers requires a logged in user");
        }

        Server userServer = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer();
        if (userServer == null)
            throw new IllegalArgumentException("GetProjectsForUsers requires a user with an auth server");

        if (userServer.getServices() == null)
            throw new IllegalArgumentException("Cannot initialize AutomaticUserAndSliceApiWrapper: userAuth.getServices() = null (userAuth.urn=" + userServer.getDefaultComponentManagerUrn() + ")");

        // Both the slice-authority and the member-authority v2 service must be present; if either
        // is missing, construction fails.
        if (!ApiInfo.hasService(userServer, ApiInfo.ApiName.GENI_CH_SA, 2) || !ApiInfo.hasService(userServer, ApiInfo.ApiName.GENI_CH_MA, 2))
            throw new IllegalArgumentException("user authority should have a \"Common Federation API\" v2 service");

        sa = new FederationSliceAuthorityApi2(logger, jFedPreferences);
        ma = new FederationMemberAuthorityApi2(logger, jFedPreferences);

        samaWrapper = automaticUserAndSliceApiWrapperFactory.create();
    }


    /**
     * Re-reads the authority server at call time instead of keeping the one checked in the
     * constructor, so it follows whichever user is logged in now. The cast assumes the provider
     * returns an SfaConnection for a GENI_CH_SA v2 API; any other type would raise
     * ClassCastException.
     */
    private SfaConnection getSAConnection() throws JFedException {
        Server userServer = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer();
        if (userServer == null)
            throw new IllegalArgumentException("GetProjectsForUsers requires a user with an auth server");

        return (SfaConnection) connectionProvider.getConnectionByAuthority(
                geniUserProvider.getLoggedInGeniUser(),
                userServer,
                new ApiInfo.Api(ApiInfo.ApiName.GENI_CH_SA, 2));
    }

    private SfaConnection getMAConnection() throws JFedException {
        Server userServer = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer();
        if (userServer == null)
            throw new IllegalArgumentException("GetProjectsForUsers requires a user with an auth server");

        return (SfaConnection) connectionProvider.getConnectionByAuthority(
                geniUserProvider.getLoggedInGeniUser(),
                userServer,
                new ApiInfo.Api(ApiInfo.ApiName.GENI_CH_MA, 2));
    }



    /**
     * Passes null for the last three lookupProject arguments and returns one string per project
     * entry that has a URN, in the order the reply list iterates.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @ApiMethod(order = 1, hint = "List all project urns as string")
    public List<String> getAllProjects() throws JFedException {

        // UserAndSliceApiWrapper objects will get the needed user credentials from the
        // backend as needed. This function will force the wrapper to get the needed
        // credentials.
        samaWrapper.getLocalUserCredentials(logger);
        LOG.info("Got credential for user");

        // Retrieving the user credentials that were inserted into the UserAndSliceApiWrapper:
        java.util.List<AnyCredential> userCredentials = samaWrapper.getLocalUserCredentials(logger);


        // get SA
        FederationSliceAuthorityApi2.FederationApiReply<AbstractFederationApi.ProjectInfoList>
                reply = sa.lookupProject(getSAConnection(), userCredentials, null, null, null);
        // A non-success GENI response code ends the call with a JFedException that carries the
        // code.
        if (!reply.getGeniResponseCode().isSuccess()) {
            throw new JFedException("Error when querying user projects: " + reply.getGeniResponseCode());
        }
        AbstractFederationApi.ProjectInfoList projectInfos = reply.getValue();
        // A successful code with no parsed value still fails; the raw reply is pretty-printed into
        // the message to help diagnose the response.
        if (projectInfos == null) {
            String rawValue;
            try {
                rawValue = Jackson.newObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(reply.getRawValue());
            } catch (Throwable t) {
                rawValue = "ERROR";
            }
            throw new JFedException("No value in reply from SA: " + reply.getRawResult() + " -> " + rawValue);
        }

        List<String> projectUrnStrings = new ArrayList<>();
        // Null entries and entries without a project URN are skipped, so three entries where one
        // is null and one lacks a URN yield a single string; duplicates are kept.
        for (AbstractFederationApi.ProjectInfo projectInfo : projectInfos) {
            GeniUrn projectUrn = (projectInfo == null ? null : projectInfo.getProjectUrn());
            if (projectUrn != null)
                projectUrnStrings.add(projectUrn.toString());
        }
        LOG.info("Got all projects: {}", projectUrnStrings);
        return projectUrnStrings;
    }


    /**
     * Runs the full lookup and serializes the list; for example two URNs become a pretty-printed
     * JSON array of two strings. A serialization failure is rethrown as JFedException with the
     * cause attached.
     */
    public String getAllProjectsAsJson() throws JFedException
    {
        List<String> r = getAllProjects();
        try {
            return Jackson.newObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(r);
        } catch (JsonProcessingException e) {
            throw new JFedException("Error converting result to JSON", e);
        }
    }
}
