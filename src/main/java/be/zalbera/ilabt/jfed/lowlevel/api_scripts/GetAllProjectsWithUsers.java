/*
 * Maps the URN of each project from a Common Federation API v2 slice-authority lookup to the URNs
 * of that project's users. The constructor checks that a user is logged in and that the user's
 * authority server offers both slice- and member-authority v2 services, then creates the API
 * clients and a credential-fetching wrapper. getAllProjectsWithUsers gets credentials through the
 * wrapper, queries projects over a slice-authority connection, then asks the wrapper for the users
 * of each project by its resource name; getAllProjectsWithUserssAsJson pretty-prints that map. The
 * logged-in user is read from the provider on every call, so it must stay logged in after
 * construction.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class GetAllProjectsWithUsers {
    /**
     * SLF4J logger for progress messages, separate from the injected jFed logger used by the API
     * clients and the wrapper.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GetAllProjectsWithUsers.class);

    @Nonnull
    private final be.zalbera.ilabt.jfed.log.Logger logger;
    /**
     * Created by the factory only after all constructor checks succeed; it provides the
     * credentials and the per-project user lookups.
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
     * Checks run in an order where each guards the next dereference: server null before
     * getServices, services null before hasService. Any failure throws IllegalArgumentException
     * before the API clients are created.
     */
    @Inject
    @SuppressWarnings("UnstableApiUsage")
    public GetAllProjectsWithUsers(@Nonnull be.zalbera.ilabt.jfed.log.Logger logger,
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

        // Both v2 services must be listed; missing either one aborts construction.
        if (!ApiInfo.hasService(userServer, ApiInfo.ApiName.GENI_CH_SA, 2) || !ApiInfo.hasService(userServer, ApiInfo.ApiName.GENI_CH_MA, 2))
            throw new IllegalArgumentException("user authority should have a \"Common Federation API\" v2 service");

        sa = new FederationSliceAuthorityApi2(logger, jFedPreferences);
        ma = new FederationMemberAuthorityApi2(logger, jFedPreferences);

        samaWrapper = automaticUserAndSliceApiWrapperFactory.create();
    }


    /**
     * Looks the authority server up again at call time, so it reflects the current logged-in user.
     * The cast expects the provider to return an SfaConnection for the GENI_CH_SA v2 API.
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
     * Makes one slice-authority project lookup and then one wrapper call per project, so the
     * number of remote calls grows with the number of projects.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @ApiMethod(order = 1, hint = "List all project urns as string")
    public Map<String, List<String>> getAllProjectsWithUsers() throws JFedException {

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
        // A non-success GENI response code aborts with a JFedException holding the code.
        if (!reply.getGeniResponseCode().isSuccess()) {
            throw new JFedException("Error when querying user projects: " + reply.getGeniResponseCode());
        }
        AbstractFederationApi.ProjectInfoList projectInfos = reply.getValue();
        // A successful code without a parsed value still aborts; the raw reply is pretty-printed
        // into the message for diagnosis.
        if (projectInfos == null) {
            String rawValue;
            try {
                rawValue = Jackson.newObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(reply.getRawValue());
            } catch (Throwable t) {
                // If serializing the raw value fails, a fixed marker is used so the JFedException
                // below is still the error thrown.
                rawValue = "ERROR";
            }
            throw new JFedException("No value in reply from SA: " + reply.getRawResult() + " -> " + rawValue);
        }

        // Keeps GeniUrn objects rather than strings because the loop below needs each URN's
        // resource name.
        List<GeniUrn> projectUrnStrings = new ArrayList<>();
        // Null entries and entries without a project URN are dropped; duplicates stay in the list.
        for (AbstractFederationApi.ProjectInfo projectInfo : projectInfos) {
            GeniUrn projectUrn = (projectInfo == null ? null : projectInfo.getProjectUrn());
            if (projectUrn != null)
                projectUrnStrings.add(projectUrn);
        }
        LOG.info("Got all projects: {}", projectUrnStrings);

        // Get users for each project...
        Map<String, List<String>> res = new HashMap<>();
        // An exception from any per-project lookup propagates out, so no partial map is returned.
        for (GeniUrn projectUrn : projectUrnStrings) {
            // get user URNs for project...
            List<GeniUrn> users = samaWrapper.getUsersForSubAuthority(logger, projectUrn.getResourceName());
            // Keys are full project URN strings; if two entries share a URN, the later put
            // replaces the earlier value. HashMap keeps no order, so the map and its JSON form do
            // not follow the reply order.
            res.put(projectUrn.toString(),
                    users.stream().map(Object::toString).collect(Collectors.toList()));
        }

        return res;
    }


    /**
     * Serializes the map as pretty-printed JSON, for example one project with two users becomes an
     * object with one key whose value is an array of two strings. A serialization failure is
     * rethrown as JFedException with the cause.
     */
    public String getAllProjectsWithUserssAsJson() throws JFedException
    {
        Map<String, List<String>> r = getAllProjectsWithUsers();
        try {
            return Jackson.newObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(r);
        } catch (JsonProcessingException e) {
            throw new JFedException("Error converting result to JSON", e);
        }
    }
}
