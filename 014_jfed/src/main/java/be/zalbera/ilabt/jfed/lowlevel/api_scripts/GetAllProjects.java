/*
 * Fetches project URNs from the logged-in user's slice authority and returns them as strings or as
 * a pretty-printed JSON array. The constructor checks that a user is logged in and that their
 * authority server offers both the slice and member authority APIs at version 2. Only then does it
 * build the API clients and the credential wrapper. getAllProjects gets the user's credentials
 * from the wrapper, opens a slice-authority connection through the connection provider and runs a
 * project lookup. getAllProjectsAsJson serializes that list.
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
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAllProjects {
    private static final Logger LOG = LoggerFactory.getLogger(GetAllProjects.class);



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
     * The checks run in dependency order: login first, because the next step reads the logged-in
     * user. The service list is checked for null before hasService inspects it. Any failed check
     * throws IllegalArgumentException before a field is assigned.
     */
    @Inject
    public GetAllProjects(@Nonnull final be.zalbera.ilabt.jfed.log.Logger logger,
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

        // The constructor rejects the server if either service is missing at version 2, even
        // though this class only ever opens a slice-authority connection.
        if (
                !ApiInfo.hasService(userServer, ApiInfo.ApiName.GENI_CH_SA, 2)
                        || !ApiInfo.hasService(userServer, ApiInfo.ApiName.GENI_CH_MA, 2)
        )
            throw new IllegalArgumentException("user authority should have a \"Common Federation API\" v2 service");

        this.sa = new FederationSliceAuthorityApi2(logger, jFedPreferences);
        this.ma = new FederationMemberAuthorityApi2(logger, jFedPreferences);
        // The wrapper is created only after every check has passed, so a rejected user never
        // causes one to be built.
        this.samaWrapper = automaticUserAndSliceApiWrapperFactory.create();
    }

    /**
     * Reads the user's authority server again on each call instead of caching it, so the
     * connection follows whoever is logged in now. The cast throws ClassCastException if the
     * provider returns another connection type.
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
     * Mirrors getSAConnection but asks for the member-authority API at version 2.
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
    public List<String> getAllProjects() throws JFedException {

        samaWrapper.getLocalUserCredentials(logger); //to force auth
        LOG.info("Got credential for user");

        // These credentials are what authorize the slice-authority lookup below.
        final List<AnyCredential> userCredentials = samaWrapper.getLocalUserCredentials(logger);

        final AbstractFederationApi.FederationApiReply<AbstractFederationApi.ProjectInfoList> reply = sa
                .lookupProject(
                        getSAConnection(),
                        userCredentials,
                        null,
                        null,
                        null
                );

        // A failure code is reported before the value is read, so a failed call never reaches the
        // null-value branch.
        if (!reply.getGeniResponseCode().isSuccess()) {
            throw new JFedException("Error when querying user projects: " + reply.getGeniResponseCode());
        }
        final AbstractFederationApi.ProjectInfoList projectInfos = reply.getValue();
        // The call succeeded but carried no parsed value. The message includes the raw result and
        // a pretty-printed raw value. Any error while printing is replaced by "ERROR", so the
        // JFedException is still thrown.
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


        final List<String> projectUrnStrings = new ArrayList<>();
        // Null entries and entries without a project URN are skipped. Three entries, one with no
        // URN, give a two-element list in reply order.
        for (AbstractFederationApi.ProjectInfo projectInfo : projectInfos) {
            final GeniUrn projectUrn = projectInfo == null ? null : projectInfo.getProjectUrn();
            if (projectUrn != null) projectUrnStrings.add(projectUrn.toString());
        }

        LOG.info("Got all projects: {}", projectUrnStrings);
        return projectUrnStrings;
    }

    /**
     * Goes through getAllProjects, so it has the same checks and exceptions. A JSON error is
     * wrapped in JFedException. Two projects become a two-element JSON string array.
     */
    public String getAllProjectsAsJson() throws JFedException {
        List<String> projectNames = getAllProjects();
        try {
            return Jackson.newObjectMapper()
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(projectNames);
        } catch (JsonProcessingException e) {
            throw new JFedException("Error converting result to JSON", e);
        }
    }

}
