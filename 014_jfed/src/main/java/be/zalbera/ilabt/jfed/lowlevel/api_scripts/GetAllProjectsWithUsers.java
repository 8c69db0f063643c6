/*
 * Builds a map from each project URN on the logged-in user's slice authority to the URNs of that
 * project's users, and can return it as pretty-printed JSON. The constructor checks that a user is
 * logged in and that their authority server offers the slice and member authority APIs at version
 * 2. getAllProjectsWithUsers first gets credentials and runs a project lookup over a
 * slice-authority connection. It then asks the credential wrapper for the users of each project in
 * turn. getAllProjectsWithUserssAsJson serializes the resulting map.
 */
package be.zalbera.ilabt.jfed.lowlevel.api_scripts;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractFederationApi;
import be.zalbera.ilabt.jfed.lowlevel.api.FederationMemberAuthorityApi2;
import be.zalbera.ilabt.jfed.lowlevel.api.FederationSliceAuthorityApi2;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiMethod;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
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

public class GetAllProjectsWithUsers {
    private static final Logger LOG = LoggerFactory.getLogger(GetAllProjectsWithUsers.class);



    @Nonnull
    private final be.zalbera.ilabt.jfed.log.Logger logger;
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
     * Checks run in dependency order: login, then the authority server, then its service list,
     * then the two required services. Any failure throws IllegalArgumentException before a field
     * is assigned.
     */
    @Inject
    public GetAllProjectsWithUsers(@Nonnull final be.zalbera.ilabt.jfed.log.Logger logger,
                                   @Nonnull final AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory automaticUserAndSliceApiWrapperFactory,
                                   @Nonnull final GeniUserProvider geniUserProvider,
                                   @Nonnull final JFedPreferences jFedPreferences,
                                   @Nonnull final JFedConnectionProvider connectionProvider) {
        this.logger = logger;
        this.geniUserProvider = geniUserProvider;
        this.connectionProvider = connectionProvider;

        if (!geniUserProvider.isUserLoggedIn())
            throw new IllegalArgumentException("GetProjectsForUsers requires a logged in user");

        final Server userServer = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer();

        if (userServer == null)
            throw new IllegalArgumentException("GetProjectsForUsers requires a user with an auth server");

        if (userServer.getServices() == null)
            throw new IllegalArgumentException("Cannot initialize AutomaticUserAndSliceApiWrapper: userAuth.getServices() = null (userAuth.urn=" + userServer.getDefaultComponentManagerUrn() + ")");

        // The constructor refuses the server if either service is missing at version 2.
        if (
                !ApiInfo.hasService(userServer, ApiInfo.ApiName.GENI_CH_SA, 2)
                        || !ApiInfo.hasService(userServer, ApiInfo.ApiName.GENI_CH_MA, 2)
        )
            throw new IllegalArgumentException("user authority should have a \"Common Federation API\" v2 service");

        this.sa = new FederationSliceAuthorityApi2(logger, jFedPreferences);
        this.ma = new FederationMemberAuthorityApi2(logger, jFedPreferences);
        // The wrapper is built last, once the user is known to qualify; both public methods depend
        // on it.
        this.samaWrapper = automaticUserAndSliceApiWrapperFactory.create();
    }

    /**
     * Re-reads the current user's authority server on each call. The cast throws
     * ClassCastException if the provider returns a different connection type.
     */
    private SfaConnection getSAConnection() throws JFedException {
        final Server userServer = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer();

        if (userServer == null)
            throw new IllegalArgumentException("GetProjectsForUsers requires a user with an auth server");


        return (SfaConnection) connectionProvider.getConnectionByAuthority(
                geniUserProvider.getLoggedInGeniUser(),
                userServer,
                new ApiInfo.Api(ApiInfo.ApiName.GENI_CH_SA, 2)
        );
    }
    /**
     * Same lookup as getSAConnection but for the member-authority API at version 2.
     */
    private SfaConnection getMAConnection() throws JFedException {
        final Server userServer = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer();

        if (userServer == null)
            throw new IllegalArgumentException("GetProjectsForUsers requires a user with an auth server");


        return (SfaConnection) connectionProvider.getConnectionByAuthority(
                geniUserProvider.getLoggedInGeniUser(),
                userServer,
                new ApiInfo.Api(ApiInfo.ApiName.GENI_CH_MA, 2)
        );
    }

    @ApiMethod(order = 1,
            hint = "List all project urns as string")
    public Map<String, List<String>> getAllProjectsWithUsers() throws JFedException {

        samaWrapper.getLocalUserCredentials(logger); //to force auth
        LOG.info("Got credential for user");

        // These credentials authorize the project lookup sent to the slice authority.
        final List<AnyCredential> userCredentials = samaWrapper.getLocalUserCredentials(logger);

        final AbstractFederationApi.FederationApiReply<AbstractFederationApi.ProjectInfoList> reply = sa
                .lookupProject(
                        getSAConnection(),
                        userCredentials,
                        null,
                        null,
                        null
                );

        // A failure code is reported first, so the null-value branch only handles replies that
        // claimed success.
        if (!reply.getGeniResponseCode().isSuccess()) {
            throw new JFedException("Error when querying user projects: " + reply.getGeniResponseCode());
        }
        final AbstractFederationApi.ProjectInfoList projectInfos = reply.getValue();
        // The message includes the raw result and a pretty-printed raw value. If printing throws
        // anything, "ERROR" takes its place so the real exception still surfaces.
        if (projectInfos == null) {
            String rawValue;
            try {
                rawValue = Jackson.newObjectMapper()
                        .writerWithDefaultPrettyPrinter()
                        .writeValueAsString(reply.getRawValue());
            } catch (Throwable t) {
                rawValue = "ERROR";
            }
            throw new JFedException("No value in reply from SA: " + reply.getRawResult() + " -> " + rawValue);
        }


        // Holds GeniUrn objects rather than strings, because the user query below needs each URN's
        // resource name.
        final List<GeniUrn> projectUrnStrings = new ArrayList<>();
        for (AbstractFederationApi.ProjectInfo projectInfo : projectInfos) {
            final GeniUrn projectUrn = projectInfo == null ? null : projectInfo.getProjectUrn();
            if (projectUrn != null) projectUrnStrings.add(projectUrn);
        }

        LOG.info("Got all projects: {}", projectUrnStrings);

        // A HashMap does not keep the lookup order. If two projects print to the same URN string,
        // the later one's users replace the earlier one's. There is one user query per project:
        // five projects mean five extra calls, and the first one that throws aborts the whole
        // method.
        Map<String, List<String>> res = new HashMap<>();
        for (final GeniUrn projectUrn : projectUrnStrings) {
            // Passes only the project's resource name, not the full URN.
            final List<GeniUrn> users = samaWrapper.getUsersForSubAuthority(logger, projectUrn.getResourceName());
            // The user URNs are turned into strings with toString, so the map holds only strings
            // and serializes directly.
            res.put(projectUrn.toString(), users.stream().map(Object::toString).collect(Collectors.toList()));
        }

        return res;
    }

    /**
     * Uses getAllProjectsWithUsers, so it has the same checks and exceptions. The result is a JSON
     * object whose keys are project URN strings and whose values are arrays of user URN strings. A
     * serialization error is wrapped in JFedException.
     */
    public String getAllProjectsWithUserssAsJson() throws JFedException {
        Map<String, List<String>> projectUsers = getAllProjectsWithUsers();
        try {
            return Jackson.newObjectMapper()
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(projectUsers);
        } catch (JsonProcessingException e) {
            throw new JFedException("Error converting result to JSON", e);
        }
    }

}
